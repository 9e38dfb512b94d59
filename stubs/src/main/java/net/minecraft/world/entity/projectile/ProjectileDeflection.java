// Stand-in for Minecraft's ProjectileDeflection: how a projectile is turned away when it is deflected.
package net.minecraft.world.entity.projectile;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

/**
 * Minecraft's built-in deflections are absent.
 */
@FunctionalInterface
public interface ProjectileDeflection {
    void deflect(Projectile projectile, Entity deflector, RandomSource random);
}
