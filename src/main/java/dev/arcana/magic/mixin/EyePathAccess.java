/*
 * Exposes the PathFinder that a mob's navigation holds privately, so code can reach the same
 * finder.
 */
package dev.arcana.magic.mixin;

import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.PathFinder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PathNavigation.class)
public interface EyePathAccess {
    @Accessor("pathFinder")
    PathFinder arcana$pathFinder();
}
