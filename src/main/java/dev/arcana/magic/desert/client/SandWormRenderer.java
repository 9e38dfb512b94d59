package dev.arcana.magic.desert.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.desert.DesertContent;
import dev.arcana.magic.desert.SandWorm;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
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
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.util.Color;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Sand Worm. One segmented GeckoLib model whose chain bones are rotated every frame so
 * that each segment lies along the entity's drawn spine; the animation controller only adds
 * the head animations (swim, open, bite, roar, death) on top. While dying the whole model
 * fades out (see {@link #presence}).
 */
final class SandWormRenderer extends GeoReplacedEntityRenderer<SandWorm, SandWormRenderer.Animatable> {

	static final String FEATURE = "Sand Worm (model)";

	/** The bone names composing the segment chain, head to tail — shared by {@link Model} and the light lookup. */
	static final String[] CHAIN = {
			"neck", "seg_1", "seg_2", "seg_3", "seg_4", "seg_5", "seg_6", "seg_7", "seg_8",
			"seg_9", "seg_10", "seg_11", "seg_12", "seg_13", "seg_14", "seg_15",
			"tail_0", "tail_1", "tail_2", "tail_tip"};

	/**
	 * Chain index by bone name. {@link GeoReplacedEntityRenderer#renderRecursively} is called for
	 * every bone, so the lookup is a map rather than a scan of {@link #CHAIN}.
	 */
	static final Map<String, Integer> INDEX;

	static {
		INDEX = new HashMap<>();
		for (int k = 0; k < CHAIN.length; k++) {
			INDEX.put(CHAIN[k], k);
		}
	}

	SandWormRenderer(EntityRendererProvider.Context context) {
		super(context, new Model(), new Animatable());
		withScale(2.0f);
		this.shadowRadius = 0f;
		addRenderLayer(new Glow(this));
	}

	/** Hermite smoothstep. */
	static double smooth(double t) {
		// Clamping first keeps the curve flat outside 0..1, so the fade holds at 1 before tick 76
		// and at 0 after tick 108 instead of overshooting.
		t = Math.clamp(t, 0, 1);
		return t * t * (3 - 2 * t);
	}

	static final int CRUMBLE = 34;

	/**
	 * The whole model's opacity: fully opaque while alive, then fading to nothing over
	 * death ticks 76 to 108.
	 */
	static float presence(SandWorm worm, float partial) {
		if (!worm.isDeadOrDying()) return 1f;
		// Example: at deathTime 92 with partial 0, t is (92 - 76) / 32 = 0.5, smooth gives 0.5, so
		// presence is 0.5.
		float t = (worm.deathTime + partial - 76.0F) / 32.0F;
		return (float) (1.0 - smooth(t));
	}

	@Override
	public void render(SandWorm entity, float entityYaw, float partialTick,
	                   PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		// Skipping the draw below this threshold avoids submitting a translucent model whose alpha
		// would round to zero anyway.
		if (presence(entity, partialTick) <= 0.004f) return; // fully faded: nothing to draw
		GuardClient.draw(FEATURE, poseStack, () -> super.render(entity, entityYaw, partialTick,
				poseStack, bufferSource, packedLight));
	}

	/** Only lifts the model; the default rotations are skipped because the bones carry the orientation. */
	@Override
	protected void applyRotations(Animatable tickable, PoseStack poseStack, float ageInTicks,
	                              float rotationYaw, float partialTick, float nativeScale) {
		poseStack.translate(0, 0.825, 0);
	}

	/** No death roll: the body is posed from the spine, and the death animation handles the rest. */
	@Override
	protected float getDeathMaxRotation(Animatable tickable) { return 0; }

	/** Translucent while fading out, cutout otherwise. */
	@Override
	public RenderType getRenderType(Animatable animatable, ResourceLocation texture,
	                                MultiBufferSource bufferSource, float partialTick) {
		// The translucent type is chosen only once the fade has really begun; cutout is kept
		// otherwise, and when no entity is being drawn.
		return currentEntity != null && presence((SandWorm) currentEntity, partialTick) < 0.999f
				? RenderType.entityTranslucent(texture) : RenderType.entityCutoutNoCull(texture);
	}

	/** The fade as the model tint's alpha. */
	@Override
	public Color getRenderColor(Animatable animatable, float partialTick, int packedLight) {
		return currentEntity == null
				? Color.WHITE
				: Color.ofRGBA(1f, 1f, 1f, presence((SandWorm) currentEntity, partialTick));
	}

	/** The red hurt flash, but not for the whole death. */
	@Override
	public int getPackedOverlay(Animatable animatable, float u, float partialTick) {
		return currentEntity == null
				? OverlayTexture.NO_OVERLAY
				: OverlayTexture.pack(OverlayTexture.u(u),
				OverlayTexture.v(((SandWorm) currentEntity).hurtTime > 0 && ((SandWorm) currentEntity).deathTime == 0));
	}

	/**
	 * Lights each chain bone at the midpoint of its own spine segment and the aim bone at a
	 * point ahead of the neck, so a long body is not lit from a single point. Other bones, and
	 * full-bright passes, keep the inherited light.
	 */
	@Override
	public void renderRecursively(PoseStack poseStack, Animatable animatable, GeoBone bone,
	                              RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
	                              boolean isReRender, float partialTick, int packedLight, int packedOverlay, int colour) {
		int light = packedLight;
		if (currentEntity != null && packedLight != LightTexture.FULL_BRIGHT) {
			// A null spine, or a bone outside the chain other than the aim bone, falls through to
			// the inherited light.
			Vec3[] spine = ((SandWorm) currentEntity).drawnJoints(partialTick);
			Integer k = INDEX.get(bone.getName());
			if (spine != null && k != null) {
				// Bone k is lit between joints k and k+1, so the spine must hold at least
				// CHAIN.length + 1 points.
				light = light(((SandWorm) currentEntity).level(),
						spine[k].add(spine[k + 1]).scale(0.5));
			} else if ("head_aim".equals(bone.getName())) {
				// The aim bone is lit 2.5 blocks along the heading from the neck.
				light = light(((SandWorm) currentEntity).level(),
						((SandWorm) currentEntity).neck(partialTick).add(((SandWorm) currentEntity).heading(partialTick).scale(2.5)));
			}
		}
		super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
				isReRender, partialTick, light, packedOverlay, colour);
	}

	/**
	 * A point's light as the per-channel maximum of the block it is in and the block 1.8 above
	 * it; block and sky channels are unpacked separately before repacking.
	 */
	static int light(Level level, Vec3 point) {
		// Sampling 1.8 above as well keeps a body partly buried in sand from going dark when its
		// own block is solid.
		int a = LevelRenderer.getLightColor(level, BlockPos.containing(point));
		int b = LevelRenderer.getLightColor(level, BlockPos.containing(point.add(0, 1.8, 0)));
		return LightTexture.pack(
				Math.max(LightTexture.block(a), LightTexture.block(b)),
				Math.max(LightTexture.sky(a), LightTexture.sky(b)));
	}

	/**
	 * Emissive layer, drawn full-bright and tinted down with the body's fade so it disappears
	 * together with the model.
	 */
	private static final class Glow extends AutoGlowingGeoLayer<Animatable> {

		private final SandWormRenderer owner;

		Glow(SandWormRenderer owner) {
			super(owner);
			this.owner = owner;
		}

		@Override
		public void render(PoseStack poseStack, Animatable animatable, BakedGeoModel bakedModel,
		                   RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
		                   float partialTick, int packedLight, int packedOverlay) {
			float presence = owner.currentEntity == null
					? 1f : SandWormRenderer.presence((SandWorm) owner.currentEntity, partialTick);
			if (presence <= 0.004f) return; // faded out: no glow either
			RenderType emissive = getRenderType(animatable, bufferSource);
			if (emissive == null) return;
			// The glow draws full-bright, so alpha alone would not dim it; scaling RGB equally
			// darkens the emissive pass with the fade instead.
			int g = Math.round(255 * presence); // the fade, applied as a grey tint
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, emissive,
					bufferSource.getBuffer(emissive), partialTick,
					LightTexture.FULL_BRIGHT,
					packedOverlay, 0xff000000 | (g << 16) | (g << 8) | g);
		}
	}

	/** A rotation matrix as bone Euler angles (radians), with a fallback at gimbal lock. */
	static double[] euler(Matrix3d m) {
		// Clamping guards asin against m02 drifting just past ±1 through rounding, which would
		// otherwise give NaN.
		double y = Math.asin(-Math.clamp(m.m02(), -1d, 1d));
		if (Math.abs(m.m02()) < 0.9999999) return new double[]{Math.atan2(m.m12(), m.m22()), y, Math.atan2(m.m01(), m.m00())};
		// At the lock X and Z rotate about the same axis, so X is fixed at 0 and Z takes the whole
		// remaining turn.
		return new double[]{0, y, Math.atan2(-m.m10(), m.m11())}; // gimbal lock
	}

	/**
	 * The worm's geometry, texture and animations, and the per-frame pose that turns the
	 * entity's spine into bone rotations.
	 */
	static final class Model extends GeoModel<Animatable> {

		static final ResourceLocation GEOMETRY =
				ResourceLocation.fromNamespaceAndPath("arcana", "geo/entity/sand_worm.geo.json");
		static final ResourceLocation TEXTURE =
				ResourceLocation.fromNamespaceAndPath("arcana", "textures/entity/sand_worm.png");
		static final ResourceLocation ANIMATIONS =
				ResourceLocation.fromNamespaceAndPath("arcana", "animations/entity/sand_worm.animation.json");

		@Override
		public ResourceLocation getModelResource(Animatable animatable) { return GEOMETRY; }

		@Override
		public ResourceLocation getTextureResource(Animatable animatable) { return TEXTURE; }

		@Override
		public ResourceLocation getAnimationResource(Animatable animatable) { return ANIMATIONS; }

		@Override
		public void setCustomAnimations(Animatable animatable, long instanceId, AnimationState<Animatable> state) {
			if (!(state.getData(DataTickets.ENTITY) instanceof SandWorm worm)) return;
			Guard.run(FEATURE + " (body)", () -> pose(worm, state.getPartialTick()));
		}

		private void pose(SandWorm worm, float partial) {
			Vec3[] spine = worm.drawnJoints(partial);
			if (spine == null) return;
			Vec3 zs = SandWormRenderer.along(spine[0], spine[1]);
			Vec3 xs = new Vec3(0, 1, 0).cross(zs);
			// A lengthSqr under 0.04 means the cross product is under 0.2 long, i.e. the first
			// segment is within about 11.5 degrees of vertical.
			if (xs.lengthSqr() < 0.04) {
				// Nearly vertical: take the sideways axis from the body's yaw instead.
				double y = Math.toRadians(Mth.rotLerp(partial, worm.yRotO, worm.getYRot()));
				xs = new Vec3(-Math.cos(y), 0, -Math.sin(y));
			}
			// Orthogonalising here ensures the frame has a unit x exactly perpendicular to zs even
			// when it came from the yaw fallback.
			xs = across(xs, zs);
			Matrix3d parent = frame(xs, zs);
			set("neck", euler(parent));
			// The aim bone faces against the heading, relative to the neck's frame.
			Vec3 ahead = worm.heading(partial).scale(-1);
			set("head_aim", euler(new Matrix3d(parent).transpose().mul(frame(across(xs, ahead), ahead))));
			// Index 0, the neck, was posed above in world terms; every later bone is set relative
			// to its parent, so the loop walks head to tail.
			for (int k = 1; k < CHAIN.length; k++) {
				Vec3 z = SandWormRenderer.along(spine[k], spine[k + 1]);
				// Carrying x from the previous segment keeps the roll continuous down the chain,
				// so segments do not twist against each other.
				xs = across(xs, z);
				Matrix3d world = frame(xs, z);
				set(CHAIN[k], euler(new Matrix3d(parent).transpose().mul(world))); // rotation relative to the parent bone
				parent = world;
			}
		}

		private void set(String name, double[] xyz) {
			getBone(name).ifPresent(bone -> {
				bone.setRotX((float) xyz[0]);
				bone.setRotY((float) xyz[1]);
				bone.setRotZ((float) xyz[2]);
			});
		}
	}

	static Vec3 along(Vec3 a, Vec3 b) {
		Vec3 z = b.subtract(a);
		// Coincident joints would normalize to NaN; a fixed +Z direction is used instead.
		return z.lengthSqr() < 1e-8 ? new Vec3(0, 0, 1) : z.normalize();
	}

	static Vec3 across(Vec3 previous, Vec3 z) {
		Vec3 x = previous.subtract(z.scale(z.dot(previous))); // keep the previous roll, projected off the segment
		if (x.lengthSqr() < 1e-6) x = new Vec3(0, 1, 0).cross(z); // parallel to the segment: start fresh
		// Reached only when z is vertical and the previous axis was parallel to it; any unit
		// vector works as a start.
		if (x.lengthSqr() < 1e-6) x = new Vec3(1, 0, 0);
		return x.normalize();
	}

	static Matrix3d frame(Vec3 x, Vec3 z) {
		// z cross x gives a right-handed frame whose rows are x, y, z.
		Vec3 y = z.cross(x);
		return new Matrix3d(x.x, x.y, x.z, y.x, y.y, y.z, z.x, z.y, z.z);
	}

	/** The GeckoLib stand-in for the worm entity, holding its animation controller. */
	static final class Animatable implements GeoReplacedEntity {

		static final RawAnimation SWIM = RawAnimation.begin().thenLoop("animation.sand_worm.swim");
		static final RawAnimation OPEN = RawAnimation.begin().thenLoop("animation.sand_worm.open");
		static final RawAnimation SNAP = RawAnimation.begin().thenPlay("animation.sand_worm.bite");
		static final RawAnimation ROAR = RawAnimation.begin().thenPlay("animation.sand_worm.roar");
		static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.sand_worm.death");

		/** How long the bite and roar animations are held after their event, in ticks. */
		static final int SNAP_TICKS = 12, ROAR_TICKS = 32;

		private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

		/** Per entity: the last snap time and roar time the controller has restarted for. */
		private final Map<Integer, long[]> marks = new HashMap<>();

		@Override
		public EntityType<?> getReplacingEntityType() { return DesertContent.WORM; }

		@Override
		public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

		@Override
		public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
			controllers.add(new AnimationController<>(this, "main", 4, this::choose));
		}

		private PlayState choose(AnimationState<Animatable> state) {
			if (!(state.getData(DataTickets.ENTITY) instanceof SandWorm worm)) return PlayState.STOP;
			AnimationController<Animatable> controller = state.getController();
			long tick = worm.level().getGameTime();
			// Long.MIN_VALUE can never equal a real event time, so the first event seen always
			// forces a reset.
			long[] mark = marks.computeIfAbsent(worm.getId(), id -> new long[]{Long.MIN_VALUE, Long.MIN_VALUE});
			// Pruning only above 16 entries bounds the map without scanning it every frame; ids
			// whose entity is gone are dropped.
			if (marks.size() > 16) marks.keySet().removeIf(id -> worm.level().getEntity(id) == null);
			if (worm.isDeadOrDying()) {
				controller.transitionLength(4);
				return state.setAndContinue(DEATH);
			}
			// A frame can land several times inside one event window, so the animation restarts
			// only when the event time changes, not each time it is observed.
			if (tick - worm.roarTime < ROAR_TICKS) {
				if (mark[1] != worm.roarTime) { mark[1] = worm.roarTime; controller.forceAnimationReset(); }
				controller.transitionLength(3);
				return state.setAndContinue(ROAR);
			}
			if (tick - worm.snapTime < SNAP_TICKS) {
				if (mark[0] != worm.snapTime) { mark[0] = worm.snapTime; controller.forceAnimationReset(); }
				controller.transitionLength(1);
				return state.setAndContinue(SNAP);
			}
			if (worm.open()) {
				controller.transitionLength(3);
				return state.setAndContinue(OPEN);
			}
			controller.transitionLength(6);
			return state.setAndContinue(SWIM);
		}
	}
}
