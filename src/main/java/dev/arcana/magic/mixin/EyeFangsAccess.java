/*
 * Setters for evoker fangs' private lifeTicks and clientSideAttackStarted, so code can set the
 * fang's life counter and whether its client-side attack has begun.
 */
package dev.arcana.magic.mixin;

import net.minecraft.world.entity.projectile.EvokerFangs;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EvokerFangs.class)
public interface EyeFangsAccess {
    @Accessor("lifeTicks")
    void arcana$fangLife(int life);

    @Accessor("clientSideAttackStarted")
    void arcana$fangStarted(boolean started);
}
