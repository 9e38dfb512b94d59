// Stand-in for the player animation library's IAnimation: a layer that ticks, poses for a frame and transforms player bones.
package com.zigythebird.playeranimcore.animation.layered;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

public interface IAnimation {
    boolean isActive();

    default void tick(AnimationData state) {
    }

    default void setupAnim(AnimationData state) {
    }

    /** Applies this layer's transform to the bone and returns it; a layer with nothing for the bone returns it as it came. */
    default PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
        return bone;
    }

    default FirstPersonMode getFirstPersonMode() {
        return FirstPersonMode.NONE;
    }

    default FirstPersonConfiguration getFirstPersonConfiguration() {
        return new FirstPersonConfiguration(false, false, true, true, false);
    }

    default boolean isFirstPersonFollowsCamera() {
        return false;
    }

    default int getFirstPersonTransitionLength() {
        return 0;
    }

    /** Whether a stack may drop this layer. */
    default boolean canRemove() {
        return false;
    }
}
