/*
 * Builds the prison's translucent emissive render layers and writes its shapes as quads into a
 * vertex consumer. Every shape ends in face, which emits four vertices through vertex at full
 * brightness with a fixed upward normal. Beam and block build boxes whose six faces get different
 * tints to look shaded, and chain and band string many beams together. Callers take a consumer for
 * one of the static RenderTypes and pass the current pose matrix; the helpers keep no state
 * between calls.
 */
package dev.arcana.magic.prison.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class PrisonGeometry {
	/**
	 * STONE and METAL write depth as well as color; LIGHT, SEAL and INNER write color only, so
	 * they never occlude anything drawn after them.
	 */
	static final RenderType STONE = material("obsidian", true), METAL = material("metal", true);
	static final RenderType LIGHT = material("white", false), SEAL = material("seal", false), INNER = material("seal_inner", false);

	private PrisonGeometry() {
	}

	/**
	 * For example "seal_inner" resolves to arcana:textures/arcane/prison_seal_inner.png, and each
	 * layer's texture comes from its own name.
	 */
	static ResourceLocation texture(String name) {
		return ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/prison_" + name + ".png");
	}

	/**
	 * Each layer draws quads in the NEW_ENTITY format with the emissive translucent entity shader
	 * and no backface culling, so faces show from both sides whatever their winding; the true flag
	 * turns on sorting at upload, which translucent geometry needs.
	 */
	private static RenderType material(String name, boolean depth) {
		return RenderType.create("arcana_prison_" + name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 4096, false, true, RenderType.CompositeState.builder()
				.setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
				.setTextureState(new RenderStateShard.TextureStateShard(texture(name), false, false))
				.setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
				.setCullState(RenderStateShard.NO_CULL)
				.setWriteMaskState(depth ? RenderStateShard.COLOR_DEPTH_WRITE : RenderStateShard.COLOR_WRITE)
				.setOverlayState(RenderStateShard.OVERLAY)
				.createCompositeState(false));
	}

	/**
	 * Color is packed 0xRRGGBB, and any higher byte is ignored. Alpha is scaled to 0..255 and
	 * clamped, so 1.2 gives 255 and -0.1 gives 0. The light value packs full block and sky light,
	 * so the geometry ignores world lighting.
	 */
	static void vertex(VertexConsumer vertices, Matrix4f matrix, Vec3 p, float u, float v, int color, float alpha) {
		vertices.addVertex(matrix, (float) p.x, (float) p.y, (float) p.z)
				.setColor(color >> 16 & 255, color >> 8 & 255, color & 255, Math.clamp((int) (alpha * 255F), 0, 255))
				.setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15 << 20 | 15 << 4)
				.setNormal(0F, 1F, 0F);
	}

	/**
	 * Faces with no alpha are skipped. The UVs stretch the whole texture over the quad, so a, b,
	 * c, d must go in order around it.
	 */
	static void face(VertexConsumer vertices, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha) {
		if (alpha <= 0F) return;
		vertex(vertices, matrix, a, 0F, 0F, color, alpha);
		vertex(vertices, matrix, b, 0F, 1F, color, alpha);
		vertex(vertices, matrix, c, 1F, 1F, color, alpha);
		vertex(vertices, matrix, d, 1F, 0F, color, alpha);
	}

	/**
	 * Rotates the right/up basis by angle and scales it by radius, giving a square of side
	 * 2*radius centred on c. At angle 0, r is right*radius and u is up*radius. It is drawn white
	 * so the texture's own colors show unchanged.
	 */
	static void seal(VertexConsumer vertices, Matrix4f matrix, Vec3 c, Vec3 right, Vec3 up, double radius, double angle, float alpha) {
		Vec3 r = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle))).scale(radius);
		Vec3 u = up.scale(Math.cos(angle)).subtract(right.scale(Math.sin(angle))).scale(radius);
		face(vertices, matrix, c.subtract(r).add(u), c.subtract(r).subtract(u), c.add(r).subtract(u), c.add(r).add(u), 0xFFFFFF, alpha);
	}

	static void ring(VertexConsumer vertices, Matrix4f matrix, Vec3 c, Vec3 right, Vec3 up, double radius, double width, int color, float alpha) {
		ring(vertices, matrix, c, right, up, radius, width, color, alpha, 48);
	}

	/**
	 * Each segment is a quad from radius-width to radius+width, so the band is 2*width wide; with
	 * 48 segments each one spans 7.5 degrees. The ring is circular only when right and up are
	 * perpendicular and of equal length; otherwise it is an ellipse.
	 */
	private static void ring(VertexConsumer vertices, Matrix4f matrix, Vec3 c, Vec3 right, Vec3 up, double radius, double width, int color, float alpha, int segments) {
		for (int i = 0; i < segments; i++) {
			double a = i * Math.PI * 2D / segments, b = (i + 1) * Math.PI * 2D / segments;
			Vec3 av = right.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
			Vec3 bv = right.scale(Math.cos(b)).add(up.scale(Math.sin(b)));
			face(vertices, matrix, c.add(av.scale(radius - width)), c.add(av.scale(radius + width)),
					c.add(bv.scale(radius + width)), c.add(bv.scale(radius - width)), color, alpha);
		}
	}

	/**
	 * A square base with half-side width, turned by angle about Y. The sides taper to 0.65 of the
	 * base at 78% of height, and a pyramid cap rises to the tip. The cap quads repeat tip as two
	 * vertices, so they render as triangles. Fixed per-face colors fake the shading.
	 */
	static void obelisk(VertexConsumer vertices, Matrix4f matrix, Vec3 c, double width, double height, double angle, float alpha) {
		Vec3 r = new Vec3(Math.cos(angle) * width, 0D, Math.sin(angle) * width);
		Vec3 f = new Vec3(-Math.sin(angle) * width, 0D, Math.cos(angle) * width);
		Vec3 a = c.subtract(r).subtract(f), b = c.add(r).subtract(f),
				cc = c.add(r).add(f), d = c.subtract(r).add(f);
		Vec3 ta = c.add(r.scale(-.65)).add(f.scale(-.65)).add(0D, height * .78, 0D),
				tb = c.add(r.scale(.65)).add(f.scale(-.65)).add(0D, height * .78, 0D),
				tc = c.add(r.scale(.65)).add(f.scale(.65)).add(0D, height * .78, 0D),
				td = c.add(r.scale(-.65)).add(f.scale(.65)).add(0D, height * .78, 0D),
				tip = c.add(0D, height, 0D);
		face(vertices, matrix, a, b, tb, ta, 0xEEE1FF, alpha);
		face(vertices, matrix, b, cc, tc, tb, 0xB6A0CD, alpha);
		face(vertices, matrix, cc, d, td, tc, 0xDFD0FA, alpha);
		face(vertices, matrix, d, a, ta, td, 0x907DA4, alpha);
		face(vertices, matrix, ta, tb, tip, tip, 0xC9B4ED, alpha);
		face(vertices, matrix, tb, tc, tip, tip, 0x9F8AB8, alpha);
		face(vertices, matrix, tc, td, tip, tip, 0xF1DCFF, alpha);
		face(vertices, matrix, td, ta, tip, tip, 0xA992BD, alpha);
	}

	/**
	 * The side axis is horizontal and perpendicular to the chain. It falls back to X when the
	 * chain is near vertical and the cross product vanishes. Links come from length/(1.6*width),
	 * clamped to 3..14; a length of 4 with width .25 gives 10. Link centres sag by
	 * sin(pi*t)*.12*sin(time): zero at the ends, largest midway, and swinging with time. Alternate
	 * links lie in the two crossing planes so they look interlocked. Each link is an 8-beam
	 * ellipse reaching 1.2*width along the axis and .72*width across.
	 */
	static void chain(VertexConsumer vertices, Matrix4f matrix, Vec3 from, Vec3 to, double width, float alpha, double time) {
		Vec3 dir = to.subtract(from), axis = dir.normalize();
		Vec3 side = axis.cross(new Vec3(0D, 1D, 0D));
		side = side.lengthSqr() < .01D ? new Vec3(1D, 0D, 0D) : side.normalize();
		Vec3 perpendicular = axis.cross(side).normalize();
		int links = Math.clamp((int) (dir.length() / (width * 1.6D)), 3, 14);
		for (int i = 0; i < links; i++) {
			double t = (i + .5D) / links;
			Vec3 center = from.lerp(to, t).add(0D, Math.sin(Math.PI * t) * (.12D * Math.sin(time)), 0D);
			Vec3 cross = i % 2 == 0 ? side : perpendicular;
			for (int segment = 0; segment < 8; segment++) {
				double a = Math.PI * segment / 4D, b = Math.PI * (segment + 1) / 4D;
				Vec3 start = center.add(axis.scale(Math.cos(a) * width * 1.2D)).add(cross.scale(Math.sin(a) * width * .72D));
				Vec3 end = center.add(axis.scale(Math.cos(b) * width * 1.2D)).add(cross.scale(Math.sin(b) * width * .72D));
				beam(vertices, matrix, start, end, width * .22D, width * .22D, 0xD4CBE0, alpha);
			}
		}
	}

	static void beam(VertexConsumer vertices, Matrix4f matrix, Vec3 from, Vec3 to, double halfWidth, double halfDepth, int color, float alpha) {
		Vec3 forward = to.subtract(from);
		// Returns without drawing for a zero-length, invisible or flat beam, so normalize never
		// sees a zero vector here.
		if (forward.lengthSqr() < 1.0E-8D || alpha <= 0F || halfWidth <= 0D || halfDepth <= 0D) return;
		Vec3 axis = forward.normalize();
		Vec3 right = axis.cross(new Vec3(0D, 1D, 0D));
		right = right.lengthSqr() < .001D ? new Vec3(1D, 0D, 0D) : right.normalize();
		// For a beam along +X, right becomes +Z and this vector points down (-Y), so the face
		// tinted 1.15 is not always the top.
		Vec3 up = axis.cross(right).normalize().scale(halfDepth);
		right = right.scale(halfWidth);
		Vec3 a = from.subtract(right).subtract(up), b = from.add(right).subtract(up), c = from.add(right).add(up), d = from.subtract(right).add(up);
		Vec3 e = to.subtract(right).subtract(up), f = to.add(right).subtract(up), g = to.add(right).add(up), h = to.subtract(right).add(up);
		face(vertices, matrix, a, b, c, d, tint(color, .65D), alpha);
		face(vertices, matrix, e, h, g, f, color, alpha);
		face(vertices, matrix, a, e, f, b, tint(color, .78D), alpha);
		face(vertices, matrix, d, c, g, h, tint(color, 1.15D), alpha);
		face(vertices, matrix, a, d, h, e, tint(color, .88D), alpha);
		face(vertices, matrix, b, f, g, c, tint(color, .95D), alpha);
	}

	/**
	 * Sixteen beams form the chords of a horizontal circle, each spanning 22.5 degrees, with a
	 * square cross-section of half-size thickness.
	 */
	static void band(VertexConsumer vertices, Matrix4f matrix, Vec3 center, double radius, double thickness, int color, float alpha) {
		for (int i = 0; i < 16; i++) {
			double a = Math.PI * i / 8D, b = Math.PI * (i + 1) / 8D;
			beam(vertices, matrix, center.add(Math.cos(a) * radius, 0D, Math.sin(a) * radius),
					center.add(Math.cos(b) * radius, 0D, Math.sin(b) * radius), thickness, thickness, color, alpha);
		}
	}

	static void block(VertexConsumer vertices, Matrix4f matrix, Vec3 center, double width, double height,
			double depth, double spin, int color, float alpha) {
		// Half-extents are width, height and depth, and the box is turned by spin about Y. A
		// degenerate or invisible box is skipped.
		if (alpha <= 0F || width <= 0D || height <= 0D || depth <= 0D) return;
		Vec3 r = new Vec3(Math.cos(spin) * width, 0D, Math.sin(spin) * width);
		Vec3 f = new Vec3(-Math.sin(spin) * depth, 0D, Math.cos(spin) * depth);
		Vec3 u = new Vec3(0D, height, 0D);
		Vec3 a = center.subtract(r).subtract(u).subtract(f), b = center.add(r).subtract(u).subtract(f),
				c = center.add(r).add(u).subtract(f), d = center.subtract(r).add(u).subtract(f),
				e = center.subtract(r).subtract(u).add(f), g = center.add(r).subtract(u).add(f),
				h = center.add(r).add(u).add(f), j = center.subtract(r).add(u).add(f);
		face(vertices, matrix, a, b, c, d, tint(color, .76D), alpha);
		face(vertices, matrix, e, j, h, g, color, alpha);
		face(vertices, matrix, a, e, g, b, tint(color, .56D), alpha);
		face(vertices, matrix, d, c, h, j, tint(color, 1.18D), alpha);
		face(vertices, matrix, a, d, j, e, tint(color, .87D), alpha);
		face(vertices, matrix, b, g, h, c, tint(color, .92D), alpha);
	}

	/**
	 * Scales each channel and caps it at 255. For 0xD4CBE0 at .65: 212→137, 203→131, 224→145,
	 * giving 0x898391. At 1.15, 224 would be 257 and is capped, so a capped channel can slightly
	 * shift the hue.
	 */
	private static int tint(int color, double n) {
		return Math.min(255, (int) ((color >> 16 & 255) * n)) << 16 | Math.min(255, (int) ((color >> 8 & 255) * n)) << 8
				| Math.min(255, (int) ((color & 255) * n));
	}

	/**
	 * Two strands half a turn apart rise from base to height, each in 40 segments over 2.5 turns
	 * (5*pi), and rotate as clock advances. Each segment is a vertical strip .08 tall. Alpha
	 * follows sin(pi*t), so the first segment is skipped at zero alpha and the strands are
	 * brightest halfway up.
	 */
	static void ribbon(VertexConsumer vertices, Matrix4f matrix, Vec3 base, double radius, double height, double clock, float alpha) {
		for (int j = 0; j < 2; j++) for (int i = 0; i < 40; i++) {
			double t = i / 40D, n = (i + 1) / 40D, angle = Math.PI * t * 5D + clock + j * Math.PI,
					next = Math.PI * n * 5D + clock + j * Math.PI;
			Vec3 a = base.add(Math.cos(angle) * radius, height * t, Math.sin(angle) * radius);
			Vec3 b = base.add(Math.cos(next) * radius, height * n, Math.sin(next) * radius);
			face(vertices, matrix, a, a.add(0D, .08D, 0D), b.add(0D, .08D, 0D), b,
					j == 0 ? 0x9A62E3 : 0xF1CAFF, alpha * (float) Math.sin(Math.PI * t));
		}
	}
}
