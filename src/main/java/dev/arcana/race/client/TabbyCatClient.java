/*
 * Draws players whose race is the Chunky Tabby Cat as an animated GeckoLib cat in place of the
 * player model, and as a paw in place of the empty first-person main hand and the first-person
 * arms. A Body per player, kept in a map by UUID, is made lazily when the player is drawn; the map
 * is emptied when the client level changes or on logout, and pruned and ticked on every unpaused
 * client tick. The tick records swing starts, airtime and a fading head-look weight, and roll
 * messages stamp the roll start time. The GeckoLib controller reads these fields to pick a clip,
 * and both renderers share the same Body.
 */
package dev.arcana.race.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;

import dev.arcana.magic.client.ChatBubbles;
import dev.arcana.magic.mixin.EntityRendererAccess;
import dev.arcana.race.RaceCatalog;
import dev.arcana.race.TabbyCat;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.UseAnim;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

/** CLIENT. Renders players of the Chunky Tabby Cat race with the animated cat model. */
@EventBusSubscriber(value = Dist.CLIENT, modid = "arcana")
public final class TabbyCatClient {
	/**
	 * Label passed to the Guard wrappers for every event handler below.
	 */
	private static final String FEATURE = "Chunky Tabby Cat (client)";
	/**
	 * Uniform scale applied to the third-person cat after its rotations.
	 */
	private static final float SCALE = 1.48F;
	/**
	 * A swipe shows for this many ticks, and a new swing closer than this to the previous swipe is
	 * ignored.
	 */
	private static final int SWIPE_TICKS = 9;
	/**
	 * Far below any game time, so now - NEVER is large and roll and swipe checks read false, yet
	 * far enough from Long.MIN_VALUE that the subtraction does not overflow.
	 */
	private static final long NEVER = -(1L << 62);
	/**
	 * Bodies by player UUID. An entry whose stored player is a different object is replaced by
	 * body().
	 */
	private static final Map<UUID, Body> bodies = new HashMap<>();
	private static Renderer renderer;
	private static PawRenderer pawRenderer;
	/**
	 * Level that the bodies in the map belong to; current() compares it with the live client
	 * level.
	 */
	private static ClientLevel level;

	private TabbyCatClient() {}

	@SubscribeEvent
	public static void setup(FMLClientSetupEvent event) {
		// Registers rolled as the handler for roll messages.
		event.enqueueWork(() -> TabbyCat.receiver(TabbyCatClient::rolled));
	}

	/** Whether {@code player} is currently a cat. */
	public static boolean cat(Player player) {
		return RaceCatalog.CHUNKY_TABBY_CAT.id().equals(RaceClient.race(player));
	}

	/**
	 * Empties the map when the client level object changes, so no Body holds a player from an
	 * earlier level; every entry point that reads the map calls this first.
	 */
	private static void current() {
		ClientLevel now = Minecraft.getInstance().level;
		if (level != now) {
			bodies.clear();
			level = now;
		}
	}

	/**
	 * Reuses a Body only if it wraps this exact player object, so a re-created player with the
	 * same UUID starts with fresh animation state.
	 */
	private static Body body(AbstractClientPlayer player) {
		Body body = bodies.get(player.getUUID());
		if (body == null || body.player != player) bodies.put(player.getUUID(), body = new Body(player));
		return body;
	}

	/**
	 * Stores the roll start as the level game time, which makes rolling() true for the next 26
	 * ticks. Rolls for entities that are not loaded client players are dropped.
	 */
	private static void rolled(TabbyCat.Roll roll) {
		Guard.run(FEATURE, () -> {
			current();
			if (level != null && level.getEntity(roll.entity()) instanceof AbstractClientPlayer player)
				body(player).rolled = level.getGameTime();
		});
	}

