package dev.arcana.magic.fire.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Shared client-side geometry for the fire effects: a palette, render types and
 * primitives that emit fullbright quads into a {@link VertexConsumer}.
 *
 * <p>Every primitive writes quads (four vertices each) and never ends a buffer, so
 * the caller can keep submitting into the same consumer.</p>
 */
public final class FireGeometry {

	private FireGeometry() {}
	
	public static ResourceLocation texture(String fire) {
		return ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/" + fire + ".png");
	}

	/**
	 * A fullbright, two-sided, texture-driven material with depth testing.
	 */
	public static RenderType material(String name, String texture, boolean additive) {
		return material(name, texture, additive, true);
	}

	/**
	 * A fullbright, two-sided, texture-driven material that writes colour only.
	 *
	 * <p>{@code additive} picks the lightning blend; false is a conventional
	 * translucent blend. With {@code depthTest} false the material draws through
	 * world geometry.</p>
	 */
	public static RenderType material(String name, String texture, boolean additive, boolean depthTest) {
		// Only the light_orb texture is sampled with blur; every other texture keeps its texels
		// sharp.
		RenderType.CompositeState.CompositeStateBuilder state = RenderType.CompositeState.builder()
				.setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
				.setTextureState(new RenderStateShard.TextureStateShard(texture(texture), texture.equals("light_orb"), false))
				.setTransparencyState(additive ? RenderStateShard.LIGHTNING_TRANSPARENCY : RenderStateShard.TRANSLUCENT_TRANSPARENCY)
				.setCullState(RenderStateShard.NO_CULL)
				.setWriteMaskState(RenderStateShard.COLOR_WRITE)
				.setOverlayState(RenderStateShard.OVERLAY);
		
		if (!depthTest) {
			state = state.setDepthTestState(RenderStateShard.NO_DEPTH_TEST);
		}
		
		// The vertex format must match what vertex() writes: position, colour, UV, overlay, light
		// and normal.
		return RenderType.create(
				name,
				DefaultVertexFormat.NEW_ENTITY,
				VertexFormat.Mode.QUADS,
				BUFFER,
				false,
				true,
				state.createCompositeState(false));
	}

	/**
	 * A culled translucent material that writes colour and depth, for mesh sheets.
	 */
	public static RenderType mesh(String name, String texture) {
		// Unlike material(), this writes depth and culls back faces, so mesh sheets hide what lies
		// behind them.
		return RenderType.create(
				name,
				DefaultVertexFormat.NEW_ENTITY,
				VertexFormat.Mode.QUADS,
				BUFFER,
				false,
				true,
				RenderType.CompositeState.builder()
						.setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
						.setTextureState(new RenderStateShard.TextureStateShard(texture(texture), false, false))
						.setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
						.setCullState(RenderStateShard.CULL)
						.setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
						.setOverlayState(RenderStateShard.OVERLAY)
						.createCompositeState(false));
	}

	/** The render types used by the fire effects, standard and additive. */
	public static final class Materials {
		public static final RenderType GLOW = material("arcana_fire_glow", "light_orb", true);

		public static final RenderType EMBER = material("arcana_fire_ember", "explosion_shot_ember", true);

		public static final RenderType FIRE = material("arcana_fire_fire", "explosion_shot_fire", false);

		public static final RenderType FIRE_ADD = material("arcana_fire_fire_add", "explosion_shot_fire", true);

		public static final RenderType PLASMA = material("arcana_fire_plasma", "explosion_shot_plasma", true);

		public static final RenderType FLAME = material("arcana_fire_flame", "soul_flame", false);

		public static final RenderType FLAME_ADD = material("arcana_fire_flame_add", "soul_flame", true);

		public static final RenderType SEAL = material("arcana_fire_seal", "explosion_shot_circle", false);

		public static final RenderType SEAL_ADD = material("arcana_fire_seal_add", "explosion_shot_circle", true);

		public static final RenderType SEAL_INNER = material("arcana_fire_seal_inner", "explosion_shot_circle_inner", false);

		public static final RenderType SEAL_OUTER = material("arcana_fire_seal_outer", "explosion_shot_circle_outer", false);

		public static final RenderType SHEET = material("arcana_fire_sheet", "meteor_mesh", false);

		public static final RenderType SHEET_ADD = material("arcana_fire_sheet_add", "meteor_mesh", true);

		public static final RenderType MESH = mesh("arcana_fire_mesh", "explosion_shot_mesh");

		private Materials() {}
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// PALETTE
	// ═══════════════════════════════════════════════════════════════════════════

	public static final int DEEP = 0x4E1712;
	public static final int CHAR = 0x96260E;
	public static final int RED = 0xDF420F;

	public static final int ORANGE = 0xFF7316;
	public static final int AMBER = 0xFFAD2A;
	public static final int GOLD = 0xFFD369;
	public static final int PALE = 0xFFEDA7;

