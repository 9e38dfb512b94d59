package dev.arcana.magic.arts.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.ancient.client.AncientClient;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.client.cosmicflight.CosmicFlightClient;
import dev.arcana.magic.arts.client.god.UltraInstinctClient;
import dev.arcana.magic.arts.client.lodestar.LodestarHud;
import dev.arcana.magic.arts.client.oresight.OreSightClient;
import dev.arcana.magic.arts.client.planetary.PlanetaryClient;
import dev.arcana.magic.arts.client.tradewind.TradeWindClient;
import dev.arcana.magic.candy.client.CandyClient;
import dev.arcana.magic.desert.client.DesertClient;
import dev.arcana.magic.spirit.client.StormveilClient;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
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
 * Client side of combat arts. Receives effect state, advances it once per tick, then renders every
 * live art after the particles draw, in one vertex batch per pass.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class ArtsClient {

    /**
     * Per-effect client record: the latest announcement plus the bookkeeping for its fade-out.
     * Once ending is set, later non-dismissal announcements for the same id are ignored.
     */
    private static final class State {
        ArtsVisuals.Effect effect;
        /**
         * The effect in place when the art began ending, held so the dying frames build from the
         * last state the art actually had rather than from its dismissal.
         */
        ArtsVisuals.Effect source;
        /**
         * Once true, the entry is only removed by the tick after endTicks have passed; it never
         * returns to live.
         */
        boolean ending;
        /**
         * Game time the outro started; endAge and endProgress are measured from here.
         */
        double endStart;
        /**
         * At least 1, so endProgress never divides by zero.
         */
        int endTicks;
        /**
         * Presence the effect had when it began ending, so the fade continues from there rather
         * than jumping to full first.
         */
        float endFrom = 1f;
        /**
         * Game time the client first saw this id, used to ease in phase 1 effects that arrive
         * mid-flight.
         */
        double firstSeen;
    }

    /** Live effects by id, in arrival order. */
    private static final Map<UUID, State> LIVE = new LinkedHashMap<>();
    /**
     * Looks by style id. A style with no look is never built into a frame, and a later
     * registration for the same id replaces the earlier one.
     */
    private static final Map<Integer, ArtsLook> LOOKS = new HashMap<>();
    // Hook that can wrap the vertex consumer of each frame's draw; identity by default.
    public interface Recolour {
        /**
         * Runs once per drawn frame per pass, so the returned consumer must write into the pass's
         * buffer.
         */
        VertexConsumer apply(VertexConsumer vc, int pass, ArtsFrame f);
    }

    /**
     * Public and mutable so another client module can install a tint; must not be null, since
     * every draw calls it.
     */
    public static Recolour recolour = (vc, pass, f) -> vc;

    /**
     * Must run before effects of that style arrive, or they are skipped in build and fade with the
     * default 12 ticks.
     */
    public static void look(int style, ArtsLook look) {
        LOOKS.put(style, look);
    }

    /**
     * Entity cache. Rebuilt at most once per game tick rather than walking the level for every
     * effect on every frame.
     */
    private static final Map<UUID, Entity> ENTITIES = new HashMap<>();

    /** Reused frame objects and the per-frame pass masks. */
    private static final ArtsFrame[] POOL = new ArtsFrame[384];
    /**
     * Pass bitmasks, parallel to FRAMES after sorting; sized like POOL because build never yields
     * more frames than the pool holds.
     */
    private static final int[] MASKS = new int[384];

    /** Frames built by the last build, taken from the pool. */
    private static final List<ArtsFrame> FRAMES = new ArrayList<>(POOL.length);
    static {
        // Frames are reused each build, so a look must not keep an ArtsFrame past the call it
        // received it in.
        for (int i = 0; i < POOL.length; i++) POOL[i] = new ArtsFrame();
    }

    private static ClientLevel level;
    /**
     * Game tick of the last entity scan; -1 forces a scan on the first lookup after a clear.
     */
    private static long scanned = -1;
    private ArtsClient() {}

    // --- lifecycle -----------------------------------------------------------------------

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Deferred to the main thread, since LOOKS and the receive hook are plain unsynchronised
        // maps.
        event.enqueueWork(() -> {
            ArtsVisuals.client(ArtsClient::receive);
            ArtsLooks.register();
        });
    }

    /**
     * Drops all effect state when the client level changes, such as on a dimension switch or
     * reconnect, so nothing from the old level leaks across.
     */
    private static void current() {
        ClientLevel now = Minecraft.getInstance().level;
        if (now != level) {
            clear();
            level = now;
        }
    }

    private static void clear() {
        LIVE.clear();
        ENTITIES.clear();
        FRAMES.clear();
        ArtsGeometry.clear();
        ArtsPhoton.clear();
        ArtsPoses.clear();
        ArtsShake.clear();
        ArtsBody.clear();
        level = null;
        scanned = -1;
    }

    // --- receive -------------------------------------------------------------------------

    private static void receive(ArtsVisuals.Effect e) {
        // Runs first so an effect arriving just after a level change is not compared against the
        // old level.
        current();
        // Effects for another dimension are dropped, not queued.
        if (level == null || !level.dimension().location().equals(e.dimension())) return;
        double now = level.getGameTime();

        State state = LIVE.get(e.id());
        // Phase 3 dismisses an effect.
        if (e.phase() == 3) {
            // A dismissal for an effect that is not on screen has nothing to end.
            if (state == null || state.ending) return;
            // Fade from wherever presence actually is, not from full: an effect dismissed while
            // still gathering must not flash to full strength for a frame first.
            state.endFrom = presence(state, now);
            // Keeps the art's last effect for drawing the outro; the dismissal supplies only its
            // origin and duration.
            state.source = state.effect;
            state.effect = e;
            state.ending = true;
            state.endStart = now;
            state.endTicks = Math.max(1, e.duration());
            return;
        }

        // First sighting: a phase 1 effect eases in from here rather than from its born time.
        if (state == null) {
            // Bound the set; the oldest entry goes first.
            if (LIVE.size() >= 1024) LIVE.remove(LIVE.keySet().iterator().next());
            state = new State();
            state.firstSeen = now;
            LIVE.put(e.id(), state);
        } else if (state.ending) {
            // An ending effect keeps its outro; a late update cannot revive it.
            return;
        }
        state.effect = e;
    }

    /** 0..1 presence from when the effect began, so a charge gathers while it charges and cast arcs grow rather than appear full-size. */
    private static float presence(State s, double now) {
        ArtsVisuals.Effect e = s.effect;
        if (e.phase() == 0) {
            return (float) ArtsGeometry.smooth((now - e.born()) / 4.0);
        }
        if (e.phase() == 2) return 1f;
        return (float) ArtsGeometry.smooth((now - s.firstSeen) / 5.0);
    }

    // --- tick ----------------------------------------------------------------------------

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // A fault in any look is contained by the guard and does not break the client tick.
        Guard.run("Arcana Arts effects", () -> {
            current();
            if (level == null || Minecraft.getInstance().isPaused()) return;
            double now = level.getGameTime();

            Iterator<State> it = LIVE.values().iterator();
            while (it.hasNext()) {
                State s = it.next();
                ArtsVisuals.Effect e = s.effect;
                if (s.ending) {
                    // Strictly greater, so the final tick of an outro with endProgress at 1 still
                    // builds.
                    if (now - s.endStart > s.endTicks) it.remove();
                    continue;
                }
                double age = now - e.born();
                if (e.phase() == 2 && age > e.duration()) {
                    it.remove();
                    continue;
                }
                // A charge that outlives its duration is dropped, so it cannot linger forever.
                if (e.phase() == 0 && age > e.duration()) {
                    it.remove();
                    continue;
                }
                // Only phase 1 gets an outro when it lapses; phases 0 and 2 are removed outright
                // above.
                if (e.phase() == 1 && age > e.duration()) {
                    // The effect lapsed: treat it as a graceful end, using the style's fade.
                    ArtsLook look = LOOKS.get(e.style());
                    s.endFrom = presence(s, now);
                    s.source = e;
                    s.ending = true;
                    s.endStart = now;
                    // Fade length comes from the look; with no look the effect is never drawn, so
                    // 12 is only a timer.
                    s.endTicks = look == null ? 12 : look.fade();
                }
            }

            Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            // Partial is 0 at tick time, so look.tick sees whole-tick positions.
            build(0f, cam);
            for (ArtsFrame f : FRAMES) {
                ArtsLook look = LOOKS.get(f.e.style());
                if (look != null) look.tick(f);
            }
        });
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        clear();
    }

    // --- render --------------------------------------------------------------------------

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        GuardClient.draw("Arcana Arts effects", event.getPoseStack(), () -> draw(event));
    }

    private static void draw(RenderLevelStageEvent event) {
        current();
        // Reset before the early return, so an empty frame reports zero drawn.
        drawn = 0;
        try {
            if (level == null || LIVE.isEmpty()) return;
            passes(event);
        } finally {
            // These must reset even if a look faults while drawing.
            ArtsPhoton.sweep();
            ArtsPoses.sweep();
            ArtsBody.sweep();
        }
    }

    private static void passes(RenderLevelStageEvent event) {
        // The false argument takes the partial even while paused.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        build(partial, cam);
        // An empty FRAMES means no buffer is opened or flushed.
        if (FRAMES.isEmpty()) return;

        // Per-frame work before anything is recorded.
        for (ArtsFrame f : FRAMES) {
            ArtsLook look = LOOKS.get(f.e.style());
            if (look != null) look.frame(f);
        }

        // Back to front, so translucency composites correctly wherever arts overlap.
        FRAMES.sort(Comparator.<ArtsFrame>comparingDouble(f -> f.distance).reversed());

        // Pass masks for every frame, indexed like the sorted list.
        for (int i = 0; i < FRAMES.size(); i++) {
            ArtsLook look = LOOKS.get(FRAMES.get(i).e.style());
            // Computed after the sort, so MASKS[i] matches FRAMES.get(i) in the draw loop.
            MASKS[i] = look == null ? 0 : look.passes(FRAMES.get(i));
        }

        Matrix4f m = event.getPoseStack().last().pose();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // One batch per pass across all frames; the sort above keeps each pass back to front.
        for (int pass = 0; pass < ArtsGeometry.PASSES.length; pass++) {
            VertexConsumer vc = null;
            for (int i = 0; i < FRAMES.size(); i++) {
                // Bit n of the mask selects ArtsGeometry.PASSES[n]; passes past the table length
                // are never drawn.
                if ((MASKS[i] & (1 << pass)) == 0) continue;
                ArtsFrame f = FRAMES.get(i);
                // The buffer is requested lazily, so passes no frame uses open no batch.
                if (vc == null) vc = buffers.getBuffer(ArtsGeometry.PASSES[pass]);
                ArtsLook look = LOOKS.get(f.e.style());
                // look is non-null here: frames without a look get mask 0 and are skipped above.
                look.draw(pass, recolour.apply(vc, pass, f), m, f);
                drawn++;
            }
            // Only flush passes that drew something.
            if (vc != null) buffers.endBatch(ArtsGeometry.PASSES[pass]);
        }
    }

    /**
     * Fills FRAMES from POOL in LIVE order, capped at 384; effects past the cap are skipped this
     * frame.
     */
    private static void build(float partial, Vec3 cam) {
        FRAMES.clear();
        double now = (double) level.getGameTime() + partial;
        Quaternionf rotation = ArtsGeometry.camera();
        for (State s : LIVE.values()) {
            if (FRAMES.size() >= POOL.length) break;
            ArtsLook look = LOOKS.get(s.effect.style());
            if (look == null) continue;
            ArtsFrame f = POOL[FRAMES.size()];
            // During an outro the frame draws the art's own last effect, but origin still comes
            // from the current effect, which is the dismissal.
            ArtsVisuals.Effect e = s.ending ? (s.source != null ? s.source : s.effect) : s.effect;
            f.e = e;
            f.source = s.source;
            f.camera = cam;
            f.rotation = rotation;
            f.partial = partial;
            f.now = now;
            f.ending = s.ending;
            f.origin = s.effect.origin().subtract(cam);
            f.age = now - e.born();
            if (s.ending) {
                f.endAge = now - s.endStart;
                // Example: 6 ticks into a 12 tick outro, endProgress is 0.5, and presence is
                // endFrom times 1 minus smooth(0.5).
                f.endProgress = Math.clamp(f.endAge / s.endTicks, 0, 1);
                f.presence = (float) (s.endFrom * (1 - ArtsGeometry.smooth(f.endProgress)));
            } else {
                f.endAge = 0;
                f.endProgress = 0;
                f.presence = presence(s, now);
            }
            // Missing or unloaded entities resolve to null, and the frame falls back to the origin
            // with a player-sized 1.8 by 0.6 box.
            f.target = e.target().equals(ArtsVisuals.NONE) ? null : entity(e.target());
            f.owner = e.owner().equals(ArtsVisuals.NONE) ? null : entity(e.owner());
            if (f.target != null) {
                f.body = f.target.getPosition(partial).subtract(cam);
                f.targetHeight = f.target.getBbHeight();
                f.targetWidth = f.target.getBbWidth();
            } else {
                f.body = f.origin;
                f.targetHeight = 1.8;
                f.targetWidth = 0.6;
            }
            f.caster = f.owner != null ? f.owner.getPosition(partial).subtract(cam) : f.origin;
            Vec3 anchor = f.target != null ? f.body : f.origin;
            f.distance = anchor.length();
            // Beyond 192 blocks plus the effect radius, the frame is culled unless a listed point
            // is near; 25600 is 160 squared.
            double reach = 192.0 + e.radius();
            if (f.distance > reach) {
                // Still drawn if any of its points lies within 160 blocks of the camera.
                boolean inside = e.points().stream().anyMatch(p -> p.distanceToSqr(cam) < 25600.0);
                if (!inside) continue;
            }
            FRAMES.add(f);
        }
    }

    // --- shared resolution ---------------------------------------------------------------

    public static Entity entity(UUID id) {
        if (level == null) return null;
        // Players resolve live; everything else comes from a cache rebuilt at most once per game
        // tick rather than walking the whole level per effect per frame.
        Player player = level.getPlayerByUUID(id);
        if (player != null) return player;
        Entity cached = ENTITIES.get(id);
        // Removed entities are not returned from the cache; they trigger a rescan, at most once
        // per tick.
        if (cached != null && !cached.isRemoved()) return cached;
        long tick = level.getGameTime();
        if (tick != scanned) {
            scanned = tick;
            ENTITIES.clear();
            for (Entity e : level.entitiesForRendering()) ENTITIES.put(e.getUUID(), e);
        }
        return ENTITIES.get(id);
    }

    // --- telemetry -----------------------------------------------------------------------

    private static int drawn;

    /**
     * The live effect for one caster's part of one style, or null. The newest announcement wins
     * where two are in flight.
     */
    public static ArtsVisuals.Effect showing(int style, int part, UUID owner) {
        ArtsVisuals.Effect newest = null;
        for (State s : LIVE.values()) {
            ArtsVisuals.Effect e = s.effect;
            if (s.ending || e.style() != style || e.part() != part
                    || !owner.equals(e.owner())) continue;
            if (newest == null || e.born() >= newest.born()) newest = e;
        }
        return newest;
    }

    private static final Map<String, Object> NOTES = new TreeMap<>();

    /**
     * Arbitrary named readings from anywhere in the client, reported by {@link #debug()}. At most
     * 64 keys are kept; existing keys can always be updated.
     */
    public static void note(String key, Object value) {
        // Once 64 keys are held, new keys are dropped silently.
        if (NOTES.size() < 64 || NOTES.containsKey(key)) NOTES.put(key, value);
    }

    /** Snapshot of the render state for debugging. */
    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("live", LIVE.size());
        out.put("drawn", drawn);
        out.put("notes", new TreeMap<>(NOTES));
        TreeMap<Integer, Integer> styles = new TreeMap<>();
        for (State s : LIVE.values()) {
            styles.merge(s.effect.style(), 1, Integer::sum);
        }
        out.put("styles", styles);
        ArrayList<Map<String, Object>> states = new ArrayList<>();
        if (level != null) {
            double now = level.getGameTime();
            Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            for (State s : LIVE.values()) {
                // Only the first 8 effects in arrival order are detailed, keeping the snapshot
                // small.
                if (states.size() >= 8) break;
                var e = s.effect;
                states.add(Map.of(
                        "style", e.style(),
                        "part", e.part(),
                        "phase", e.phase(),
                        "age", now - e.born(),
                        "ending", s.ending,
                        "presence", s.ending ? s.endFrom : presence(s, now),
                        "origin", List.of(
                                e.origin().x - cam.x, e.origin().y - cam.y, e.origin().z - cam.z),
                        "radius", e.radius(),
                        "duration", e.duration()));
            }
        }
        out.put("states", states);
        out.put("ultraInstinct", UltraInstinctClient.debug());
        out.put("cosmicFlight", CosmicFlightClient.debug());
        out.put("oreSight", OreSightClient.debug());
        out.put("lodestar", LodestarHud.debug());
        out.put("tradeWind", TradeWindClient.debug());
        out.put("planetary", PlanetaryClient.debug());
        out.put("stormveil", StormveilClient.debug());
        out.put("candy", CandyClient.debug());
        out.put("ancient", AncientClient.debug());
        out.put("desert", DesertClient.debug());
        return out;
    }
}
