/*
 * Read-only accessor for the crossbow attack goal's private attackDelay counter.
 */
package dev.arcana.magic.mixin;

import net.minecraft.world.entity.ai.goal.RangedCrossbowAttackGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RangedCrossbowAttackGoal.class)
public interface EyeCrossbowAccess {
    @Accessor("attackDelay")
    int arcana$crossbowWait();
}
