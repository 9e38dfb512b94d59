/*
 * Accessor mixin that reads an experience orb's private merged count.
 */
package dev.arcana.magic.mixin;

import net.minecraft.world.entity.ExperienceOrb;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ExperienceOrb.class)
public interface BeginnerOrbAccess {
    @Accessor("count")
    int arcana$count();
}
