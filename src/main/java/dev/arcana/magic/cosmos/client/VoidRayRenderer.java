/*
 * Draws the Void Ray through GeckoLib, with a model, an auto-glow layer and one animation
 * controller. Each frame, presence turns the death timer into an opacity that several hooks read:
 * render skips the draw near zero, getRenderType switches to translucency, getRenderColor carries
 * it as alpha, and Glow drops out. applyRotations adds interpolated pitch and bank about CENTRE on
 * top of GeckoLib's rotations. The choose callback picks one clip per frame in a fixed priority,
 * with per-entity marks so each one-shot restarts once per event.
 */
package dev.arcana.magic.cosmos.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.arcana.magic.cosmos.CosmosMobs;
import dev.arcana.magic.cosmos.VoidRay;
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
import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.util.Color;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * GeckoLib renderer for the Void Ray: pitches and banks with its flight, fades out
 * late in its death, and plays the glide, swoop, attack, hurt and death clips.
 * Drawing goes through {@link GuardClient}.
 */
final class VoidRayRenderer extends GeoReplacedEntityRenderer<VoidRay, VoidRayRenderer.Animatable> {

    /**
     * Label handed to GuardClient.draw with each frame's draw call.
     */
    static final String FEATURE = "Void Ray (model)";
    /** The pivot the geometry banks and pitches around, in model units. */
    static final float CENTRE = 7f / 16f;

    VoidRayRenderer(EntityRendererProvider.Context context) {
        super(context, new Model(), new Animatable());
        // A zero radius means no ground shadow is drawn under the ray.
        this.shadowRadius = 0f;
        addRenderLayer(new Glow(this));
    }

    /** Opaque while alive; once dead, fades out between death ticks 44 and 56. */
    static float presence(VoidRay ray, float partial) {
        if (!ray.isDeadOrDying()) return 1f;
        // Worked example: deathTime 50 and partial 0 give (50 - 44) / 12 = 0.5, which the
        // smoothstep keeps at 0.5, so the ray draws at half opacity; before tick 44 the clamp pins
        // it to 0 and it stays opaque, and from tick 56 it is 1 and the ray is gone.
        double died = (ray.deathTime + partial - 44f) / 12f;
        died = Math.clamp(died, 0, 1);
        died = died * died * (3 - 2 * died);
        return (float) (1.0 - died);
    }

