/*
 * Draws the visual layer for one kind of saint effect: swirling wind ribbons wrapped around a dome
 * and a ring of drifting mist puffs, lit by the world light at the effect. draw chooses what to
 * emit from the pass number and sends ribbon vertices through gustVertex or hands the puff work to
 * mist. mist fills the shared static position, size and opacity arrays, then sorts and billboards
 * the puffs. Those arrays are rewritten on every mist call, so their contents only hold within a
 * single call.
 */
package dev.arcana.magic.saint.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.rebirth.client.RebirthGeometry;
import dev.arcana.magic.saint.SaintVisuals;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

final class SaintWind
{
	/**
	 * WIND and MIST come from matter; LIGHT is built by RebirthGeometry.glow instead.
	 */
	static final RenderType WIND = matter("tornado_wind");
	static final RenderType MIST = matter("thunder_storm_puff");
	static final RenderType LIGHT = RebirthGeometry.glow("wind_trail");
	/**
	 * Sized for mist's largest puff count, which is clamped to at most 88.
	 */
	private static final double[] PX = new double[96], PY = new double[96],
			PZ = new double[96], SIZE = new double[96],
			OPACITY = new double[96];
	private static final int[] ORDER = new int[96];

	/**
	 * Builds a translucent emissive quad type whose texture is arcana:textures/arcane/<name>.png.
	 * It turns off face culling and writes colour only, with no depth, so overlapping ribbons and
	 * puffs blend and never hide each other.
	 */
	private static RenderType matter(String name)
	{
		return RenderType.create(
				"arcana_saint_wind_" + name,
				DefaultVertexFormat.NEW_ENTITY,
				VertexFormat.Mode.QUADS,
				8192,
				false,
				true,
				RenderType.CompositeState.builder()
						.setShaderState(RenderStateShard
								.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
						.setTextureState(
								new RenderStateShard.TextureStateShard(
										ResourceLocation.fromNamespaceAndPath(
												"arcana",
												"textures/arcane/"
														+ name + ".png"),
										true,
										false))
						.setTransparencyState(
								RenderStateShard.TRANSLUCENT_TRANSPARENCY)
						.setCullState(RenderStateShard.NO_CULL)
						.setWriteMaskState(RenderStateShard.COLOR_WRITE)
						.setOverlayState(RenderStateShard.OVERLAY)
						.createCompositeState(false));
	}

	static void draw(VertexConsumer consumer,
			Matrix4f pose,
			SaintVisuals.Effect effect,
			Vec3 center,
			double age,
			float presence,
			int pass)
	{
		// Only effects of kind 2 in phase 1 or 3 draw anything here.
		if (effect.kind() != 2
				|| effect.phase() != 1 && effect.phase() != 3)
			return;
		// While growing, the radius is the effect radius times 0.45 plus 0.55 times smooth(age /
		// 18). Phase 3 replaces this with a swell on the full radius, scaled by 0.16 times smooth
		// of the fraction of the duration elapsed.
		double radius = effect.radius() * (0.45
				+ 0.55 * SaintGeometry.smooth(age / 18.0));
		if (effect.phase() == 3)
			radius = effect.radius()
					* (1.0 + 0.16 * SaintGeometry
							.smooth(age / effect.duration()));
		// Light is sampled two blocks above the origin. The brighter of block light and darkened
		// sky light sets shade, which runs from 0.33 in darkness to 1.0 at full light.
		int light = LevelRenderer.getLightColor(Minecraft.getInstance().level,
				BlockPos.containing(effect.origin().add(0, 2, 0)));
		double daylight = Math.max(LightTexture.block(light) / 15.0,
				LightTexture.sky(light) / 15.0
						* Minecraft.getInstance().level.getSkyDarken(1.0F));
		double shade = 0.33 + 0.67 * daylight;
		if (pass == 1)
		{
			// Pass 1 draws only the mist and returns before the ribbon loop.
			mist(consumer, pose, center, radius,
					age + Math.floorMod(effect.id().getLeastSignificantBits(),
							991),
					presence, shade);
			return;
		}
		// Adding a per-effect offset from the id (0 to 990) puts effects with different ids out of
		// step in every age-driven motion.
		age += Math.floorMod(effect.id().getLeastSignificantBits(), 991);
		int count = 15;
		// Pass 0 draws two sleeves and every other pass draws one. Sleeve 1 spins the other way at
		// 0.87 of the radius.
		for (int sleeve = 0; sleeve < (pass == 0 ? 2 : 1); sleeve++)
			for (int i = 0; i < count; i++)
			{
				double seed = i * 2.399963;
				double elevation = 0.10 + 0.78 * fract(i * 0.6180339);
				double cycle = 0.55 + 0.45 * Math.sin(age * 0.032 + seed);
				double spin = seed + age
						* (sleeve == 1
								? -0.018
								: 0.027 + 0.010 * fract(i * 0.370))
						+ (sleeve == 1 ? -0.25 : 0.0);
				// Pass 0 ribbons are broad, 0.105 of the radius, and other passes are thin strands
				// at 0.019. Pass 2 uses a fixed colour and a lower alpha.
				double width = radius * (pass == 0 ? 0.105 : 0.019)
						* (1.0 + 0.35 * Math.sin(seed));
				int rgb = pass == 2 ? 0xBDECE9 : FireGeometry.tint(
						sleeve == 0 ? 0x617887 : 0xC3D8D8, shade);
				float alpha = presence * (float) (pass == 2 ? 0.32 : 0.67)
						* (float) (0.60 + 0.40 * cycle);
				// Each ribbon is 36 quads along t. Each quad's four vertices run t0 then t1 on
				// side -1, then t1 then t0 on side +1, keeping a consistent winding.
				for (int step = 0; step < 36; step++)
				{
					double t0 = step / 36.0;
					double t1 = (step + 1) / 36.0;
					gustVertex(consumer, pose, center,
							radius * (sleeve == 1 ? 0.87 : 1.0),
							age, spin, elevation, width, t0, -1, rgb, alpha,
							pass);
					gustVertex(consumer, pose, center,
							radius * (sleeve == 1 ? 0.87 : 1.0),
							age, spin, elevation, width, t1, -1, rgb, alpha,
							pass);
					gustVertex(consumer, pose, center,
							radius * (sleeve == 1 ? 0.87 : 1.0),
							age, spin, elevation, width, t1, 1, rgb, alpha,
							pass);
					gustVertex(consumer, pose, center,
							radius * (sleeve == 1 ? 0.87 : 1.0),
							age, spin, elevation, width, t0, 1, rgb, alpha,
							pass);
				}
			}
	}

	private static void gustVertex(VertexConsumer consumer,
			Matrix4f pose,
			Vec3 center,
			double radius,
			double age,
			double spin,
			double elevation,
			double width,
			double t,
			int side,
			int rgb,
			float alpha,
			int pass)
	{
		// The envelope is 0 at both ends and 1 at t = 0.5. It tapers both the ribbon's width and
		// its alpha.
		double envelope = Math.pow(Math.sin(Math.PI * t), 0.80);
		double angle = spin + t * 2.35;
		double offset = radius * (elevation + 0.10 * Math.sin(t * 3.0 + spin * 0.3)
				+ 0.12 * (t - 0.5));
		offset += side * width * envelope;
		// The height above the centre is clamped inside the dome. horizontal = sqrt(r² − offset²)
		// then puts the vertex on a sphere of radius r; for example, r = 10 and offset 6 give
		// horizontal 8.
		offset = Math.clamp(offset, 0.025 * radius, 0.975 * radius);
		double horizontal = Math.sqrt(Math.max(0.01,
				radius * radius - offset * offset))
				* (1.0 + 0.009 * Math.sin(angle * 7.0 + age * 0.060));
		double x = center.x + Math.cos(angle) * horizontal;
		double worldY = center.y + offset;
		double z = center.z + Math.sin(angle) * horizontal;
		// Distances are measured from the coordinate origin, which is treated as the viewer.
		double distance = Math.sqrt(x * x + worldY * worldY + z * z);
		// facing is the absolute cosine between the sphere normal and the line of sight. rim makes
		// edge-on parts, where facing is near 0, brighter than parts that face the viewer.
		double facing = Math.abs((Math.cos(angle) * horizontal * x
				+ offset * worldY + Math.sin(angle) * horizontal * z)
				/ (radius * Math.max(0.01, distance)));
		double near = SaintGeometry.smooth(
				(distance - 0.60) / (2.0 + radius * 0.12));
		double rim = 0.45 + 0.55 * Math.pow(1.0 - Math.min(1.0, facing), 0.75);
		// Except in pass 2, u scrolls with age so the texture flows along the ribbon. v is 0 on
		// side −1 and 1 on side +1.
		float u = (float) (pass == 2 ? t : t * 1.35 - age * 0.014);
		float vCoord = (side + 1) * 0.5F;
		consumer.addVertex(pose, (float) x, (float) worldY, (float) z)
				.setColor(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF,
						(int) Math.clamp(
								255.0F * alpha * envelope * near * rim,
								0.0,
								255.0))
				.setUv(u, vCoord)
				.setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(15728880)
				.setNormal(0, 1, 0);
	}

	private static void mist(VertexConsumer consumer, Matrix4f pose,
			Vec3 center, double radius, double age, float presence,
			double shade)
	{
		// The puff count is 36 + 2r clamped to 48..88; for example, r = 20 gives 76, and any r of
		// 6 or less gives 48.
		int count = (int) Math.clamp(36 + radius * 2, 48, 88);
		for (int i = 0; i < count; i++)
		{
			double seed = i * 2.399963;
			double cycle = fract(i * 0.371 + age * (0.0030 + (i % 4) * 0.0003));
			// The first 12 puffs sit at height 0.035, forming a ring at the base. The rest are
			// spread over heights 0.08 to 0.87 of the radius.
			double height = i < 12 ? 0.035
					: 0.08 + 0.79 * fract(i * 0.6180339);
			double angle = seed + age * (0.020 + (i % 5) * 0.003);
			double ringRadius = Math.sqrt(1 - height * height) * radius
					* (0.98 + 0.028 * Math.sin(seed));
			PX[i] = center.x + Math.cos(angle) * ringRadius;
			PY[i] = center.y + radius * height;
			PZ[i] = center.z + Math.sin(angle) * ringRadius;
			SIZE[i] = radius * (0.10 + 0.05 * fract(i * 0.73));
			double distance = Math.sqrt(PX[i] * PX[i] + PY[i] * PY[i]
					+ PZ[i] * PZ[i]);
			double silhouette = 1.0 - Math.min(1.0,
					Math.abs((Math.cos(angle) * ringRadius * PX[i]
							+ height * radius * PY[i]
							+ Math.sin(angle) * ringRadius * PZ[i])
							/ (radius * Math.max(0.01, distance))));
			// Opacity rises and falls with sin(π·cycle) as each puff's cycle wraps from 0 to 1. It
			// fades near the viewer and is stronger on the silhouette.
			OPACITY[i] = presence * 0.25 * Math.sin(Math.PI * cycle)
					* SaintGeometry.smooth((distance - 0.70) / (3 + radius * 0.10))
					* (0.35 + 0.65 * silhouette);
			// Insertion sort: farthest puffs first so translucency blends back to front
			ORDER[i] = i;
			// The sort works while the arrays are still being filled, because puff i's position is
			// stored before it is inserted into the already-sorted prefix 0..i−1.
			for (int j = i; j > 0 && distanceSquared(
					ORDER[j]) > distanceSquared(ORDER[j - 1]); j--)
			{
				int swap = ORDER[j];
				ORDER[j] = ORDER[j - 1];
				ORDER[j - 1] = swap;
			}
		}
		Quaternionf rotation = Minecraft.getInstance().gameRenderer
				.getMainCamera().rotation();
		for (int n = 0; n < count; n++)
		{
			int i = ORDER[n];
			double roll = 0.25 * Math.sin(age * 0.018 + i);
			int rgb = FireGeometry.tint(i % 3 == 0 ? 0x788F9B : 0xC8DFDC,
					shade);
			FireGeometry.billboard(consumer, pose,
					new Vec3(PX[i], PY[i], PZ[i]), rotation, SIZE[i] * 1.8,
					SIZE[i] * 0.66, roll, i % 4, 4, rgb, (float) OPACITY[i]);
		}
	}

	private static double distanceSquared(int i)
	{
		return PX[i] * PX[i] + PY[i] * PY[i] + PZ[i] * PZ[i];
	}

	/**
	 * Returns the fractional part in [0, 1), also for negative values; for example, −0.25 gives
	 * 0.75.
	 */
	private static double fract(double value)
	{
		return value - Math.floor(value);
	}

	private SaintWind()
	{
	}
}
