// Stand-in for com.zigythebird.playeranim.api.PlayerAnimationAccess, which can't be had here.
package com.zigythebird.playeranim.api;

public class PlayerAnimationAccess {
}
