/*
 * Invokers for EntityRenderer's name-tag methods, so other code can ask whether a renderer would
 * show an entity's name and then draw a tag with that renderer's own styling.
 */
package dev.arcana.magic.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(EntityRenderer.class)
public interface EntityRendererAccess {

    @Invoker("shouldShowName")
    boolean arcana$shouldShowName(
            Entity entity
    );

    /**
     * light is the packed light value and partialTick the frame's interpolation fraction, the same
     * values the renderer itself passes.
     */
    @Invoker("renderNameTag")
    void arcana$renderNameTag(
            Entity entity,
            Component name,
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            float partialTick
    );
}
