package dev.arcana.magic.airwalk;

/** Client/server agreed movement rules and kinematic support calculations. */
public final class AirWalkMath {
    private AirWalkMath() {}
    /**
     * Tier 0 steps one block; any higher tier steps two.
     */
    public static int step(int tier) { return tier >= 1 ? 2 : 1; }
    /** Prevents support-crossing descent while retaining horizontal movement and jump/fall above it. */
    public static double clampFall(double feet, double movement, double plane) {
        return movement < 0 && feet >= plane - 1.0E-5 && feet + movement < plane ? plane - feet : movement;
    }
    /** Binary-searches the launch velocity whose apex reaches the given height plus a small margin. */
    public static double jumpVelocity(int blocks) {
        double low = 0, high = 1.5, target = blocks + 0.04;
        for (int i = 0; i < 48; i++) { double mid = (low + high) * 0.5; if (apex(mid) < target) low = mid; else high = mid; }
        return high;
    }
    /**
     * Mirrors vanilla vertical motion: add velocity, then subtract gravity 0.08 and apply 0.98
     * drag. Capped at 100 ticks.
     */
    public static double apex(double velocity) {
        double height = 0;
        for (int i = 0; i < 100 && velocity > 0; i++) { height += velocity; velocity = (velocity - 0.08) * 0.98; }
        return height;
    }
}
