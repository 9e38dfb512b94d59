package dev.arcana.magic.rebirth.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The geometry kit of the Rebirth ceremony: cached render materials for the
 * ceremony's textures, the star drawn from camera-facing billboards and rays,
 * and the quad helpers (billboards, light columns, horizontal rings) plus the
 * colour and easing helpers used alongside them.
 *
 * <p>Art names are checked against the loaded resources before they become
 * render materials; a missing texture falls back to a default one.
 */
public final class RebirthGeometry {
	/** The round light sprite. */
	public static final String ORB = "light_orb";
	/** The star glyph texture. */
	public static final String GLYPH = "glyph_star";
	/** The rune atlas. */
	public static final String RUNES = "buff_runes";
	/** The soul-mote atlas. */
	public static final String MOTE = "soul_mote";
	/** The radial sigil texture. */
	public static final String SEAL = "sigil";
	/** How many frames the rune atlas animates through. */
	public static final int RUNE_FRAMES = 8;
	/** How many frames the soul-mote atlas animates through. */
	public static final int MOTE_FRAMES = 4;

	/** The pillar texture, or the beam texture when it is missing. */
	public static String pillar() {
		return art("rebirth_pillar", "shield_beam");
	}

	/** The ring texture, or the default ring when it is missing. */
	public static String ring() {
		return art("rebirth_ring", "ring");
	}

	/** The plate texture, or the sigil when it is missing. */
	public static String plate() {
		return art("rebirth_plate", "sigil");
	}
	/** The shard texture, or the buff shard when it is missing. */
	public static String shard() {
		return art("rebirth_shard", "buff_shard");
	}
	/** The halo texture, or the default ring when it is missing. */
	public static String halo() {
		return art("rebirth_halo", "ring");
	}
	/** The star texture, or the light orb when it is missing. */
	public static String star() {
		return art("rebirth_star", "light_orb");
	}

	private static final Map<String, RenderType> MATERIALS = new HashMap<>();
	private static final Map<String, String> RESOLVED = new HashMap<>();

	private RebirthGeometry() {}

	/** The translucent emissive material for a texture, cached per name. */
	public static RenderType material(String name) {
		return MATERIALS.computeIfAbsent(name, key ->
				RenderType.entityTranslucentEmissive(texture(key), false));
	}

	/** The additive, colour-only, unculled emissive material for a texture,
	 *  cached per name. */
	public static RenderType glow(String name) {
		// The "+" prefix keeps glow materials apart from the plain material of the same texture in
		// the shared cache; both are flushed and cleared together.
		return MATERIALS.computeIfAbsent("+" + name, key -> RenderType.create(
				"arcana_rebirth_glow_" + name, DefaultVertexFormat.NEW_ENTITY,
				VertexFormat.Mode.QUADS, 2048, false, true,
				RenderType.CompositeState.builder()
						.setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
						.setTextureState(new RenderStateShard.TextureStateShard(texture(name), true, false))
						.setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
						.setCullState(RenderStateShard.NO_CULL)
						.setWriteMaskState(RenderStateShard.COLOR_WRITE)
						.setOverlayState(RenderStateShard.OVERLAY)
						.createCompositeState(false)));
	}

	private static ResourceLocation texture(String name) {
		return ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/" + name + ".png");
	}

	/** Ends the batch of every cached material. */
	public static void flush(MultiBufferSource.BufferSource buffers) {
		// Copies the values first, since ending a batch may call back into material creation and
		// modify the map during iteration.
		for (final RenderType material : List.copyOf(MATERIALS.values()))
			buffers.endBatch(material);
	}

	/** The texture name an art name resolves to: itself when its PNG is in
	 *  the active packs, else the fallback. */
	public static String art(String preferred, String fallback) {
		// The answer is cached per preferred name, including a fallback taken while resources were
		// unavailable; only reloaded() lets it be checked again.
		return RESOLVED.computeIfAbsent(preferred, name -> {
			try {
				return Minecraft.getInstance().getResourceManager()
						.getResource(texture(name)).isPresent() ? name : fallback;
			} catch (final RuntimeException unavailable) {
				return fallback;  // resources not available yet
			}
		});
	}

	/** After a resource reload: forget resolved names and cached materials so
	 *  the next frame resolves and creates them again. */
	public static void reloaded() {
		// Both caches must clear together: a material built from a stale resolved name would keep
		// the old texture.
		RESOLVED.clear();
		MATERIALS.clear();
	}

