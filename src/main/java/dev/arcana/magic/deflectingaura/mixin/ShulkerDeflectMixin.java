/*
 * Gives shulker bullets the DeflectableProjectile hook: deflecting clears both the cached target
 * entity and its UUID, so the bullet has no target left to home on. The defender and outgoing
 * direction passed in are not used here.
 */
package dev.arcana.magic.deflectingaura.mixin;

import dev.arcana.magic.deflectingaura.DeflectableProjectile;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Shulker bullets: deflected shots drop their target and stop homing. */
@Mixin(ShulkerBullet.class)
public abstract class ShulkerDeflectMixin implements DeflectableProjectile {
    @Shadow private Entity finalTarget;
    @Shadow private UUID targetId;

    @Override
    public void arcanaDeflect(ServerPlayer defender, Vec3 outgoing) {
        this.finalTarget = null;
        this.targetId = null;
    }
}