	@SubscribeEvent
	public static void draw(RenderPlayerEvent.Pre event) {
		// Leaves the event alone if another handler cancelled it, and for spectators and non-cats.
		if (event.isCanceled()
				|| !(event.getEntity() instanceof AbstractClientPlayer player)
				|| player.isSpectator()
				|| !cat(player)) return;

		// During the first-person animation pass the camera player's own body is skipped;
		// firstPersonPaws draws the arms there instead.
		if (FirstPersonMode.isFirstPersonPass() && player == Minecraft.getInstance().getCameraEntity()) return;

		// The event is cancelled even for invisible cats so the vanilla model is not drawn, so the
		// name tag and chat bubbles have to be drawn here.
		GuardClient.draw(FEATURE, event.getPoseStack(), () -> {
			if (!player.isInvisible()) render(event, player);
			event.setCanceled(true);
			nameTag(event, player);
			ChatBubbles.INSTANCE.draw(player, event.getPoseStack(), event.getMultiBufferSource(), event.getPartialTick());
		});
	}

	private static void render(RenderPlayerEvent.Pre event, AbstractClientPlayer player) {
		current();
		Body body = body(player);
		float partial = event.getPartialTick();
		PoseStack pose = event.getPoseStack();
		pose.pushPose();
		try {
			// Cancels the renderer's crouch offset, so the cat keeps its height and the sit clip
			// shows the crouch.
			if (player.isCrouching()) pose.translate(0, -event.getRenderer().getRenderOffset(player, partial).y, 0);

			float yaw = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
			Direction bed = player.isSleeping() ? player.getBedOrientation() : null;
			// When sleeping, the cat faces along the bed and is shifted half a block against the
			// bed direction and slightly down.
			if (bed != null) {
				yaw = bed.toYRot();
				pose.translate(-bed.getStepX() * 0.5, -0.12, -bed.getStepZ() * 0.5);
			}
			pose.mulPose(Axis.YP.rotationDegrees(180 - yaw));

			// Death tilt grows as sqrt((deathTime + partial - 1) * 0.08) and caps at 90 degrees.
			// For example, deathTime 5 gives sqrt(0.32), about 0.57, which is 51 degrees, and the
			// cap is reached at 13.5 ticks.
			if (player.deathTime > 0) {
				float fall = Math.min(1, Mth.sqrt(Math.max(0, (player.deathTime + partial - 1) / 20 * 1.6F)));
				pose.mulPose(Axis.ZP.rotationDegrees(fall * 90));
			}

			pose.scale(SCALE, SCALE, SCALE);
			renderer().render(pose, body, event.getMultiBufferSource(), null, null, event.getPackedLight(), partial);
		} finally {
			pose.popPose();
		}
	}

	/** Replaces the empty first-person main hand with the cat's paw. */
	@SubscribeEvent
	public static void hand(RenderHandEvent event) {
		LocalPlayer player = Minecraft.getInstance().player;
		// Only an empty main hand is replaced; invisible players, players using a scope and
		// non-cats keep the vanilla hand.
		if (player == null || event.getHand() != InteractionHand.MAIN_HAND || !event.getItemStack().isEmpty()
				|| player.isInvisible() || player.isScoping() || !cat(player)) return;

		GuardClient.draw(FEATURE, event.getPoseStack(), () -> {
			PoseStack pose = event.getPoseStack();
			// Sign of the main arm, +1 for right and -1 for left. It mirrors every X translation
			// and every Y or Z rotation below.
			float f = player.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
			float swing = event.getSwingProgress();
			float root = Mth.sqrt(swing);
			pose.pushPose();
			try {
				// Swing motion driven by the square root of swing progress. At swing 0.25 the root
				// is 0.5 and sin(pi/2) is 1, so X is f * 0.34 at the peak of the swing.
				pose.translate(f * (-0.3F * Mth.sin(root * 3.1415927F) + 0.64F),
						0.4F * Mth.sin(root * 6.2831855F) - 0.6F - event.getEquipProgress() * 0.6F,
						-0.4F * Mth.sin(swing * 3.1415927F) - 0.72F);
				pose.mulPose(Axis.YP.rotationDegrees(f * 45));
				pose.mulPose(Axis.YP.rotationDegrees(f * Mth.sin(root * 3.1415927F) * 70));
				pose.mulPose(Axis.ZP.rotationDegrees(f * Mth.sin(swing * swing * 3.1415927F) * -20));
				pose.translate(f * -1, 3.6, 3.5);
				pose.mulPose(Axis.ZP.rotationDegrees(f * 120));
				pose.mulPose(Axis.XP.rotationDegrees(200));
				pose.mulPose(Axis.YP.rotationDegrees(f * -135));
				pose.translate(f * 5.6, 0, 0);
				// Offsets the side shift and drop that paw() applies afterwards, with a small Z
				// tilt between the two.
				pose.translate(-f * 5.0 / 16.0, 0.125, 0);
				pose.mulPose(Axis.ZP.rotation(f * 0.1F));
				paw(pose, event.getMultiBufferSource(), event.getPackedLight(), f, player, event.getPartialTick());
			} finally {
				pose.popPose();
			}
			// Cancelled only after the paw is drawn, so the vanilla arm is not drawn as well.
			event.setCanceled(true);
		});
	}

