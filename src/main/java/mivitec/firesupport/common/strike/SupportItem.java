/*
 * Handheld support-request item, one instance per SupportKind. On use, it filters hand and player
 * state, starts the terminal on the client for air strikes, and on the server checks environment,
 * unlock, reload, marker and cost before starting the kind's MissionManager flow. Missile and
 * artillery items are then held: each use tick drives the laser, and release ends the laser or
 * throws the artillery marker with the elapsed charge. The tooltip reports the stack's selected
 * pattern.
 */
package mivitec.firesupport.common.strike;

import mivitec.firesupport.client.equipment.EquipmentPoses;
import mivitec.firesupport.client.input.ClientController;
import mivitec.firesupport.common.logistics.LogisticsService;
import mivitec.firesupport.common.pattern.PatternCatalog;
import mivitec.firesupport.common.pattern.SupportKind;
import mivitec.firesupport.common.pattern.SupportPattern;
import mivitec.firesupport.common.targeting.RequestEnvironment;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

public final class SupportItem extends Item {
    /**
     * Every branch in use, release and tooltip handling is chosen by this kind.
     */
    public final SupportKind kind;

    public SupportItem(SupportKind kind) {
        super(new Properties().m_41487_(1));
        this.kind = kind;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Supplies EquipmentPoses as the client extension for this item.
        consumer.accept(new EquipmentPoses());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only a living, non-spectator player using the main hand can request support.
        if (hand != InteractionHand.MAIN_HAND || player.m_5833_() || !player.m_6084_()) {
            return InteractionResultHolder.m_19100_(stack);
        }
        // When f_46443_ is set, a non-air kind is refused if dimensionProblem returns anything
        // non-empty.
        if (level.f_46443_ && !kind.isAirStrike() && !RequestEnvironment.dimensionProblem(level).isEmpty()) {
            return InteractionResultHolder.m_19100_(stack);
        }
        if (level.f_46443_ && kind.isAirStrike()) {
            // DistExecutor runs beginTerminalUse only on the CLIENT dist. Elsewhere the call
            // yields null, and Boolean.TRUE.equals turns that into a refusal.
            boolean started = Boolean.TRUE.equals(DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () ->
                    () -> ClientController.beginTerminalUse(kind)));
            return started ? InteractionResultHolder.m_19096_(stack) : InteractionResultHolder.m_19100_(stack);
        }
        // The server checks run in a fixed order: environment, unlock, reload, then the artillery
        // marker and cost; only after all of them does the flow start.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            if (!MissionManager.environmentAllowed(serverPlayer, null)) {
                return InteractionResultHolder.m_19100_(stack);
            }
            // Unlocking is checked against the id of the pattern selected on this stack, not the
            // kind as a whole.
            if (!LogisticsService.unlocked(serverPlayer, PatternCatalog.selected(stack, kind, false).id())) {
                MissionManager.radio(serverPlayer, "message.firesupport.weapon_locked");
                return InteractionResultHolder.m_19100_(stack);
            }
            // A missile already active for the selected pattern lets the use through even while
            // the laser reloads, so it can be guided again.
            boolean guiding = kind == SupportKind.MISSILE
                    && MissionManager.hasMissile(serverPlayer, PatternCatalog.selected(stack, kind, false).id());
            // Missiles gate on laserReloading, while every other kind gates on a positive per-kind
            // cooldown.
            boolean coolingDown = kind == SupportKind.MISSILE
                    ? MissionManager.laserReloading(serverPlayer)
                    : MissionManager.cooldown(serverPlayer, kind) > 0;
            if (coolingDown && !guiding) {
                MissionManager.radio(serverPlayer, "message.firesupport.reloading");
                return InteractionResultHolder.m_19100_(stack);
            }
            // Both refusals come before beginMarkerCharge, so a charge starts only when no marker
            // is pending and the cost is affordable.
            if (kind == SupportKind.ARTILLERY) {
                if (MissionManager.markerPending(serverPlayer)) {
                    MissionManager.radio(serverPlayer, "message.firesupport.marker_pending");
                    return InteractionResultHolder.m_19100_(stack);
                }
                if (!MissionManager.canAfford(serverPlayer, kind)) {
                    MissionManager.radio(serverPlayer, "message.firesupport.no_resource");
                    return InteractionResultHolder.m_19100_(stack);
                }
                MissionManager.beginMarkerCharge(serverPlayer);
            }
            // Air kinds reach beginAir here. On the f_46443_ side they already returned through
            // the terminal branch above.
            if (kind == SupportKind.MISSILE) MissionManager.beginLaser(serverPlayer);
            if (kind.isAirStrike()) MissionManager.beginAir(serverPlayer, kind);
        }
        // Air strikes do not use the hold gesture.
        if (kind.isAirStrike()) return InteractionResultHolder.m_19090_(stack);
        // Other kinds are held; the release is handled in m_5551_.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public int m_8105_(ItemStack stack) { return 72000; }

    @Override
    public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; }

    @Override
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        // Only missile use on a ServerPlayer is ticked; other kinds and other entities do nothing
        // while held.
        if (kind == SupportKind.MISSILE && entity instanceof ServerPlayer player) {
            MissionManager.tickLaser(player);
        }
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // Release is handled only for a ServerPlayer, so on any other entity it has no effect.
        if (!(entity instanceof ServerPlayer player)) return;
        if (kind == SupportKind.MISSILE) {
            MissionManager.endLaser(player);
        }
        if (kind == SupportKind.ARTILLERY) {
            // Math.max keeps the charge from going below 0 if timeLeft exceeds the duration.
            MissionManager.throwMarker(player, stack,
                    Math.max(0, m_8105_(stack) - timeLeft));
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines,
                        TooltipFlag flag) {
        // The flag passed to selected is true only when a level is present and f_46443_ is set; a
        // null level gives false.
        SupportPattern.Profile pattern = PatternCatalog.selected(stack, kind, level != null && level.f_46443_);
        Component effect = kind == SupportKind.MISSILE
                ? Component.m_237110_("tooltip.firesupport.missile", String.format(Locale.ROOT, "%.1f", pattern.lock() / 20.0))
                : Component.m_237115_("tooltip.firesupport." + kind.name().toLowerCase(Locale.ROOT));
        lines.add(Component.m_237110_("tooltip.firesupport.pattern",
                        Component.m_237115_(PatternCatalog.selected(stack, kind, level != null && level.f_46443_).nameKey()))
                .m_130940_(ChatFormatting.AQUA));
        lines.add(effect.m_6881_().m_130940_(ChatFormatting.GRAY));
        // Artillery reports its range as horizontal distance.
        int cost = pattern.cost();
        String rangeKey = kind == SupportKind.ARTILLERY ? "screen.firesupport.weapon_horizontal_range" : "screen.firesupport.weapon_range";
        lines.add(Component.m_237110_(rangeKey, String.format(Locale.ROOT, "%.0f",
                pattern.range())).m_130940_(ChatFormatting.GRAY));
        // A duration line appears only for persistent payloads. The reload line always follows,
        // and the cost line appears only when the cost is positive.
        if (pattern.payload().persistent()) {
            lines.add(Component.m_237110_("screen.firesupport.payload_duration",
                    String.format(Locale.ROOT, "%.1f", pattern.payload().duration() / 20.0))
                    .m_130940_(ChatFormatting.GOLD));
        }
        lines.add(Component.m_237110_("tooltip.firesupport.pattern_reload",
                        String.format(Locale.ROOT, "%.1f",
                                pattern.cooldown() / 20.0))
                .m_130940_(ChatFormatting.GRAY));
        if (cost > 0) lines.add(Component.m_237110_("tooltip.firesupport.cost", cost)
                .m_130940_(ChatFormatting.RED));
    }
}
