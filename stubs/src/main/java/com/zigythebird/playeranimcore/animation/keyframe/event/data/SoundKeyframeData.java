// Stand-in for the player animation library's SoundKeyframeData: a sound event keyframe.
package com.zigythebird.playeranimcore.animation.keyframe.event.data;

public class SoundKeyframeData extends KeyFrameData {
    private final String sound;

    public SoundKeyframeData(float startTick, String sound) {
        super(startTick);
        this.sound = sound;
    }

    public String getSound() {
        return sound;
    }
}
