/*
 * Draws the Nimbus through a GeckoLib replaced-entity renderer whose yaw, bank and pitch come from
 * the tilt state that NimbusClient updates each client tick. When that state is missing, the
 * facing falls back to the entity's own interpolated yaw and bank and pitch read as zero, so the
 * model is drawn level. The Animatable controller picks a clip from the entity's state() and
 * inState(). One-shot clips restart only when a per-entity mark built from since() changes. The
 * whole render runs inside GuardClient.draw under its own feature name, separate from the client
 * feature.
 */
package dev.arcana.magic.nimbus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.arcana.magic.nimbus.Nimbus;
import dev.arcana.magic.nimbus.NimbusContent;
import dev.arcana.util.GuardClient;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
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
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * GeckoLib replaced-entity renderer for the Nimbus. The model faces the carrier's smoothed
 * heading from {@link NimbusClient} and banks/pitches around a pivot that is higher while
 * ridden.
 */
final class NimbusRenderer extends GeoReplacedEntityRenderer<Nimbus, NimbusRenderer.Animatable> {

    /** Guard feature for the model path. */
    static final String FEATURE = "Flying Nimbus (model)";

    /**
     * One Animatable instance is shared by every Nimbus this renderer draws, which is why its
     * one-shot marks are kept per entity id.
     */
    NimbusRenderer(final EntityRendererProvider.Context context) {
        super(context, new Model(), new Animatable());
        shadowRadius = 0.7f;
        shadowStrength = 0.5f;
    }

    /** Guarded render. */
    @Override
    public void render(final Nimbus entity, final float entityYaw, final float partialTick,
                       final PoseStack poseStack,
                       final MultiBufferSource bufferSource,
                       final int packedLight) {
        GuardClient.draw(FEATURE, poseStack, () -> super.render(entity, entityYaw,
                partialTick, poseStack, bufferSource, packedLight));
    }

