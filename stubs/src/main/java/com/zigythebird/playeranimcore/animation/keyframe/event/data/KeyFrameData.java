// Stand-in for the player animation library's KeyFrameData: an event keyframe at a tick of an animation.
package com.zigythebird.playeranimcore.animation.keyframe.event.data;

public abstract class KeyFrameData {
    private final float startTick;

    protected KeyFrameData(float startTick) {
        this.startTick = startTick;
    }

    public float getStartTick() {
        return startTick;
    }
}
