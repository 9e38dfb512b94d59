/*
 * Lets EyeClient.outline choose the outline colour of entities in renderLevel by wrapping its
 * getTeamColor call. Any value other than -1 is used as the colour. A -1, whether returned or
 * substituted after an exception, falls back to the team colour. This pairs with EyeGlowMixin,
 * which applies the same test to make the entity glow.
 */
package dev.arcana.magic.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.arcana.magic.eyes.client.EyeClient;
import dev.arcana.util.Guard;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LevelRenderer.class)
public abstract class EyeGlowColorMixin {

    @WrapOperation(method = "renderLevel",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;getTeamColor()I"))
    private int arcana$eyeColor(Entity entity, Operation<Integer> original) {
        int colour;
        try {
            colour = EyeClient.outline(entity);
        } catch (Throwable t) {
            Guard.caught("Demon Eyes (effects)", t);
            colour = -1;
        }
        return colour != -1 ? colour : original.call(entity);
    }
}
