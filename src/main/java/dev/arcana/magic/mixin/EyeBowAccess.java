/*
 * Read-only accessor for the bow attack goal's private attackTime counter.
 */
package dev.arcana.magic.mixin;

import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RangedBowAttackGoal.class)
public interface EyeBowAccess {
    @Accessor("attackTime")
    int arcana$bowWait();
}
