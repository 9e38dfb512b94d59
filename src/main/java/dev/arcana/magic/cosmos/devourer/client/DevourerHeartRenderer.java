/*
 * Draws each DevourerHeart through GeckoLib by pairing the entity with one shared Animatable
 * object that owns the animation controller, at double scale, with no shadow, a glow layer and a
 * red hurt overlay. Each frame the controller's choose method reads the heart being rendered and
 * picks death, then hurt, then beat, then idle, restarting the one-shot clips only when a new
 * wound or beat stamp appears. Because the one Animatable serves every heart, per-heart progress
 * lives in a map keyed by entity id and pruned as hearts leave the level.
 */
package dev.arcana.magic.cosmos.devourer.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.cosmos.devourer.DevourerContent;
import dev.arcana.magic.cosmos.devourer.DevourerHeart;
import dev.arcana.util.GuardClient;

import java.util.HashMap;
import java.util.Map;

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
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Renders the Devourer's heart as a GeckoLib model with idle, beat, hurt and
 * death animations and an auto-glowing layer; render failures are contained.
 */
final class DevourerHeartRenderer
        extends GeoReplacedEntityRenderer<DevourerHeart, DevourerHeartRenderer.Animatable> {

    static final String FEATURE = "Regolith Devourer (heart model)";

    DevourerHeartRenderer(EntityRendererProvider.Context context) {
        super(context, new Model(), new Animatable());
        // Doubles the model's size, and AutoGlowingGeoLayer adds GeckoLib's emissive pass over the
        // base model.
        withScale(2.0F);
        shadowRadius = 0.0F;
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    @Override
    public void render(DevourerHeart entity, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        GuardClient.draw(FEATURE, poseStack,
                () -> super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight));
    }

    @Override
    protected float getDeathMaxRotation(Animatable animatable) {
        // Zeroing GeckoLib's death rotation leaves the dying pose to the DEATH animation alone.
        return 0.0F; // no death tilt
    }

    @Override
    public RenderType getRenderType(Animatable animatable, ResourceLocation texture,
            MultiBufferSource bufferSource, float partialTick) {
        // Cutout drops transparent texels, and no-cull keeps back faces visible.
        return RenderType.entityCutoutNoCull(texture);
    }

    @Override
    public int getPackedOverlay(Animatable animatable, float u, float partialTick) {
        // With no entity in hand there is no tint. Otherwise the overlay's hurt row is used while
        // the heart's hurtTime is above zero, which gives the red flash.
        return currentEntity == null ? OverlayTexture.NO_OVERLAY
                : OverlayTexture.pack(OverlayTexture.u(u),
                        OverlayTexture.v(((DevourerHeart) currentEntity).hurtTime > 0));
    }

    /**
     * Every heart shares the same geometry, texture and animation files.
     */
    static final class Model extends GeoModel<Animatable> {

        static final ResourceLocation GEOMETRY = ResourceLocation.fromNamespaceAndPath(
                "arcana", "geo/entity/devourer_heart.geo.json");
        static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
                "arcana", "textures/entity/devourer_heart.png");
        static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath(
                "arcana", "animations/entity/devourer_heart.animation.json");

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
    }

    static final class Animatable implements GeoReplacedEntity {

        static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.devourer_heart.idle");
        static final RawAnimation BEAT = RawAnimation.begin().thenPlay("animation.devourer_heart.beat");
        static final RawAnimation HURT = RawAnimation.begin().thenPlay("animation.devourer_heart.hurt");
        static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.devourer_heart.death");

        /**
         * Number of ticks after a beat stamp during which BEAT plays; for a beatTime of 200, BEAT
         * plays on ticks 200 through 215.
         */
        static final int BEAT_TICKS = 16;

        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
        /**
         * Per heart id, the last beat started and the last wound answered, so
         * each restarts its one-shot animation only once.
         */
        private final Map<Integer, long[]> marks = new HashMap<>();

        @Override
        public EntityType<?> getReplacingEntityType() {
            return DevourerContent.HEART;
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // One controller named main, defaulting to a 2-tick blend, asks choose for the state
            // every frame.
            controllers.add(new AnimationController<>(this, "main", 2, this::choose));
        }

        private PlayState choose(AnimationState<Animatable> state) {
            // Without a heart in the render data, the controller stops.
            if (!(state.getData(DataTickets.ENTITY) instanceof DevourerHeart heart)) {
                return PlayState.STOP;
            }
            AnimationController<Animatable> controller = state.getController();
            long now = heart.level().getGameTime();
            long[] mark = marks.computeIfAbsent(heart.getId(), k -> new long[]{Long.MIN_VALUE, Long.MIN_VALUE});
            // Drop entries for hearts no longer in the level.
            if (marks.size() > 16) {
                // Runs while more than 16 hearts are tracked; the current heart is still in its
                // level, so its fresh entry survives.
                marks.keySet().removeIf(id -> heart.level().getEntity(id) == null);
            }
            // Death outranks everything and eases in over 3 ticks; DEATH holds its last frame.
            if (heart.dying()) {
                controller.transitionLength(3);
                return state.setAndContinue(DEATH);
            }
            if (heart.hurtTime > 4) {
                // The tick the wound landed identifies the hit; wounds within
                // two ticks of the last answered one count as the same hit.
                long wound = now - (10 - heart.hurtTime);
                // The wound tick stays fixed as hurtTime counts down. At tick 100 with hurtTime 10
                // it is 100, and at tick 101 with hurtTime 9 it is still 100, so HURT restarts
                // only on a new hit and plays while hurtTime runs from 10 down to 5.
                if (Math.abs(mark[1] - wound) > 2) {
                    mark[1] = wound;
                    controller.forceAnimationReset();
                }
                controller.transitionLength(1);
                return state.setAndContinue(HURT);
            }
            // Beats play only when no wound is showing; a stamp inside the last 16 ticks keeps
            // BEAT, and a new stamp restarts it.
            if (now - heart.beatTime < BEAT_TICKS) {
                // Restart the beat once per beat stamp.
                if (mark[0] != heart.beatTime) {
                    mark[0] = heart.beatTime;
                    controller.forceAnimationReset();
                }
                controller.transitionLength(1);
                return state.setAndContinue(BEAT);
            }
            // Idle loops, with a slower 4-tick blend back from any one-shot.
            controller.transitionLength(4);
            return state.setAndContinue(IDLE);
        }
    }
}
