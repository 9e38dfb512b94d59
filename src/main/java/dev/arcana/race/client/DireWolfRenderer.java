/*
 * Draws alpha and pack dire wolves with a GeckoLib replaced-entity model, fading them out after
 * death or after leaving. The fade value from presence is read on every frame by the render skip,
 * the render-type choice, the tint alpha and the glow layer, so all four agree on when a wolf
 * counts as opaque. The model picks the texture by wolf kind and adds head follow on top of the
 * animated pose. The animatable's controller picks one clip per frame, in the order death, howl,
 * pounce, bite, then run, walk or idle.
 */
package dev.arcana.race.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.race.DireWolf;
import dev.arcana.race.RaceMobs;
import dev.arcana.util.GuardClient;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;

import software.bernie.geckolib.animatable.GeoReplacedEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.util.Color;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Client render of a dire wolf (alpha or pack) through a GeckoLib replaced-entity model.
 *
 *  <p><b>Fade</b>: the model is drawn translucent only while fading out after death or after
 *  leaving; otherwise it is drawn cutout with its glow layer. */
public final class DireWolfRenderer extends GeoReplacedEntityRenderer<DireWolf, DireWolfRenderer.Animatable> {

    /**
     * Feature name under which super.render runs inside GuardClient.draw.
     */
    static final String FEATURE = "Races (dire wolves)";
    /** Scale of the pack wolves relative to the alpha. */
    static final float PACK_SCALE = 0.62f;

    public DireWolfRenderer(EntityRendererProvider.Context context, boolean alpha) {
        super(context, new Model(alpha), new Animatable(alpha));
        // The alpha casts a shadow of radius 1.0; pack wolves cast 0.6 and are scaled to
        // PACK_SCALE of the model.
        shadowRadius = (float) (alpha ? 1.0 : 0.6);
        if (!alpha) withScale(PACK_SCALE);
        // The glow layer checks presence itself, so it can stay registered while the wolf fades.
        addRenderLayer(new Glow(this));
    }

    /** Visibility from 1 to 0: fades between death ticks 36 and 46, and between 30 and 50
     *  ticks after leaving. */
    static float presence(DireWolf e, float pt) {
        // The fade position starts at 0, which gives full visibility when neither window applies.
        double at = 0;
        // Death window: at deathTime 41 with pt 0, at = (41 - 36) / 10 = 0.5.
        if (e.isDeadOrDying()) at = (e.deathTime + pt - 36f) / 10f;
        long left = e.level().getGameTime() - e.leaveTime;
        // The leave window counts only for 0 to 55 ticks after leaveTime; with left = 40, at = (40
        // - 30) / 20 = 0.5. The larger of the two windows wins.
        if (left >= 0 && left <= 55) at = Math.max(at, (left + pt - 30f) / 20f);
        // Clamping keeps the smoothstep below in range; left = 55 gives 1.25, clamped to 1, so
        // presence is 0.
        at = Math.clamp(at, 0, 1);
        // Smoothstep of at, inverted: at = 0.5 gives 1 - 0.25 * 2 = 0.5.
        return (float) (1 - at * at * (3 - 2 * at));
    }

    @Override
    public void render(DireWolf e, float yaw, float pt, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // Fully faded wolves are not drawn at all.
        if (presence(e, pt) <= 0.004f) return;
        GuardClient.draw(FEATURE, poseStack,
                () -> super.render(e, yaw, pt, poseStack, bufferSource, packedLight));
    }

    /** The entity doesn't rotate onto its side — the rig plays its own death animation. */
    @Override
    protected float getDeathMaxRotation(Animatable animatable) {
        return 0;
    }

    @Override
    public RenderType getRenderType(Animatable a, ResourceLocation tex,
                                    MultiBufferSource b, float pt) {
        // With no current entity the model draws cutout; 0.999 is the same threshold the glow
        // layer uses, so translucent drawing and a skipped glow always go together.
        boolean clear = currentEntity == null || presence(currentEntity, pt) >= 0.999f;
        return clear ? RenderType.entityCutoutNoCull(tex) : RenderType.entityTranslucent(tex);
    }

    @Override
    public Color getRenderColor(Animatable a, float pt, int light) {
        // The fade reaches the model only through this alpha, which takes effect only under the
        // translucent render type.
        return currentEntity == null ? Color.WHITE
                : Color.ofRGBA(1, 1, 1, presence(currentEntity, pt));
    }

