package dev.arcana.magic.cosmos.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.cosmos.CosmosMobs;
import dev.arcana.magic.cosmos.VoidSerpent;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;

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
 * GeckoLib renderer for the Void Serpent. The body chain is posed from the
 * entity's joint positions, the model fades in and out, and drawing goes through
 * {@link GuardClient} while the bone pass goes through {@link Guard}.
 */
final class VoidSerpentRenderer extends GeoReplacedEntityRenderer<VoidSerpent, VoidSerpentRenderer.Animatable> {

    static final String FEATURE = "Void Serpent (model)";
    /** Bones posed along the joint chain, head to tail. */
    static final String[] CHAIN = {"neck", "seg_1", "seg_2", "seg_3", "seg_4", "seg_5",
            "seg_6", "seg_7", "seg_8", "seg_9", "seg_10", "seg_11", "seg_12", "seg_13", "tail_fin"};

    VoidSerpentRenderer(EntityRendererProvider.Context context) {
        super(context, new Model(), new Animatable());
        this.shadowRadius = 0f;
        addRenderLayer(new Glow(this));
    }

    /** Smoothstep over {@code 0..1}. */
    static double smooth(double t) {
        t = Math.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Fades in over the first 24 ticks of life, out over 24 ticks starting four
     * ticks into mode 4, and out between death ticks 60 and 80.
     */
    static float presence(VoidSerpent serpent, float partialTick) {
        float age = serpent.tickCount + partialTick;
        // The spawn fade reaches full presence at age 24; at age 12 it gives 0.5.
        double alpha = smooth(age / 24.0f);
        // The mode-4 fade starts 4 ticks after modeTime and lasts 24 ticks; Long.MIN_VALUE means
        // no mode time is set, and the fade is skipped.
        if (serpent.mode() == 4 && serpent.modeTime != Long.MIN_VALUE) {
            double since = ((double) serpent.level().getGameTime() + partialTick
                    - serpent.modeTime - 4.0f) / 24.0f;
            alpha *= 1.0 - smooth(since);
        }
        if (serpent.isDeadOrDying()) {
            // Death ticks 60 to 80 map onto 0..1. The fade factors multiply together, so whichever
            // fade is lower limits the result.
            double gone = (serpent.deathTime + partialTick - 60.0f) / 20.0f;
            alpha *= 1.0 - smooth(gone);
        }
        return (float) alpha;
    }

    @Override
    public void render(VoidSerpent entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        if (presence(entity, partialTick) <= 0.004f) return; // fully faded
        GuardClient.draw(FEATURE, poseStack,
                () -> super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight));
    }

    /** Orientation comes entirely from the bone pass, so no body rotation is applied here. */
    @Override
    protected void applyRotations(Animatable animatable, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick, float nativeScale) {
    }

    @Override
    public RenderType getRenderType(Animatable animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        // Translucent only while it is actually fading in or out.
        return currentEntity != null && presence(currentEntity, partialTick) < 0.999f
                ? RenderType.entityTranslucent(texture)
                : RenderType.entityCutoutNoCull(texture);
    }

    @Override
    public Color getRenderColor(Animatable animatable, float partialTick, int packedLight) {
        return currentEntity == null
                ? Color.WHITE : Color.ofRGBA(1f, 1f, 1f, presence(currentEntity, partialTick));
    }

    /** Hurt tint only while alive. */
    @Override
    public int getPackedOverlay(Animatable animatable, float u, float partialTick) {
        return currentEntity == null ? OverlayTexture.NO_OVERLAY
                : OverlayTexture.pack(OverlayTexture.u(u), OverlayTexture.v(
                currentEntity.hurtTime > 0 && currentEntity.deathTime == 0));
    }

    /** The glow layer is skipped while the body fades. */
    private static final class Glow extends AutoGlowingGeoLayer<Animatable> {

        private final VoidSerpentRenderer owner;

        Glow(VoidSerpentRenderer owner) {
            super(owner);
            this.owner = owner;
        }

        @Override
        public void render(PoseStack poseStack, Animatable animatable, BakedGeoModel bakedModel,
                           RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                           float partialTick, int packedLight, int packedOverlay) {
            if (owner.currentEntity != null && presence(owner.currentEntity, partialTick) < 0.999f) return;
            super.render(poseStack, animatable, bakedModel, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
        }
    }

