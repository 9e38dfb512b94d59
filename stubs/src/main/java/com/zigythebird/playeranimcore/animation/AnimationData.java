// Stand-in for com.zigythebird.playeranimcore.animation.AnimationData, which can't be had here.
package com.zigythebird.playeranimcore.animation;

public class AnimationData {
}
