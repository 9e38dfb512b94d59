/*
 * Builds the thunderstorm render types and writes textured quads into a VertexConsumer: flat
 * sheets, upright panels, camera-facing billboards with animation frames, two-point ribbons and
 * multi-point strips. Every shape helper ends in vertex, which transforms by the given matrix and
 * fills color, UV, overlay, packed light 0xf000f0 (full brightness in both light channels) and an
 * upward normal, so all quads match the NEW_ENTITY layout. The color helpers pack, blend and scale
 * 0xRRGGBB ints that callers pass as rgb. strip keeps a static scratch array between calls.
 */
package dev.arcana.magic.thunderstorm.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Shared render types and quad-emitting geometry helpers.
 */
final class ThunderStormGeometry {
    /**
     * Translucent types write color only, so they blend without hiding one another by depth;
     * clouds and puffs sample their textures with blur (linear filtering), while rain does not.
     */
    static final RenderType CLOUDS = translucent("thunder_storm_clouds", true), PUFFS =
            translucent("thunder_storm_puff", true), RAIN =
                    translucent("thunder_storm_rain", false);
    /**
     * Uses the cloud texture and shader like CLOUDS but writes depth without color, so later
     * translucent layers behind these quads fail the depth test; unlike translucent, it does not
     * sort quads on upload.
     */
    static final RenderType DECK_DEPTH = RenderType.create("arcana_thunder_storm_deck_depth",
            DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS, 8192, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(
                            texture("thunder_storm_clouds"), true, false))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.DEPTH_WRITE)
                    .setOverlayState(RenderStateShard.OVERLAY)
                    .createCompositeState(false));
    /**
     * VEIL and BOLT share the bolt texture: VEIL blends translucently, while BOLT and GLOW use
     * lightning (additive) blending with a smaller buffer size.
     */
    static final RenderType VEIL = translucent("thunder_storm_bolt", true), BOLT =
            additive("thunder_storm_bolt"), GLOW = additive("thunder_storm_glow");
    /**
     * Scratch buffer for strip's per-point side offsets, three doubles per point; it starts with
     * room for 64 points, is replaced by a larger array when a call needs more, and never shrinks.
     */
    private static double[] sides = new double[192];

    private ThunderStormGeometry() {
    }

    /**
     * Maps a name to arcana:textures/arcane/<name>.png; the same name also forms the render type
     * id.
     */
    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("arcana",
                "textures/arcane/" + name + ".png");
    }

    /**
     * Sort-on-upload is on, so overlapping translucent quads are ordered by distance; NO_CULL
     * keeps both faces visible.
     */
    private static RenderType translucent(String name, boolean blur) {
        return RenderType.create("arcana_" + name, DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 8192,
                false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(
                                texture(name), blur, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false));
    }

    /**
     * Upload sorting is off; with additive blending the draw order does not change the summed
     * color.
     */
    private static RenderType additive(String name) {
        return RenderType.create("arcana_" + name, DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536,
                false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(
                                texture(name), true, false))
                        .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false));
    }

    /**
     * Emits one flat quad at height y over the x/z rectangle, with u following x and v following
     * z; the corner order x0z0, x0z1, x1z1, x1z0 walks the edge in a loop, as QUADS mode needs.
     */
    static void horizontal(VertexConsumer v, Matrix4f m, double x0, double z0, double x1,
                           double z1, double y,
                           float u0, float v0, float u1, float v1, int rgb, float alpha) {
        vertex(v, m, x0, y, z0, u0, v0, rgb, alpha);
        vertex(v, m, x0, y, z1, u0, v1, rgb, alpha);
        vertex(v, m, x1, y, z1, u1, v1, rgb, alpha);
        vertex(v, m, x1, y, z0, u1, v0, rgb, alpha);
    }

    /**
     * Emits an upright quad centered on (x, z) and turned by angle radians about the vertical
     * axis: with angle 0 and halfWidth 2 it spans x-2 to x+2 at a fixed z. Alpha is set separately
     * at the top and bottom so the panel can fade along its height.
     */
    static void vertical(VertexConsumer v, Matrix4f m, double x, double z, double angle,
                         double halfWidth,
                         double bottom, double top, float u0, float u1, float vTop,
                         float vBottom, int rgb,
                         float alphaTop, float alphaBottom) {
        double dx = Math.cos(angle) * halfWidth, dz = Math.sin(angle) * halfWidth;
        vertex(v, m, x - dx, top, z - dz, u0, vTop, rgb, alphaTop);
        vertex(v, m, x - dx, bottom, z - dz, u0, vBottom, rgb, alphaBottom);
        vertex(v, m, x + dx, bottom, z + dz, u1, vBottom, rgb, alphaBottom);
        vertex(v, m, x + dx, top, z + dz, u1, vTop, rgb, alphaTop);
    }

    static void billboard(VertexConsumer v, Matrix4f m, Quaternionf rotation, double x,
                          double y, double z,
                          double half, double roll, int frame, int frames, int rgb,
                          float alpha) {
        // Rolls the half-size axes within the quad's plane, then rotates them by rotation, so
        // right and up each already have length half.
        float c = (float) (Math.cos(roll) * half), s = (float) (Math.sin(roll) * half);
        Vector3f right = new Vector3f(c, s, 0).rotate(rotation),
                up = new Vector3f(-s, c, 0).rotate(rotation);
        // Picks one band of a vertically stacked sprite sheet: with frames 4 and frame 6, floorMod
        // gives 2, so v runs from 0.5 to 0.75; floorMod keeps negative frames in range, and frames
        // must be nonzero or it throws.
        float min = (float) Math.floorMod(frame, frames) / frames, max = min + 1f / frames;
        // Corners go bottom-left, bottom-right, top-right, top-left, with the larger v (max) on
        // the bottom edge.
        vertex(v, m, x - right.x - up.x, y - right.y - up.y, z - right.z - up.z, 0, max, rgb,
                alpha);
        vertex(v, m, x + right.x - up.x, y + right.y - up.y, z + right.z - up.z, 1, max, rgb,
                alpha);
        vertex(v, m, x + right.x + up.x, y + right.y + up.y, z + right.z + up.z, 1, min, rgb,
                alpha);
        vertex(v, m, x - right.x + up.x, y - right.y + up.y, z - right.z + up.z, 0, min, rgb,
                alpha);
    }

    /**
     * Emits one quad from a to b whose width tapers from widthA to widthB; the side direction is
     * the segment crossed with its midpoint vector, so it is perpendicular to the segment and to
     * the line from the origin to the midpoint, which faces the viewer when a and b are
     * camera-relative.
     */
    static void ribbon(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, double widthA,
                       double widthB, int rgb, float alpha) {
        Vec3 side = b.subtract(a).cross(a.add(b).scale(.5));
        // A zero-length segment, or one lying along the line from the origin through its midpoint,
        // gives a near-zero cross product that cannot be normalized, so nothing is drawn.
        if (side.lengthSqr() < 1.0e-12)
            return;
        side = side.normalize();
        Vec3 sa = side.scale(widthA * .5), sb = side.scale(widthB * .5);
        vertex(v, m, a.x - sa.x, a.y - sa.y, a.z - sa.z, 0, 0, rgb, alpha);
        vertex(v, m, b.x - sb.x, b.y - sb.y, b.z - sb.z, 0, 1, rgb, alpha);
        vertex(v, m, b.x + sb.x, b.y + sb.y, b.z + sb.z, 1, 1, rgb, alpha);
        vertex(v, m, a.x + sa.x, a.y + sa.y, a.z + sa.z, 1, 0, rgb, alpha);
    }

    /**
     * Emits count-1 joined quads along points (packed x,y,z triples from point index start), each
     * point widened by width times its widths entry, with positions made camera-relative; under
     * two points, or alpha at or below 0.002 (which would become alpha byte 0), nothing is drawn.
     */
    static void strip(VertexConsumer v, Matrix4f m, double[] points, double[] widths,
                      int start, int count,
                      Vec3 camera, double width, int rgb, float alpha) {
        if (count < 2 || alpha <= .002f)
            return;
        // Offsets in the scratch array are indexed from 0 whatever start is, so only count triples
        // are needed.
        if (sides.length < count * 3)
            sides = new double[count * 3];
        for (int i = 0; i < count; i++) {
            // The tangent comes from the neighbors on both sides, clamped at the ends: for i 0 it
            // runs from point 0 to point 1, and for the last point from the one before it to
            // itself.
            int p = (start + i) * 3, a = (start + Math.max(0, i - 1)) * 3, b =
                    (start + Math.min(count - 1, i + 1)) * 3;
            double tx = points[b] - points[a], ty = points[b + 1] - points[a + 1],
                    tz = points[b + 2] - points[a + 2];
            double vx = points[p] - camera.x, vy = points[p + 1] - camera.y, vz =
                    points[p + 2] - camera.z;
            // Tangent crossed with the view vector gives a side direction perpendicular to both,
            // so each band turns its face toward the camera.
            double sx = ty * vz - tz * vy, sy = tz * vx - tx * vz, sz = tx * vy - ty * vx;
            double l = Math.sqrt(sx * sx + sy * sy + sz * sz);
            // If the tangent is zero or parallel to the view direction, the x axis is used so the
            // division below stays finite.
            if (l < 1.0e-9) {
                sx = 1;
                sy = 0;
                sz = 0;
                l = 1;
            }
            // Dividing by l normalizes the side vector while scaling it to half the point's width:
            // width 0.2 and a widths entry of 0.5 give an offset of 0.05.
            double half = width * widths[start + i] * .5 / l;
            sides[i * 3] = sx * half;
            sides[i * 3 + 1] = sy * half;
            sides[i * 3 + 2] = sz * half;
        }
        // Neighboring quads reuse the same offset at their shared point, so the strip has no gaps
        // at joints.
        for (int i = 0; i < count - 1; i++) {
            int p = (start + i) * 3, q = p + 3, s = i * 3, t = s + 3;
            double ax = points[p] - camera.x, ay = points[p + 1] - camera.y, az =
                    points[p + 2] - camera.z;
            double bx = points[q] - camera.x, by = points[q + 1] - camera.y, bz =
                    points[q + 2] - camera.z;
            vertex(v, m, ax - sides[s], ay - sides[s + 1], az - sides[s + 2], 0, 0, rgb,
                    alpha);
            vertex(v, m, bx - sides[t], by - sides[t + 1], bz - sides[t + 2], 0, 1, rgb,
                    alpha);
            vertex(v, m, bx + sides[t], by + sides[t + 1], bz + sides[t + 2], 1, 1, rgb,
                    alpha);
            vertex(v, m, ax + sides[s], ay + sides[s + 1], az + sides[s + 2], 1, 0, rgb,
                    alpha);
        }
    }

    /**
     * Color channels come from the low 24 bits of rgb; alpha is scaled to 0..255 and clamped, so
     * values outside 0..1 saturate.
     */
    static void vertex(VertexConsumer v, Matrix4f m, double x, double y, double z, float u,
                       float vCoord, int rgb,
                       float alpha) {
        v.addVertex(m, (float) x, (float) y, (float) z)
                .setColor(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255,
                        Math.clamp((int) (alpha * 255), 0, 255))
                .setUv(u, vCoord).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xf000f0)
                .setNormal(0, 1, 0);
    }

    /**
     * Blends each channel of two 0xRRGGBB colors linearly, with k clamped to 0..1 and results
     * truncated: 0x000000 and 0xFF0000 at k 0.5 give red 127, 0x7F0000; bits above the 24 color
     * bits are dropped.
     */
    static int mix(int a, int b, double k) {
        k = Math.clamp(k, 0, 1);
        int r = (int) ((a >> 16 & 255) + ((b >> 16 & 255) - (a >> 16 & 255)) * k),
                g = (int) ((a >> 8 & 255) + ((b >> 8 & 255) - (a >> 8 & 255)) * k),
                blue = (int) ((a & 255) + ((b & 255) - (a & 255)) * k);
        return r << 16 | g << 8 | blue;
    }

    /**
     * Multiplies each channel by k and clamps it to 0..255, so k above 1 brightens until a channel
     * saturates: 0x804020 at k 2 gives 0xFF8040.
     */
    static int scale(int rgb, double k) {
        return Math.clamp((int) ((rgb >> 16 & 255) * k), 0, 255) << 16 |
                Math.clamp((int) ((rgb >> 8 & 255) * k), 0, 255) << 8 |
                Math.clamp((int) ((rgb & 255) * k), 0, 255);
    }

    /**
     * Packs float channels in 0..1 into 0xRRGGBB; a null array or one shorter than three yields
     * black, and any fourth entry is ignored.
     */
    static int rgb(float[] color) {
        return color == null || color.length < 3 ? 0 :
                channel(color[0]) << 16 | channel(color[1]) << 8 | channel(color[2]);
    }

    private static int channel(float value) {
        return Math.clamp((int) (value * 255), 0, 255);
    }
}
