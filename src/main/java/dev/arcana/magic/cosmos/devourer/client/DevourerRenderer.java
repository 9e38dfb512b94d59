package dev.arcana.magic.cosmos.devourer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.cosmos.devourer.DevourerContent;
import dev.arcana.magic.cosmos.devourer.RegolithDevourer;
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
 * The Regolith Devourer's GeckoLib renderer: the body bones are posed each frame along the
 * worm's drawn joint curve, each segment is lit at its own place on that curve, and the
 * whole model fades out late in the death animation.
 */
final class DevourerRenderer extends GeoReplacedEntityRenderer<RegolithDevourer, DevourerRenderer.Animatable> {

	static final String FEATURE = "Regolith Devourer (model)";

	/** The body's bones, head to tail. */
	static final String[] CHAIN = { "neck", "seg_1", "seg_2", "seg_3", "seg_4", "seg_5", "seg_6",
			"seg_7", "seg_8", "seg_9", "seg_10", "seg_11", "seg_12", "seg_13", "seg_14",
			"seg_15", "tail_0", "tail_1", "tail_2", "tail_spike" };

	/** Each chain bone's place in the curve. */
	static final Map<String, Integer> INDEX = new HashMap<>();

	static {
		// Only names in CHAIN map to an index; any other bone gets null from this map and keeps
		// the light it was given.
		for (int i = 0; i < CHAIN.length; i++) INDEX.put(CHAIN[i], i);
	}

	DevourerRenderer(EntityRendererProvider.Context context) {
		super(context, new Model(), new Animatable());
		// The model is scaled 4× and casts no vanilla shadow. The lift in applyRotations is
		// applied before this scale, in blocks.
		withScale(4.0F);
		this.shadowRadius = 0.0F;
		addRenderLayer(new Glow(this));
	}

	/** Hermite smoothstep. */
	static double smooth(double t) {
		// t is clamped to [0, 1], so inputs outside that range hold at 0 or 1. For example, 0.5
		// gives 0.5 and 0.25 gives 0.15625.
		t = Math.clamp(t, 0.0, 1.0);
		return t * t * (3.0 - 2.0 * t);
	}

	/**
	 * The worm's presence this frame: 1 while alive, then fading smoothly to 0 between
	 * death ticks 118 and 148.
	 */
	static float presence(RegolithDevourer worm, float partial) {
		if (!worm.isDeadOrDying()) return 1.0F;
		// 118 is where the fade starts and 30 is how long it lasts, so presence is 1 at tick 118,
		// 0.5 at 133 and 0 from tick 148 on. The partial tick keeps the fade smooth between ticks.
		return (float) (1.0 - smooth((worm.deathTime + partial - 118.0F) / 30.0F));
	}

	@Override
	public void render(RegolithDevourer entity, float yaw, float partial, PoseStack pose,
			MultiBufferSource buffers, int light) {
		// The 0.004 cutoff is below what 8-bit alpha can show, so frames where nothing would be
		// visible are skipped.
		if (presence(entity, partial) <= 0.004F) return; // fully faded: skip the whole frame
		GuardClient.draw(FEATURE, pose, () -> super.render(entity, yaw, partial, pose, buffers, light));
	}

	@Override
	protected void applyRotations(Animatable animatable, PoseStack pose, float age, float yaw, float partial, float scale) {
		pose.translate(0.0, 0.875, 0.0); // lift only; the bones carry all orientation
	}

	@Override
	protected float getDeathMaxRotation(Animatable animatable) {
		return 0.0F; // no death tilt
	}

	/** Double-sided cutout while fully present; translucent while fading out. */
	@Override
	public RenderType getRenderType(Animatable animatable, ResourceLocation texture,
			MultiBufferSource buffers, float partial) {
		// Below full presence the model needs a translucent type for its alpha to take effect. The
		// 0.999 threshold is the same one the glow layer uses, so both switch on the same frame.
		return currentEntity != null && presence((RegolithDevourer) currentEntity, partial) < 0.999F
				? RenderType.entityTranslucent(texture)
				: RenderType.entityCutoutNoCull(texture);
	}

	/** The model's alpha follows the worm's presence. */
	@Override
	public Color getRenderColor(Animatable animatable, float partial, int light) {
		if (currentEntity == null) return Color.WHITE;
		return Color.ofRGBA(1.0F, 1.0F, 1.0F, presence((RegolithDevourer) currentEntity, partial));
	}

