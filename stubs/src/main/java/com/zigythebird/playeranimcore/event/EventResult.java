// Stand-in for the player animation library's EventResult: whether a keyframe handler let the event pass on.
package com.zigythebird.playeranimcore.event;

public enum EventResult {
    PASS,
    FAIL
}
