// Stand-in for com.zigythebird.playeranimcore.animation.Animation, which can't be had here.
package com.zigythebird.playeranimcore.animation;

public class Animation {
    public static class LoopType {
    }
}
