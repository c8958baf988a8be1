// Stand-in for Minecraft's DamageSource; not the real class.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;

    /** (type, direct entity, causing entity) */
    public DamageSource(Holder<DamageType> type, Entity direct, Entity causing) {
        this.type = type;
    }

    public String m_19385_() { return type.m_203334_().msgId(); }

    @Override public String toString() { return "DamageSource(" + m_19385_() + ")"; }
}
