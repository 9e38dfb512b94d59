/*
 * Turns seals, rings, tubes and lines into textured quads for the two render types the client
 * batches. Each shape computes camera-relative corner positions and passes four of them to face,
 * or writes them directly as in seal. The vertex method applies the pose matrix, unpacks the RGB
 * colour, converts alpha, and sets full brightness with an upward normal. Both render types share
 * one emissive translucent setup and differ only in texture.
 */
package dev.arcana.magic.beamingsky.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Small emissive drawing vocabulary for client-generated beam meshes. */
final class BeamingSkyGeometry {
    /**
     * Colours are 0xRRGGBB; alpha is supplied separately for each shape.
     */
    static final int GOLD = 0xFFD47D;
    static final int WHITE = 0xFFFAE4;
    static final int CYAN = 0x9AEAFF;
    static final int VIOLET = 0xB49AFF;

    /**
     * Textures are read from arcana:textures/arcane/<name>.png.
     */
    static final RenderType SEALS = material("beaming_sky_seals");
    static final RenderType MESH = material("beaming_sky_mesh");

    private BeamingSkyGeometry() {}

    /** A local texture using vanilla's translucent emissive entity shader. */
    private static RenderType material(final String name) {
        final ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(
            "arcana", "textures/arcane/" + name + ".png"
        );
        // Quads are drawn with a buffer size of 8192. NO_CULL shows both sides of each quad, and
        // COLOR_WRITE skips depth writes, so overlapping translucent layers do not hide each
        // other.
        return RenderType.create(
            "arcana_" + name, DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS, 8192, false, true,
            RenderType.CompositeState.builder()
                .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                .setCullState(RenderStateShard.NO_CULL)
                .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                .setOverlayState(RenderStateShard.OVERLAY)
        .createCompositeState(false));
    }

    /** A flat, rotated horizontal quad; band selects one third of the texture's height. */
    static void seal(
        final VertexConsumer v, final Matrix4f m, final Vec3 center, final double radius,
        final double spin, final int band, final int color, final float alpha
    ) {
        // x and z are the rotated half-axes, so the quad is 2·radius on each side.
        final Vec3 x = new Vec3(Math.cos(spin) * radius, 0.0, Math.sin(spin) * radius);
        final Vec3 z = new Vec3(-Math.sin(spin) * radius, 0.0, Math.cos(spin) * radius);
        // Band 0 uses the texture rows from 0 to 1/3, band 2 from 2/3 to 1.
        final float v0 = band / 3.0f;
        final float v1 = (band + 1) / 3.0f;
        vertex(v, m, center.subtract(x).add(z), 0.0f, v0, color, alpha);
        vertex(v, m, center.subtract(x).subtract(z), 0.0f, v1, color, alpha);
        vertex(v, m, center.add(x).subtract(z), 1.0f, v1, color, alpha);
        vertex(v, m, center.add(x).add(z), 1.0f, v0, color, alpha);
    }

    /**
     * Maps a, b, c and d to the texture corners in order, covering the whole texture.
     */
    static void face(
        final VertexConsumer v, final Matrix4f m, final Vec3 a, final Vec3 b, final Vec3 c,
        final Vec3 d, final int color, final float alpha
    ) {
        vertex(v, m, a, 0.0f, 0.0f, color, alpha);
        vertex(v, m, b, 0.0f, 1.0f, color, alpha);
        vertex(v, m, c, 1.0f, 1.0f, color, alpha);
        vertex(v, m, d, 1.0f, 0.0f, color, alpha);
    }

    static void ring(
        final VertexConsumer v, final Matrix4f m, final Vec3 center, final double radius,
        final double half, final double rotation, final int color, final float alpha,
        final int segments, final double portion
    ) {
        // Example: 96 segments with portion 0.301 gives ceil(28.9) = 29 steps, and the last step
        // ends at 28.9/96 of the circle instead of a full segment.
        final int steps = (int)Math.ceil(segments * Math.clamp(portion, 0.0, 1.0));
        for (int index = 0; index < steps; index++) {
            final double a0 = rotation + Math.PI * 2.0 * index / segments;
            final double a1 = rotation + Math.PI * 2.0 * Math.min(index + 1, segments * portion) / segments;
            final Vec3 i0 = new Vec3(Math.cos(a0), 0.0, Math.sin(a0));
            final Vec3 i1 = new Vec3(Math.cos(a1), 0.0, Math.sin(a1));
            // half is half the band width, so each quad runs from radius - half to radius + half.
            face(
                v, m, center.add(i0.scale(radius - half)), center.add(i0.scale(radius + half)),
                center.add(i1.scale(radius + half)), center.add(i1.scale(radius - half)), color, alpha
            );
        }
    }

    static void tube(
        final VertexConsumer v, final Matrix4f m, final Vec3 from, final Vec3 to,
        final double radius, final double spin, final int color, final float alpha
    ) {
        final Vec3 forward = to.subtract(from);
        if (forward.lengthSqr() < 1.0e-8) return;
        final Vec3 axis = forward.normalize();
        // The x axis is used as the reference for near-vertical beams, because crossing with the y
        // axis would give a vanishing vector there.
        final Vec3 side = axis.cross(Math.abs(axis.y) > 0.95
            ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0)).normalize();
        final Vec3 up = axis.cross(side).normalize();
        // Six faces of 60° form a hexagonal prism, with alternate faces at 70% alpha.
        for (int face = 0; face < 6; face++) {
            final double a0 = spin + face * Math.PI / 3.0;
            final double a1 = a0 + Math.PI / 3.0;
            final Vec3 start = side.scale(Math.cos(a0) * radius).add(up.scale(Math.sin(a0) * radius));
            final Vec3 end = side.scale(Math.cos(a1) * radius).add(up.scale(Math.sin(a1) * radius));
            face(v, m, from.add(start), to.add(start), to.add(end), from.add(end), color, alpha * (face % 2 == 0 ? 1.0f : 0.7f));
        }
    }

    /** A line is drawn as a thin horizontal quad. */
    static void line(
        final VertexConsumer v, final Matrix4f m, final Vec3 from, final Vec3 to,
        final double radius, final int color, final float alpha
    ) {
        final Vec3 forward = to.subtract(from);
        if (forward.lengthSqr() < 1.0e-8) return;
        // The width is horizontal and perpendicular to the line; a vertical line falls back to an
        // x offset.
        Vec3 width = forward.cross(new Vec3(0.0, 1.0, 0.0)).normalize().scale(radius);
        if (width.lengthSqr() < 1.0e-8) width = new Vec3(radius, 0.0, 0.0);
        face(v, m, from.subtract(width), to.subtract(width), to.add(width), from.add(width), color, alpha);
    }

    private static void vertex(
        final VertexConsumer v, final Matrix4f m, final Vec3 position, final float u,
        final float value, final int color, final float alpha
    ) {
        // Alpha is scaled to 0..255 and clamped; light 0xF000F0 packs full block and sky light.
        v.addVertex(m, (float)position.x, (float)position.y, (float)position.z)
            .setColor(color >> 16 & 255, color >> 8 & 255, color & 255, Math.clamp((int)(alpha * 255.0f), 0, 255))
            .setUv(u, value)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(0xF000F0)
            .setNormal(0.0f, 1.0f, 0.0f);
    }
}
