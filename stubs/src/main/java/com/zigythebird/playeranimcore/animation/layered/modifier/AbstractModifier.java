// Stand-in for the player animation library's AbstractModifier: a layer wrapped around the next one in a controller's chain.
package com.zigythebird.playeranimcore.animation.layered.modifier;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

public abstract class AbstractModifier implements IAnimation {
    protected IAnimation anim;

    public void setAnim(IAnimation anim) {
        this.anim = anim;
    }

    @Override
    public boolean isActive() {
        return anim != null && anim.isActive();
    }

    @Override
    public void tick(AnimationData state) {
        if (anim != null) anim.tick(state);
    }

    @Override
    public void setupAnim(AnimationData state) {
        if (anim != null) anim.setupAnim(state);
    }

    @Override
    public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
        return anim == null ? bone : anim.get3DTransform(bone);
    }
}