	public static final int HEART = 0xFFF1C2;
	public static final int HALO = 0xFF7A2A;
	public static final int TONGUE = 0xFFCF7A;
	public static final int EMBER_LIGHT = 0xFFE9A8;
	public static final int EMBER_DARK = 0xFFA54A;

	/** The plasma's rim colour. */
	public static final int PLASMA_RIM = 0xFF7A2A;
	/** The plasma's face colour. */
	public static final int PLASMA_FACE = 0xFFC060;

	public static final int FLARE = 0xFFE0A0;
	/** Pure white. */
	public static final int WHITE = 0xFFFFFF;

	/** The shades the fireball core cycles through. */
	public static final int[] CORE_SHADES = {0xFFF4C4, 0xFFDB79, 0xFFA63C, 0xFFBE4D, 0xFFDF8C};

	/** The colour the fireball core is blended toward by {@code whiteHot}. */
	public static final int WHITE_HOT = 0xFFF8E8;

	// ═══════════════════════════════════════════════════════════════════════════
	// BEAM: concentric tubes, red outside to white at the centre.
	// ═══════════════════════════════════════════════════════════════════════════

	/**
	 * One tube of a beam: its radius as a multiple of the base, its colour, and the
	 * multiplier applied to the caller's alpha.
	 */
	public record Layer(double radius, int rgb, float alpha) {}

	/** The tubes of a beam, widest first. */
	public static final List<Layer> BEAM = List.of(
			new Layer(1.8, RED, 0.12f),
			new Layer(1.0, AMBER, 0.52f),
			new Layer(0.44, HEART, 0.92f),
			new Layer(0.18, WHITE, 1.0f));

	// ═══════════════════════════════════════════════════════════════════════════
	// GEOMETRY
	// ═══════════════════════════════════════════════════════════════════════════

	private static final Vec3 UP = new Vec3(0, 1, 0);
	private static final Vec3 X = new Vec3(1, 0, 0);
	private static final Vec3 Z = new Vec3(0, 0, 1);
	private static final int BUFFER = 8192;

	/**
	 * Writes one fullbright vertex with no overlay and an upward normal.
	 */
	public static void vertex(VertexConsumer vc, Matrix4f m, double x, double y, double z,
			float u, float v, int rgb, int alpha255) {
		// Alpha is clamped here so callers may pass raw products such as 1.2 * 255 without
		// wrapping.
		vc.addVertex(m, (float) x, (float) y, (float) z)
				.setColor(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, Math.clamp(alpha255, 0, 255))
				.setUv(u, v)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(LightTexture.FULL_BRIGHT)
				.setNormal(0, 1, 0);
	}

	public static void vertex(VertexConsumer vc, Matrix4f m, Vec3 p, float u, float v, int rgb, float a01) {
		// The fraction is truncated rather than rounded, so 0.999 becomes 254.
		vertex(vc, m, p.x, p.y, p.z, u, v, rgb, (int) (a01 * 255F));
	}

	/**
	 * A quad from four corners. U spans the whole face; V selects {@code frame} of
	 * {@code frames} stacked vertically in the texture.
	 */
	public static void face(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int frame, int frames, int rgb, float alpha) {
		// frames below 1 are treated as 1 and floorMod wraps negative or oversized frames, so V
		// always stays inside 0..1.
		int count = Math.max(1, frames);
		int index = Math.floorMod(frame, count);
		
		float v0 = (float) index / count;
		float v1 = (float) (index + 1) / count;
		
		vertex(vc, m, a, 0F, v0, rgb, alpha);
		vertex(vc, m, b, 0F, v1, rgb, alpha);
		vertex(vc, m, c, 1F, v1, rgb, alpha);
		vertex(vc, m, d, 1F, v0, rgb, alpha);
	}
	
	public static void quad(VertexConsumer vc, Matrix4f m, Vec3 center, Vec3 right, Vec3 up,
			int frame, int frames, int rgb, float alpha) {
		face(vc, m, center.subtract(right).add(up), center.subtract(right).subtract(up),
			 center.add(right).subtract(up), center.add(right).add(up), frame, frames, rgb, alpha);
		
	}

	/**
	 * A camera-facing quad, rolled by {@code roll} in the view plane.
	 *
	 * <p>The V axis is selected by {@code frame / frames}; the U axis remains one
	 * quad wide.</p>
	 */
	public static void billboard(VertexConsumer vc, Matrix4f m, Vec3 center, Quaternionf camera,
								 double halfWidth, double halfHeight, double roll,
								 int frame, int frames, int rgb, float alpha) {
		Vector3f right = new Vector3f(1, 0, 0).rotate(camera);
		Vector3f up = new Vector3f(0, 1, 0).rotate(camera);
		
		double c = Math.cos(roll);
		double s = Math.sin(roll);
		
		// Both axes are turned by roll within the camera plane, keeping the billboard facing the
		// viewer while it spins.
		Vec3 r = new Vec3(
				right.x * c + up.x * s,
				right.y * c + up.y * s,
				right.z * c + up.z * s).scale(halfWidth);
		
		Vec3 u = new Vec3(
				-right.x * s + up.x * c,
				-right.y * s + up.y * c,
				-right.z * s + up.z * c).scale(halfHeight);
		
		quad(vc, m, center, r, u, frame, frames, rgb, alpha);
	}

