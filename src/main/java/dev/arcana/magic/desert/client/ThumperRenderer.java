package dev.arcana.magic.desert.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.desert.Thumper;
import dev.arcana.util.GuardClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;

/**
 * The Thumper, drawn from scaled block renders: two oak fences, a cut sandstone plate and
 * an iron beater that rises and strikes once every 16 ticks.
 */
final class ThumperRenderer extends EntityRenderer<Thumper> {

	static final String FEATURE = "Thumper (model)";

	ThumperRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0.3f;
	}

	/** Hermite smoothstep: the lift starts and ends at rest. */
	static double smooth(double t) {
		t = Math.clamp(t, 0, 1);
		return t * t * (3 - 2 * t);
	}

	@Override
	public void render(Thumper thumper, float entityYaw, float partialTick,
	                   PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		GuardClient.draw(FEATURE, poseStack, () -> {
			BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
			int overlay = OverlayTexture.NO_OVERLAY;
			// Body: a full oak fence.
			poseStack.pushPose();
			poseStack.translate(-0.5, -0.3, -0.5);
			blocks.renderSingleBlock(Blocks.OAK_FENCE.defaultBlockState(), poseStack, bufferSource, packedLight, overlay);
			poseStack.popPose();
			// Head: a squashed oak fence on top.
			poseStack.pushPose();
			poseStack.translate(-0.5, 0.7, -0.5);
			poseStack.scale(1f, 0.45f, 1f);
			blocks.renderSingleBlock(Blocks.OAK_FENCE.defaultBlockState(), poseStack, bufferSource, packedLight, overlay);
			poseStack.popPose();
			// Plate: a thin cut sandstone slab.
			poseStack.pushPose();
			poseStack.translate(-0.22, 1.12, -0.22);
			poseStack.scale(0.44f, 0.14f, 0.44f);
			blocks.renderSingleBlock(Blocks.CUT_SANDSTONE.defaultBlockState(), poseStack, bufferSource, packedLight, overlay);
			poseStack.popPose();
			// Beater: rises smoothly for three quarters of the cycle, then drops quickly.
			double beat = (thumper.tickCount + partialTick) % 16f / 16f;
			double h = beat < 0.75
					? 0.08 + 0.62 * smooth(beat / 0.75)
					: 0.70 - 0.62 * Math.min(1, (beat - 0.75) / 0.12);
			poseStack.pushPose();
			poseStack.translate(-0.21, h, -0.21);
			poseStack.scale(0.42f, 0.28f, 0.42f);
			blocks.renderSingleBlock(Blocks.IRON_BLOCK.defaultBlockState(), poseStack, bufferSource, packedLight, overlay);
			poseStack.popPose();
		});
		// The super call runs outside the guard, so name tags and the like still draw if the block
		// renders fail.
		super.render(thumper, entityYaw, partialTick, poseStack, bufferSource, packedLight);
	}

	@Override
	public ResourceLocation getTextureLocation(Thumper thumper) { return InventoryMenu.BLOCK_ATLAS; }
}
