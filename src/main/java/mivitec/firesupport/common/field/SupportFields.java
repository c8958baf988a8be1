/*
 * Keeps a server-side registry of live SupportField entities per level. It is filled and emptied
 * by join and leave events and keyed by entity id in insertion order. add caps the count at 256
 * per level by discarding the field with the least time left before adding the new one. Each
 * level's end-of-tick runs AreaDamageSystem.pulse. Server stop clears the registry and
 * NapalmIgnition.
 */
package mivitec.firesupport.common.field;

import mivitec.firesupport.common.combat.NapalmIgnition;
import mivitec.militaryarmscore.common.combat.AreaDamageSystem;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "firesupport")
public final class SupportFields {
    /**
     * Levels are matched by reference, not by equals.
     */
    private static final Map<ServerLevel, LinkedHashMap<Integer, SupportField>> FIELDS = new IdentityHashMap<>();

    public static List<SupportField> active(ServerLevel level) {
        // Returns an unmodifiable copy, which is empty for a level with no recorded fields.
        return List.copyOf(FIELDS.getOrDefault(level, new LinkedHashMap<>()).values());
    }

    public static void add(SupportField field) {
        ServerLevel level = (ServerLevel) field.m_9236_();
        List<SupportField> fields = active(level);
        // At 256 or more, one field, the one with the lowest remaining, is removed per call,
        // judged from the snapshot taken above.
        if (fields.size() >= 256) fields.stream().min(Comparator.comparingInt(SupportField::remaining)).ifPresent(Entity::m_146870_);
        // The sound plays only if the level accepted the entity.
        if (level.m_7967_(field)) field.igniteSound();
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof SupportField field) {
            // A field joining again under the same id replaces its old entry.
            FIELDS.computeIfAbsent(level, ignored -> new LinkedHashMap<>()).put(field.m_19879_(), field);
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof SupportField field) {
            LinkedHashMap<Integer, SupportField> fields = FIELDS.get(level);
            // Guards against levels that never had a field.
            if (fields != null) fields.remove(field.m_19879_());
        }
    }

    public static void pulse(ServerLevel level) {
        AreaDamageSystem.pulse(level);
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs once per tick, in the END phase, for server levels only.
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level) pulse(level);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Without this, the static map would keep holding levels from a stopped server.
        FIELDS.clear();
        NapalmIgnition.reset();
    }

    private SupportFields() {}
}
