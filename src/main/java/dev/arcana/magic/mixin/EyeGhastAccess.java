/*
 * Read-only accessor for the private chargeTime of the ghast's fireball goal, a private class
 * targeted by name.
 */
package dev.arcana.magic.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.world.entity.monster.Ghast$GhastShootFireballGoal")
public interface EyeGhastAccess {
    @Accessor("chargeTime")
    int arcana$ghastCharge();
}
