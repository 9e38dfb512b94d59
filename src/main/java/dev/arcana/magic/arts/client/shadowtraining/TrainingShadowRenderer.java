package dev.arcana.magic.arts.client.shadowtraining;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.shadowtraining.TrainingShadow;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders the training shadow: the trainee's skin through the player model (slim or wide),
 * tinted near-black, with an emissive violet rim layer and glowing red eyes.
 *
 * <p>It rises in over 30 ticks from a flat, wide sliver, opacity and height growing together,
 * and holds its hands together while casting. When it fades or dies it dissolves part by
 * part, legs first and head last, while sinking slightly.
 */
public final class TrainingShadowRenderer extends LivingEntityRenderer<TrainingShadow, PlayerModel<TrainingShadow>> {

    static final ResourceLocation EYES =
        ResourceLocation.fromNamespaceAndPath("arcana", "textures/entity/shadow_clone_eyes.png");

    // Shadow palette: void (#0C0A12), rim (#6A44C8), eye accent (#FF2A3A).
    static final int SHADE = 0x0C0A12;
    static final int RIM = 0x6A44C8;
    static final int EYE = 0xFF2A3A;

    private final Shade wide, slim;

    public TrainingShadowRenderer(EntityRendererProvider.Context context) {
        // The wide model goes to the superclass as this.model. 0.45 is the shadow radius.
        super(context, new Shade(context.bakeLayer(ModelLayers.PLAYER), false), 0.45f);
        this.wide = (Shade) this.model;
        this.slim = new Shade(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        // Layers draw after the body in the order added: rim first, then eyes.
        addLayer(new Rim(this));
        addLayer(new Eyes(this));
    }

    // The player model drawn in the shadow tint, with a casting stance and a part-by-part
    // dissolve.
    static final class Shade extends PlayerModel<TrainingShadow> {
        /**
         * Replaced on every render. The top byte is alpha, and the lower bytes are the tint.
         */
        int argb = 0xF0FFFFFF;
        /**
         * Set while coming apart, which drops the hurt overlay.
         */
        boolean clean;
        /**
         * 0 draws the whole model at once. From 0 to 1 it drives the per-part fade.
         */
        double dissolve;

        Shade(ModelPart root, boolean slim) {
            super(root, slim);
        }

        @Override
        public void setupAnim(TrainingShadow entity, float limbSwing, float limbSwingAmount,
                float ageInTicks, float netHeadYaw, float headPitch) {
            super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            // While casting, the arms are held in a hands-together stance, easing back out
            // over the last 4 ticks of the cast.
            float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
            // Includes the partial tick so the ease stays smooth between ticks.
            double stamp = (double) entity.level().getGameTime() + partial;
            // Stays 1 until 4 ticks before castUntil, then falls linearly to 0. Example: 2 ticks
            // left gives 0.5.
            double blend = Mth.clamp((entity.castUntil() - stamp) / 4d, 0, 1);
            if (blend > 0) {
                // Slow, per-entity offset sway on the arm pitch.
                int life = entity.getId();
                // Each arm has its own frequency so they sway out of step, and the entity id
                // offsets the phase between shadows.
                float breathe = (float) Math.sin(stamp * 0.27 + life) * 0.07f;
                float breathe2 = (float) Math.sin(stamp * 0.33 + life * 1.7) * 0.06f;
                rightArm.xRot = Mth.lerp((float) blend, rightArm.xRot, -1.50f + breathe);
                leftArm.xRot = Mth.lerp((float) blend, leftArm.xRot, -1.42f + breathe2);
                rightArm.yRot = Mth.lerp((float) blend, rightArm.yRot, -0.34f);
                leftArm.yRot = Mth.lerp((float) blend, leftArm.yRot, 0.30f);
                rightArm.zRot = Mth.lerp((float) blend, rightArm.zRot, 0f);
                leftArm.zRot = Mth.lerp((float) blend, leftArm.zRot, 0f);
            }
            // Once coming apart, the arms drop and the head bows over 12 ticks.
            double severed = TrainingShadowRenderer.apart(entity, partial);
            // Applied after the cast stance, so coming apart overrides it. Example: 6 ticks in,
            // weight is 0.5.
            if (severed >= 0) {
                double weight = Mth.clamp(severed / 12d, 0, 1);
                rightArm.xRot = Mth.lerp((float) weight, rightArm.xRot, 0.12f);
                leftArm.xRot = Mth.lerp((float) weight, leftArm.xRot, 0.12f);
                this.head.xRot = Mth.lerp((float) weight, this.head.xRot, 0.55f);
            }
            // Outer layers follow their base parts.
            leftSleeve.copyFrom(leftArm);
            rightSleeve.copyFrom(rightArm);
            leftPants.copyFrom(leftLeg);
            rightPants.copyFrom(rightLeg);
            jacket.copyFrom(body);
            hat.copyFrom(this.head);
        }

        @Override
        public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer,
                int packedLight, int packedOverlay, int color) {
            // Draws with argb rather than the given color.
            draw(poseStack, buffer, packedLight, clean ? OverlayTexture.NO_OVERLAY : packedOverlay, argb);
        }

        // Dissolve: each part and its outer layer fade over their own window, legs first,
        // head last.
        void draw(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
            // When nothing is dissolving, one call draws the whole model.
            if (dissolve <= 0) {
                super.renderToBuffer(poseStack, buffer, packedLight, packedOverlay, color);
                return;
            }
            // Each window spans 0.4 of dissolve: the left leg is gone by 0.4, the head fades from
            // 0.56 to 0.96. With dissolve = severed / 28.8, the head is gone about 27.6 ticks
            // after coming apart.
            part(poseStack, buffer, packedLight, packedOverlay, color, 0.00, leftLeg, leftPants);
            part(poseStack, buffer, packedLight, packedOverlay, color, 0.07, rightLeg, rightPants);
            part(poseStack, buffer, packedLight, packedOverlay, color, 0.27, body, jacket);
            part(poseStack, buffer, packedLight, packedOverlay, color, 0.38, rightArm, rightSleeve);
            part(poseStack, buffer, packedLight, packedOverlay, color, 0.44, leftArm, leftSleeve);
            part(poseStack, buffer, packedLight, packedOverlay, color, 0.56, head, hat);
        }

        private void part(PoseStack poseStack, VertexConsumer buffer, int packedLight,
                int packedOverlay, int color, double begin, ModelPart... subparts) {
            // visible goes from 1 at begin to 0 at begin + 0.4.
            double visible = 1 - smooth(Mth.clamp((dissolve - begin) / 0.4, 0, 1));
            if (visible <= 0.01) return;
            // The unsigned shift keeps the alpha byte positive. Example: alpha 200 at visible 0.5
            // becomes 100.
            int alpha = (int) ((color >>> 24) * visible);
            int partColor = (alpha << 24) | (color & 0xFFFFFF);
            for (ModelPart subpart : subparts) {
                subpart.render(poseStack, buffer, packedLight, packedOverlay, partColor);
            }
        }
    }

