/*
 * Draws a PastSelf entity as a see-through copy of its owner's player model, tinted toward its
 * soul color. Each frame, render picks the wide or slim Ghost to match the skin. It then writes
 * the tint, crumble progress and arm poses into that model before the base renderer calls
 * setupAnim and renderToBuffer, so these fields must be set before super.render. The Aura layer
 * draws the same model a second time, enlarged and at full brightness. The held-item layer and the
 * name tag hide as presence falls. presence combines a 24-tick smoothed rise with a fade of up to
 * 35% over 40 ticks of crumbling.
 */
package dev.arcana.magic.arts.client.unique;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.unique.PastSelf;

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
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Renders a past self as a translucent, soul-tinted copy of its owner's player model. */
public final class PastSelfRenderer extends LivingEntityRenderer<PastSelf, PlayerModel<PastSelf>> {
    /**
     * Both models are shared by every past self this renderer draws, so their per-frame fields
     * hold only the values for the entity being drawn now.
     */
    private final Ghost wide;
    private final Ghost slim;

    public PastSelfRenderer(EntityRendererProvider.Context context) {
        // The base renderer starts with the wide Ghost as its model and a shadow radius of 0.45.
        super(context, new Ghost(context.bakeLayer(ModelLayers.PLAYER), false), 0.45f);
        // The cast keeps a typed handle to the wide model, because render swaps the model field
        // between the two Ghosts.
        wide = (Ghost) model;
        slim = new Ghost(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        // The aura layer is added before the item layer, so it is drawn first.
        addLayer(new Aura(this));
        // Held item, hidden while the ghost is faint or half crumbled.
        addLayer(new ItemInHandLayer<PastSelf, PlayerModel<PastSelf>>(this, context.getItemInHandRenderer()) {
            @Override
            public void render(PoseStack pose, MultiBufferSource buffers, int light, PastSelf self,
                               float limbA, float limbB, float partial, float age, float headY, float headX) {
                // The share of the 36-tick crumble that has passed, on the same scale as
                // Ghost.crumble but not clamped; 18 ticks after crumbledAt it reaches 0.5, which
                // hides the item.
                double partsLeft = self.crumbling() ? ((double) self.level().getGameTime() + partial
                        - self.crumbledAt()) / 36.0 : 0.0;
                // While rising, presence passes 0.45 about 11 of the 24 ticks after risenAt.
                // Crumbling alone only lowers presence to 0.65, so the crumble test is what hides
                // the item then.
                if (presence(self, partial) > 0.45 && partsLeft < 0.5) {
                    super.render(pose, buffers, light, self, limbA, limbB, partial, age, headY, headX);
                }
            }
        });
    }

    /** Player model drawn in a single tint, with a casting gesture and a part-by-part crumble. */
    static final class Ghost extends PlayerModel<PastSelf> {
        /**
         * Overwritten by render on every frame; renderToBuffer draws with this color instead of
         * the one the base renderer passes.
         */
        int argb = 0xA0FFFFFF;
        /**
         * Set while crumbling so the hurt-flash overlay is replaced with none.
         */
        boolean clean;
        /** 0 = whole; each part disappears over its own span, head last. */
        double crumble;

        Ghost(ModelPart root, boolean slim) {
            super(root, slim);
        }

        @Override
        public void setupAnim(PastSelf self, float swing, float amount, float age, float headYaw, float headPitch) {
            // The vanilla pose is set first, so the casting and crumble poses below blend from it
            // instead of replacing it.
            super.setupAnim(self, swing, amount, age, headYaw, headPitch);
            // Uses the frame's partial tick so the gesture moves smoothly between ticks.
            float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
            double now = (double) self.level().getGameTime() + partial;
            // open is 1 while at least 4 ticks remain before castUntil and drops to 0 over the
            // last 4; with 2 ticks left it is 0.5, so the arms sit halfway between the walking
            // pose and the raised pose.
            double open = net.minecraft.util.Mth.clamp((self.castUntil() - now) / 4.0, 0.0, 1.0);
            if (open > 0.0) {
                // Arms raised forward while casting, with a slight sway.
                float breathe = (float) Math.sin(now * 0.25 + self.getId()) * 0.06f;
                rightArm.xRot = Mth.lerp((float) open, rightArm.xRot, -1.35f + breathe);
                leftArm.xRot = Mth.lerp((float) open, leftArm.xRot, -1.35f - breathe);
                rightArm.yRot = Mth.lerp((float) open, rightArm.yRot, -0.28f);
                leftArm.yRot = Mth.lerp((float) open, leftArm.yRot, 0.28f);
                rightArm.zRot = Mth.lerp((float) open, rightArm.zRot, 0.0f);
                leftArm.zRot = Mth.lerp((float) open, leftArm.zRot, 0.0f);
            }
            if (self.crumbling()) {
                // Over the first 12 ticks of crumbling, the arms drop to 0.15 and the head tips to
                // 0.45, blending from whatever pose was set above.
                double giveUp = Mth.clamp((now - self.crumbledAt()) / 12.0, 0.0, 1.0);
                rightArm.xRot = Mth.lerp((float) giveUp, rightArm.xRot, 0.15f);
                leftArm.xRot = Mth.lerp((float) giveUp, leftArm.xRot, 0.15f);
                this.head.xRot = Mth.lerp((float) giveUp, this.head.xRot, 0.45f);
            }
            // Sleeves and hat are separate parts, so they are copied only after every arm and head
            // change, keeping the outer skin layer on the moved limbs.
            leftSleeve.copyFrom(leftArm);
            rightSleeve.copyFrom(rightArm);
            hat.copyFrom(this.head);
        }

        /**
         * The color argument is replaced by argb, the tint render computed for this frame.
         */
        @Override
        public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
            // Crumbling drops the hurt-flash overlay too.
            draw(pose, buffer, light, clean ? OverlayTexture.NO_OVERLAY : overlay, argb);
        }

        /**
         * Shared by renderToBuffer and Aura. With no crumble the whole model is drawn in one call;
         * otherwise each limb and its outer layer fade on their own schedule.
         */
        void draw(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
            if (crumble <= 0) {
                super.renderToBuffer(pose, buffer, light, overlay, color);
                return;
            }
            // Each part fades over 0.40 of crumble starting at its offset: the left leg from 0 to
            // 0.40, the head from 0.55 to 0.95, which is about 34 ticks into the 36-tick crumble.
            part(pose, buffer, light, overlay, color, 0.00, leftLeg, leftPants);
            part(pose, buffer, light, overlay, color, 0.06, rightLeg, rightPants);
            part(pose, buffer, light, overlay, color, 0.28, body, jacket);
            part(pose, buffer, light, overlay, color, 0.36, leftArm, leftSleeve);
            part(pose, buffer, light, overlay, color, 0.42, rightArm, rightSleeve);
            part(pose, buffer, light, overlay, color, 0.55, head, hat);
        }

        private void part(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color,
                          double at, ModelPart... parts) {
            // Worked case: crumble 0.5 for the body (offset 0.28) gives 0.22/0.40 = 0.55, smoothed
            // to about 0.575, so presence is about 0.425.
            double presence = 1.0 - smooth(Mth.clamp((crumble - at) / 0.40, 0.0, 1.0));
            // Parts below 1% presence are skipped rather than drawn with a near-zero alpha.
            if (presence <= 0.01) {
                return;
            }
            // The unsigned shift reads the alpha byte as 0–255, and only that byte is scaled; 0xA0
            // (160) at presence 0.5 becomes 80, while the RGB stays as it was.
            int alpha = (int) ((color >>> 24) * presence);
            for (ModelPart part : parts) {
                part.render(pose, buffer, light, overlay, (alpha << 24) | (color & 0xFFFFFF));
            }
        }
    }