	/**
	 * A strip between two camera-relative points, widened across the view
	 * direction, with separate widths, colours and alphas at each end.
	 */
	public static void streak(VertexConsumer vc, Matrix4f m, Vec3 from, Vec3 to,
							  double widthFrom, double widthTo,
							  int rgbFrom, float alphaFrom, int rgbTo, float alphaTo) {
		Vec3 delta = to.subtract(from);
		
		// A zero-length streak has no direction to widen across and is skipped.
		if (delta.lengthSqr() < 1.0e-10) {
			return;
		}
		
		Vec3 sideFrom = side(delta, from).scale(widthFrom);
		Vec3 sideTo = side(delta, to).scale(widthTo);
		
		// V is held in the 0.45..0.55 band, sampling only the middle of the texture across the
		// strip's length.
		vertex(vc, m, from.subtract(sideFrom), 0F, 0.45F, rgbFrom, alphaFrom);
		vertex(vc, m, to.subtract(sideTo), 0F, 0.55F, rgbTo, alphaTo);
		vertex(vc, m, to.add(sideTo), 1F, 0.55F, rgbTo, alphaTo);
		vertex(vc, m, from.add(sideFrom), 1F, 0.45F, rgbFrom, alphaFrom);
	}

	private static Vec3 side(Vec3 direction, Vec3 view) {
		Vec3 side = direction.cross(view);
		// When the strip points along the view direction the cross product vanishes, so any
		// perpendicular stands in to keep the quad from collapsing to a line.
		return side.lengthSqr() < 1.0e-10 ? perpendicular(direction) : side.normalize();
	}
	
	/**
	 * A warped sphere shaded from {@link #CORE_SHADES}, with the default resolution
	 * and warp.
	 */
	public static void fireball(VertexConsumer vc, Matrix4f m, Vec3 center, Vec3 scale, double clock, float alpha, int frame) {
		fireball(vc, m, center, scale, clock, alpha, frame, 6, 12, 0.045, 0.0F);
	}

	/**
	 * @param whiteHot how far the core is blended toward {@link #WHITE_HOT}, 0..1.
	 */
	public static void fireball(VertexConsumer vc, Matrix4f m, Vec3 center, Vec3 scale, double clock,
								float alpha, int frame, int lat, int lon, double warp, float whiteHot) {
		if (lat < 1 || lon < 1) {
			return;
		}
		
		for (int y = 0; y < lat; y++) {
			for (int x = 0; x < lon; x++) {
				Vec3 a = sphere(center, scale, y, x, lat, lon, clock, warp);
				Vec3 b = sphere(center, scale, y + 1, x, lat, lon, clock, warp);
				Vec3 c = sphere(center, scale, y + 1, x + 1, lat, lon, clock, warp);
				Vec3 d = sphere(center, scale, y, x + 1, lat, lon, clock, warp);
				
				// The index cycles through the five shades, and the row step of 3 staggers them so
				// neighbouring rows do not line up.
				int shade = CORE_SHADES[(x + y * 3) % 5];
				int rgb = whiteHot <= 0 ? shade : lerp(shade, WHITE_HOT, whiteHot);
				
				// Each row is offset by one frame of the eight-frame strip.
				face(vc, m, a, d, c, b, Math.floorMod(frame + y, 8), 8, rgb, alpha);
			}
		}
	}

	/**
	 * A warped sphere in one colour, with each face slightly tinted.
	 */
	public static void ellipsoid(VertexConsumer vc, Matrix4f m, Vec3 center, Vec3 scale, double clock,
								 float alpha, int rgb, int lat, int lon, double warp) {
		if (lat < 1 || lon < 1 || alpha <= 0) {
			return;
		}
		
		for (int y = 0; y < lat; y++) {
			for (int x = 0; x < lon; x++) {
				Vec3 a = sphere(center, scale, y, x, lat, lon, clock, warp);
				Vec3 b = sphere(center, scale, y + 1, x, lat, lon, clock, warp);
				Vec3 c = sphere(center, scale, y + 1, x + 1, lat, lon, clock, warp);
				Vec3 d = sphere(center, scale, y, x + 1, lat, lon, clock, warp);
				
				// The wave keeps the tint between 0.56 and 1.0 of the colour.
				double wave = 0.78 + 0.22 * Math.cos((x + y * 3.0) * 1.7);
				face(vc, m, a, d, c, b, 0, 1, tint(rgb, wave), alpha);
			}
		}
	}