	/**
	 * Draws the cat's paws in place of the first-person arms, attached to the
	 * {@code PlayerModel}'s arm parts. The arm and sleeve parts are hidden; a paw
	 * is drawn for each arm that was visible, unless the player is invisible.
	 */
	public static void firstPersonPaws(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model, float partial) {
		if (!cat(player)) return;
		GuardClient.draw(FEATURE, pose, () -> {
			// Visibility is read before it is cleared, so only arms that the caller had shown get
			// a paw.
			boolean right = model.rightArm.visible;
			boolean left = model.leftArm.visible;
			var rightArm = model.rightArm;
			var leftArm = model.leftArm;
			// Arms and sleeves stay hidden even for invisible players, so the caller's model
			// render skips them.
			model.rightSleeve.visible = model.leftSleeve.visible = rightArm.visible = leftArm.visible = false;
			if (player.isInvisible()) return;
			if (right) armPaw(pose, buffers, light, model.rightArm, 1, player, partial);
			if (left) armPaw(pose, buffers, light, model.leftArm, -1, player, partial);
		});
	}

	/** Renders one paw exactly where the arm part would be positioned. */
	private static void armPaw(PoseStack pose, MultiBufferSource buffers, int light, ModelPart arm, float f, AbstractClientPlayer player, float partial) {
		pose.pushPose();
		try {
			// Moves to the arm part's pivot and rotation, so the paw follows the arm's pose.
			arm.translateAndRotate(pose);
			paw(pose, buffers, light, f, player, partial);
		} finally {
			pose.popPose();
		}
	}

	/** Draws the flipped GeckoLib paw at the current arm pose, mirrored for the left side. */
	private static void paw(PoseStack pose, MultiBufferSource buffers, int light, float f, AbstractClientPlayer player, float partial) {
		current();
		// Shifts 5/16 toward the arm's side and flips Y, then drops 1.5 units, placing the upright
		// GeckoLib paw in the Y-down model part space; the left side is then mirrored on X.
		pose.translate(f * 5 / 16.0, -0.125, 0);
		pose.scale(1, -1, 1);
		pose.translate(0, -1.5, 0);
		if (f < 0) pose.scale(-1, 1, 1);
		if (pawRenderer == null) pawRenderer = new PawRenderer();
		// Uses the same Body as the third-person render, so the paw shows the same clip.
		pawRenderer.render(pose, body(player), buffers, null, null, light, partial);
	}

