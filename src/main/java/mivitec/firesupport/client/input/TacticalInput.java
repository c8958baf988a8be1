/*
 * Routes client mouse, key, interaction and movement events into ClientController's tactical view
 * and aiming, but only while the player holds the air terminal or the view is open. A press of the
 * use binding calls toggleAim and a press of the attack binding calls confirmAim; in the tactical
 * view the bound mouse events are canceled so they have no other effect. The useConsumed flag is
 * shared across handlers: each fresh press of the use binding clears it, and the interaction
 * handler lets one main-hand use pass before setting it. While aiming, the local player's movement
 * input is cleared each update.
 */
package mivitec.firesupport.client.input;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/** Controller-owned input interception for capture and tactical aiming only. */
@Mod.EventBusSubscriber(modid = "firesupport", value = Dist.CLIENT)
public final class TacticalInput {
    private static final Minecraft MC = Minecraft.m_91087_();
    /**
     * Cleared by each new press of the use binding; once true, further main-hand use interactions
     * are blocked until the next press.
     */
    private static boolean useConsumed;

    @SubscribeEvent public static void mouse(InputEvent.MouseButton.Pre e) {
        // Does nothing while MC.f_91080_ is set or when neither the air terminal nor the tactical
        // view is active.
        if (MC.f_91080_ != null || (!ClientController.holdsAirTerminal() && !ClientController.tacticalView())) {
            return;
        }
        boolean use = MC.f_91066_.f_92095_.m_90830_(e.getButton());
        boolean attack = MC.f_91066_.f_92096_.m_90830_(e.getButton());
        // Re-arms the single permitted use on every fresh press, even outside the tactical view.
        if (use && e.getAction() == GLFW.GLFW_PRESS) {
            useConsumed = false;
        }
        // Press and release are both canceled for all three bindings; only the press drives an
        // action.
        if (ClientController.tacticalView()
                && (use || attack || MC.f_91066_.f_92097_.m_90830_(e.getButton()))) {
            e.setCanceled(true);
            if (use) {
                // Release the use key so vanilla does not act on this click.
                MC.f_91066_.f_92095_.m_7249_(false);
            }
            if (e.getAction() == GLFW.GLFW_PRESS) {
                if (use) {
                    // Marks the press as spent, so a use interaction that follows is blocked even
                    // if the tactical view is no longer open.
                    useConsumed = true;
                    ClientController.toggleAim();
                } else if (attack) {
                    ClientController.confirmAim();
                }
            }
        }
    }

    @SubscribeEvent public static void keyboard(InputEvent.Key e) {
        // Only presses are handled; releases and repeats are ignored.
        if (e.getAction() != GLFW.GLFW_PRESS || MC.f_91080_ != null
                || (!ClientController.holdsAirTerminal() && !ClientController.tacticalView())) {
            return;
        }
        if (MC.f_91066_.f_92095_.m_90832_(e.getKey(), e.getScanCode())) {
            useConsumed = false;
            // Mirrors the mouse path for a use binding bound to a keyboard key.
            if (ClientController.tacticalView()) {
                useConsumed = true;
                // Release the use key so vanilla does not act on this press.
                MC.f_91066_.f_92095_.m_7249_(false);
                ClientController.toggleAim();
            }
        } else if (ClientController.aiming()
                && MC.f_91066_.f_92096_.m_90832_(e.getKey(), e.getScanCode())) {
            ClientController.confirmAim();
        }
    }

    /** Blocks interactions while the tactical view is open, and lets only one
     * main-hand use through per press of the use key while holding the air
     * terminal. */
    @SubscribeEvent public static void interaction(InputEvent.InteractionKeyMappingTriggered e) {
        if (MC.f_91080_ != null) {
            return;
        }
        // With the tactical view open, every interaction is canceled regardless of hand or kind.
        boolean blocked = ClientController.tacticalView();
        if (!blocked && ClientController.holdsAirTerminal()
                && e.isUseItem() && e.getHand() == InteractionHand.MAIN_HAND) {
            // The first main-hand use after a press passes and sets the flag, so repeated triggers
            // while the key is held are canceled until the next press clears it.
            blocked = useConsumed;
            useConsumed = true;
        }
        if (blocked) {
            e.setCanceled(true);
            // A canceled interaction also shows no hand swing.
            e.setSwingHand(false);
        }
    }

    @SubscribeEvent public static void movement(MovementInputUpdateEvent e) {
        // Only the local player's input is touched, and only while aiming.
        if (!ClientController.aiming() || e.getEntity() != MC.f_91074_) {
            return;
        }
        Input input = e.getInput();
        // Zeroing both axes and clearing every flag keeps the player still while the camera is
        // aimed.
        input.f_108566_ = 0;
        input.f_108567_ = 0;
        input.f_108573_ = false;
        input.f_108572_ = false;
        input.f_108571_ = false;
        input.f_108570_ = false;
        input.f_108569_ = false;
        input.f_108568_ = false;
    }

    private TacticalInput() {}
}
