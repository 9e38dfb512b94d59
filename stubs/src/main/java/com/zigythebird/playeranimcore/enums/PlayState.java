// Stand-in for the player animation library's PlayState: whether a controller keeps playing after its state handler ran.
package com.zigythebird.playeranimcore.enums;

public enum PlayState {
    CONTINUE,
    STOP
}
