/*
 * Builds the meteor's render materials and emits its geometry as textured quads through a
 * caller-supplied VertexConsumer and pose matrix. Every shape helper reduces to face, which maps
 * one band of an animation-frame texture onto four corners, and face passes each corner to vertex,
 * which writes full-bright vertices that all share one upward normal. Because lighting is
 * constant, cube fakes per-side shading by darkening its colour with tint. The RenderType
 * constants are created once, when the class loads.
 */
package dev.arcana.magic.meteor.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Meteor material rendering: cached RenderTypes and helpers that emit full-bright textured quads. */
final class MeteorGeometry {
    static final ResourceLocation ROCK_TEXTURE = texture("meteor_rock");
    /**
     * ROCK is the only opaque material; the others blend translucently and skip depth writes, so
     * they can be layered over the rock.
     */
    static final RenderType ROCK = material("meteor_rock", true);
    static final RenderType CRACKS = material("meteor_cracks", false);
    static final RenderType FIRE = material("explosion_shot_fire", false);
    static final RenderType MESH = material("meteor_mesh", false);
    static final RenderType SEALS = material("meteor_seals", false);

    private MeteorGeometry() {}

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/" + name + ".png");
    }

    /**
     * The name sets both the RenderType name and the texture arcana:textures/arcane/<name>.png.
     * Opaque materials write depth and are not sorted; translucent ones write colour only and pass
     * !opaque as the sort-on-upload flag. Culling is off, so quads show from both sides whatever
     * their winding.
     */
    private static RenderType material(String name, boolean opaque) {
        return RenderType.create(
                "arcana_meteor_" + name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 8192, false,
                !opaque,
                RenderType.CompositeState.builder()
                .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                .setTextureState(new RenderStateShard.TextureStateShard(texture(name), false, false))
                .setTransparencyState(opaque ? RenderStateShard.NO_TRANSPARENCY : RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                .setCullState(RenderStateShard.NO_CULL)
                .setWriteMaskState(opaque ? RenderStateShard.COLOR_DEPTH_WRITE : RenderStateShard.COLOR_WRITE)
                .setOverlayState(RenderStateShard.OVERLAY)
                .createCompositeState(false));
    }

    /**
     * u runs from 0 on edge a-b to 1 on edge d-c, and v covers frame's slice of a texture split
     * into frames horizontal bands. For frame 2 of 4, v runs from 0.5 to 0.75; frames must be
     * positive.
     */
    static void face(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            int color, float alpha, int frame, int frames) {
        float v0 = (float) frame / frames;
        float v1 = (float) (frame + 1) / frames;
        vertex(vc, m, a, 0f, v0, color, alpha);
        vertex(vc, m, b, 0f, v1, color, alpha);
        vertex(vc, m, c, 1f, v1, color, alpha);
        vertex(vc, m, d, 1f, v0, color, alpha);
    }

    /**
     * Each side gets a fixed tint: the top (+y) keeps the colour, the bottom (-y) is darkest at
     * .55, and the four sides range from .70 to .94. White at .55 becomes 0x8c8c8c.
     */
    static void cube(VertexConsumer vc, Matrix4f m, Vec3 center, double radius, int color,
            float alpha, int frame, int frames) {
        Vec3 a = center.add(-radius, -radius, -radius);
        Vec3 b = center.add(radius, -radius, -radius);
        Vec3 c = center.add(radius, radius, -radius);
        Vec3 d = center.add(-radius, radius, -radius);
        Vec3 e = center.add(-radius, -radius, radius);
        Vec3 f = center.add(radius, -radius, radius);
        Vec3 g = center.add(radius, radius, radius);
        Vec3 h = center.add(-radius, radius, radius);
        face(vc, m, a, b, c, d, tint(color, .78), alpha, frame, frames);
        face(vc, m, e, h, g, f, tint(color, .94), alpha, frame, frames);
        face(vc, m, a, e, f, b, tint(color, .55), alpha, frame, frames);
        face(vc, m, d, c, g, h, color, alpha, frame, frames);
        face(vc, m, a, d, h, e, tint(color, .70), alpha, frame, frames);
        face(vc, m, b, f, g, c, tint(color, .85), alpha, frame, frames);
    }

    /**
     * The quad reaches startWidth to each side of a and endWidth to each side of b along right.
     * With a unit right vector, the full widths are twice those values.
     */
    static void ribbon(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, Vec3 right,
            double startWidth, double endWidth, int color, float alpha, int frame, int frames) {
        face(vc, m, a.subtract(right.scale(startWidth)), b.subtract(right.scale(endWidth)),
                b.add(right.scale(endWidth)), a.add(right.scale(startWidth)),
                color, alpha, frame, frames);
    }

    /**
     * Square of side 2 * radius, flat in the horizontal plane through c and turned by angle about
     * the vertical axis. Its texture always counts as two frames, so frame picks the upper or
     * lower half.
     */
    static void seal(VertexConsumer vc, Matrix4f m, Vec3 c, double radius, double angle,
            int frame, int color, float alpha) {
        Vec3 ex = new Vec3(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
        Vec3 ez = new Vec3(-Math.sin(angle) * radius, 0, Math.cos(angle) * radius);
        face(vc, m, c.subtract(ex).add(ez), c.subtract(ex).subtract(ez),
                c.add(ex).subtract(ez), c.add(ex).add(ez), color, alpha, frame, 2);
    }

    /**
     * The x axis replaces world up when forward is within about 18 degrees of vertical (|y| > .95
     * for a unit vector). There, the cross product with up would shrink toward zero before being
     * normalised.
     */
    static Vec3 right(Vec3 forward) {
        return forward.cross(Math.abs(forward.y) > .95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
    }

    /**
     * Same square as seal, but lying in the plane perpendicular to normal, with right and up as
     * that plane's axes.
     */
    static void orientedSeal(VertexConsumer vc, Matrix4f m, Vec3 c, Vec3 normal, double radius,
            double angle, int frame, int color, float alpha) {
        Vec3 right = right(normal);
        Vec3 up = normal.cross(right).normalize();
        Vec3 ex = right.scale(Math.cos(angle) * radius).add(up.scale(Math.sin(angle) * radius));
        Vec3 ez = right.scale(-Math.sin(angle) * radius).add(up.scale(Math.cos(angle) * radius));
        face(vc, m, c.subtract(ex).add(ez), c.subtract(ex).subtract(ez),
                c.add(ex).subtract(ez), c.add(ex).add(ez), color, alpha, frame, 2);
    }

    static void orientedRing(VertexConsumer vc, Matrix4f m, Vec3 c, Vec3 normal,
            double radius, double halfWidth, double angle, int color, float alpha) {
        Vec3 right = right(normal);
        Vec3 up = normal.cross(right).normalize();
        // 48 segments of pi/24 radians (7.5 degrees) close the circle. Each quad spans radius ±
        // halfWidth and stretches the whole texture once, with u along the arc and v across the
        // band.
        for (int i = 0; i < 48; i++) {
            double a0 = i * Math.PI / 24 + angle;
            double a1 = (i + 1) * Math.PI / 24 + angle;
            Vec3 d0 = right.scale(Math.cos(a0)).add(up.scale(Math.sin(a0)));
            Vec3 d1 = right.scale(Math.cos(a1)).add(up.scale(Math.sin(a1)));
            face(vc, m, c.add(d0.scale(radius - halfWidth)), c.add(d0.scale(radius + halfWidth)),
                    c.add(d1.scale(radius + halfWidth)), c.add(d1.scale(radius - halfWidth)),
                    color, alpha, 0, 1);
        }
    }

    static void ring(VertexConsumer vc, Matrix4f m, Vec3 c, double radius, double halfWidth,
            double angle, int color, float alpha) {
        for (int i = 0; i < 48; i++) {
            double a0 = i * Math.PI / 24 + angle;
            double a1 = (i + 1) * Math.PI / 24 + angle;
            Vec3 d0 = new Vec3(Math.cos(a0), 0, Math.sin(a0));
            Vec3 d1 = new Vec3(Math.cos(a1), 0, Math.sin(a1));
            face(vc, m, c.add(d0.scale(radius - halfWidth)), c.add(d0.scale(radius + halfWidth)),
                    c.add(d1.scale(radius + halfWidth)), c.add(d1.scale(radius - halfWidth)),
                    color, alpha, 0, 1);
        }
    }

    /**
     * Truncates and clamps each scaled channel to 0..255, so factors above 1 brighten until
     * saturation, and any alpha byte is dropped. For 0xd9c6bc at .5, the channels 217, 198, 188
     * become 108, 99, 94.
     */
    static int tint(int color, double factor) {
        int r = Math.clamp((int) (((color >> 16) & 255) * factor), 0, 255);
        int g = Math.clamp((int) (((color >> 8) & 255) * factor), 0, 255);
        int b = Math.clamp((int) ((color & 255) * factor), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Vec3 p, float u, float v,
            int color, float alpha) {
        // Alpha goes from 0..1 to a clamped byte. Full-bright light and no overlay make the result
        // independent of world light.
        vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor((color >> 16) & 255, (color >> 8) & 255, color & 255,
                        Math.clamp((int) (alpha * 255), 0, 255))
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(0, 1, 0);
    }
}
