// Stand-in for the player animation library's Animation: one clip with its length in ticks, loop type, bone keyframes, event keyframes and custom bone pivots and parents.
package com.zigythebird.playeranimcore.animation;

import com.zigythebird.playeranimcore.animation.keyframe.BoneAnimation;
import com.zigythebird.playeranimcore.animation.keyframe.event.data.CustomInstructionKeyframeData;
import com.zigythebird.playeranimcore.animation.keyframe.event.data.ParticleKeyframeData;
import com.zigythebird.playeranimcore.animation.keyframe.event.data.SoundKeyframeData;
import com.zigythebird.playeranimcore.math.Vec3f;

import java.util.List;
import java.util.Map;

public record Animation(ExtraAnimationData data, float length, LoopType loopType, Map<String, BoneAnimation> boneAnimations,
                        KeyFrames keyFrames, Map<String, Vec3f> bones, Map<String, String> parents) {
    public enum LoopType { PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP }

    public record KeyFrames(List<SoundKeyframeData> sounds, List<ParticleKeyframeData> particles,
                            List<CustomInstructionKeyframeData> customInstructions) {}
}