	/// Draws the star: core billboards, two counter-rolling rings and a fan of
	/// rays, each layer in its own batch.
	public static void star(final MultiBufferSource.BufferSource B, final Matrix4f P, final Quaternionf BB,
							final double X, final double Y, final double Z, final double R,
							final double B0, final double SPIN, final int core, final int ray,
							final float A, final boolean GATHER) {
		// Near-zero alpha or radius draws nothing and opens no batches.
		if (A <= 0.004F || R <= 0.0) return;
		final double bloom = Math.clamp(B0, 0.0, 1.0);
		// The core grows with the bloom, and is fixed while dark.
		final double core2 = R * (GATHER ? 0.62 : 0.34 + 0.30 * bloom);

		// A dark star gets an almost black disc behind its light.
		if (GATHER) {
			final VertexConsumer hard = B.getBuffer(material(ORB));
			billboard(hard, P, BB, X, Y, Z, core2, 0x050308, A);
			// Ends the opaque-ish disc batch before the additive layers open, so it sits
			// underneath them.
			B.endBatch(material(ORB));
		}

		// Core and its halo (bright star only), then the outer ray sheet.
		final VertexConsumer ball = B.getBuffer(glow(star()));
		if (!GATHER) {
			// Pulses the core by up to 12% at twice the spin rate.
			billboard(ball, P, BB, X, Y, Z, core2 * (1.0 + 0.12 * Math.sin(SPIN * 2.0)), core, A);
			billboard(ball, P, BB, X, Y, Z, core2 * 2.1, core, A * 0.38F);
		}
		billboard(ball, P, BB, X, Y, Z, R * (0.90 + 0.10 * bloom), ray, A * (GATHER ? 0.85F : 0.55F));
		B.endBatch(glow(star()));

		// Two rings rolling in opposite directions; the outer one widens with the bloom.
		final VertexConsumer rng = B.getBuffer(glow(ring()));
		for (int e = 0; e < 2; e++) {
			// The second ring turns the other way at 60% of the spin speed.
			final double roll = SPIN * (e == 0 ? 1.0 : -0.60);
			final double reach = R * (e == 0 ? 1.0 : 1.34 + 0.20 * bloom);
			// Ring alpha never drops below 35% of its base, even with no bloom.
			rolled(rng, P, BB, X, Y, Z, reach, roll, ray, A * (e == 0 ? 0.80F : 0.40F) * (float) (0.35 + 0.65 * bloom));
		}
		B.endBatch(glow(ring()));

		// Twelve rays, every third one longer, plus a cross in the core colour.
		final VertexConsumer src = B.getBuffer(glow(ORB));
		final int N = 12;
		for (int r = 0; r < N; r++) {
			// Example: with N = 12 the rays sit 30 degrees apart, rotated as a whole by SPIN.
			final double a = SPIN + r * Mth.PI * 2.0F / N;
			// Rays 0, 3, 6 and 9 reach 2.8R, the rest 1.7R, before bloom and flicker; at zero
			// bloom they keep 20% of that length.
			final double len = R * (r % 3 == 0 ? 2.8 : 1.7) * (0.20 + 0.80 * bloom)
					* (0.85 + 0.30 * Math.sin(SPIN * 3.0 + r));
			ray(src, P, BB, X, Y, Z, a, len, R * 0.12, ray, A * 0.55F);
		}
		// At zero bloom the cross has zero length and ray() skips it.
		ray(src, P, BB, X, Y, Z, 0.0, R * 4.2 * bloom, R * 0.10, core, A * 0.5F);
		ray(src, P, BB, X, Y, Z, Math.PI / 2.0, R * 4.2 * bloom, R * 0.10, core, A * 0.5F);
		B.endBatch(glow(ORB));
	}

	/**
	 * One camera-facing sprite frame — a quad rolled by {@code ROLL} and picked
	 * from cell {@code INDEX} of a {@code FRAMES}-wide animation strip by its UV.
	 */
	public static void frame(final VertexConsumer C, final Matrix4f P, final Quaternionf B,
						  final double X, final double Y, final double Z, final double H,
						  final double ROLL, final int INDEX, final int FRAMES,
						  final int RGB, final float A) {
		if (A <= 0.004F || H <= 0.0) return;
		// H is the half-size, so the quad spans 2H per side; the roll is applied before the camera
		// rotation so it stays in the screen plane.
		final float cs = (float) (Math.cos(ROLL) * H), sn = (float) (Math.sin(ROLL) * H);
		final Vector3f right = new Vector3f(cs, sn, 0.0F).rotate(B);
		final Vector3f up = new Vector3f(-sn, cs, 0.0F).rotate(B);
		// floorMod keeps a negative or overflowing index inside the strip, and max(1, …) guards
		// against zero frames. Example: INDEX 9 of 8 frames picks cell 1, u from 0.125 to 0.25.
		final float u0 = (float) Math.floorMod(INDEX, Math.max(1, FRAMES))
				/ Math.max(1, FRAMES);
		final float u1 = u0 + 1.0F / Math.max(1, FRAMES);
		// Bottom vertices use V = 1, so the texture is not upside down on screen.
		vertex(C, P, X - right.x - up.x, Y - right.y - up.y, Z - right.z - up.z, u0, 1.0F, RGB, A);
		vertex(C, P, X + right.x - up.x, Y + right.y - up.y, Z + right.z - up.z, u1, 1.0F, RGB, A);
		vertex(C, P, X + right.x + up.x, Y + right.y + up.y, Z + right.z + up.z, u1, 0.0F, RGB, A);
		vertex(C, P, X - right.x + up.x, Y - right.y + up.y, Z - right.z + up.z, u0, 0.0F, RGB, A);
	}

