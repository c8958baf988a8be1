/*
 * Describes one station product read from JSON: either an unlock of a weapon result or an
 * equipment output item, with an SP cost, materials and weapon prerequisites. The record
 * constructor canonicalizes ids through LegacyWeaponIds and enforces per-recipe limits. parse maps
 * the JSON schema onto the record, and json writes the same schema back without the id, which
 * Catalog adds and strips around it. nameKey derives a dotted name key from the result.
 */
package mivitec.firesupport.common.logistics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import mivitec.firesupport.common.compat.LegacyWeaponIds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Immutable, validated JSON game rule for one station product. */
public record LogisticsRecipe(ResourceLocation id, boolean equipment, ResourceLocation result,
                              int sp, boolean initial, List<LogisticsRecipe.Material> materials,
                              List<ResourceLocation> requires) {

    public record Material(ResourceLocation item, int count) {
        public Material {
            if (count < 1 || count > 4096) throw new IllegalArgumentException("Material count 1..4096");
        }
    }

    /**
     * Canonicalizing before the checks means two legacy spellings of one prerequisite count as a
     * duplicate, and an unlock cannot require its own result under an older id either.
     */
    public LogisticsRecipe {
        id = LegacyWeaponIds.canonical(id);
        result = LegacyWeaponIds.canonical(result);
        materials = List.copyOf(materials);
        requires = requires.stream()
                .map(LegacyWeaponIds::canonical).toList();
        // Limits: sp 0..100000, at most 16 materials and 16 prerequisites, and an equipment recipe
        // cannot be initial.
        if (sp < 0 || sp > 100_000 || materials.size() > 16 || requires.size() > 16
                || equipment && initial) {
            throw new IllegalArgumentException("Invalid station recipe");
        }
        if (materials.stream().map(Material::item).distinct().count() != materials.size()
                || new HashSet<>(requires).size() != requires.size()) {
            throw new IllegalArgumentException("Duplicate requirement");
        }
        if (!equipment && requires.contains(result)) throw new IllegalArgumentException("Self prerequisite");
    }

    public static LogisticsRecipe parse(ResourceLocation id, JsonObject json) {
        // Only whitelisted fields are allowed; type, sp, materials, requires and the output or
        // weapon field matching the type must be present, while initial defaults to false. The
        // field for the other type is accepted but ignored.
        if (!json.keySet().stream().allMatch(Set.of("type", "weapon", "output", "sp",
                "initial", "materials", "requires")::contains)) {
            throw new IllegalArgumentException("Unknown station field");
        }
        String type = json.get("type").getAsString();
        if (!Set.of("unlock", "equipment").contains(type)) throw new IllegalArgumentException("Station type");
        boolean equip = type.equals("equipment");
        var materials = new ArrayList<Material>();
        for (JsonElement raw : json.getAsJsonArray("materials")) {
            JsonObject m = raw.getAsJsonObject();
            // Each material object must hold exactly item and count.
            if (!m.keySet().equals(Set.of("item", "count"))) throw new IllegalArgumentException("Material fields");
            materials.add(new Material(new ResourceLocation(m.get("item").getAsString()),
                    integer(m, "count")));
        }
        var requires = new ArrayList<ResourceLocation>();
        for (JsonElement raw : json.getAsJsonArray("requires")) {
            requires.add(new ResourceLocation(raw.getAsString()));
        }
        return new LogisticsRecipe(id, equip,
                new ResourceLocation(json.get(equip ? "output" : "weapon").getAsString()),
                integer(json, "sp"), json.has("initial") && json.get("initial").getAsBoolean(),
                materials, requires);
    }

    /**
     * Accepts only whole numbers in int range, read through a double. Example: 3 and 3.0 give 3;
     * 2.5 fails the rint check and 3e10 fails the range check.
     */
    public static int integer(JsonObject json, String key) {
        double value = json.get(key).getAsDouble();
        if (!Double.isFinite(value) || value != Math.rint(value)
                || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Integer field " + key);
        }
        return (int) value;
    }

    /**
     * Always writes initial, even when false, so parsing this output rebuilds the same recipe
     * apart from the id.
     */
    public JsonObject json() {
        JsonObject json = new JsonObject();
        json.addProperty("type", equipment ? "equipment" : "unlock");
        json.addProperty(equipment ? "output" : "weapon", result.toString());
        json.addProperty("sp", sp);
        json.addProperty("initial", initial);
        JsonArray array = new JsonArray();
        for (Material material : materials) {
            JsonObject value = new JsonObject();
            value.addProperty("item", material.item.toString());
            value.addProperty("count", material.count);
            array.add(value);
        }
        json.add("materials", array);
        JsonArray prerequisites = new JsonArray();
        for (ResourceLocation prerequisite : requires) prerequisites.add(prerequisite.toString());
        json.add("requires", prerequisites);
        return json;
    }

    /**
     * Equipment gets an item key built from the result's two parts. For unlocks the prefix comes
     * from path: beacon when it starts with gunship/ or drone/, pattern for any other slash,
     * satellite for none, and slashes become dots. Example: the path drone/scout gives a key
     * starting with beacon and ending in drone.scout.
     */
    public String nameKey() {
        if (equipment) return "item." + result.m_135827_() + "." + result.m_135815_();
        String path = result.m_135815_();
        String prefix = path.startsWith("gunship/") || path.startsWith("drone/")
                ? "beacon" : path.contains("/") ? "pattern" : "satellite";
        return prefix + "." + result.m_135827_() + "." + path.replace('/', '.');
    }
}
