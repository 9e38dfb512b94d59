package dev.arcana.magic.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.arcana.magic.shield.ShieldBalance;
import dev.arcana.magic.shield.ShieldIndex;
import dev.arcana.magic.shield.ShieldLayers;
import dev.arcana.magic.shield.ShieldPackets;
import dev.arcana.magic.shield.ShieldSpells;
import dev.arcana.magic.skycastle.SkyCastleWardVisuals;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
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
import org.joml.Vector3f;

/**
 * Client side of the protection shield. Renders every dome as a shell of hex and pentagon cells:
 *
 * <ul>
 *   <li><b>Surface.</b> The cells in one translucent batch, rim-lit by viewing angle, with cells
 *       under the terrain left out, cells popping in as a dome rises and dropping out as it falls.</li>
 *   <li><b>Glow.</b> The same cells again in an additive batch: cracks where the shell is damaged,
 *       ripple flashes where it was hit, and brighter seams where it meets the ground.</li>
 *   <li><b>Beams.</b> A beam from each pylon and each anchor to the Core.</li>
 *   <li><b>Core.</b> Rings, lights and motes around the Core's orb, with integrity and fuel gauges
 *       seen up close.</li>
 * </ul>
 *
 * A dome below half integrity warms toward amber, and below a fifth pulses red. Radii follow
 * {@link ShieldBalance#shown}. The whole effect runs under {@link Guard}.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class ShieldClient {

	public static final ShieldClient INSTANCE = new ShieldClient();

	static final String FEATURE = "Protection Shield (effects)";

	private static final UUID NOBODY = new UUID(0L, 0L);

	/** The dome's default colour. */
	private static final int BASE = 0x86CFFF;
	private static final int PALE = 0xE8F8FF;
	private static final int AMBER = 0xFFB347;
	private static final int RED = 0xFF5A4A;
	private static final int MEND = 0x9BF07B;
	private static final int MAGICULE = 0xB29AE8;
	private static final int DIM = 0x55606E;


	/** At most this many shockwaves are tracked at once; the oldest is shed past it. */
	private static final int MAX_RIPPLES = 64;
	/** At most this many shockwaves ride EACH dome at once, so one busy dome cannot starve the rest. */
	private static final int PER_DOME = 8;

	/** How long a falling dome's core effects take to play out. */
	private static final double GONE_TICKS = 22.0;

	private static final ResourceLocation CELLS = ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/shield_cells.png");
	private static final ResourceLocation BEAM = ResourceLocation.fromNamespaceAndPath("arcana", "textures/arcane/shield_beam.png");

	/**
	 * One shockwave on a dome's shell: {@code (x, y, z)} is the impact's direction from the core,
	 * {@code strength} scales it, {@code kind} picks its colour and {@code start} is the game tick it
	 * landed.
	 */
	private record Ripple(long core, float x, float y, float z, float strength, byte kind, long start) {}

	/** Cached buried and seam flags for one dome or wall. */
	private static final class Buried {
		int n;
		double radius;
		long at;
		boolean[] flags;
		boolean[] seam;
	}

	/** One dome made ready to draw this frame, whether it is a dome or one of the protections inside it. */
	private static final class View {
		ShieldPackets.Entry entry;
		long key;
		double full;
		boolean lit;
		boolean wall;
		double integrity;
		/** The hearth's remaining fuel; 1 when the dome carries none of its own. */
		double fuel;
		int base;
		int deep;
		// Core position relative to the camera, and in the world.
		double cx, cy, cz;
		double wx, wy, wz;
		double r;
		double distance;
		// What the shell is doing this frame, read off the changed_at moment the server stamped.
		double t;
		double cellSize;
		double inner;
		boolean inside;
		boolean rising;
		boolean falling;
		/** The server no longer lists this dome; it is fading out. */
		boolean gone;
		/** How far through its fade-out it is, 0 when it is whole. */
		double goneT;
		/** The shell colour after damage tinting. */
		int color;
		int n;
		/** How visible the shell is, from its fuel and its fall. */
		double fade;
		/** A stable number from this dome's place in the world. */
		double seed;
		ShieldMesh mesh;
		/** Which cells lie under the terrain and are skipped. */
		boolean[] buried;
		/** Cells near the terrain surface, drawn a little brighter. */
		boolean[] seam;
		/** Ripple flash per cell, and the colour each is lit in. */
		float[] ripple;
		int[] rippleColor;
	}

	private final Map<Long, ShieldPackets.Entry> domes = new java.util.LinkedHashMap<>();
	/** A castle's wards, kept apart from the other domes. */
	private final Map<Long, ShieldPackets.Entry> castleDomes = new java.util.LinkedHashMap<>();
	/** Domes the server no longer lists, fading out instead of popping out of the world. */
	private final Map<Long, ShieldPackets.Entry> going = new java.util.LinkedHashMap<>();
	private ShieldPackets.Domes pendingCastle;
	private long castleSeen;
	private final List<Ripple> ripples = new ArrayList<>();
	private final Map<Long, Buried> buried = new java.util.HashMap<>();
	/**
	 * Rites that have just ended, so a dome's rite effects fade out instead of vanishing in a frame.
	 * Keyed by core: {endedAtGameTime, progress}.
	 */
	private final Map<Long, double[]> riteEnded = new java.util.HashMap<>();
	private static final double RITE_FADE = 14.0;
	private ShieldPackets.Domes pending;
	private ClientLevel level;

	/** Render types are created on first use. */
	private RenderType surface;
	private RenderType glow;
	private RenderType beam;

	private ShieldClient() {}

	@SubscribeEvent
	public static void setup(FMLClientSetupEvent event) {
		event.enqueueWork(() -> ShieldPackets.clientReceivers(INSTANCE::receive, INSTANCE::ripple, INSTANCE::open));
		event.enqueueWork(() -> ShieldPackets.rosterReceiver(ShieldListScreen::receive));
		event.enqueueWork(() -> SkyCastleWardVisuals.client(INSTANCE::receiveCastle));
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Guard.always(FEATURE, INSTANCE::update);
	}

	@SubscribeEvent
	public static void world(RenderLevelStageEvent event) {
		if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES)
			GuardClient.draw(FEATURE, event.getPoseStack(), () -> INSTANCE.render(event));
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		Guard.always(FEATURE, INSTANCE::clear);
	}

	/** Takes a fresh snapshot of the domes in a dimension, applied now if it is the current one. */
	public void receive(ShieldPackets.Domes snapshot) {
		ClientLevel now = Minecraft.getInstance().level;
		// The snapshot is kept even for another dimension, so follow can apply it once the client
		// reaches that level.
		pending = snapshot;
		if (now != null && now.dimension().location().equals(snapshot.dimension())) applyPending(now);
	}

	/** Takes a fresh snapshot of the castle wards in a dimension. */
	public void receiveCastle(ShieldPackets.Domes snapshot) {
		pendingCastle = snapshot;
		ClientLevel now = Minecraft.getInstance().level;
		if (now != null && now.dimension().location().equals(snapshot.dimension())) applyCastleMoment(now);
	}

	private static ShieldPackets.Entry falling(ShieldPackets.Entry dome, long time) {
		float from = (float) ShieldBalance.shown(dome.from(), dome.radius(), dome.changedAt(), time);
		return new ShieldPackets.Entry(dome.core(), dome.size(), false, (byte) 0,
			dome.integrity(), dome.fuel(), from, time, false, new long[0]);
	}

	/** A dome the server no longer lists: it falls from the radius it was showing, keeping its
	 *  pylons and anchors for the fade-out, with no rite running. */
	private static ShieldPackets.Entry gone(ShieldPackets.Entry dome, long time) {
		float from = (float) Math.clamp(
			ShieldBalance.shown(dome.from(), dome.lit() ? dome.radius() : 0.0, dome.changedAt(), time),
			0.0, 1000.0);
		return new ShieldPackets.Entry(dome.core(), dome.size(), false, dome.reason(),
			dome.integrity(), dome.fuel(), from, time, false,
			dome.pylons(), dome.anchors(), Long.MIN_VALUE);
	}

	/** Takes up the listed castle wards, and lets lit ones that are no longer listed fall. */
	private void applyCastleMoment(ClientLevel now) {
		ShieldPackets.Domes snapshot = pendingCastle;
		pendingCastle = null;
		// A snapshot for a new level first clears everything held for the old one, so domes of two
		// worlds never mix.
		if (level != now) resetWith(now);
		castleSeen = now.getGameTime();
		var next = new java.util.LinkedHashMap<Long, ShieldPackets.Entry>();
		for (ShieldPackets.Entry dome : snapshot.entries()) next.put(dome.core(), dome);
		for (ShieldPackets.Entry dome : castleDomes.values())
			if (!next.containsKey(dome.core()))
				next.put(dome.core(), dome.lit() ? falling(dome, castleSeen) : dome);
		castleDomes.clear();
		castleDomes.putAll(next);
		castleIndex();
	}

	private void castleIndex() {
		var barriers = new ArrayList<ShieldIndex.Barrier>();
		for (ShieldPackets.Entry dome : castleDomes.values())
			if (dome.lit()) barriers.add(ShieldIndex.Barrier.of(dome.core(), NOBODY, dome.radius(), false));
		ShieldIndex.castleClient(level.dimension(), new ShieldIndex.Index(barriers));
	}

	/** The dome, or fading dome, at this core, or null. */
	public ShieldPackets.Entry entry(long core) {
		ShieldPackets.Entry dome = domes.get(core);
		return dome != null ? dome : going.get(core);
	}

	private List<ShieldPackets.Entry> allDomes() {
		var all = new ArrayList<>(domes.values());
		all.addAll(castleDomes.values());
		all.addAll(going.values());
		return all;
	}

	private void applyPending(ClientLevel now) {
		ShieldPackets.Domes snapshot = pending;
		pending = null;
		// Resetting before reading the game time keeps the fall stamps on the new level's clock.
		if (level != now) resetWith(now);
		long time = now.getGameTime();
		var survived = new java.util.HashSet<Long>();
		for (ShieldPackets.Entry dome : snapshot.entries()) survived.add(dome.core());
		// A dome no longer on the list falls away instead of vanishing.
		for (ShieldPackets.Entry dome : domes.values())
			if (!survived.contains(dome.core())) going.put(dome.core(), gone(dome, time));
		// A rite that has just ended fades out from the progress it had reached.
		for (ShieldPackets.Entry old : snapshot.entries()) {
			ShieldPackets.Entry was = domes.get(old.core());
			// A rite that was running and is now absent records the progress it reached, at 200
			// ticks to completion, so its effects fade from there.
			if (was != null && was.riteStart() != Long.MIN_VALUE && old.riteStart() == Long.MIN_VALUE) {
				double calm = Math.clamp((time - was.riteStart()) / 200.0, 0.0, 1.0);
				riteEnded.put(old.core(), new double[]{time, calm});
			}
			// A dome still in a rite drops any earlier fade record, so a rite that restarts shows
			// as running and not as fading.
			if (old.riteStart() != Long.MIN_VALUE) riteEnded.remove(old.core());
		}
		domes.clear();
		var barriers = new ArrayList<ShieldIndex.Barrier>();
		for (ShieldPackets.Entry dome : snapshot.entries()) {
			// A dome listed again stops fading and is shown live.
			going.remove(dome.core());
			domes.put(dome.core(), dome);
			if (dome.lit()) barriers.add(ShieldIndex.Barrier.of(dome.core(), NOBODY, dome.radius(), dome.allied()));
		}
		ShieldIndex.client(now.dimension(), new ShieldIndex.Index(barriers));
		ShieldLayersClient.domesChanged(now.dimension());
		var layers = new java.util.HashSet<Long>();
		for (ShieldLayersClient.Wall wall : ShieldLayersClient.walls(true)) layers.add(wall.key());
		// Cached terrain flags are dropped only for keys that no dome, ward, fading dome or layer
		// wall uses any more.
		buried.keySet().removeIf(core -> !domes.containsKey(core) && !castleDomes.containsKey(core)
			&& !going.containsKey(core) && !layers.contains(core));
	}

	/** A shockwave crossing a known dome's or layer's shell; ignored for anything else. */
	public void ripple(ShieldPackets.Ripple impact) {
		follow();
		// follow runs first so a ripple arriving right after a level change is judged against the
		// new level's domes, not the old ones.
		if (level == null || !domes.containsKey(impact.core()) && !ShieldLayers.isLayerKey(impact.core())) return;
		// When this dome already shows PER_DOME ripples, its oldest one is dropped before the
		// global cap is checked, so one dome cannot push out others' ripples first.
		int showing = 0;
		for (Ripple old : ripples) if (old.core == impact.core()) showing++;
		if (showing >= PER_DOME) for (int i = 0; i < ripples.size(); i++)
			if (ripples.get(i).core == impact.core()) { ripples.remove(i); break; }
		// Only after the per-dome trim is the whole list capped at MAX_RIPPLES, dropping the
		// oldest of any dome.
		if (ripples.size() >= MAX_RIPPLES) ripples.removeFirst();
		ripples.add(new Ripple(impact.core(), impact.x(), impact.y(), impact.z(),
			impact.strength(), impact.kind(), level.getGameTime()));
	}

	/** Opens the Core screen the server asked for. */
	public void open(ShieldPackets.Open open) {
		Minecraft.getInstance().setScreen(
			new ShieldCoreScreen(BlockPos.of(open.core()), open.ally(), open.owner()));
	}

	/** Resets when the client changes level, then applies any snapshot waiting for the new one. */
	private void follow() {
		Minecraft client = Minecraft.getInstance();
		if (client.level == level) return;
		resetWith(client.level);
		if (pending != null && client.level != null
				&& client.level.dimension().location().equals(pending.dimension()))
			applyPending(client.level);
		if (pendingCastle != null && client.level != null
				&& client.level.dimension().location().equals(pendingCastle.dimension()))
			applyCastleMoment(client.level);
	}

	private void resetWith(ClientLevel now) {
		level = now;
		domes.clear();
		castleDomes.clear();
		going.clear();
		ripples.clear();
		buried.clear();
		ShieldIndex.clearClient();
	}

	private void clear() {
		pending = null;
		pendingCastle = null;
		resetWith(null);
	}

	private void update() {
		follow();
		if (level == null) return;
		long time = level.getGameTime();
		// Castle wards not heard from for a while start falling.
		if (time - castleSeen > 65L && castleDomes.values().stream().anyMatch(ShieldPackets.Entry::lit)) {
			castleDomes.replaceAll((core, dome) -> dome.lit() ? falling(dome, time) : dome);
			castleIndex();
		}
		castleDomes.values().removeIf(dome -> !dome.lit() && time - dome.changedAt() > 80L);
		// Falling domes are dropped once their fall has played out.
		going.values().removeIf(dome -> time - dome.changedAt()
				> ShieldBalance.transition(dome.from(), 0.0) + 10
			// A stamp in the future belongs to another world's clock, not to a dome in flight.
			|| time < dome.changedAt() - 5);
		// Ripples live 70 ticks, matching the 60-tick cap on ripple life plus slack; a start more
		// than 5 ticks ahead belongs to another clock.
		ripples.removeIf(ripple -> time - ripple.start > 70 || time < ripple.start - 5);
		// A rite fade record is kept 2 ticks past RITE_FADE, so rite() has already returned null
		// for it before it goes.
		riteEnded.values().removeIf(ended -> time - ended[0] > RITE_FADE + 2 || time < ended[0] - 5.0);
	}

	/**
	 * Where a dome stands with its rite: {progress 0..1, strength 0..1}, or {@code null} when none
	 * is shown. A rite that has just ended keeps its last progress while its strength fades out over
	 * {@link #RITE_FADE} ticks.
	 */
	private double[] rite(ShieldPackets.Entry dome, double time) {
		if (dome.riteStart() != Long.MIN_VALUE) {
			double p = Math.clamp((time - dome.riteStart()) / 200.0, 0.0, 1.0);
			// The strength reaches full by 8% of the rite, 16 ticks in, so the rings appear almost
			// at once.
			return new double[]{p, smooth(0.0, 0.08, p)};
		}
		double[] ended = riteEnded.get(dome.core());
		if (ended == null) return null;
		double out = 1.0 - (time - ended[0]) / RITE_FADE;
		// Squaring the remaining fraction makes the fade drop fast at first; halfway through,
		// strength is 0.25.
		return out <= 0.0 ? null : new double[]{ended[1], out * out};
	}

	private static RenderType type(String name, ResourceLocation texture, boolean additive) {
		// The 4096-byte buffer and the sort flag, on for translucent and off for additive, follow
		// the render type factory's arguments; with no depth write, the shells never hide one
		// another.
		return RenderType.create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 4096,
			false, !additive,
			RenderType.CompositeState.builder()
				.setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_EMISSIVE_SHADER)
				.setTextureState(new RenderStateShard.TextureStateShard(texture, true, false))
				.setTransparencyState(additive ? RenderStateShard.LIGHTNING_TRANSPARENCY
					: RenderStateShard.TRANSLUCENT_TRANSPARENCY)
				.setCullState(RenderStateShard.NO_CULL)
				.setWriteMaskState(RenderStateShard.COLOR_WRITE)
				.setOverlayState(RenderStateShard.OVERLAY)
				.createCompositeState(false));
	}

	private RenderType surface() {
		if (surface == null) surface = type("arcana_shield_surface", CELLS, false);
		return surface;
	}

	private RenderType glow() {
		if (glow == null) glow = type("arcana_shield_glow", CELLS, true);
		return glow;
	}

	private RenderType beam() {
		if (beam == null) beam = type("arcana_shield_beam", BEAM, true);
		return beam;
	}

	private static double smooth(double lo, double hi, double t2) {
		double k = Math.clamp((t2 - lo) / (hi - lo), 0.0, 1.0);
		// A smoothstep: 0 below lo, 1 above hi, with zero slope at both ends; for example, midway
		// it gives 0.5.
		return k * k * (3.0 - 2.0 * k);
	}

	private static double frac(double x) {
		return x - Math.floor(x);
	}

	/**
	 * Blends two 0xRRGGBB colours channel by channel; t2 is clamped, so any out-of-range weight
	 * lands on one end.
	 */
	private static int mix(int a, int b, double t2) {
		t2 = Math.clamp(t2, 0.0, 1.0);
		int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t2);
		int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t2);
		int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t2);
		return r << 16 | g << 8 | bl;
	}

	/** A stable number in 0..1 from this dome's place in the world. */
	private static double seed(long core) {
		BlockPos pos = BlockPos.of(core);
		// Fractional part of a large scaled sine, giving a value in 0 up to but not including 1
		// that stays fixed for a given block.
		return frac(Math.sin(pos.getX() * 12.9898 + pos.getY() * 4.1414 + pos.getZ() * 78.233) * 43758.5453);
	}

	/** The shield's colour after damage: it warms toward amber below half, and pulses red below a fifth. */
	private static int color(int base, double integrity, double time) {
		int color = base;
		// Amber weight reaches 1 at 0.2 integrity, so amber is full just as the red pulse begins.
		if (integrity < 0.5) color = mix(color, AMBER, (0.5 - integrity) / 0.3);
		// The red weight pulses between 75% and 100% of the remaining depth; at 0 integrity the
		// pulse swings between 0.75 and 1.
		if (integrity < 0.2) color = mix(color, RED, (0.2 - integrity) / 0.2 * (0.75 + 0.25 * Math.sin(time * 0.6)));
		return color;
	}

	/** The colour a shockwave flashes in, by the kind of blow that landed it. */
	private static int kindColor(byte kind) {
		return switch (kind) {
			case 1 -> MEND;
			case 2 -> PALE;
			case 3 -> 0xA8E4FF;
			case 4 -> MAGICULE;
			default -> 0xFFF4E0;
		};
	}

	/** The Core's centre, for this dome as the client is showing it right now. */
	private static Vec3 orb(ShieldPackets.Entry dome, double time) {
		BlockPos pos = BlockPos.of(dome.core());
		// The orb bobs 0.12 blocks, each core offset in phase by its seed so neighbouring cores do
		// not bob in step.
		return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5 + 0.12 * Math.sin(time * 0.05 + seed(dome.core()) * 6.0),
			pos.getZ() + 0.5);
	}

	/** How many cells to cut a dome into: about one per 2.6 blocks of radius, bounded to 4..20. */
	private static int cellsFor(double radius) { return (int) Math.round(Math.clamp(radius / 2.6, 4.0, 20.0)); }

	private void render(RenderLevelStageEvent event) {
		Minecraft client = Minecraft.getInstance();
		follow();
		// Nothing is drawn while no level, no domes or no player exist; layer walls alone do not
		// start a frame.
		if (level == null || (domes.isEmpty() && castleDomes.isEmpty() && going.isEmpty()) || client.player == null) return;
		Vec3 cam = event.getCamera().getPosition();
		float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		double time = (double) level.getGameTime() + partial;
		MultiBufferSource.BufferSource buffers = client.renderBuffers().bufferSource();
		Matrix4f matrix = event.getPoseStack().last().pose();
		Quaternionf rotation = event.getCamera().rotation();
		Vector3f look = event.getCamera().getLookVector();
		Frustum frustum = event.getFrustum();
		// Shells are kept up to 48 blocks past the render distance, since a large dome can reach
		// in from beyond it.
		double far = client.options.getEffectiveRenderDistance() * 16 + 48;

		// The frame is built once per dome and drawn in five passes.
		var frames = new ArrayList<View>();
		// How far the farthest shell in range reaches; the fog is pushed past it while the shells draw.
		double reach = 0;
		for (ShieldPackets.Entry dome : allDomes()) {
			View frame = view(dome, dome.core(), dome.core(), dome.radius(), dome.lit(), dome.integrity(), dome.from(), dome.changedAt(), BASE, false, cam, time);
			frame.gone = going.containsKey(dome.core());
			// goneT runs from 0 to 1 over GONE_TICKS after the fall was stamped.
			frame.goneT = frame.gone ? Math.clamp((time - dome.changedAt()) / GONE_TICKS, 0.0, 1.0) : 0.0;
			frames.add(frame);
		}
		for (ShieldLayersClient.Wall wall : ShieldLayersClient.walls(true))
			frames.add(view(entry(wall.core()), wall.core(), wall.key(), wall.radius(), wall.lit(), wall.integrity(), wall.from(), wall.changedAt(), wall.color(), true, cam, time));
		// Only shells that will actually draw push the fog out.
		for (View dome : frames) if (dome.r >= 0.3 && dome.distance - dome.r <= far)
			reach = Math.max(reach, dome.distance + dome.r);

		for (View dome : frames) {
			if (dome.r < 0.3 || dome.distance - dome.r > far || dome.fade <= 0.01) continue;
			if (!frustum.isVisible(new AABB(dome.wx - dome.r, dome.wy - dome.r, dome.wz - dome.r,
				dome.wx + dome.r, dome.wy + dome.r, dome.wz + dome.r))) continue;
			dome.n = cellsFor(dome.full);
			dome.mesh = ShieldMesh.of(dome.n);
			// Cell size in blocks scales with the shown radius, while the cell count follows the
			// full radius, so a rising dome keeps one mesh throughout.
			dome.cellSize = dome.mesh.spacing * dome.r;
			buried(dome, time);
			ripples(dome, time);
		}

		float fogStart = RenderSystem.getShaderFogStart(), fogEnd = RenderSystem.getShaderFogEnd();
		// The fog is moved only when a shell reaches into the fog band, and it is capped near 4096
		// blocks.
		boolean lift = reach > fogStart - 8f;
		// The finally block restores the fog even if drawing throws, since the guard may catch and
		// go on.
		try {
			if (lift) {
				RenderSystem.setShaderFogStart((float) Math.min(4096, reach + 16));
				RenderSystem.setShaderFogEnd((float) Math.min(4160, reach + 80));
			}
			VertexConsumer v = buffers.getBuffer(surface());
			for (View dome : frames) if (dome.mesh != null) cells(v, matrix, dome, look, time, false);
			buffers.endBatch(surface());

			v = buffers.getBuffer(glow());
			for (View dome : frames) {
				if (dome.mesh != null) cells(v, matrix, dome, look, time, true);
				// Core rings are skipped for walls and wards, and beyond 96 blocks.
				if (!dome.wall && dome.distance < 96 && !castleDomes.containsKey(dome.entry.core()))
					coreRings(v, matrix, rotation, dome, time, client.player.position());
			}
			buffers.endBatch(glow());

			v = buffers.getBuffer(beam());
			for (View dome : frames) {
				// Beams are drawn up to 96 blocks past the dome's full radius.
				if (dome.wall || dome.distance >= dome.entry.radius() + 96) continue;
				beams(v, matrix, cam, dome, time);
			}
			buffers.endBatch(beam());
		} finally {
			if (lift) {
				RenderSystem.setShaderFogStart(fogStart);
				RenderSystem.setShaderFogEnd(fogEnd);
			}
		}

		// Lights and motes draw after the fog is restored, in the shared effect batches.
		ArcanaWorldEffects fx = ArcanaWorldEffects.INSTANCE;
		VertexConsumer v = buffers.getBuffer(fx.glow("light_orb"));
		for (View dome : frames) {
			if (dome.wall || dome.distance >= dome.entry.radius() + 96) continue;
			if (castleDomes.containsKey(dome.entry.core())) continue;
			lights(v, matrix, rotation, cam, dome, time);
		}
		buffers.endBatch(fx.glow("light_orb"));

		v = buffers.getBuffer(fx.glow("soul_mote"));
		for (View dome : frames) {
			if (dome.wall || dome.distance >= dome.entry.radius() + 64) continue;
			if (castleDomes.containsKey(dome.entry.core())) continue;
			motes(v, matrix, rotation, cam, dome, time);
		}
		buffers.endBatch(fx.glow("soul_mote"));
	}

	private View view(ShieldPackets.Entry entry, long owner, long key, double full, boolean lit, double integrity, double from, long changedAt, int base, boolean wall, Vec3 cam, double time) {
		BlockPos pos = BlockPos.of(owner);
		View dome = new View();
		dome.entry = entry; dome.key = key; dome.full = full; dome.lit = lit; dome.wall = wall;
		// A wall with no dome or fading dome at its core gets null here and a fuel of 1.
		dome.integrity = integrity; dome.fuel = entry == null ? 1.0 : entry.fuel();
		dome.base = base;
		// The tint the shell leans toward when seen from inside.
		dome.deep = wall ? mix(base, 0x101018, 0.45) : 0x2A5FA8;
		dome.wx = pos.getX() + 0.5;
		dome.wy = pos.getY() + 0.5;
		dome.wz = pos.getZ() + 0.5;
		dome.cx = dome.wx - cam.x;
		dome.cy = dome.wy - cam.y;
		dome.cz = dome.wz - cam.z;
		dome.distance = Math.sqrt(dome.cx * dome.cx + dome.cy * dome.cy + dome.cz * dome.cz);

		double target = lit ? full : 0.0;
		dome.r = ShieldBalance.shown(from, target, changedAt, time);
		double length = ShieldBalance.transition(from, target);
		// t is the fraction of the current transition done, 0 at the stamp and 1 once it settles.
		dome.t = Math.clamp((time - changedAt) / length, 0.0, 1.0);
		// Rising only counts from below one block; a dome resizing while lit is not treated as
		// rising.
		dome.rising = lit && from < 1.0 && dome.t < 1.0;
		dome.falling = !lit && dome.t < 1.0;

		dome.color = color(base, integrity, time);
		dome.seed = seed(key);

		// A dome below a quarter of its fuel dims and flickers; a falling one fades out near the end
		// of its fall.
		double fuel = dome.fuel;
		// Full fuel gives fade 1; empty fuel gives 0.55 with a 10% flicker, so between 0.495 and
		// 0.55.
		dome.fade = (0.55 + 0.45 * smooth(0.0, 0.25, fuel))
			* (1.0 - 0.10 * (1.0 - smooth(0.0, 0.25, fuel)) * (0.5 + 0.5 * Math.sin(time * 0.15)));
		// A falling shell keeps full strength until 55% of its fall, then fades to nothing at the
		// end.
		if (dome.falling) dome.fade *= 1.0 - smooth(0.55, 1.0, dome.t);

		dome.inside = dome.distance < dome.r;
		// How much of this dome you are inside, blended over a block and a half either side of the
		// shell: 0 outside, 1 well inside.
		dome.inner = smooth(-1.5, 1.5, dome.r - dome.distance);
		return dome;
	}

	/**
	 * Which cells lie below the terrain and are skipped, and which sit near its surface. The result
	 * is cached per dome and refreshed every few ticks while the radius changes, less often otherwise.
	 */
	private void buried(View dome, double time) {
		Buried cached = buried.computeIfAbsent(dome.key, k -> new Buried());
		long now = (long) time;
		// While the radius is moving, check every few ticks; otherwise every two seconds.
		boolean moved = Math.abs(cached.radius - dome.r) >= 0.5;
		// A cached stamp later than now belongs to another world's clock, so it forces a fresh
		// check instead of being trusted.
		if (cached.flags != null && cached.n == dome.n && now >= cached.at && now - cached.at < (moved ? 4 : 40)) {
			dome.buried = cached.flags;
			dome.seam = cached.seam;
			return;
		}
		ShieldMesh mesh = dome.mesh;
		boolean[] flags = new boolean[mesh.cells], seam = new boolean[mesh.cells];
		// The seam band is half a cell, but at least 1.2 blocks.
		double band = Math.max(1.2, dome.cellSize * 0.5);

		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
		for (int cell = 0; cell < mesh.cells; cell++) {
			double nx = mesh.centre[cell * 3], ny = mesh.centre[cell * 3 + 1], nz = mesh.centre[cell * 3 + 2];
			double x = dome.wx + nx * dome.r, y = dome.wy + ny * dome.r, z = dome.wz + nz * dome.r;
			int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
			// Graded against the client's own terrain: an unloaded chunk has none to report.
			if (!level.hasChunk(bx >> 4, bz >> 4)) continue;
			int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
			// Cells near the surface height are seams.
			seam[cell] = Math.abs(y - surfaceY) < band;
			// Cells above or just below the surface are never hidden.
			if (y >= surfaceY - 1) continue;
			// Only a solid block at the cell can hide it...
			at.set(bx, (int) Math.floor(y), bz);
			if (!level.getBlockState(at).isSolidRender(level, at)) continue;
			// ...and only if the block a little further out is solid too.
			at.set((int) Math.floor(x + nx * 2), (int) Math.floor(y + ny * 2), (int) Math.floor(z + nz * 2));
			flags[cell] = level.getBlockState(at).isSolidRender(level, at);
		}
		cached.n = dome.n; cached.radius = dome.r; cached.at = now; cached.flags = flags; cached.seam = seam;
		dome.buried = flags;
		dome.seam = seam;
	}

	/**
	 * The shockwaves crossing this shell: a flash strength per cell (up to 1.5), and the colour each
	 * is lit in. Each ripple is a ring spreading over the sphere from the impact direction, plus a
	 * short flash around the impact itself.
	 */
	private void ripples(View dome, double time) {
		ShieldMesh mesh = dome.mesh;
		// How long the wave lasts, how fast it spreads and how wide it is, scaled to the dome.
		double life = Math.min(60.0, 20.0 + 0.5 * dome.r);
		double speed = Math.max(0.9, dome.r / 30.0);
		double width = Math.max(1.6, dome.cellSize * 0.9);
		double coreWidth = Math.max(2.5, dome.cellSize * 1.2);

		for (Ripple ripple : ripples) {
			if (ripple.core != dome.key) continue;
			double age = time - ripple.start;
			if (age < 0 || age > life) continue;

			double front = age * speed;
			// The ring fades over the wave's life; the flash at the impact lasts eight ticks.
			double amplitude = Math.pow(1 - age / life, 1.5), coreAmp = Math.max(0.0, 1 - age / 8.0);
			// The band of cosines the ring covers, and the flash's footprint (2 disables it).
			double cos = Math.cos(Math.clamp((front - 3 * width) / dome.r, 0.0, Math.PI));
			double farCos = Math.cos(Math.clamp((front + 3 * width) / dome.r, 0.0, Math.PI));
			// A cosine of 2 is never reached by a dot product of unit vectors, so no cell is
			// treated as hot.
			double coreCos = coreAmp > 0 ? Math.cos(Math.min(Math.PI, 3 * coreWidth / dome.r)) : 2.0;
			int tint = kindColor(ripple.kind);

			// The arrays are made only when a ripple reaches this dome, so a null ripple means no
			// flashes.
			if (dome.ripple == null) {
				dome.ripple = new float[mesh.cells];
				dome.rippleColor = new int[mesh.cells];
			}
			for (int cell = 0; cell < mesh.cells; cell++) {
				// Angle from the impact falls straight out of a dot product of unit directions.
				double dot = mesh.centre[cell * 3] * ripple.x + mesh.centre[cell * 3 + 1] * ripple.y + mesh.centre[cell * 3 + 2] * ripple.z;
				boolean hot = dot >= coreCos;
				boolean edge = dot <= cos && dot >= farCos;
				if (!hot && !edge) continue;
				double angle = Math.acos(Math.clamp(dot, -1.0, 1.0));
				double dist = angle * dome.r;
				double add = (edge ? Math.exp(-Math.pow((dist - front) / width, 2.0)) * amplitude : 0.0)
					+ (hot ? Math.exp(-Math.pow(dist / coreWidth, 2.0)) * coreAmp : 0.0);
				add *= ripple.strength;
				// Faint contributions are ignored.
				if (add < 0.02) continue;
				// A cell takes the colour of the strongest single ripple adding to it, while the
				// strengths add up to a cap of 1.5.
				if (add > dome.ripple[cell]) dome.rippleColor[cell] = tint;
				dome.ripple[cell] = (float) Math.min(1.5, dome.ripple[cell] + add);
			}
		}
	}

	/**
	 * One dome's cells. With {@code glow} false this draws the shaded shell with its sweeping band;
	 * with {@code glow} true it draws the additive cracks, ripple flashes and seams on top.
	 */
	private void cells(VertexConsumer v, Matrix4f m, View dome, Vector3f look, double time, boolean glow) {
		ShieldMesh mesh = dome.mesh;

		double damage = 1 - dome.integrity;
		// A lit dome almost out of fuel flickers, dropping random cells.
		double flutter = dome.fuel < 0.05 && dome.lit ? 0.30 * (1 - dome.fuel / 0.05) * (0.5 + 0.5 * Math.sin(time * 0.9)) : 0.0;
		// The band sweeps once every 110 ticks, each dome offset by its seed.
		double roll = frac((time + dome.seed * 110) / 110);
		double rollAt = roll * dome.r;
		double rollWidth = Math.max(1.2, dome.cellSize * 0.6);
		double rollAmp = dome.lit && !dome.rising ? 0.55 * Math.sin(roll * Math.PI) : 0.0;
		// A lit dome flashes for the first fifth of its rise or change, from 0.8 down to 0.
		double swell = dome.lit && dome.t < 0.2 ? (1 - dome.t / 0.2) * 0.8 : 0.0;
		// Cells up to 1.2 cell widths behind the camera plane still draw, so large cells
		// straddling it do not pop.
		double reach = -dome.cellSize * 1.2;

		for (int cell = 0; cell < mesh.cells; cell++) {
			if (dome.buried != null && dome.buried[cell]) continue;

			double nx = mesh.centre[cell * 3], ny = mesh.centre[cell * 3 + 1], nz = mesh.centre[cell * 3 + 2];
			double hx = dome.cx + nx * dome.r, hy = dome.cy + ny * dome.r, hz = dome.cz + nz * dome.r;
			// Skip cells well behind the camera.
			if (hx * look.x() + hy * look.y() + hz * look.z() < reach) continue;

			double h = mesh.hash[cell];
			double t2 = 1.0;
			// Each cell pops in at its own moment, set by its hash; a cell with hash 1 starts at
			// 55% and finishes at the end.
			if (dome.rising) t2 = smooth(0.55 * h, 0.55 * h + 0.45, dome.t);
			// Falling cells drop out in hash order; hashes below 0.1 survive past the start, and
			// all are gone by about 100% of the fall.
			if (dome.falling && h < dome.t * 1.1 - 0.1) continue;
			if (flutter > 0 && h < flutter) continue;

			double f = frac(h * 3.17 + dome.seed);
			int crack = 0;
			// For example, damage 0.5 and f 0 give crack level 4; f 1 gives 0, so damage spreads
			// cell by cell.
			if (damage > 0.001) crack = Math.clamp((int) ((1.1 * damage - 0.8 * f) / 0.18 + 1), 0, 4);

			// Each cell gets a stable texture rotation.
			int turn = (int) (frac(h * 7.13 + dome.seed * 5.3 + 0.37) * 6) % 6;
			float flash = dome.ripple == null ? 0f : dome.ripple[cell];
			boolean seamLift = dome.seam != null && dome.seam[cell];

			if (glow) {
				if (t2 > 0.01 && crack > 0) {
					double breath = 0.75 + 0.25 * Math.sin(time * 0.08 + h * 20);
					int colour = mix(dome.color, damage > 0.5 ? 0xFFD9A0 : PALE, 0.35);
					fan(v, m, dome, cell, 1, crack, turn, colour, (18 + 10 * crack) * breath * dome.fade * t2, 0, false);
				}
				double lift = flash + Math.max(swell, 0.0) + (seamLift ? 0.22 : 0.0);
				if (lift > 0.03) {
					// A ripple lights the cell in its own colour; otherwise seams take the shell colour
					// and the rise flash is pale.
					int colour = flash > swell ? dome.rippleColor[cell] : seamLift && swell <= 0 ? dome.color : PALE;
					fan(v, m, dome, cell, 1, 0, turn, colour, 150 * Math.min(1.0, lift) * Math.max(t2, swell) * Math.max(0.5, dome.fade), 0, false);
				}
				continue;
			}

			// The shell itself, with a bright band sweeping up it.
			if (t2 <= 0.01) continue;
			double position = ny * dome.r - rollAt;
			double band = 0.0;
			if (rollAmp > 0) {
				// Sharp ahead of the band, a longer fading trail behind it.
				band = position > 0 ? Math.exp(-position * position / (rollWidth * rollWidth))
					: 0.45 * Math.exp(position / (3 * rollWidth));
				band *= rollAmp;
			}
			double chromatic = band + 0.5 * flash + (seamLift ? 0.15 : 0.0);
			int colour = flash > 0.05 ? mix(dome.color, dome.rippleColor[cell], Math.min(1f, flash)) : dome.color;
			fan(v, m, dome, cell, 0, crack, turn, colour, 255 * dome.fade * t2, chromatic, true);
		}
	}

	/**
	 * Writes one cell as quads sharing its centre hub. {@code quadrant} picks the texture column,
	 * {@code crack} the row, {@code turn} rotates the texture around the cell, {@code white} brightens
	 * toward white and {@code lit} turns on the rim shading.
	 */
	private static void fan(VertexConsumer v, Matrix4f m, View dome, int cell, int quadrant, int crack, int turn, int base, double alpha, double white, boolean lit) {
		ShieldMesh mesh = dome.mesh;
		int corners = mesh.count[cell];
		// Each column is half the sheet wide; each of the six rows is a sixth tall.
		float u0 = quadrant * 0.5f, v0 = crack / 6f;

		// 0 is the hub, 1..corners the ring in walking order.
		shadeVertex(0, dome, mesh.centre[cell * 3], mesh.centre[cell * 3 + 1], mesh.centre[cell * 3 + 2], base, alpha, white, lit);
		// The hub sits at the sprite's centre: a quarter across a half-wide column and one twelfth
		// down a sixth-tall row.
		VU[0] = u0 + 0.25f; VV[0] = v0 + 1f / 12f;
		for (int k = 0; k < corners; k++) {
			int at = cell * 18 + k * 3;
			shadeVertex(k + 1, dome, mesh.corner[at], mesh.corner[at + 1], mesh.corner[at + 2], base, alpha, white, lit);
			textureCorner(k + 1, u0, v0, (k + turn) % 6);
		}
		// A pentagon has no sixth corner: slot 7 repeats the first corner to close the last quad.
		if (corners == 5) {
			// Slot 7 copies position, colour and alpha of corner 1, and its texture uses corner
			// index 5 after the turn, so the closing quad of a pentagon stays a degenerate but
			// well-formed quad.
			VX[7] = VX[1]; VY[7] = VY[1]; VZ[7] = VZ[1];
			VC[7] = VC[1]; VA[7] = VA[1];
			textureCorner(7, u0, v0, (5 + turn) % 6);
		}

		int[] order = corners == 6 ? HEXAGON : PENTAGON;
		for (int triangle = 0; triangle < 3; triangle++) {
			emit(v, m, 0);
			for (int k = 0; k < 3; k++) {
				int slot = order[triangle * 3 + k];
				// Slot 7 is the duplicated first corner and is read as is; every other order entry
				// is a ring index and is shifted by one past the hub.
				emit(v, m, slot == 7 ? 7 : slot + 1);
			}
		}
	}

	/** Texture coordinates for one ring vertex: a point on the rim of the cell's sprite. */
	private static void textureCorner(int slot, float u0, float v0, int corner) {
		double angle = Math.PI / 3 * corner;
		// The ring is 15 of 64 texels around a centre at 16; the divisor 192 matches a sheet three
		// times as tall as wide, with six crack rows.
		VU[slot] = u0 + (float) ((16 + 15 * Math.cos(angle)) / 64f);
		VV[slot] = v0 + (float) ((16 + 15 * Math.sin(angle)) / 192f);
	}

	private static void emit(VertexConsumer v, Matrix4f m, int slot) {
		ArcanaWorldEffects.vertex(v, m, VX[slot], VY[slot], VZ[slot], VU[slot], VV[slot], VC[slot], VA[slot]);
	}

	private static final double[] VX = new double[8], VY = new double[8], VZ = new double[8];
	private static final int[] VC = new int[8], VA = new int[8];
	private static final float[] VU = new float[8], VV = new float[8];

	/** Corner order of the three quads that, with the hub, cover a hexagon or a pentagon. */
	private static final int[] HEXAGON = {0, 1, 2, 2, 3, 4, 4, 5, 0};
	/**
	 * The last quad uses slot 7 twice, so it folds into a triangle from the hub to corner 5 and
	 * back to corner 1.
	 */
	private static final int[] PENTAGON = {0, 1, 2, 2, 3, 4, 4, 7, 7};
	private static final float WHITE_U = 16f / 64f, WHITE_V = 176f / 192f;

	/**
	 * One vertex of the shell. Unshaded vertices take the colour and alpha as given; shaded ones are
	 * rim-lit by the angle between the shell and the view ray, more evenly when seen from inside.
	 */
	private static void shadeVertex(int slot, View dome, double nx, double ny, double nz, int base, double alpha, double white, boolean lit) {
		double x = dome.cx + nx * dome.r, y = dome.cy + ny * dome.r, z = dome.cz + nz * dome.r;
		VX[slot] = x; VY[slot] = y; VZ[slot] = z;
		if (!lit) {
			VC[slot] = base;
			VA[slot] = (int) alpha;
			return;
		}

		double length = Math.max(1e-4, Math.sqrt(x * x + y * y + z * z));
		// facing is the cosine between the shell direction and the view ray, 1 face-on and 0 at
		// the rim; length is floored so a vertex at the eye does not divide by zero.
		double facing = Math.min(1.0, Math.abs((nx * x + ny * y + nz * z) / length));
		// Outside only the rim shows strongly; inside the shell is denser and more even.
		double outRim = Math.pow(1 - facing, 2.6), inRim = Math.pow(1 - facing, 1.6);
		double figure = 0.07 + 0.80 * outRim;
		double alive = 0.38 + 0.30 * inRim;
		double alphaFactor = figure + (alive - figure) * dome.inner + white;
		// Fades out right next to the camera.
		double upward = smooth(0.15, 1.20, length);
		VA[slot] = (int) (alpha * Math.min(1.0, alphaFactor) * upward);

		// Inside, the colour leans toward the deep tint.
		int colour = dome.inner > 0 ? mix(base, dome.deep, 0.30 * dome.inner) : base;
		double glow = outRim + (inRim - outRim) * dome.inner;
		VC[slot] = ArcanaWorldEffects.white(colour, Math.min(1.0, 0.50 * glow + 0.50 * white + 0.10 * dome.inner));
	}

	/** Rings around the Core's orb, rite rings, and the integrity and fuel gauges seen up close. */
	private void coreRings(VertexConsumer v, Matrix4f m, Quaternionf rotation, View dome, double time, Vec3 player) {
		if (dome.gone) {
			goneRings(v, m, dome, time);
			return;
		}
		ShieldPackets.Entry entry = dome.entry;
		BlockPos corePos = BlockPos.of(entry.core());
		if (!level.hasChunk(corePos.getX() >> 4, corePos.getZ() >> 4)) return;

		Vec3 o = orb(entry, time);
		// Orb position relative to the camera: the world orb minus the camera offset recovered
		// from the view.
		double ox = o.x - (dome.wx - dome.cx), oy = o.y - (dome.wy - dome.cy), oz = o.z - (dome.wz - dome.cz);

		int colour = entry.lit() ? dome.color : DIM;
		double power = entry.lit() ? 1.0 : 0.45 + 0.20 * Math.sin(time * 0.3);

		// Two counter-rotating rings around the orb.
		for (int k = 0; k < 2; k++) {
			double spin = time * (k == 0 ? 0.045 : -0.060) + dome.seed * 6;
			double tilt = k == 0 ? 1.05 : 2.1;
			Vec3 normal = new Vec3(Math.sin(tilt) * Math.cos(spin), Math.cos(tilt), Math.sin(tilt) * Math.sin(spin));
			double scale = k == 0 ? 0.42 : 0.34;
			ring(v, m, ox, oy, oz, normal, scale, 0.025, 1.0, colour, 170 * power);
		}

		// A dome mid-rite gets two more counter-rotating rings that grow as the rite closes.
		double[] weaving = rite(entry, time);
		if (weaving != null) {
			double closeness = weaving[0], wash = weaving[1];
			for (int k = 0; k < 2; k++) {
				double spin = time * (k == 0 ? 0.210 : -0.160) + dome.seed * 4;
				double tilt = 0.18 + 0.10 * k;
				Vec3 normal = new Vec3(Math.sin(tilt) * Math.cos(spin), Math.cos(tilt), Math.sin(tilt) * Math.sin(spin));
				double scale = (k == 0 ? 0.8 : 0.6) + (k == 0 ? 1.1 : 0.75) * closeness;
				double thick = 0.035 + 0.020 * closeness;
				int aura = k == 0 ? PALE : MAGICULE;
				ring(v, m, ox, oy, oz, normal, scale, thick, 1.0, aura, 225 * wash);
			}
		}

		// The gauges only show within a few blocks of the player.
		double near = 1 - smooth(6.0, 9.0, player.distanceTo(o));
		if (near <= 0) return;

		Vector3f right = new Vector3f(1, 0, 0).rotate(rotation);
		Vector3f up = new Vector3f(0, 1, 0).rotate(rotation);

		// Integrity ring over a faint track.
		arc(v, m, ox, oy, oz, right, up, 0.72, 0.045, 1.0, 0x8FA3B8, 45 * near);
		arc(v, m, ox, oy, oz, right, up, 0.72, 0.045, entry.integrity(), dome.color, 230 * near);

		// Fuel ring over a faint track.
		arc(v, m, ox, oy, oz, right, up, 0.62, 0.035, 1.0, 0x9A8FB8, 45 * near);
		arc(v, m, ox, oy, oz, right, up, 0.62, 0.035, entry.fuel(), MAGICULE, 230 * near);
	}

	/** A ring of quads around a normal, or the leading {@code portion} of one. */
	private static void ring(VertexConsumer v, Matrix4f m, double x, double y, double z, Vec3 normal, double radius, double width, double portion, int rgb, double alpha) {
		Vec3 n = normal.normalize();
		// The helper axis switches to x when the normal is near vertical, so the cross product
		// never collapses.
		Vec3 a = Math.abs(n.y) > 0.9 ? new Vec3(1, 0, 0).cross(n).normalize() : new Vec3(0, 1, 0).cross(n).normalize();
		Vec3 b = n.cross(a);
		int segments = 32;
		// A fractional portion draws a last, shorter segment ending exactly at the portion.
		for (int i = 0; i < segments * portion; i++) {
			double t0 = Math.PI * 2 * i / segments, t1 = Math.PI * 2 * Math.min(i + 1, segments * portion) / segments;
			quadStrip(v, m, x, y, z, a, b, radius, width, t0, t1, rgb, alpha);
		}
	}

	private static void quadStrip(VertexConsumer v, Matrix4f m, double x, double y, double z, Vec3 a, Vec3 b, double radius, double width, double t0, double t1, int rgb, double alpha) {
		double c0 = Math.cos(t0), s0 = Math.sin(t0), c1 = Math.cos(t1), s1 = Math.sin(t1);
		double inner = radius - width, outer = radius + width;
		point(v, m, x, y, z, a, b, c0 * inner, s0 * inner, rgb, alpha);
		point(v, m, x, y, z, a, b, c1 * inner, s1 * inner, rgb, alpha);
		point(v, m, x, y, z, a, b, c1 * outer, s1 * outer, rgb, alpha);
		point(v, m, x, y, z, a, b, c0 * outer, s0 * outer, rgb, alpha);
	}

	private static void point(VertexConsumer v, Matrix4f m, double x, double y, double z, Vec3 a, Vec3 b, double da, double db, int rgb, double alpha) {
		ArcanaWorldEffects.vertex(v, m, x + a.x * da + b.x * db, y + a.y * da + b.y * db, z + a.z * da + b.z * db, WHITE_U, WHITE_V, rgb, (int) alpha);
	}

	/** An arc of a gauge, facing the camera, so its thickness reads the same at every angle. */
	private static void arc(VertexConsumer v, Matrix4f m, double x, double y, double z, Vector3f right, Vector3f up, double radius, double width, double portion, int rgb, double alpha) {
		// A gauge at or near zero draws nothing rather than a sliver.
		if (portion <= 0.001) return;
		Vec3 a = new Vec3(up.x(), up.y(), up.z()), b = new Vec3(right.x(), right.y(), right.z());
		int segments = 40;
		double end = Math.PI * 2 * Math.clamp(portion, 0.0, 1.0);
		for (int i = 0; i < segments; i++) {
			double t0 = end * i / segments, t1 = end * (i + 1) / segments;
			quadStrip(v, m, x, y, z, a, b, radius, width, t0, t1, rgb, alpha);
		}
	}

	/** The anchor beams, then a beam from each pylon's top to the Core's orb. */
	private void beams(VertexConsumer v, Matrix4f m, Vec3 cam, View dome, double time) {
		ShieldPackets.Entry entry = dome.entry;
		// A fading dome's beams are gone once its fade has finished.
		if (dome.goneT >= 1.0) return;
		anchors(v, m, cam, dome, time);
		if (entry.pylons().length == 0) return;
		Vec3 o = orb(entry, time);
		// Fuel at 0.999 or above counts as full, with the pylon beams dimmed to 45%.
		boolean idle = entry.fuel() >= 0.999;
		// A fading dome's beams fade with it.
		double held = dome.gone ? (1.0 - dome.goneT) * (1.0 - dome.goneT) : 1.0;

		for (long pylon : entry.pylons()) {
			Vec3 top = ShieldSpells.beamTop(BlockPos.of(pylon));
			Vec3 local = top.subtract(cam);
			Vec3 dome2 = o.subtract(cam);
			// A full dome's beams are dimmer.
			double weight = (idle ? 0.45 : 1.0) * held;
			beam(v, m, local, dome2, 0.32, entry.lit() ? dome.color : DIM, 80 * weight, time);
			beam(v, m, local, dome2, 0.09, PALE, 210 * weight, time);
		}
	}

	/**
	 * A beam from each anchor within 96 blocks to the Core, widening and brightening while a rite is
	 * shown, and fading with a fading dome.
	 */
	private void anchors(VertexConsumer v, Matrix4f m, Vec3 cam, View dome, double time) {
		ShieldPackets.Entry entry = dome.entry;
		if (entry.anchors().length == 0) return;
		Vec3 o = orb(entry, time);
		double held = dome.gone ? (1.0 - dome.goneT) * (1.0 - dome.goneT) : 1.0;
		double[] weaving = rite(entry, time);
		double closeness = weaving == null ? 0.0 : weaving[0], wash = weaving == null ? 0.0 : weaving[1];
		int hue = mix(entry.lit() ? dome.color : DIM, MAGICULE, 0.55);
		for (long anchor : entry.anchors()) {
			Vec3 lot = BlockPos.of(anchor).getCenter().add(0, 0.55, 0);
			// Anchors more than 96 blocks from the camera are skipped.
			if (lot.distanceToSqr(cam) > 96.0 * 96.0) continue;
			Vec3 local = lot.subtract(cam), dome2 = o.subtract(cam);
			double weight = 0.35 + 0.65 * closeness;
			double sheath = 0.05 + 0.22 * wash * weight;
			beam(v, m, local, dome2, sheath, hue, (55 + 185 * wash) * held, time + seed(anchor) * 40);
			// A bright inner thread while a rite is shown, stronger as it closes.
			if (wash > 0) beam(v, m, local, dome2, 0.03 + 0.05 * closeness, PALE, 220 * wash * closeness * held, time * 1.7);
		}
	}

	private static void beam(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, double width, int colour, double alpha, double time) {
		Vec3 axis = b.subtract(a);
		double length = axis.length();
		if (length < 0.1) return;
		axis = axis.scale(1 / length);

		double scroll = frac(time * 0.05);
		// One segment per 4 blocks, so the texture scrolls at the same density on every beam.
		int segments = Math.max(1, (int) Math.ceil(length / 4.0));
		for (int i = 0; i < segments; i++) {
			Vec3 from = a.add(axis.scale(length * i / segments));
			Vec3 to = a.add(axis.scale(length * (i + 1) / segments));
			Vec3 side0 = side(axis, from, width), side1 = side(axis, to, width);

			float u0 = (float) (length * i / segments / 4.0 - scroll);
			float u1 = (float) (length * (i + 1) / segments / 4.0 - scroll);
			ArcanaWorldEffects.vertex(v, m, from.x - side0.x, from.y - side0.y, from.z - side0.z, u0, 0f, colour, (int) alpha);
			ArcanaWorldEffects.vertex(v, m, to.x - side1.x, to.y - side1.y, to.z - side1.z, u1, 0f, colour, (int) alpha);
			ArcanaWorldEffects.vertex(v, m, to.x + side1.x, to.y + side1.y, to.z + side1.z, u1, 1f, colour, (int) alpha);
			ArcanaWorldEffects.vertex(v, m, from.x + side0.x, from.y + side0.y, from.z + side0.z, u0, 1f, colour, (int) alpha);
		}
	}

	private static Vec3 side(Vec3 axis, Vec3 at, double width) {
		Vec3 side = axis.cross(at);
		// The beam side is normally across the axis and the view direction; when these are
		// parallel, up is tried and then x.
		if (side.lengthSqr() < 1e-8) side = axis.cross(new Vec3(0, 1, 0));
		if (side.lengthSqr() < 1e-8) side = new Vec3(1, 0, 0);
		return side.normalize().scale(width);
	}

	/**
	 * The Core's orb, lit or guttering, and a light on each pylon top, with points travelling from
	 * the pylons to the orb while the dome is not full.
	 */
	private void lights(VertexConsumer v, Matrix4f m, Quaternionf rotation, Vec3 cam, View dome, double time) {
		if (dome.gone) {
			goneLights(v, m, rotation, cam, dome, time);
			return;
		}
		ShieldPackets.Entry entry = dome.entry;
		BlockPos corePos = BlockPos.of(entry.core());
		boolean chunkLoaded = level.hasChunk(corePos.getX() >> 4, corePos.getZ() >> 4);
		Vec3 o = orb(entry, time).subtract(cam);

		if (chunkLoaded && dome.distance < 128) {
			if (entry.lit()) {
				// Lit: a pulsing halo in the dome's colour around a white heart.
				double pulse = 1 + 0.08 * Math.sin(time * 0.1);
				ArcanaWorldEffects.billboard(v, m, rotation, o.x, o.y, o.z, 0.55 * pulse, 0, 1, dome.color, 170);
				ArcanaWorldEffects.billboard(v, m, rotation, o.x, o.y, o.z, 0.20, 0, 1, 0xFFFFFF, 255);
			} else {
				// Dark: a dim, flickering glow.
				double flicker = 0.5 + 0.5 * Math.sin(time * 0.35 + Math.sin(time * 0.9) * 2.0);
				ArcanaWorldEffects.billboard(v, m, rotation, o.x, o.y, o.z, 0.40, 0, 1, DIM, (int) (50 + 50 * flicker));
				ArcanaWorldEffects.billboard(v, m, rotation, o.x, o.y, o.z, 0.14, 0, 1, 0xC8D0E0, (int) (110 + 60 * flicker));
			}
		}

		// Pylon tops: dimmer when the dome is full, brighter with points travelling to the orb otherwise.
		boolean full = entry.fuel() >= 0.999;
		for (long pylonPos : entry.pylons()) {
			Vec3 top = ShieldSpells.beamTop(BlockPos.of(pylonPos)).subtract(cam);
			double pulse = 1 + 0.10 * Math.sin(time * 0.2 + seed(pylonPos) * 6);
			ArcanaWorldEffects.billboard(v, m, rotation, top.x, top.y, top.z, 0.30 * pulse, 0, 1, MAGICULE, full ? 90 : 160);
			if (full) continue;

			for (int k = 0; k < 3; k++) {
				double f = frac(time * 0.02 + k / 3.0 + seed(pylonPos));
				Vec3 at = top.add(o.subtract(top).scale(f));
				double brightness = Math.sin(f * Math.PI);
				ArcanaWorldEffects.billboard(v, m, rotation, at.x, at.y, at.z, 0.20, 0, 1, PALE, (int) (200 * brightness));
			}
		}
	}

	/**
	 * Motes: three circling a lit Core's orb up close, and, while the dome is not full, streams from
	 * the shell into each pylon top, each mote on its own seeded, spiralling path.
	 */
	private void motes(VertexConsumer v, Matrix4f m, Quaternionf rotation, Vec3 cam, View dome, double time) {
		if (dome.gone) return;
		ShieldPackets.Entry entry = dome.entry;
		Vec3 o = orb(entry, time);
		BlockPos corePos = BlockPos.of(entry.core());
		// The orb's motes only show within 48 blocks.
		if (entry.lit() && dome.distance < 48 && level.hasChunk(corePos.getX() >> 4, corePos.getZ() >> 4)) {
			for (int k = 0; k < 3; k++) {
				double angle = time * 0.07 + k * 2.0 * Math.PI / 3;
				Vec3 at = o.add(Math.cos(angle) * 0.45, 0.15 * Math.sin(time * 0.11 + k), Math.sin(angle) * 0.45).subtract(cam);
				ArcanaWorldEffects.billboard(v, m, rotation, at.x, at.y, at.z, 0.06, (int) (time / 3 + k), 4, PALE, 220);
			}
		}

		if (entry.fuel() >= 0.999) return;
		// Each mote leaves along its own seeded direction off the pylon top, outward and up, and
		// spirals back in.
		Vec3 face = new Vec3(dome.wx, dome.wy, dome.wz);
		double theShell = entry.radius();
		for (long pylonPos : entry.pylons()) {
			Vec3 top = ShieldSpells.beamTop(BlockPos.of(pylonPos));
			// Motes are skipped for pylon tops more than 96 blocks from the camera.
			if (top.distanceTo(cam) > 96) continue;

			// A frame around the outward direction, for spreading and swirling the motes.
			Vec3 out = top.subtract(face);
			if (out.lengthSqr() < 1e-4) out = new Vec3(0, 1, 0);
			out = out.normalize().add(0, 0.8, 0).normalize();
			Vec3 a = Math.abs(out.y) > 0.9 ? new Vec3(1, 0, 0).cross(out).normalize() : new Vec3(0, 1, 0).cross(out).normalize();
			Vec3 b = out.cross(a);

			for (int k = 0; k < 10; k++) {
				double jitter = frac(seed(pylonPos) * 17.3 + k * 0.618);
				double spread = frac(seed(pylonPos) * 41.7 + k * 0.381);
				double f = frac(time * 0.012 + k * 0.618); // 0 at the start, 1 at the pylon top
				double bulge = 0.35 + 0.25 * spread;
				Vec3 dir = out.add(a.scale((jitter - 0.5) * bulge * 2.0)).add(b.scale((spread - 0.5) * bulge * 2.0)).normalize();
				// Where this direction crosses the shell, at least four blocks out, plus a little more.
				Vec3 rel = top.subtract(face);
				double half = rel.dot(dir);
				// The outward ray from the pylon top to the shell at the full radius; a pylon
				// outside it with no crossing gives a negative value, and the 4-block floor below
				// takes over.
				double sky = -half + Math.sqrt(Math.max(0.0, half * half - (rel.lengthSqr() - theShell * theShell)));
				double birth = Math.max(4.0, sky) + 2.0 + 4.0 * jitter;
				Vec3 start = top.add(dir.scale(birth));
				// Eased in toward the pylon top, with a swirl that tightens as it closes in.
				double g = f * f;
				Vec3 at = start.add(top.subtract(start).scale(g));
				double phase = (1.0 - f) * 2.0 + k;
				at = at.add(a.scale(Math.cos(phase) * 0.6 * (1.0 - f))).add(b.scale(Math.sin(phase) * 0.6 * (1.0 - f))).subtract(cam);
				// Larger far out, shrinking as it arrives.
				double grow = Math.min(0.9, 0.07 + 0.03 * jitter + 0.012 * (1.0 - g) * birth);
				ArcanaWorldEffects.billboard(v, m, rotation, at.x, at.y, at.z, grow, (int) (time / 3 + k), 4, MAGICULE, (int) (230 * Math.sin(Math.PI * f)));
			}
		}
	}

	/**
	 * A fading dome's orb rings: over {@link #GONE_TICKS} each ring swells, tilts, thins and fades,
	 * the two at different rates.
	 */
	private void goneRings(VertexConsumer v, Matrix4f m, View dome, double time) {
		ShieldPackets.Entry entry = dome.entry;
		BlockPos corePos = BlockPos.of(entry.core());
		if (dome.goneT >= 1.0 || !level.hasChunk(corePos.getX() >> 4, corePos.getZ() >> 4)) return;
		Vec3 o = orb(entry, time);
		double ox = o.x - (dome.wx - dome.cx), oy = o.y - (dome.wy - dome.cy), oz = o.z - (dome.wz - dome.cz);
		double f = dome.goneT;
		double fade = (1.0 - f) * (1.0 - f);
		for (int k = 0; k < 2; k++) {
			double spin = time * (k == 0 ? 0.045 : -0.060) + dome.seed * 6 + f * (k == 0 ? 2.4 : -3.1);
			double tilt = (k == 0 ? 1.05 : 2.1) + f * (k == 0 ? 0.7 : -0.6);
			Vec3 normal = new Vec3(Math.sin(tilt) * Math.cos(spin), Math.cos(tilt), Math.sin(tilt) * Math.sin(spin));
			// Each ring swells outward as it fades.
			double scale = (k == 0 ? 0.42 : 0.34) * (1.0 + 1.8 * f);
			ring(v, m, ox, oy, oz, normal, scale, 0.025 * (1.0 - 0.5 * f), 1.0, k == 0 ? dome.color : PALE,
				190 * fade);
		}
	}

	/** A fading dome's lights: the orb flares and dies out with a burst of motes, and the pylon
	 *  tops dim out. */
	private void goneLights(VertexConsumer v, Matrix4f m, Quaternionf rotation, Vec3 cam, View dome, double time) {
		ShieldPackets.Entry entry = dome.entry;
		double f = dome.goneT;
		if (f >= 1.0) return;
		BlockPos corePos = BlockPos.of(entry.core());
		Vec3 o = orb(entry, time).subtract(cam);
		if (level.hasChunk(corePos.getX() >> 4, corePos.getZ() >> 4) && dome.distance < 128) {
			// The orb swells briefly before it dies out.
			double surge = Math.sin(Math.PI * Math.min(1.0, f * 2.2));
			ArcanaWorldEffects.billboard(v, m, rotation, o.x, o.y, o.z, 0.55 * (1.0 - f) + 0.45 * surge, 0, 1, dome.color, (int) (190 * (1.0 - f)));
			ArcanaWorldEffects.billboard(v, m, rotation, o.x, o.y, o.z, 0.22 * (1.0 - f) * (1.0 - f), 0, 1, 0xFFFFFF, (int) (255 * (1.0 - f)));

			// A burst of motes thrown out from the orb, each on its own seeded path, slightly staggered.
			for (int k = 0; k < 16; k++) {
				double theta = frac(dome.seed * 31.7 + k * 0.618);
				double phi = frac(dome.seed * 57.3 + k * 0.381);
				double birth = frac(dome.seed * 13.1 + k * 0.727);
				// Staggered start.
				double g = Math.clamp((f - birth * 0.12) / (1.0 - birth * 0.12), 0.0, 1.0);
				if (g <= 0) continue;
				double azimuth = theta * Math.PI * 2;
				double lift = (phi - 0.45) * Math.PI * 0.8; // biased upward, but not all one direction
				double reach = (1.1 + 2.6 * birth) * (1.0 - Math.pow(1.0 - g, 2.4));
				double px = o.x + Math.cos(azimuth) * Math.cos(lift) * reach;
				double py = o.y + Math.sin(lift) * reach + 0.5 * g * g; // drifting upward as it goes
				double pz = o.z + Math.sin(azimuth) * Math.cos(lift) * reach;
				double shrink = 0.045 + 0.05 * phi; // starting size, shrinking as it goes
				ArcanaWorldEffects.billboard(v, m, rotation, px, py, pz, shrink * (1.0 - 0.6 * g), 0, 1,
					(k % 3 == 0 ? MAGICULE : PALE), (int) (235 * Math.pow(1.0 - g, 1.3)));
			}
		}

		for (long pylonPos : entry.pylons()) {
			Vec3 top = ShieldSpells.beamTop(BlockPos.of(pylonPos)).subtract(cam);
			// Pylon tops dim out.
			ArcanaWorldEffects.billboard(v, m, rotation, top.x, top.y, top.z, 0.30 * (1.0 - f), 0, 1, MAGICULE, (int) (120 * (1.0 - f) * (1.0 - f)));
		}
	}

	/** The dome layer's numbers, for debugging. */
	public Map<String, Object> debug() {
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("domes", domes.size());
		out.put("going", going.size());
		out.put("ripples", ripples.size());
		var list = new ArrayList<Map<String, Object>>();
		for (ShieldPackets.Entry entry : domes.values()) {
			BlockPos pos = BlockPos.of(entry.core());
			list.add(Map.of("pos", List.of(pos.getX(), pos.getY(), pos.getZ()), "lit", entry.lit(),
				"size", entry.size(), "allied", entry.allied(), "integrity", entry.integrity(),
				"fuel", entry.fuel(), "pylons", entry.pylons().length));
		}

		out.put("list", list);
		// ShieldIndex.of(level) is given the current level, which is null after logout.
		out.put("barriers", ShieldIndex.of(level).all().length);
		out.put("layers", ShieldLayersClient.debug());
		return out;
	}
}
