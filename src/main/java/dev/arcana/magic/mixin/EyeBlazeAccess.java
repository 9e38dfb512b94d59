/*
 * Reads the private step and wait counters of the blaze's attack goal, a private class targeted by
 * name.
 */
package dev.arcana.magic.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.world.entity.monster.Blaze$BlazeAttackGoal")
public interface EyeBlazeAccess {
    @Accessor("attackStep")
    int arcana$blazeStep();

    @Accessor("attackTime")
    int arcana$blazeWait();
}