    /** World rotation that points the model's +Z along the unit direction {@code b}. */
    static Matrix3d orient(Vec3 b) {
        double yaw = Math.atan2(b.x, b.z);
        double pitch = -Math.asin(Math.clamp(b.y, -1.0, 1.0));
        // Yaw is applied after pitch, matching how atan2 and asin split the direction into those
        // two angles.
        return new Matrix3d().rotationY(yaw).mul(new Matrix3d().rotationX(pitch));
    }

    /** X/Y/Z Euler angles of a rotation matrix, with a fallback near gimbal lock. */
    static double[] euler(Matrix3d m) {
        double m20 = m.m02();
        double m21 = m.m12();
        double m22 = m.m22();
        double m10 = m.m01();
        double m00 = m.m00();
        double m01 = m.m10();
        double m11 = m.m11();
        // Pitch about Y comes from m02. Near plus or minus 1 the X and Z angles cannot be
        // separated, so the fallback puts everything into Z and sets X to 0.
        double y = Math.asin(-Math.clamp(m20, -1.0, 1.0));
        if (Math.abs(m20) < 0.9999999) {
            return new double[]{Math.atan2(m21, m22), y, Math.atan2(m10, m00)};
        }
        return new double[]{0.0, y, Math.atan2(-m01, m11)};
    }

    /** The Void Serpent asset triple and the bone pass along {@link #CHAIN}. */
    static final class Model extends GeoModel<Animatable> {

        static final ResourceLocation GEOMETRY = ResourceLocation.fromNamespaceAndPath(
                "arcana", "geo/entity/void_serpent.geo.json");
        static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
                "arcana", "textures/entity/void_serpent.png");
        static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath(
                "arcana", "animations/entity/void_serpent.animation.json");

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

        @Override
        public void setCustomAnimations(Animatable animatable, long instanceId, AnimationState<Animatable> animationState) {
            if (!(animationState.getData(DataTickets.ENTITY) instanceof VoidSerpent serpent)) return;
            Guard.run(FEATURE + " (body)", () -> pose(serpent, animationState.getPartialTick()));
        }

        /**
         * Points each chain bone along its segment between consecutive joints. The
         * first bone takes world yaw and pitch; the rest are read relative to their
         * parent's orientation. The {@code head_aim} bone turns toward the heading.
         */
        private void pose(VoidSerpent serpent, float partialTick) {
            Vec3[] bent = serpent.drawnJoints(partialTick);
            if (bent == null) return;
            // While dying, the body curls progressively over the first 40 ticks.
            double releaxed = serpent.isDeadOrDying()
                    ? smooth((serpent.deathTime + partialTick) / 40.0) : 0;
            Matrix3d parent = null;
            for (int i = 0; i < CHAIN.length; i++) {
                // The joint array needs at least CHAIN.length + 1 entries, since each bone spans
                // from joint i to joint i+1.
                Vec3 b = bent[i + 1].subtract(bent[i]);
                // A zero-length segment would give NaN when normalized, so it is given the default
                // +Z direction instead.
                b = b.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : b.normalize();
                Matrix3d abs = orient(b);
                double rx, ry, rz;
                if (parent == null) {
                    ry = Math.atan2(b.x, b.z); // yaw about Y
                    rx = -Math.asin(Math.clamp(b.y, -1, 1)); // pitch about X
                    rz = 0;
                } else {
                    // The transpose of the parent's world rotation is its inverse, so this gives
                    // the child's rotation relative to its parent, which is what a nested bone
                    // expects.
                    Matrix3d local = new Matrix3d(parent).transpose().mul(abs);
                    double[] rot = euler(local);
                    rx = rot[0];
                    ry = rot[1];
                    rz = rot[2];
                }
                // The death curl adds up to 17 degrees of yaw and 3 of pitch per segment; because
                // bones nest, these add up along the body into a coil.
                if (releaxed > 0 && i > 0) { // 0 is the neck, left uncurled
                    ry += Math.toRadians(17) * releaxed;
                    rx += Math.toRadians(3) * releaxed;
                }
                // The parent keeps the uncurled world orientation, so the curl does not feed into
                // the next segment's relative angles; it only adds on each segment's own angles.
                parent = abs;
                double[] pose = {rx, ry, rz};
                getBone(CHAIN[i]).ifPresent(bone -> {
                    bone.setRotX((float) pose[0]);
                    bone.setRotY((float) pose[1]);
                    bone.setRotZ((float) pose[2]);
                });
                if (i == 0) {
                    // Aim the head along the reversed heading, relative to the neck.
                    Vec3 ahead = serpent.heading(partialTick);
                    // The heading is reversed to match the geometry's facing, and the resulting
                    // angles are taken relative to the neck, since head_aim sits under it.
                    Matrix3d aimRot = orient(ahead.scale(-1));
                    double[] headRel = euler(new Matrix3d(abs).transpose().mul(aimRot));
                    getBone("head_aim").ifPresent(bone -> {
                        bone.setRotX((float) headRel[0]);
                        bone.setRotY((float) headRel[1]);
                        bone.setRotZ((float) headRel[2]);
                    });
                }
            }
        }
    }