	/** Fires the name tag event and draws the player's name tag as the entity renderer would. */
	private static void nameTag(RenderPlayerEvent.Pre event, AbstractClientPlayer player) {
		// The mixin accessor exposes the renderer's own name visibility check and name tag
		// drawing.
		var access = (EntityRendererAccess) event.getRenderer();
		float partial = event.getPartialTick();
		RenderNameTagEvent tag = new RenderNameTagEvent(player, player.getDisplayName(), (EntityRenderer<?>) event.getRenderer(), event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(), partial);
		NeoForge.EVENT_BUS.post(tag);
		// Draws if a listener forced the tag on, or if no listener decided and the renderer would
		// normally show it.
		if (tag.canRender().isTrue() || tag.canRender().isDefault() && access.arcana$shouldShowName(player))
			access.arcana$renderNameTag(player, tag.getContent(), event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(), partial);
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		// Skipped while paused, so swing edges, airtime and look weight stay frozen.
		if (Minecraft.getInstance().isPaused()) return;
		Guard.run(FEATURE, () -> {
			current();
			if (level == null) return;
			// Drops bodies whose player is no longer the entity with that id in this level, or is
			// no longer a cat.
			bodies.values().removeIf(body -> level.getEntity(body.player.getId()) != body.player || !cat(body.player));
			long now = level.getGameTime();
			for (Body body : bodies.values()) body.tick(now);
		});
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		Guard.always(FEATURE, () -> {
			bodies.clear();
			// Cleared so the next current() adopts the new level and empties the map again.
			level = null;
		});
	}

	private static Renderer renderer() {
		if (renderer == null) renderer = new Renderer();
		return renderer;
	}

	/** Dumps cat body states for debugging. */
	public static Map<String, Object> debug() {
		LinkedHashMap<String, Object> result = new LinkedHashMap<>();
		current();
		// Uses time 0 when there is no level, so every listed body then reports rolling as false.
		long now = level == null ? 0 : level.getGameTime();
		for (Body body : bodies.values()) {
			result.put(body.player.getScoreboardName(), Map.of(
					"clip", body.clip,
					"rolling", body.rolling(now),
					"look", body.look));
		}
		return result;
	}

	/** Per-player tracker: swing edges, the faded look weight, and the chosen animation clip. */
	static final class Body implements GeoAnimatable {
		private static final RawAnimation IDLE = loop("idle");
		private static final RawAnimation WALK = loop("walk");
		private static final RawAnimation RUN = loop("run");
		private static final RawAnimation SIT = loop("sit");
		private static final RawAnimation SLEEP = loop("sleep");
		private static final RawAnimation EAT = loop("eat");
		private static final RawAnimation JUMP = RawAnimation.begin().thenPlayAndHold("animation.chunky_tabby_cat.jump");
		private static final RawAnimation SWIPE = RawAnimation.begin().thenPlay("animation.chunky_tabby_cat.swipe");
		private static final RawAnimation ROLL = RawAnimation.begin().thenPlay("animation.chunky_tabby_cat.roll");

		final AbstractClientPlayer player;
		private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
		/**
		 * Start ticks of the latest roll and swipe; shownRoll and shownSwipe remember which start
		 * the controller last restarted its clip for.
		 */
		long rolled = NEVER;
		long swiped = NEVER;
		private long shownRoll = NEVER;
		private long shownSwipe = NEVER;
		/**
		 * Head-look weight from 0 to 1, and its previous tick value for interpolation.
		 */
		float look = 1;
		float oldLook = 1;
		String clip = "idle";
		private boolean swinging;
		private int swingTime;
		/**
		 * Count of consecutive ticks spent airborne, outside water, ladders, vehicles and beds.
		 */
		private int aloft;

		Body(AbstractClientPlayer player) {
			this.player = player;
		}

		private static RawAnimation loop(String name) {
			return RawAnimation.begin().thenLoop("animation.chunky_tabby_cat." + name);
		}

