// Stand-in for com.zigythebird.playeranim.animation.PlayerAnimationController, which can't be had here.
package com.zigythebird.playeranim.animation;

public class PlayerAnimationController {
}
