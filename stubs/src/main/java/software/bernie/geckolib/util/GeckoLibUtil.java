// Stand-in for GeckoLib's GeckoLibUtil: creates the instance cache an animatable keeps.
package software.bernie.geckolib.util;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;

public final class GeckoLibUtil {
    private GeckoLibUtil() {}

    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
        // GeckoLib picks a singleton or per-instance cache by type; this stub does not.
        return new AnimatableInstanceCache(animatable);
    }
}
