// Stand-in for com.zigythebird.playeranimcore.animation.keyframe.event.data.CustomInstructionKeyframeData, which can't be had here.
package com.zigythebird.playeranimcore.animation.keyframe.event.data;

public class CustomInstructionKeyframeData {
}