	@Override
	public int getPackedOverlay(Animatable animatable, float u, float partial) {
		if (currentEntity == null) return OverlayTexture.NO_OVERLAY;
		// The hurt tint is not applied once the death count has started, so a dying worm does not
		// flash red.
		return OverlayTexture.pack(OverlayTexture.u(u),
				OverlayTexture.v(((RegolithDevourer) currentEntity).hurtTime > 0
						&& ((RegolithDevourer) currentEntity).deathTime == 0));
	}

	/**
	 * Lights each segment by the world at its own place on the curve, and the head at a
	 * point ahead of the neck. Full-bright light is passed through unchanged.
	 */
	@Override
	public void renderRecursively(PoseStack pose, Animatable animatable, GeoBone bone,
			RenderType type, MultiBufferSource buffers, VertexConsumer buffer,
			boolean reRender, float partial, int light, int overlay, int colour) {
		int lit = light;
		// 0xF000F0 is full block and sky light. Lighting per bone is skipped there so that a
		// full-bright pass stays full-bright.
		if (currentEntity != null && light != 0xF000F0) {
			Vec3[] joints = ((RegolithDevourer) currentEntity).drawnJoints(partial);
			Integer k = INDEX.get(bone.getName());
			if (joints != null && k != null) {
				// The segment is lit at the midpoint of its two joints. Bone k reads joints[k +
				// 1], so the joint array needs CHAIN.length + 1 entries, the same as the posing
				// code.
				lit = light(((RegolithDevourer) currentEntity).level(),
						joints[k].add(joints[k + 1]).scale(0.5));
			} else if ("head_aim".equals(bone.getName())) {
				lit = light(((RegolithDevourer) currentEntity).level(),
						((RegolithDevourer) currentEntity).neck(partial)
								.add(((RegolithDevourer) currentEntity).heading(partial).scale(5.0)));
			}
		}
		super.renderRecursively(pose, animatable, bone, type, buffers, buffer, reRender,
				partial, lit, overlay, colour);
	}

	/** The brighter of the light at a point and the light 3.2 blocks above it, per channel. */
	static int light(Level level, Vec3 at) {
		int atCenter = LevelRenderer.getLightColor(level, BlockPos.containing(at));
		// Sampling again 3.2 blocks above keeps a segment from going dark when its centre point
		// sits inside terrain.
		int atTop = LevelRenderer.getLightColor(level, BlockPos.containing(at.add(0.0, 3.2, 0.0)));
		return LightTexture.pack(
				Math.max(LightTexture.block(atCenter), LightTexture.block(atTop)),
				Math.max(LightTexture.sky(atCenter), LightTexture.sky(atTop)));
	}

	/** The emission pass, skipped while the worm is fading. */
	private static final class Glow extends AutoGlowingGeoLayer<Animatable> {

		private final DevourerRenderer owner;

		Glow(DevourerRenderer owner) {
			super(owner);
			this.owner = owner;
		}

		@Override
		public void render(PoseStack pose, Animatable animatable, BakedGeoModel model,
				RenderType type, MultiBufferSource buffers, VertexConsumer buffer,
				float partial, int light, int overlay) {
			// The emission pass is drawn without the fading alpha, so it is left out for the whole
			// fade to keep it from showing through the translucent body.
			if (owner.currentEntity != null
					&& DevourerRenderer.presence((RegolithDevourer) owner.currentEntity, partial) < 0.999F) {
				return;
			}
			super.render(pose, animatable, model, type, buffers, buffer, partial, light, overlay);
		}
	}

	/** Orients local +Z along {@code dir} by yaw and pitch, with no roll. */
	static Matrix3d orient(Vec3 dir) {
		double yaw = Math.atan2(dir.x, dir.z);
		// Because dir.y is clamped, a vector that is slightly longer than unit after rounding
		// cannot make asin return NaN.
		double pitch = -Math.asin(Math.clamp(dir.y, -1.0, 1.0));
		return new Matrix3d().rotationY(yaw).mul(new Matrix3d().rotationX(pitch));
	}

	/**
	 * Extracts X, Y and Z Euler angles from an orientation; at gimbal lock the X angle is
	 * taken as zero and the rest goes into Z.
	 */
	static double[] euler(Matrix3d m) {
		// JOML names entries by column then row, so m02 is row 2, column 0; the locals use
		// row-column names, and the formulas read as the standard Z·Y·X decomposition of rows.
		double m20 = m.m02(), m21 = m.m12(), m22 = m.m22();
		double m10 = m.m01(), m00 = m.m00(), m01 = m.m10(), m11 = m.m11();
		double y = Math.asin(-Math.clamp(m20, -1.0, 1.0));
		// Near |m20| = 1 the Y angle is ±90° and X and Z turn about the same axis, so X is pinned
		// to zero and the whole turn is read from the top-left 2×2 block.
		if (Math.abs(m20) < 0.9999999) {
			return new double[] { Math.atan2(m21, m22), y, Math.atan2(m10, m00) };
		}
		return new double[] { 0.0, y, Math.atan2(-m01, m11) };
	}

