/*
 * Translates weapon ids from earlier releases to their current names wherever old ids can enter:
 * raw strings, resource locations, maps of loaded files keyed by id, the selection tag saved on an
 * item stack, and a compound tag of per-id deadlines. Every conversion goes through the single
 * ALIASES lookup, which maps one step and leaves any id it does not list unchanged. carrier
 * separately renames two carrier values.
 */
package mivitec.firesupport.common.compat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Compatibility for resource pack entries/selections produced before the reviewed names.
 * Unknown custom content is never translated implicitly.
 */
public final class LegacyWeaponIds {
    /**
     * Keys and values are full namespace:path strings, so lookups must use the complete string
     * form of an id.
     */
    public static final Map<String, String> ALIASES = Map.<String, String>ofEntries(
            Map.entry("firesupport:bombing/tb1", "firesupport:bombing/tb_1"),
            Map.entry("firesupport:bombing/line", "firesupport:bombing/astor"),
            Map.entry("firesupport:bombing/twin", "firesupport:bombing/astor_ii"),
            Map.entry("firesupport:bombing/focus", "firesupport:bombing/astor_plan_f"),
            Map.entry("firesupport:bombing/carpet", "firesupport:bombing/astor_plan_w3"),
            Map.entry("firesupport:bombing/cross", "firesupport:bombing/astor_plan_x"),
            Map.entry("firesupport:bombing/rapid", "firesupport:bombing/raven"),
            Map.entry("firesupport:bombing/smoke", "firesupport:bombing/veil_smoke"),
            Map.entry("firesupport:bombing/napalm", "firesupport:bombing/veil_napalm"),
            Map.entry("firesupport:strafing/ts1", "firesupport:strafing/ts_1"),
            Map.entry("firesupport:strafing/line", "firesupport:strafing/falcon"),
            Map.entry("firesupport:strafing/focus", "firesupport:strafing/falcon_plan_f"),
            Map.entry("firesupport:strafing/falconw3", "firesupport:strafing/falcon_w3"),
            Map.entry("firesupport:strafing/cross", "firesupport:strafing/falcon_plan_x"),
            Map.entry("firesupport:strafing/falconx9", "firesupport:strafing/falcon_plan_x9"),
            Map.entry("firesupport:strafing/radial18", "firesupport:strafing/falcon_plan_x18"),
            Map.entry("firesupport:artillery/scatter", "firesupport:artillery/ar_01"),
            Map.entry("firesupport:artillery/focus", "firesupport:artillery/ar_01_plan_f"),
            Map.entry("firesupport:artillery/wide", "firesupport:artillery/ar_01_plan_w"),
            Map.entry("firesupport:artillery/ar02", "firesupport:artillery/ar_02"),
            Map.entry("firesupport:artillery/dar10", "firesupport:artillery/dar_10"),
            Map.entry("firesupport:missile/tm1", "firesupport:missile/tm_1"),
            Map.entry("firesupport:missile/single", "firesupport:missile/wolf_r4"),
            Map.entry("firesupport:missile/triple", "firesupport:missile/wolf_r6"),
            Map.entry("firesupport:missile/heavy", "firesupport:missile/atlas"),
            Map.entry("firesupport:gunship/prototype80", "firesupport:gunship/prototype_80mm_auto_cannon"),
            Map.entry("firesupport:gunship/prototype150", "firesupport:gunship/prototype_150mm_cannon"),
            Map.entry("firesupport:gunship/prototype150triple", "firesupport:gunship/prototype_150mm_triple_cannon"),
            Map.entry("firesupport:gunship/autocannon", "firesupport:gunship/90mm_rapid_fire_cannon"),
            Map.entry("firesupport:gunship/rapid105", "firesupport:gunship/110mm_auto_cannon"),
            Map.entry("firesupport:gunship/suppression120", "firesupport:gunship/120mm_suppression_cannon"),
            Map.entry("firesupport:gunship/single150", "firesupport:gunship/180mm_cannon"),
            Map.entry("firesupport:gunship/twin150", "firesupport:gunship/180mm_quad_cannon"),
            Map.entry("firesupport:gunship/single180", "firesupport:gunship/240mm_cannon"),
            Map.entry("firesupport:gunship/rocket", "firesupport:gunship/180mm_rocket_cannon"),
            Map.entry("firesupport:drone/td1a", "firesupport:drone/td_1a"),
            Map.entry("firesupport:drone/td1s", "firesupport:drone/td_1s"),
            Map.entry("firesupport:drone/autocannon", "firesupport:drone/venator_a1"),
            Map.entry("firesupport:drone/suppression", "firesupport:drone/lanius_s1"),
            Map.entry("firesupport:drone/rocket", "firesupport:drone/vastator_r1"),
            Map.entry("firesupport:drone/flamethrower", "firesupport:drone/ignis_f1"),
            Map.entry("firesupport:bulge", "firesupport:helios_laser"),
            Map.entry("firesupport:spritefall", "firesupport:luminous_rain"),
            Map.entry("firesupport:spritefall_beta", "firesupport:orion_strike"));

