// Stand-in for software.bernie.geckolib.animation.AnimationController, which can't be had here.
package software.bernie.geckolib.animation;

public class AnimationController<T> {
}
