// Stand-in for com.zigythebird.playeranimcore.animation.AnimationController, which can't be had here.
package com.zigythebird.playeranimcore.animation;

public class AnimationController {
}