    @Override
    public int getPackedOverlay(Animatable a, float u, float pt) {
        // The red hurt tint shows while hurtTime is positive or during death ticks 1 to 7; the &&
        // binds tighter than ||.
        return currentEntity == null ? OverlayTexture.NO_OVERLAY
                : OverlayTexture.pack(OverlayTexture.u(u),
                        OverlayTexture.v(currentEntity.hurtTime > 0
                                || currentEntity.deathTime > 0 && currentEntity.deathTime < 8));
    }

    /** Skips the emissive pass while the wolf is fading. */
    private static final class Glow extends AutoGlowingGeoLayer<Animatable> {
        private final DireWolfRenderer owner;

        Glow(DireWolfRenderer owner) {
            super(owner);
            this.owner = owner;
        }

        @Override
        public void render(PoseStack poseStack, Animatable animatable, BakedGeoModel bakedModel,
                           RenderType renderType, MultiBufferSource bufferSource,
                           VertexConsumer buffer, float pt, int packedLight, int packedOverlay) {
            // Glow is drawn only when the wolf is fully opaque or when no entity is set.
            if (owner.currentEntity == null
                    || presence(owner.currentEntity, pt) >= 0.999f) {
                super.render(poseStack, animatable, bakedModel, renderType, bufferSource, buffer,
                        pt, packedLight, packedOverlay);
            }
        }
    }

    /**
     * Serves one geometry and one animation file for both kinds; only the texture depends on the
     * alpha flag.
     */
    static final class Model extends GeoModel<Animatable> {
        static final ResourceLocation GEOMETRY = ResourceLocation.fromNamespaceAndPath(
                "arcana", "geo/entity/dire_wolf.geo.json");
        static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath(
                "arcana", "animations/entity/dire_wolf.animation.json");
        static final ResourceLocation ALPHA = ResourceLocation.fromNamespaceAndPath(
                "arcana", "textures/entity/dire_wolf.png");
        static final ResourceLocation PACK = ResourceLocation.fromNamespaceAndPath(
                "arcana", "textures/entity/dire_wolf_pack.png");

        private final boolean alpha;

        Model(boolean alpha) {
            this.alpha = alpha;
        }

        @Override
        public ResourceLocation getModelResource(Animatable a) {
            return GEOMETRY;
        }

        @Override
        public ResourceLocation getTextureResource(Animatable a) {
            return alpha ? ALPHA : PACK;
        }

        @Override
        public ResourceLocation getAnimationResource(Animatable a) {
            return ANIMATIONS;
        }

        @Override
        public void setCustomAnimations(Animatable unused, long instanceId,
                                        AnimationState<Animatable> animationState) {
            // A dying wolf keeps the death animation's pose untouched.
            if (animationState.getData(DataTickets.ENTITY) instanceof DireWolf dead
                    && dead.isDeadOrDying()) return;
            // Without entity model data there is no head angle to apply, so the animated pose is
            // left as is.
            EntityModelData data = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            if (data == null) return;
            // Head follow: the turn is split across neck and head, the nod goes to the head.
            float yaw = Mth.clamp(data.netHeadYaw(), -50f, 50f) * Mth.DEG_TO_RAD;
            // Pitch is clamped to ±30°, and the head takes 0.60 of it, so at most 18°.
            float pitch = Mth.clamp(data.headPitch(), -30f, 30f) * Mth.DEG_TO_RAD;
            // The rotations are added to the bone's current values, so they stack on the clip's
            // pose. Yaw is split 0.45 to the neck and 0.55 to the head, which adds up to the full
            // clamped turn: 40° gives 18° and 22°.
            getBone("neck").ifPresent(bone -> bone.setRotY(bone.getRotY() + 0.45f * yaw));
            getBone("head").ifPresent(bone -> {
                bone.setRotY(bone.getRotY() + 0.55f * yaw);
                bone.setRotX(bone.getRotX() + 0.60f * pitch);
            });
        }
    }

    /**
     * Shared by every wolf this renderer draws, so per-wolf state is kept in marks, keyed by
     * entity id.
     */
    static final class Animatable implements GeoReplacedEntity {
        /**
         * Idle, walk and run loop. Bite, pounce and howl play once. Death plays and holds its
         * final frame.
         */
        static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.dire_wolf.idle");
        static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.dire_wolf.walk");
        static final RawAnimation RUN = RawAnimation.begin().thenLoop("animation.dire_wolf.run");
        static final RawAnimation BITE = RawAnimation.begin().thenPlay("animation.dire_wolf.bite");
        static final RawAnimation POUNCE = RawAnimation.begin().thenPlay("animation.dire_wolf.pounce");
        static final RawAnimation HOWL = RawAnimation.begin().thenPlay("animation.dire_wolf.howl");
        static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.dire_wolf.death");