		void tick(long now) {
			// A swing is new when it starts or when its swing time restarts.
			boolean fresh = player.swinging && (!swinging || player.swingTime < swingTime);
			swinging = player.swinging;
			swingTime = player.swingTime;
			// A swing within SWIPE_TICKS of the last swipe does not restart it.
			if (fresh && now - swiped >= SWIPE_TICKS) swiped = now;
			// The jump clip needs aloft above 1, so a single tick off the ground does not start
			// it.
			aloft = !player.onGround() && !player.isInWater() && !player.isPassenger()
					&& !player.onClimbable() && !player.isSleeping() ? aloft + 1 : 0;

			oldLook = look;
			// Fades out by 0.25 per tick, about 4 ticks from full, while rolling, sleeping or
			// eating, and returns at 0.2 per tick, 5 ticks.
			look = Mth.clamp(look + (rolling(now) || player.isSleeping() || eating() ? -0.25F : 0.2F), 0, 1);
		}

		boolean rolling(long now) {
			return now - rolled < 26;
		}

		private boolean eating() {
			if (!player.isUsingItem()) return false;
			UseAnim use = player.getUseItem().getUseAnimation();
			return use == UseAnim.EAT || use == UseAnim.DRINK;
		}

		@Override
		public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
			// A 4-tick default transition, which play() overrides on every choice.
			controllers.add(new AnimationController<>(this, "body", 4, this::choose));
		}

		/**
		 * Priority runs sleep, roll, swipe, eat, sit, jump, then run or walk, and idle last. The
		 * speed is reset to 1 on every call, so only walking and running change it.
		 */
		private PlayState choose(AnimationState<Body> state) {
			AnimationController<Body> controller = state.getController();
			long now = player.level().getGameTime();
			controller.setAnimationSpeed(1);

			if (player.isSleeping()) return play(state, 8, SLEEP, "sleep");
			if (rolling(now)) {
				// Forces a restart once per new roll, even if the roll clip is already playing.
				if (shownRoll != rolled) {
					shownRoll = rolled;
					controller.forceAnimationReset();
				}
				return play(state, 2, ROLL, "roll");
			}
			if (now - swiped < SWIPE_TICKS) {
				if (shownSwipe != swiped) {
					shownSwipe = swiped;
					controller.forceAnimationReset();
				}
				return play(state, 1, SWIPE, "swipe");
			}
			if (eating()) return play(state, 4, EAT, "eat");
			if (player.isCrouching() || player.isPassenger()) return play(state, 5, SIT, "sit");
			if (aloft > 1) return play(state, 3, JUMP, "jump");

			float pace = player.walkAnimation.speed();
			if (pace > 0.04F) {
				// Pace times 2.5, kept between 0.7 and 1.7. For example, pace 0.4 plays at 1.0,
				// pace 0.1 at 0.7 and pace 0.8 at 1.7.
				controller.setAnimationSpeed(Math.clamp(pace * 2.5, 0.7, 1.7));
				return player.isSprinting() ? play(state, 4, RUN, "run") : play(state, 4, WALK, "walk");
			}
			return play(state, 6, IDLE, "idle");
		}

		/**
		 * Sets the blend length and records the clip name that debug() reports.
		 */
		private PlayState play(AnimationState<Body> state, int transition, RawAnimation animation, String name) {
			state.getController().transitionLength(transition);
			clip = name;
			return state.setAndContinue(animation);
		}

		@Override
		public AnimatableInstanceCache getAnimatableInstanceCache() {
			return cache;
		}

