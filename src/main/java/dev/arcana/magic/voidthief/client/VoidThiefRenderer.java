package dev.arcana.magic.voidthief.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.arcana.magic.voidthief.VoidThief;
import dev.arcana.magic.voidthief.VoidThiefContent;
import dev.arcana.util.GuardClient;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoReplacedEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.renderer.layer.BlockAndItemGeoLayer;
import software.bernie.geckolib.util.Color;
import software.bernie.geckolib.util.GeckoLibUtil;

/// GeckoLib renderer for the Void Thief, with a glowing layer and the loot it
/// holds. While it dies it fades out through a translucent pass.
final class VoidThiefRenderer extends GeoReplacedEntityRenderer<VoidThief, VoidThiefRenderer.Animatable> {
	/// Label under which the model is drawn through GuardClient.
	static final String FEATURE = "Void Thief (model)";

	VoidThiefRenderer(EntityRendererProvider.Context context) {
		super(context, new Model(), new Animatable());
		this.shadowRadius = 0.4f;
		addRenderLayer(new AutoGlowingGeoLayer<>(this));
		addRenderLayer(new Held(this));
	}

	/// How solid it still is: 1 while alive; while dying it eases from 1 down
	/// to 0 between death ticks 18 and 32.
	static float presence(VoidThief thief, float partial) {
		if (!thief.isDeadOrDying()) return 1f;
		// Smoothstep over 14 ticks: at deathTime 25 t is 0.5, giving presence 0.5; at 32 and
		// beyond it is 0.
		double t = Math.clamp((thief.deathTime + partial - 18f) / 14f, 0, 1);
		return (float) (1 - t * t * (3 - 2 * t));
	}

	@Override
	public void render(VoidThief thief, float yaw, float partial,
			com.mojang.blaze3d.vertex.PoseStack pose,
			net.minecraft.client.renderer.MultiBufferSource buffers, int light) {
		// Skips the whole draw once it has all but faded, so no near-invisible pass is made.
		if (presence(thief, partial) <= 0.004f) return;
		GuardClient.draw(FEATURE, pose, () -> super.render(thief, yaw, partial, pose, buffers, light));
	}

	@Override
	protected float getDeathMaxRotation(Animatable animatable) {
		// Zero keeps the model upright while dying; the death clip and the fade carry the effect
		// instead of the usual sideways topple.
		return 0f;
	}

	/// Translucent while it is fading out, cutout otherwise.
	@Override
	public RenderType getRenderType(Animatable animatable, ResourceLocation texture,
			MultiBufferSource buffers, float partial) {
		// The 0.999 margin keeps the cutout pass for a thief that is dying but has not yet started
		// fading.
		if (currentEntity != null && presence(currentEntity, partial) < 0.999f)
			return RenderType.entityTranslucent(texture);
		return RenderType.entityCutoutNoCull(texture);
	}

	@Override
	public Color getRenderColor(Animatable animatable, float partial, int light) {
		if (currentEntity == null) return Color.WHITE;
		return Color.ofRGBA(1f, 1f, 1f, presence(currentEntity, partial));
	}

	/// The red flash when it is struck, left out once it is dying.
	@Override
	public int getPackedOverlay(Animatable animatable, float u, float partial) {
		if (currentEntity == null) return OverlayTexture.NO_OVERLAY;
		// The hurt flag is false once deathTime is above 0, so the red tint does not sit over the
		// fading body.
		return OverlayTexture.pack(OverlayTexture.u(u),
				OverlayTexture.v(currentEntity.hurtTime > 0 && currentEntity.deathTime == 0));
	}

	/// Draws the thief's loot on its right hand while it is alive.
	private static final class Held extends BlockAndItemGeoLayer<Animatable> {
		private final VoidThiefRenderer owner;

		Held(VoidThiefRenderer owner) {
			super(owner);
			this.owner = owner;
		}

		@Override
		protected ItemStack getStackForBone(GeoBone bone, Animatable animatable) {
			// currentEntity is the entity this renderer is drawing right now; without one nothing
			// is held.
			VoidThief thief = owner.currentEntity;
			return thief != null && "hand_r".equals(bone.getName()) && !thief.isDeadOrDying()
					? thief.loot() : null;
		}

		@Override
		protected ItemDisplayContext getTransformTypeForStack(GeoBone bone, ItemStack stack,
				Animatable animatable) {
			return ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
		}

