// Stand-in for the player animation library's IAnimatedPlayer: a client player that carries its animation manager.
package com.zigythebird.playeranim.accessors;

import com.zigythebird.playeranim.animation.PlayerAnimManager;

public interface IAnimatedPlayer {
    PlayerAnimManager playerAnimLib$getAnimManager();
}