    @Override
    public void render(VoidRay entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // Below this threshold nothing visible would be drawn, so the whole render, guarded call
        // included, is skipped.
        if (presence(entity, partialTick) <= 0.004f) return;
        GuardClient.draw(FEATURE, poseStack,
                () -> super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight));
    }

    /** Pitch and bank about {@link #CENTRE} rather than the model origin. */
    @Override
    protected void applyRotations(Animatable animatable, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick, float nativeScale) {
        super.applyRotations(animatable, poseStack, ageInTicks, rotationYaw, partialTick, nativeScale);
        // Without the entity for the current frame there is no pitch or bank to read, so only
        // GeckoLib's own rotations apply.
        if (currentEntity == null) return;
        // Both angles are interpolated between last-tick and current values so motion stays smooth
        // between ticks; bank and bankO are written each tick by VoidRayShape when a player wears
        // this shape.
        float pitch = Mth.lerp(partialTick, currentEntity.xRotO, currentEntity.getXRot());
        float bank = Mth.lerp(partialTick, currentEntity.bankO, currentEntity.bank);
        // Translating up by CENTRE, rotating, then translating back turns the geometry about a
        // point 0.4375 units above the origin; dropping either translate would swing the body
        // around its base instead.
        poseStack.translate(0, CENTRE, 0);
        poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
        poseStack.mulPose(Axis.ZP.rotationDegrees(bank));
        poseStack.translate(0, -CENTRE, 0);
    }

    /** No tipping over on death. */
    @Override
    protected float getDeathMaxRotation(Animatable animatable) {
        return 0f;
    }

    @Override
    public RenderType getRenderType(Animatable animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        // The 0.999 cut-off matches Glow, so translucency starts on the same frame the glow maps
        // drop out; cutout is used while fully opaque.
        return currentEntity != null && presence(currentEntity, partialTick) < 0.999f
                ? RenderType.entityTranslucent(texture) : RenderType.entityCutoutNoCull(texture);
    }

    @Override
    public Color getRenderColor(Animatable animatable, float partialTick, int packedLight) {
        // This alpha only shows because getRenderType has already switched to a translucent type
        // whenever presence is below 0.999.
        return currentEntity == null
                ? Color.WHITE : Color.ofRGBA(1f, 1f, 1f, presence(currentEntity, partialTick));
    }

    @Override
    public int getPackedOverlay(Animatable animatable, float u, float partialTick) {
        // The hurt overlay needs hurtTime above zero and deathTime still zero, so a dying ray is
        // never tinted.
        return currentEntity == null ? OverlayTexture.NO_OVERLAY
                : OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(
                currentEntity.hurtTime > 0 && currentEntity.deathTime == 0));
    }

    /** Glow maps too — kept out while fading so they can't outshine the body. */
    private static final class Glow extends AutoGlowingGeoLayer<Animatable> {

        private final VoidRayRenderer owner;

        Glow(VoidRayRenderer owner) {
            super(owner);
            this.owner = owner;
        }

        @Override
        public void render(PoseStack poseStack, Animatable animatable, BakedGeoModel bakedModel,
                           RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                           float partialTick, int packedLight, int packedOverlay) {
            // Uses the same 0.999 test as getRenderType, so glow is drawn only while the body is
            // fully opaque.
            if (owner.currentEntity != null && presence(owner.currentEntity, partialTick) < 0.999f) return;
            super.render(poseStack, animatable, bakedModel, renderType, bufferSource, buffer, partialTick,
                    packedLight, packedOverlay);
        }
    }

    /** The Void Ray asset triple. */
    static final class Model extends GeoModel<Animatable> {

        static final ResourceLocation GEOMETRY = ResourceLocation.fromNamespaceAndPath(
                "arcana", "geo/entity/void_ray.geo.json");
        static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
                "arcana", "textures/entity/void_ray.png");
        static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath(
                "arcana", "animations/entity/void_ray.animation.json");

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

    /** GeckoLib's view of the ray: which wing clip, which one-shot. */
    static final class Animatable implements GeoReplacedEntity {

        /**
         * The loops run until replaced; attack and hurt play once and need forceAnimationReset to
         * replay, and death holds its last frame.
         */
        static final RawAnimation GLIDE = RawAnimation.begin().thenLoop("animation.void_ray.glide");
        static final RawAnimation SWOOP = RawAnimation.begin().thenLoop("animation.void_ray.swoop");
        static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("animation.void_ray.attack");
        static final RawAnimation HURT = RawAnimation.begin().thenPlay("animation.void_ray.hurt");
        static final RawAnimation DEATH = RawAnimation.begin()
                .thenPlayAndHold("animation.void_ray.death");

        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

        /**
         * Per ray, {@code [biteTime, woundEdge]} of the clip last restarted, so each
         * bite and each hit resets its one-shot exactly once.
         */
        private final Map<Integer, long[]> marks = new HashMap<>();

        @Override
        public EntityType<?> getReplacingEntityType() {
            return CosmosMobs.VOID_RAY;
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            controllers.add(new AnimationController<>(this, "main", 5, this::choose));
        }

        private PlayState choose(AnimationState<Animatable> state) {
            // Without the entity in the animation data there is nothing to choose from, so the
            // controller stops.
            if (!(state.getData(DataTickets.ENTITY) instanceof VoidRay ray)) return PlayState.STOP;
            AnimationController<Animatable> main = state.getController();
            long now = ray.level().getGameTime();
            // Long.MIN_VALUE marks an entry with no clip restarted yet.
            long[] mark = marks.computeIfAbsent(ray.getId(), id -> new long[]{Long.MIN_VALUE, Long.MIN_VALUE});
            // Once more than 64 rays are tracked, ids that no longer resolve in this ray's level
            // are removed, bounding the map.
            if (marks.size() > 64) marks.keySet().removeIf(id -> ray.level().getEntity(id) == null);
            // Branches run in priority order: death, attack, hurt, then the flight loop, so a bite
            // overrides a hit in progress.
            if (ray.isDeadOrDying()) {
                main.transitionLength(3);
                return state.setAndContinue(DEATH);
            }
            // A bite stays active for 20 ticks after biteTime; comparing with mark[0] resets the
            // clip only on the first frame that sees a new biteTime, so later frames don't restart
            // it.
            if (ray.biteTime > now - 20L) {
                if (mark[0] != ray.biteTime) { mark[0] = ray.biteTime; main.forceAnimationReset(); }
                main.transitionLength(2);
                return state.setAndContinue(ATTACK);
            }
            // During the last two ticks of hurtTime the flight loop is chosen instead.
            if (ray.hurtTime > 2) {
                // Recovers the tick the hit landed, taking hurtTime as counting down one per tick
                // from 10: a hit at tick 100 gives wound 100 at hurtTime 10 and still 100 at tick
                // 103 with hurtTime 7. A new hit at tick 105 sets hurtTime back to 10, giving 105,
                // more than 2 away, so the clip restarts; the tolerance absorbs a tick of drift
                // between timer and game time.
                long wound = now - (10 - ray.hurtTime);
                if (Math.abs(mark[1] - wound) > 2) { mark[1] = wound; main.forceAnimationReset(); }
                main.transitionLength(2);
                return state.setAndContinue(HURT);
            }
            // The longer 8-tick blend softens changes between the loops; mode 2 is what
            // VoidRayShape sets for fast airborne movement.
            main.transitionLength(8);
            return state.setAndContinue(ray.mode() == 2 ? SWOOP : GLIDE);
        }
    }
}