		@Override
		protected void renderStackForBone(PoseStack pose, GeoBone bone, ItemStack stack,
				Animatable animatable, MultiBufferSource buffers,
				float partial, int light, int overlay) {
			// Nudge the item into the hand and tilt it a quarter turn about X.
			pose.pushPose();
			// The push/pop pair limits this offset and tilt to the held item, leaving later bones
			// untouched.
			pose.translate(0, -0.16, -0.04);
			pose.mulPose(Axis.XP.rotationDegrees(-90));
			super.renderStackForBone(pose, bone, stack, animatable, buffers, partial, light, overlay);
			pose.popPose();
		}
	}

	/// Resource locations of the thief's geometry, texture and animations.
	static final class Model extends GeoModel<Animatable> {
		static final ResourceLocation GEOMETRY =
				ResourceLocation.fromNamespaceAndPath("arcana", "geo/entity/void_thief.geo.json");
		static final ResourceLocation TEXTURE =
				ResourceLocation.fromNamespaceAndPath("arcana", "textures/entity/void_thief.png");
		static final ResourceLocation ANIMATIONS =
				ResourceLocation.fromNamespaceAndPath("arcana", "animations/entity/void_thief.animation.json");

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

	/// The GeckoLib animatable standing in for the thief entity.
	static final class Animatable implements GeoReplacedEntity {
		static final String N = "animation.void_thief.";

		static final RawAnimation IDLE = RawAnimation.begin().thenLoop(N + "idle");
		static final RawAnimation RUN = RawAnimation.begin().thenLoop(N + "run");
		static final RawAnimation TAUNT = RawAnimation.begin().thenLoop(N + "taunt");
		static final RawAnimation SNATCH = RawAnimation.begin().thenPlay(N + "snatch");
		static final RawAnimation OUT = RawAnimation.begin().thenPlayAndHold(N + "blink_out");
		static final RawAnimation IN = RawAnimation.begin().thenPlay(N + "blink_in");
		static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold(N + "death");

		private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

		/// The last blink or snatch stamp seen for each thief id; a new stamp
		/// restarts the clip on the controller.
		private final Map<Integer, Long> marks = new HashMap<>();

		@Override
		public EntityType<?> getReplacingEntityType() {
			return VoidThiefContent.THIEF;
		}

		@Override
		public AnimatableInstanceCache getAnimatableInstanceCache() {
			return cache;
		}

		@Override
		public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
			controllers.add(new AnimationController<Animatable>(this, "main", 3, this::choose));
		}

		/// Picks the clip from the entity's state. Blink and snatch clips are
		/// timed from the game-time stamps the entity carries, so each new stamp
		/// plays its clip from the start.
		private PlayState choose(AnimationState<Animatable> state) {
			if (!(state.getData(DataTickets.ENTITY) instanceof VoidThief thief)) return PlayState.STOP;
			AnimationController<Animatable> controller = state.getController();
			long now = thief.level().getGameTime();
			// Drop stamps of thieves that are gone once the map grows.
			if (marks.size() > 64)
				marks.keySet().removeIf(id -> thief.level().getEntity(id) == null);
			if (thief.isDeadOrDying()) {
				controller.transitionLength(2);
				return state.setAndContinue(DEATH);
			}
			// Blink-out counts only while leaveTime is newer than arriveTime, so a thief that has
			// already come back is not sent out again.
			if (now - thief.leaveTime <= 7 && thief.leaveTime > thief.arriveTime)
				return once(state, thief, thief.leaveTime, OUT, 1);
			if (now - thief.arriveTime < 8)
				return once(state, thief, thief.arriveTime, IN, 0);
			if (now - thief.snatchTime < 10)
				return once(state, thief, thief.snatchTime, SNATCH, 1);
			// Looping clips blend over 4 ticks; the one-shot clips set their own shorter blend in
			// once().
			controller.transitionLength(4);
			if (thief.walkAnimation.speed() > 0.08f) return state.setAndContinue(RUN);
			return state.setAndContinue(thief.holding() ? TAUNT : IDLE);
		}

		private PlayState once(AnimationState<Animatable> state, VoidThief thief, long time,
				RawAnimation clip, int blend) {
			AnimationController<Animatable> controller = state.getController();
			// put returns the previous stamp; when it differs, or there was none, the clip
			// restarts from its first frame.
			if (!Long.valueOf(time).equals(marks.put(thief.getId(), time)))
				controller.forceAnimationReset();
			controller.transitionLength(blend);
			return state.setAndContinue(clip);
		}
	}
}
