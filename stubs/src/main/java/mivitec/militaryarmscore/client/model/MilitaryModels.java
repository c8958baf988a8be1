// Replacement for military-arms-core's MilitaryModels, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.client.model;

import net.minecraft.resources.ResourceLocation;

// Model, texture and animation ids of the shared military models, by name.
public final class MilitaryModels {
    public record Asset(String name, ResourceLocation model, ResourceLocation texture, ResourceLocation animation) {}

    public static Asset asset(String name) {
        return new Asset(name, new ResourceLocation("military_arms_core", "geo/" + name + ".geo.json"),
                new ResourceLocation("military_arms_core", "textures/entity/" + name + ".png"),
                new ResourceLocation("military_arms_core", "animations/" + name + ".animation.json"));
    }

    private MilitaryModels() {}
}
