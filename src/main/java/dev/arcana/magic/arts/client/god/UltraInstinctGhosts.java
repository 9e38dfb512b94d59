package dev.arcana.magic.arts.client.god;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Captures player model poses and draws them again as translucent ghost
 * copies of the player model.
 */
final class UltraInstinctGhosts {
    private UltraInstinctGhosts() {
    }

    /** The position, rotation and scale of a ModelPart. */
    record Part(float x, float y, float z, float xRot, float yRot, float zRot,
                float xScale, float yScale, float zScale) {
        static Part of(ModelPart part) {
            return new Part(part.x, part.y, part.z, part.xRot, part.yRot, part.zRot,
                    part.xScale, part.yScale, part.zScale);
        }

        void apply(ModelPart part) {
            part.x = x;
            part.y = y;
            part.z = z;
            part.xRot = xRot;
            part.yRot = yRot;
            part.zRot = zRot;
            part.xScale = xScale;
            part.yScale = yScale;
            part.zScale = zScale;
        }
    }

    /**
     * A captured body pose with everything a ghost needs: model parts, the
     * geometry variant (wide/slim), the skin, and the values of the base
     * transform.
     */
    record Pose(Part head, Part body, Part rightArm, Part leftArm, Part rightLeg,
                Part leftLeg, boolean slim, ResourceLocation skin,
                float bodyYaw, boolean crouching, float scale) {
    }

    /** The pose a player was last drawn with and the frame it was recorded in. */
    private record Seen(Pose pose, long frame) {
    }

    /**
     * Keyed by player UUID; nextFrame() clears it all once it holds over 256 entries, so it can't
     * grow without bound.
     */
    private static final Map<UUID, Seen> DRAWN = new HashMap<>();
    private static PlayerModel<AbstractClientPlayer> wide;
    private static PlayerModel<AbstractClientPlayer> slim;
    /**
     * Frame counter that nextFrame() advances; records older than two frames are not reused.
     */
    private static long frame;

    /** Advances the frame clock; the records are dropped if they grow large. */
    static void nextFrame() {
        frame++;
        if (DRAWN.size() > 256) {
            DRAWN.clear();
        }
    }

    /** Drops all records and cached models. */
    static void clear() {
        DRAWN.clear();
        wide = null;
        slim = null;
    }

    @SuppressWarnings("unchecked")
    static PlayerModel<AbstractClientPlayer> model(boolean slim) {
        EntityModelSet set = Minecraft.getInstance().getEntityModels();
        if (slim) {
            UltraInstinctGhosts.slim = UltraInstinctGhosts.slim != null
                    ? UltraInstinctGhosts.slim
                    : new PlayerModel(set.bakeLayer(ModelLayers.PLAYER_SLIM), true);
            return UltraInstinctGhosts.slim;
        }
        wide = wide != null
                ? wide
                : new PlayerModel(set.bakeLayer(ModelLayers.PLAYER), false);
        return wide;
    }

    /** Records the pose a player was just drawn with; first-person passes are skipped. */
    static void seen(AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model, float partialTick) {
        // A first-person pass poses the model for the camera view, which would not match the body
        // seen from outside.
        if (FirstPersonMode.isFirstPersonPass()) {
            return;
        }
        DRAWN.put(player.getUUID(), new Seen(pose(player, model, partialTick), frame));
    }

    /**
     * A body pose for the player: their own drawn pose when one was recorded
     * within the last two frames, otherwise a fresh pose evaluated on a cached
     * model by the vanilla steps (prepareMobModel then setupAnim). Null if that
     * evaluation fails.
     */
    static @Nullable Pose capture(AbstractClientPlayer player) {
        Seen seen = DRAWN.get(player.getUUID());
        // A record counts as recent for up to two frames, so a player drawn in the last couple of
        // frames keeps their exact rendered pose.
        if (seen != null && frame - seen.frame <= 2) {
            return seen.pose;
        }
        try {
            float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
            PlayerModel<AbstractClientPlayer> model = model(player.getSkin().model() == PlayerSkin.Model.SLIM);
            float bodyYaw = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
            float headYaw = Mth.rotLerp(partial, player.yHeadRotO, player.yHeadRot);
            float headPitch = Mth.lerp(partial, player.xRotO, player.getXRot());
            // Speed is capped at 1, as the vanilla living renderer does before posing.
            float walkSpeed = Math.min(1.0F, player.walkAnimation.speed(partial));
            float walkPosition = player.walkAnimation.position(partial);
            model.attackTime = player.getAttackAnim(partial);
            // Riding and young are forced off so the shared cached model isn't left with a state
            // from an earlier player.
            model.riding = false;
            model.young = false;
            model.crouching = player.isCrouching();
            model.swimAmount = player.getSwimAmount(partial);
            model.prepareMobModel(player, walkPosition, walkSpeed, partial);
            model.setupAnim(player, walkPosition, walkSpeed, player.tickCount + partial,
                    Mth.wrapDegrees(headYaw - bodyYaw), headPitch);
            return pose(player, model, partial);
        } catch (RuntimeException failure) {
            return null;
        }
    }

