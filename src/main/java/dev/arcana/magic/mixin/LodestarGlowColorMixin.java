/*
 * Wraps each team-colour lookup made while the level renders, so the outline colour comes from
 * LodestarHud.outline whenever it gives one.
 */
package dev.arcana.magic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.arcana.magic.arts.client.lodestar.LodestarHud;
import dev.arcana.util.Guard;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Uses the Lodestar outline colour in place of the team colour during level rendering. */
@Mixin(LevelRenderer.class)
public abstract class LodestarGlowColorMixin {
    @WrapOperation(method = "renderLevel",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;getTeamColor()I"))
    private int arcana$lodestarColor(Entity entity, Operation<Integer> source) {
        // -1 is the no-colour marker. Any other value from outline is used as the colour. A result
        // of -1, or a caught failure, falls back to the entity's real team colour through the
        // wrapped call.
        int seal;
        try {
            seal = LodestarHud.outline(entity);
        } catch (Throwable failure) {
            // The failure is reported and then treated like -1, so rendering continues with the
            // vanilla colour.
            Guard.caught("Lodestar Seal (effects)", failure);
            seal = -1;
        }
        return seal != -1 ? seal : source.call(entity);
    }
}
