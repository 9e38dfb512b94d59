/*
 * Accessor mixin that reads a brewing stand's private brewTime field from outside the class.
 */
package dev.arcana.magic.mixin;

import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BrewingStandBlockEntity.class)
public interface BeginnerBrewAccess {
    @Accessor("brewTime")
    int arcana$brewTime();
}
