// Stand-in for Minecraft's AnimationState: whether a one-off entity animation is playing, and since when.
package net.minecraft.world.entity;

public class AnimationState {
    private long lastTime = Long.MAX_VALUE;
    private long accumulatedTime;

    public void start(int tickCount) {
        lastTime = tickCount * 1000L / 20L;
        accumulatedTime = 0L;
    }

    public void stop() { lastTime = Long.MAX_VALUE; }

    public void fastForward(int ticks, float speed) {
        if (isStarted()) accumulatedTime += (long) (ticks * 1000L * speed) / 20L;
    }

    public boolean isStarted() { return lastTime != Long.MAX_VALUE; }
}