    /**
     * Uses the carrier's smoothed heading as yaw, then banks and pitches the whole model
     * around the pivot.
     */
    @Override
    protected void applyRotations(final Animatable animatable,
                                  final PoseStack poseStack,
                                  final float ageInTicks,
                                  final float rotationYaw, final float partialTick, final float scale) {
        // currentEntity can be null; the caller's rotationYaw is then passed through unchanged and
        // no tilt is applied.
        final Nimbus n = this.currentEntity;
        super.applyRotations(animatable, poseStack, ageInTicks,
                n == null ? rotationYaw : NimbusClient.facing(n, partialTick), partialTick, scale);
        if (n == null) {
            return;
        }
        final float bank = NimbusClient.bank(n, partialTick);
        final float pitch = NimbusClient.pitch(n, partialTick);
        // Tilts under 0.01 degrees are skipped, so a level carrier keeps only the base rotation.
        if (Math.abs(bank) < 0.01f && Math.abs(pitch) < 0.01f) {
            return;
        }

        // Translating up, rotating, then translating back tips the model about a point at that
        // height instead of its base. The pivot is higher with a controlling passenger. The bank
        // is negated and applied before the pitch, in the same order as NimbusClient.lean, so the
        // model and the rider lean alike.
        final double pivot = n.getControllingPassenger() != null ? 0.875 : 0.45;
        poseStack.translate(0.0, pivot, 0.0);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-bank));
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        poseStack.translate(0.0, -pivot, 0.0);
    }

    /** Double-sided, no back-face culling. */
    @Override
    public RenderType getRenderType(final Animatable animatable,
                                    final ResourceLocation texture,
                                    final MultiBufferSource bufferSource,
                                    final float partialTick) {
        // Cutout with culling off shows faces from both sides.
        return RenderType.entityCutoutNoCull(texture);
    }

    /** The asset paths under {@code assets/arcana/}. */
    static final class Model extends GeoModel<Animatable> {

        static final ResourceLocation GEOMETRY =
                ResourceLocation.fromNamespaceAndPath("arcana", "geo/entity/nimbus.geo.json");
        static final ResourceLocation TEXTURE =
                ResourceLocation.fromNamespaceAndPath("arcana", "textures/entity/nimbus.png");
        static final ResourceLocation ANIMATIONS =
                ResourceLocation.fromNamespaceAndPath("arcana", "animations/entity/nimbus.animation.json");

        @Override
        public ResourceLocation getModelResource(final Animatable animatable) {
            return GEOMETRY;
        }

        @Override
        public ResourceLocation getTextureResource(final Animatable animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(final Animatable animatable) {
            return ANIMATIONS;
        }
    }

    /**
     * The animatable: idle/fly loops, a one-shot arrive that continues into fly (state 1),
     * and a held depart (state 4).
     */
    static final class Animatable implements GeoReplacedEntity {

        /**
         * Clip-name prefix shared by all four animations below.
         */
        static final String N = "animation.nimbus.";
        static final RawAnimation IDLE = RawAnimation.begin().thenLoop(N + "idle");
        static final RawAnimation FLY = RawAnimation.begin().thenLoop(N + "fly");
        /**
         * Plays arrive once, then continues straight into the fly loop without any further
         * controller change.
         */
        static final RawAnimation ARRIVE = RawAnimation.begin()
                .thenPlay(N + "arrive")
                .thenLoop(N + "fly");
        static final RawAnimation DEPART = RawAnimation.begin()
                .thenPlayAndHold(N + "depart");

        /**
         * The key is the entity id and the value is the last mark passed to once(). A changed
         * value forces a reset.
         */
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
        /** Last one-shot mark per entity id. */
        private final Map<Integer, Long> marks = new HashMap<>();

        @Override
        public EntityType<?> getReplacingEntityType() {
            return NimbusContent.NIMBUS;
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
            // The 5-tick transition given here is overridden on every branch of choose() through
            // transitionLength.
            controllers.add(new AnimationController<>(this, "main", 5, this::choose));
        }

        private PlayState choose(final AnimationState<Animatable> state) {
            if (!(state.getData(DataTickets.ENTITY) instanceof final Nimbus n)) {
                return PlayState.STOP;
            }
            // Drop marks of entities that no longer exist once the map grows.
            if (marks.size() > 32) {
                marks.keySet().removeIf(id -> n.level().getEntity(id) == null);
            }
            final AnimationController<Animatable> c = state.getController();
            final int s = n.state();
            // Before 16 ticks in state 4, choose() falls through and state 4 always resolves to
            // FLY. For example, inState 10 gives FLY whatever the speed.
            if (s == 4 && n.inState() >= 16) {
                return once(state, n, 2, DEPART);
            }
            // After 20 ticks in state 1, the carrier likewise falls through to FLY, even when it
            // is standing still.
            if (s == 1 && n.inState() < 20) {
                return once(state, n, 1, ARRIVE);
            }
            final double moved = n.position().subtract(n.xo, n.yo, n.zo).length();
            c.transitionLength(6);
            // Per-tick displacement above 0.12 blocks selects FLY. Written as !(moved > 0.12), a
            // NaN distance counts as idle. For example, 0.05 in state 3 gives IDLE and 0.2 gives
            // FLY.
            return state.setAndContinue(!(moved > 0.12) && s != 1 && s != 4 ? IDLE : FLY);
        }

        /**
         * Plays a one-shot clip, resetting the controller only when the
         * {@code (since, slot)} mark for this entity changes.
         */
        private PlayState once(final AnimationState<Animatable> state, final Nimbus n,
                               final int slot, final RawAnimation anim) {
            // The slot (1 or 2) stays below 8, so different since() values never collide. For
            // example, since 100 with slot 2 gives 802. The same since() with the other slot gives
            // 801, so switching clips also resets.
            final long mark = n.since() * 8L + slot;
            // Map.put returns the previous mark, or null on the first sight, and any mismatch
            // forces the clip to restart from its start.
            if (!Long.valueOf(mark).equals(marks.put(n.getId(), mark))) {
                state.getController().forceAnimationReset();
            }
            // Arrive starts without blending; depart blends over 3 ticks.
            state.getController().transitionLength(slot == 1 ? 0 : 3);
            return state.setAndContinue(anim);
        }
    }
}
