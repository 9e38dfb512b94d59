// Stand-in for com.zigythebird.playeranimcore.animation.layered.AnimationStack, which can't be had here.
package com.zigythebird.playeranimcore.animation.layered;

public class AnimationStack {
}
