/*
 * Writes the quads that draw an earth spike and its effects into a vertex consumer: stone prisms
 * capped by shards, small cube chips, and flat seal and dust cards. Each shape is built from
 * world-space corners. face turns four corners into a quad, and vertex writes each corner with
 * full-bright light, no overlay and an upward normal. The three render types are built once when
 * the class loads. Stone surfaces take their sprite and colour from an EarthSpikeMaterial sample,
 * and each face darkens that colour through tint to fake directional lighting.
 */
package dev.arcana.magic.earthspike.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.arcana.magic.earthspike.EarthSpikeShape;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class EarthSpikeGeometry {
    /**
     * Uses the block atlas, so the sprite UVs from EarthSpikeMaterial samples index into it; this
     * is the only opaque, depth-writing type.
     */
    static final RenderType STONE = material("stone", TextureAtlas.LOCATION_BLOCKS, true);
    /**
     * seal reads this texture as two stacked halves in V, one half per shape value.
     */
    static final RenderType SEALS = material(
            "seals",
            ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/earth_spike_seals.png"),
            false
    );
    static final RenderType MESH = material(
            "mesh",
            ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/earth_spike_mesh.png"),
            false
    );

    private EarthSpikeGeometry() {
    }

    /**
     * Builds a quad render type with the translucent emissive entity shader and culling off, so
     * faces show whatever their winding. The create arguments are the name, the vertex format, the
     * mode, a buffer size of 8192, no crumbling, and sort-on-upload only for the non-solid types.
     * solid picks opaque drawing with colour and depth writes. Otherwise it picks translucent
     * blending that writes colour only, so see-through layers do not hide each other in the depth
     * buffer.
     */
    private static RenderType material(String name, ResourceLocation texture, boolean solid) {
        return RenderType.create(
                "arcana_earth_spike_" + name,
                DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS,
                8192,
                false,
                !solid,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                        .setTransparencyState(solid ? RenderStateShard.NO_TRANSPARENCY : RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(solid ? RenderStateShard.COLOR_DEPTH_WRITE : RenderStateShard.COLOR_WRITE)
                        .setOverlayState(RenderStateShard.OVERLAY)
                        .createCompositeState(false)
        );
    }

    /**
     * Draws a six-sided prism from `from` to `to`, split into EarthSpikeShape.sections(length)
     * rings, then six three-faced shards. Every position is an offset from EarthSpikeShape added
     * to from, with seed passed to each call.
     */
    static void spike(
            VertexConsumer v,
            Matrix4f m,
            Vec3 from,
            Vec3 to,
            double width,
            int seed,
            EarthSpikeMaterial.Sample material
    ) {
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        // Spikes shorter than 0.001 draw nothing, which also keeps the divide by length below away
        // from zero.
        if (length < 0.001) {
            return;
        }
        Vec3 axis = delta.scale(1.0 / length);
        Vec3 right = EarthSpikeShape.right(axis);
        int count = EarthSpikeShape.sections(length);
        for (int section = 0; section < count; section++) {
            // a and b are the fractions of the length at the section's lower and upper ring; with
            // 4 sections, section 1 spans 0.25 to 0.5.
            double a = (double) section / count;
            double b = (double) (section + 1) / count;
            // Each side face joins ring a to ring b between corners side and side + 1; on the last
            // side, side + 1 is 6 and is passed on as is.
            for (int side = 0; side < 6; side++) {
                Vec3 va = from.add(EarthSpikeShape.vertex(axis, right, length, width, a, side, seed));
                Vec3 vb = from.add(EarthSpikeShape.vertex(axis, right, length, width, b, side, seed));
                Vec3 vc = from.add(EarthSpikeShape.vertex(axis, right, length, width, b, side + 1, seed));
                Vec3 vd = from.add(EarthSpikeShape.vertex(axis, right, length, width, a, side + 1, seed));
                // 1.047 is close to π/3, so the cosine makes one turn over the six sides; shade
                // runs from 0.43 to 0.97, e.g. side 0 gives 0.70 + 0.27·cos(1.0) ≈ 0.85 and side 2
                // gives about 0.43.
                double shade = 0.70 + 0.27 * Math.cos(side * 1.047 + 1.0);
                textureFace(v, m, va, vb, vc, vd, material.sprite(), tint(material.color(), shade), 1F);
            }
        }
        // Each shard has three base points (indices 0 to 2) and a tip (index 3). Its three
        // triangles are sent as quads with the last corner repeated, because the render types take
        // quads only.
        for (int shard = 0; shard < 6; shard++) {
            Vec3 a = from.add(EarthSpikeShape.shardVertex(axis, right, length, width, shard, 0, seed));
            Vec3 b = from.add(EarthSpikeShape.shardVertex(axis, right, length, width, shard, 1, seed));
            Vec3 c = from.add(EarthSpikeShape.shardVertex(axis, right, length, width, shard, 2, seed));
            Vec3 tip = from.add(EarthSpikeShape.shardVertex(axis, right, length, width, shard, 3, seed));
            textureFace(v, m, a, b, tip, tip, material.sprite(), tint(material.color(), 0.92), 1F);
            textureFace(v, m, a, tip, c, c, material.sprite(), tint(material.color(), 0.64), 1F);
            textureFace(v, m, b, c, tip, tip, material.sprite(), tint(material.color(), 0.80), 1F);
        }
    }

    /**
     * Draws an axis-aligned cube of half-size r centred on at. The top face (y = +r) keeps the
     * untinted colour and the bottom gets the darkest shade, 0.55.
     */
    static void chip(VertexConsumer v, Matrix4f m, Vec3 at, double r, EarthSpikeMaterial.Sample material) {
        Vec3 a = at.add(-r, -r, -r);
        Vec3 b = at.add(r, -r, -r);
        Vec3 c = at.add(r, r, -r);
        Vec3 d = at.add(-r, r, -r);
        Vec3 e = at.add(-r, -r, r);
        Vec3 f = at.add(r, -r, r);
        Vec3 g = at.add(r, r, r);
        Vec3 h = at.add(-r, r, r);
        textureFace(v, m, a, b, c, d, material.sprite(), tint(material.color(), 0.70), 1F);
        textureFace(v, m, e, h, g, f, material.sprite(), tint(material.color(), 0.85), 1F);
        textureFace(v, m, a, e, f, b, material.sprite(), tint(material.color(), 0.55), 1F);
        textureFace(v, m, d, c, g, h, material.sprite(), material.color(), 1F);
        textureFace(v, m, a, d, h, e, material.sprite(), tint(material.color(), 0.64), 1F);
        textureFace(v, m, b, f, g, c, material.sprite(), tint(material.color(), 0.77), 1F);
    }

    /**
     * Draws a square card of half-size radius centred on center, lying across normal and turned by
     * rotation radians. shape picks the V band: 0 reads 0 to 0.5 and 1 reads 0.5 to 1.
     */
    static void seal(
            VertexConsumer v,
            Matrix4f m,
            Vec3 center,
            Vec3 normal,
            double radius,
            double rotation,
            int shape,
            int color,
            float alpha
    ) {
        Vec3 right = EarthSpikeShape.right(normal);
        // up completes an in-plane basis with right; it is normalized because right and normal
        // feed the cross product as given.
        Vec3 up = normal.cross(right).normalize();
        // x and y are the right/up half-axes rotated by rotation; at rotation 0 they are
        // right·radius and up·radius, and the corners are center ± x ± y.
        Vec3 x = right.scale(Math.cos(rotation) * radius).add(up.scale(Math.sin(rotation) * radius));
        Vec3 y = right.scale(-Math.sin(rotation) * radius).add(up.scale(Math.cos(rotation) * radius));
        face(v, m,
                center.subtract(x).add(y), center.subtract(x).subtract(y),
                center.add(x).subtract(y), center.add(x).add(y),
                0F, 1F, shape * 0.5F, (shape + 1) * 0.5F, color, alpha
        );
    }

    /**
     * Draws a card in the plane of the given right and up, 2·radius wide and 1.3·radius tall,
     * across the whole texture; right and up are used unnormalized, so their lengths scale the
     * card.
     */
    static void dust(
            VertexConsumer v,
            Matrix4f m,
            Vec3 center,
            Vec3 right,
            Vec3 up,
            double radius,
            int color,
            float alpha
    ) {
        Vec3 x = right.scale(radius);
        Vec3 y = up.scale(radius * 0.65);
        face(v, m,
                center.subtract(x).add(y), center.subtract(x).subtract(y),
                center.add(x).subtract(y), center.add(x).add(y),
                0F, 1F, 0F, 1F, color, alpha
        );
    }

    /**
     * Stretches the quad over the sprite's rectangle in the atlas instead of the 0-to-1 texture
     * range.
     */
    private static void textureFace(
            VertexConsumer v,
            Matrix4f m,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            TextureAtlasSprite sprite,
            int color,
            float alpha
    ) {
        face(v, m, a, b, c, d, sprite.getU0(), sprite.getU1(), sprite.getV0(), sprite.getV1(), color, alpha);
    }

    /**
     * Corners a, b, c, d get UVs (u0,v0), (u0,v1), (u1,v1), (u1,v0), so edge a–b runs along V and
     * edge b–c along U; callers order corners to match.
     */
    private static void face(
            VertexConsumer v,
            Matrix4f m,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            float u0,
            float u1,
            float v0,
            float v1,
            int color,
            float alpha
    ) {
        vertex(v, m, a, u0, v0, color, alpha);
        vertex(v, m, b, u0, v1, color, alpha);
        vertex(v, m, c, u1, v1, color, alpha);
        vertex(v, m, d, u1, v0, color, alpha);
    }

    /**
     * Scales R, G and B by scale, truncating and clamping each to 0..255, and drops the alpha
     * byte; e.g. 0x808080 at 0.5 gives 0x404040, and a channel of 0xFF at 1.5 gives 382, clamped
     * to 255.
     */
    static int tint(int color, double scale) {
        return (Math.clamp((int) (((color >> 16) & 0xFF) * scale), 0, 255) << 16)
                | (Math.clamp((int) (((color >> 8) & 0xFF) * scale), 0, 255) << 8)
                | Math.clamp((int) ((color & 0xFF) * scale), 0, 255);
    }

    /**
     * Alpha comes from the float argument, scaled to 0..255 and clamped. Light is packed at 15/15,
     * so world lighting never darkens these quads, and the normal is fixed pointing up.
     */
    private static void vertex(VertexConsumer v, Matrix4f m, Vec3 p, float u, float vv, int color, float alpha) {
        v.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, Math.clamp((int) (alpha * 255F), 0, 255))
                .setUv(u, vv)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.pack(15, 15))
                .setNormal(0F, 1F, 0F);
    }
}
