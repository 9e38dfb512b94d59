// Stand-in for software.bernie.geckolib.animation.PlayState, which can't be had here.
package software.bernie.geckolib.animation;

public class PlayState {
}
