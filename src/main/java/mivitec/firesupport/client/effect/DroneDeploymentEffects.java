/*
 * At the end of each client tick, scans loaded entities for drone beacons that are partway through
 * deploying or stowing and plays the shared cyan deployment signal at each one. Nothing runs until
 * a world, a player and the plume particles are all available. The emitted counter is read from
 * the shared deployment effects.
 */
package mivitec.firesupport.client.effect;

import mivitec.firesupport.common.beacon.BeaconEntity;
import mivitec.firesupport.common.drone.DroneTransition;
import mivitec.militaryarmscore.api.effect.DeploymentStyle;
import mivitec.militaryarmscore.client.effect.ClientDeploymentEffects;
import mivitec.militaryarmscore.client.effect.PlumeParticle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "firesupport", value = Dist.CLIENT)
public final class DroneDeploymentEffects {
    private static final Minecraft MC = Minecraft.m_91087_();

    // Plays the shared deployment signal effect for nearby drone beacons that are deploying or stowing.
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase == TickEvent.Phase.END && MC.f_91073_ != null && MC.f_91074_ != null
                && PlumeParticle.ready()) {
            // Minimal particle settings drop the signal to quality 1; every other setting uses 3.
            int quality = MC.f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL ? 1 : 3;
            for (Entity entity : MC.f_91073_.m_104735_()) {
                // Only drones whose phase is not ACTIVE take part.
                if (!(entity instanceof BeaconEntity drone) || drone.kind() != BeaconEntity.DRONE
                        || drone.dronePhase() == DroneTransition.ACTIVE) continue;
                // Age is read with a partial tick of 0, and the length of the transition depends
                // on its direction.
                double age = drone.droneTransitionAge(0.0F);
                double duration = drone.stowing() ? DroneTransition.STOW_TICKS : DroneTransition.DEPLOY_TICKS;
                // Outside the transition window, or beyond 96 blocks (9216 is the squared
                // distance), no signal is played.
                if (age < 0 || age >= duration
                        || drone.m_20182_().m_82557_(MC.f_91074_.m_20182_()) > 9216D) continue;
                ClientDeploymentEffects.signal(drone.m_20182_(), age, duration, drone.stowing(),
                        quality, DeploymentStyle.CYAN);
            }
        }
    }
    public static long emitted() { return ClientDeploymentEffects.emitted(); }
    private DroneDeploymentEffects() {}
}