    /** A second pass of the same model, pushed out and rendered emissive: the ghost holds its own light. */
    static final class Aura extends RenderLayer<PastSelf, PlayerModel<PastSelf>> {
        Aura(PastSelfRenderer parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, PastSelf self,
                           float swing, float amount, float partial, float age, float headYaw, float headPitch) {
            // The pattern binds the parent model as a Ghost, which is needed for draw; any other
            // model is skipped.
            if (!(getParentModel() instanceof Ghost wire)) {
                return;
            }
            float presence = presence(self, partial);
            if (presence <= 0.02) {
                return;
            }
            double now = (double) self.level().getGameTime() + partial;
            // breath runs from 0 to 1 on a slower cycle than the body's shimmer.
            double breath = 0.5 + 0.5 * Math.sin(now * 0.13 + self.getId());
            int rgb = self.soulColor();
            // Alpha is 0.16 to 0.24, plus 0.10 while casting, times presence; at breath 0.5,
            // casting and full presence it is 0.30, or 76 out of 255.
            float alpha = (float) ((0.16 + 0.08 * breath + (self.casting() ? 0.10 : 0.0)) * presence);
            VertexConsumer buffer = buffers.getBuffer(
                    RenderType.entityTranslucentEmissive(PastSelfRenderer.skin(self).texture()));
            // The push and pop keep the enlargement to this pass, so later layers draw at normal
            // size.
            pose.pushPose();
            pose.scale(1.07f, 1.035f, 1.07f);
            pose.translate(0.0, -0.03, 0.0);
            // Calling draw rather than renderToBuffer skips argb and clean but keeps the crumble.
            // Full-bright light makes the aura ignore world lighting.
            wire.draw(pose, buffer, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    (int) (Mth.clamp(alpha, 0f, 1f) * 255) << 24 | rgb);
            pose.popPose();
        }
    }

    /** How fully there the ghost is this frame: risen → held → fading while it crumbles. */
    static float presence(PastSelf self, float partial) {
        double now = (double) self.level().getGameTime() + partial;
        // rise eases from 0 to 1 over 24 ticks after risenAt. drift falls from 1 to 0.65 over the
        // first 40 ticks of crumbling.
        double rise = smooth(Mth.clamp((now - self.risenAt()) / 24.0, 0.0, 1.0));
        double drift = self.crumbling()
                ? 1.0 - 0.35 * Mth.clamp((now - self.crumbledAt()) / 40.0, 0.0, 1.0)
                : 1.0;
        return (float) (rise * drift);
    }

