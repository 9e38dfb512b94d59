/*
 * Read-only accessor for the melee attack goal's private ticksUntilNextAttack cooldown.
 */
package dev.arcana.magic.mixin;

import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MeleeAttackGoal.class)
public interface EyeMeleeAccess {
    @Accessor("ticksUntilNextAttack")
    int arcana$meleeCooldown();
}