        private final boolean alpha;
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
        /** Per-wolf animation marks [bite, pounce, howl] so a replayed move restarts its clip;
         *  keyed by entity id and pruned of wolves no longer in the level. */
        private final Map<Integer, long[]> marks = new HashMap<>();

        Animatable(boolean alpha) {
            this.alpha = alpha;
        }

        @Override
        public EntityType<?> getReplacingEntityType() {
            return alpha ? RaceMobs.ALPHA_DIRE_WOLF : RaceMobs.DIRE_WOLF;
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // A single controller; its blend time of 5 ticks is replaced by each branch of choose.
            controllers.add(new AnimationController<>(this, "main", 5, this::choose));
        }

        private PlayState choose(AnimationState<Animatable> state) {
            // Frames that carry no dire wolf stop the controller.
            if (!(state.getData(DataTickets.ENTITY) instanceof DireWolf wolf)) return PlayState.STOP;
            AnimationController<Animatable> controller = state.getController();
            long now = wolf.level().getGameTime();
            // The marks start at Long.MIN_VALUE, so a wolf's first real move timestamp always
            // differs and restarts its clip.
            long[] seen = marks.computeIfAbsent(wolf.getId(),
                    id -> new long[]{Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE});
            // Pruning runs only once more than 64 ids are held, and drops ids whose entity is no
            // longer found in the current wolf's level.
            if (marks.size() > 64) marks.keySet().removeIf(id -> wolf.level().getEntity(id) == null);
            // Death outranks every other clip and is checked before any move timestamp.
            if (wolf.isDeadOrDying()) {
                controller.transitionLength(3);
                return state.setAndContinue(DEATH);
            }
            // Each move owns a window after its timestamp: howl 60 ticks, pounce 20, bite 12. With
            // howlTime 100 and now 130, 30 < 60, so the howl plays even if a bite happened at 125.
            if (now - wolf.howlTime < 60) { // howl outranks pounce and bite
                // A howlTime not seen before forces a reset, so a second howl inside the window
                // starts the clip over instead of continuing it.
                if (seen[2] != wolf.howlTime) { seen[2] = wolf.howlTime; controller.forceAnimationReset(); }
                controller.transitionLength(4);
                return state.setAndContinue(HOWL);
            }
            if (now - wolf.pounceTime < 20) {
                // The pounce mark in slot 1 restarts the clip the same way.
                if (seen[1] != wolf.pounceTime) { seen[1] = wolf.pounceTime; controller.forceAnimationReset(); }
                controller.transitionLength(2);
                return state.setAndContinue(POUNCE);
            }
            if (now - wolf.biteTime < 12) {
                // The bite mark in slot 0 restarts the clip the same way.
                if (seen[0] != wolf.biteTime) { seen[0] = wolf.biteTime; controller.forceAnimationReset(); }
                controller.transitionLength(2);
                return state.setAndContinue(BITE);
            }
            controller.transitionLength(6); // smooth the locomotion blends
            float speed = wolf.walkAnimation.speed();
            // Horizontal motion over 0.2 forces the run clip even at a low limb speed. Playback
            // speed is speed × 1.4 clamped to 0.8–1.6, so 0.9 gives 1.26.
            if (speed > 0.55f || wolf.getDeltaMovement().horizontalDistance() > 0.2) {
                controller.setAnimationSpeed(Mth.clamp(speed * 1.4, 0.8, 1.6));
                return state.setAndContinue(RUN);
            }
            if (speed > 0.08f) {
                // Walk playback is speed × 2.2 clamped to 0.7–1.5, so a speed of 0.3 gives 0.66,
                // raised to 0.7.
                controller.setAnimationSpeed(Mth.clamp(speed * 2.2, 0.7, 1.5));
                return state.setAndContinue(WALK);
            }
            // The speed set on the controller by run or walk stays in effect until it is set
            // again, so idle puts it back to 1.
            controller.setAnimationSpeed(1);
            return state.setAndContinue(IDLE);
        }
    }
}