    private static double smooth(double linear) {
        // Smoothstep 3t² − 2t³ with zero slope at both ends: 0.25 maps to 0.15625 and 0.5 to 0.5.
        return linear * linear * (3.0 - 2.0 * linear);
    }

    /** The owner's skin when the owner is in the player list; otherwise the default skin for the id. */
    static PlayerSkin skin(PastSelf self) {
        UUID owner = self.getOwnerUUID();
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (owner != null && connection != null) {
            PlayerInfo info = connection.getPlayerInfo(owner);
            if (info != null) {
                return info.getSkin();
            }
        }
        // Without an owner, the entity's own UUID picks the default skin.
        return DefaultPlayerSkin.get(owner == null ? self.getUUID() : owner);
    }

    @Override
    public void render(PastSelf self, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Pick the model that matches the skin before the base renderer draws it.
        PlayerSkin skin = skin(self);
        // Choosing the model from the skin's model type keeps arm width matched to the skin
        // texture.
        Ghost wire = skin.model() == PlayerSkin.Model.SLIM ? slim : wide;
        this.model = wire;
        // All parts are made visible again on the shared model before it is set up.
        wire.setAllVisible(true);

        double now = (double) self.level().getGameTime() + partial;
        float presence = presence(self, partial);
        int rgb = self.soulColor();
        // shimmer is 0 to 1; the id times 1.7 staggers the phase between ghosts.
        double shimmer = 0.5 + 0.5 * Math.sin(now * 0.09 + self.getId() * 1.7);
        double wash = 0.58 + 0.10 * shimmer; // how far the tint moves from white toward the soul color
        // With wash between 0.58 and 0.68 each channel moves from 255 toward the soul color; a
        // channel of 0 at wash 0.6 gives 102.
        int r = (int) Mth.lerp(wash, 255, (rgb >> 16) & 0xFF);
        int g = (int) Mth.lerp(wash, 255, (rgb >> 8) & 0xFF);
        int b = (int) Mth.lerp(wash, 255, rgb & 0xFF);
        // Alpha is 0.40 to 0.47, plus 0.08 while casting, times presence; at full shimmer, casting
        // and full presence it is 0.55, or 140 out of 255.
        float alpha = (float) ((0.40 + 0.07 * shimmer + (self.casting() ? 0.08 : 0.0)) * presence);
        wire.argb = (int) (Mth.clamp(alpha, 0f, 1f) * 255) << 24 | r << 16 | g << 8 | b;
        wire.clean = self.crumbling();
        // The same 36-tick span the item layer uses, clamped here to 0–1.
        wire.crumble = self.crumbling() ? Mth.clamp((now - self.crumbledAt()) / 36.0, 0.0, 1.0) : 0.0;
        // Main-hand item is held in the right arm.
        wire.rightArmPose = self.getMainHandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        // The left arm always uses the empty pose, since only the main-hand item is shown.
        wire.leftArmPose = HumanoidModel.ArmPose.EMPTY;

        pose.pushPose();
        // While rising, the body is squashed flat and wide, growing to full height.
        double rise = smooth(Mth.clamp((now - self.risenAt()) / 24.0, 0.0, 1.0));
        if (rise < 1.0) {
            // At rise 0 the model is 1.35 times as wide and 0.04 as tall; at rise 0.5 it is 1.175
            // and 0.5. The floor of 0.04 keeps the height above zero.
            pose.scale((float) (1.0 + 0.35 * (1.0 - rise)),
                    (float) Math.max(0.04, rise),
                    (float) (1.0 + 0.35 * (1.0 - rise)));
        }
        super.render(self, yaw, partial, pose, buffers, light);
        // Popping undoes the rise squash after the base renderer and its layers have drawn.
        pose.popPose();
    }

    @Override
    protected RenderType getRenderType(PastSelf self, boolean invisible, boolean translucent, boolean glowing) {
        // Always translucent, whatever the invisible and glowing flags say, so the tint alpha
        // takes effect.
        return RenderType.entityTranslucent(getTextureLocation(self));
    }

    @Override
    public ResourceLocation getTextureLocation(PastSelf self) {
        return skin(self).texture();
    }

    @Override
    protected boolean shouldShowName(PastSelf self) {
        // The name shows only when the ghost is not crumbling and its presence, taken at partial
        // tick 0, is above 0.6.
        return !self.crumbling() && presence(self, 0.0f) > 0.6 && super.shouldShowName(self);
    }

    @Override
    protected float getFlipDegrees(PastSelf self) {
        return 0.0f; // never the dead-player orientation
    }

    @Override
    protected void scale(PastSelf self, PoseStack pose, float partial) {
        // The same 0.9375 scale the vanilla player renderer uses, so the ghost is player-sized.
        pose.scale(0.9375f, 0.9375f, 0.9375f);
    }
}
