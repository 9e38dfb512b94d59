package dev.arcana.magic.kraken.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.kraken.Kraken;
import dev.arcana.magic.kraken.KrakenContent;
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
import software.bernie.geckolib.util.Color;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The kraken's body, drawn by GeckoLib as a replacement model. The body fades
 * with the kraken's presence while it leaves or dies, switching to a
 * translucent render type during the fade.
 */
final class KrakenRenderer extends GeoReplacedEntityRenderer<Kraken, KrakenRenderer.Animatable> {

    /** The {@link #render body guard}'s name. */
    static final String FEATURE = "Kraken (model)";

    /** Model scale. */
    static final float SCALE = 16.0F;

    KrakenRenderer(EntityRendererProvider.Context context) {
        super(context, new Model(), new Animatable());
        withScale(SCALE);
        this.shadowRadius = 0.0F;
        // Glowmask textures render fullbright.
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    /**
     * How present the kraken is, 0–1: the smoothstep-eased inverse of its
     * {@link Kraken#leaving leave} progress, which death pushes to 1 between
     * death ticks 70 and 100.
     */
    static float presence(Kraken kraken, float partial) {
        double leave = kraken.leaving(partial);
        if (kraken.isDeadOrDying()) {
            // Death ramps leave from 0 at death tick 70 to 1 at tick 100; at tick 85 it is 0.5.
            leave = Math.max(leave, Math.clamp((kraken.deathTime + partial - 70.0F) / 30.0F, 0.0F, 1.0F));
        }
        // A smoothstep of leave: at 0.5 it gives 0.5, at 0.25 it gives about 0.84 presence.
        return (float) (1.0 - leave * leave * (3.0 - 2.0 * leave));
    }

    @Override
    public void render(Kraken entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffer, int light) {
        // Fully gone: draw nothing. Otherwise draw under the client guard.
        if (presence(entity, partial) <= 0.004F) return;
        GuardClient.draw(FEATURE, pose, () -> super.render(entity, yaw, partial, pose, buffer, light));
    }

    /** No tip-over on death; the death animation and the fade take its place. */
    @Override
    protected float getDeathMaxRotation(Animatable animatable) {
        return 0.0F;
    }

    /** Translucent while the kraken is fading, cutout otherwise. */
    @Override
    public RenderType getRenderType(Animatable animatable, ResourceLocation texture, MultiBufferSource buffer, float partial) {
        // Translucent only once presence drops below 0.999, so a fully present kraken keeps the
        // cutout look.
        return currentEntity != null && presence((Kraken) currentEntity, partial) < 0.999F
                ? RenderType.entityTranslucent(texture)
                : RenderType.entityCutoutNoCull(texture);
    }

    /** The whole body fades with the kraken's presence. */
    @Override
    public Color getRenderColor(Animatable animatable, float partial, int packedLight) {
        return currentEntity == null ? Color.WHITE : Color.ofRGBA(1.0F, 1.0F, 1.0F, presence((Kraken) currentEntity, partial));
    }

    @Override
    public int getPackedOverlay(Animatable animatable, float u, float partial) {
        return currentEntity == null ? OverlayTexture.NO_OVERLAY : OverlayTexture.pack(
                OverlayTexture.u(u),
                OverlayTexture.v(((Kraken) currentEntity).hurtTime > 0 && ((Kraken) currentEntity).deathTime == 0));
    }

    /** The kraken's geometry, texture and animations. */
    static final class Model extends GeoModel<Animatable> {
        static final ResourceLocation GEOMETRY = ResourceLocation.fromNamespaceAndPath("arcana", "geo/entity/kraken.geo.json");
        static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("arcana", "textures/entity/kraken.png");
        static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath("arcana", "animations/entity/kraken.animation.json");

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
     * The kraken's animations. Loops follow the entity's {@code state}; the
     * one-shots (surface, dive and the actions) are keyed by the tick they
     * started, so each is reset and played once per start.
     */
    static final class Animatable implements GeoReplacedEntity {
        static final String N = "animation.kraken.";

        static final RawAnimation IDLE = RawAnimation.begin().thenLoop(N + "idle");
        static final RawAnimation LURK = RawAnimation.begin().thenLoop(N + "lurk");
        static final RawAnimation SURFACE = RawAnimation.begin().thenPlay(N + "surface");
        static final RawAnimation DIVE = RawAnimation.begin().thenPlayAndHold(N + "dive");
        static final RawAnimation ROAR = RawAnimation.begin().thenPlay(N + "roar");
        static final RawAnimation BITE = RawAnimation.begin().thenPlay(N + "bite");
        static final RawAnimation INK = RawAnimation.begin().thenPlay(N + "ink");
        static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold(N + "death");

        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
        /** The last one-shot mark played per entity id; a new mark forces the clip to restart. */
        private final Map<Integer, Long> marks = new HashMap<>();

        @Override
        public EntityType<?> getReplacingEntityType() {
            return KrakenContent.KRAKEN;
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            controllers.add(new AnimationController<>(this, "main", 6, this::choose));
        }

        private PlayState choose(AnimationState<Animatable> state) {
            if (!(state.getData(DataTickets.ENTITY) instanceof Kraken kraken)) return PlayState.STOP;
            AnimationController<Animatable> controller = state.getController();
            // Forget entities that are gone once the map grows.
            if (marks.size() > 32) marks.keySet().removeIf(id -> kraken.level().getEntity(id) == null);

            // Death outranks everything, and holds.
            if (kraken.isDeadOrDying()) {
                controller.transitionLength(6);
                return state.setAndContinue(DEATH);
            }

            // One-shot marks: the start tick times 8 plus a per-clip offset,
            // so every new start resets its clip once.
            switch (kraken.state()) {
                case 0 -> {
                    controller.transitionLength(10);
                    return state.setAndContinue(LURK);
                }
                case 1 -> {
                    // Marks are start tick times 8 plus a clip offset (surface 1, dive 2, actions
                    // 4..), so two clips starting on the same tick never share a mark. Start 100
                    // with bite gives 805.
                    return once(state, kraken, kraken.stateStart() * 8L + 1L, SURFACE);
                }
                case 3 -> {
                    return once(state, kraken, kraken.stateStart() * 8L + 2L, DIVE);
                }
                default -> {
                    // Idle, with an action's one-shot on top when one is running.
                    int action = kraken.action();
                    if (action != 0) {
                        // Any action other than 1 or 2 plays the ink clip.
                        return once(state, kraken, kraken.actionStart() * 8L + 3L + action, switch (action) {
                            case 1 -> ROAR;
                            case 2 -> BITE;
                            default -> INK;
                        });
                    }
                    controller.transitionLength(8);
                    return state.setAndContinue(IDLE);
                }
            }
        }

        /** Plays a one-shot clip, resetting it whenever the mark differs from the last one for this entity. */
        private PlayState once(AnimationState<Animatable> state, Kraken kraken, long rx, RawAnimation clip) {
            AnimationController<Animatable> controller = state.getController();
            // Map.put returns the earlier mark, or null for a new entity, so the clip resets on a
            // new start or on the first sighting of the entity.
            if (!Long.valueOf(rx).equals(marks.put(kraken.getId(), rx))) controller.forceAnimationReset();
            controller.transitionLength(4);
            return state.setAndContinue(clip);
        }
    }
}
