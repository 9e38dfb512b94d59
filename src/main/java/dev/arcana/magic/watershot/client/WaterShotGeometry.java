/*
 * Defines the four translucent, full-bright render types used by the water shot and the one quad
 * routine that both WaterShotRenderer and the burst drawer use. Each material binds the texture
 * derived from its own name, so BOLT_TEXTURE is the same image that BOLT draws with. quad picks
 * one horizontal strip from a vertically stacked sprite sheet by frame index and emits four
 * vertices through vertex.
 */
package dev.arcana.magic.watershot.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class WaterShotGeometry {
	static final ResourceLocation BOLT_TEXTURE = texture("water_shot_bolt");
	static final RenderType BOLT = material("water_shot_bolt");
	static final RenderType CORE = material("water_shot_core");
	static final RenderType SPLASH = material("water_shot_splash");
	static final RenderType DROP = material("water_shot_drop");

	private WaterShotGeometry() {
	}

	private static ResourceLocation texture(String name) {
		return ResourceLocation.fromNamespaceAndPath("arcana",
			"textures/arcane/" + name + ".png");
	}

	/**
	 * Quads with a 1536-byte buffer, not part of block crumbling, sorted on upload for
	 * translucency. Colour-only writes mean no depth is written, so overlapping effect quads do
	 * not hide each other, and disabled culling makes both faces visible.
	 */
	private static RenderType material(String name) {
		return RenderType.create("arcana_" + name, DefaultVertexFormat.NEW_ENTITY,
			VertexFormat.Mode.QUADS, 1536, false, true,
			RenderType.CompositeState.builder()
				.setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
				.setTextureState(new RenderStateShard.TextureStateShard(texture(name), false, false))
				.setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
				.setCullState(RenderStateShard.NO_CULL)
				.setWriteMaskState(RenderStateShard.COLOR_WRITE)
				.setOverlayState(RenderStateShard.OVERLAY)
				.createCompositeState(false));
	}

	static void quad(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up, int frame,
					 int frames, float alpha) {
		// right and up are half-extents, so the quad spans twice each vector. For example, frame 3
		// of 8 samples v from 0.375 to 0.5.
		float vStart = frame / (float) frames;
		float vEnd = (frame + 1) / (float) frames;
		// The corner order runs top-left, bottom-left, bottom-right, top-right, the winding
		// expected by QUADS mode.
		vertex(consumer, matrix, center.subtract(right).add(up), 0, vStart, alpha);
		vertex(consumer, matrix, center.subtract(right).subtract(up), 0, vEnd, alpha);
		vertex(consumer, matrix, center.add(right).subtract(up), 1, vEnd, alpha);
		vertex(consumer, matrix, center.add(right).add(up), 1, vStart, alpha);
	}

	private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 point, float u, float v, float alpha) {
		// Alpha is scaled to 0..255 and clamped. The fixed light value 0xF000F0 keeps the quads
		// fully lit regardless of surroundings, and a constant normal is used for every vertex.
		consumer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
			.setColor(255, 255, 255, Math.clamp((int) (alpha * 255), 0, 255))
			.setUv(u, v)
			.setOverlay(OverlayTexture.NO_OVERLAY)
			.setLight(0xF000F0)
			.setNormal(0, 1, 0);
	}
}
