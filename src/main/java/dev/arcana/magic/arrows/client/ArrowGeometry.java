/*
 * Builds glowing translucent quads for arrow effects. Each helper derives a frame perpendicular to
 * a direction via right(), then writes corners through face or vertex, which sets position,
 * colour, alpha, full-bright light and a fixed normal. Callers pass a consumer from SEALS or MESH
 * plus the current pose matrix.
 */
package dev.arcana.magic.arrows.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class ArrowGeometry {
    /**
     * Packed 0xRRGGBB colours indexed 0 to 3; seal uses the same index to pick its texture band,
     * so any other index throws.
     */
    static final int[] COLORS = {0xff762b, 0x44d9fa, 0xffeeaa, 0xff426f};
    static final ResourceLocation SEAL_TEXTURE = texture("arrow_seals");
    static final RenderType SEALS = material("arrow_seals");
    static final RenderType MESH = material("arrow_mesh");

    private ArrowGeometry() {}

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/" + name + ".png");
    }

    private static RenderType material(String name) {
        // No culling keeps quads visible whichever way their derived frames wind, and colour-only
        // writes leave depth untouched so translucent layers don't hide one another.
        return RenderType.create("arcana_" + name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 4096, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(texture(name), false, false))
                        .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false));
    }

    static Vec3 right(Vec3 normal) {
        // Switches to the X axis within about 18 degrees of vertical, where crossing with Y would
        // give a near-zero vector; normal (0,0,1) gives (-1,0,0).
        return normal.cross(Math.abs(normal.y) > 0.95 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0)).normalize();
    }

    static void seal(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 normal, double radius, double spin, int element, float alpha) {
        Vec3 x = right(normal);
        Vec3 y = normal.cross(x).normalize();
        // r and u are the frame axes rotated by spin and scaled by radius; V covers one quarter of
        // the texture, e.g. element 2 samples 0.5 to 0.75.
        Vec3 r = x.scale(Math.cos(spin) * radius).add(y.scale(Math.sin(spin) * radius));
        Vec3 u = x.scale(-Math.sin(spin) * radius).add(y.scale(Math.cos(spin) * radius));
        float v0 = element / 4.0F;
        float v1 = (element + 1) / 4.0F;
        vertex(v, m, center.subtract(r).add(u), 0.0F, v0, COLORS[element], alpha);
        vertex(v, m, center.subtract(r).subtract(u), 0.0F, v1, COLORS[element], alpha);
        vertex(v, m, center.add(r).subtract(u), 1.0F, v1, COLORS[element], alpha);
        vertex(v, m, center.add(r).add(u), 1.0F, v0, COLORS[element], alpha);
    }

    static void face(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha) {
        vertex(v, m, a, 0.0F, 0.0F, color, alpha);
        vertex(v, m, b, 0.0F, 1.0F, color, alpha);
        vertex(v, m, c, 1.0F, 1.0F, color, alpha);
        vertex(v, m, d, 1.0F, 0.0F, color, alpha);
    }

    static void beam(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, double width, int color, float alpha) {
        Vec3 delta = b.subtract(a);
        // Zero-length beams are skipped because their direction cannot be normalised.
        if (delta.lengthSqr() < 1.0E-9)
            return;
        Vec3 r = right(delta.normalize()).scale(width);
        // u is perpendicular to both the beam and r and has r's length, so the two quads cross and
        // stay visible from any side; the second is drawn at 80 percent alpha.
        Vec3 u = delta.normalize().cross(r);
        face(v, m, a.subtract(r), b.subtract(r), b.add(r), a.add(r), color, alpha);
        face(v, m, a.subtract(u), b.subtract(u), b.add(u), a.add(u), color, alpha * 0.8F);
    }

    static void ring(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 normal, double radius, double width, int color, float alpha, double spin, boolean broken) {
        Vec3 right = right(normal);
        Vec3 up = normal.cross(right).normalize();
        for (int i = 0; i < 32; i++) {
            // 32 steps of PI/16 close the circle; when broken, only i % 8 below 5 draws, leaving
            // 20 segments in four arcs.
            if (!broken || i % 8 < 5) {
                double a = i * Math.PI / 16.0 + spin;
                double b = (i + 1) * Math.PI / 16.0 + spin;
                Vec3 r = right.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
                Vec3 s = right.scale(Math.cos(b)).add(up.scale(Math.sin(b)));
                // width is half the band thickness: each quad spans radius - width to radius +
                // width.
                face(v, m, center.add(r.scale(radius - width)), center.add(r.scale(radius + width)), center.add(s.scale(radius + width)), center.add(s.scale(radius - width)), color, alpha);
            }
        }
    }

    static void shard(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 forward, double length, double width, int color, float alpha) {
        Vec3 right = right(forward).scale(width);
        Vec3 up = forward.cross(right);
        Vec3 nose = center.add(forward.scale(length));
        Vec3 tail = center.subtract(forward.scale(length * 0.45));
        // Crossed diamonds run from the nose, length ahead, to the tail, 0.45 × length behind, and
        // are widest at center.
        face(v, m, nose, center.add(right), tail, center.subtract(right), color, alpha);
        face(v, m, nose, center.add(up), tail, center.subtract(up), color, alpha * 0.8F);
    }

    private static void vertex(VertexConsumer v, Matrix4f m, Vec3 p, float u, float vv, int color, float alpha) {
        v.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, Math.clamp((int) (alpha * 255.0F), 0, 255))
                .setUv(u, vv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xf000f0).setNormal(0.0F, 1.0F, 0.0F);
    }
}
