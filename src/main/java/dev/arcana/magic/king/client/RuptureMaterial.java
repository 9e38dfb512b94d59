/*
 * Registers the rupture_mob shader on the client and builds per-texture body and glow render types
 * that draw with it, each cached per texture. Reloading the shader empties both caches so the
 * render types are rebuilt lazily on the next request. The class extends RenderType to reach its
 * protected create method and state constants.
 */
package dev.arcana.magic.king.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RuptureMaterial extends RenderType {
    /**
     * Set by the registration callback. The shader state reads it through a supplier at draw time,
     * so the value always comes from the latest reload.
     */
    private static ShaderInstance shader;
    private static final Map<ResourceLocation, RenderType> BODY = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> GLOW = new HashMap<>();

    /**
     * Private, so outside code can reach this class only through its static methods.
     */
    private RuptureMaterial(String name, VertexFormat format, VertexFormat.Mode mode,
                            int size, boolean crumbling, boolean sorted,
                            Runnable setup, Runnable clear) {
        super(name, format, mode, size, crumbling, sorted, setup, clear);
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.parse("arcana:rupture_mob"), DefaultVertexFormat.NEW_ENTITY), s -> {
            shader = s;
            // Cached render types are discarded on reload so they are rebuilt afterwards.
            BODY.clear();
            GLOW.clear();
        });
    }

    public static RenderType body(ResourceLocation texture) {
        return BODY.computeIfAbsent(texture, t -> material(t, false));
    }

    public static RenderType glow(ResourceLocation texture) {
        return GLOW.computeIfAbsent(texture, t -> material(t, true));
    }

    /**
     * All textures share one name per variant. Glow blends with lightning transparency and writes
     * color only, while body uses translucent blending and also writes depth. Both disable
     * culling, use a 1536-byte buffer, sort their geometry and request no outline.
     */
    private static RenderType material(ResourceLocation texture, boolean glow) {
        return create("arcana_rupture_" + (glow ? "glow" : "body"),
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1_536,
                false, true, RenderType.CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                        .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                        .setTransparencyState(glow ? LIGHTNING_TRANSPARENCY : TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL).setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY)
                        .setWriteMaskState(glow ? COLOR_WRITE : COLOR_DEPTH_WRITE)
                        .createCompositeState(false));
    }
}
