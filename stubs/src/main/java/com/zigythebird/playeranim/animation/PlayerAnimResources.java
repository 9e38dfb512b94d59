// Stand-in for com.zigythebird.playeranim.animation.PlayerAnimResources, which can't be had here.
package com.zigythebird.playeranim.animation;

public class PlayerAnimResources {
}