		@Override
		public double getTick(Object object) {
			// Animation clock is the level game time plus the frame's partial tick.
			return (double) player.level().getGameTime() + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
		}
	}

	private static final class Model extends GeoModel<Body> {
		private static final ResourceLocation GEO = ResourceLocation.fromNamespaceAndPath("arcana", "geo/entity/chunky_tabby_cat.geo.json");
		private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("arcana", "textures/entity/chunky_tabby_cat.png");
		private static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath("arcana", "animations/entity/chunky_tabby_cat.animation.json");

		@Override
		public ResourceLocation getModelResource(Body body) {
			return GEO;
		}

		@Override
		public ResourceLocation getTextureResource(Body body) {
			return TEXTURE;
		}

		@Override
		public ResourceLocation getAnimationResource(Body body) {
			return ANIMATIONS;
		}

		/**
		 * Turns the look bone by the head yaw relative to the body, clamped to 50 degrees, and by
		 * the pitch, clamped to 35 degrees, in radians and scaled by the look weight. Yaw 80 at
		 * weight 0.5 gives about -0.44 radians.
		 */
		@Override
		public void setCustomAnimations(Body body, long instance, AnimationState<Body> state) {
			float partial = state.getPartialTick();
			float weight = Mth.lerp(partial, body.oldLook, body.look);
			AbstractClientPlayer player = body.player;
			float yaw = Mth.wrapDegrees(Mth.rotLerp(partial, player.yHeadRotO, player.yHeadRot)
					- Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot));
			float pitch = Mth.lerp(partial, player.xRotO, player.getXRot());
			getBone("look").ifPresent(bone -> {
				bone.setRotY(-Mth.clamp(yaw, -50, 50) * (float) (Math.PI / 180.0) * weight);
				bone.setRotX(-Mth.clamp(pitch, -35, 35) * (float) (Math.PI / 180.0) * weight);
			});
		}
	}

	private static final class Renderer extends GeoObjectRenderer<Body> {
		Renderer() {
			super(new Model());
		}

		@Override
		public RenderType getRenderType(Body body, ResourceLocation texture, MultiBufferSource buffers, float partial) {
			return RenderType.entityCutoutNoCull(texture);
		}

		/** Records the current pose as the object's render translation. */
		@Override
		public void preRender(PoseStack pose, Body body, BakedGeoModel model, MultiBufferSource buffers, VertexConsumer buffer, boolean repeat, float partial, int light, int overlay, int color) {
			// Copies the current pose matrix into the renderer's object translation.
			objectRenderTranslations = new org.joml.Matrix4f(pose.last().pose());
		}

		@Override
		public int getPackedOverlay(Body body, float u, float partial) {
			// Uses the living-entity overlay for the player, so hurt and death tints show on the
			// cat.
			return LivingEntityRenderer.getOverlayCoords(body.player, u);
		}

		@Override
		public void renderRecursively(PoseStack pose, Body body, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer buffer, boolean repeat, float partial, int light, int overlay, int color) {
			// The paw bone and its children are left out of the full body.
			if (!bone.getName().equals("paw")) super.renderRecursively(pose, body, bone, type, buffers, buffer, repeat, partial, light, overlay, color);
		}
	}

	/** Renders only the model's root {@code paw} bone, for first-person paws. */
	private static final class PawRenderer extends GeoObjectRenderer<Body> {
		PawRenderer() {
			super(new Model());
		}

		@Override
		public RenderType getRenderType(Body body, ResourceLocation texture, MultiBufferSource buffers, float partial) {
			return RenderType.entityCutoutNoCull(texture);
		}

		@Override
		public void preRender(PoseStack pose, Body body, BakedGeoModel model, MultiBufferSource buffers, VertexConsumer buffer, boolean repeat, float partial, int light, int overlay, int color) {
			objectRenderTranslations = new org.joml.Matrix4f(pose.last().pose());
		}

		@Override
		public void renderRecursively(PoseStack pose, Body body, GeoBone bone, RenderType type, MultiBufferSource buffers, VertexConsumer buffer, boolean repeat, float partial, int light, int overlay, int color) {
			// Skips every root bone except paw; bones under paw pass this check and are drawn
			// through their parent.
			if (bone.getParent() == null && !bone.getName().equals("paw")) return;
			super.renderRecursively(pose, body, bone, type, buffers, buffer, repeat, partial, light, overlay, color);
		}
	}
}
