// Stand-in for net.minecraft.world.level.ExplosionDamageCalculator, which can't be had here.
package net.minecraft.world.level;

public class ExplosionDamageCalculator {
}
