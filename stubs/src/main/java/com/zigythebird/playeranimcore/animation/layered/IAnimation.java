// Stand-in for com.zigythebird.playeranimcore.animation.layered.IAnimation, which can't be had here.
package com.zigythebird.playeranimcore.animation.layered;

public interface IAnimation {
}
