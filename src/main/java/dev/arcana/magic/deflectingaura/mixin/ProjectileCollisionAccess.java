/*
 * Exposes Projectile's own canHitEntity check through a generated invoker, so its entity-hit rules
 * can be reused.
 */
package dev.arcana.magic.deflectingaura.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the projectile's own {@code canHitEntity} check. */
@Mixin(Projectile.class)
public interface ProjectileCollisionAccess {
    @Invoker("canHitEntity")
    boolean arcana$canHitEntity(Entity other);
}
