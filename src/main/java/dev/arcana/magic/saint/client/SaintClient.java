/*
 * Tracks and draws, on the client, the spell effects that SaintVisuals delivers, and feeds a few
 * of them back into movement, camera and block visibility. Each update goes through receive, which
 * stores it by id in LIVE, keeps the prior state of an effect that is ending, plays sound and
 * photon bursts, and re-meshes blocks around changed kind-4 effects. tick drops expired effects
 * and emits periodic photons, and draw copies nearby live effects into pooled frames each render
 * and sends them through a fixed order of material batches. The cached PHASES list answers the
 * block-view and floor hooks registered with SaintTravel, while kind-3 phase-1 effects limit their
 * target's motion through SaintCombat. All state is static and is wiped when the client level
 * object changes, on logout and on resource reload.
 */
package dev.arcana.magic.saint.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.rebirth.client.RebirthGeometry;
import dev.arcana.magic.saint.SaintCombat;
import dev.arcana.magic.saint.SaintMenus;
import dev.arcana.magic.saint.SaintTravel;
import dev.arcana.magic.saint.SaintVisuals;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderBlockScreenEffectEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

/**
 * Every public handler below is picked up from the client-side event bus for the "arcana" mod; the
 * class has no instances and all of its state is static.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class SaintClient {
    /**
     * Insertion-ordered, so the size cap in receive evicts the entry first inserted; a later put
     * for an existing id keeps that id's original position, so a long-lived effect that keeps
     * receiving updates is still the first one evicted.
     */
    private static final Map<UUID, SaintVisuals.Effect> LIVE =
        new LinkedHashMap<>();
    /**
     * For ids whose latest update is phase 3, the state that was live just before it, so source()
     * can keep drawing the ending effect with its earlier kind, points and phase.
     */
    private static final Map<UUID, SaintVisuals.Effect> END_SOURCE =
        new HashMap<>();
    /**
     * Presence the effect had at the moment its phase-3 update arrived, used by presence() as the
     * starting height of the fade so the alpha does not jump up or down.
     */
    private static final Map<UUID, Float> END_ALPHA = new HashMap<>();
    /**
     * Per-render scratch record for one drawable effect; instances come only from POOL and every
     * field is overwritten in draw before use.
     */
    private static final class Frame {
        SaintVisuals.Effect effect;
        double age;
        double distance;
        double ending;
        double endAge;
        float alpha;
        Vec3 at;
    }
    /**
     * Fixed pool that caps the number of effects drawn in one frame at its length; effects past
     * the cap are skipped for that frame rather than allocated.
     */
    private static final Frame[] POOL = new Frame[80];
    /**
     * Holds the pool entries in use for the current frame; because the next entry is always
     * POOL[FRAMES.size()], an entry rejected for low alpha is simply reused by the next effect.
     */
    private static final ArrayList<Frame> FRAMES =
        new ArrayList<>(POOL.length);
    /**
     * Snapshot of phase-1, kind-4 effects with access set, replaced as a whole and never mutated,
     * so a loop over it keeps a consistent list even if refreshPhases runs meanwhile.
     */
    private static volatile java.util.List<SaintVisuals.Effect> PHASES =
        java.util.List.of();
    /**
     * Maps effect owner or target ids to entities found by a scan of the level; stale entries are
     * detected by isRemoved on read and the map is emptied with the rest of the state.
     */
    private static final Map<UUID, Entity> ENTITY_CACHE = new HashMap<>();
    /**
     * The level all stored effects belong to; current() compares it by identity with the client's
     * level to detect a switch.
     */
    private static ClientLevel level;
    /**
     * Counts unpaused client ticks in the current level; only its multiples of 24 trigger the
     * periodic photon emission.
     */
    private static long ticks;
    /**
     * Number of frames the last draw handled, exposed through debug().
     */
    private static int drawn;

    static {
        // Fills the pool once so draw never allocates Frame objects.
        for (int i = 0; i < POOL.length; i++) POOL[i] = new Frame();
    }

    private SaintClient() {
    }

    /**
     * Resets every piece of state here and in the helper classes; it runs on level change, logout
     * and resource reload.
     */
    private static void clear() {
        // The previous corridor list is kept so its points can be marked dirty after PHASES is
        // emptied, letting those blocks re-render without the phasing; dirty does nothing once the
        // client level is null.
        java.util.List<SaintVisuals.Effect> old = PHASES;
        LIVE.clear();
        END_SOURCE.clear();
        END_ALPHA.clear();
        FRAMES.clear();
        PHASES = java.util.List.of();
        old.forEach(SaintClient::dirty);
        SaintPhoton.clear();
        SaintSound.clear();
        ENTITY_CACHE.clear();
        SaintGeometry.clear();
        SaintMenuScreen.clear();
        level = null;
        ticks = 0;
        drawn = 0;
    }

    /**
     * Called first by receive, tick and draw; when the client's level object differs from the
     * stored one, everything from the old level is wiped before the new one is recorded, so
     * effects never carry across levels.
     */
    private static void current() {
        ClientLevel next = Minecraft.getInstance().level;
        if (next != level) {
            clear();
            level = next;
        }
    }

    /**
     * Registers the client callbacks inside enqueueWork, which defers them onto the main thread
     * after the parallel setup phase finishes.
     */
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            SaintVisuals.client(SaintClient::receive);
            SaintMenus.client(SaintMenuScreen::receive);
            SaintCombat.client(SaintClient::constrain);
            // The first hook reports a block position as phased only for the local player and only
            // when phasedView matches it; the second adjusts that player's motion through floor.
            SaintTravel.client(
                (entity, pos) -> entity == Minecraft.getInstance().player
                    && phasedView(pos),
                SaintClient::floor
            );
        });
    }

    /**
     * Handles one effect update from the server: filters by dimension, tracks ends, stores the
     * state, then triggers sound, block re-meshing and a first-sight photon burst.
     */
    private static void receive(SaintVisuals.Effect effect) {
        current();
        // Updates arriving with no level, or for a dimension other than the current one, are
        // dropped without touching any state.
        if (
            level == null
                || !level.dimension().location().equals(effect.dimension())
        )
            return;
        SaintVisuals.Effect old = LIVE.get(effect.id());
        // Phase 3 marks an end: it is ignored when nothing is known about the id or it is already
        // ending; otherwise the old state and its current presence are kept, e.g. old born at tick
        // 100 and now 130 gives presence(old, 30).
        if (effect.phase() == 3) {
            if (old == null || old.phase() == 3) return;
            END_SOURCE.put(effect.id(), old);
            END_ALPHA.put(
                effect.id(),
                presence(old, level.getGameTime() - old.born())
            );
        } else {
            // Any non-end update cancels an earlier end for the same id, so a revived effect fades
            // in and is drawn from its own state again.
            END_SOURCE.remove(effect.id());
            END_ALPHA.remove(effect.id());
        }
        // Sound is handed every accepted update, including repeats for an id that already exists.
        SaintSound.accept(effect);
        // Stored after the end bookkeeping so the lookup of old above still saw the previous
        // state.
        LIVE.put(effect.id(), effect);
        // Blocks need re-meshing only for kind-4 effects that are new or whose phase or access
        // flag changed, since those are what PHASES and phasedView depend on.
        boolean route = effect.kind() == 4
            && (old == null
                || old.phase() != effect.phase()
                || old.access() != effect.access());
        while (LIVE.size() > 256) LIVE.remove(LIVE.keySet().iterator().next());
        // Rebuilt before dirty so PHASES already reflects this update when blocks are marked for
        // re-render.
        refreshPhases();
        if (route) {
            // Both the old and new point sets are marked, because the corridor may have moved and
            // blocks along the old path must lose their phasing.
            if (old != null) dirty(old);
            dirty(effect);
        }
        LocalPlayer p = Minecraft.getInstance().player;
        // A burst is emitted only the first time an id is seen and only within 96 blocks of the
        // player (squared distance under 9216); its radius is capped at 4 and the flag is set for
        // phase-2 updates.
        if (
            old == null
                && p != null
                && p.distanceToSqr(effect.origin()) < 96 * 96
        )
            SaintPhoton.emit(
                effect.kind(),
                effect.origin(),
                Math.min(effect.radius(), 4),
                effect.phase() == 2
            );
    }

    /**
     * Rebuilds PHASES from LIVE in LIVE order, keeping kind 4, phase 1 with access set; the result
     * is an unmodifiable list.
     */
    private static void refreshPhases() {
        PHASES = LIVE.values()
            .stream()
            .filter(e -> e.kind() == 4 && e.phase() == 1 && e.access())
            .toList();
    }

    /**
     * Marks a 7x7x7 block box (plus and minus 3 on each axis) around every point of the effect for
     * re-render; nothing happens while the client has no level.
     */
    private static void dirty(SaintVisuals.Effect e) {
        Minecraft m = Minecraft.getInstance();
        if (m.level == null) return;
        for (Vec3 point : e.points()) {
            BlockPos position = BlockPos.containing(point);
            m.levelRenderer.setBlocksDirty(
                position.getX() - 3,
                position.getY() - 3,
                position.getZ() - 3,
                position.getX() + 3,
                position.getY() + 3,
                position.getZ() + 3
            );
        }
    }

    /**
     * True when the center of the block lies within 1.45 vertically and within radius + 0.65
     * horizontally of any point of any corridor; e.g. radius 2 and a point 1 block lower needs a
     * horizontal distance under 2.65. It stops at the first match.
     */
    public static boolean phasedView(BlockPos p) {
        Vec3 at = Vec3.atCenterOf(p);
        for (SaintVisuals.Effect e : PHASES) {
            boolean near = e.points()
                .stream()
                .anyMatch(
                    v -> Math.abs(at.y - v.y) < 1.45
                        && Math.pow(at.x - v.x, 2)
                            + Math.pow(at.z - v.z, 2) < Math.pow(e.radius() + .65, 2)
                );
            if (near) return true;
        }
        return false;
    }

    /**
     * Only the local player is affected; all other entities get their motion back unchanged.
     */
    private static Vec3 floor(Entity entity, Vec3 motion) {
        if (entity != Minecraft.getInstance().player) return motion;
        // Support comes from the first corridor in the list whose own points phase the block
        // above the feet.
        for (SaintVisuals.Effect e : PHASES) {
            // The probe is the block one above the entity position, tested with the same distance
            // rule as phasedView, so support is applied only while the player stands in a phased
            // region.
            BlockPos feet = BlockPos.containing(
                entity.position()
                    .add(0, 1, 0)
            );
            Vec3 at = Vec3.atCenterOf(feet);
            if (e.points()
                .stream()
                .anyMatch(
                    v -> Math.abs(at.y - v.y) < 1.45
                        && Math.pow(at.x - v.x, 2)
                            + Math.pow(at.z - v.z, 2) < Math.pow(e.radius() + .65, 2)
                ))
                return SaintTravel.support(entity, motion, e.points());
        }
        return motion;
    }

    /**
     * Takes the first kind-3, phase-1 effect in LIVE order that targets this entity and lets
     * SaintCombat.limit restrict the motion by its origin, radius and tier; with none, motion
     * passes through unchanged.
     */
    private static Vec3 constrain(Entity entity, Vec3 motion) {
        for (SaintVisuals.Effect e : LIVE.values())
            if (
                e.kind() == 3
                    && e.phase() == 1
                    && e.target().equals(entity.getUUID())
            )
                return SaintCombat.limit(
                    entity,
                    motion,
                    e.origin(),
                    e.radius(),
                    e.tier()
                );
        return motion;
    }

    /**
     * Each client tick: expires effects, keeps PHASES in step and re-meshes expired corridors,
     * then every 24 ticks emits ambient photons; Guard.run wraps the work under the given name.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Guard.run("Saint spell effects", () -> {
            current();
            // While paused nothing expires and ticks does not advance, so effect lifetimes
            // measured in game time and the 24-tick cadence both hold still.
            if (level == null || Minecraft.getInstance().isPaused()) return;
            ticks++;
            // Expired entries are collected into a list first so removing them does not modify
            // LIVE during its own stream; e.g. born at 100 with duration 40 is kept at game time
            // 140 and removed at 141.
            var expired = LIVE.values()
                .stream()
                .filter(state -> level.getGameTime() - state.born() > state.duration())
                .toList();
            expired.forEach(state -> {
                LIVE.remove(state.id());
                END_SOURCE.remove(state.id());
                END_ALPHA.remove(state.id());
            });
            // PHASES is rebuilt before the dirty marks so re-rendered blocks no longer see the
            // expired corridors.
            refreshPhases();
            expired.stream()
                .filter(state -> state.kind() == 4)
                .forEach(SaintClient::dirty);
            // The rest runs on every 24th counted tick only.
            if (ticks % 24 != 0) return;
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) return;
            // At most 12 phase-1 effects of non-zero kind within 72 blocks of the player, taken in
            // LIVE order, each get one photon emission with radius capped at 3.
            for (SaintVisuals.Effect e : LIVE.values()
                .stream()
                .filter(
                    state -> state.phase() == 1
                        && state.kind() != 0
                        && player.distanceToSqr(state.origin())
                            < 72 * 72
                )
                .limit(12)
                .toList()) {
                Vec3 at = position(e, 1);
                // Kinds 1 and 4 walk along their points, one per emission: index (ticks / 24) mod
                // size, so at ticks 240 with 4 points the emission comes from point 2.
                if (!e.points().isEmpty() && (e.kind() == 1 || e.kind() == 4))
                    at = e.points().get((int) ((ticks / 24) % e.points().size()));
                SaintPhoton.emit(e.kind(), at, Math.min(e.radius(), 3), false);
            }
        });
    }

    /**
     * Leaving a server drops every effect, cache and helper state.
     */
    @SubscribeEvent
    public static void logout(
        ClientPlayerNetworkEvent.LoggingOut e
    ) {
        clear();
    }

    /**
     * On every resource reload the state is cleared; execute hands the clear to the client thread
     * instead of running it inside the reload listener.
     */
    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent e) {
        e.registerReloadListener(
            (ResourceManagerReloadListener) r -> Minecraft.getInstance().execute(SaintClient::clear)
        );
    }

    /**
     * Cancels the in-block screen overlay while the block at the player's eyes is phased by a
     * corridor.
     */
    @SubscribeEvent
    public static void overlay(RenderBlockScreenEffectEvent e) {
        if (phasedView(BlockPos.containing(e.getPlayer().getEyePosition())))
            e.setCanceled(true);
    }

    /**
     * Adds a small field-of-view offset summed over live effects and clamped to [-2, 3]; nothing
     * changes before a level or player exists.
     */
    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        if (level == null) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        double shift = 0;
        for (SaintVisuals.Effect e : LIVE.values()) {
            double age = level.getGameTime() - e.born() + event.getPartialTick();
            double distance = player.distanceToSqr(e.origin());
            // Phase-2 effects within 16 blocks widen the view during their first 16 ticks, scaled
            // down with squared distance; e.g. age 8 at squared distance 64 gives sin(pi/2) * 2 *
            // 0.75 = 1.5.
            if (
                e.phase() == 2 && distance < 16 * 16 && age < 16
            )
                shift += Math.sin(age / 16 * Math.PI)
                    * 2
                    * (1 - distance / 256);
            // The player's own phase-0 effects narrow the view by up to 1.8 at age 16, back to
            // zero by age 32.
            if (
                e.phase() == 0 && e.owner().equals(player.getUUID())
            )
                shift -= Math.sin(Math.min(1, age / 32) * Math.PI) * 1.8;
        }
        event.setFOV(
            event.getFOV() + Math.clamp(shift, -2, 3)
        );
    }

    /**
     * Drawing happens once per frame at the after-particles stage, wrapped by GuardClient.draw
     * with the current pose stack.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES)
            GuardClient.draw(
                "Saint spell effects",
                event.getPoseStack(),
                () -> draw(event)
            );
    }

    /**
     * Returns the entity with this id: a cached one unless it has been removed, otherwise the
     * first match from a linear scan of rendered entities; misses are not cached, so an absent id
     * is scanned for on every call.
     */
    private static Entity entity(UUID id) {
        if (level == null) return null;
        Entity cached = ENTITY_CACHE.get(id);
        if (cached != null && !cached.isRemoved()) return cached;
        for (Entity e : level.entitiesForRendering())
            if (e.getUUID().equals(id)) {
                ENTITY_CACHE.put(id, e);
                return e;
            }
        return null;
    }

    /**
     * Phase-0 effects follow their owner, raised 0.06, and phase-1 effects of kinds 5 and 7 follow
     * their target, both interpolated by partial tick; in every other case, or when the entity is
     * not found, the fixed origin is used.
     */
    private static Vec3 position(SaintVisuals.Effect e, float partial) {
        if (
            e.phase() == 0
                || (e.phase() == 1 && (e.kind() == 5 || e.kind() == 7))
        ) {
            Entity target =
                entity(e.phase() == 0 ? e.owner() : e.target());
            if (target != null)
                return target.getPosition(partial)
                    .add(0, e.phase() == 0 ? .06 : 0, 0);
        }
        return e.origin();
    }

    /**
     * Alpha of an effect at a given age. Phase 3 fades from the stored end alpha (1 when none) by
     * (1 - smooth(age / duration))^1.35; phase 5 is smooth(age / 2) times smooth of the ticks left
     * over 3.
     */
    static float presence(SaintVisuals.Effect state, double age) {
        if (state.phase() == 3)
            return END_ALPHA.getOrDefault(state.id(), 1f)
                * (float) Math.pow(1 - SaintGeometry.smooth(age / state.duration()), 1.35);
        if (state.phase() == 5)
            return (float) (SaintGeometry.smooth(age / 2)
                * SaintGeometry.smooth(
                    (state.duration() - age) / 3
                ));
        // For other phases the tail fade spans the last 24 ticks, or 60 for kind 7 in phase 1;
        // e.g. duration 200, age 188, kind 1 gives smooth(12 / 24).
        double fade = SaintGeometry.smooth(
            (state.duration() - age) / (state.kind() == 7 && state.phase() == 1
                ? 60
                : 24)
        );
        // Phase 2 reaches full strength within half a tick (min(1, age * 2)); the rest rise with
        // smooth(age / 9).
        return (float) ((state.phase() == 2
                ? Math.min(1, age * 2)
                : SaintGeometry.smooth(age / 9)) * fade);
    }

    /**
     * The state to draw: for an ending id the stored prior state, falling back to the end update
     * itself when none was kept.
     */
    static SaintVisuals.Effect source(SaintVisuals.Effect state) {
        return state.phase() == 3
            ? END_SOURCE.getOrDefault(state.id(), state)
            : state;
    }

    /**
     * Values the phoenix wing drawing needs: the source effect, its age, alpha and the ending
     * progress with its raw end age, the same set a Frame holds.
     */
    public record PhoenixView(
        SaintVisuals.Effect effect,
        double age,
        float alpha,
        double ending,
        double endAge
    ) {
    }

    /**
     * Returns the live values view of LIVE, not a copy, so it reflects later updates and removals.
     */
    static Iterable<SaintVisuals.Effect> phoenixStates() {
        return LIVE.values();
    }

    /**
     * Ticks into the ending window: the whole age for phase 3, otherwise age minus (duration - 60)
     * once inside the last 60 ticks and -1 before; e.g. duration 200 at age 150 gives 10, at age
     * 100 gives -1.
     */
    private static double endAge(SaintVisuals.Effect state, double age) {
        return state.phase() == 3
            ? age
            : (age >= state.duration() - 60
                ? age - state.duration() + 60
                : -1);
    }

    /**
     * Builds a PhoenixView the same way draw fills a Frame; with no level, now falls back to the
     * state's birth tick so its age is zero.
     */
    static PhoenixView phoenixView(SaintVisuals.Effect state, float partial) {
        SaintVisuals.Effect effect = source(state);
        // Alpha and end values use the age of the given state while the view's age is measured
        // from the source's birth, which differ when the state is an end update.
        double now = level == null
            ? state.born()
            : (double) level.getGameTime() + partial;
        double age = now - state.born();
        double end = endAge(state, age);
        return new PhoenixView(
            effect,
            now - effect.born(),
            presence(state, age),
            SaintGeometry.smooth(end / (state.phase() == 3 ? state.duration() : 60)),
            end
        );
    }

    /**
     * Adds a PhoenixLayer to every player skin renderer that exists, so phoenix wings on players
     * are drawn by the entity renderer rather than by draw below.
     */
    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) renderer.addLayer(new PhoenixLayer(renderer));
        }
    }

    /**
     * Per-frame rendering: picks nearby live effects into pooled frames, sorts them, then draws
     * them in a fixed order of material batches, each flushed before the next begins.
     */
    private static void draw(RenderLevelStageEvent event) {
        current();
        drawn = 0;
        FRAMES.clear();
        if (level == null) return;
        float partial =
            event.getPartialTick()
                .getGameTimeDeltaPartialTick(false);
        // now includes the partial tick, so ages move smoothly between game ticks.
        double now = (double) level.getGameTime() + partial;
        Vec3 cam = event.getCamera()
            .getPosition();
        Matrix4f m = event.getPoseStack()
            .last()
            .pose();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance()
            .renderBuffers()
            .bufferSource();
        for (SaintVisuals.Effect state : LIVE.values()) {
            double elapsed = now - state.born();
            // Skips states not yet born or already past their duration that tick has not removed
            // yet.
            if (elapsed < 0 || elapsed > state.duration()) continue;
            double distance = state.origin()
                .distanceToSqr(cam);
            // An effect counts as near when its origin is within 256 blocks of the camera, or any
            // of its points is within 128, so long routes stay visible from either end.
            boolean nearby = distance < 256 * 256;
            if (
                !nearby
                    && state.points()
                        .stream()
                        .anyMatch(p -> p.distanceToSqr(cam) < 128 * 128)
            ) nearby = true;
            // Far effects and anything past the pool's 80 entries are skipped for this frame.
            if (!nearby || FRAMES.size() >= POOL.length) continue;
            Frame frame = POOL[FRAMES.size()];
            frame.effect = source(state);
            // An end update of a phase-5 source freezes the age at the moment the end arrived;
            // e.g. source born at 100 and end update born at 112 keeps age 12 while it fades.
            frame.age =
                (state.phase() == 3 && frame.effect.phase() == 5
                    ? state.born()
                    : now) - frame.effect.born();
            // Alpha and end progress come from the live state itself, while the drawn look comes
            // from its source.
            frame.alpha = presence(state, elapsed);
            frame.endAge = endAge(state, elapsed);
            frame.ending = SaintGeometry.smooth(frame.endAge / (state.phase() == 3 ? state.duration() : 60));
            // Positions are made camera-relative here, and helpers below expect camera-relative
            // input except for the raw points they subtract cam from themselves.
            frame.at = position(frame.effect, partial)
                .subtract(cam);
            frame.distance = distance;
            // Nearly invisible frames are not kept, and their pool entry is reused by the next
            // effect.
            if (frame.alpha > .001) FRAMES.add(frame);
        }
        // Farthest first so translucent layers blend back to front.
        FRAMES.sort(
            Comparator.comparingDouble((Frame frame) -> frame.distance)
                .reversed()
        );
        // Body geometry: one batch per SaintGeometry body material, each holding every frame and
        // flushed with endBatch so later batches draw over it.
        for (int pass = 0; pass < SaintGeometry.BODIES.size(); pass++) {
            RenderType material = SaintGeometry.BODIES.get(pass);
            VertexConsumer v = buffers.getBuffer(material);
            for (Frame f : FRAMES)
                SaintGeometry.body(
                    v,
                    m,
                    f.effect,
                    f.at,
                    f.age,
                    f.alpha,
                    pass
                );
            buffers.endBatch(material);
        }
        // Three wind batches in order: wind, mist, light.
        for (int pass = 0; pass < 3; pass++) {
            RenderType material =
                pass == 0
                    ? SaintWind.WIND
                    : pass == 1 ? SaintWind.MIST : SaintWind.LIGHT;
            VertexConsumer v = buffers.getBuffer(material);
            for (Frame f : FRAMES)
                SaintWind.draw(
                    v,
                    m,
                    f.effect,
                    f.at,
                    f.age,
                    f.alpha,
                    pass
                );
            buffers.endBatch(material);
        }
        // One smoke batch for all frames, given the camera position.
        VertexConsumer smoke = buffers.getBuffer(SaintLightning.SMOKE);
        for (Frame f : FRAMES)
            SaintLightning.smoke(smoke, m, f.effect, f.age, f.alpha, cam);
        buffers.endBatch(SaintLightning.SMOKE);
        // Phoenix flame batches touch only kind 7: phase 2 draws a burst, phase 1 draws wings
        // unless the target is a player, since players already carry the PhoenixLayer.
        for (int pass = 0;
            pass < PhoenixFlames.MATERIALS.length;
            pass++) {
            RenderType material = PhoenixFlames.MATERIALS[pass];
            VertexConsumer v = buffers.getBuffer(material);
            for (Frame f : FRAMES) {
                if (f.effect.kind() != 7) continue;
                if (f.effect.phase() == 2)
                    PhoenixFlames.burst(
                        v,
                        m,
                        f.effect,
                        f.age,
                        f.alpha,
                        cam,
                        pass
                    );
                else if (f.effect.phase() == 1) {
                    Entity target = entity(f.effect.target());
                    if (target instanceof AbstractClientPlayer) continue;
                    // The pose sits 1.1 above the followed position and, for living targets, turns
                    // with the interpolated body yaw so the wings face the way the entity does.
                    Matrix4f pose = new Matrix4f(m).translate(
                        (float) f.at.x,
                        (float) (f.at.y + 1.1),
                        (float) f.at.z
                    );
                    if (target instanceof LivingEntity living)
                        pose.rotateY(
                            (float) Math.toRadians(
                                -Mth.rotLerp(
                                    partial,
                                    living.yBodyRotO,
                                    living.yBodyRot
                                )
                            )
                        );
                    PhoenixFlames.wings(
                        v,
                        pose,
                        new PhoenixView(
                            f.effect,
                            f.age,
                            f.alpha,
                            f.ending,
                            f.endAge
                        ),
                        pass
                    );
                }
            }
            buffers.endBatch(material);
        }
        // Light and rune batches: kind 0 draws cave wisps in the light batch only, kind 7 shows
        // only in phase 0, kind-6 phase-2 effects draw lightning light, and everything else goes
        // to SaintGeometry.light and runes.
        for (RenderType material : java.util.List.of(
            SaintGeometry.LIGHT,
            SaintGeometry.RUNES
        )) {
            VertexConsumer v = buffers.getBuffer(material);
            for (Frame f : FRAMES) {
                SaintVisuals.Effect e = f.effect;
                if (e.kind() == 0) {
                    if (material == SaintGeometry.LIGHT)
                        CaveWisps.draw(
                            v,
                            m,
                            e,
                            f.age,
                            f.alpha,
                            cam
                        );
                    continue;
                }
                if (e.kind() == 7 && e.phase() != 0) continue;
                if (e.kind() == 6 && e.phase() == 2) {
                    if (material == SaintGeometry.LIGHT)
                        SaintLightning.light(
                            v,
                            m,
                            e,
                            f.age,
                            f.alpha,
                            cam
                        );
                    continue;
                }
                if (material == SaintGeometry.LIGHT)
                    SaintGeometry.light(
                        v,
                        m,
                        e,
                        f.at,
                        f.age,
                        f.alpha
                    );
                else SaintGeometry.runes(v, m, e, f.at, f.age, f.alpha);
            }
            buffers.endBatch(material);
        }
        // Layered pass over MATERIALS, whose index is the layer: layers 0 and 1 draw seals, layers
        // 2 and 4 draw lines (4 wider and dimmer), and layer 3 draws plasma, so reordering
        // MATERIALS changes what each helper draws.
        for (int layer = 0; layer < MATERIALS.size(); layer++) {
            RenderType material = MATERIALS.get(layer);
            VertexConsumer v = buffers.getBuffer(material);
            for (Frame f : FRAMES) {
                SaintVisuals.Effect e = f.effect;
                // Kind 0, and phase-2 effects of kinds 6 and 7, are handled entirely by the
                // batches above.
                if (
                    e.kind() == 0
                        || ((e.kind() == 6 || e.kind() == 7)
                            && e.phase() == 2)
                ) continue;
                double age = f.age;
                float alpha = f.alpha;
                Vec3 at = f.at;
                // Scale grows from 70% to the full radius as smooth(age / 9) rises.
                double scale =
                    e.radius()
                        * (.7
                            + .3
                                * SaintGeometry.smooth(age / 9));
                int rgb = color(e.kind());
                // Layer 4 is the wide glow copy, so its alpha drops to 22%.
                if (layer == 4) alpha *= .22f;
                if (e.phase() == 0) {
                    charge(v, m, e, at, age, alpha, layer, rgb);
                    continue;
                }
                if (e.phase() == 2) {
                    impact(
                        v,
                        m,
                        e,
                        at,
                        age,
                        alpha,
                        layer,
                        rgb,
                        cam
                    );
                    continue;
                }
                // Kinds 1 and 4 outside phases 0 and 2 draw as routes along their points.
                if (e.kind() == 1 || e.kind() == 4) {
                    route(v, m, e, age, alpha, layer, cam);
                    continue;
                }
                if (e.kind() == 5) {
                    lances(v, m, e, at, age, alpha, layer, cam);
                    continue;
                }
                if (e.kind() == 7) {
                    phoenix(
                        v,
                        m,
                        e,
                        at,
                        age,
                        alpha,
                        layer,
                        f.ending
                    );
                    continue;
                }
                // Kind 2 shows only seals, in layers 0 and 1, at 42% alpha.
                if (e.kind() == 2 && layer >= 2) continue;
                if (e.kind() == 2) alpha *= .42f;
                // Kind-3 effects of tier 2 or more shrink over their last 24 ticks to a quarter:
                // factor 0.25 + 0.75 * remaining / 24, e.g. 12 ticks left gives 0.625.
                if (
                    e.kind() == 3
                        && e.tier() >= 2
                        && e.duration() - age < 24
                )
                    scale *= .25 + .75 * Math.max(0, (e.duration() - age) / 24);
                // Seal layers: kind 3 lowers the main seal by the scale and adds a smaller
                // counter-spinning seal the same distance above.
                if (layer < 2) {
                    Vec3 base = at.add(
                        0,
                        e.kind() == 3 ? -scale : 0,
                        0
                    );
                    seal(
                        v,
                        m,
                        base,
                        new Vec3(0, 1, 0),
                        scale * (layer == 0 ? 1.06 : .82),
                        age * (layer == 0 ? .005 : -.009),
                        rgb,
                        alpha * (layer == 0 ? .72f : .58f),
                        age,
                        layer
                    );
                    if (e.kind() == 3)
                        seal(
                            v,
                            m,
                            at.add(0, scale, 0),
                            new Vec3(0, 1, 0),
                            scale * .55,
                            -age * .01,
                            rgb,
                            alpha * .55f,
                            age,
                            layer
                        );
                } else if (layer == 3) {
                    // Only kind 3 draws into the plasma layer, at 4% alpha.
                    if (e.kind() == 3)
                        FireGeometry.plasma(
                            v,
                            m,
                            at,
                            scale,
                            age * .7,
                            alpha * .04f,
                            12,
                            24,
                            0x198dee,
                            0xa2e9ff
                        );
                } else {
                    // Line layers: kind 3 draws four streams over a sphere, each a quarter turn
                    // apart plus a per-id hash offset; other kinds draw the mirror dome.
                    float a = alpha * (layer == 4 ? .13f : .38f);
                    double width = layer == 4 ? .6 : .28;
                    if (e.kind() == 3)
                        for (int arm = 0; arm < 4; arm++)
                            sphereStream(
                                v,
                                m,
                                at,
                                scale,
                                age * (.02 + .004 * arm) + arm * Math.PI * .5 + hash(e.id(), arm),
                                width,
                                rgb,
                                a,
                                48
                            );
                    else mirror(v, m, at, scale, age, width, rgb, a);
                }
            }
            buffers.endBatch(material);
        }
        // Records how many frames passed the filters this frame.
        drawn = FRAMES.size();
    }

    /**
     * Phase-0 effect: seals, glyph ring, six tilted rays and a closing arc around the caster.
     * Radius eases out cubically to 2.7 over 14 ticks; at age 7, t = 0.5 gives (1 - 0.125) * 2.7 =
     * 2.36.
     */
    private static void charge(
        VertexConsumer v,
        Matrix4f m,
        SaintVisuals.Effect e,
        Vec3 at,
        double age,
        float alpha,
        int layer,
        int rgb
    ) {
        double radius =
            (1 - Math.pow(1 - Math.min(1, age / 14), 3))
                * 2.7;
        // Layers 0 and 1 each draw a ground seal, the second slightly higher, smaller and spinning
        // the other way.
        if (layer < 2) {
            seal(
                v,
                m,
                at.add(0, layer * .045, 0),
                new Vec3(0, 1, 0),
                radius * (layer == 0 ? 1 : .72),
                age * (layer == 0 ? .025 : -.04),
                rgb,
                alpha * .85f,
                age,
                layer
            );
            // The first point is used here as a direction vector, not a position; with no points
            // the small seal faces +z, 1.05 up and 0.85 along that direction.
            Vec3 direction = e.points()
                .isEmpty()
                ? new Vec3(0, 0, 1)
                : e.points()
                    .getFirst();
            seal(
                v,
                m,
                at.add(0, 1.05, 0)
                    .add(direction.scale(.85)),
                direction,
                .52 + age * .004,
                -age * .05,
                0xfff1d7,
                alpha * .8f,
                age,
                layer
            );
        } else if (layer == 2 || layer == 4) {
            // Layers 2 and 4 share the same shapes, with layer 4 wider.
            double width = layer == 4
                ? .07
                : .023;
            glyphs(
                v,
                m,
                at,
                new Vec3(0, 1, 0),
                radius * .88,
                age * .025,
                12,
                rgb,
                alpha,
                width
            );
            // Six rays, 60 degrees apart and turning with age, run from an outer ground ring up to
            // an inner ring about 1.2 above, bobbing by up to 0.3.
            for (int i = 0; i < 6; i++) {
                double a = i * Math.PI / 3 - age * .035;
                Vec3 low = at.add(
                    Math.cos(a)
                        * radius
                        * .8,
                    .08,
                    Math.sin(a)
                        * radius
                        * .8
                );
                Vec3 high = at.add(
                    Math.cos(a + .4)
                        * radius
                        * .4,
                    1.2
                        + Math.sin(age * .09 + i)
                            * .3,
                    Math.sin(a + .4)
                        * radius
                        * .4
                );
                line(
                    v,
                    m,
                    low,
                    high,
                    width,
                    rgb,
                    alpha * .6f
                );
            }
            // The white ring closes over 25 ticks; while shorter than a full turn its segments
            // taper at both ends inside arc.
            arc(
                v,
                m,
                at.add(0, .06, 0),
                new Vec3(0, 1, 0),
                radius * 1.12,
                0,
                Math.PI * 2 * Math.min(1, age / 25),
                width * 2,
                0xffffff,
                alpha,
                64
            );
        }
    }

    /**
     * Phase-2 impact: the ring radius grows from 0.25 to 1.15 times the effect radius with a cubic
     * ease over 20 ticks; radius 4 at age 10 gives 4 * (0.25 + 0.9 * 0.875) = 4.15.
     */
    private static void impact(
        VertexConsumer v,
        Matrix4f m,
        SaintVisuals.Effect e,
        Vec3 at,
        double age,
        float alpha,
        int layer,
        int rgb,
        Vec3 cam
    ) {
        double t = Math.min(1, age / 20);
        double r =
            e.radius()
                * (.25
                    + .9
                        * (1 - Math.pow(1 - t, 3)));
        // Seal layers draw one ground seal each; layer 3 draws nothing for impacts.
        if (layer < 2) {
            seal(
                v,
                m,
                at.add(0, .04 + layer * .03, 0),
                new Vec3(0, 1, 0),
                r * (layer == 0 ? 1 : .8),
                age * (layer == 0 ? .014 : -.02),
                rgb,
                alpha * .7f,
                age,
                layer
            );
        } else if (layer == 2 || layer == 4) {
            double width = layer == 4
                ? .18
                : .055;
            arc(
                v,
                m,
                at,
                new Vec3(0, 1, 0),
                r,
                0,
                Math.PI * 2,
                width * 2,
                rgb,
                alpha * .8f,
                64
            );
            // The second ring rises 0.025 per tick of age.
            arc(
                v,
                m,
                at.add(0, .2 + age * .025, 0),
                new Vec3(0, 1, 0),
                r * .75,
                0,
                Math.PI * 2,
                width,
                rgb,
                alpha * .5f,
                48
            );
            // 18 rays spread by the golden angle, each tilted upward by a per-id hash so the burst
            // differs between effects but is stable across frames.
            for (int i = 0; i < 18; i++) {
                double a = i * 2.399963;
                double h = hash(e.id(), i);
                Vec3 direction = new Vec3(
                    Math.cos(a),
                    h * .8 + .1,
                    Math.sin(a)
                ).normalize();
                line(
                    v,
                    m,
                    at.add(direction.scale(r * .55)),
                    at.add(direction.scale(r * (1 + h * .6))),
                    width,
                    0xfff8e8,
                    alpha * .85f
                );
            }
            // Kinds 6 and 1 draw a bolt from the first point to the second, with defaults of 14
            // above the impact and the impact itself; a radius above 3 adds a white bolt from 20
            // above.
            if (e.kind() == 6 || e.kind() == 1) {
                Vec3 from = e.points()
                    .isEmpty()
                    ? at.add(0, 14, 0)
                    : e.points()
                        .getFirst()
                        .subtract(cam);
                Vec3 to = e.points()
                    .size() > 1
                        ? e.points()
                            .get(1)
                            .subtract(cam)
                        : at;
                bolt(
                    v,
                    m,
                    from,
                    to,
                    age,
                    e.id(),
                    width * 2,
                    rgb,
                    alpha
                );
                if (e.radius() > 3)
                    bolt(
                        v,
                        m,
                        at.add(0, 20, 0),
                        at,
                        age,
                        e.id(),
                        width * 3,
                        0xffffff,
                        alpha
                    );
            } else
                for (Vec3 point : e.points())
                    line(
                        v,
                        m,
                        at,
                        point.subtract(cam),
                        width,
                        rgb,
                        alpha
                    );
            // Kind-7 impacts add a wing pair one block up, sized by the current ring radius.
            if (e.kind() == 7)
                wings(
                    v,
                    m,
                    at.add(0, 1, 0),
                    r,
                    age,
                    width,
                    alpha
                );
        }
    }

    /**
     * Route of kind 1 or 4 along its points: end seals, side rails, posts or crossbars, a
     * travelling pulse and a glyph ring at the start. Fewer than two points draw nothing.
     */
    private static void route(
        VertexConsumer v,
        Matrix4f m,
        SaintVisuals.Effect e,
        double age,
        float alpha,
        int layer,
        Vec3 cam
    ) {
        if (e.points().size() < 2) return;
        int rgb = color(e.kind());
        Vec3 first = e.points()
            .getFirst()
            .subtract(cam);
        Vec3 last = e.points()
            .getLast()
            .subtract(cam);
        // The start normal follows the first segment of the path.
        Vec3 normal = e.points()
            .get(1)
            .subtract(
                e.points()
                    .getFirst()
            )
            .normalize();
        if (layer < 2) {
            // Kind 4 stands seals across the path at both ends, facing along the first and last
            // segments; other kinds lay flat seals 0.95 below each end.
            if (e.kind() == 4) {
                seal(
                    v,
                    m,
                    first,
                    normal,
                    1.5
                        + layer
                            * .12,
                    age * (layer == 0 ? .008 : -.012),
                    rgb,
                    alpha * .9f,
                    age,
                    layer
                );
                Vec3 endNormal = e.points()
                    .getLast()
                    .subtract(
                        e.points()
                            .get(e.points().size() - 2)
                    )
                    .normalize();
                seal(
                    v,
                    m,
                    last,
                    endNormal,
                    1.5
                        + layer
                            * .12,
                    -age * .01,
                    rgb,
                    alpha * .9f,
                    age,
                    layer
                );
            } else {
                seal(
                    v,
                    m,
                    first.add(0, -.95, 0),
                    new Vec3(0, 1, 0),
                    2
                        + layer
                            * .2,
                    age * .015,
                    rgb,
                    alpha,
                    age,
                    layer
                );
                seal(
                    v,
                    m,
                    last.add(0, -.95, 0),
                    new Vec3(0, 1, 0),
                    2
                        + layer
                            * .2,
                    -age * .015,
                    rgb,
                    alpha,
                    age,
                    layer
                );
            }
            return;
        }
        // Layer 3 is unused by routes.
        if (layer == 3) return;
        double width = layer == 4
            ? .13
            : .035;
        for (int i = 1; i < e.points().size(); i++) {
            Vec3 a = e.points()
                .get(i - 1)
                .subtract(cam);
            Vec3 b = e.points()
                .get(i)
                .subtract(cam);
            // Segments with both ends beyond 160 blocks of the camera are skipped.
            if (
                Math.min(a.lengthSqr(), b.lengthSqr())
                    > 160 * 160
            )
                continue;
            Vec3 tangent = b.subtract(a)
                .normalize();
            // The rail offset is horizontal and perpendicular to the segment; for a nearly
            // vertical segment that cross product vanishes, so +x is used instead.
            Vec3 right = tangent.cross(new Vec3(0, 1, 0))
                .normalize();
            if (right.lengthSqr() < .1) right = new Vec3(1, 0, 0);
            // Two rails 0.9 below the path at plus and minus the radius for kind 4, or 0.55
            // otherwise; kind 4 also gets a fainter pale rail 2 blocks higher.
            for (int rail = -1; rail <= 1; rail += 2) {
                Vec3 offset = right.scale(rail * (e.kind() == 4 ? e.radius() : .55))
                    .add(0, -.9, 0);
                line(
                    v,
                    m,
                    a.add(offset),
                    b.add(offset),
                    width,
                    rgb,
                    alpha * .7f
                );
                if (e.kind() == 4)
                    line(
                        v,
                        m,
                        a.add(offset)
                            .add(0, 2, 0),
                        b.add(offset)
                            .add(0, 2, 0),
                        width * .55,
                        0xe9d9ff,
                        alpha * .45f
                    );
            }
            // Every fourth point adds vertical posts on both sides for kind 4, or a crossbar below
            // the path for other kinds.
            if (i % 4 == 0)
                if (e.kind() == 4)
                    for (int side = -1; side <= 1; side += 2)
                        line(
                            v,
                            m,
                            b.add(right.scale(side * e.radius()))
                                .add(0, -.9, 0),
                            b.add(right.scale(side * e.radius()))
                                .add(0, 1.1, 0),
                            width * .6,
                            rgb,
                            alpha * .35f
                        );
                else
                    line(
                        v,
                        m,
                        b.add(right.scale(.75))
                            .add(0, -.85, 0),
                        b.subtract(right.scale(.75))
                            .add(0, -.85, 0),
                        width,
                        rgb,
                        alpha * .55f
                    );
            // The pulse is max(0, cos(phase))^8, so only segments near a whole turn light up and
            // the bright spot moves along the path as age grows; phase 0.5 gives about 0.35.
            double phase = (i * .34 - age * .13) % (Math.PI * 2);
            float pulse = (float) Math.pow(
                Math.max(0, Math.cos(phase)),
                8
            );
            if (pulse > .05)
                line(
                    v,
                    m,
                    a.add(
                        0,
                        -.65 + Math.sin(i + age * .2) * .07,
                        0
                    ),
                    b.add(0, -.65, 0),
                    width * 2,
                    0xffffff,
                    alpha * pulse
                );
        }
        // The glyph ring at the start faces along the path for kind 4 and lies flat with a larger
        // radius for other kinds.
        glyphs(
            v,
            m,
            first,
            e.kind() == 4 ? normal : new Vec3(0, 1, 0),
            e.kind() == 4 ? 1.4 : 2,
            age * .015,
            12,
            rgb,
            alpha,
            width
        );
    }

    /**
     * Kind-5 lances: phase 5 is one lance flying to a target point, phase 6 a marker, other phases
     * a hovering ring of lances.
     */
    private static void lances(
        VertexConsumer v,
        Matrix4f m,
        SaintVisuals.Effect e,
        Vec3 at,
        double age,
        float alpha,
        int layer,
        Vec3 cam
    ) {
        int rgb = color(5);
        // The flying lance moves linearly from its position to the first point over duration - 3
        // ticks (at least 1); duration 13 at age 5 puts the tip halfway.
        if (e.phase() == 5 && !e.points().isEmpty()) {
            Vec3 end = e.points()
                .getFirst()
                .subtract(cam);
            double t = Math.min(
                1,
                age / Math.max(1, e.duration() - 3)
            );
            Vec3 tip = at.lerp(end, t);
            Vec3 dir = end.subtract(at)
                .normalize();
            if (layer == 2 || layer == 4) {
                double width = layer == 4
                    ? .15
                    : .045;
                line(
                    v,
                    m,
                    tip.subtract(dir.scale(2.4)),
                    tip,
                    width,
                    rgb,
                    alpha
                );
                line(
                    v,
                    m,
                    tip.subtract(dir.scale(.8)),
                    tip,
                    width * .6,
                    0xffffff,
                    alpha
                );
                // Two short barbs on either side of the tip, built from a vector perpendicular to
                // the flight direction.
                Vec3 side = FireGeometry.perpendicular(dir);
                line(
                    v,
                    m,
                    tip.subtract(dir.scale(.55))
                        .add(side.scale(.2)),
                    tip,
                    width * .7,
                    rgb,
                    alpha
                );
                line(
                    v,
                    m,
                    tip.subtract(dir.scale(.55))
                        .subtract(side.scale(.2)),
                    tip,
                    width * .7,
                    rgb,
                    alpha
                );
            }
            return;
        }
        // Phase 6 draws a small ground seal and a 1.4-high vertical line.
        if (e.phase() == 6) {
            if (layer < 2)
                seal(
                    v,
                    m,
                    at.add(0, .04, 0),
                    new Vec3(0, 1, 0),
                    .85,
                    -age * .018,
                    rgb,
                    alpha,
                    age,
                    layer
                );
            else if (layer == 2 || layer == 4)
                line(
                    v,
                    m,
                    at,
                    at.add(0, 1.4, 0),
                    layer == 4
                        ? .13
                        : .045,
                    0xffecc1,
                    alpha
                );
            return;
        }
        // The ring holds 3 + mastery / 2 lances, with integer division, so mastery 5 gives 5; they
        // circle at radius 2.3, 2.8 up, turning slowly with age.
        int count = 3 + e.mastery() / 2;
        for (int i = 0; i < count; i++) {
            double angle =
                Math.PI * 2 * i / count + age * .008;
            Vec3 base = at.add(
                Math.cos(angle) * 2.3,
                2.8 + Math.sin(age * .06 + i) * .14,
                Math.sin(angle) * 2.3
            );
            if (layer < 2)
                seal(
                    v,
                    m,
                    base.add(0, -.35, 0),
                    new Vec3(0, 1, 0),
                    .55,
                    age * .025,
                    rgb,
                    alpha,
                    age,
                    layer
                );
            else if (layer == 2 || layer == 4) {
                double width = layer == 4
                    ? .15
                    : .045;
                line(
                    v,
                    m,
                    base,
                    base.add(0, 1.1, 0),
                    width,
                    rgb,
                    alpha
                );
                line(
                    v,
                    m,
                    base.add(-.18, .65, 0),
                    base.add(0, 1.1, 0),
                    width * .7,
                    0xffffff,
                    alpha
                );
                line(
                    v,
                    m,
                    base.add(.18, .65, 0),
                    base.add(0, 1.1, 0),
                    width * .7,
                    0xffffff,
                    alpha
                );
            }
        }
    }

    /**
     * Seal layers only; the seal opens from 0.35 to 1.25 over about 25 ticks and shrinks by up to
     * 38% as ending reaches 1.
     */
    private static void phoenix(
        VertexConsumer v,
        Matrix4f m,
        SaintVisuals.Effect e,
        Vec3 at,
        double age,
        float alpha,
        int layer,
        double ending
    ) {
        if (layer >= 2) return;
        double open = SaintGeometry.smooth(age / 25);
        double radius = (.35 + .9 * open) * (1 - ending * .38);
        seal(
            v,
            m,
            at.add(0, .07 + layer * .025, 0),
            new Vec3(0, 1, 0),
            radius,
            age * (layer == 0 ? .007 : -.013),
            color(7),
            alpha *
                (layer == 0
                    ? .38f
                    : .29f),
            age,
            layer
        );
    }

    /**
     * Dome of four rows of 12 diamonds: row height h = r * (row + 0.3) / 4 and ring radius
     * sqrt(r^2 - h^2), floored at 0.1; r = 4, row 0 gives h 0.3 and a ring of about 3.99.
     */
    private static void mirror(
        VertexConsumer v,
        Matrix4f m,
        Vec3 at,
        double r,
        double age,
        double width,
        int rgb,
        float alpha
    ) {
        for (int row = 0; row < 4; row++) {
            double h = r * (row + .3) / 4;
            double ring = Math.sqrt(
                Math.max(.01, r * r - h * h)
            );
            int count = 12;
            for (int i = 0; i < count; i++) {
                double a =
                    i * Math.PI * 2 / count + row * .13;
                Vec3 center = at.add(
                    Math.cos(a) * ring,
                    h,
                    Math.sin(a) * ring
                );
                // Each diamond faces outward, its width along the ring's tangent, and flickers
                // between 18% and 66% of the given alpha.
                Vec3 right = new Vec3(-Math.sin(a), 0, Math.cos(a));
                diamond(
                    v,
                    m,
                    center,
                    right,
                    new Vec3(0, 1, 0),
                    r * .23,
                    width,
                    rgb,
                    alpha
                    * (.42f + .24f * (float) Math.sin(age * .08 + i))
                );
            }
        }
    }

    /**
     * Seven feathers per side, each a root-to-bend line and a thinner bend-to-tip line; outer
     * feathers reach further and lower, the bend bobs with age, and tips step back 0.08 per
     * feather.
     */
    static void wings(
        VertexConsumer v,
        Matrix4f m,
        Vec3 at,
        double size,
        double age,
        double width,
        float alpha
    ) {
        for (int side = -1; side <= 1; side += 2)
            for (int feather = 0; feather < 7; feather++) {
                double a = (feather + 1) / 7d;
                Vec3 root = at.add(side * .12 * size, 0, 0);
                Vec3 bend = at.add(
                    side * (.5 + a * .7) * size,
                    (.4 + Math.sin(age * (.055 + feather * .005) + feather * 1.7 + side * .6) * .045)
                        * size,
                    0
                );
                Vec3 tip = at.add(
                    side * (.7 + a * .95) * size,
                    (.6 - a * .8) * size,
                    .08 * feather
                );
                line(
                    v,
                    m,
                    root,
                    bend,
                    width,
                    0xffcf64,
                    alpha
                );
                line(
                    v,
                    m,
                    bend,
                    tip,
                    width * (1 - a * .6),
                    feather % 2 == 0
                        ? 0xff833e
                        : 0xfff2b1,
                    alpha
                );
            }
    }

    /**
     * Seal quad spanned by two perpendicular half-axes in the plane normal to the given vector,
     * rotated by spin and scaled by radius.
     */
    private static void seal(
        VertexConsumer v,
        Matrix4f m,
        Vec3 at,
        Vec3 normal,
        double radius,
        double spin,
        int rgb,
        float alpha,
        double age,
        int layer
    ) {
        Vec3 right = FireGeometry.perpendicular(normal);
        Vec3 up = normal.cross(right)
            .normalize();
        Vec3 a = right.scale(Math.cos(spin))
            .add(up.scale(Math.sin(spin)))
            .scale(radius);
        Vec3 b = up.scale(Math.cos(spin))
            .subtract(right.scale(Math.sin(spin)))
            .scale(radius);
        // Flat seals near the player's feet are drawn onto the ground.
        if (
            normal.y
                    > .99
                && at.add(
                    Minecraft.getInstance().gameRenderer
                        .getMainCamera()
                        .getPosition()
                ).y
                    < positionY()
                        + 2
        ) SaintGeometry.groundSeal(v, m, at, a, b, layer, rgb, alpha);
        else FireGeometry.quad(v, m, at, a, b, layer, 3, rgb, alpha);
    }

    /**
     * Player's feet height, or 0 when there is no player.
     */
    private static double positionY() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p == null
            ? 0
            : p.getY();
    }

    /**
     * Ring of count small diamonds around a normal, oriented along the ring's tangent, with a
     * short radial tick on every even one.
     */
    private static void glyphs(
        VertexConsumer v,
        Matrix4f m,
        Vec3 at,
        Vec3 normal,
        double r,
        double spin,
        int count,
        int rgb,
        float alpha,
        double width
    ) {
        Vec3 right = FireGeometry.perpendicular(normal);
        Vec3 up = normal.cross(right)
            .normalize();
        for (int i = 0; i < count; i++) {
            double a =
                i * Math.PI * 2 / count + spin;
            Vec3 radial = right.scale(Math.cos(a))
                .add(up.scale(Math.sin(a)));
            Vec3 tangent = right.scale(-Math.sin(a))
                .add(up.scale(Math.cos(a)));
            Vec3 center = at.add(radial.scale(r));
            diamond(
                v,
                m,
                center,
                tangent,
                radial,
                r * .045,
                width,
                rgb,
                alpha
            );
            if (i % 2 == 0)
                line(
                    v,
                    m,
                    center.subtract(
                        radial.scale(r * .07)
                    ),
                    center.add(radial.scale(r * .07)),
                    width,
                    0xfff2d7,
                    alpha * .85f
                );
        }
    }

    /**
     * Outline of a diamond with half-height r along up and half-width 0.65 * r along right.
     */
    private static void diamond(
        VertexConsumer v,
        Matrix4f m,
        Vec3 at,
        Vec3 right,
        Vec3 up,
        double r,
        double width,
        int rgb,
        float alpha
    ) {
        java.util.List<Vec3> points = java.util.List.of(
            at.add(up.scale(r)),
            at.add(right.scale(r * .65)),
            at.subtract(up.scale(r)),
            at.subtract(right.scale(r * .65))
        );
        for (int i = 0; i < 4; i++)
            line(
                v,
                m,
                points.get(i),
                points.get((i + 1) % 4),
                width,
                rgb,
                alpha
            );
    }

    /**
     * Polyline approximation of a circular arc in the plane normal to the given vector, with
     * segments equal steps from start to start + length.
     */
    private static void arc(
        VertexConsumer v,
        Matrix4f m,
        Vec3 at,
        Vec3 normal,
        double radius,
        double start,
        double length,
        double width,
        int rgb,
        float alpha,
        int segments
    ) {
        Vec3 right = FireGeometry.perpendicular(normal);
        Vec3 up = normal.cross(right)
            .normalize();
        for (int i = 0; i < segments; i++) {
            double a =
                start + length * i / segments;
            double b =
                start + length * (i + 1) / segments;
            // Full circles stay even; partial arcs taper at both ends.
            float envelope =
                length >= 6.2517693806436885
                    ? 1
                    : (float) Math.pow(
                        Math.sin(
                            Math.PI * (i + .5) / segments
                        ),
                        .7
                    );
            line(
                v,
                m,
                at.add(right.scale(Math.cos(a) * radius))
                    .add(up.scale(Math.sin(a) * radius)),
                at.add(right.scale(Math.cos(b) * radius))
                    .add(up.scale(Math.sin(b) * radius)),
                width,
                rgb,
                alpha * envelope
            );
        }
    }

    /**
     * Polyline rising to the given height over the given number of turns, its radius shrinking as
     * sqrt(1 - t^2) so it closes to a point at the top.
     */
    private static void spiral(
        VertexConsumer v,
        Matrix4f m,
        Vec3 at,
        double radius,
        double height,
        double spin,
        double turns,
        double width,
        int rgb,
        float alpha,
        int segments
    ) {
        Vec3 previous = null;
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            double a =
                spin + t * Math.PI * 2 * turns;
            double r = radius
                * Math.sqrt(Math.max(0, 1 - t * t));
            Vec3 p = at.add(
                Math.cos(a) * r,
                t * height,
                Math.sin(a) * r
            );
            if (previous != null)
                line(
                    v,
                    m,
                    previous,
                    p,
                    width
                        * (.7
                            + .3
                                * Math.sin(t * Math.PI)),
                    rgb,
                    alpha
                );
            previous = p;
        }
    }

    /**
     * Polyline from the top pole of a sphere to the bottom, winding one and a half times around
     * the vertical axis as it goes.
     */
    private static void sphereStream(
        VertexConsumer v,
        Matrix4f m,
        Vec3 at,
        double radius,
        double spin,
        double width,
        int rgb,
        float alpha,
        int segments
    ) {
        Vec3 previous = null;
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            double polar = t * Math.PI;
            double a =
                spin + t * Math.PI * 3;
            Vec3 p = at.add(
                Math.cos(a)
                    * Math.sin(polar)
                    * radius,
                Math.cos(polar)
                    * radius,
                Math.sin(a)
                    * Math.sin(polar)
                    * radius
            );
            if (previous != null)
                line(
                    v,
                    m,
                    previous,
                    p,
                    width,
                    rgb,
                    alpha * .8f
                );
            previous = p;
        }
    }

    /**
     * Jagged bolt from a to b: segment count is clamp(2 * length, 6, 40), with the length
     * truncated before doubling, so 10.7 blocks gives 20 segments.
     */
    private static void bolt(
        VertexConsumer v,
        Matrix4f m,
        Vec3 a,
        Vec3 b,
        double age,
        UUID id,
        double width,
        int rgb,
        float alpha
    ) {
        Vec3 d = b.subtract(a);
        Vec3 right =
            FireGeometry.perpendicular(d.normalize());
        Vec3 up = d.normalize()
            .cross(right);
        Vec3 last = a;
        int count = Math.max(
            6,
            Math.min(40, (int) d.length() * 2)
        );
        for (int i = 1; i <= count; i++) {
            double t = (double) i / count;
            // Sideways wobble peaks mid-bolt, grows with length up to 1 block, and is zero at the
            // last point so the bolt ends exactly on b.
            double wobble = i == count
                ? 0
                : Math.sin(t * Math.PI)
                    * Math.min(1, d.length() * .035);
            // The jag offsets are re-seeded every two ticks from the id, so the bolt flickers at
            // that rate while staying identical for every viewer of the same effect.
            double seed =
                hash(id, i + (int) (age / 2) * 57)
                    * Math.PI * 2;
            Vec3 next = a.lerp(b, t)
                .add(
                    right.scale(
                        Math.sin(seed)
                            * wobble
                    )
                )
                .add(
                    up.scale(Math.cos(seed) * wobble)
                );
            line(v, m, last, next, width, rgb, alpha);
            line(
                v,
                m,
                last,
                next,
                width * .3,
                0xffffff,
                alpha
            );
            // Every fifth joint adds a short side spur.
            if (i % 5 == 0)
                line(
                    v,
                    m,
                    next,
                    next.add(right.scale(wobble * 1.8))
                        .add(up.scale(wobble)),
                    width * .4,
                    rgb,
                    alpha * .55f
                );
            last = next;
        }
    }

    // SplitMix64-style mix of the id and index, mapped to [0, 1).
    private static double hash(UUID id, int i) {
        // The top 53 bits of the mixed value times 2^-53 give a double in [0, 1); the same id and
        // index always give the same result.
        long x =
            id.getLeastSignificantBits()
                + i
                    * 0x9E3779B97F4A7C15L;
        x = (x ^ (x >>> 30)) * 0xbf58476d1ce4e5b9L;
        x = (x ^ (x >>> 27)) * 0x94d049bb133111ebL;
        return ((x ^ (x >>> 31)) >>> 11) * 1.1102230246251565e-16;
    }

    /**
     * Draws a constant-width streak and fades it near the camera: alpha is scaled by half the
     * distance of the nearer end, clamped to [0.04, 1], so an end 1 block away halves it.
     */
    private static void line(
        VertexConsumer v,
        Matrix4f m,
        Vec3 from,
        Vec3 to,
        double width,
        int rgb,
        float alpha
    ) {
        FireGeometry.streak(
            v,
            m,
            from,
            to,
            width,
            width,
            rgb,
            (float) (alpha
                * Math.clamp(
                    Math.min(from.length(), to.length())
                        / 2,
                    .04,
                    1
                )),
            rgb,
            (float) (alpha
                * Math.clamp(
                    Math.min(from.length(), to.length())
                        / 2,
                    .04,
                    1
                ))
        );
    }

    /**
     * Base color per effect kind; kinds without a case share the default.
     */
    public static int color(int kind) {
        return switch (kind) {
            case 1,
                6 -> 0x78baff;
            case 2 -> 0x9eeadc;
            case 3 -> 0x48b4ff;
            case 4 -> 0xc794ff;
            case 5,
                0 -> 0xffd780;
            case 7 -> 0xffa441;
            default -> 0xc8ceff;
        };
    }

    /**
     * Separate color table keyed by kind; kinds without a case get the default.
     */
    public static int landmarkColor(int kind) {
        return switch (kind) {
            case 1 -> 0x80ffac;
            case 2 -> 0xff6b32;
            case 3 -> 0xffd764;
            case 4 -> 0xff6dcb;
            case 5 -> 0x71e7ff;
            case 6 -> 0xac8efa;
            default -> 0x9faabc;
        };
    }

    /**
     * Material for each layer index used by the layered pass in draw, in the same order.
     */
    private static final java.util.List<RenderType> MATERIALS =
        java.util.List.of(
            RebirthGeometry.material("beaming_sky_seals"),
            RebirthGeometry.glow("beaming_sky_seals"),
            RebirthGeometry.glow("light_orb"),
            FireGeometry.Materials.PLASMA,
            FireGeometry.Materials.GLOW
        );

    /**
     * Counts for debugging: live effects, frames drawn last render, photon count and current
     * corridors.
     */
    public static Map<String, Object> debug() {
        return Map.of(
            "effects",
            LIVE.size(),
            "drawn",
            drawn,
            "photon",
            SaintPhoton.count(),
            "corridors",
            PHASES.size()
        );
    }
}
