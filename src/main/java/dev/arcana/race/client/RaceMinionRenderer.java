package dev.arcana.race.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.race.RaceMinion;
import dev.arcana.race.RaceMinionContent;
import dev.arcana.util.GuardClient;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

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
 * Renders the two Race minions, the Sproutling (with a glow layer) and the Rat, each through its
 * own GeckoLib model. Animation (idle, walk, attack, emerge, and end) is driven from the minion's
 * live state, and the minion fades out while it is ending or dying.
 */

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
final class RaceMinionRenderer extends GeoReplacedEntityRenderer<RaceMinion, RaceMinionRenderer.Animatable> {

    static final String FEATURE = "Races (minion model)";

    RaceMinionRenderer(EntityRendererProvider.Context context, EntityType<RaceMinion> type, String kind, boolean glows) {
        super(context, new Model(kind), new Animatable(type, kind));
        shadowRadius = 0.3F;

        if (glows) addRenderLayer(new Glow(this));

    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each kind string must match the names of the geo, texture and animation resources and
        // the animation ids built in Model and Animatable.
        event.registerEntityRenderer(RaceMinionContent.SPROUTLING,
                context -> new RaceMinionRenderer(context, RaceMinionContent.SPROUTLING, "sproutling", true));
        event.registerEntityRenderer(RaceMinionContent.RAT,
                context -> new RaceMinionRenderer(context, RaceMinionContent.RAT, "rat", false));
    }

    /** Ticks since the minion started ending or dying; -1 while alive. */
    static double endAge(RaceMinion minion, float partial) {
        // Death takes precedence over ending, and counts from the death timer rather than from the
        // game time.
        if (minion.isDeadOrDying()) return minion.deathTime + partial;
        // Both branches add the partial tick so the fade moves smoothly between ticks.
        return minion.ending() ? (minion.level().getGameTime() - minion.ended()) + partial : -1;
    }

    /** 1 while the minion should be standing, 0 once it has fully faded. Fading begins about
     *  14.4 ticks into the wind-down and eases out over the next 9.6 ticks. */
    static float presence(RaceMinion minion, float partial) {
        double age = endAge(minion, partial);
        if (age < 0) return 1;
        // Smoothstep over the fade window.
        var t = Math.clamp((age - 14.399999999999999) / 9.600000000000001, 0, 1);
        return (float) (1 - t * t * (3 - 2 * t));
    }

    @Override
    public void render(RaceMinion entity, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Below this presence the minion is effectively invisible, so the whole render is skipped,
        // glow layer included.
        if (presence(entity, partial) <= 0.004F) return;

        // The render runs inside the guard under FEATURE, so whatever the guard does on failure
        // applies to this model only.
        GuardClient.draw(FEATURE, pose, () -> super.render(entity, yaw, partial, pose, buffers, light));
    }

    // Minions stay upright when they die and fade out instead of tipping over.
    @Override
    protected float getDeathMaxRotation(Animatable animatable) {
        // Returning 0 stops the base death rotation from tipping the minion over.
        return 0;
    }

    // Fading minions need the translucent path so their alpha shows.
    @Override
    public RenderType getRenderType(Animatable animatable, ResourceLocation texture,
                                    MultiBufferSource buffers, float partial) {
        // The 0.999 threshold matches the glow layer's, so translucency and the missing glow begin
        // on the same frame. With no current entity the opaque cutout path is used.
        return currentEntity != null && presence(currentEntity, partial) < 0.999F
                ? RenderType.entityTranslucent(texture)
                : RenderType.entityCutoutNoCull(texture);
    }

    // The alpha follows the minion's presence.
    @Override
    public Color getRenderColor(Animatable animatable, float partial, int light) {
        return currentEntity == null ? Color.WHITE : Color.ofRGBA(1, 1, 1, presence(currentEntity, partial));
    }

