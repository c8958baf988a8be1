/*
 * Connects Minecraft vectors to the MarkerThrowMath calculations for a thrown marker and traces
 * its flight. start picks the release point, velocity and nextVelocity wrap the launch and gravity
 * math, and hit tests one movement segment against blocks and then against living entities.
 */
package mivitec.firesupport.common.targeting;

import mivitec.firesupport.common.combat.SupportDamage;
import mivitec.firesupport.common.strike.StrikeMath;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Throw shape and hit tracing for marker projectiles. */
public final class MarkerBallistics {
    public static Vec3 start(Player player, float partialTick) {
        Vec3 eye = player.m_20299_(partialTick);
        // The side offset is -0.24 when m_5737_ is RIGHT and 0.24 otherwise, passed as the lateral
        // part of StrikeMath.offset.
        double side = player.m_5737_() == HumanoidArm.RIGHT ? -0.24 : 0.24;
        StrikeMath.V offset = StrikeMath.offset(player.m_146908_(), 0.0, side);
        StrikeMath.V lowered = MarkerThrowMath.start(new StrikeMath.V(eye.f_82479_, eye.f_82480_, eye.f_82481_));
        Vec3 hand = new Vec3(lowered.x() + offset.x(), lowered.y(), lowered.z() + offset.z());
        // If a collider block lies between the eye and the lowered hand point, the throw starts
        // from the eye instead, so the marker does not start on the far side of that block.
        BlockHitResult blocker = player.m_9236_().m_45547_(new ClipContext(
                eye, hand, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return blocker.m_6662_() == HitResult.Type.MISS ? hand : eye;
    }

    public static Vec3 velocity(Player player, int draw) {
        Vec3 look = player.m_20154_();
        StrikeMath.V launch = MarkerThrowMath.velocity(new StrikeMath.V(look.f_82479_, look.f_82480_, look.f_82481_), draw);
        return new Vec3(launch.x(), launch.y(), launch.z());
    }

    public static Vec3 nextVelocity(Vec3 velocity) {
        StrikeMath.V next = MarkerThrowMath.nextVelocity(new StrikeMath.V(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_));
        return new Vec3(next.x(), next.y(), next.z());
    }

    public static HitResult hit(Entity source, UUID owner, Vec3 from, Vec3 to) {
        BlockHitResult block = source.m_9236_().m_45547_(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        // Entities are searched from the segment start to the point returned by the block trace,
        // inside the segment box grown by 1, excluding the owner and anything SupportDamage.canHit
        // refuses.
        EntityHitResult entity = ProjectileUtil.m_37304_(source.m_9236_(), source, from, block.m_82450_(),
                new AABB(from, to).m_82400_(1.0), candidate -> candidate instanceof LivingEntity living
                        && !living.m_20148_().equals(owner) && SupportDamage.canHit(living, owner));
        // An entity hit takes priority over the block result.
        return entity != null ? entity : block;
    }

    private MarkerBallistics() {}
}
