// Stand-in for net.minecraft.world.entity.projectile.AbstractArrow, which can't be had here.
package net.minecraft.world.entity.projectile;

public class AbstractArrow {
    public static class Pickup {
    }
}
