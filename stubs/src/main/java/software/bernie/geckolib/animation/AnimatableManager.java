// Stand-in for software.bernie.geckolib.animation.AnimatableManager, which can't be had here.
package software.bernie.geckolib.animation;

public class AnimatableManager {
    public static class ControllerRegistrar {
    }
}
