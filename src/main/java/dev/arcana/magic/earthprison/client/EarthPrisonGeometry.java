/*
 * Builds the two translucent, full-bright render types and the quad geometry used to draw Earth
 * Prison effects. Callers pass camera-relative positions and the current pose matrix. seal lays
 * one flat, rotated, textured square, and block emits a six-faced box with a tint per face. Both
 * go through face or texture into vertex, which writes the position, color, UV, overlay, light and
 * normal attributes of the NEW_ENTITY format.
 */
package dev.arcana.magic.earthprison.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class EarthPrisonGeometry {
  /**
   * Seal rings sample their own texture and do not write depth. Stone uses the block atlas and
   * writes depth.
   */
  static final RenderType SEAL = material("seal", ResourceLocation.fromNamespaceAndPath(
      "arcana", "textures/arcane/earth_spike_seals.png"), false);
  static final RenderType STONE = material("stone", TextureAtlas.LOCATION_BLOCKS, true);

  private EarthPrisonGeometry() {}

  private static RenderType material(final String name, final ResourceLocation texture,
      final boolean depth) {
    // Quads with an 8192-byte buffer, no crumbling and sorting on upload so translucent quads are
    // ordered. Culling is off, so both sides of every face show.
    return RenderType.create("arcana_prison_" + name, DefaultVertexFormat.NEW_ENTITY,
        VertexFormat.Mode.QUADS, 8192, false, true,
        RenderType.CompositeState.builder()
            .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
            .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
            .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
            .setCullState(RenderStateShard.NO_CULL)
            .setWriteMaskState(depth ? RenderStateShard.COLOR_DEPTH_WRITE : RenderStateShard.COLOR_WRITE)
            .setOverlayState(RenderStateShard.OVERLAY)
            .createCompositeState(false));
  }

  /**
   * A block name n resolves to the sprite minecraft:block/n in the block atlas.
   */
  static TextureAtlasSprite sprite(final String block) {
    return Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
        .apply(ResourceLocation.withDefaultNamespace("block/" + block));
  }

  static void seal(final VertexConsumer vertices, final Matrix4f pose, final Vec3 center,
      final double radius, final double spin, final int row, final int color, final float alpha) {
    // right and up are perpendicular horizontal vectors, each of length radius, rotated by spin
    // radians. The corners are center ± right ± up, so the square's side is 2 × radius. row picks
    // the top (0) or bottom (1) half of the texture in V.
    Vec3 right = new Vec3(Math.cos(spin) * radius, 0, Math.sin(spin) * radius);
    Vec3 up = new Vec3(-right.z, 0, right.x);
    face(vertices, pose,
        center.subtract(right).add(up), center.subtract(right).subtract(up),
        center.add(right).subtract(up), center.add(right).add(up),
        0, 1, row * .5F, (row + 1) * .5F, color, alpha);
  }

  static void block(final VertexConsumer vertices, final Matrix4f pose, final Vec3 origin,
      final double x, final double y, final double z, final TextureAtlasSprite sprite,
      final float alpha) {
    // Corners a to h of an axis-aligned box starting at origin with sizes x, y and z. Corners a to
    // d lie on the z = 0 face and e to h on the far face.
    Vec3 a = origin, b = origin.add(x, 0, 0), c = origin.add(x, y, 0), d = origin.add(0, y, 0);
    Vec3 e = origin.add(0, 0, z), f = origin.add(x, 0, z), g = origin.add(x, y, z), h = origin.add(0, y, z);
    // Each face gets a fixed gray tint, brightest on top (0xe8e8e8) and darkest on the bottom
    // (0x777777). This shades the faces differently even though every vertex is full bright.
    texture(vertices, pose, a, b, c, d, sprite, 0xa8a8a8, alpha);
    texture(vertices, pose, e, h, g, f, sprite, 0xc2c2c2, alpha);
    texture(vertices, pose, d, c, g, h, sprite, 0xe8e8e8, alpha);
    texture(vertices, pose, a, e, f, b, sprite, 0x777777, alpha);
    texture(vertices, pose, a, d, h, e, sprite, 0xaaaaaa, alpha);
    texture(vertices, pose, b, f, g, c, sprite, 0xbcbcbc, alpha);
  }

  private static void texture(final VertexConsumer vertices, final Matrix4f pose, final Vec3 a,
      final Vec3 b, final Vec3 c, final Vec3 d, final TextureAtlasSprite sprite,
      final int color, final float alpha) {
    // The whole sprite spans each face whatever its size, so a partly filled wall block shows the
    // full texture squeezed to its height.
    vertex(vertices, pose, a, sprite.getU0(), sprite.getV1(), color, alpha);
    vertex(vertices, pose, b, sprite.getU1(), sprite.getV1(), color, alpha);
    vertex(vertices, pose, c, sprite.getU1(), sprite.getV0(), color, alpha);
    vertex(vertices, pose, d, sprite.getU0(), sprite.getV0(), color, alpha);
  }

  private static void face(final VertexConsumer vertices, final Matrix4f pose, final Vec3 a,
      final Vec3 b, final Vec3 c, final Vec3 d, final float u1, final float u2,
      final float v1, final float v2, final int color, final float alpha) {
    vertex(vertices, pose, a, u1, v1, color, alpha);
    vertex(vertices, pose, b, u1, v2, color, alpha);
    vertex(vertices, pose, c, u2, v2, color, alpha);
    vertex(vertices, pose, d, u2, v1, color, alpha);
  }

  private static void vertex(final VertexConsumer vertices, final Matrix4f pose, final Vec3 point,
      final float u, final float v, final int color, final float alpha) {
    // Color unpacks 0xRRGGBB into bytes, and alpha scales to 0 to 255 with clamping; alpha 0.85
    // gives 216. Light is forced to full bright and the normal is fixed upward for every face.
    vertices.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
        .setColor((color >> 16) & 255, (color >> 8) & 255, color & 255,
            Math.clamp((int) (alpha * 255), 0, 255))
        .setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
        .setLight(LightTexture.FULL_BRIGHT)
        .setNormal(0, 1, 0);
  }
}