	static final class Model extends GeoModel<Animatable> {

		static final ResourceLocation GEOMETRY =
				ResourceLocation.fromNamespaceAndPath("arcana", "geo/entity/regolith_devourer.geo.json");
		static final ResourceLocation TEXTURE =
				ResourceLocation.fromNamespaceAndPath("arcana", "textures/entity/regolith_devourer.png");
		static final ResourceLocation ANIMATIONS =
				ResourceLocation.fromNamespaceAndPath("arcana", "animations/entity/regolith_devourer.animation.json");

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
		public void setCustomAnimations(Animatable animatable, long instanceId, AnimationState<Animatable> state) {
			if (state.getData(DataTickets.ENTITY) instanceof RegolithDevourer worm) {
				Guard.run(FEATURE + " (body)", () -> pose(worm, state.getPartialTick()));
				return;
			}
		}

		/**
		 * Turns each chain bone along the drawn curve. Each bone's side axis is the
		 * previous one's, projected off the new direction, so the body carries no twist;
		 * each bone's angles are relative to its parent's full orientation, and the head
		 * is aimed relative to the neck.
		 */
		private void pose(RegolithDevourer worm, float partial) {
			Vec3[] joints = worm.drawnJoints(partial);
			if (joints == null) return;
			Vec3 b = along(joints[0], joints[1]);
			Vec3 side = new Vec3(0.0, 1.0, 0.0).cross(b);
			// When the head segment runs nearly straight up or down, up × b is shorter than 0.2
			// and its direction is unreliable, so the side axis comes from the interpolated body
			// yaw instead.
			if (side.lengthSqr() < 0.04) {
				double yaw = Math.toRadians(Mth.rotLerp(partial, worm.yRotO, worm.getYRot()));
				side = new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw)); // pitched near-vertical: yaw carries the roll
			}
			Vec3 x = across(side, b);
			Matrix3d parent = frame(x, b); // neck's absolute orientation
			set("neck", euler(parent));

			// The head bone's +Z is taken to point backward along the heading, which is why the
			// heading is reversed before the head is aimed.
			Vec3 ahead = worm.heading(partial).scale(-1.0); // the heading, reversed
			// inverse(parent) * frame(ahead); parent is orthonormal, so its transpose is its inverse
			set("head_aim", euler(new Matrix3d(parent).transpose().mul(frame(across(x, ahead), ahead))));

