/*
 * Draws the banshee through GeckoLib's replaced-entity renderer, with one shared Animatable
 * standing in the model pipeline while currentEntity supplies the actual entity being drawn.
 * presence() folds death and fade-out into a 0 to 1 factor, alpha() combines it with how much she
 * is seen, and getRenderColor feeds that alpha into the translucent render type. The Glow layer
 * redraws the model fullbright, darkened by its own seen-and-presence factor, while Model points
 * at fixed geometry, texture and animation files and Animatable.choose picks the clip each frame
 * from her death state, action and horizontal speed.
 */
package dev.arcana.magic.banshee.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.banshee.Banshee;
import dev.arcana.magic.banshee.BansheeContent;
import dev.arcana.util.GuardClient;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.LightTexture;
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
 * GeckoLib renderer for the banshee: a translucent model whose alpha follows how much she is seen and how present
 * she still is, with a dimmed fullbright glow layer on top.
 */
final class BansheeRenderer extends GeoReplacedEntityRenderer<Banshee, BansheeRenderer.Animatable> {
    static final String FEATURE = "Banshee (model)";

    BansheeRenderer(EntityRendererProvider.Context context) {
        // Each renderer builds its own Model and Animatable, so the started map in Animatable is
        // shared by all banshees this renderer draws.
        super(context, new Model(), new Animatable());
        // No shadow under her.
        this.shadowRadius = 0.0F;
        addRenderLayer(new Glow(this));
    }

    /**
     * How much of her is still there: 1 normally, falling to 0 late in her death or while she fades out.
     */
    static float presence(Banshee banshee, float partialTick) {
        if (banshee.isDeadOrDying()) {
            // Holds 1 until deathTime 30 and reaches 0 at 48; at deathTime 39 with partialTick 0,
            // t is 0.5 and the smoothstep gives 0.5.
            double t = Math.clamp((banshee.deathTime + partialTick - 30.0F)
                    / 18.0F, 0.0F, 1.0F);
            return (float) (1.0 - t * t * (3.0 - 2.0 * t)); // smoothstep
        }
        int fade = banshee.fading();
        if (fade >= 0) {
            // At fade 15, t is 0.5 and presence 0.75; at fade 30 and beyond it is 0.
            double t = Math.clamp((fade + partialTick) / 30.0F, 0.0F, 1.0F);
            return (float) (1.0 - t * t); // slow at first, then drifting to nothing
        }
        return 1.0F;
    }

    /** Render alpha: never below 0.08 of visibility, scaled to at most 0.85, times her presence. */
    static float alpha(Banshee banshee, float partialTick) {
        // A dying banshee ignores seen(), so the death is drawn at full visibility scale until
        // presence fades it. Example: seen 0 and presence 1 gives 0.08 * 0.85 = 0.068; seen 1
        // gives 0.85.
        float seen = banshee.isDeadOrDying() ? 1.0F : banshee.seen();
        return Math.max(0.08F, seen) * 0.85F * presence(banshee, partialTick);
    }

    @Override
    public void render(Banshee banshee, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // Skips the whole draw, glow layer included, once presence is effectively zero.
        if (presence(banshee, partialTick) <= 0.004F) return;
        GuardClient.draw(FEATURE, poseStack, () ->
                super.render(banshee, entityYaw, partialTick, poseStack, bufferSource, packedLight));
    }

    @Override
    protected float getDeathMaxRotation(Animatable animatable) {
        return 0.0F; // no tipping over on death; the death animation covers it
    }

    @Override
    public RenderType getRenderType(Animatable animatable, ResourceLocation texture, MultiBufferSource bufferSource,
                                    float partialTick) {
        // Translucent type is needed for the alpha from getRenderColor to blend rather than be
        // ignored.
        return RenderType.entityTranslucent(texture);
    }

    @Override
    public Color getRenderColor(Animatable animatable, float partialTick, int packedLight) {
        // With no current entity the model is drawn opaque white.
        return currentEntity == null ? Color.WHITE
                : Color.ofRGBA(1.0F, 1.0F, 1.0F, alpha(currentEntity, partialTick));
    }

