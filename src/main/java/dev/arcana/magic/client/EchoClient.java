package dev.arcana.magic.client;

import dev.arcana.magic.server.WildShapeHearing;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Client side of {@link WildShapeHearing}: received echoes are kept for a
 * while, and every one that <em>lands</em> briefly paints the heard entity
 * with its colour, ripples rings on the ground under it, and traces the path
 * the sound came back along as drifting motes.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class EchoClient {

	public static final EchoClient INSTANCE = new EchoClient();

	/** How many ticks a landed echo keeps drawing itself. */
	private static final int LINGER = 30;
	/** Keep at most this many live echoes. */
	private static final int MAX = 48;

	private record Echo(WildShapeHearing.Echo value, long start, int color) {
		long arrival() {
			// Travel is clamped to at least 1 so an echo never lands on the tick it was received,
			// since update increments tick before checking arrivals.
			return start + Math.max(1, value.travel());
		}
	}

	private final List<Echo> echoes = new ArrayList<>();
	private long tick;
	private long lastClick = Long.MIN_VALUE / 4;
	private RenderType rings, motes;
	private ClientLevel level;

	private EchoClient() {
	}

	@SubscribeEvent
	public static void setup(FMLClientSetupEvent event) {
		// Registering the receiver runs on the main thread through enqueueWork.
		event.enqueueWork(() -> WildShapeHearing.clientReceiver(INSTANCE::receive));
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Guard.run("Wild Shape (echo)", INSTANCE::update);
	}

	@SubscribeEvent
	public static void world(RenderLevelStageEvent event) {
		GuardClient.draw("Wild Shape (echo)", event.getPoseStack(), () -> {
			if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) INSTANCE.render(event);
		});
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		Guard.always("Wild Shape (echo)", INSTANCE::clear);
	}

	/** Colour for an echo kind. */
	private static int color(int kind) {
		return switch (kind) {
			case 1 -> 0x39D5E6;
			case 2 -> 0xFF5A5A;   // red
			case 3 -> 0xFFFFFF;
			default -> 0x2BA8C4;
		};
	}

	public void receive(WildShapeHearing.Echo echo) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.level == null) return;
		follow(mc);
		// Oldest-first eviction keeps the list at MAX; echoes are appended in receive order, so
		// the first entry is the oldest.
		if (echoes.size() >= MAX) echoes.removeFirst();
		echoes.add(new Echo(echo, tick, color(echo.kind())));
	}

	private void follow(Minecraft mc) {
		// A changed level reference, whether a new world or a dimension switch, discards echoes
		// whose entity ids and positions belonged to the old one.
		if (mc.level != level) {
			clear();
			level = mc.level;
		}
	}

	private void update() {
		Minecraft mc = Minecraft.getInstance();
		follow(mc);
		tick++;
		// An echo is dropped once the tick passes arrival + LINGER, e.g. start 100, travel 20
		// keeps it through tick 150 and removes it at 151.
		echoes.removeIf(e -> tick > e.arrival() + LINGER);
		if (mc.player == null) return;
		for (Echo e : echoes) {
			// Exact equality fires each echo's landing once, because tick only grows by one per
			// update and arrival is fixed at receive time.
			if (e.arrival() != tick) continue;
			// An echo lands this tick: light up the tendrils and click, at most once every 8 ticks.
			WildShapeClient.INSTANCE.tendrils(mc.player);
			// lastClick starts far below zero so the first landing always clicks; dividing by 4
			// keeps tick - lastClick from overflowing.
			if (tick - lastClick >= 8) {
				lastClick = tick;
				mc.level.playLocalSound(mc.player.getX(), mc.player.getEyeY(), mc.player.getZ(),
						SoundEvents.WARDEN_TENDRIL_CLICKS, SoundSource.PLAYERS, 0.45f,
						0.9f + mc.player.getRandom().nextFloat() * 0.2f, false);
			}
		}
	}

	/**
	 * Colour of the most recent landed echo for this entity, or -1 if there is
	 * none. An empty list short-circuits before any lookup.
	 */
	public int outline(Entity entity) {
		if (echoes.isEmpty()) return -1;
		// Scanning from the end returns the newest landed echo for the entity; ones still in
		// flight are skipped.
		for (int i = echoes.size() - 1; i >= 0; i--) {
			Echo e = echoes.get(i);
			if (e.value.entity() == entity.getId() && tick >= e.arrival()) return e.color;
		}
		return -1;
	}

	private RenderType rings() {
		// Render types are built lazily on first draw, not at class load.
		if (rings == null) rings = RenderType.textSeeThrough(
				ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/ring.png"));
		return rings;
	}

	private RenderType motes() {
		if (motes == null) motes = RenderType.textSeeThrough(
				ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/soul_mote.png"));
		return motes;
	}

	private void render(RenderLevelStageEvent event) {
		Minecraft mc = Minecraft.getInstance();
		if (echoes.isEmpty() || mc.player == null || mc.level == null) return;
		follow(mc);
		Vec3 cp = event.getCamera().getPosition();
		float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		double clock = tick + pt;
		MultiBufferSource.BufferSource b = mc.renderBuffers().bufferSource();
		Matrix4f mat = event.getPoseStack().last().pose();
		Quaternionf cam = event.getCamera().rotation();
		Vec3 ear = mc.player.getEyePosition(pt);
		for (Echo e : echoes) {
			WildShapeHearing.Echo v = e.value;
			Entity target = v.entity() >= 0 ? mc.level.getEntity(v.entity()) : null;
			double tx = v.x(), ty = v.y(), tz = v.z();
			double age = clock - e.start;
			double travel = Math.max(1, v.travel());
			// The way back: motes walking from the landing spot to the ear.
			if (age < travel) {
				for (int i = 0; i < 5; i++) {
					// Each of the five motes trails the previous by 0.6 ticks of progress, so they
					// string out along the path; clamping pins early and late ones to the ends.
					double p = Math.clamp((age - i * 0.6) / travel, 0.0, 1.0);
					double x = Mth.lerp(p, tx, ear.x) - cp.x;
					double y = Mth.lerp(p, ty + 0.3, ear.y - 0.3) - cp.y;
					double z = Mth.lerp(p, tz, ear.z) - cp.z;
					ArcanaWorldEffects.billboard(b.getBuffer(motes()), mat, cam, x, y, z,
							0.14 - i * 0.02, 0, 4, e.color, 230 - i * 40);
				}
			}
			// The landing: ground rings and a mote at the heard entity, fading out after arrival.
			double since = age;
			if (since < travel + LINGER) {
				// Fade stays 1 until arrival, then falls linearly to 0 over LINGER ticks.
				double fade = 1.0 - Math.clamp((since - travel) / LINGER, 0.0, 1.0);
				// A heard entity still loaded is followed with partial-tick interpolation;
				// otherwise the rings stay at the echo's recorded position.
				double x = target != null ? Mth.lerp(pt, target.xo, target.getX()) : tx;
				double y = target != null ? Mth.lerp(pt, target.yo, target.getY()) : ty;
				double z = target != null ? Mth.lerp(pt, target.zo, target.getZ()) : tz;
				for (int i = 0; i < 2; i++) {
					// Two rings offset by half a 14-tick cycle; at age 3.5 the first is at p =
					// 0.25 (radius 0.65) and the second at p = 0.75 (radius 1.35), fading as they
					// grow.
					double p = ((since + i * 7) % 14) / 14.0;
					ArcanaWorldEffects.flat(b.getBuffer(rings()), mat, x - cp.x, y - cp.y + 0.05, z - cp.z,
							0.3 + 1.4 * p, 0.0, e.color, (int) (220 * (1 - p) * fade));
				}
				ArcanaWorldEffects.billboard(b.getBuffer(motes()), mat, cam, x - cp.x, y - cp.y + 0.4, z - cp.z,
						0.22 * fade + 0.05, 0, 4, e.color, (int) (200 * fade));
			}
		}
		// Both batches are flushed here so the see-through quads are drawn within this render
		// stage.
		b.endBatch(rings());
		b.endBatch(motes());
	}

	public void clear() {
		echoes.clear();
	}

	public int count() {
		return echoes.size();
	}

}
