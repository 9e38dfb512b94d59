// Stand-in for com.zigythebird.playeranimcore.animation.keyframe.event.data.SoundKeyframeData, which can't be had here.
package com.zigythebird.playeranimcore.animation.keyframe.event.data;

public class SoundKeyframeData {
}
