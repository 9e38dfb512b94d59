/*
 * Supplies the render types used to draw rifts and caches them by key. The opaque body uses the
 * custom shader delivered through shader registration, or a cutout entity type when no shader is
 * held. The flap, glow and dark types are translucent, one per art name, each textured with
 * whatever art() resolves that name to. Shader registration, a failed load and a resource reload
 * all empty the TYPES cache, so the next request rebuilds against the current shader and textures.
 * flush() ends the batch of every cached type.
 */
package dev.arcana.magic.rifttravel.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/// The opaque rift body material. If the shader fails to load, the body falls back to a vanilla
/// cutout render type.
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class RiftVoidMaterial extends RenderType {
    /**
     * Set only by the registration callback and cleared when construction throws; body(), ready()
     * and status() all branch on whether it is null.
     */
    private static ShaderInstance shader;
    /**
     * Only status() reads this, to tell a failed load apart from a shader that has not been
     * delivered yet.
     */
    private static boolean failed;
    /**
     * Render types by key ("void", "void-fallback", "flap:<name>", "glow:<name>", "dark:<name>"),
     * built lazily and dropped on shader change or resource reload.
     */
    private static final Map<String, RenderType> TYPES = new HashMap<>();
    /**
     * Maps a requested art name to the name actually used: the name itself if its texture exists,
     * otherwise its FALLBACK entry.
     */
    private static final Map<String, String> ART = new HashMap<>();
    /**
     * Names missing from this map fall back to "light_orb".
     */
    private static final Map<String, String> FALLBACK = Map.of(
            "rift_void", "caustics",
            "rift_flap", "prison_smoke",
            "rift_edge", "light_orb",
            "rift_mote", "light_orb",
            "rift_ash", "spark");

    /**
     * Never called; extending RenderType lets the static methods below use the inherited shard
     * constants such as NO_CULL and LIGHTMAP unqualified.
     */
    private RiftVoidMaterial(String name, VertexFormat format, VertexFormat.Mode mode, int buffer,
            boolean crumble, boolean sort, Runnable setup, Runnable clear) {
        super(name, format, mode, buffer, crumble, sort, setup, clear);
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) {
        // Building the ShaderInstance reads the shader resources at once, so a missing or broken
        // file throws here and lands in the catch.
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.parse("arcana:rift_void"), DefaultVertexFormat.NEW_ENTITY),
                    value -> {
                        // On delivery the body type must be rebuilt, so the cache is emptied and
                        // the failure flag reset.
                        shader = value;
                        failed = false;
                        TYPES.clear();
                    });
        } catch (Exception problem) {
            // Clearing TYPES as well makes body() build the cutout fallback instead of returning a
            // cached shader type.
            shader = null;
            failed = true;
            TYPES.clear();
            LogUtils.getLogger().error("[Arcana] The rift void shader did not load; rifts use their plain fallback", problem);
        }
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // After a resource reload, texture existence may have changed, so both the art resolutions
        // and the types built from them are discarded.
        event.registerReloadListener((ResourceManagerReloadListener) (ResourceManager manager) -> {
            TYPES.clear();
            ART.clear();
        });
    }

    static boolean ready() {
        return shader != null;
    }

    static String status() {
        // Three states: a loaded shader, a load that threw, or no shader delivered yet.
        return shader != null ? "shader" : (failed ? "fallback (shader failed)" : "fallback");
    }

    static RenderType body() {
        if (shader == null) {
            // Kept under its own key so it is never mistaken for the shader-based type once a
            // shader arrives.
            return TYPES.computeIfAbsent("void-fallback", key -> RenderType.entityCutoutNoCull(voidTexture()));
        }
        // Opaque, unsorted and writing depth; the shader shard reads the field through a supplier,
        // so it picks up whatever shader is current when the type is drawn.
        return TYPES.computeIfAbsent("void", key -> create("arcana_rift_void", DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 4096, false, false, RenderType.CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                        .setTextureState(new RenderStateShard.TextureStateShard(voidTexture(), true, false))
                        .setTransparencyState(NO_TRANSPARENCY).setCullState(NO_CULL).setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY).setWriteMaskState(COLOR_DEPTH_WRITE).createCompositeState(false)));
    }

    static RenderType flap(String name) {
        // Uses the vanilla translucent entity shader with sorting on and colour-only writes, so
        // flaps leave no depth behind; the type name embeds the art name so each texture gets its
        // own type.
        return TYPES.computeIfAbsent("flap:" + name, key -> create("arcana_rift_flap_" + name,
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 2048, false, true,
                RenderType.CompositeState.builder().setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(texture(art(name)), true, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setCullState(NO_CULL).setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY).setWriteMaskState(COLOR_WRITE).createCompositeState(false)));
    }

    static RenderType glow(String name) {
        // Emissive shader with lightning (additive) blending and no lightmap shard, so glow
        // ignores world light.
        return TYPES.computeIfAbsent("glow:" + name, key -> create("arcana_rift_glow_" + name,
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 2048, false, true,
                RenderType.CompositeState.builder().setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(texture(art(name)), true, false))
                        .setTransparencyState(LIGHTNING_TRANSPARENCY).setCullState(NO_CULL)
                        .setWriteMaskState(COLOR_WRITE).setOverlayState(OVERLAY).createCompositeState(false)));
    }

    static RenderType dark(String name) {
        // Same emissive shader as glow() but with ordinary translucent blending instead of
        // additive.
        return TYPES.computeIfAbsent("dark:" + name, key -> create("arcana_rift_dark_" + name,
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 2048, false, true,
                RenderType.CompositeState.builder().setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(texture(art(name)), true, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setCullState(NO_CULL)
                        .setWriteMaskState(COLOR_WRITE).setOverlayState(OVERLAY).createCompositeState(false)));
    }

    static void flush(MultiBufferSource.BufferSource buffers) {
        // Iterates a copy of the values so the loop is not walking the live map while batches are
        // ended.
        for (RenderType type : List.copyOf(TYPES.values())) {
            buffers.endBatch(type);
        }
    }

    static ResourceLocation texture(String name) {
        // For example "light_orb" becomes arcana:textures/arcane/light_orb.png.
        return ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/" + name + ".png");
    }

    static ResourceLocation voidTexture() {
        // art() is used only as an existence test here: if rift_void.png is absent, the vanilla
        // obsidian texture is used rather than the FALLBACK entry.
        return art("rift_void").equals("rift_void") ? texture("rift_void")
                : ResourceLocation.withDefaultNamespace("textures/block/obsidian.png");
    }

    static String art(String name) {
        return ART.computeIfAbsent(name, key -> {
            // Resolved once per name and cached, including a fallback result, until the next
            // reload; e.g. "rift_ash" without its own texture resolves to "spark".
            String fallback = FALLBACK.getOrDefault(key, "light_orb");
            try {
                return Minecraft.getInstance().getResourceManager().getResource(texture(key)).isPresent()
                        ? key : fallback;
            } catch (RuntimeException unavailable) {
                return fallback;
            }
        });
    }
}
