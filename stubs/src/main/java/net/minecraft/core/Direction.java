// Stand-in for net.minecraft.core.Direction, which can't be had here.
package net.minecraft.core;

public enum Direction {
    ;
    public static class Axis {
        public static class Y {
        }
    }
    public static class Plane {
    }
}
