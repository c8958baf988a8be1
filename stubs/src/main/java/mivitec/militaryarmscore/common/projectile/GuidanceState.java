// Replacement for military-arms-core's GuidanceState, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.common.projectile;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

// Target of a guided projectile: a point, or an entity it follows. Coasting once a followed entity is lost.
public class GuidanceState {
    private Vec3 point;
    private double range;
    private UUID entity;
    private boolean coasting;

    public GuidanceState(Vec3 origin, double range) {
        this.point = origin;
        this.range = range;
    }

    public Vec3 point() { return point; }
    public double range() { return range; }
    public UUID entityId() { return entity; }
    public boolean coasting() { return coasting; }

    public void designate(ServerLevel level, int entityId, Vec3 point, boolean isEntity) {
        Entity target = isEntity && level != null ? level.m_6815_(entityId) : null;
        entity = target == null ? null : target.m_20148_();
        this.point = target == null ? point : target.m_20191_().m_82399_();
        coasting = false;
    }

    // Follows the designated entity; keeps the last point when there is none.
    public Vec3 tick(ServerLevel level) {
        if (entity != null) {
            Entity target = level == null ? null : level.m_8791_(entity);
            if (target != null && target.m_6084_() && !target.m_213877_()) point = target.m_20191_().m_82399_();
            else { entity = null; coasting = true; }
        }
        return point;
    }

    public GuidanceState copy() {
        GuidanceState copy = new GuidanceState(point, range);
        copy.restore(save());
        return copy;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128347_("X", point.f_82479_);
        tag.m_128347_("Y", point.f_82480_);
        tag.m_128347_("Z", point.f_82481_);
        tag.m_128347_("Range", range);
        tag.m_128379_("Coasting", coasting);
        if (entity != null) tag.m_128362_("Target", entity);
        return tag;
    }

    public void restore(CompoundTag tag) {
        if (tag == null) return;
        if (tag.m_128441_("X") && tag.m_128441_("Y") && tag.m_128441_("Z")) {
            Vec3 p = new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"));
            if (Double.isFinite(p.f_82479_) && Double.isFinite(p.f_82480_) && Double.isFinite(p.f_82481_)) point = p;
        }
        if (tag.m_128441_("Range") && Double.isFinite(tag.m_128459_("Range")) && tag.m_128459_("Range") > 0) range = tag.m_128459_("Range");
        coasting = tag.m_128471_("Coasting");
        entity = tag.m_128403_("Target") ? tag.m_128342_("Target") : null;
    }

    // A saved state; a tag without a range gets legacyRange.
    public static GuidanceState load(Vec3 origin, CompoundTag tag, double legacyRange) {
        GuidanceState state = new GuidanceState(origin, legacyRange);
        state.restore(tag);
        return state;
    }
}
