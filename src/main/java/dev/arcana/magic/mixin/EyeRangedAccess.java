/*
 * Read-only accessor for the generic ranged attack goal's private attackTime counter.
 */
package dev.arcana.magic.mixin;

import net.minecraft.world.entity.ai.goal.RangedAttackGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RangedAttackGoal.class)
public interface EyeRangedAccess {
    @Accessor("attackTime")
    int arcana$rangedWait();
}
