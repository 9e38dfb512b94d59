package dev.arcana.magic.arts.client.shadowtraining;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.zigythebird.bendable_cuboids.impl.compatibility.PlayerBendHelper;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import dev.arcana.animation.pal.PalAnimationLayers;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.magic.arts.shadowtraining.MeditatingBody;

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
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.fml.ModList;

/**
 * Renders the trainee's body where it sat, through the player model and the trainee's skin,
 * posed by the meditation clip and bent by the rig when available. Before waking it is held
 * still; on waking it fades out over 16 ticks.
 */
public final class MeditatingBodyRenderer
        extends LivingEntityRenderer<MeditatingBody, PlayerModel<MeditatingBody>> {

    /**
     * Both models share this renderer. render picks one per draw from the trainee's skin type.
     */
    private final Seated wide, slim;

    public MeditatingBodyRenderer(EntityRendererProvider.Context context) {
        // The wide model goes to the superclass, which keeps it in this.model. 0.5 is the shadow
        // radius.
        super(context, new Seated(context.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        this.wide = (Seated) this.model;
        this.slim = new Seated(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
    }

    // The player model with the rig's bend applied (only while a clip is active) and the
    // wake fade baked into the alpha.
    static final class Seated extends PlayerModel<MeditatingBody> {
        // Bones the rig bends: torso, arms and legs.
        private static final String[] BENDING = {
            "torso", "right_arm", "left_arm", "right_leg", "left_leg"};

        /**
         * Overwritten before every draw by render. The top byte carries the fade alpha, and the
         * color bits stay white so the skin is untinted.
         */
        int argb = 0xFFFFFFFF;

        Seated(ModelPart root, boolean slim) { super(root, slim); }

        @Override
        public void setupAnim(MeditatingBody entity, float limbSwing, float limbSwingAmount,
                float ageInTicks, float netHeadYaw, float headPitch) {
            // The body never moves: no limb swing and no head tracking.
            super.setupAnim(entity, 0, 0, ageInTicks, 0, 0);
            // Runs after the vanilla pose so the bend is applied on top of it.
            bend(entity);
        }

        // Applies the clip's bend to each part and its outer layer; zero when no clip is active.
        private void bend(MeditatingBody entity) {
            // PlayerBendHelper comes from bendable_cuboids, so return before touching it when that
            // mod is absent.
            if (!ModList.get().isLoaded("bendable_cuboids")) return;
            PalAnimationLayers layers = PalAnimationService.INSTANCE.layerFor(entity);
            boolean active = layers != null && layers.isActive();
            // Index i of parts, outer and BENDING must name the same limb.
            ModelPart[] parts = {body, rightArm, leftArm, rightLeg, leftLeg};
            ModelPart[] outer = {jacket, rightSleeve, leftSleeve, rightPants, leftPants};
            for (int i = 0; i < parts.length; i++) {
                // Both models are shared by every body, so zero is written when no clip plays;
                // otherwise the previous body's bend would stay on the parts.
                float bend = 0;
                if (active) {
                    var transform = layers.get3DTransform(new PlayerAnimBone(BENDING[i]));
                    bend = transform.getBend();
                }
                PlayerBendHelper.bend(parts[i], bend);
                PlayerBendHelper.bend(outer[i], bend);
            }
        }

        // No hurt overlay; draws with the fade alpha instead of the given color.
        @Override
        public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight,
                int packedOverlay, int color) {
            // The color argument is ignored so the fade alpha always applies.
            super.renderToBuffer(poseStack, buffer, packedLight, OverlayTexture.NO_OVERLAY, argb);
        }
    }

    // The trainee's skin, or a default skin when the trainee is unknown to this client.
    static PlayerSkin skin(MeditatingBody body) {
        UUID id = body.trainee();
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // With no connection or no trainee id this falls through to a default skin.
        if (id != null && connection != null) {
            PlayerInfo info = connection.getPlayerInfo(id);
            if (info != null) return info.getSkin();
        }
        // Without a trainee, the body's own UUID picks the default skin, so the choice stays
        // stable per body.
        return DefaultPlayerSkin.get(id == null ? body.getUUID() : id);
    }

    // Once woken, the body eases out over 16 ticks; before that it is fully visible.
    static double smooth(double t) {
        t = Mth.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    static float presence(MeditatingBody body, float partial) {
        if (!body.woken()) return 1;
        // Example: 8 ticks after waking, fade is 0.5, smooth gives 0.5 and presence is 0.5. From
        // 16 ticks on, presence is 0.
        double fade = ((double) body.level().getGameTime() + partial - body.wokenAt()) / 16d;
        return (float) (1 - smooth(fade));
    }

    @Override
    public void render(MeditatingBody entity, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        float presence = presence(entity, partialTick);
        // presence reaches 0.01 slightly before the 16 ticks end, so drawing stops a little early.
        if (presence <= 0.01f) return; // fully faded out

        PlayerSkin skin = skin(entity);
        Seated entityModel = skin.model() == PlayerSkin.Model.SLIM ? slim : wide;
        // Must be set before super.render, which draws whatever this.model holds.
        this.model = entityModel;
        // Both models are shared, so visibility and arm poses are reset on every draw.
        entityModel.setAllVisible(true);
        entityModel.rightArmPose = HumanoidModel.ArmPose.EMPTY;
        entityModel.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        // Example: presence 0.5 gives alpha 127, so argb is 0x7FFFFFFF.
        entityModel.argb = (((int) (Mth.clamp(presence, 0, 1) * 255)) << 24) | 0xFFFFFF;
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    protected RenderType getRenderType(MeditatingBody entity, boolean bodyVisible,
            boolean translucent, boolean glowing) {
        // Always translucent, even at full presence, so the fade alpha is honored.
        return RenderType.entityTranslucent(getTextureLocation(entity));
    }

    @Override
    public ResourceLocation getTextureLocation(MeditatingBody entity) {
        return skin(entity).texture();
    }

    @Override
    protected float getFlipDegrees(MeditatingBody entity) { return 0; }
}
