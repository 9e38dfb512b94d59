package dev.arcana.magic.kraken.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.kraken.KrakenContent;
import dev.arcana.magic.kraken.KrakenTentacle;
import dev.arcana.magic.kraken.TentacleShape;
import dev.arcana.util.GuardClient;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import software.bernie.geckolib.animatable.GeoReplacedEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.util.Color;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Renders the kraken tentacle through GeckoLib, driving the authored bones from the entity's
 * {@link TentacleShape} pose and fading the model out once the tentacle is dying.
 */
final class TentacleRenderer extends GeoReplacedEntityRenderer<KrakenTentacle, TentacleRenderer.Animatable> {

    /** {@link GuardClient} feature name for this renderer. */
    static final String FEATURE = "Kraken tentacle (model)";

    /** Render scale of the model. */
    static final float SCALE = 8.0F;

    /** Sign applied to the pose's pitch and lean rotations. */
    static final float PITCH = -1.0F;

    /**
     * The model is drawn at eight times its authored size and casts no shadow. The glow layer adds
     * the model's emissive pass on top.
     */
    TentacleRenderer(EntityRendererProvider.Context context) {
        super(context, new Model(), new Animatable());
        withScale(SCALE);
        shadowRadius = 0.0F;
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    /**
     * How present the tentacle reads: 1 while alive; once dying, it fades from 1 to 0 along a smoothstep
     * between death ticks 34 and 48.
     */
    static float presence(KrakenTentacle tentacle, float partialTick) {
        // Living tentacles are always fully present, so the fade only starts once the entity is
        // dead or dying.
        if (!tentacle.isDeadOrDying()) {
            return 1.0F;
        }
        // Worked example: at death ticks 34 and below t clamps to 0, giving 1. At tick 41, t is
        // 0.5, giving 0.5. From tick 48, t is 1, giving 0.
        double t = Math.clamp((tentacle.deathTime + partialTick - 34.0F) / 14.0F, 0.0F, 1.0F);
        // Smoothstep, inverted so the fade runs 1 -> 0.
        return (float) (1.0 - t * t * (3.0 - 2.0 * t));
    }

    /**
     * This skips the frame once presence drops below about one step of 8-bit alpha (1/255 ≈
     * 0.0039), where nothing would show.
     */
    @Override
    public void render(KrakenTentacle tentacle, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // Skip rendering once the tentacle has all but faded.
        if (presence(tentacle, partialTick) <= 0.004F) return;
        // Guarded so a throw in this renderer is contained.
        GuardClient.draw(FEATURE, poseStack, () -> super.render(tentacle, entityYaw, partialTick, poseStack, bufferSource, packedLight));
    }

    /**
     * With zero, the vanilla sideways tip-over on death is off, so only the sever animation and
     * the fade show the death.
     */
    @Override
    protected float getDeathMaxRotation(Animatable animatable) {
        return 0.0F;
    }

    /**
     * Alpha below 1 only shows with a translucent type. A null current entity falls back to
     * cutout.
     */
    @Override
    public net.minecraft.client.renderer.RenderType getRenderType(Animatable animatable, net.minecraft.resources.ResourceLocation texture,
                                                                  MultiBufferSource bufferSource, float partialTick) {
        // Translucent only while fading; cutout otherwise.
        return currentEntity != null && presence(currentEntity, partialTick) < 0.999F
                ? RenderType.entityTranslucent(texture)
                : RenderType.entityCutoutNoCull(texture);
    }

    /**
     * Presence becomes the vertex alpha; without a current entity the model draws opaque white.
     */
    @Override
    public Color getRenderColor(Animatable animatable, float partialTick, int packedLight) {
        return currentEntity == null ? Color.WHITE : Color.ofRGBA(1.0F, 1.0F, 1.0F, presence(currentEntity, partialTick));
    }

    /**
     * The red hurt tint is kept off once deathTime is nonzero, so it never shows over the fade.
     */
    @Override
    public int getPackedOverlay(Animatable animatable, float u, float partialTick) {
        // Hurt flash, but only while the tentacle is not dying.
        return currentEntity == null ? OverlayTexture.NO_OVERLAY
                : OverlayTexture.pack(OverlayTexture.u(u),
                OverlayTexture.v(currentEntity.hurtTime > 0 && currentEntity.deathTime == 0));
    }

    /** Geometry, texture and animation paths, plus the per-frame pose taken from the entity. */
    static final class Model extends GeoModel<Animatable> {

        static final ResourceLocation GEOMETRY =
                ResourceLocation.fromNamespaceAndPath("arcana", "geo/entity/kraken_tentacle.geo.json");
        static final ResourceLocation TEXTURE =
                ResourceLocation.fromNamespaceAndPath("arcana", "textures/entity/kraken_tentacle.png");
        static final ResourceLocation ANIMATIONS =
                ResourceLocation.fromNamespaceAndPath("arcana", "animations/entity/kraken_tentacle.animation.json");

        @Override
        public ResourceLocation getModelResource(Animatable animatable) {
            return GEOMETRY;
        }

        @Override
        public ResourceLocation getTextureResource(Animatable animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(Animatable animatable) {
            return ANIMATIONS;
        }

        /**
         * Applies the entity's {@link TentacleShape} pose on top of the rigged animation: the root bone
         * leans and rises, and each segment bone {@code t0}..{@code t9} pitches and bends sideways. While
         * dying, the pose is weighted down to nothing over the first ten death ticks.
         */
        @Override
        public void setCustomAnimations(Animatable animatable, long instanceId, AnimationState<Animatable> animationState) {
            // The rigged animation runs first, so the pose below is layered over bones it already
            // set.
            super.setCustomAnimations(animatable, instanceId, animationState);
            // Without a tentacle entity in the state data, the bones keep the plain animation.
            if (!(animationState.getData(DataTickets.ENTITY) instanceof KrakenTentacle tentacle)) return;

            float partialTick = animationState.getPartialTick();
            TentacleShape.Pose shape;
            float presence = 1.0F;
            // The pose weight eases from 1 to 0 over death ticks 0 to 10. For example, at tick 5,
            // t is 0.5 and the weight is 0.5. Past tick 10 the method returns and leaves only the
            // sever animation.
            if (tentacle.isDeadOrDying()) {
                float since = tentacle.deathTime + partialTick;
                double t = Math.clamp(since / 10.0, 0.0, 1.0);
                presence = (float) (1.0 - t * t * (3.0 - 2.0 * t));
                if (presence <= 0.0F) return;
                // Keep the pose frozen at the moment of death.
                shape = TentacleShape.pose(tentacle.state(), tentacle.stateTime(partialTick) - since, tentacle.seed());
            } else {
                shape = tentacle.pose(partialTick);
            }

            // While dying, add onto what the sever animation already set instead of the rest pose.
            boolean clip = tentacle.isDeadOrDying();
            // The lambdas need an effectively final copy, because presence is reassigned above.
            float w = presence;
            // Rise is in blocks. At scale 8, 1 block is 16 / 8 = 2 model units.
            getBone("root").ifPresent(bone -> {
                BoneSnapshot rest = bone.getInitialSnapshot();
                bone.setRotX(rest.getRotX() + TentacleRenderer.PITCH * w * (float) shape.lean);
                // Rise is converted from blocks to model units at the render scale.
                bone.setPosY((clip ? bone.getPosY() : rest.getOffsetY()) + w * (float) (shape.rise * 16.0 / TentacleRenderer.SCALE));
            });
            // This expects bones t0..t9 and at least ten entries in shape.pitch and shape.side. A
            // missing bone is skipped.
            for (int i = 0; i < 10; i++) {
                final int seg = i;
                getBone("t" + i).ifPresent(bone -> {
                    BoneSnapshot rest = bone.getInitialSnapshot();
                    bone.setRotX((clip ? bone.getRotX() : rest.getRotX()) + TentacleRenderer.PITCH * w * (float) shape.pitch[seg]);
                    bone.setRotZ((clip ? bone.getRotZ() : rest.getRotZ()) + w * (float) shape.side[seg]);
                });
            }
        }
    }

    /** The GeckoLib animatable that stands in for the tentacle entity. */
    static final class Animatable implements GeoReplacedEntity {

        /**
         * Idle loops while alive. The controller switches to SEVER once the entity is dead or
         * dying.
         */
        static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.kraken_tentacle.idle");
        /** Played once and held when the tentacle is dying. */
        static final RawAnimation SEVER = RawAnimation.begin().thenPlayAndHold("animation.kraken_tentacle.sever");

        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

        @Override
        public EntityType<?> getReplacingEntityType() {
            return KrakenContent.TENTACLE;
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // Changes between IDLE and SEVER blend over 2 ticks.
            controllers.add(new AnimationController<>(this, "main", 2, state -> {
                // Without a tentacle entity the controller stops.
                Object data = state.getData(DataTickets.ENTITY);
                if (!(data instanceof KrakenTentacle tentacle)) return PlayState.STOP;
                // SEVER plays once and then holds its last frame for as long as the tentacle stays
                // dying.
                return state.setAndContinue(tentacle.isDeadOrDying() ? SEVER : IDLE);
            }));
        }

    }
}
