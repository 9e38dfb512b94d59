/*
 * Provides static texture paths, cached render types, vertex emitters and small math and color
 * helpers for eye renderers. Textures resolve under the arcana namespace. Each of the four
 * render-type factories builds one RenderType per texture and reuses it from its own map. The
 * emitters write full-bright, unoverlaid vertices with an alpha clamped to 0..255. Callers pick a
 * render type and pass its VertexConsumer to `quad`, `turned`, `billboard` or `vertex`.
 */
package dev.arcana.magic.eyes.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/** Shared rendering helpers for eye effects. */
public final class EyeDraw {
    private EyeDraw() {}

    // textures
    public static ResourceLocation tex(String path) {
        // Example: tex("pixel") resolves to arcana:textures/eyes/pixel.png.
        return ResourceLocation.fromNamespaceAndPath("arcana", "textures/eyes/" + path + ".png");
    }

    public static ResourceLocation sigil(String eye) {
        // Example: sigil("x") resolves to textures/eyes/sigil_x.png.
        return tex("sigil_" + eye);
    }

    public static ResourceLocation icon(String eye) {
        return tex("icon_" + eye);
    }

    /**
     * ORB, SPARK and RING live under textures/arcane; the others go through `tex`.
     */
    public static final ResourceLocation PIXEL = tex("pixel"), ORB = ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/light_orb.png"), SPARK = ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/spark.png"), RIBBON = tex("stream"), FOOT = tex("footprint"), PAW = tex("paw"), HEART = tex("heart"), RING = ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/ring.png");

    // render types, cached per texture: emissive + full-bright so eye art glows in the dark
    private static final Map<ResourceLocation, RenderType> PAINT = new HashMap<>(), GLOW = new HashMap<>(), THROUGH = new HashMap<>(), BODY = new HashMap<>();
    /**
     * Written by the XRAY setup and read by its teardown, so each setup must be followed by its
     * teardown.
     */
    private static boolean depthWas;
    /**
     * Setup records whether depth testing was on and leaves it off; teardown turns it back on only
     * if it had been on.
     */
    private static final RenderStateShard.LayeringStateShard XRAY = new RenderStateShard.LayeringStateShard("arcana_eye_xray", () -> {
        depthWas = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        RenderSystem.enableDepthTest();
        RenderSystem.disableDepthTest();
    }, () -> {
        if (depthWas) RenderSystem.enableDepthTest();
    });

    /** Translucent over-blend with depth writes and view-offset layering, for decals. */
    public static RenderType paint(ResourceLocation t) {
        // Lambdas build the name from `key(t)`, which equals `key(z)`. This type samples the
        // texture without blur and uses a 256-byte buffer, against 1024 for the others.
        return PAINT.computeIfAbsent(t, z -> RenderType.create("arcana_eye_paint_" + key(t), DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(z, false, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setLayeringState(RenderStateShard.VIEW_OFFSET_Z_LAYERING)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false)));
    }

    /** Additive, depth-tested, no depth write. */
    public static RenderType glow(ResourceLocation t) {
        // LIGHTNING_TRANSPARENCY blends additively, so overlapping strokes brighten instead of
        // covering each other.
        return GLOW.computeIfAbsent(t, z -> RenderType.create("arcana_eye_glow_" + key(t), DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1024, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(z, true, false))
                        .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false)));
    }

    /** Translucent over-blend, depth-tested, no depth write. */
    public static RenderType body(ResourceLocation t) {
        return BODY.computeIfAbsent(t, z -> RenderType.create("arcana_eye_body_" + key(t), DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1024, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(z, true, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false)));
    }

    /** X-RAY read: drawn OVER terrain even when occluded (caster behind a wall). */
    public static RenderType through(ResourceLocation t) {
        // This is the only type with NO_DEPTH_TEST and the XRAY layering, so it shows through
        // walls; it also blends additively like `glow`.
        return THROUGH.computeIfAbsent(t, z -> RenderType.create("arcana_eye_through_" + key(t), DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1024, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(z, true, false))
                        .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setDepthTestState(RenderStateShard.NO_DEPTH_TEST)
                        .setLayeringState(XRAY)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false)));
    }

    private static String key(ResourceLocation t) {
        // Example: textures/eyes/pixel.png becomes textures_eyes_pixel, which keeps render type
        // names unique per texture.
        return t.getPath().replace('/', '_').replace(".png", "");
    }

    // geometry helpers (camera-local space, pose transforms via Matrix4f)
    public static void vertex(VertexConsumer out, Matrix4f pose, float x, float y, float z, float u, float v, int argb, double a) {
        // Unlike the other emitters, this one writes the vertex even when alpha rounds to 0,
        // because callers supply vertices one at a time.
        int alpha = (int) Math.round(Math.clamp(a, 0, 1) * 255.0);
        out.addVertex(pose, x, y, z).setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, alpha)
                .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(0, 1, 0);
    }

    public static void quad(VertexConsumer out, PoseStack.Pose pose, float x0, float y0, float x1, float y1, float z,
                            float u0, float v0, float u1, float v1, int argb, double a) {
        // Alpha is rounded from a*255, so any a below about 0.002 rounds to 0 and the quad is
        // skipped.
        int alpha = (int) Math.round(Math.clamp(a, 0, 1) * 255.0);
        if (alpha <= 0) return;
        int r = (argb >> 16) & 0xFF, gg = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // Corners go (x0,y0), (x0,y1), (x1,y1), (x1,y0), each with its matching UV, at one depth
        // z.
        out.addVertex(pose, x0, y0, z).setColor(r, gg, b, alpha).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(pose, 0, 0, -1);
        out.addVertex(pose, x0, y1, z).setColor(r, gg, b, alpha).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(pose, 0, 0, -1);
        out.addVertex(pose, x1, y1, z).setColor(r, gg, b, alpha).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(pose, 0, 0, -1);
        out.addVertex(pose, x1, y0, z).setColor(r, gg, b, alpha).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(pose, 0, 0, -1);
    }

    public static void turned(VertexConsumer out, PoseStack.Pose pose, float cx, float cy, float z, float half, double spin, int argb, double a) {
        int alpha = (int) Math.round(Math.clamp(a, 0, 1) * 255.0);
        if (alpha <= 0) return;
        int r = (argb >> 16) & 0xFF, gg = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // Both terms are scaled by `half`, so `half` is the half-width of the unrotated square.
        float cs = (float) Math.cos(spin) * half, sn = (float) Math.sin(spin) * half;
        // At spin 0 the corners are (-h,-h), (-h,h), (h,h), (h,-h), matching the UV order below;
        // other spins rotate them about the center.
        float[][] corner = {{-cs + sn, -sn - cs}, {-cs - sn, -sn + cs}, {cs - sn, sn + cs}, {cs + sn, sn - cs}};
        float[][] uv = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (int i = 0; i < 4; i++) {
            out.addVertex(pose, cx + corner[i][0], cy + corner[i][1], z).setColor(r, gg, b, alpha)
                    .setUv(uv[i][0], uv[i][1]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(pose, 0, 0, -1);
        }
    }

    public static void billboard(VertexConsumer out, Matrix4f pose, Quaternionf cameraRot, double cx, double cy, double cz,
                                 double size, double spin, int frame, int frames, int argb, double a) {
        int alpha = (int) Math.round(Math.clamp(a, 0, 1) * 255.0);
        if (alpha <= 0 || size <= 0) return;
        // `size` is a half-extent: the right and up vectors each have length `size` before the
        // camera rotation.
        float cs = (float) (Math.cos(spin) * size), sn = (float) (Math.sin(spin) * size);
        // The rotation aligns the in-plane axes with the camera, so the quad always faces the
        // viewer.
        Vector3f right = new Vector3f(cs, sn, 0).rotate(cameraRot);
        Vector3f up = new Vector3f(-sn, cs, 0).rotate(cameraRot);
        // The texture is a vertical strip of `frames` equal frames; e.g. frame 2 of 4 uses v from
        // 0.5 to 0.75.
        float v0 = (float) frame / frames, v1 = (float) (frame + 1) / frames;
        int r = (argb >> 16) & 0xFF, gg = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // The bottom edge takes v1, so frame images appear upright.
        out.addVertex(pose, (float) (cx - right.x - up.x), (float) (cy - right.y - up.y), (float) (cz - right.z - up.z))
                .setColor(r, gg, b, alpha).setUv(0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(0, 1, 0);
        out.addVertex(pose, (float) (cx + right.x - up.x), (float) (cy + right.y - up.y), (float) (cz + right.z - up.z))
                .setColor(r, gg, b, alpha).setUv(1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(0, 1, 0);
        out.addVertex(pose, (float) (cx + right.x + up.x), (float) (cy + right.y + up.y), (float) (cz + right.z + up.z))
                .setColor(r, gg, b, alpha).setUv(1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(0, 1, 0);
        out.addVertex(pose, (float) (cx - right.x + up.x), (float) (cy - right.y + up.y), (float) (cz - right.z + up.z))
                .setColor(r, gg, b, alpha).setUv(0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(0, 1, 0);
    }

    // math
    public static double smooth(double t) {
        t = Math.clamp(t, 0, 1);
        // Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
        return t * t * (3 - 2 * t);
    }

    public static double backOut(double t) {
        t = Math.clamp(t, 0, 1);
        double c = 1.70158, u = t - 1;
        // Example: t=0 gives 1-(c+1)+c=0 and t=1 gives 1; between them the curve rises above 1
        // before settling.
        return 1 + (c + 1) * u * u * u + c * u * u;
    }

    /** stable per-instance pseudo-noise in [0,1) */
    public static double hash(long seed, int i) {
        // Multiplies seed and index into a 64-bit mix with shift-xor rounds; any given seed and i
        // always yield the same value.
        long z = seed * 0x9E3779B97F4A7C15L + i * 0xC2B2AE3D27D4EB4FL;
        z = (z ^ (z >>> 29)) * 0xBF58476D1CE4E5B9L;
        z ^= z >>> 32;
        // The top 53 bits scaled by 2^-53 give a double in [0,1).
        return (z >>> 11) * (1.0 / (1L << 53));
    }

    public static double frac(double x) {
        // Always in [0,1), negatives included: frac(-0.25) is 0.75.
        return x - Math.floor(x);
    }

    // color
    public static int mix(int a, int b, double t) {
        t = Math.clamp(t, 0, 1);
        // Channels blend linearly with rounding; e.g. mixing 0x000000 and 0xFFFFFF at 0.5 gives
        // 0x808080, and the alpha byte is dropped.
        int r = (int) Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

    public static int argb(int rgb, double a) {
        // Replaces any high byte of `rgb` with the clamped alpha; a=1 puts 255 in the top byte, so
        // the int is negative.
        return (((int) Math.round(Math.clamp(a, 0, 1) * 255.0)) << 24) | (rgb & 0xFFFFFF);
    }
}
