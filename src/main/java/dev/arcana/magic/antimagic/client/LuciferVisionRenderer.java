package dev.arcana.magic.antimagic.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.antimagic.AntiMagicContent;
import dev.arcana.magic.antimagic.LuciferVision;
import dev.arcana.util.GuardClient;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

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

/** Client renderer for the Lucifer vision: a translucent GeckoLib figure that rises out of the
 *  ground when summoned, sinks back when ending, and tilts its gaze toward its owner. */
final class LuciferVisionRenderer extends GeoReplacedEntityRenderer<LuciferVision, LuciferVisionRenderer.Vision> {

	/** Model render scale. */
	static final float SCALE = 1.45F;
	/** Depth the figure sits below its position while not yet risen. */
	static final double DEPTH = 4.8;
	/** Label the model draw is guarded under. */
	static final String FEATURE = "Lucifer's vision (model)";

	static final ResourceLocation GEOMETRY = ResourceLocation.fromNamespaceAndPath("arcana", "geo/entity/lucifer.geo.json");
	static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("arcana", "textures/entity/lucifer.png");
	static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath("arcana", "animations/entity/lucifer.animation.json");

	LuciferVisionRenderer(EntityRendererProvider.Context context) {
		super(context, new Model(), new Vision());
		withScale(SCALE);
		shadowRadius = 0;
		addRenderLayer(new Glow(this));
	}

	/** Smoothstep of `t` clamped to [0, 1]. */
	static double smooth(double t) {
		t = Math.clamp(t, 0, 1);
		return t * t * (3 - 2 * t);
	}

	/** Emergence fraction 0 (sunk) .. 1 (risen) for this instant of the vision's rise. */
	static double risen(LuciferVision vision, float partial) {
		double age = (double) vision.level().getGameTime() + partial;
		// Rise takes 40 ticks from born and sinking takes 36 ticks from ended; both use
		// smoothstep, so motion eases at each end.
		double up = smooth((age - vision.born()) / 40.0);
		// Sinking multiplies the rise, so a vision ended before it fully rose sinks from the
		// height it had reached.
		if (vision.ending()) up *= 1 - smooth((age - vision.ended()) / 36.0);
		return up;
	}

	@Override
	public void render(LuciferVision entity, float entityYaw, float partialTicks, PoseStack poseStack,
			MultiBufferSource buffer, int packedLight) {
		double up = risen(entity, partialTicks);
		// A figure that is almost fully sunk is skipped entirely, which keeps it from drawing
		// below the ground at near-zero opacity.
		if (up <= 0.004) return;
		// Lower the model by how far it has yet to rise.
		poseStack.pushPose();
		// At up 0 the model sits DEPTH below its position; at up 1 it is not shifted.
		poseStack.translate(0, -(1 - up) * DEPTH, 0);
		// The base render runs inside the translated pose, so the GeckoLib draw takes the sink
		// offset as well.
		GuardClient.draw(FEATURE, poseStack, () -> super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight));
		// The pop balances the push above so the caller's pose stack is left unchanged.
		poseStack.popPose();
	}

	/** Translucent so the figure can fade in and out. */
	@Override
	public RenderType getRenderType(Vision animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
		return RenderType.entityTranslucent(texture);
	}

	@Override
	public Color getRenderColor(Vision animatable, float partialTick, int packedLight) {
		// Reddish tint whose opacity follows the rise.
		double up = currentEntity == null ? 1 : risen(currentEntity, partialTick);
		// Scaling up by 1.3 reaches full opacity, 0.8, at about 77 percent risen, before the
		// motion ends.
		return Color.ofRGBA(1.0f, 0.42f, 0.40f, (float) (0.80 * smooth(up * 1.3)));
	}

	@Override
	public boolean shouldShowName(LuciferVision entity) {
		return false;
	}

	/** Glow layer, drawn only while the figure is mostly risen and not withdrawing. */
	private static final class Glow extends AutoGlowingGeoLayer<Vision> {
		private final LuciferVisionRenderer owner;

		Glow(LuciferVisionRenderer owner) {
			super(owner);
			this.owner = owner;
		}

		@Override
		public void render(PoseStack poseStack, Vision animatable, BakedGeoModel bakedModel, RenderType renderType,
				MultiBufferSource buffer, VertexConsumer vertexConsumer, float partialTick, int packedLight, int packedOverlay) {
			// The glow is cut off once the vision begins ending, even while it is still high, and
			// before 70 percent risen.
			if (owner.currentEntity == null || owner.currentEntity.ending()
					|| risen(owner.currentEntity, partialTick) < 0.7) return;
			super.render(poseStack, animatable, bakedModel, renderType, buffer, vertexConsumer, partialTick, packedLight, packedOverlay);
		}
	}

	static final class Vision implements GeoReplacedEntity {
		static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.lucifer.idle");
		static final RawAnimation WITHDRAW = RawAnimation.begin().thenPlayAndHold("animation.lucifer.withdraw");
		private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

		@Override
		public EntityType<?> getReplacingEntityType() {
			return AntiMagicContent.VISION;
		}

		@Override
		public AnimatableInstanceCache getAnimatableInstanceCache() {
			return cache;
		}

		@Override
		public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
			// The 8-tick transition blends idle into withdraw instead of snapping between them.
			controllers.add(new AnimationController<>(this, "main", 8, this::choose));
		}

		/** Idle loop while summoned; the withdraw clip, held on its last frame, while ending. */
		private PlayState choose(AnimationState<Vision> state) {
			// Without entity data nothing plays, since ending() cannot be checked.
			if (!(state.getData(DataTickets.ENTITY) instanceof LuciferVision vision)) return PlayState.STOP;
			return state.setAndContinue(vision.ending() ? WITHDRAW : IDLE);
		}
	}

	static final class Model extends GeoModel<Vision> {
		@Override
		public ResourceLocation getModelResource(Vision animatable) {
			return GEOMETRY;
		}

		@Override
		public ResourceLocation getTextureResource(Vision animatable) {
			return TEXTURE;
		}

		@Override
		public ResourceLocation getAnimationResource(Vision animatable) {
			return ANIMATIONS;
		}

		/** Pitches the gaze bone toward the owner's eyes, within fixed limits. */
		@Override
		public void setCustomAnimations(Vision animatable, long instanceId, AnimationState<Vision> state) {
			float pitch = 0;
			if (state.getData(DataTickets.ENTITY) instanceof LuciferVision vision && vision.owner() != null) {
				Player owner = vision.level().getPlayerByUUID(vision.owner());
				if (owner != null) {
					// 3.9 above the vision's position is used as the eye height the pitch is
					// measured from.
					double dy = owner.getEyeY() - (vision.getY() + 3.9);
					// Horizontal distance is floored at 0.5 so an owner right at the vision does
					// not snap the pitch to vertical.
					double flat = Math.max(0.5, Math.hypot(owner.getX() - vision.getX(), owner.getZ() - vision.getZ()));
					// The pitch is negated and clamped to -0.6 and 0.8 radians, so the bone tilts
					// toward the owner only within these bounds.
					pitch = (float) Mth.clamp(Math.atan2(-dy, flat), -0.6, 0.8);
				}
			}
			// The lambda needs an effectively final copy of pitch.
			float gaze = pitch;
			getBone("gaze").ifPresent(bone -> {
				// Yaw is zeroed every frame so only the computed pitch drives the gaze bone.
				bone.setRotY(0);
				bone.setRotX(gaze);
			});
		}
	}
}
