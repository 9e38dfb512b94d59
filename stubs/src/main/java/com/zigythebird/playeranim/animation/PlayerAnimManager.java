// Stand-in for com.zigythebird.playeranim.animation.PlayerAnimManager, which can't be had here.
package com.zigythebird.playeranim.animation;

public class PlayerAnimManager {
}
