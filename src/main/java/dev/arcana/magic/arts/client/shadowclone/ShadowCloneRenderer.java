package dev.arcana.magic.arts.client.shadowclone;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.shadowclone.ShadowClone;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.LightTexture;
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
 * Draws the shadow clone as its caster's skin darkened to a translucent violet
 * shade: it rises out of the ground, and when it fades it sinks and dissolves
 * from the feet up.
 */
public final class ShadowCloneRenderer extends LivingEntityRenderer<ShadowClone, PlayerModel<ShadowClone>> {

    /** Emissive eye texture drawn over the head. */
    static final ResourceLocation EYES = ResourceLocation.fromNamespaceAndPath("arcana",
            "textures/entity/shadow_clone_eyes.png");

    /** The base shade colour. */
    static final int SHADE = 0x2E2645;

    /** The rim glow colour. */
    static final int RIM = 0x7048F0;

    /** Models for wide and slim skins; picked per frame from the caster's skin. */
    private final Shade wide = (Shade) model;
    private final Shade slim;

    public ShadowCloneRenderer(EntityRendererProvider.Context context) {
        // The wide model passed here becomes `model`, which the `wide` field captures; render
        // swaps `model` for each clone and frame.
        super(context, new Shade(context.bakeLayer(ModelLayers.PLAYER), false), 0.45F);
        this.slim = new Shade(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        addLayer(new Rim(this));
        addLayer(new Eyes(this));
    }

    /**
     * The player model, tinted and able to dissolve part by part.
     */
    static final class Shade extends PlayerModel<ShadowClone> {

        /** The colour the whole model is drawn in. */
        int argb = 0xF0FFFFFF;

        /** Drawn without the hurt overlay while fading. */
        boolean clean;

        /** 0 = intact, 1 = fully dissolved. */
        double dissolve;

        Shade(ModelPart root, boolean slim) {
            super(root, slim);
        }

        @Override
        public void setupAnim(ShadowClone clone, float wl, float wa, float age, float yaw, float pitch) {
            super.setupAnim(clone, wl, wa, age, yaw, pitch);
            // setupAnim gets no partial tick, so it is read from the client timer to keep poses in
            // step with render.
            float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
            double now = (double) clone.level().getGameTime() + partial;

            // Arms raised while casting, with a slight sway.
            double cast = Mth.clamp((clone.castUntil() - now) / 4.0, 0.0, 1.0);
            // cast stays 1 until 4 ticks before castUntil, then eases to 0; with 2 ticks left the
            // arms blend halfway to the raised pose. The sway is seeded by entity id so clones do
            // not move in step.
            if (cast > 0) {
                float waver = (float) Math.sin(now * 0.23 + clone.getId()) * 0.06F;
                float waver2 = (float) Math.sin(now * 0.31 + clone.getId() * 1.7) * 0.05F;
                rightArm.xRot = Mth.lerp((float) cast, rightArm.xRot, -1.38F + waver);
                leftArm.xRot = Mth.lerp((float) cast, leftArm.xRot, -1.32F + waver2);
                rightArm.yRot = Mth.lerp((float) cast, rightArm.yRot, -0.30F);
                leftArm.yRot = Mth.lerp((float) cast, leftArm.yRot, 0.26F);
                rightArm.zRot = Mth.lerp((float) cast, rightArm.zRot, 0.0F);
                leftArm.zRot = Mth.lerp((float) cast, leftArm.zRot, 0.0F);
            }

            // Fading: arms drop and the head bows.
            if (clone.fading()) {
                // Reaches the drooped pose 12 ticks after fading begins.
                double k = Mth.clamp((now - clone.fadedAt()) / 12.0, 0.0, 1.0);
                rightArm.xRot = Mth.lerp((float) k, rightArm.xRot, 0.12F);
                leftArm.xRot = Mth.lerp((float) k, leftArm.xRot, 0.12F);
                head.xRot = Mth.lerp((float) k, head.xRot, 0.50F);
            }

            // Keep the outer skin layers on their parts.
            leftSleeve.copyFrom(leftArm);
            // These copies must follow every pose change above, or the outer layers keep the
            // earlier pose.
            rightSleeve.copyFrom(rightArm);
            leftPants.copyFrom(leftLeg);
            rightPants.copyFrom(rightLeg);
            jacket.copyFrom(body);
            hat.copyFrom(head);
        }

        @Override
        public void renderToBuffer(PoseStack stack, VertexConsumer consumer, int light, int overlay, int color) {
            // Always drawn in the clone's own colour, not the caller's.
            draw(stack, consumer, light, clean ? OverlayTexture.NO_OVERLAY : overlay, argb);
        }

        /**
         * Draws the whole model, or while dissolving, each part on its own so
         * they fade out one after another from the legs up to the head.
         */
        void draw(PoseStack stack, VertexConsumer consumer, int light, int overlay, int color) {
            // Intact models are drawn in a single pass; the per-part path is used only while
            // dissolving.
            if (dissolve <= 0.0) {
                super.renderToBuffer(stack, consumer, light, overlay, color);
                return;
            }
            // Each start plus its 0.4 slice stays below 1; the head, starting at 0.56, is gone at
            // 0.96. That is about 34.6 of the 36 fade ticks.
            part(stack, consumer, light, overlay, color, 0.00, leftLeg, leftPants);
            part(stack, consumer, light, overlay, color, 0.07, rightLeg, rightPants);
            part(stack, consumer, light, overlay, color, 0.27, body, jacket);
            part(stack, consumer, light, overlay, color, 0.38, rightArm, rightSleeve);
            part(stack, consumer, light, overlay, color, 0.44, leftArm, leftSleeve);
            part(stack, consumer, light, overlay, color, 0.56, head, hat);
        }

        private void part(PoseStack stack, VertexConsumer consumer, int light, int overlay, int color,
                double from, ModelPart... parts) {
            // Each part fades out over a 0.4 slice of the dissolve starting at `from`.
            double left = 1.0 - ShadowCloneRenderer.smooth(Mth.clamp((dissolve - from) / 0.40, 0.0, 1.0));
            // Parts that are nearly gone are skipped entirely.
            if (left <= 0.01) return;
            // The unsigned shift keeps high alpha positive; for example 0xF0 (240) at half
            // remaining gives 120.
            int alpha = (int) ((color >>> 24) * left);
            for (ModelPart part : parts) {
                part.render(stack, consumer, light, overlay, (alpha << 24) | (color & 0x00FFFFFF));
            }
        }
    }

    /**
     * A faint pulsing violet shell drawn slightly larger than the body,
     * brighter while casting.
     */
    static final class Rim extends RenderLayer<ShadowClone, PlayerModel<ShadowClone>> {

        Rim(ShadowCloneRenderer parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack stack, MultiBufferSource buffer, int light, ShadowClone clone,
                           float wl, float wa, float partial, float age, float yaw, float pitch) {
            // Only a Shade can draw itself part by part with dissolve.
            if (!(getParentModel() instanceof Shade shade)) return;

            float there = ShadowCloneRenderer.presence(clone, partial);
            if (there <= 0.02) return;

            double now = (double) clone.level().getGameTime() + partial;
            double pulse = 0.5 + 0.5 * Math.sin((now - clone.risenAt()) * 0.11 + clone.getId());
            // Alpha runs 0.14 to 0.21 with the pulse, up to 0.31 while casting, then is scaled by
            // presence.
            float alpha = (float) ((0.14 + 0.07 * pulse + (clone.casting() ? 0.10 : 0.0)) * there);

            // The shell reuses the caster's skin, tinted violet and emissive so it glows
            // regardless of light.
            VertexConsumer consumer = buffer.getBuffer(RenderType.entityTranslucentEmissive(skin(clone).texture()));

            stack.pushPose();
            // Slightly larger than the body.
            stack.scale(1.07F, 1.035F, 1.07F);
            stack.translate(0.0, -0.03, 0.0);
            shade.draw(stack, consumer, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    ((int) (Mth.clamp(alpha, 0f, 1f) * 255) << 24) | 0x7048F0);
            stack.popPose();
        }
    }

    /**
     * Glowing eyes that open after the clone has risen and close as it fades.
     */
    static final class Eyes extends RenderLayer<ShadowClone, PlayerModel<ShadowClone>> {

        Eyes(ShadowCloneRenderer parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffer, int light, ShadowClone clone,
                           float wl, float wa, float partial, float age, float yaw, float pitch) {
            if (!(getParentModel() instanceof Shade shade)) return;
            double now = (double) clone.level().getGameTime() + partial;

            // They open from tick 18 of the rise, shut as it fades, and flicker slightly.
            double open = Mth.clamp((now - clone.risenAt() - 18.0) / 8.0, 0.0, 1.0);
            // shut falls from 1 to 0 over the first 10 ticks of fading.
            double shut = clone.fading() ? 1.0 - Mth.clamp((now - clone.fadedAt()) / 10.0, 0.0, 1.0) : 1.0;
            double flicker = 0.85 + 0.15 * Math.sin((now - clone.risenAt()) * 0.37 + clone.getId() * 2.3);
            // k is a grey level from 0 to 255. The eyes are fully open at tick 26 of the rise,
            // apart from the flicker.
            int k = (int) (255 * Mth.clamp(ShadowCloneRenderer.smooth(open) * shut * flicker, 0.0, 1.0));
            // Eyes that are nearly invisible are not drawn.
            if (k <= 3) return;

            VertexConsumer consumer = buffer.getBuffer(RenderType.eyes(EYES));
            // Drawn on the hat layer so they sit over the face.
            shade.hat.render(pose, consumer, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    0xFF000000 | (k << 16) | (k << 8) | k);
        }
    }

    /** 0 = not yet risen, 1 = fully risen; drops towards 0.6 as it fades. */
    static float presence(ShadowClone clone, float partial) {
        double now = (double) clone.level().getGameTime() + partial;
        double rise = Mth.clamp((now - clone.risenAt()) / 30.0, 0.0, 1.0);
        // The fade bottoms out at 0.6 after 40 ticks; 20 ticks in gives 0.8.
        double fade = clone.fading() ? 1.0 - 0.4 * Mth.clamp((now - clone.fadedAt()) / 40.0, 0.0, 1.0) : 1.0;
        return (float) (smooth(rise) * fade);
    }

    /**
     * Smoothstep has zero slope at both ends, and smooth(0.5) is 0.5. It only eases within 0 to 1,
     * so callers clamp first.
     */
    static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    static PlayerSkin skin(ShadowClone clone) {
        UUID id = clone.getOwnerUUID();
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (id != null && connection != null) {
            PlayerInfo info = connection.getPlayerInfo(id);
            if (info != null) return info.getSkin();
        }
        // No known caster: a stable default skin for the owner's or the clone's UUID.
        return DefaultPlayerSkin.get(id == null ? clone.getUUID() : id);
    }

    @Override
    public void render(ShadowClone clone, float yaw, float partial, PoseStack stack,
                       MultiBufferSource buffer, int light) {
        PlayerSkin skin = skin(clone);
        Shade shade = skin.model() == PlayerSkin.Model.SLIM ? slim : wide;
        // Both models are shared by every clone. Everything the model reads (model choice, argb,
        // clean, dissolve) is rewritten here before each clone is drawn, and the layers reach the
        // same model through getParentModel.
        this.model = shade;
        shade.setAllVisible(true);

        double now = (double) clone.level().getGameTime() + partial;
        float there = presence(clone, partial);

        // Violet that breathes slowly and runs brighter while casting.
        double breath = 0.5 + 0.5 * Math.sin((now - clone.risenAt()) * 0.07 + clone.getId() * 1.3);
        double lift = 0.06 * breath + (clone.casting() ? 0.08 : 0.0);
        // The base is SHADE, lifted towards white. At the largest lift, 0.14, red goes from 0x2E
        // (46) to about 75.
        int r = (int) Mth.lerp(lift, 0x2E, 0xFF);
        int g = (int) Mth.lerp(lift, 0x26, 0xFF);
        int b = (int) Mth.lerp(lift, 0x45, 0xFF);
        // A fully risen clone gets alpha 0.93, about 237.
        float alpha = (float) (0.93 * there);

        shade.argb = ((int) (Mth.clamp(alpha, 0f, 1f) * 255) << 24) | (r << 16) | (g << 8) | b;
        shade.clean = clone.fading();
        // Dissolving takes 36 ticks, so the parts are gone before the 40-tick sink ends.
        shade.dissolve = clone.fading() ? Mth.clamp((now - clone.fadedAt()) / 36.0, 0.0, 1.0) : 0.0;
        // Cleared so the shared model carries no item-holding arm pose into setupAnim.
        shade.rightArmPose = HumanoidModel.ArmPose.EMPTY;
        shade.leftArmPose = HumanoidModel.ArmPose.EMPTY;

        stack.pushPose();

        // Rising: squashed flat and wide, stretching up to full height.
        double rise = smooth(Mth.clamp((now - clone.risenAt()) / 30.0, 0.0, 1.0));
        if (rise < 1.0) {
            // At the start of the rise the scale is 1.35 wide and 0.04 tall; halfway it is 1.175
            // and 0.5. The 0.04 floor keeps the height scale from reaching zero.
            stack.scale((float) (1.0 + 0.35 * (1.0 - rise)), (float) Math.max(0.04, rise), (float) (1.0 + 0.35 * (1.0 - rise)));
        }
        // Fading: sinking into the ground.
        if (clone.fading()) {
            double fade = smooth(Mth.clamp((now - clone.fadedAt()) / 40.0, 0.0, 1.0));
            // At full fade the clone has sunk 0.25 blocks.
            stack.translate(0.0, -0.25 * fade, 0.0);
        }

        // The rise and sink transforms wrap the whole super render, including the Rim and Eyes
        // layers.
        super.render(clone, yaw, partial, stack, buffer, light);
        stack.popPose();
    }

    /** Always translucent, whatever the visibility and glowing flags. */
    @Override
    protected net.minecraft.client.renderer.RenderType getRenderType(ShadowClone clone, boolean invisible,
                                                                     boolean flickering, boolean outline) {
        // The alpha carried in argb only shows with a translucent render type.
        return net.minecraft.client.renderer.RenderType.entityTranslucent(getTextureLocation(clone));
    }

    /** The caster's skin. */
    @Override
    public ResourceLocation getTextureLocation(ShadowClone clone) {
        return skin(clone).texture();
    }

    /** Named only while it is mostly present and not fading. */
    @Override
    protected boolean shouldShowName(ShadowClone clone) {
        // presence is sampled at partial tick 0, which is close enough for a name-tag threshold.
        return !clone.fading() && presence(clone, 0) > 0.6 && super.shouldShowName(clone);
    }

    /** Does not flip over on death. */
    @Override
    protected float getFlipDegrees(ShadowClone clone) {
        return 0.0F;
    }

    /** Drawn at player scale, 0.9375. */
    @Override
    protected void scale(ShadowClone clone, PoseStack stack, float partial) {
        stack.scale(0.9375F, 0.9375F, 0.9375F);
    }
}
