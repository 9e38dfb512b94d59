// Stand-in for the player animation library's ParticleKeyframeData: a particle effect event keyframe at a locator.
package com.zigythebird.playeranimcore.animation.keyframe.event.data;

public class ParticleKeyframeData extends KeyFrameData {
    private final String effect;
    private final String locator;

    public ParticleKeyframeData(float startTick, String effect, String locator) {
        super(startTick);
        this.effect = effect;
        this.locator = locator;
    }

    public String getEffect() {
        return effect;
    }

    public String getLocator() {
        return locator;
    }
}
