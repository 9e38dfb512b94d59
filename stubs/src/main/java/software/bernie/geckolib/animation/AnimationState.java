// Stand-in for software.bernie.geckolib.animation.AnimationState, which can't be had here.
package software.bernie.geckolib.animation;

public class AnimationState<T> {
}
