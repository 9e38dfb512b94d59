// Stand-in for software.bernie.geckolib.animation.state.BoneSnapshot, which can't be had here.
package software.bernie.geckolib.animation.state;

public class BoneSnapshot {
}
