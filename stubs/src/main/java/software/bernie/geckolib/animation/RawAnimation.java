// Stand-in for software.bernie.geckolib.animation.RawAnimation, which can't be had here.
package software.bernie.geckolib.animation;

public class RawAnimation {
}
