/*
 * Extends GuidanceState with player steering. Each tick call, if the guide passes its checks,
 * takes a fresh AimTrace designation, validates it against MissionManager and RequestEnvironment,
 * and retargets before handing the rest of the tick to GuidanceState. Constructors and load fall
 * back to SupportConfig.legacyRequestRange. copy and load both build a MissileGuidance and move
 * state across with save and restore, so the result keeps this steering.
 */
package mivitec.firesupport.common.targeting;

import mivitec.firesupport.FireSupport;
import mivitec.firesupport.common.config.SupportConfig;
import mivitec.firesupport.common.strike.MissionManager;
import mivitec.militaryarmscore.common.projectile.GuidanceState;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Guidance state that re-designates from the guiding player's aim each tick. */
public final class MissileGuidance extends GuidanceState {
    public MissileGuidance(Vec3 origin) {
        this(origin, SupportConfig.legacyRequestRange());
    }

    public MissileGuidance(Vec3 origin, double range) {
        super(origin, range);
    }

    @Override
    public MissileGuidance copy() {
        MissileGuidance copy = new MissileGuidance(point(), range());
        copy.restore(save());
        return copy;
    }

    public void designate(ServerLevel level, AimTrace.Designation aim) {
        // A miss leaves the current target unchanged; the last argument flags whether the hit was
        // an entity.
        if (aim.hit()) super.designate(level, aim.entityId(), aim.point(), aim.type() == AimTrace.ENTITY);
    }

    public Vec3 tick(ServerLevel level, ServerPlayer guide) {
        // Retargeting happens only when the guide is in this level, passes m_6084_ and m_6117_,
        // and its m_21211_ item matches FireSupport.MISSILE; otherwise the missile keeps its last
        // designation.
        if (guide != null && guide.m_284548_() == level && guide.m_6084_() && guide.m_6117_()
                && guide.m_21211_().m_150930_(FireSupport.MISSILE.get())) {
            AimTrace.Designation aim = AimTrace.designate(guide, range());
            if (aim.hit() && MissionManager.validDesignation(guide, aim.point(), range())
                    && RequestEnvironment.previewProblem(level, guide.m_146892_(), aim.point()).isEmpty())
                designate(level, aim);
        }
        return super.tick(level);
    }

    public static MissileGuidance load(Vec3 origin, CompoundTag tag) {
        GuidanceState state = GuidanceState.load(origin, tag, SupportConfig.legacyRequestRange());
        MissileGuidance guidance = new MissileGuidance(origin, state.range());
        guidance.restore(state.save());
        return guidance;
    }
}
