// Stand-in for com.zigythebird.playeranim.accessors.IAnimatedPlayer, which can't be had here.
package com.zigythebird.playeranim.accessors;

public class IAnimatedPlayer {
}