    private static Pose pose(AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model, float partialTick) {
        return new Pose(Part.of(model.head), Part.of(model.body),
                Part.of(model.rightArm), Part.of(model.leftArm),
                Part.of(model.rightLeg), Part.of(model.leftLeg),
                player.getSkin().model() == PlayerSkin.Model.SLIM,
                player.getSkin().texture(),
                Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot),
                player.isCrouching(),
                player.getScale());
    }

    /** The cached model with a recorded pose applied and outer layers synced. */
    static PlayerModel<AbstractClientPlayer> posed(Pose pose) {
        PlayerModel<AbstractClientPlayer> model = model(pose.slim());
        // The shared model may have parts hidden by another use, so all are shown again first.
        model.setAllVisible(true);
        pose.head().apply(model.head);
        pose.body().apply(model.body);
        pose.rightArm().apply(model.rightArm);
        pose.leftArm().apply(model.leftArm);
        pose.rightLeg().apply(model.rightLeg);
        pose.leftLeg().apply(model.leftLeg);
        // The outer layers follow their inner parts, so the skin overlay moves with the pose.
        model.hat.copyFrom(model.head);
        model.jacket.copyFrom(model.body);
        model.rightSleeve.copyFrom(model.rightArm);
        model.leftSleeve.copyFrom(model.leftArm);
        model.rightPants.copyFrom(model.rightLeg);
        model.leftPants.copyFrom(model.leftLeg);
        return model;
    }

    /**
     * The player renderer's base transforms relative to the camera, then an
     * optional swell around the middle of the body.
     */
    static void place(PoseStack pose, Pose body, Vec3 position, Vec3 camera, double scaleFactor) {
        pose.translate(position.x - camera.x,
                position.y - camera.y + (body.crouching() ? body.scale() * -2.0F / 16.0D : 0.0D),
                position.z - camera.z);
        pose.scale(body.scale(), body.scale(), body.scale());
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - body.bodyYaw()));
        pose.scale(-1.0F, -1.0F, 1.0F);
        // 0.9375 is the player renderer's model scale, and -1.501 lifts the model space so the
        // feet rest on the position.
        pose.scale(0.9375F, 0.9375F, 0.9375F);
        pose.translate(0.0D, -1.501D, 0.0D);
        // The swell is centred 0.75 model units below the origin, so the ghost grows around the
        // middle of the body instead of from its head.
        if (scaleFactor != 1.0D) {
            pose.translate(0.0D, 0.75D, 0.0D);
            pose.scale((float) scaleFactor, (float) scaleFactor, (float) scaleFactor);
            pose.translate(0.0D, -0.75D, 0.0D);
        }
    }

    /** Draws one ghost, full bright, tinted and at the given opacity. */
    static void body(PoseStack pose, MultiBufferSource buffers, Pose body, int rgb, float alpha) {
        // Below about one step of 8-bit alpha, nothing visible would be drawn.
        if (alpha <= 0.004F) {
            return;
        }
        PlayerModel<AbstractClientPlayer> model = posed(body);
        // Alpha goes into the top byte, e.g. 0.5 becomes 128 (0x80); the rgb is masked to 24 bits.
        int color = (Math.clamp(Math.round(alpha * 255.0F), 0, 255) << 24) | (rgb & 0xFFFFFF);
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityTranslucentEmissive(body.skin()));
        model.renderToBuffer(pose, consumer, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, color);
    }
}