    private LegacyWeaponIds() {
    }

    /**
     * Null passes through, and getOrDefault returns the input itself for any id that is not an
     * alias key.
     */
    public static String canonical(String id) {
        return id == null ? null : ALIASES.getOrDefault(id, id);
    }

    public static ResourceLocation canonical(ResourceLocation id) {
        if (id == null) return null;
        String converted = canonical(id.toString());
        // Returns the same instance when nothing changed; otherwise it parses the alias, so
        // firesupport:bulge becomes firesupport:helios_laser.
        return converted.equals(id.toString()) ? id : new ResourceLocation(converted);
    }

    /**
     * Entries are processed in sorted key order, and the LinkedHashMap keeps that order in the
     * result. A legacy key moves to its new id only when the input has no entry at that id
     * already. With both firesupport:bulge and firesupport:helios_laser present, only the
     * helios_laser value survives; with bulge alone, its value is stored under helios_laser. The
     * input map is not modified.
     */
    public static <T> Map<ResourceLocation, T> canonicalFiles(Map<ResourceLocation, T> files) {
        LinkedHashMap<ResourceLocation, T> result = new LinkedHashMap<>();
        files.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            ResourceLocation id = canonical(entry.getKey());
            // The reviewed release name wins over legacy content when both exist.
            if (id.equals(entry.getKey()) || !files.containsKey(id)) result.put(id, entry.getValue());
        });
        return result;
    }

    /** Reads persisted/network-selected ids canonically and, unless remote, rewrites the saved item tag. */
    public static ResourceLocation selection(ItemStack stack, String tag, boolean remote) {
        // When m_41782_ is false, original is null and canonical keeps it null, so the method
        // returns null.
        ResourceLocation original = stack.m_41782_()
                ? ResourceLocation.m_135820_(stack.m_41783_().m_128461_(tag)) : null;
        ResourceLocation id = canonical(original);
        // Only a non-remote caller writes back, and only when the id actually changed, so reading
        // a tag that is already current never rewrites it.
        if (!remote && id != null && !id.equals(original)) {
            stack.m_41783_().m_128359_(tag, id.toString());
        }
        return id;
    }

    /** Moves old deadline entries to their new ids, keeping the later deadline when both exist. */
    public static boolean migrateDeadlines(CompoundTag values) {
        boolean changed = false;
        // The keys are copied first because the loop removes and adds entries in the same tag.
        for (String old : new ArrayList<>(values.m_128431_())) {
            String id = canonical(old);
            // 99 matches any numeric tag type
            if (!old.equals(id) && values.m_128425_(old, 99)) {
                // For example, old firesupport:drone/rocket at 500 and
                // firesupport:drone/vastator_r1 at 800 leave vastator_r1 at 800, and the old key
                // is removed.
                values.m_128356_(id, Math.max(values.m_128454_(old), values.m_128454_(id)));
                values.m_128473_(old);
                changed = true;
            }
        }
        // True when at least one entry moved, which tells the caller the tag was modified.
        return changed;
    }

    /**
     * Renames the two listed values and returns any other value unchanged; a null value makes the
     * string switch throw NullPointerException.
     */
    public static String carrier(String value) {
        return switch (value) {
            case "DE-202" -> "LIGHT";
            case "DE-203" -> "HEAVY";
            default -> value;
        };
    }
}
