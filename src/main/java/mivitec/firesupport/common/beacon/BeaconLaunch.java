/*
 * Computes where a thrown beacon starts and what velocity it gets. start places a muzzle point
 * ahead of the eye, shifted toward the main-hand side and slightly down. It falls back to the eye
 * position when a block or another entity is in the way. velocity finds the first block or entity
 * on the look ray within the loaded part of the profile range. It then aims from the start point
 * at that target, at the profile's beacon speed.
 */
package mivitec.firesupport.common.beacon;

import mivitec.firesupport.common.targeting.AimTrace;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

public final class BeaconLaunch {
    public static Vec3 start(Player player) {
        Vec3 eye = player.m_146892_(), look = player.m_20154_();
        // The side offset is +0.22 for a right-handed player and -0.22 otherwise; yaw is converted
        // to radians for the trigonometry on the next line.
        double yaw = Math.toRadians(player.m_146908_()), side = player.m_5737_() == HumanoidArm.RIGHT ? 0.22D : -0.22D;
        // The muzzle sits 0.85 blocks along the look vector, 0.18 down, and 0.22 sideways
        // perpendicular to yaw. At yaw 0 with the right arm, the x shift is -cos(0)*0.22 = -0.22
        // and the z shift is 0.
        Vec3 muzzle = eye.m_82549_(look.m_82490_(0.85D)).m_82520_(-Math.cos(yaw) * side, -0.18D, -Math.sin(yaw) * side);
        // Tracing from eye to muzzle keeps the start point from being placed inside or behind a
        // block between them.
        BlockHitResult result = player.m_9236_().m_45547_(new ClipContext(eye, muzzle, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        boolean clear = result.m_6662_() == HitResult.Type.MISS;
        Vec3 launch = clear ? muzzle : eye;
        // Even with a clear muzzle, a block within 1.1 blocks along the look direction also forces
        // the eye as the start.
        if (!clear || player.m_9236_().m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(1.1D)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player)).m_6662_() != HitResult.Type.MISS)
            return eye;
        // Nearby entities are filtered to exclude beacons, the player, and any part entity whose
        // parent has the player's UUID, and to keep only candidates that pass the two remaining
        // entity checks.
        for (Entity e : player.m_9236_().m_6249_(player, new AABB(eye, muzzle).m_82400_(0.15D), candidate -> {
            Entity real = candidate instanceof PartEntity<?> part ? part.getParent() : candidate;
            return !(candidate instanceof BeaconEntity) && !real.m_20148_().equals(player.m_20148_())
                    && candidate.m_6087_() && !candidate.m_5833_();
        })) {
            // The entity box is grown by 0.04. The eye is used when the eye lies inside the box,
            // or when the eye-to-muzzle segment or the 1.1-block look segment crosses it.
            AABB box = e.m_20191_().m_82400_(0.04D);
            if (box.m_82390_(eye)
                    || box.m_82371_(eye, muzzle).isPresent()
                    || box.m_82371_(eye, eye.m_82549_(look.m_82490_(1.1D))).isPresent())
                return eye;
        }
        // Only reached when the muzzle trace was clear, so this is always the muzzle point.
        return launch;
    }

    public static Vec3 velocity(Player player, Vec3 start, BeaconProfile profile) {
        Vec3 eye = player.m_146892_(), look = player.m_20154_();
        double loadedReach = 0.0D;
        // Steps out 2 blocks at a time while AimTrace.loaded holds, up to range. With range 25 it
        // tests 2, 4 … 24. If 2 is not loaded, loadedReach stays 0 and far is still 2 blocks out.
        for (double d = 2.0D; d <= profile.range() && AimTrace.loaded(player.m_9236_(),
                eye.m_82549_(look.m_82490_(d))); d += 2.0D)
            loadedReach = d;
        Vec3 far = eye.m_82549_(look.m_82490_(Math.max(2.0D, loadedReach)));
        BlockHitResult block = player.m_9236_().m_45547_(new ClipContext(eye, far, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // Squared distance to the block hit, or to the far point on a miss; used as the bar an
        // entity hit must beat.
        double best = eye.m_82557_(block.m_6662_() == HitResult.Type.MISS ? far : block.m_82450_());
        Vec3 target = block.m_6662_() == HitResult.Type.MISS ? far : block.m_82450_();
        // Uses the same entity filter as start, limited to the box spanning eye to the current
        // target. An entity's entry point replaces the target only when it is strictly closer than
        // the nearest hit so far.
        for (Entity e : player.m_9236_().m_6249_(player, new AABB(eye, target).m_82400_(0.15D), candidate -> {
            Entity real = candidate instanceof PartEntity<?> part ? part.getParent() : candidate;
            return !(candidate instanceof BeaconEntity) && !real.m_20148_().equals(player.m_20148_())
                    && candidate.m_6087_() && !candidate.m_5833_();
        })) {
            Optional<Vec3> hitPoint = e.m_20191_().m_82400_(0.04D).m_82371_(eye, target);
            if (hitPoint.isPresent() && eye.m_82557_(hitPoint.get()) < best) {
                best = eye.m_82557_(hitPoint.get());
                target = hitPoint.get();
            }
        }
        Vec3 direction = target.m_82546_(start);
        // If start and target coincide (squared length below 1e-8), the raw look vector is used
        // instead of normalizing a zero vector.
        direction = direction.m_82556_() < 1.0E-8D ? look : direction.m_82541_();
        // Speed is per second and is divided by 20 to give per-tick motion: a beacon speed of 40
        // yields 2 blocks per tick along the unit direction.
        return direction.m_82490_(profile.beaconSpeed() / 20.0D);
    }

    private BeaconLaunch() {
    }
}
