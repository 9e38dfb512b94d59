/*
 * Supplies the render types and uniform values behind SpaceSky's shells, all sharing one
 * orbital_sky shader. The registration callback stores the shader, drops cached render types and
 * tells SpaceSky to rebuild its textures. Render types are cached per texture and mode, with the
 * mode choosing culling, depth and blur. configure writes per-shell uniforms onto the shared
 * shader, so it must run before that shell is drawn.
 */
package dev.arcana.magic.realms.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.arcana.magic.fire.client.FireGeometry;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/** Render types and shader uniforms for the space sky. */
@EventBusSubscriber(value = Dist.CLIENT, modid = "arcana")
public final class SpaceSkyMaterial extends RenderType {
    /**
     * Null until the registration callback runs, which ready() reports.
     */
    private static ShaderInstance shader;
    /**
     * Cache keyed by texture name followed by the mode number.
     */
    private static final Map<String, RenderType> TYPES = new HashMap<>();

    private SpaceSkyMaterial(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling,
            boolean sorted, Runnable setup, Runnable clear) {
        super(name, format, mode, size, crumbling, sorted, setup, clear);
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        // Each shader reload discards the cached types and the built textures together.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.parse("arcana:orbital_sky"), DefaultVertexFormat.NEW_ENTITY),
                loaded -> { shader = loaded; TYPES.clear(); SpaceSky.reloadTextures(); });
    }

    /**
     * Modes 0 and 1 cull back faces, test depth and write it; mode 2 keeps culling and the depth
     * test but writes colour only; modes 3 and up disable both culling and the depth test. From
     * mode 2 up the texture is sampled with blur.
     */
    static RenderType material(String texture, int mode) {
        return TYPES.computeIfAbsent(texture + mode, key -> create("arcana_orbit_" + key,
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 262144, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                        .setTextureState(new RenderStateShard.TextureStateShard(FireGeometry.texture(texture), mode >= 2, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(mode >= 3 ? NO_CULL : CULL)
                        .setDepthTestState(mode >= 3 ? NO_DEPTH_TEST : LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(mode < 2 ? COLOR_DEPTH_WRITE : COLOR_WRITE)
                        .createCompositeState(false)));
    }

    /**
     * Values stay on the shader until the next call, so each shell configures right before its own
     * batch.
     */
    static void configure(Vec3 center, double radius, int mode, Vec3 sun, float presence) {
        shader.safeGetUniform("PlanetCenter").set((float) center.x, (float) center.y, (float) center.z);
        shader.safeGetUniform("PlanetRadius").set((float) radius);
        shader.safeGetUniform("SunDirection").set((float) sun.x, (float) sun.y, (float) sun.z);
        shader.safeGetUniform("RenderMode").set(mode);
        shader.safeGetUniform("Presence").set(presence);
    }

    static boolean ready() { return shader != null; }
}
