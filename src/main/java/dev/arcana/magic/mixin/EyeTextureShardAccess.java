/*
 * Invokes the texture shard's cutoutTexture, which gives the texture location, if any, at the end
 * of the chain from RenderType to CompositeState to texture shard.
 */
package dev.arcana.magic.mixin;

import java.util.Optional;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderStateShard.EmptyTextureStateShard.class)
public interface EyeTextureShardAccess {
    @Invoker("cutoutTexture")
    Optional<ResourceLocation> arcana$eyeCutout();
}