	/** A full-texture camera-facing quad. */
	public static void billboard(final VertexConsumer C, final Matrix4f P, final Quaternionf B,
						  final double X, final double Y, final double Z, final double H,
						  final int RGB, final float A) {
		frame(C, P, B, X, Y, Z, H, 0.0, 0, 1, RGB, A);
	}

	/** A full-texture camera-facing quad rolled in-plane by an angle. */
	public static void rolled(final VertexConsumer C, final Matrix4f P, final Quaternionf B,
						  final double X, final double Y, final double Z, final double H,
						  final double ANGLE, final int RGB, final float A) {
		frame(C, P, B, X, Y, Z, H, ANGLE, 0, 1, RGB, A);
	}

	/** A narrow ray from the centre at an angle in the rotated plane. Its
	 *  outer vertices fade to 15% alpha. */
	public static void ray(final VertexConsumer C, final Matrix4f P, final Quaternionf B,
					   final double X, final double Y, final double Z, final double ANGLE,
					   final double LEN, final double WIDTH, final int RGB, final float A) {
		if (A <= 0.004F || LEN <= 0.0) return;
		// The length runs from the centre outward only; the width is split evenly on both sides of
		// the axis.
		final float ax = (float) (Math.cos(ANGLE) * LEN), ay = (float) (Math.sin(ANGLE) * LEN);
		final float wx = (float) (-Math.sin(ANGLE) * WIDTH), wy = (float) (Math.cos(ANGLE) * WIDTH);
		final Vector3f along = new Vector3f(ax, ay, 0.0F).rotate(B);
		final Vector3f across = new Vector3f(wx, wy, 0.0F).rotate(B);
		vertex(C, P, X - across.x, Y - across.y, Z - across.z, 0.0F, 1.0F, RGB, A);
		vertex(C, P, X + along.x - across.x, Y + along.y - across.y, Z + along.z - across.z, 1.0F, 1.0F, RGB, A * 0.15F);
		vertex(C, P, X + along.x + across.x, Y + along.y + across.y, Z + along.z + across.z, 1.0F, 0.0F, RGB, A * 0.15F);
		vertex(C, P, X + across.x, Y + across.y, Z + across.z, 0.0F, 0.0F, RGB, A);
	}

	/** A horizontal square quad, rotated about the vertical axis by an angle. */
	public static void flat(final VertexConsumer C, final Matrix4f P, final double X, final double Y,
					 final double Z, final double H, final double ROLL, final int RGB, final float A) {
		if (A <= 0.004F || H <= 0.0) return;
		// H is the half-size; the corners are the square's corners rotated about the vertical
		// axis.
		final double cs = Math.cos(ROLL) * H, ss = Math.sin(ROLL) * H;
		vertex(C, P, X - cs + ss, Y, Z - ss - cs, 0.0F, 0.0F, RGB, A);
		vertex(C, P, X + cs + ss, Y, Z + ss - cs, 1.0F, 0.0F, RGB, A);
		vertex(C, P, X + cs - ss, Y, Z + ss + cs, 1.0F, 1.0F, RGB, A);
		vertex(C, P, X - cs - ss, Y, Z - ss + cs, 0.0F, 1.0F, RGB, A);
	}

