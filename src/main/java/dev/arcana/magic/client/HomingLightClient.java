package dev.arcana.magic.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.arcana.magic.server.ArcanaHomingLight;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

// Draws the Homing Lights: a warm pulsing heart, streaking white-gold trails
// while flying, and a small bright waiting pool over the caster's shoulder.
// The entity renderer only collects the lights; they are all drawn together
// at AFTER_PARTICLES.
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class HomingLightClient {

	static final String FEATURE = "Homing Light (effects)";

	private static final int WARM = 0xFFE9B8, CORE = 0xFFFBF0, GOLD = 0xFFD27A;

	private static final RenderType GLOW = additive("arcana_homing_glow", "textures/arcane/light_orb.png", false);
	private static final RenderType STREAK = additive("arcana_homing_streak", "textures/arcane/wind_trail.png", true);
	private static final List<ArcanaHomingLight> frame = new ArrayList<>();

	// Lights keep drawing after their entity is discarded, easing to nothing.
	private record Remnant(ArcanaHomingLight light, double lastSeen) {
	}

	private static final Map<Integer, Remnant> remnants = new HashMap<>();

	private HomingLightClient() {
	}

	private static RenderType additive(String name, String texture, boolean repeatX) {
		return RenderType.create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 2048, false, true,
				RenderType.CompositeState.builder()
						.setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
						.setTextureState(new RenderStateShard.TextureStateShard(
								ResourceLocation.fromNamespaceAndPath("arcana", texture), repeatX, false))
						.setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
						.setCullState(RenderStateShard.NO_CULL)
						.setWriteMaskState(RenderStateShard.COLOR_WRITE)
						.setOverlayState(RenderStateShard.OVERLAY)
						.createCompositeState(false));
	}

	@SubscribeEvent
	public static void world(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES)
			return;
		GuardClient.draw("Homing Light (effects)", event.getPoseStack(), () -> render(event));
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		// Drop any queued lights and lingering remnants so nothing carries over
		// into the next world.
		Guard.always("Homing Light (effects)", () -> {
			frame.clear();
			remnants.clear();
		});
	}

	// --- The entity: pure client-side queueing ------------------------------------

	public static final class Renderer extends EntityRenderer<ArcanaHomingLight> {
		public Renderer(EntityRendererProvider.Context context) {
			super(context);
			this.shadowRadius = 0;
		}

		@Override
		public ResourceLocation getTextureLocation(ArcanaHomingLight entity) {
			return TextureAtlas.LOCATION_BLOCKS;
		}

		@Override
		public boolean shouldRender(ArcanaHomingLight entity, Frustum frustum, double x, double y, double z) {
			var owner = entity.getOwner();
			return (entity.waiting(0) && owner != null) || super.shouldRender(entity, frustum, x, y, z);
		}

		@Override
		public void render(ArcanaHomingLight entity, float yaw, float partial, PoseStack pose,
				MultiBufferSource buffer, int light) {
			GuardClient.draw("Homing Light (effects)", pose, () -> {
				if (!frame.contains(entity))
					frame.add(entity);
			});
		}
	}

	// --- The drawing ----------------------------------------------------------------

	private static void render(RenderLevelStageEvent event) {
		// The copy is what gets drawn; clearing frame right away means lights queued by entity
		// renderers during the next frame start from empty, and a light no longer rendered reaches
		// this method only through its remnant.
		var rendered = new ArrayList<>(frame);
		frame.clear();
		var mc = Minecraft.getInstance();
		if (mc.level == null) {
			remnants.clear();
			return;
		}

		var camera = event.getCamera().getPosition();
		var camRotation = event.getCamera().rotation();
		Matrix4f pose = event.getPoseStack().last().pose();
		var buffers = mc.renderBuffers().bufferSource();
		float a0 = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		double now = mc.level.getGameTime() + a0;

		// Refresh the remnants from this frame's live lights, then fade each one:
		// opacity is 1 while alive and eases to 0 over 12 ticks after the light
		// stopped being rendered.
		for (var light : rendered)
			if (!light.isRemoved())
				remnants.put(light.getId(), new Remnant(light, now));
		var opacity = new HashMap<Integer, Double>();
		var dead = remnants.values().iterator();
		while (dead.hasNext()) {
			var remnant = dead.next();
			double absence = now - remnant.lastSeen();
			// A remnant is dropped when its light belongs to another level, when more than 12
			// ticks have passed since it was last seen, or when the clock has gone backwards
			// (negative absence, e.g. after a time change).
			if (remnant.light().level() != mc.level || absence < 0 || absence > 12.0) {
				dead.remove();
				continue;
			}
			double t = Math.clamp(absence / 12.0, 0.0, 1.0);
			// Smoothstep of elapsed fraction, 1 at t=0 and 0 at t=1. At 6 ticks absent, t=0.5 and
			// fade = 1 - 0.25*2 = 0.5.
			double fade = 1 - t * t * (3 - 2 * t);
			opacity.put(remnant.light().getId(), fade);
			// Discarded lights are added back here so they keep drawing while fading; live ones
			// are already in the list and are not added twice.
			if (!rendered.contains(remnant.light()))
				rendered.add(remnant.light());
		}

		// Trails first, through their own buffer, flushed on their own. Then the
		// additive glow layer batches into one buffer flushed at the end.
		VertexConsumer streaks = buffers.getBuffer(STREAK);
		// Waiting lights get no trail; only flying ones stream a ribbon.
		for (var light : rendered)
			if (!light.waiting(a0))
				trail(streaks, pose, camera, light, a0, opacity.getOrDefault(light.getId(), 0.0));
		buffers.endBatch(STREAK);

		VertexConsumer additive = buffers.getBuffer(GLOW);
		for (var light : rendered) {
			double fade = opacity.getOrDefault(light.getId(), 0.0);
			// Lights with no opacity entry default to 0 and are skipped.
			if (fade < 0.001)
				continue;
			Vec3 at = place(light, a0, now);
			if (at == null)
				continue;
			boolean waiting = light.waiting(a0);

			// Held motes swell as their launch nears; flying motes hold their size.
			// Every mote pulses, flares with its flash and shrinks as it fades.
			double base = light.size() * (0.35 + 0.65 * fade);
			// While held, the scale climbs from 0.45 to 0.80 over the last 30 ticks before launch;
			// at 15 ticks left it is 0.45 + 0.35*0.5 = 0.625.
			double launching = waiting
					? 0.45 + 0.35 * Mth.clamp(1 - light.untilLaunch(a0) / 30.0, 0.0, 1.0)
					: 1.0;
			double grow = 1 + light.flash * 0.9;
			double breathe = 1 + 0.12 * Math.sin(now * 0.7 + light.getId());

			Vec3 rel = at.subtract(camera);

			// Never blind the player: fade out as the mote reaches them, scaling
			// the fade by opacity.
			double extent = base * 3.4 * launching * grow;
			// Alpha is 0 while the camera is within half the halo extent and reaches full 1.5
			// extents further out. With extent 2, that is 0 at 1 block and 1 at 4 blocks.
			double clear = Mth.clamp((rel.length() - extent * 0.5) / (extent * 1.5), 0.0, 1.0);
			double proximity = clear * fade;
			if (proximity <= 0)
				continue;

			// Warm halo + bright core, as additive billboards around the point.
			ArcanaWorldEffects.billboard(additive, pose, camRotation, rel.x, rel.y, rel.z,
					base * 3.4 * launching * breathe * grow, 0, 1, WARM, (int) (150 * proximity));
			ArcanaWorldEffects.billboard(additive, pose, camRotation, rel.x, rel.y, rel.z,
					base * 1.35 * launching * grow, 0, 1, CORE, (int) (240 * proximity));
			// The per-id offset keeps neighbouring motes' glints from spinning in step.
			glint(additive, pose, rel, camera, base * launching * grow, now + light.getId() * 7, proximity);
		}
		buffers.endBatch(GLOW);
	}

	private static Vec3 place(ArcanaHomingLight light, float partialTick, double now) {
		var caster = light.getOwner();
		// untilLaunch is positive while held, so flight is negative until launch and counts ticks
		// since launch afterwards.
		double flight = -light.untilLaunch(partialTick);
		if (caster == null)
			// No owner: fall back to the entity's own interpolated position.
			return light.getPosition(partialTick);
		Vec3 idle = ArcanaHomingLight.shoulder(caster, caster.getPosition(partialTick),
				caster.getViewYRot(partialTick), light.index(), light.count(), now);
		if (flight < 0)
			return idle; // holding station over the shoulder
		// Ease from the shoulder point to the entity's position over the first
		// ticks of flight so the launch starts from where the mote was held.
		double p = Mth.clamp(flight / 4.0, 0.0, 1.0);
		double eased = p * p * (3 - 2 * p); // smoothstep: slow launch, slow arrival
		return idle.lerp(light.getPosition(partialTick), eased);
	}

	// Two gold needlepoint spark rays crossing on the mote, orientated to the
	// camera; a quiet additive twinkle.
	private static void glint(VertexConsumer vc, Matrix4f pose, Vec3 rel, Vec3 camera, double scale, double clock,
			double fade) {
		Vec3 toCamera = rel.scale(-1).normalize();
		// Crossing with world up fails when the view is straight up or down; the x axis is used
		// instead so right is never zero length.
		Vec3 right = toCamera.cross(new Vec3(0, 1, 0));
		if (right.lengthSqr() < 1.0E-4)
			right = toCamera.cross(new Vec3(1, 0, 0));
		right = right.normalize();
		Vec3 up = right.cross(toCamera).normalize();
		double spin = clock * 0.08;
		for (int i = 0; i < 2; i++) {
			// The two arms are 90 degrees apart, forming a cross that rotates 0.08 radians per
			// tick.
			double angle = spin + i * Math.PI / 2;
			Vec3 arm = right.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
			Vec3 cross = right.scale(-Math.sin(angle)).add(up.scale(Math.cos(angle)));
			Vec3 half = arm.scale(scale * 3.0);
			Vec3 waist = cross.scale(scale * 0.18);
			quad(vc, pose, rel.subtract(half).subtract(waist), rel.add(half).subtract(waist),
					rel.add(half).add(waist), rel.subtract(half).add(waist), GOLD, (int) (170 * fade));
		}
	}

	// A ribbon trailing behind the mote: wide, bright and white-hot at the head,
	// tapering to a thin warm tail. Built as camera-facing quads per segment
	// (a ribbon, not "cards" you can see edge-on from above); u runs along the
	// trail from tail to head, v runs across its width.
	private static void trail(VertexConsumer vc, Matrix4f pose, Vec3 camera, ArcanaHomingLight light, float partialTick,
			double opacity) {
		var points = new ArrayList<>(light.trail);
		if (points.isEmpty())
			return;
		// The newest trail point is replaced with the drawn head position so the ribbon joins the
		// mote instead of the raw entity position, which differs while easing off the shoulder.
		Vec3 head = place(light, partialTick, (double) Minecraft.getInstance().level.getGameTime() + partialTick);
		points.set(points.size() - 1, head == null ? light.getPosition(partialTick) : head);
		int n = points.size();
		// The check comes after the head is set because a single point cannot form a segment.
		if (n < 2)
			return;
		double half = light.size() * 1.25;
		// Each quad reuses the previous segment's side vector at the point they
		// share, so neighbouring quads meet without a seam.
		Vec3 nearNormal = null;
		for (int step = 1; step < n; step++) {
			// t runs from 0 at the oldest point to 1 at the head; with 5 points, segments span 0,
			// 0.25, 0.5, 0.75, 1.
			double t0 = (step - 1) / (double) (n - 1);
			double t1 = step / (double) (n - 1);
			Vec3 midR = points.get(step - 1).subtract(camera);
			Vec3 midF = points.get(step).subtract(camera);
			Vec3 side = midF.subtract(midR);
			// Coincident points give no direction; skipping them leaves nearNormal unchanged so
			// the next quad still joins the last one drawn.
			if (side.lengthSqr() < 1.0E-8)
				continue;
			// Crossing the segment with the vector from camera to its end gives a side direction
			// perpendicular to both, so the ribbon is seen face on.
			Vec3 normal = side.cross(midF); // face the camera
			if (normal.lengthSqr() < 1.0E-10) {
				if (nearNormal == null)
					continue; // camera dead ahead of this segment; the neighbors carry it
				normal = nearNormal;
			}
			normal = normal.normalize();
			if (nearNormal != null && normal.dot(nearNormal) < 0)
				normal = normal.scale(-1); // keep the ribbon from flipping inside out
			double a0 = 0.12 + 0.88 * t0; // width: widest at the head, narrow at the tail
			double a1 = 0.12 + 0.88 * t1;
			Vec3 e0 = (nearNormal == null ? normal : nearNormal).scale(half * a0);
			Vec3 e1 = normal.scale(half * a1);
			// The 1.5 power makes brightness drop faster than width toward the tail: at t=0.5
			// alpha is about 210*0.354 = 74 at full opacity.
			int b0 = (int) (210 * Math.pow(t0, 1.5) * opacity);
			int b1 = (int) (210 * Math.pow(t1, 1.5) * opacity);
			// Only the last quarter nearest the head is drawn in the core colour.
			int c0 = t0 > 0.75 ? CORE : WARM;
			int c1 = t1 > 0.75 ? CORE : WARM;
			ArcanaWorldEffects.vertex(vc, pose, midR.x - e0.x, midR.y - e0.y, midR.z - e0.z, (float) t0, 0, c0, b0);
			ArcanaWorldEffects.vertex(vc, pose, midF.x - e1.x, midF.y - e1.y, midF.z - e1.z, (float) t1, 0, c1, b1);
			ArcanaWorldEffects.vertex(vc, pose, midF.x + e1.x, midF.y + e1.y, midF.z + e1.z, (float) t1, 1, c1, b1);
			ArcanaWorldEffects.vertex(vc, pose, midR.x + e0.x, midR.y + e0.y, midR.z + e0.z, (float) t0, 1, c0, b0);
			nearNormal = normal;
		}
	}

	private static void quad(VertexConsumer vc, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb, int alpha) {
		ArcanaWorldEffects.vertex(vc, pose, a.x, a.y, a.z, 0, 0, rgb, alpha);
		ArcanaWorldEffects.vertex(vc, pose, b.x, b.y, b.z, 1, 0, rgb, alpha);
		ArcanaWorldEffects.vertex(vc, pose, c.x, c.y, c.z, 1, 1, rgb, alpha);
		ArcanaWorldEffects.vertex(vc, pose, d.x, d.y, d.z, 0, 1, rgb, alpha);
	}
}
