/*
 * Setters for a creeper's private swell and oldSwell counters; setting both to the same value
 * leaves no gap for partial-tick interpolation between them.
 */
package dev.arcana.magic.mixin;

import net.minecraft.world.entity.monster.Creeper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Creeper.class)
public interface CreeperShapeAccessor {

    @Accessor("swell")
    void arcana$swell(int value);

    @Accessor("oldSwell")
    void arcana$oldSwell(int value);
}
