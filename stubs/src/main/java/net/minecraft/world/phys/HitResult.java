// Stand-in for net.minecraft.world.phys.HitResult, which can't be had here.
package net.minecraft.world.phys;

public class HitResult {
    public static class Type<T> {
    }
}