    // Rim: the body enlarged ~7%, drawn as a pulsing emissive translucent silhouette.
    static final class Rim extends RenderLayer<TrainingShadow, PlayerModel<TrainingShadow>> {
        Rim(TrainingShadowRenderer parent) { super(parent); }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                TrainingShadow entity, float limbSwing, float limbSwingAmount, float partialTick,
                float ageInTicks, float netHeadYaw, float headPitch) {
            // Returns when the parent model is not a Shade.
            if (!(getParentModel() instanceof Shade shade)) return;
            float presence = TrainingShadowRenderer.presence(entity, partialTick);
            if (presence <= 0.02f) return;
            double time = (double) entity.level().getGameTime() + partialTick;
            // One pulse lasts about 48 ticks, and the id offsets the phase per shadow.
            double pulse = 0.5 + 0.5 * Math.sin((time - entity.risenAt()) * 0.13 + entity.getId());
            // Alpha runs 0.26 to 0.36, up to 0.50 while casting, then scales with presence.
            float alpha = (float) ((0.26 + 0.10 * pulse + (entity.casting() ? 0.14 : 0.0)) * presence);
            VertexConsumer rim = buffer.getBuffer(RenderType.entityTranslucentEmissive(
                TrainingShadowRenderer.skin(entity).texture()));
            poseStack.pushPose();
            // About 7% wider and 3.5% taller, then lowered by 0.03.
            poseStack.scale(1.07f, 1.035f, 1.07f);
            poseStack.translate(0, -0.03, 0);
            int rimColor = (((int) (Mth.clamp(alpha, 0, 1) * 255)) << 24) | (RIM & 0xFFFFFF);
            // Reuses draw so the rim dissolves with the body. 0xF000F0 is full-bright packed
            // light.
            shade.draw(poseStack, rim, 0xF000F0, OverlayTexture.NO_OVERLAY, rimColor);
            poseStack.popPose();
        }
    }

    // Eyes: a red glow that opens 18 ticks after rising and closes over 9 ticks when
    // coming apart.
    static final class Eyes extends RenderLayer<TrainingShadow, PlayerModel<TrainingShadow>> {
        Eyes(TrainingShadowRenderer parent) { super(parent); }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                TrainingShadow entity, float limbSwing, float limbSwingAmount, float partialTick,
                float ageInTicks, float netHeadYaw, float headPitch) {
            if (!(getParentModel() instanceof Shade shade)) return;
            double time = (double) entity.level().getGameTime() + partialTick;
            // The eyes fade in from 18 to 26 ticks after rising.
            double eyes = Mth.clamp((time - entity.risenAt() - 18) / 8d, 0, 1);
            double severed = apart(entity, partialTick);
            // shut stays 1 until coming apart, then falls to 0 over 9 ticks.
            double shut = severed >= 0 ? 1 - Mth.clamp(severed / 9d, 0, 1) : 1;
            // A slow flicker, brighter while casting.
            double life = 0.85 + 0.15 * Math.sin((time - entity.risenAt()) * 0.41 + entity.getId() * 2.3)
                + (entity.casting() ? 0.15 : 0.0);
            // life runs 0.7 to 1.0, plus 0.15 while casting, so the clamp caps the product at 1.
            double brightness = Mth.clamp(smooth(eyes) * shut * life, 0, 1);
            // Skipped at 3 of 255 or below.
            if (brightness * 255 <= 3) return; // too dim to see: skip the draw
            // Brightness scales the color channels under full alpha, since the eyes render type
            // blends additively and a darker color glows less.
            int red = (int) (0xFF * brightness), green = (int) (0x2A * brightness), blue = (int) (0x3A * brightness);
            VertexConsumer eyeBuffer = buffer.getBuffer(RenderType.eyes(EYES));
            // Only the hat layer is drawn, full bright.
            shade.hat.render(poseStack, eyeBuffer, 0xF000F0, OverlayTexture.NO_OVERLAY,
                0xFF000000 | (red << 16) | (green << 8) | blue);
        }
    }

    static float presence(TrainingShadow entity, float partialTick) {
        double time = (double) entity.level().getGameTime() + partialTick;
        // Example: 15 ticks after rising, rise is 0.5 and smooth gives 0.5.
        double rise = Mth.clamp((time - entity.risenAt()) / 30d, 0, 1);
        double severed = apart(entity, partialTick);
        // Coming apart lowers presence by at most 40% over 32 ticks, so it never drops below 0.6
        // of the risen value.
        double dissipate = severed >= 0 ? 1 - 0.4 * Mth.clamp(severed / 32d, 0, 1) : 1;
        return (float) (smooth(rise) * dissipate);
    }

    /**
     * Callers clamp t to [0, 1] before calling. This version does not clamp.
     */
    static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    /** Ticks since the shadow began fading or dying, else negative. */
    static double apart(TrainingShadow entity, float partialTick) {
        // Fading takes precedence over death. Once started, this returns 0 or more, and callers
        // test severed >= 0.
        if (entity.fading()) return (double) entity.level().getGameTime() + partialTick - entity.fadedAt();
        // deathTime 0 means not dying, so the count starts from tick 1.
        if (entity.deathTime > 0) return entity.deathTime + (double) partialTick;
        return -1;
    }

    // The trainee's skin, or a default skin when the trainee is unknown to this client.
    static PlayerSkin skin(TrainingShadow entity) {
        UUID id = entity.trainee();
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (id != null && connection != null) {
            PlayerInfo info = connection.getPlayerInfo(id);
            if (info != null) return info.getSkin();
        }
        return DefaultPlayerSkin.get(id == null ? entity.getUUID() : id);
    }

    @Override
    public void render(TrainingShadow entity, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        PlayerSkin skin = skin(entity);
        Shade entityModel = skin.model() == PlayerSkin.Model.SLIM ? slim : wide;
        // Must be set before super.render. Both models are shared, so visibility and arm poses are
        // reset here.
        this.model = entityModel;
        entityModel.setAllVisible(true);

        double time = (double) entity.level().getGameTime() + partialTick;
        float presence = presence(entity, partialTick);
        // Tint: void dark lifted slightly toward white with a slow breath, more while casting.
        double glow = 0.05 * (0.5 + 0.5 * Math.sin((time - entity.risenAt()) * 0.08 + entity.getId() * 1.3))
            + (entity.casting() ? 0.07 : 0.0);
        // Example: glow 0.1 lifts red from 12 to 36.
        int red = (int) Mth.lerp(glow, 0x0C, 0xFF), green = (int) Mth.lerp(glow, 0x0A, 0xFF),
            blue = (int) Mth.lerp(glow, 0x12, 0xFF);
        float alpha = (float) (0.95 * presence);
        entityModel.argb = (((int) (Mth.clamp(alpha, 0, 1) * 255)) << 24) | (red << 16) | (green << 8) | blue;

        double severed = apart(entity, partialTick);
        entityModel.clean = severed >= 0; // no hurt overlay while coming apart
        // Full dissolve is reached 28.8 ticks after coming apart.
        entityModel.dissolve = severed >= 0 ? Mth.clamp(severed / 28.8, 0, 1) : 0;
        entityModel.rightArmPose = HumanoidModel.ArmPose.EMPTY;
        entityModel.leftArmPose = HumanoidModel.ArmPose.EMPTY;

        poseStack.pushPose();
        // Rising: starts flat and wide, grows to full height over 30 ticks.
        double rise = smooth(Mth.clamp((time - entity.risenAt()) / 30d, 0, 1));
        if (rise < 1) {
            // At rise 0 the scale is 1.35 wide and 0.04 tall, and the floor keeps the height above
            // zero. At rise 0.5 it is 1.175 wide and 0.5 tall.
            poseStack.scale((float) (1 + 0.35 * (1 - rise)), (float) Math.max(0.04, rise),
                (float) (1 + 0.35 * (1 - rise)));
        }
        // Sinks slightly while coming apart.
        double sinking = severed >= 0 ? smooth(Mth.clamp(severed / 32d, 0, 1)) : 0;
        // Sinks up to 0.25 blocks over 32 ticks.
        if (sinking > 0) poseStack.translate(0, -0.25 * sinking, 0);
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        // Popping undoes the scale and sink so they don't carry into later draws.
        poseStack.popPose();
    }

    @Override
    protected RenderType getRenderType(TrainingShadow entity, boolean bodyVisible,
            boolean translucent, boolean glowing) {
        // Always translucent so the shade alpha and dissolve show.
        return RenderType.entityTranslucent(getTextureLocation(entity));
    }

    @Override
    public ResourceLocation getTextureLocation(TrainingShadow entity) {
        return skin(entity).texture(); // the shade tint colors it
    }

    @Override
    protected boolean shouldShowName(TrainingShadow entity) {
        return false;
    }

    @Override
    protected float getFlipDegrees(TrainingShadow entity) { return 0; } // no death topple
}