    /** GeckoLib's view of the serpent: which clip, and when a one-shot restarts. */
    static final class Animatable implements GeoReplacedEntity {

        static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.void_serpent.game_idle");
        static final RawAnimation DASH = RawAnimation.begin().thenLoop("animation.void_serpent.game_dash");
        static final RawAnimation STRIKE = RawAnimation.begin().thenPlay("animation.void_serpent.game_strike");
        static final RawAnimation VOLLEY = RawAnimation.begin().thenPlay("animation.void_serpent.game_volley");
        static final RawAnimation HURT = RawAnimation.begin().thenPlay("animation.void_serpent.game_hurt");
        static final RawAnimation DEATH = RawAnimation.begin()
                .thenPlayAndHold("animation.void_serpent.game_death");

        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

        /**
         * Per serpent, the event whose clip was last restarted: index 0 the strike
         * time, 1 the volley time, 2 the start tick of the last hurt.
         */
        private final Map<Integer, long[]> fired = new HashMap<>();

        @Override
        public EntityType<?> getReplacingEntityType() {
            return CosmosMobs.VOID_SERPENT;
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
            if (!(state.getData(DataTickets.ENTITY) instanceof VoidSerpent serpent)) return PlayState.STOP;
            AnimationController<Animatable> main = state.getController();
            long now = serpent.level().getGameTime();
            long[] mark = fired.computeIfAbsent(serpent.getId(),
                    id -> new long[]{Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE});
            // Stale ids are pruned only once more than 32 are tracked.
            if (fired.size() > 32) fired.keySet().removeIf(id -> serpent.level().getEntity(id) == null);
            if (serpent.isDeadOrDying()) {
                main.transitionLength(3);
                return state.setAndContinue(DEATH);
            }
            // Volley is checked before strike, so a volley within 36 ticks takes priority over a
            // strike within 28. Each event time restarts its clip just once.
            if (now - serpent.volleyTime < 36L) {
                if (mark[1] != serpent.volleyTime) {
                    mark[1] = serpent.volleyTime;
                    main.forceAnimationReset();
                }
                main.transitionLength(3);
                return state.setAndContinue(VOLLEY);
            }
            if (now - serpent.strikeTime < 28L) {
                if (mark[0] != serpent.strikeTime) {
                    mark[0] = serpent.strikeTime;
                    main.forceAnimationReset();
                }
                main.transitionLength(2);
                return state.setAndContinue(STRIKE);
            }
            if (serpent.hurtTime > 2) {
                // Restart the hurt clip once per hit, keyed on the hit's start tick.
                long wound = now - (10 - serpent.hurtTime);
                if (Math.abs(mark[2] - wound) > 2) {
                    mark[2] = wound;
                    main.forceAnimationReset();
                }
                main.transitionLength(2);
                return state.setAndContinue(HURT);
            }
            main.transitionLength(8);
            double speed = serpent.getDeltaMovement().length();
            // Dash only in mode 1 and when moving fast.
            return state.setAndContinue(serpent.mode() == 1 && speed > 0.8 ? DASH : IDLE);
        }
    }
}
