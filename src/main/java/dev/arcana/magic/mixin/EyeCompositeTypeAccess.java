/*
 * Reads the CompositeState of the package-private CompositeRenderType, which is targeted by name
 * because its class can't be referenced directly.
 */
package dev.arcana.magic.mixin;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.renderer.RenderType$CompositeRenderType")
public interface EyeCompositeTypeAccess {
    @Accessor("state")
    RenderType.CompositeState arcana$eyeState();
}
