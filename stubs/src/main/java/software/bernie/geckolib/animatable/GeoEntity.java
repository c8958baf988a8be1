// Stand-in for GeckoLib's GeoEntity; not the real class. Animation time is the entity's tick count.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoEntity extends GeoAnimatable {
}