	/** A point on the sphere, pushed in and out by a travelling wave. */
	private static Vec3 sphere(Vec3 center, Vec3 scale, int y, int x, int lat, int lon,
										  double clock, double amplitude) {
		double polar = Math.PI * y / lat;
		double azimuth = Math.PI * 2 * x / lon;
		// The sin(polar) factor is zero at both poles, so the poles do not move and the quads
		// meeting there stay closed.
		double wave = 1 + amplitude * Math.sin(azimuth * 3 + polar * 4 + clock * 0.37) * Math.sin(polar);
		
		return center.add(
				Math.sin(polar) * Math.cos(azimuth) * scale.x * wave,
				Math.cos(polar) * scale.y * wave,
				Math.sin(polar) * Math.sin(azimuth) * scale.z * wave);
	}
	
	/**
	 * A swelling sphere with scrolling UVs. Faces seen edge-on from the camera are
	 * more opaque and take the rim colour; the rest take the face colour.
	 */
	public static void plasma(VertexConsumer vc, Matrix4f m, Vec3 center, double radius, double clock, float alpha) {
		plasma(vc, m, center, radius, clock, alpha, 8, 16, HALO, PLASMA_FACE);
	}

	public static void plasma(VertexConsumer vc, Matrix4f m, Vec3 center, double radius, double clock, float alpha,
							  int lat, int lon, int rim, int face) {
		if (lat < 1 || lon < 1) {
			return;
		}
		
		for (int y = 0; y < lat; y++) {
			for (int x = 0; x < lon; x++) {
				plasmaVertex(vc, m, center, radius, clock, alpha, y, x, lat, lon, rim, face);
				plasmaVertex(vc, m, center, radius, clock, alpha, y + 1, x, lat, lon, rim, face);
				plasmaVertex(vc, m, center, radius, clock, alpha, y + 1, x + 1, lat, lon, rim, face);
				plasmaVertex(vc, m, center, radius, clock, alpha, y, x + 1, lat, lon, rim, face);
			}
		}
	}
	
