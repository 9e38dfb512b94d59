package dev.arcana.magic.leech.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.arcana.magic.leech.MagiculeLeech;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Magicule Leech: a slug of five segments that ripples as it crawls, swells and glows as it
 * fills, hangs head down from a roof, and shrivels as it dies.
 */
public final class LeechRenderer extends EntityRenderer<MagiculeLeech> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("arcana", "textures/entity/magicule_leech.png");
    /**
     * The loops and the segment array are all sized by this.
     */
    private static final int SEGMENTS = 5;
    /** The glow of the stored magicules, over the body. */
    private static final int GLOW = 0xB29AE8;

    private final ModelPart[] segments = new ModelPart[SEGMENTS];

    public LeechRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.2F;
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        for (int i = 0; i < SEGMENTS; i++) {
            // Segments taper towards both ends; the head end is at negative z.
            float half = 1.2F + 0.8F * (float) Math.sin((i + 0.5) / SEGMENTS * Math.PI);
            // Each segment reads its own 6-pixel row of the texture.
            root.addOrReplaceChild("segment_" + i, CubeListBuilder.create().texOffs(0, i * 6)
                    .addBox(-half, -half * 1.4F, -1.6F, half * 2, half * 1.4F, 3.2F), PartPose.offset(0, 0, -6 + i * 3));
        }
        // The texture size must match the 32 by 32 image.
        ModelPart body = LayerDefinition.create(mesh, 32, 32).bakeRoot();
        for (int i = 0; i < SEGMENTS; i++) segments[i] = body.getChild("segment_" + i);
    }

    @Override
    public ResourceLocation getTextureLocation(MagiculeLeech leech) {
        return TEXTURE;
    }

    @Override
    public void render(MagiculeLeech leech, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        float age = leech.tickCount + partial;
        // This is clamped so swell and glow alpha stay in range.
        float fullness = Mth.clamp(leech.fullness(), 0, 1);
        byte state = leech.state();
        // Crawling ripples run from head to tail; a latched or hanging leech only pulses.
        boolean crawling = state == MagiculeLeech.CRAWL || state == MagiculeLeech.SATED;
        // The horizontal movement per tick speeds up and deepens the crawl ripple.
        float speed = (float) leech.getDeltaMovement().horizontalDistance();
        pose.pushPose();
        if (state == MagiculeLeech.HANG) {
            // Hanging head down from the roof above its box.
            pose.translate(0, leech.getBbHeight(), 0);
            pose.mulPose(Axis.XP.rotationDegrees(90));
        }
        // Minus 180 makes the model's -z head face the entity's yaw.
        pose.mulPose(Axis.YP.rotationDegrees(180 - Mth.rotLerp(partial, leech.yRotO, leech.getYRot())));
        // Model units are pixels; the body is drawn the right way up.
        float swell = 1 + 0.45F * fullness;
        // The leech shrinks to 40% by BURST_AT. Halfway there, it is at 0.7.
        float dying = leech.deathTime > 0 ? 1 - Math.min(1, (leech.deathTime + partial) / MagiculeLeech.BURST_AT) * 0.6F : 1;
        // Dividing by 16 turns pixels into blocks, and the negative y flips the body upright.
        // Swell widens and thickens but does not lengthen it.
        pose.scale(swell * dying / 16F, -swell * dying / 16F, dying / 16F);
        VertexConsumer body = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        // This gives the red hurt and death tint.
        int overlay = LivingEntityRenderer.getOverlayCoords(leech, 0);
        for (int i = 0; i < SEGMENTS; i++) {
            ModelPart segment = segments[i];
            // While crawling, the amplitude is 0.15 at rest and capped at 1. Otherwise the body
            // makes a slow pulse of 0.25.
            float wave = crawling
                    ? Mth.sin(age * (0.3F + speed * 4) - i * 0.9F) * Math.min(1, 0.15F + speed * 6)
                    : Mth.sin(age * 0.12F - i * 0.5F) * 0.25F;
            // These fields are set every frame, so nothing carries over between leeches sharing
            // this model.
            segment.y = wave * 0.8F;
            // A segment grows wider as it grows shorter.
            segment.xScale = 1 + wave * 0.12F;
            segment.zScale = 1 - wave * 0.1F;
            segment.render(pose, body, light, overlay);
        }
        // The magicules it carries shine through the skin.
        if (fullness > 0.05F) {
            VertexConsumer glow = buffers.getBuffer(RenderType.eyes(TEXTURE));
            // Fullness becomes the alpha byte. At 0.5, that is 127 over the glow colour.
            int tint = (int) (fullness * 255) << 24 | GLOW;
            // Full-bright light makes the glow ignore the light level.
            for (ModelPart segment : segments) segment.render(pose, glow, 0xF000F0, OverlayTexture.NO_OVERLAY, tint);
        }
        pose.popPose();
        // super draws the name tag.
        super.render(leech, yaw, partial, pose, buffers, light);
    }
}