    @Override
    public int getPackedOverlay(Animatable animatable, float u, float partialTick) {
        // The red hurt tint shows only while hurt and not yet dying, so the death animation is
        // never flashed red.
        return currentEntity == null ? OverlayTexture.NO_OVERLAY
                : OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(currentEntity.hurtTime > 0 &&
                currentEntity.deathTime == 0));
    }

    /**
     * Fullbright glow layer, dimmed with how much she is seen and how present she still is.
     */
    private static final class Glow extends AutoGlowingGeoLayer<Animatable> {
        private final BansheeRenderer owner;

        Glow(BansheeRenderer owner) {
            super(owner);
            this.owner = owner;
        }

        @Override
        public void render(PoseStack poseStack, Animatable animatable, BakedGeoModel bakedModel, RenderType renderType,
                           MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight,
                           int packedOverlay) {
            Banshee banshee = owner.currentEntity;
            // Never below 0.45 of full glow when she is present: seen 0 and presence 0.5 give
            // 0.225, so c = round(57.375) = 57.
            float glow = banshee == null ? 1.0F
                    : (0.45F + 0.55F * banshee.seen()) * BansheeRenderer.presence(banshee, partialTick);
            if (glow <= 0.004F) return;
            RenderType emissive = getRenderType(animatable, bufferSource);
            // A null emissive type leaves nothing to draw, so the layer stops here.
            if (emissive == null) return;
            int c = Math.round(255.0F * Math.min(1.0F, glow));
            // Dims by darkening the grey tint with full alpha rather than by transparency, and
            // FULL_BRIGHT keeps it independent of world light.
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, emissive,
                    bufferSource.getBuffer(emissive), partialTick, LightTexture.FULL_BRIGHT,
                    packedOverlay, 0xFF000000 | c << 16 | c << 8 | c);
        }
    }

    static final class Model extends GeoModel<Animatable> {
        static final ResourceLocation GEOMETRY = ResourceLocation.fromNamespaceAndPath("arcana",
                "geo/entity/banshee.geo.json");
        static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("arcana",
                "textures/entity/banshee.png");
        static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath("arcana",
                "animations/entity/banshee.animation.json");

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

    /**
     * Maps the entity's state onto its animations: death, the current action, or drifting/idle.
     */
    static final class Animatable implements GeoReplacedEntity {
        static final String N = "animation.banshee.";
        static final RawAnimation IDLE = RawAnimation.begin().thenLoop(N + "idle");
        static final RawAnimation DRIFT = RawAnimation.begin().thenLoop(N + "drift");
        static final RawAnimation SCREAM = RawAnimation.begin().thenPlay(N + "scream");
        static final RawAnimation SWIPE = RawAnimation.begin().thenPlay(N + "attack");
        /**
         * The death clip holds its last frame rather than looping or ending.
         */
        static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold(N + "death");

        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
        /** Start tick of the last action seen per entity id, so a new action restarts its clip. Entries for
         *  entities no longer in the level are dropped once the map grows past 64. */
        private final Map<Integer, Long> started = new HashMap<>();

        @Override
        public EntityType<?> getReplacingEntityType() {
            return BansheeContent.BANSHEE;
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            controllers.add(new AnimationController<>(this, "main", 4, this::choose));
        }

        private PlayState choose(AnimationState<Animatable> state) {
            // Without a banshee in the animation data there is nothing to choose, so the
            // controller stops.
            if (!(state.getData(DataTickets.ENTITY) instanceof Banshee banshee)) return PlayState.STOP;
            AnimationController<Animatable> controller = state.getController();

            // Pruning runs inside whichever banshee is being animated, checking ids against that
            // banshee's level.
            if (started.size() > 64) started.keySet().removeIf(id -> banshee.level().getEntity(id) == null);

            if (banshee.isDeadOrDying()) {
                // Transition lengths are 3 ticks into death, 2 into an action and 6 between drift
                // and idle.
                controller.transitionLength(3);
                return state.setAndContinue(DEATH);
            }
            byte action = banshee.action();
            if (action != 0) {
                // Restart the clip whenever a new action begins, even if it plays the same animation.
                long begun = banshee.actionStart();
                // put returns the previous start, null for a new id, so any change resets the
                // clip: a scream begun at tick 500 and another begun at 560 both play from the
                // start.
                if (!Long.valueOf(begun).equals(started.put(banshee.getId(), begun))) controller.forceAnimationReset();
                controller.transitionLength(2);
                // Actions 1 and 3 play the scream; the others the swipe.
                return state.setAndContinue(action == 1 || action == 3 ? SCREAM : SWIPE);
            }
            controller.transitionLength(6);
            // The 0.0025 squared threshold means drifting above 0.05 blocks per tick horizontally.
            return state.setAndContinue(banshee.getDeltaMovement().horizontalDistanceSqr() > 0.0025
                    ? DRIFT : IDLE);
        }
    }
}
