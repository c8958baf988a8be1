/*
 * Runs the server side of a per-player supply-point (SP) economy. It decides whether an id is
 * unlocked and affordable, charges costs, turns supply items in the 36 main inventory slots into
 * SP, and runs catalog recipes that either unlock an id or craft an item from materials plus SP.
 * Accounts come from LogisticsSavedData and are looked up again on every call, not cached. Each
 * account change goes through changed(), which flags the saved data and pushes a State packet;
 * inventory edits also resend all 36 slots. Client requests enter at action(), which checks the
 * open StationMenu and sequence number, then hands off to deposit() or transact() and replies with
 * a reason string.
 */
package mivitec.firesupport.common.logistics;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import mivitec.firesupport.common.beacon.BeaconProfile;
import mivitec.firesupport.common.strike.MissionManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "firesupport")
public final class LogisticsService {
    /**
     * Resolves the account through the saved data for this player's server, keyed by m_20148_, so
     * every caller sees the same stored instance.
     */
    public static SupplyAccount account(ServerPlayer p) {
        return LogisticsSavedData.get(p.m_20194_()).account(p.m_20148_());
    }

    public static boolean unlocked(ServerPlayer p, ResourceLocation id) {
        // When m_7500_ holds, every id counts as unlocked without consulting the account.
        return p.m_7500_() || account(p).unlocked(id.toString());
    }

    /**
     * Drone profiles pay per sortie and others pay once: cost 50 with 3 sorties gives 150 for a
     * drone and 50 otherwise. The sortie range 0..droneCount is enforced either way, and 0 sorties
     * on a drone costs 0.
     */
    public static int requestCost(BeaconProfile profile, int sorties) {
        if (sorties < 0 || sorties > profile.droneCount()) {
            throw new IllegalArgumentException("Invalid sortie count");
        }

        return profile.cost() * (profile.drone() ? sorties : 1);
    }

    public static boolean available(ServerPlayer p, ResourceLocation id, int cost) {
        // m_7500_ skips the balance test; otherwise points must reach the cost.
        return unlocked(p, id) && (p.m_7500_() || account(p).points() >= cost);
    }

    /**
     * The locked case is tested first, so a locked id always reports weapon_locked even when
     * points are also short. The second branch can then only fail on balance.
     */
    public static boolean check(ServerPlayer p, ResourceLocation id, int cost) {
        if (!unlocked(p, id)) {
            MissionManager.radio(p, "message.firesupport.weapon_locked");
            return false;
        }

        if (!available(p, id, cost)) {
            MissionManager.radio(p, "message.firesupport.no_resource");
            return false;
        }

        return true;
    }

    /**
     * m_7500_ players are never charged and trigger no save or sync. A short balance returns false
     * with the account untouched.
     */
    public static boolean spend(ServerPlayer p, int cost) {
        if (p.m_7500_()) {
            return true;
        }

        if (!account(p).spend(cost)) {
            return false;
        }

        changed(p);
        return true;
    }

    public static void changed(ServerPlayer p) {
        // The saved data is flagged before the client is told, so the pushed state matches what
        // will be written.
        LogisticsSavedData.get(p.m_20194_()).m_77762_();
        sync(p);
    }

    public static void sync(ServerPlayer p) {
        // Sends the current points and every unlocked id, turned back into ResourceLocations, in
        // the set's insertion order.
        LogisticsNetwork.send(p, new LogisticsNetwork.State(account(p).points(), account(p).unlocked().stream().map(ResourceLocation::new).toList()));
    }

    public static void syncCatalog(ServerPlayer p) {
        // Sends the encoded catalog first, then the account state.
        LogisticsNetwork.send(p, new LogisticsNetwork.Catalog(LogisticsCatalog.server().encode()));
        sync(p);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        // Login gets the full catalog; respawn and dimension changes below only resend the state.
        if (e.getEntity() instanceof ServerPlayer p) {
            syncCatalog(p);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            sync(p);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            sync(p);
        }
    }

    /**
     * Only slots 0–35 are summed. For example, stacks of 64 and 10 of the item give 74.
     */
    public static int inventoryCount(Player p, Item item) {
        int total = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack s = p.m_150109_().m_8020_(i);
            if (s.m_150930_(item)) {
                total += s.m_41613_();
            }
        }

