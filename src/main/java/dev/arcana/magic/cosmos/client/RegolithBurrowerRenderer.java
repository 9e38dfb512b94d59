/*
 * Draws the burrower as a GeckoLib replaced-entity model whose pose is picked each frame from data
 * the server syncs onto the entity. The render entry point drops hidden states and finished death
 * fades, then hands the draw to GuardClient.draw. While the model is drawn, the entity in
 * currentEntity feeds presence(), which sets the render type, the alpha of the render color and
 * whether the glow layer runs, so all three fade together. The shared Animatable's controller
 * reads the state byte and the server timestamps, and keeps per-entity marks so a clip restarts
 * only once for each new timestamp.
 */
package dev.arcana.magic.cosmos.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.cosmos.CosmosMobs;
import dev.arcana.magic.cosmos.RegolithBurrower;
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
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.util.Color;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Draws the burrower from the server-synced {@code state} byte: states 0, 4 and 5 render nothing;
 * the others are animated by {@link Animatable} as EMERGE / attack (STRIKE, GRAB, CHEW, THROW) /
 * SUBMERGE / LURK, and a dying worm plays DEATH and then fades out.
 */
final class RegolithBurrowerRenderer
        extends GeoReplacedEntityRenderer<RegolithBurrower, RegolithBurrowerRenderer.Animatable> {

    /**
     * Label passed to GuardClient.draw together with the pose stack on every draw.
     */
    static final String FEATURE = "Regolith Burrower (model)";

    RegolithBurrowerRenderer(EntityRendererProvider.Context context) {
        super(context, new Model(), new Animatable());
        // The model is scaled by 2.6 on each axis; a shadow radius of 0 casts no shadow at all.
        withScale(2.6F);
        shadowRadius = 0.0F;
        // The glow layer checks presence itself and drops out during the fade.
        addRenderLayer(new Glow(this));
    }

    /** 1 while alive; once dying, eases from 1 to 0 between deathTime 40 and 54. */
    static float presence(RegolithBurrower worm, float partial) {
        if (!worm.isDeadOrDying()) {
            return 1.0F;
        }
        // Worked example: deathTime 47 with partial 0 gives t = (47 - 40) / 14 = 0.5, so presence
        // is 1 - 0.25 * 2 = 0.5; before tick 40 t clamps to 0 (presence 1), and from tick 54 on it
        // clamps to 1 (presence 0).
        double t = Math.clamp((worm.deathTime + partial - 40.0F) / 14.0F, 0.0F, 1.0F);
        // Inverted smoothstep 3t² - 2t³, so the fade starts and ends gently instead of dropping
        // linearly.
        return (float) (1.0 - t * t * (3.0 - 2.0 * t));
    }

    @Override
    public void render(RegolithBurrower entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        byte state = entity.state();
        // States 0, 4 and 5 are never drawn; the rest only until the death fade has finished.
        if (state == 0 || state == 4 || state == 5 || presence(entity, partialTick) <= 0.004F) {
            return;
        }
        // super.render runs inside the lambda, so the whole GeckoLib draw, layers included, goes
        // through GuardClient.draw under FEATURE.
        GuardClient.draw(FEATURE, poseStack, () -> super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight));
    }

    @Override
    protected float getDeathMaxRotation(Animatable geoEntity) {
        // No death tilt; the death clip and the fade carry the death.
        return 0.0F;
    }

    @Override
    public RenderType getRenderType(Animatable geoEntity, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Translucent only while fading out, so the alpha from getRenderColor takes effect.
        return currentEntity != null && presence(currentEntity, partialTick) < 0.999F
                ? RenderType.entityTranslucent(texture)
                : RenderType.entityCutoutNoCull(texture);
    }

    @Override
    public Color getRenderColor(Animatable geoEntity, float partialTick, int packedLight) {
        // White leaves the texture colours unchanged and carries presence as alpha; the alpha only
        // shows once getRenderType has switched to the translucent type.
        return currentEntity == null ? Color.WHITE : Color.ofRGBA(1.0F, 1.0F, 1.0F, presence(currentEntity, partialTick));
    }

    @Override
    public int getPackedOverlay(Animatable geoEntity, float u, float partialTick) {
        // The red hurt tint (v true) is shown only while hurtTime is above 0 and deathTime is
        // still 0, so a dying worm is not tinted during its death clip and fade; u passes through.
        return currentEntity == null ? OverlayTexture.NO_OVERLAY
                : OverlayTexture.pack(OverlayTexture.u(u),
                        OverlayTexture.v(currentEntity.hurtTime > 0 && currentEntity.deathTime == 0));
    }

    /**
     * Emissive layer that draws nothing while presence is below 0.999, so during the fade only the
     * translucent base model is drawn.
     */
    private static final class Glow extends AutoGlowingGeoLayer<Animatable> {
        private final RegolithBurrowerRenderer owner;

        Glow(RegolithBurrowerRenderer owner) {
            super(owner);
            this.owner = owner;
        }
        @Override
        public void render(PoseStack poseStack, Animatable animatable, BakedGeoModel bakedModel, RenderType type,
                           MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                           int packedLight, int packedOverlay) {
            if (owner.currentEntity != null && presence(owner.currentEntity, partialTick) < 0.999F) {
                return;
            }
            super.render(poseStack, animatable, bakedModel, type, bufferSource, buffer, partialTick, packedLight, packedOverlay);
        }
    }

    /**
     * Every burrower uses the same geometry, texture and animation file; the animatable argument
     * is ignored.
     */
    static final class Model extends GeoModel<Animatable> {
        static final ResourceLocation GEOMETRY = ResourceLocation.fromNamespaceAndPath("arcana", "geo/entity/regolith_burrower.geo.json");
        static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("arcana", "textures/entity/regolith_burrower.png");
        static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath("arcana", "animations/entity/regolith_burrower.animation.json");
        @Override public ResourceLocation getModelResource(Animatable animatable) { return GEOMETRY; }
        @Override public ResourceLocation getTextureResource(Animatable animatable) { return TEXTURE; }
        @Override public ResourceLocation getAnimationResource(Animatable animatable) { return ANIMATIONS; }
    }

    /**
     * The renderer creates a single Animatable, so one instance serves every burrower and keeps
     * its per-entity memory in marks, keyed by entity id.
     */
    static final class Animatable implements GeoReplacedEntity {
        static final RawAnimation LURK = RawAnimation.begin().thenLoop("animation.regolith_burrower.lurk");
        static final RawAnimation EMERGE = RawAnimation.begin().thenPlayAndHold("animation.regolith_burrower.emerge");
        static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.regolith_burrower.idle");
        static final RawAnimation STRIKE = RawAnimation.begin().thenPlay("animation.regolith_burrower.strike");
        static final RawAnimation SUBMERGE = RawAnimation.begin().thenPlayAndHold("animation.regolith_burrower.submerge");
        static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.regolith_burrower.death");
        static final RawAnimation GRAB = RawAnimation.begin().thenPlayAndHold("animation.regolith_burrower.grab");
        static final RawAnimation CHEW = RawAnimation.begin().thenLoop("animation.regolith_burrower.chew");
        static final RawAnimation THROW = RawAnimation.begin().thenPlay("animation.regolith_burrower.throw");

        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
        /** Per entity: [0] last strike time · [1] last state · [2] last grab time · [3] last throw time. */
        private final Map<Integer, long[]> marks = new HashMap<>();

        @Override public EntityType<?> getReplacingEntityType() { return CosmosMobs.REGOLITH_BURROWER; }
        @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
        @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // One controller named "main" with a default blend of 4 ticks; choose runs on each
            // animation update and sets the blend before it returns a clip.
            controllers.add(new AnimationController<>(this, "main", 4, this::choose));
        }

        private PlayState choose(AnimationState<Animatable> state) {
            // Without entity data there is nothing to choose from, so the controller stops.
            if (!(state.getData(DataTickets.ENTITY) instanceof RegolithBurrower worm)) return PlayState.STOP;
            AnimationController<Animatable> controller = state.getController();
            long now = worm.level().getGameTime();
            // Timestamp slots start at Long.MIN_VALUE, so the first real timestamp seen always
            // differs and forces a restart; the state slot starts at -1, so the first state seen
            // usually counts as a change.
            long[] mark = marks.computeIfAbsent(worm.getId(), k -> new long[]{Long.MIN_VALUE, -1L, Long.MIN_VALUE, Long.MIN_VALUE});
            // Once more than 64 ids are held, every id the level can no longer resolve is dropped.
            if (marks.size() > 64) marks.keySet().removeIf(id -> worm.level().getEntity(id) == null);

            byte current = worm.state();
            // The change is worked out and recorded before the death check, so the stored state
            // stays current while the worm is dying.
            boolean changed = mark[1] != current;
            mark[1] = current;

            // Death takes priority over every state, and DEATH holds its last frame until the fade
            // ends.
            if (worm.isDeadOrDying()) { controller.transitionLength(4); return state.setAndContinue(DEATH); }
            // State 1: emerging.
            if (current == 1) {
                // EMERGE holds its last frame, so a new entry into state 1 has to reset the
                // controller or the worm would stay frozen in the end pose.
                if (changed) controller.forceAnimationReset();
                // A blend of 0 starts the emerge pose at once rather than easing out of the
                // previous pose.
                controller.transitionLength(0);
                return state.setAndContinue(EMERGE);
            }
            // State 3: submerging.
            if (current == 3) {
                if (changed) controller.forceAnimationReset();
                controller.transitionLength(3);
                return state.setAndContinue(SUBMERGE);
            }
            // State 2: attacking above ground — throw, grab-and-chew, strike or idle.
            if (current == 2) {
                // The order is throw, then grab or chew, then strike, then idle. Example:
                // throwTime 100 and now 110 give 10 < 14, so THROW plays; from now 114 the code
                // falls through.
                if (now - worm.throwTime < 14L) {
                    // Restarts only when the server stamps a new throwTime; later frames in the
                    // same window keep the running clip.
                    if (mark[3] != worm.throwTime) { mark[3] = worm.throwTime; controller.forceAnimationReset(); }
                    controller.transitionLength(2);
                    return state.setAndContinue(THROW);
                }
                // While holding, GRAB plays for the first 12 ticks after grabTime, then CHEW loops
                // for as long as the hold lasts.
                if (worm.holding()) {
                    if (now - worm.grabTime < 12L) {
                        if (mark[2] != worm.grabTime) { mark[2] = worm.grabTime; controller.forceAnimationReset(); }
                        controller.transitionLength(1);
                        return state.setAndContinue(GRAB);
                    }
                    controller.transitionLength(4);
                    return state.setAndContinue(CHEW);
                }
                // With no throw and no hold, a strike stamped within the last 16 ticks plays
                // STRIKE once per new strikeTime.
                if (now - worm.strikeTime < 16L) {
                    if (mark[0] != worm.strikeTime) { mark[0] = worm.strikeTime; controller.forceAnimationReset(); }
                    controller.transitionLength(2);
                    return state.setAndContinue(STRIKE);
                }
                controller.transitionLength(6);
                return state.setAndContinue(IDLE);
            }
            // Every other state value falls through to the looping LURK clip with a 4-tick blend.
            controller.transitionLength(4);
            return state.setAndContinue(LURK);
        }
    }
}
