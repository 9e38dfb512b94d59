// Stand-in for Minecraft's DeltaTracker: how far the client is between two game ticks (the partial tick), paused or not.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** The client's timer: 20 ticks a second, measured from the clock it is advanced with. */
    class Timer implements DeltaTracker {
        /**
         * Fixed here; Minecraft takes it from the server tick rate, which /tick can change.
         */
        private static final float MS_PER_TICK = 50.0F;
        private float deltaTicks;
        private float realtimeDeltaTicks;
        private float partialTick;
        private float pausedPartialTick;
        private long lastMs = -1;
        private boolean paused;

        /** Moves the timer to the given wall-clock time; returns how many whole ticks passed. */
        public int advanceTime(long timeMs, boolean paused) {
            if (lastMs < 0) lastMs = timeMs;
            realtimeDeltaTicks = (timeMs - lastMs) / MS_PER_TICK;
            lastMs = timeMs;
            deltaTicks = realtimeDeltaTicks;
            partialTick += deltaTicks;
            int ticks = (int) partialTick;
            partialTick -= ticks;
            if (paused && !this.paused) pausedPartialTick = partialTick;
            this.paused = paused;
            return ticks;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return deltaTicks;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return !runsNormally && paused ? pausedPartialTick : partialTick;
        }
    }
}
