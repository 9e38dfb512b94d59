// Stand-in for com.zigythebird.playeranim.api.PlayerAnimationFactory, which can't be had here.
package com.zigythebird.playeranim.api;

public class PlayerAnimationFactory {
}
