// Stand-in for com.zigythebird.playeranimcore.animation.keyframe.event.data.ParticleKeyframeData, which can't be had here.
package com.zigythebird.playeranimcore.animation.keyframe.event.data;

public class ParticleKeyframeData {
}
