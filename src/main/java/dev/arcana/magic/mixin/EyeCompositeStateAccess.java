/*
 * Reads a composite render state's texture shard. It links a RenderType reached through
 * EyeCompositeTypeAccess to the cutout texture from EyeTextureShardAccess.
 */
package dev.arcana.magic.mixin;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.CompositeState.class)
public interface EyeCompositeStateAccess {
    @Accessor("textureState")
    RenderStateShard.EmptyTextureStateShard arcana$eyeTexture();
}
