// Stand-in for the player animation library's SpeedModifier: plays the wrapped layer faster or slower.
package com.zigythebird.playeranimcore.animation.layered.modifier;

import com.zigythebird.playeranimcore.animation.AnimationData;

public class SpeedModifier extends AbstractModifier {
    public float speed;
    private float delta;

    public SpeedModifier(float speed) {
        this.speed = speed;
    }

    /** Runs as many inner ticks as the accumulated speed allows. */
    @Override
    public void tick(AnimationData state) {
        delta += speed;
        while (delta >= 1) {
            delta -= 1;
            super.tick(state);
        }
    }

    /** The inner layer sees the leftover fraction plus the scaled partial tick. */
    @Override
    public void setupAnim(AnimationData state) {
        float partial = state.getPartialTick();
        state.setPartialTick(delta + partial * speed);
        super.setupAnim(state);
        state.setPartialTick(partial);
    }
}
