/*
 * Geometry helpers that write translucent, full-bright quads for the fall-magic effects. The two
 * render types have identical state except for their texture. Every shape is built on vertex: face
 * emits four vertices as one quad, line widens a segment into a flat quad, ring sweeps 32 segments
 * around a circle, and box combines faces and lines into a shaded cuboid. Callers pass
 * already-relative positions together with the pose matrix.
 */
package dev.arcana.magic.fallmagic.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class FallMagicMesh {
    static final RenderType GLOW = material("fall_magic_glow", "arcana:textures/arcane/wind_trail.png");
    static final RenderType FEATHER = material("fall_magic_feather", "minecraft:textures/item/feather.png");

    private FallMagicMesh() {
    }

    /**
     * The translucent emissive shader with culling disabled shows both sides of flat quads. The
     * color-only write mask leaves depth untouched, so these effects never hide what lies behind
     * them. The 2048-byte buffer is sorted on upload.
     */
    private static RenderType material(String name, String texture) {
        return RenderType.create("arcana_" + name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                2048, false, true, RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(
                                ResourceLocation.parse(texture), false, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false));
    }

    /**
     * Color is unpacked from 0xRRGGBB and alpha is scaled to 0–255 with clamping. Light 0x00F000F0
     * sets full block and sky light, and the normal always points up.
     */
    static void vertex(VertexConsumer v, Matrix4f m, Vec3 p, int rgb, float alpha, float u, float w) {
        v.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF,
                        Math.clamp((int) (alpha * 255.0F), 0, 255))
                .setUv(u, w)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0x00F000F0)
                .setNormal(0.0F, 1.0F, 0.0F);
    }

    /**
     * All four vertices sample the texture centre (0.5, 0.5), so a face is tinted by a single
     * texel.
     */
    static void face(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha) {
        for (Vec3 p : new Vec3[] {a, b, c, d}) {
            vertex(v, m, p, color, alpha, 0.5F, 0.5F);
        }
    }

    /**
     * The side vector is perpendicular to both the segment and the vertical. For a near-vertical
     * segment the cross product vanishes, so the x axis is used instead, and the quad extends
     * width/2 to each side.
     */
    static void line(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, double width, int color, float alpha) {
        Vec3 direction = b.subtract(a);
        Vec3 side = direction.cross(new Vec3(0.0, 1.0, 0.0));
        if (side.lengthSqr() < 1.0E-5) {
            side = new Vec3(1.0, 0.0, 0.0);
        }
        side = side.normalize().scale(width / 2.0);
        face(v, m, a.add(side), b.add(side), b.subtract(side), a.subtract(side), color, alpha);
    }

    static void ring(VertexConsumer v, Matrix4f m, Vec3 at, double radius, double width,
            double angle, int color, float alpha, boolean broken) {
        // The ring has 32 segments of π/16 (11.25°) each. When broken, every fourth segment is
        // skipped, leaving 24 segments with eight gaps.
        for (int i = 0; i < 32; i++) {
            if (broken && i % 4 == 0) {
                continue;
            }
            double a = angle + i * Math.PI / 16.0;
            double b = angle + (i + 1) * Math.PI / 16.0;
            face(v, m,
                    at.add(Math.cos(a) * radius, 0.0, Math.sin(a) * radius),
                    at.add(Math.cos(b) * radius, 0.0, Math.sin(b) * radius),
                    at.add(Math.cos(b) * (radius + width), 0.0, Math.sin(b) * (radius + width)),
                    at.add(Math.cos(a) * (radius + width), 0.0, Math.sin(a) * (radius + width)),
                    color, alpha);
        }
    }

    /**
     * Corners run from (x,y,z) to (xx,yy,zz). p[0..3] are the y corners and p[4..7] the yy
     * corners, listed in the same order.
     */
    static void box(VertexConsumer v, Matrix4f m, double x, double y, double z,
            double xx, double yy, double zz, float alpha) {
        Vec3[] p = {
                new Vec3(x, y, z), new Vec3(xx, y, z), new Vec3(xx, y, zz), new Vec3(x, y, zz),
                new Vec3(x, yy, z), new Vec3(xx, yy, z), new Vec3(xx, yy, zz), new Vec3(x, yy, zz)
        };
        face(v, m, p[0], p[1], p[2], p[3], 0x76FFC2, alpha * 0.18F);
        face(v, m, p[4], p[5], p[6], p[7], 0x44D77A, alpha * 0.25F);
        // n wraps from 3 back to 0 to close the loop. Each pass adds one side face plus its y
        // edge, its yy edge and its vertical edge.
        for (int i = 0; i < 4; i++) {
            int n = (i + 1) % 4;
            face(v, m, p[i], p[n], p[n + 4], p[i + 4], 0x2AAD60, alpha * 0.20F);
            line(v, m, p[i], p[n], 0.008, 0xA4FFD1, alpha);
            line(v, m, p[i + 4], p[n + 4], 0.008, 0x70FCAF, alpha * 0.8F);
            line(v, m, p[i], p[i + 4], 0.005, 0x46DC89, alpha * 0.7F);
        }
    }
}
