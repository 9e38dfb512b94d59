/*
 * Draws the Rimewalker as a GeckoLib replaced-entity model and uses the same fade and timer
 * pattern as the burrower, without state gating or scaling. The render entry point skips a
 * finished death fade and then hands the draw to GuardClient.draw; while drawing, presence() sets
 * the render type, the colour alpha and whether the glow layer runs. The shared Animatable's
 * controller picks death first, then a bite, spit or leap clip if its server timestamp is recent
 * enough, and otherwise skate or idle by walk speed. Restarting is handled by the once() helper,
 * which uses per-entity marks.
 */
package dev.arcana.magic.cosmos.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.cosmos.CosmosMobs;
import dev.arcana.magic.cosmos.Rimewalker;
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

/** Same driven pattern: the server stamps timers; the client plays the matching clip. */
final class RimewalkerRenderer extends GeoReplacedEntityRenderer<Rimewalker, RimewalkerRenderer.Animatable> {

    /**
     * Label passed to GuardClient.draw together with the pose stack on every draw.
     */
    static final String FEATURE = "Rimewalker (model)";

    RimewalkerRenderer(EntityRendererProvider.Context context) {
        super(context, new Model(), new Animatable());
        // No withScale call, so the model draws at the renderer's default scale with a 0.7 shadow.
        shadowRadius = 0.7F;
        addRenderLayer(new Glow(this));
    }

    static float presence(Rimewalker walker, float partial) {
        if (!walker.isDeadOrDying()) return 1.0F;
        // The fade starts at deathTime 30, ten ticks earlier than the burrower's: deathTime 37
        // gives t = 0.5 and presence 0.5, and from tick 44 on presence is 0.
        double t = Math.clamp((walker.deathTime + partial - 30.0F) / 14.0F, 0.0F, 1.0F);
        return (float) (1.0 - t * t * (3.0 - 2.0 * t));
    }

