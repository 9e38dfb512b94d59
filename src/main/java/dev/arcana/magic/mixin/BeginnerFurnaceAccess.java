/*
 * Accessor mixin that reads the private cookingProgress and litTime of any furnace-type block
 * entity from outside the class.
 */
package dev.arcana.magic.mixin;

import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractFurnaceBlockEntity.class)
public interface BeginnerFurnaceAccess {
    @Accessor("cookingProgress")
    int arcana$cookingProgress();

    @Accessor("litTime")
    int arcana$litTime();
}
