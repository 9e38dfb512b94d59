// Stand-in for software.bernie.geckolib.animatable.instance.AnimatableInstanceCache, which can't be had here.
package software.bernie.geckolib.animatable.instance;

public class AnimatableInstanceCache {
}