    @Override
    public void render(Rimewalker entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // The only skip is a finished fade, since this mob has no hidden states.
        if (presence(entity, partialTick) <= 0.004F) return;
        GuardClient.draw(FEATURE, poseStack, () -> super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight));
    }

    @Override
    protected float getDeathMaxRotation(Animatable geoEntity) { return 0.0F; }

    @Override
    public RenderType getRenderType(Animatable geoEntity, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        // Translucent only while fading, so the alpha from getRenderColor takes effect; otherwise
        // cutout with no culling.
        return currentEntity != null && presence(currentEntity, partialTick) < 0.999F
                ? RenderType.entityTranslucent(texture) : RenderType.entityCutoutNoCull(texture);
    }

    @Override
    public Color getRenderColor(Animatable geoEntity, float partialTick, int packedLight) {
        return currentEntity == null ? Color.WHITE : Color.ofRGBA(1.0F, 1.0F, 1.0F, presence(currentEntity, partialTick));
    }

    @Override
    public int getPackedOverlay(Animatable geoEntity, float u, float partialTick) {
        // Hurt tint only while hurtTime is above 0 and the walker is not yet dying.
        return currentEntity == null ? OverlayTexture.NO_OVERLAY
                : OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(currentEntity.hurtTime > 0 && currentEntity.deathTime == 0));
    }

    private static final class Glow extends AutoGlowingGeoLayer<Animatable> {
        private final RimewalkerRenderer owner;

        Glow(RimewalkerRenderer owner) {
            super(owner);
            this.owner = owner;
        }
        @Override
        public void render(PoseStack poseStack, Animatable animatable, BakedGeoModel bakedModel, RenderType type,
                           MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                           int packedLight, int packedOverlay) {
            // Drops the emissive pass while presence is below 0.999, so the fading body is not
            // drawn again by the glow.
            if (owner.currentEntity != null && presence(owner.currentEntity, partialTick) < 0.999F) return;
            super.render(poseStack, animatable, bakedModel, type, bufferSource, buffer, partialTick, packedLight, packedOverlay);
        }
    }

    static final class Model extends GeoModel<Animatable> {
        static final ResourceLocation GEOMETRY = ResourceLocation.fromNamespaceAndPath("arcana", "geo/entity/rimewalker.geo.json");
        static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("arcana", "textures/entity/rimewalker.png");
        static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath("arcana", "animations/entity/rimewalker.animation.json");
        @Override public ResourceLocation getModelResource(Animatable animatable) { return GEOMETRY; }
        @Override public ResourceLocation getTextureResource(Animatable animatable) { return TEXTURE; }
        @Override public ResourceLocation getAnimationResource(Animatable animatable) { return ANIMATIONS; }
    }

    /**
     * One Animatable serves every Rimewalker drawn by this renderer, so per-entity restart marks
     * are kept by entity id.
     */
    static final class Animatable implements GeoReplacedEntity {
        static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.rimewalker.idle");
        static final RawAnimation SKATE = RawAnimation.begin().thenLoop("animation.rimewalker.skate");
        static final RawAnimation LEAP = RawAnimation.begin().thenPlayAndHold("animation.rimewalker.leap");
        static final RawAnimation BITE = RawAnimation.begin().thenPlay("animation.rimewalker.bite");
        static final RawAnimation SPIT = RawAnimation.begin().thenPlay("animation.rimewalker.spit");
        static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.rimewalker.death");

        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
        /** [0] bite · [1] spit · [2] leap — the server timer each clip was last restarted for. */
        private final Map<Integer, long[]> marks = new HashMap<>();

        @Override public EntityType<?> getReplacingEntityType() { return CosmosMobs.RIMEWALKER; }
        @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
        @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            controllers.add(new AnimationController<>(this, "main", 4, this::choose));
        }

        private PlayState choose(AnimationState<Animatable> state) {
            if (!(state.getData(DataTickets.ENTITY) instanceof Rimewalker walker)) return PlayState.STOP;
            AnimationController<Animatable> controller = state.getController();
            long now = walker.level().getGameTime();
            // Slots start at Long.MIN_VALUE, so the first real timestamp always triggers a
            // restart.
            long[] mark = marks.computeIfAbsent(walker.getId(), k -> new long[]{Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE});
            // Once more than 64 ids are held, every id the level can no longer resolve is removed.
            if (marks.size() > 64) marks.keySet().removeIf(id -> walker.level().getEntity(id) == null);

            // Death overrides every timer and holds its last frame for the fade.
            if (walker.isDeadOrDying()) { controller.transitionLength(3); return state.setAndContinue(DEATH); }
            // Checked in order, so bite beats spit beats leap when windows overlap. Example:
            // biteTime 200 and now 205 give 5 < 12, so BITE plays with a 2-tick blend even if a
            // spit is also recent.
            if (now - walker.biteTime < 12L) return once(state, mark, 0, walker.biteTime, BITE, 2);
            if (now - walker.spitTime < 16L) return once(state, mark, 1, walker.spitTime, SPIT, 2);
            // LEAP holds its last frame for up to 18 ticks after leapTime and blends in over 1
            // tick.
            if (now - walker.leapTime < 18L) return once(state, mark, 2, walker.leapTime, LEAP, 1);

            controller.transitionLength(5);
            // Walk speed above 0.08 loops SKATE, anything else loops IDLE, with a 5-tick blend
            // either way.
            return state.setAndContinue(walker.walkAnimation.speed() > 0.08F ? SKATE : IDLE);
        }

        /**
         * Resets the controller only when the timestamp differs from the one stored in mark[slot],
         * so calls within the same window carry on with the running clip; blend sets the
         * transition length in ticks.
         */
        private static PlayState once(AnimationState<Animatable> state, long[] mark, int slot, long time, RawAnimation clip, int blend) {
            AnimationController<Animatable> controller = state.getController();
            if (mark[slot] != time) { mark[slot] = time; controller.forceAnimationReset(); }
            controller.transitionLength(blend);
            return state.setAndContinue(clip);
        }
    }
}
