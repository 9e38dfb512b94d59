// Stand-in for GeckoLib's GeoAnimatable: an object whose animation controllers and instance cache GeckoLib drives.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;

public interface GeoAnimatable {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();

    /** The animation clock in ticks; by default 20 ticks a second of wall time. */
    default double getTick(Object object) {
        return System.nanoTime() / 50_000_000d;
    }
}