	/** A vertical light strip spanning along the camera's horizontal right
	 *  vector, so it turns only about its vertical axis. Bottom and top
	 *  vertices take separate alphas. */
	public static void column(final VertexConsumer C, final Matrix4f P, final Quaternionf CAM,
						   final double X, final double Z, final double FROM, final double TO,
						   final double HALF, final float V0, final float V1,
						   final int RGB, final float ABOT, final float ATOP) {
		if (TO - FROM <= 0.0 || ATOP <= 0.004F && ABOT <= 0.004F) return;
		// Only the horizontal part of the camera's right vector is kept, so the strip stays
		// upright whatever the pitch.
		final Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(CAM);
		final float len = (float) Math.hypot(right.x, right.z);
		// Looking straight up or down leaves almost no horizontal part; the world X axis is used
		// instead of dividing by near zero.
		if (len < 1.0E-4F) right.set(1.0F, 0.0F, 0.0F); else right.div(len);
		final double rx = right.x * HALF, rz = right.z * HALF;
		vertex(C, P, X - rx, FROM, Z - rz, 0.0F, V1, RGB, ABOT);
		vertex(C, P, X + rx, FROM, Z + rz, 1.0F, V1, RGB, ABOT);
		vertex(C, P, X + rx, TO, Z + rz, 1.0F, V0, RGB, ATOP);
		vertex(C, P, X - rx, TO, Z - rz, 0.0F, V0, RGB, ATOP);
	}

	/** A horizontal ring from {@code INNER} to {@code OUTER}, fading to 10%
	 *  alpha at its outer edge. */
	public static void band(final VertexConsumer C, final Matrix4f P, final double X, final double Y,
					 final double Z, final double INNER, final double OUTER, final int SEGMENTS,
					 final int RGB, final float A) {
		if (A <= 0.004F || OUTER <= INNER) return;
		// At least eight segments, so a small or zero count still gives a round shape.
		final int n = Math.max(8, SEGMENTS);
		for (int e = 0; e < n; e++) {
			// Each segment is its own quad; nothing is shared between neighbours.
			final double a0 = Mth.PI * 2.0F * e / n, a1 = Mth.PI * 2.0F * (e + 1) / n;
			final double c0 = Math.cos(a0), s0 = Math.sin(a0), c1 = Math.cos(a1), s1 = Math.sin(a1);
			vertex(C, P, X + c0 * INNER, Y, Z + s0 * INNER, 0.0F, 0.0F, RGB, A);
			vertex(C, P, X + c1 * INNER, Y, Z + s1 * INNER, 1.0F, 0.0F, RGB, A);
			vertex(C, P, X + c1 * OUTER, Y, Z + s1 * OUTER, 1.0F, 1.0F, RGB, A * 0.10F);
			vertex(C, P, X + c0 * OUTER, Y, Z + s0 * OUTER, 0.0F, 1.0F, RGB, A * 0.10F);
		}
	}

	public static void vertex(final VertexConsumer C, final Matrix4f P, final double X, final double Y,
						   final double Z, final float U, final float V, final int RGB, final float A) {
		C.addVertex(P, (float) X, (float) Y, (float) Z)
				.setColor((RGB >> 16) & 0xFF, (RGB >> 8) & 0xFF, RGB & 0xFF,
						  Math.clamp((int) (A * 255.0F), 0, 255))
				.setUv(U, V)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(0xF000F0)
				.setNormal(0.0F, 1.0F, 0.0F);
	}

	/* ---------- colour + curve helpers ---------- */

	/** Blend two RGB colours by {@code K}, 0 = {@code A}, 1 = {@code B}. */
	public static int mix(final int A, final int B, final double K) {
		final double t = Math.clamp(K, 0.0, 1.0);
		final int r = (int) Mth.lerp(t, (A >> 16) & 0xFF, (B >> 16) & 0xFF);
		final int g = (int) Mth.lerp(t, (A >> 8) & 0xFF, (B >> 8) & 0xFF);
		final int b = (int) Mth.lerp(t, A & 0xFF, B & 0xFF);
		// Inputs are read as 0xRRGGBB; any alpha byte is dropped in the result.
		return (r << 16) | (g << 8) | b;
	}

	/** Blend a colour toward white. */
	public static int pale(final int RGB, final double K) {
		return mix(RGB, 0xFFFFFF, K);
	}

	/** Smoothstep over [0,1]. */
	public static double smooth(final double T0) {
		final double t = Math.clamp(T0, 0.0, 1.0);
		return t * t * (3.0 - 2.0 * t);
	}

	/** A single hump that crests at {@code T0 = 0.5}. */
	public static double arc(final double T0) {
		final double t = Math.clamp(T0, 0.0, 1.0);
		return Math.sin(t * Math.PI);
	}

	/** Ease-out: fast off the line, settling into place. */
	public static double easeOut(final double T0) {
		final double t = Math.clamp(T0, 0.0, 1.0);
		return 1.0 - (1.0 - t) * (1.0 - t) * (1.0 - t);
	}

	/** Ease-in: slow off the line, racing at the end. */
	public static double easeIn(final double T0) {
		final double t = Math.clamp(T0, 0.0, 1.0);
		return t * t * t;
	}
}