        return total;
    }

    /**
     * Takes from the lowest slots first. Throws if the whole amount cannot be removed, which the
     * caller rules out by counting just before.
     */
    private static void remove(ServerPlayer p, Item item, int amount) {
        for (int i = 0; i < 36 && amount > 0; i++) {
            ItemStack s = p.m_150109_().m_8020_(i);
            if (s.m_150930_(item)) {
                int removed = Math.min(amount, s.m_41613_());
                s.m_41774_(removed);
                amount -= removed;
            }
        }

        if (amount != 0) {
            throw new IllegalStateException("Validated material inventory changed");
        }
    }

    public static String deposit(ServerPlayer p, int requested) {
        // Accepts 1 to 2304, which is 36 slots of 64.
        if (requested < 1 || requested > 2304) {
            return "invalid";
        }

        SupplyAccount a = account(p);
        // Caps the request at what the player holds: asking for 2304 while holding 100 deposits at
        // most 100.
        int count = Math.min(requested, inventoryCount(p, LogisticsContent.SUPPLIES.get()));
        if (count == 0) {
            return "no_supplies";
        }

        // The account credits only as many units as fit under its limit. With limit 100000, points
        // 99950 and supply value 10, five units go in and only those five items are removed; the
        // rest stay in the inventory.
        int actual = a.depositUnits(count, LogisticsCatalog.server().supplyValue());
        if (actual == 0) {
            return "full";
        }

        remove(p, LogisticsContent.SUPPLIES.get(), actual);
        changed(p);
        inventoryChanged(p);
        return "deposited";
    }

    /**
     * Checks run in a fixed order and the first failure names the reason. Nothing is changed until
     * every check has passed and SP has been charged.
     */
    public static String transact(ServerPlayer p, LogisticsRecipe r) {
        SupplyAccount a = account(p);
        // Unlock recipes can be bought once; equipment recipes can be crafted again and again.
        if (!r.equipment() && a.unlocked(r.result().toString())) {
            return "already_unlocked";
        }

        // Every required id must already be unlocked on the account.
        if (r.requires().stream().anyMatch(id -> !a.unlocked(id.toString()))) {
            return "prerequisite";
        }

        // An early balance test, so a short account fails before any inventory work.
        if (a.points() < r.sp()) {
            return "no_sp";
        }

        // Each material is counted on its own against the live inventory.
        for (LogisticsRecipe.Material m : r.materials()) {
            if (inventoryCount(p, ForgeRegistries.ITEMS.getValue(m.item())) < m.count()) {
                return "materials";
            }
        }

        // Builds a working list of the 36 slots from m_41777_. Material removal and result
        // placement happen on this list, and the real slots are written only after the SP charge
        // succeeds.
        List<ItemStack> inventory = new ArrayList<>();
        for (int i = 0; i < 36; i++) {
            inventory.add(p.m_150109_().m_8020_(i).m_41777_());
        }

        // Materials are taken from the working list in slot order, lowest slot first.
        for (LogisticsRecipe.Material m : r.materials()) {
            int remaining = m.count();
            Item item = ForgeRegistries.ITEMS.getValue(m.item());
            for (ItemStack s : inventory) {
                if (remaining > 0 && s.m_150930_(item)) {
                    int removed = Math.min(remaining, s.m_41613_());
                    s.m_41774_(removed);
                    remaining -= removed;
                }
            }
        }

        // Equipment goes into the working list after the materials are removed. It tries first to
        // add one to a matching stack below its maximum, then to use the first slot for which
        // m_41619_ holds, and otherwise fails with inventory_full.
        if (r.equipment()) {
            ItemStack result = new ItemStack(ForgeRegistries.ITEMS.getValue(r.result()));
            // Returns invalid when m_41619_ holds for the built result stack.
            if (result.m_41619_()) {
                return "invalid";
            }

            boolean placed = false;
            for (ItemStack s : inventory) {
                if (ItemStack.m_150942_(s, result) && s.m_41613_() < s.m_41741_()) {
                    s.m_41769_(1);
                    placed = true;
                    break;
                }
            }

            if (!placed) {
                for (int i = 0; i < inventory.size(); i++) {
                    if (inventory.get(i).m_41619_()) {
                        inventory.set(i, result);
                        placed = true;
                        break;
                    }
                }
            }

            if (!placed) {
                return "inventory_full";
            }
        }

        // This charge is the first change to real state; the inventory is written only after it
        // succeeds.
        if (!a.spend(r.sp())) {
            return "no_sp";
        }

        // Writes back all 36 working slots, including the ones that did not change.
        for (int i = 0; i < 36; i++) {
            p.m_150109_().m_6836_(i, inventory.get(i));
        }

        // Only unlock recipes record the result id on the account.
        if (!r.equipment()) {
            a.unlock(r.result().toString());
        }

        changed(p);
        inventoryChanged(p);
        return r.equipment() ? "crafted" : "unlocked";
    }

    private static void inventoryChanged(ServerPlayer p) {
        // Flags the inventory, calls m_38946_ on both menus, then sends each of the 36 slots to
        // the client.
        p.m_150109_().m_6596_();
        p.f_36095_.m_38946_();
        p.f_36096_.m_38946_();
        // container id -2 addresses the player's own inventory slots
        for (int slot = 0; slot < 36; slot++) {
            p.f_8906_.m_9829_(new ClientboundContainerSetSlotPacket(-2, 0, slot, p.m_150109_().m_8020_(slot).m_41777_()));
        }
    }

    public static void action(ServerPlayer p, LogisticsNetwork.Action action) {
        // Any failed check ignores the action with no reply. acceptSequence is tested last, so a
        // sequence number is used up only when every other check has passed.
        if (!p.m_6084_() || p.m_5833_() || !(p.f_36096_ instanceof StationMenu menu) || menu.f_38840_ != action.menu() || !menu.m_6875_(p) || !menu.acceptSequence(action.sequence())) {
            return;
        }

        String reason;
        if (action.deposit()) {
            // Only the four button amounts are accepted.
            int count = action.count();
            // 2304 deposits as much as fits and skips the exact-amount checks
            if (count != 1 && count != 10 && count != 64 && count != 2304) {
                reason = "invalid";
            } else if (count != 2304 && inventoryCount(p, LogisticsContent.SUPPLIES.get()) < count) {
                reason = "no_supplies";
            } else if (count != 2304 && Math.max(0, account(p).limit() - account(p).points()) / LogisticsCatalog.server().supplyValue() < count) {
                reason = "full";
            } else {
                // For 2304, deposit may still take fewer items than requested.
                reason = deposit(p, count);
            }
        } else {
            LogisticsRecipe r = LogisticsCatalog.server().get(action.recipe());
            // A recipe action must name a known recipe and carry a count of exactly 1.
            reason = r == null || action.count() != 1 ? "invalid" : transact(p, r);
        }

        // State is resent even on failure, and the reply echoes the sequence so the client can
        // match it.
        sync(p);
        LogisticsNetwork.send(p, new LogisticsNetwork.Reply(action.sequence(), reason));
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        // Registers /firesupport sp with grant, unlock and unlock_all. The whole sp branch is
        // gated by m_6761_(2).
        e.getDispatcher().register(Commands.m_82127_("firesupport").then(Commands.m_82127_("sp").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("grant").then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, SupplyAccount.MAX_POINTS)).executes(c -> {
                                                                                                                                                              ServerPlayer p = c.getSource().m_81375_();
                                                                                                                                                              // The grant is capped by the limit: points 99000
                                                                                                                                                              // with limit 100000 and amount 5000 adds only 1000.
                                                                                                                                                              // That reduced figure is shown and returned as the
                                                                                                                                                              // command result.
                                                                                                                                                              int acquired = account(p).grant(IntegerArgumentType.getInteger(c, "amount"));
                                                                                                                                                              changed(p);
                                                                                                                                                              c.getSource().m_288197_(() -> Component.m_237113_("+" + acquired + " SP (" + account(p).points() + "/" + account(p).limit() + ")"), false);
                                                                                                                                                              return acquired;
                                                                                                                                                          }))).then(Commands.m_82127_("unlock").then(Commands.m_82129_("weapon", ResourceLocationArgument.m_106984_()).executes(c -> {
                                                                                                                                                                                                                                                                                                          ServerPlayer p = c.getSource().m_81375_();
                                                                                                                                                                                                                                                                                                          ResourceLocation id = ResourceLocationArgument.m_107011_(c, "weapon");
                                                                                                                                                                                                                                                                                                          // Only ids that are the result of a non-equipment
                                                                                                                                                                                                                                                                                                          // recipe can be unlocked; anything else returns 0
                                                                                                                                                                                                                                                                                                          // and changes nothing.
                                                                                                                                                                                                                                                                                                          if (LogisticsCatalog.server().recipes().stream().noneMatch(r -> !r.equipment() && r.result().equals(id))) {
                                                                                                                                                                                                                                                                                                              return 0;
                                                                                                                                                                                                                                                                                                          }

                                                                                                                                                                                                                                                                                                          account(p).unlock(id.toString());
                                                                                                                                                                                                                                                                                                          changed(p);
                                                                                                                                                                                                                                                                                                          return 1;
                                                                                                                                                                                                                                                                                                      }))).then(Commands.m_82127_("unlock_all").executes(c -> {
            ServerPlayer p = c.getSource().m_81375_();
            // Unlocks every non-equipment recipe result, then saves and syncs once.
            for (LogisticsRecipe r : LogisticsCatalog.server().recipes()) {
                if (!r.equipment()) {
                    account(p).unlock(r.result().toString());
                }
            }

            changed(p);
            return 1;
        }))));
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private LogisticsService() {
    }
}
