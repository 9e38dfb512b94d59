// Stand-in for com.zigythebird.playeranimcore.enums.PlayState, which can't be had here.
package com.zigythebird.playeranimcore.enums;

public class PlayState {
}
