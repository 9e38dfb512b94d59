/*
 * Mixin accessor interface that lets other code read and overwrite the three stride fields of a
 * walk animation state directly, each exposed as a getter and setter pair.
 */
package dev.arcana.magic.mixin;

import net.minecraft.world.entity.WalkAnimationState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Direct access to the walk animation state's stride fields. */
@Mixin(WalkAnimationState.class)
public interface EyeWalkAccess {
    /**
     * Each getter and setter shares a name and is told apart by arity: no argument reads the
     * field, one float argument writes it.
     */
    @Accessor("speedOld") float arcana$strideSpeedOld();
    @Accessor("speedOld") void arcana$strideSpeedOld(float value);
    @Accessor("speed") float arcana$strideSpeed();
    @Accessor("speed") void arcana$strideSpeed(float value);
    @Accessor("position") float arcana$stride();
    @Accessor("position") void arcana$stride(float value);
}