			for (int k = 1; k < CHAIN.length; k++) {
				// Segment k spans joints k and k+1, so drawnJoints must return at least
				// CHAIN.length + 1 points; with 20 bones that means at least 21 joints.
				b = along(joints[k], joints[k + 1]);
				// Projecting the previous side axis off the new direction gives the smallest turn
				// between frames, so the body takes on no roll of its own along the curve.
				x = across(x, b); // carry the previous side forward: no added roll
				Matrix3d absolute = frame(x, b);
				// relative to the parent's full orientation, roll included
				set(CHAIN[k], euler(new Matrix3d(parent).transpose().mul(absolute)));
				parent = absolute;
			}
		}

		private void set(String name, double[] angles) {
			getBone(name).ifPresent(bone -> {
				bone.setRotX((float) angles[0]);
				bone.setRotY((float) angles[1]);
				bone.setRotZ((float) angles[2]);
			});
		}
	}

	/** Unit direction from one curve point to the next, defaulting to +Z for coincident points. */
	static Vec3 along(Vec3 from, Vec3 to) {
		Vec3 d = to.subtract(from);
		// If two points are closer than 1e-4 blocks, the direction defaults to +Z instead of
		// dividing by a near-zero length.
		return d.lengthSqr() < 1.0e-8 ? new Vec3(0.0, 0.0, 1.0) : d.normalize();
	}

	/** {@code x} with {@code b}'s component removed, renormalized, with fallbacks when that leaves nothing. */
	static Vec3 across(Vec3 x, Vec3 b) {
		Vec3 flat = x.subtract(b.scale(b.dot(x)));
		// If x lies along b, the side axis falls back to up × b; if b is also vertical, it falls
		// back to +X.
		if (flat.lengthSqr() < 1.0e-6) flat = new Vec3(0.0, 1.0, 0.0).cross(b); // x parallel to b
		if (flat.lengthSqr() < 1.0e-6) flat = new Vec3(1.0, 0.0, 0.0);
		return flat.normalize();
	}

	/** The right-handed frame carrying local +X to {@code x} and local +Z to {@code b}. */
	static Matrix3d frame(Vec3 x, Vec3 b) {
		Vec3 y = b.cross(x);
		// Rows are x, y = b × x and b, so the transpose maps local +X to x, +Y to y and +Z to b;
		// the relative angles below rely on this matrix being orthonormal, which holds when x is a
		// unit vector perpendicular to b.
		return new Matrix3d(x.x, x.y, x.z, y.x, y.y, y.z, b.x, b.y, b.z);
	}

	/** Chooses the worm's clip: spit, death, roar, snap, open jaw, or idle. */
	static final class Animatable implements GeoReplacedEntity {

		static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.regolith_devourer.idle");
		static final RawAnimation OPEN = RawAnimation.begin().thenPlayAndHold("animation.regolith_devourer.open");
		static final RawAnimation SNAP = RawAnimation.begin().thenPlay("animation.regolith_devourer.snap");
		static final RawAnimation ROAR = RawAnimation.begin().thenPlay("animation.regolith_devourer.roar");
		static final RawAnimation SPIT = RawAnimation.begin().thenPlay("animation.regolith_devourer.spit");
		static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.regolith_devourer.death");
		/** Ticks the snap clip owns after a snap. */
		static final int SNAP_TICKS = 10;
		/** Ticks the roar clip owns after a roar. */
		static final int ROAR_TICKS = 32;
		static final int SPIT_TICKS = 18;

		private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
		// Per worm id: the snap/roar/spit times that last reset the controller, so each
		// strike restarts its clip once instead of every frame.
		private final Map<Integer, long[]> marks = new HashMap<>();

		@Override
		public EntityType<?> getReplacingEntityType() {
			return DevourerContent.DEVOURER;
		}

		@Override
		public AnimatableInstanceCache getAnimatableInstanceCache() {
			return cache;
		}

		@Override
		public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
			controllers.add(new AnimationController<>(this, "main", 4, this::choose));
		}

		/** Spit outranks death; death outranks roar; roar outranks snap; snap outranks the open jaw and idle. */
		private PlayState choose(AnimationState<Animatable> state) {
			if (!(state.getData(DataTickets.ENTITY) instanceof RegolithDevourer worm)) return PlayState.STOP;
			AnimationController<Animatable> controller = state.getController();
			long now = worm.level().getGameTime();
			long[] mark = marks.computeIfAbsent(worm.getId(),
					k -> new long[] { Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE });
			// The map is pruned only after it grows past 16 entries. Any id whose entity is no
			// longer in the level is dropped, including ids from other worms.
			if (marks.size() > 16) {
				marks.keySet().removeIf(id -> worm.level().getEntity(id) == null); // drop worms no longer in the level
			}
			// With all three times starting at Long.MIN_VALUE, the difference stays far above each
			// window, so no clip plays until its first strike.
			if (now - worm.spitTime < SPIT_TICKS) {
				// The controller is reset only when the strike time changes, so a strike that
				// lands while the same clip is still playing starts it over, but ongoing frames do
				// not.
				if (mark[2] != worm.spitTime) {
					mark[2] = worm.spitTime;
					controller.forceAnimationReset();
				}
				controller.transitionLength(2);
				return state.setAndContinue(SPIT);
			}
			// Death is checked after spit, so a spit that lands at the moment of death plays out
			// before the held death clip starts.
			if (worm.isDeadOrDying()) {
				controller.transitionLength(4);
				return state.setAndContinue(DEATH);
			}
			if (now - worm.roarTime < ROAR_TICKS) {
				if (mark[1] != worm.roarTime) {
					mark[1] = worm.roarTime;
					controller.forceAnimationReset();
				}
				controller.transitionLength(3);
				return state.setAndContinue(ROAR);
			}
			if (now - worm.snapTime < SNAP_TICKS) {
				if (mark[0] != worm.snapTime) {
					mark[0] = worm.snapTime;
					controller.forceAnimationReset();
				}
				controller.transitionLength(1);
				return state.setAndContinue(SNAP);
			}
			if (worm.open()) {
				controller.transitionLength(3);
				return state.setAndContinue(OPEN);
			}
			controller.transitionLength(6);
			return state.setAndContinue(IDLE);
		}
	}
}