	private static void plasmaVertex(VertexConsumer vc, Matrix4f m, Vec3 center, double radius, double clock, float alpha,
			int y, int x, int lat, int lon, int rim, int face) {
		
		double polar = Math.PI * y / lat;
		// The azimuth drifts with the clock, so the whole surface rotates slowly as well as
		// swelling.
		double azimuth = Math.PI * 2 * x / lon + clock * 0.02;
		double wave = 1 + 0.06 * Math.sin(azimuth * 3 + polar * 5 + clock * 0.5) * Math.sin(polar);
		
		Vec3 n = new Vec3(Math.sin(polar) * Math.cos(azimuth), Math.cos(polar), Math.sin(polar) * Math.sin(azimuth));
		Vec3 p = center.add(n.scale(radius * wave));
		
		// This dot product is between the outward normal and the direction from the world origin
		// to the vertex, so the rim falloff assumes positions are camera-relative with the camera
		// at the origin.
		double facing = Math.abs(n.dot(p.normalize()));
		double rimness = Math.pow(1 - facing, 1.4);
		
		// Alpha runs from 70 at a face-on vertex to 240 at the rim, scaled by 0.35..1.0 from the
		// caller's alpha; e.g. rimness 0.5 and alpha 1 gives 155. vertex clamps the result to
		// 0..255.
		int shade = (int) ((70 + 170 * rimness) * (0.35 + 0.65 * alpha));
		
		float u = (float) ((double) x / lon * 2 + clock * 0.025);
		float v = (float) ((double) y / lat - clock * 0.045);
		
		// The colour switches abruptly at rimness 0.5 rather than blending.
		vertex(vc, m, p.x, p.y, p.z, u, v, rimness > 0.5 ? rim : face, shade);
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// SHAPES
	// ═══════════════════════════════════════════════════════════════════════════

	/**
	 * A spinning box of half-size {@code size}, each side shaded differently.
	 */
	public static void chunk(VertexConsumer vc, Matrix4f m, Vec3 center, double size, double spin, int rgb, float alpha) {
		double c = Math.cos(spin) * size, s = Math.sin(spin) * size;
		
		Vec3 r = new Vec3(c, s * 0.4, s);
		Vec3 u = new Vec3(-s * 0.4, size, c * 0.15);
		// f is rebuilt perpendicular to r and u at length size, so the box keeps its depth while r
		// and u tilt with the spin.
		Vec3 f = r.cross(u).normalize().scale(size);
		
		Vec3 a = center.subtract(r).subtract(u).subtract(f);
		Vec3 b = center.add(r).subtract(u).subtract(f);
		Vec3 cc = center.add(r).add(u).subtract(f);
		Vec3 d = center.subtract(r).add(u).subtract(f);
		
		Vec3 e = center.subtract(r).subtract(u).add(f);
		Vec3 g = center.add(r).subtract(u).add(f);
		Vec3 h = center.add(r).add(u).add(f);
		Vec3 j = center.subtract(r).add(u).add(f);
		
		// Each side gets its own shade so the box reads as solid.
		face(vc, m, a, b, cc, d, 0, 1, tint(rgb, 0.65), alpha);
		face(vc, m, e, j, h, g, 0, 1, rgb, alpha);
		face(vc, m, a, e, g, b, 0, 1, tint(rgb, 0.52), alpha);
		face(vc, m, d, cc, h, j, 0, 1, tint(rgb, 1.25), alpha);
		face(vc, m, a, d, j, e, 0, 1, tint(rgb, 0.80), alpha);
		face(vc, m, b, g, h, cc, 0, 1, tint(rgb, 0.95), alpha);
	}

	/** A flat ring in the plane of {@code right} and {@code up}, with a raised lip. */
	public static void ring(VertexConsumer vc, Matrix4f m, Vec3 center, Vec3 right, Vec3 up,
			double radius, double thickness, double spin, int rgb, float alpha) {
		int sides = 32;
		Vec3 normal = right.cross(up).normalize();
		
		for (int i = 0; i < sides; i++) {
			double a0 = Math.PI * 2 * i / sides + spin;
			double a1 = Math.PI * 2 * (i + 1) / sides + spin;
			
			Vec3 ra = right.scale(Math.cos(a0)).add(up.scale(Math.sin(a0)));
			Vec3 rb = right.scale(Math.cos(a1)).add(up.scale(Math.sin(a1)));
			
			Vec3 ai = center.add(ra.scale(radius - thickness));
			Vec3 ao = center.add(ra.scale(radius + thickness));
			Vec3 bi = center.add(rb.scale(radius - thickness));
			Vec3 bo = center.add(rb.scale(radius + thickness));
			
			face(vc, m, ai, ao, bo, bi, 0, 1, rgb, alpha);
			
			// The lip along the outer edge, fainter.
			Vec3 h = normal.scale(thickness * 0.8);
			face(vc, m, ao, ao.add(h), bo.add(h), bo, 0, 1, rgb, alpha * 0.65F);
		}
	}

	/**
	 * A ring around {@code normal}, drawn over {@code portion} (0..1) of the circle.
	 */
	public static void band(VertexConsumer vc, Matrix4f m, Vec3 center, Vec3 normal,
			double radius, double width, double spin, int rgb, float alpha, int segments, double portion) {
		if (segments < 1) {
			return;
		}
		
		Vec3[] basis = basis(normal);
		
		double part = Math.clamp(portion, 0, 1);
		// A portion of zero, or any value clamped to zero, draws nothing.
		int count = (int) Math.ceil(segments * part);
		
		for (int i = 0; i < count; i++) {
			double a0 = spin + Math.PI * 2 * i / segments;
			// The last segment stops at the exact portion, so a partial band ends mid-segment
			// instead of rounding up to a whole one. With 32 segments and portion 0.3, count is 10
			// and the tenth face ends at 9.6.
			double a1 = spin + Math.PI * 2 * Math.min(i + 1, segments * part) / segments;
			
			Vec3 r0 = around(basis, a0);
			Vec3 r1 = around(basis, a1);
			
			face(vc, m, center.add(r0.scale(radius - width)), center.add(r0.scale(radius + width)),
					center.add(r1.scale(radius + width)), center.add(r1.scale(radius - width)), 0, 1, rgb, alpha);
		}
	}

	/**
	 * A filled circle around {@code normal}, as one quad per segment with the
	 * centre repeated, fading from the centre colour to the edge colour.
	 */
	public static void disc(VertexConsumer vc, Matrix4f m, Vec3 center, Vec3 normal, double radius, int segments,
									   int centerRgb, float centerAlpha, int edgeRgb, float edgeAlpha) {
		// The negated comparison also rejects a NaN radius.
		if (segments < 3 || !(radius > 0)) {
			return;
		}
		
		Vec3[] basis = basis(normal);
		
		for (int i = 0; i < segments; i++) {
			double a0 = Math.PI * 2 * i / segments;
			double a1 = Math.PI * 2 * (i + 1) / segments;
			
			Vec3 r0 = around(basis, a0).scale(radius);
			Vec3 r1 = around(basis, a1).scale(radius);
			
			Vec3 e0 = center.add(r0);
			Vec3 e1 = center.add(r1);
			
			// The centre is emitted twice so each wedge still fits the QUADS mode as a degenerate
			// quad.
			vertex(vc, m, center, 0.5F, 0.5F, centerRgb, centerAlpha);
			vertex(vc, m, e0, (float) (0.5 + 0.5 * Math.cos(a0)), (float) (0.5 + 0.5 * Math.sin(a0)), edgeRgb, edgeAlpha);
			vertex(vc, m, e1, (float) (0.5 + 0.5 * Math.cos(a1)), (float) (0.5 + 0.5 * Math.sin(a1)), edgeRgb, edgeAlpha);
			vertex(vc, m, center, 0.5F, 0.5F, centerRgb, centerAlpha);
		}
	}

	/**
	 * A six-sided tube between two points, with alternate faces dimmed.
	 */
	public static void tube(VertexConsumer vc, Matrix4f m, Vec3 from, Vec3 to, double radius,
			double spin, int rgb, float alpha) {
		
		Vec3 w = to.subtract(from);
		if (w.lengthSqr() < 1.0e-8) {
			return;
		}
		
		w = w.normalize();
		
		// Near-vertical axes cross with X instead of UP, since crossing a vector with itself gives
		// zero and normalising that would fail.
		Vec3 u = w.cross(Math.abs(w.y) > 0.95 ? X : UP).normalize();
		Vec3 v = w.cross(u).normalize();
		
		for (int i = 0; i < 6; i++) {
			double a0 = spin + Math.PI * i / 3;
			double a1 = a0 + Math.PI / 3;
			
			Vec3 p0 = u.scale(Math.cos(a0) * radius).add(v.scale(Math.sin(a0) * radius));
			Vec3 p1 = u.scale(Math.cos(a1) * radius).add(v.scale(Math.sin(a1) * radius));
			
			face(vc, m, from.add(p0), to.add(p0), to.add(p1), from.add(p1),
					0, 1, rgb, alpha * (i % 2 == 0 ? 1.0F : 0.7F));
		}
	}
	
	/**
	 * A tube of {@code sides} faces with U wrapped around it and V running from
	 * {@code v0} at {@code from} to {@code v1} at {@code to}.
	 */
	public static void tube(VertexConsumer vc, Matrix4f m, Vec3 from, Vec3 to, double radius,
			double spin, int rgb, float alpha,
			int sides, float v0, float v1) {
		if (sides < 3) {
			return;
		}
		
		Vec3 w = to.subtract(from);
		if (w.lengthSqr() < 1.0e-8) {
			return;
		}
		w = w.normalize();
		
		Vec3 u = w.cross(Math.abs(w.y) > 0.95 ? X : UP).normalize();
		Vec3 v = w.cross(u).normalize();
		
		for (int i = 0; i < sides; i++) {
			double a0 = spin + Math.PI * 2 * i / sides;
			double a1 = a0 + Math.PI * 2 / sides;
			
			Vec3 p0 = u.scale(Math.cos(a0) * radius).add(v.scale(Math.sin(a0) * radius));
			Vec3 p1 = u.scale(Math.cos(a1) * radius).add(v.scale(Math.sin(a1) * radius));
			
			float u0 = (float) i / sides;
			float u1 = (float) (i + 1) / sides;
			
			vertex(vc, m, from.add(p0), u0, v0, rgb, alpha);
			vertex(vc, m, to.add(p0), u0, v1, rgb, alpha);
			vertex(vc, m, to.add(p1), u1, v1, rgb, alpha);
			vertex(vc, m, from.add(p1), u1, v0, rgb, alpha);
		}
	}

	/**
	 * The {@link #BEAM} layers, drawn as nested tubes.
	 */
	public static void beam(VertexConsumer vc, Matrix4f m, Vec3 from, Vec3 to, double baseRadius, double spin, float alpha) {
		for (Layer l : BEAM) {
			// Layers are drawn widest first, so with colour-only writes the inner tubes blend over
			// the outer ones.
			tube(vc, m, from, to, baseRadius * l.radius(), spin, l.rgb(), alpha * l.alpha());
		}
	}

	/**
	 * A flat strip between two points, widened horizontally.
	 */
	public static void line(VertexConsumer vc, Matrix4f m, Vec3 from, Vec3 to, double width, int rgb, float alpha) {
		Vec3 w = to.subtract(from);
		if (w.lengthSqr() < 1.0e-8) {
			return;
		}
		
		Vec3 u = w.cross(UP).normalize().scale(width);
		// Only an exactly vertical line lands here, since any horizontal component gives a
		// non-zero cross product.
		if (u.lengthSqr() < 1.0e-8) {
			// A vertical line has no horizontal side; widen it along X instead.
			u = new Vec3(width, 0, 0);
		}
		
		face(vc, m, from.subtract(u), to.subtract(u), to.add(u), from.add(u), 0, 1, rgb, alpha);
	}

	/**
	 * A flat strip along {@code right} whose two ends have separate half-widths.
	 */
	public static void ribbon(VertexConsumer vc, Matrix4f m,
			Vec3 from, Vec3 to, Vec3 right,
			double rFrom, double rTo,
			int rgb, float alpha, int frame, int frames) {
		face(vc, m, from.subtract(right.scale(rFrom)), to.subtract(right.scale(rTo)),
				to.add(right.scale(rTo)), from.add(right.scale(rFrom)),
				frame, frames, rgb, alpha);
	}

	/**
	 * A flame tongue: a tapered, twisting surface around {@code axis}.
	 *
	 * @param lick   how much each side's height varies over time, relative.
	 * @param wobble how far the surface ripples in and out, in blocks.
	 * @param flare  blend from a column profile (0) to a widening bowl (1).
	 */
	public static void flame(VertexConsumer vc, Matrix4f m, Vec3 base, Vec3 axis, double clock, double radius, double height, int sides, int rows, double spin, double lick, double wobble, int frame, int rgb, int alpha, double flare) {
		// The loops below close the flame as the last side reaches a full turn.
		if (radius <= 0.0D || height <= 0.0D || alpha <= 0 || sides < 1 || rows < 1 || axis == null || axis.lengthSqr() < 1.0E-12D) return;

		Vec3 a = axis.normalize();

		// Only an exactly upward axis takes the fixed X/Z basis and the direct formula in
		// flameVertex; any other axis, including straight down, goes through the general basis.
		boolean up = a.x == 0.0D && a.z == 0.0D && a.y > 0.0D;

		Vec3 b = up ? X : perpendicular(a);

		Vec3 c = up ? Z : a.cross(b);

		for (int side = 0; side < sides; side++) {
			for (int row = 0; row < rows; row++) {
				flameVertex(vc, m, base, a, b, c, up, clock, radius, height, sides, rows, spin, lick, wobble, side, row, frame, rgb, alpha, flare);
				flameVertex(vc, m, base, a, b, c, up, clock, radius, height, sides, rows, spin, lick, wobble, side + 1, row, frame, rgb, alpha, flare);
				flameVertex(vc, m, base, a, b, c, up, clock, radius, height, sides, rows, spin, lick, wobble, side + 1, row + 1, frame, rgb, alpha, flare);
				flameVertex(vc, m, base, a, b, c, up, clock, radius, height, sides, rows, spin, lick, wobble, side, row + 1, frame, rgb, alpha, flare);
			}
		}
	}

	/** {@link #flame} around the vertical axis with the default wobble. */
	public static void flame(VertexConsumer vc, Matrix4f m, Vec3 base, double clock, double radius, double height, int sides, int rows, double spin, double lick, int frame, int rgb, int alpha, double flare) {
		flame(vc, m, base, UP, clock, radius, height, sides, rows, spin, lick, 0.035, frame, rgb, alpha, flare);
	}

	/** One corner of a flame surface, either upright or on the {@code b}/{@code c} basis. */
	private static void flameVertex(VertexConsumer vc, Matrix4f m, Vec3 base, Vec3 axis, Vec3 b, Vec3 c, boolean up, double clock, double radius, double height, int sides, int rows, double spin, double lick, double wobble, int side, int row, int frame, int rgb, int alpha, double flare) {
		// side runs to sides inclusive, so the seam vertex reuses index 0 for the lick and twist
		// terms while theta and u still advance a full turn, keeping the surface closed.
		int index = side % sides;
		double t = (double) row / (double) rows;
		
		double theta =
				Math.PI * 2 * side / sides
				+ spin
				+ t * t * 0.35 * Math.sin(clock * 0.11 + index);
		
		double tip =
				1
				+ lick * Math.sin(index * 2.4 + clock * 0.35);
		
		double column = 0.6 + 0.55 * Math.sin(t * Math.PI * 0.9) - 0.20 * t;
		double bowl = 0.45 + 1.25 * t;
		// flare outside 0..1 is not clamped and extrapolates past the column or bowl profile.
		double shape = (1 - flare) * column + flare * bowl;
		
		double r = radius * shape + Math.sin(theta * 3 + clock * 0.2 + t * 6) * wobble;
		
		// The root fades in over the lowest 15% of the height.
		int shaded = (int) (alpha * (t < 0.15 ? 0.45 + t / 0.15 * 0.55 : 1));
		// Selects one of ten frames stacked vertically; t = 0 maps to the bottom of the frame and
		// t = 1 to its top, with 0.0008 of inset at each edge so filtering does not bleed from
		// neighbouring frames. Frame 3, t = 0 gives v = (3 + 0.0008 + 0.9984) / 10 = 0.39992.
		float v = (Math.floorMod(frame, 10) + 0.0008F + (float) (1 - t) * 0.9984F) / 10;
		float u = (float) side / sides;
		
		if (up) {
			vertex(vc, m, base.x + Math.cos(theta) * r, base.y + 0.02 + t * height * tip, base.z + Math.sin(theta) * r, u, v, rgb, shaded);
		} else {
			double acrossX = Math.cos(theta) * r;
			double acrossZ = Math.sin(theta) * r;
			double along = 0.02 + t * height * tip;
			
			vertex(vc, m,
					base.x + b.x * acrossX + axis.x * along + c.x * acrossZ,
					base.y + b.y * acrossX + axis.y * along + c.y * acrossZ,
					base.z + b.z * acrossX + axis.z * along + c.z * acrossZ,
					u, v, rgb, shaded);
		}
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// COLOUR
	// ═══════════════════════════════════════════════════════════════════════════

	public static int tint(int rgb, double scale) {
		// Each channel is clamped separately, so a scale above 1 saturates per channel instead of
		// spilling into the next.
		return Math.clamp((int) ((rgb >> 16 & 0xFF) * scale), 0, 255) << 16
				| Math.clamp((int) ((rgb >> 8 & 0xFF) * scale), 0, 255) << 8
				| Math.clamp((int) ((rgb & 0xFF) * scale), 0, 255);
	}

	public static int lerp(int a, int b, double t) {
		// A non-finite t falls back to colour a.
		double v = Double.isFinite(t) ? Math.clamp(t, 0, 1) : 0;
		int r = (int) Math.round((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * v);
		int g = (int) Math.round((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * v);
		int bl = (int) Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * v);
		return r << 16 | g << 8 | bl;
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// VECTORS
	// ═══════════════════════════════════════════════════════════════════════════

	public static Vec3 perpendicular(Vec3 v) {
		// The same switch at |y| > 0.95 keeps the cross product away from zero; the input is
		// assumed non-zero.
		return v.cross(Math.abs(v.y) > 0.95 ? X : UP).normalize();
	}

	/** Two axes spanning the plane around {@code normal}; straight up uses X and Z. */
	private static Vec3[] basis(Vec3 normal) {
		// A null or zero normal falls back to straight up instead of normalising zero.
		Vec3 n = normal == null || normal.lengthSqr() < 1.0e-12 ? UP : normal.normalize();
		
		// The straight-up case returns fixed axes so a flat circle's angle 0 lies along +X.
		if (n.x == 0 && n.z == 0 && n.y > 0) {
			return new Vec3[] { X, Z };
		}
		
		Vec3 u = perpendicular(n);
		return new Vec3[] { u, n.cross(u) };
	}

	private static Vec3 around(Vec3[] basis, double angle) {
		return basis[0].scale(Math.cos(angle)).add(basis[1].scale(Math.sin(angle)));
	}

	// ═══════════════════════════════════════════════════════════════════════════
	// RENDERER SCAFFOLDING
	// ═══════════════════════════════════════════════════════════════════════════

	/**
	 * Runs {@code scene} with the fog pushed out to 2048..4096 and, when the
	 * projection is a recognised perspective, the far plane moved to 2048.
	 *
	 * <p>An unrecognised projection is left as it is. The fog and projection are
	 * always restored afterwards.</p>
	 */
	public static void farPlane(Runnable scene) {
		float fogStart = RenderSystem.getShaderFogStart();
		float fogEnd = RenderSystem.getShaderFogEnd();
		// The projection is copied because the live matrix may be replaced below; the finally
		// block restores this copy together with the vertex sorting read alongside it.
		Matrix4f original = new Matrix4f(RenderSystem.getProjectionMatrix());
		VertexSorting sorting = RenderSystem.getVertexSorting();
		
		try {
			RenderSystem.setShaderFogStart(2048);
			RenderSystem.setShaderFogEnd(4096);
			
			// For a standard perspective the near plane is `m32 / (m22 - 1)` and the
			// far plane is `m32 / (m22 + 1)`.
			double near = original.m32() / (original.m22() - 1);
			double far = original.m32() / (original.m22() + 1);
			
			// Only a perspective matrix with m23 = -1, a near plane in (0, 10) and a far plane
			// under 2048 is treated as a frustum; anything else, such as an orthographic
			// projection, keeps its matrix and only the fog changes.
			boolean frustum = near > 0 && near < 10 && far > 0 && far < 2048 && Math.abs(original.m23() + 1) < 0.01;
			
			if (frustum) {
				// Rebuilds m22 and m32 for the same near plane and a far plane of 2048, leaving
				// field of view and aspect untouched. With near 0.05: m22 = -(2048.05 / 2047.95),
				// about -1.0000488, and m32 = -4096 * 0.05 / 2047.95, about -0.1000.
				Matrix4f reach = new Matrix4f(original)
						.m22((float) (-(2048 + near) / (2048 - near)))
						.m32((float) (-4096 * near / (2048 - near)));
				RenderSystem.setProjectionMatrix(reach, sorting);
			}
			
			scene.run();
		} finally {
			RenderSystem.setProjectionMatrix(original, sorting);
			RenderSystem.setShaderFogStart(fogStart);
			RenderSystem.setShaderFogEnd(fogEnd);
		}
	}
}