    // Red hurt flash only while the minion is hurt and not dying.
    @Override
    public int getPackedOverlay(Animatable animatable, float u, float partial) {
        // The hurt flash is suppressed once deathTime starts, so a dying minion fades without
        // turning red.
        return currentEntity == null ? OverlayTexture.NO_OVERLAY
                : OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(currentEntity.hurtTime > 0 && currentEntity.deathTime == 0));
    }

    /** Glow layer that is skipped while the minion is fading. */
    private static final class Glow extends AutoGlowingGeoLayer<Animatable> {

        private final RaceMinionRenderer owner;

        Glow(RaceMinionRenderer owner) {
            super(owner);
            this.owner = owner;
        }

        @Override
        public void render(PoseStack pose, Animatable animatable, BakedGeoModel model, RenderType original,
                           MultiBufferSource buffers, VertexConsumer buffer, float partial, int light, int overlay) {
            // The glow is dropped as soon as presence falls below full, because it would keep
            // drawing at full brightness while the body fades.
            if (owner.currentEntity != null && presence(owner.currentEntity, partial) < 0.999F) return;
            super.render(pose, animatable, model, original, buffers, buffer, partial, light, overlay);
        }
    }

    static final class Model extends GeoModel<Animatable> {

        private final ResourceLocation geometry;
        private final ResourceLocation texture;
        private final ResourceLocation animations;

        Model(String kind) {
            geometry = ResourceLocation.fromNamespaceAndPath("arcana", "geo/entity/" + kind + ".geo.json");
            texture = ResourceLocation.fromNamespaceAndPath("arcana", "textures/entity/" + kind + ".png");
            animations = ResourceLocation.fromNamespaceAndPath("arcana", "animations/entity/" + kind + ".animation.json");
        }

        @Override public ResourceLocation getModelResource(Animatable animatable) { return geometry; }
        @Override public ResourceLocation getTextureResource(Animatable animatable) { return texture; }
        @Override public ResourceLocation getAnimationResource(Animatable animatable) { return animations; }
    }

    static final class Animatable implements GeoReplacedEntity {

        private final EntityType<?> type;
        private final RawAnimation idle;
        private final RawAnimation walk;
        private final RawAnimation attack;
        private final RawAnimation emerge;
        private final RawAnimation end;
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

        Animatable(EntityType<?> type, String kind) {
            this.type = type;
            idle = RawAnimation.begin().thenLoop("animation." + kind + ".idle");
            walk = RawAnimation.begin().thenLoop("animation." + kind + ".walk");
            attack = RawAnimation.begin().thenPlay("animation." + kind + ".attack");
            emerge = RawAnimation.begin().thenPlayAndHold("animation." + kind + ".emerge");

            end = RawAnimation.begin().thenPlayAndHold("animation." + kind + ".end");
        }

        @Override
        public EntityType<?> getReplacingEntityType() {
            return type;
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // The transition length of 3 is the default blend; choose overrides it for the emerge
            // animation.
            controllers.add(new AnimationController<>(this, "main", 3, this::choose));
        }

        private PlayState choose(AnimationState<Animatable> state) {
            if (!(state.getData(DataTickets.ENTITY) instanceof RaceMinion minion)) return PlayState.STOP;

            var controller = state.getController();
            // Each minion idles at its own pace, derived from its identity, so a pack never moves
            // as one.
            var pace = 0.88 + 0.24 * ((minion.getUUID().getLeastSignificantBits() >>> 11) * 0x1.0p-53);
            // A partial tick of 0 is enough here because only the sign of the age matters.
            var endAge = RaceMinionRenderer.endAge(minion, 0);
            // Ending or dying overrides every other state, so the end animation plays and holds
            // until the minion is gone.
            if (endAge >= 0) {
                controller.setAnimationSpeed(1); // keep the withering at its authored pace
                return state.setAndContinue(end);
            }
            // The first 10 ticks after birth play the emerge animation. The later branches restore
            // the transition length to 3.
            if (minion.level().getGameTime() - minion.born() < 10L) {
                // Play the rise from its first frame without blending in.
                controller.setAnimationSpeed(1);
                controller.transitionLength(0);
                return state.setAndContinue(emerge);
            }

            controller.transitionLength(3);
            if (minion.swinging) {
                controller.setAnimationSpeed(1); // keep the strike at its authored pace
                return state.setAndContinue(attack);
            }

            // Only idle and walk use the per-minion pace. The other branches reset the speed to 1
            // because the controller keeps whatever speed was set last.
            controller.setAnimationSpeed(pace);
            return state.setAndContinue(state.isMoving() ? walk : idle);
        }
    }
}
