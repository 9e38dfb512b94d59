// Stand-in for the player animation library's AbstractFadeModifier: blends the wrapped layer in over a number of ticks.
package com.zigythebird.playeranimcore.animation.layered.modifier;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.easing.EasingType;

public abstract class AbstractFadeModifier extends AbstractModifier {
    protected final int length;
    private int ticks;
    private float partialTick;

    protected AbstractFadeModifier(int length) {
        this.length = length;
    }

    /** The wrapped layer's weight for a bone at progress 0..1 of the fade. */
    protected abstract float getAlpha(String boneName, float progress);

    public static AbstractFadeModifier standardFadeIn(int length, EasingType easing) {
        return new AbstractFadeModifier(length) {
            @Override
            protected float getAlpha(String boneName, float progress) {
                return easing.apply(progress);
            }
        };
    }

    @Override
    public void tick(AnimationData state) {
        ticks++;
        super.tick(state);
    }

    @Override
    public void setupAnim(AnimationData state) {
        partialTick = state.getPartialTick();
        super.setupAnim(state);
    }

    @Override
    public PlayerAnimBone get3DTransform(PlayerAnimBone bone) {
        float progress = length <= 0 ? 1 : Math.min(1, (ticks + partialTick) / length);
        float alpha = getAlpha(bone.getName(), progress);
        if (alpha >= 1) return super.get3DTransform(bone);
        PlayerAnimBone before = new PlayerAnimBone(bone.getName()).copyOtherBone(bone);
        PlayerAnimBone after = super.get3DTransform(bone);
        return after.scale(alpha).add(before.scale(1 - alpha));
    }
}
