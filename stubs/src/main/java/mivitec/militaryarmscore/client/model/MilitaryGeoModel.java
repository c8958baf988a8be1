// Replacement for military-arms-core's MilitaryGeoModel, written from its callers in this mod; not the real class.
package mivitec.militaryarmscore.client.model;

import java.util.function.Function;

// Resolves each entity's model asset through the given function.
public class MilitaryGeoModel<T> {
    private final Function<T, MilitaryModels.Asset> assets;

    public MilitaryGeoModel(Function<T, MilitaryModels.Asset> assets) { this.assets = assets; }

    public MilitaryModels.Asset asset(T animatable) { return assets.apply(animatable); }
}
