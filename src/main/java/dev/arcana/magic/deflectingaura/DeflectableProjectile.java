package dev.arcana.magic.deflectingaura;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A projectile a deflecting aura can turn around. */
public interface DeflectableProjectile {
    /**
     * Gives the projectile a new owner and sends it in a new direction.
     */
    void arcanaDeflect(ServerPlayer newOwner, Vec3 newDirection);

    /** Threat of the projectile's impact; 8 by default. */
    default double arcanaDeflectionThreat() { return 8.0; }

    /** Spell id the projectile carries, if any. */
    @Nullable
    default String arcanaSpell() { return null; }

    /** Turns the projectile toward the given quarry; does nothing by default. */
    default void arcanaClashTurn(LivingEntity quarry) {}
}
