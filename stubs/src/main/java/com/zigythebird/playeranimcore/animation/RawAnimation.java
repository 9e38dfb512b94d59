// Stand-in for com.zigythebird.playeranimcore.animation.RawAnimation, which can't be had here.
package com.zigythebird.playeranimcore.animation;

public class RawAnimation {
}
