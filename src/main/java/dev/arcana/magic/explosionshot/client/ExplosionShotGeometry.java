/*
 * Builds the render types and the immediate-mode geometry used for explosion shot visuals. Four
 * textured, translucent, emissive materials are created once as static fields. The fireball, ring
 * and chunk shapes each compute corner points and pass them to face, which emits one quad whose V
 * range picks a horizontal strip of a vertically stacked animation texture. Callers supply the
 * VertexConsumer and pose matrix, and every vertex is written with a fixed light value, no overlay
 * and an upward normal.
 */
package dev.arcana.magic.explosionshot.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class ExplosionShotGeometry {

	static final ResourceLocation FIRE_TEXTURE = texture("explosion_shot_fire");
	/**
	 * Materials from material() draw both sides and write colour only, so overlapping translucent
	 * layers do not hide each other through the depth buffer.
	 */
	static final RenderType FIRE = material("explosion_shot_fire");
	static final RenderType SOLID = material("explosion_shot_facet");
	static final RenderType EMBER = material("explosion_shot_ember");
	/**
	 * Unlike the other three, MESH culls back faces and writes depth, so it does hide what lies
	 * behind it.
	 */
	static final RenderType MESH = RenderType.create("arcana_explosion_shot_mesh",
			DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 4096, false, true,
			RenderType.CompositeState.builder()
					.setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
					.setTextureState(new RenderStateShard.TextureStateShard(
							texture("explosion_shot_mesh"), false, false))
					.setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
					.setCullState(RenderStateShard.CULL)
					.setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
					.setOverlayState(RenderStateShard.OVERLAY).createCompositeState(false));

	private ExplosionShotGeometry() {}

	private static ResourceLocation texture(final String name) {
		// Maps a name to textures/arcane/<name>.png in the arcana namespace.
		return ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/" + name + ".png");
	}

	private static RenderType material(final String name) {
		return RenderType.create("arcana_" + name, DefaultVertexFormat.NEW_ENTITY,
				VertexFormat.Mode.QUADS, 4096, false, true,
				RenderType.CompositeState.builder()
						.setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
						.setTextureState(new RenderStateShard.TextureStateShard(texture(name), false, false))
						.setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
						.setCullState(RenderStateShard.NO_CULL)
						.setWriteMaskState(RenderStateShard.COLOR_WRITE)
						.setOverlayState(RenderStateShard.OVERLAY).createCompositeState(false));
	}

	/**
	 * right and up are half-extents: the quad spans centre ± right ± up, starting at the
	 * upper-left corner.
	 */
	static void quad(final VertexConsumer v, final Matrix4f m, final Vec3 center, final Vec3 right,
			final Vec3 up, final int frame, final int frames, final int color, final float alpha) {
		face(v, m, center.subtract(right).add(up), center.subtract(right).subtract(up),
				center.add(right).subtract(up), center.add(right).add(up), frame, frames, color, alpha);
	}

	static void face(final VertexConsumer v, final Matrix4f m, final Vec3 a, final Vec3 b, final Vec3 c,
			final Vec3 d, final int frame, final int frames, final int color, final float alpha) {
		// Frame 3 of 8 samples V 0.375 to 0.5; frames of 1 cover the whole texture.
		final float v0 = (float) frame / frames;
		final float v1 = (float) (frame + 1) / frames;
		vertex(v, m, a, 0, v0, color, alpha);
		vertex(v, m, b, 0, v1, color, alpha);
		vertex(v, m, c, 1, v1, color, alpha);
		vertex(v, m, d, 1, v0, color, alpha);
	}

	/**
	 * A sphere of 6 latitude rows by 12 longitude columns. Each row uses its own animation frame
	 * offset (frame + row) mod 8, and colours cycle through five shades by (x + 3y) mod 5.
	 */
	static void fireball(final VertexConsumer v, final Matrix4f m, final Vec3 center, final Vec3 scale,
			final double clock, final float alpha, final int frame) {
		final int lat = 6;
		final int lon = 12;
		for (int y = 0; y < lat; y++) {
			for (int x = 0; x < lon; x++) {
				final Vec3 a = sphere(center, scale, y, x, lat, lon, clock);
				final Vec3 b = sphere(center, scale, y + 1, x, lat, lon, clock);
				final Vec3 c = sphere(center, scale, y + 1, x + 1, lat, lon, clock);
				final Vec3 d = sphere(center, scale, y, x + 1, lat, lon, clock);
				final int color = switch ((x + y * 3) % 5) {
					case 0 -> 0xFFF4C4;
					case 1 -> 0xFFDB79;
					case 2 -> 0xFFA63C;
					case 3 -> 0xFFBE4D;
					default -> 0xFFDF8C;
				};
				face(v, m, a, d, c, b, Math.floorMod(frame + y, 8), 8, color, alpha);
			}
		}
	}

	/**
	 * The polar angle runs 0 to π from the top. The up to ±4.5% radial wobble is scaled by
	 * sin(polar), so the poles stay fixed while the wobble drifts with clock.
	 */
	private static Vec3 sphere(final Vec3 center, final Vec3 scale, final int y, final int x,
			final int lat, final int lon, final double clock) {
		final double polar = Math.PI * y / lat;
		final double azimuth = Math.PI * 2.0 * x / lon;
		final double warp = 1.0 + 0.045 * Math.sin(azimuth * 3.0 + polar * 4.0 + clock * 0.37)
				* Math.sin(polar);
		return center.add(Math.sin(polar) * Math.cos(azimuth) * scale.x * warp,
				Math.cos(polar) * scale.y * warp,
				Math.sin(polar) * Math.sin(azimuth) * scale.z * warp);
	}

	/**
	 * A 32-segment flat band from radius - thickness to radius + thickness, rotated by clock
	 * radians, plus a raised outer rim at 65% alpha offset along the plane normal. Shape and size
	 * also depend on the lengths of right and up.
	 */
	static void ring(final VertexConsumer v, final Matrix4f m, final Vec3 center, final Vec3 right,
			final Vec3 up, final double radius, final double thickness, final double clock,
			final int color, final float alpha) {
		final int sides = 32;
		final Vec3 normal = right.cross(up).normalize();
		for (int i = 0; i < sides; i++) {
			final double a = Math.PI * 2.0 * i / sides + clock;
			final double b = Math.PI * 2.0 * (i + 1) / sides + clock;
			final Vec3 ra = right.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
			final Vec3 rb = right.scale(Math.cos(b)).add(up.scale(Math.sin(b)));
			final Vec3 ai = center.add(ra.scale(radius - thickness));
			final Vec3 ao = center.add(ra.scale(radius + thickness));
			final Vec3 bi = center.add(rb.scale(radius - thickness));
			final Vec3 bo = center.add(rb.scale(radius + thickness));
			face(v, m, ai, ao, bo, bi, 0, 1, color, alpha);
			final Vec3 h = normal.scale(thickness * 0.8);
			face(v, m, ao, ao.add(h), bo.add(h), bo, 0, 1, color, alpha * 0.65F);
		}
	}

	/**
	 * A box with half-extents r, u and f, where f is perpendicular to both and scaled to size, so
	 * spin changes its orientation. Faces are shaded by fixed tints to fake lighting: the +u side
	 * is 1.25, −u 0.52, −f 0.65, −r 0.80, +r 0.95 and +f unchanged.
	 */
	static void chunk(final VertexConsumer v, final Matrix4f m, final Vec3 center, final double size,
			final double spin, final int color, final float alpha) {
		final double c = Math.cos(spin) * size;
		final double s = Math.sin(spin) * size;
		final Vec3 r = new Vec3(c, s * 0.4, s);
		final Vec3 u = new Vec3(-s * 0.4, size, c * 0.15);
		final Vec3 f = r.cross(u).normalize().scale(size);
		final Vec3 a = center.subtract(r).subtract(u).subtract(f);
		final Vec3 b = center.add(r).subtract(u).subtract(f);
		final Vec3 cc = center.add(r).add(u).subtract(f);
		final Vec3 d = center.subtract(r).add(u).subtract(f);
		final Vec3 e = center.subtract(r).subtract(u).add(f);
		final Vec3 g = center.add(r).subtract(u).add(f);
		final Vec3 h = center.add(r).add(u).add(f);
		final Vec3 j = center.subtract(r).add(u).add(f);
		face(v, m, a, b, cc, d, 0, 1, tint(color, 0.65), alpha);
		face(v, m, e, j, h, g, 0, 1, color, alpha);
		face(v, m, a, e, g, b, 0, 1, tint(color, 0.52), alpha);
		face(v, m, d, cc, h, j, 0, 1, tint(color, 1.25), alpha);
		face(v, m, a, d, j, e, 0, 1, tint(color, 0.80), alpha);
		face(v, m, b, g, h, cc, 0, 1, tint(color, 0.95), alpha);
	}

	/**
	 * Scales each channel and clamps it to 0-255. For example, 0xFFA63C at 1.25 gives red 255
	 * (clamped from 318), green 207 and blue 75.
	 */
	static int tint(final int rgb, final double scale) {
		return Math.clamp((int) (((rgb >> 16) & 0xFF) * scale), 0, 255) << 16
				| Math.clamp((int) (((rgb >> 8) & 0xFF) * scale), 0, 255) << 8
				| Math.clamp((int) ((rgb & 0xFF) * scale), 0, 255);
	}

	/**
	 * Alpha in 0-1 is converted to 0-255 and clamped, so values above 1 saturate instead of
	 * wrapping.
	 */
	private static void vertex(final VertexConsumer v, final Matrix4f m, final Vec3 p, final float u,
			final float vv, final int color, final float alpha) {
		v.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
				.setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF,
						Math.clamp((int) (alpha * 255.0F), 0, 255))
				.setUv(u, vv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880)
				.setNormal(0, 1, 0);
	}
}
