// Stand-in for the player animation library's AnimationData: the velocity and partial tick handed to an animation pass.
package com.zigythebird.playeranimcore.animation;

public class AnimationData {
    private float velocity;
    private float partialTick;

    public AnimationData(float velocity, float partialTick) {
        this.velocity = velocity;
        this.partialTick = partialTick;
    }

    public float getVelocity() { return velocity; }
    public void setVelocity(float velocity) { this.velocity = velocity; }
    public float getPartialTick() { return partialTick; }
    public void setPartialTick(float partialTick) { this.partialTick = partialTick; }
}
