package dev.arcana.magic.rebirth.genesis.client;

import dev.arcana.magic.rebirth.client.RebirthGeometry;
import dev.arcana.magic.rebirth.genesis.GenesisVisuals;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Client mirror of the Genesis dawn fields: a ring and sigil on the ground at
 * each field and a light column rising from it. Receives field snapshots and
 * fades from the server, advances them on a local clock and draws them.
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class GenesisDawnClient {

    private static final class FieldState {
        GenesisVisuals.Field value;
        /** Client tick this snapshot arrived. */
        long received;
        /** Client tick fading began, or {@code -1} while open. */
        long closing = -1;
        /** Client tick of the last ambience sound. */
        long ambience = Long.MIN_VALUE;

        FieldState(GenesisVisuals.Field value, long now) {
            this.value = value; this.received = now;
        }

        /** Field-local clock: elapsed age plus time since the last snapshot,
         *  so the opening keeps easing smoothly between snapshots. */
        double age(double now) {
            return value.elapsed() + (now - received);
        }

        /** Ticks of life remaining. */
        double left(double now) {
            return value.total() - age(now);
        }
    }

    /** Column half-width: a share of the radius, or an angular width at
     *  distance, whichever is larger. */
    private static final double COLUMN_ANGLE = 0.006;
    private static final double COLUMN_SHARE = 0.07;
    /** Most fields drawn per frame, nearest first. */
    private static final int DRAWN = 4;
    /** Ticks spent opening, and fading out after a fade message. */
    private static final int OPEN_TICKS = 40;
    private static final int CLOSE_TICKS = 30;
    /** Ticks without an update before a field is dropped. */
    private static final int TTL = 200;
    private static final int AMBIENCE_TICKS = 80;
    private static final double AMBIENCE_MARGIN = 32;
    private static final double DECAL_RANGE = 192;
    private static final double MOTE_RANGE = 64;
    private static final int MOTES_MIN = 14;
    private static final int MOTES_MAX = 56;
    /** Warmth reaches this far past a field's edge and fades over this span. */
    private static final double WARM_EDGE = 6.0;
    private static final double WARM_RISE = 10.0;

    /** Guard feature key for the Genesis effects. */
    static final String EFFECTS = "Genesis (effects)";

    private static final Map<UUID, FieldState> FIELDS = new LinkedHashMap<>();
    private static ClientLevel level;
    private static long ticks;
    private static int columns;

    private GenesisDawnClient() {}

    /** Drops all fields on disconnect. */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        FIELDS.clear();
        level = null;
        ticks = 0;
        columns = 0;
    }

    /** Resets when the client level changes. */
    private static void currentLevel() {
        ClientLevel now = Minecraft.getInstance().level;
        if (now != level) {
            clear();
            level = now;
        }
    }

    private static boolean here(ResourceLocation dimension) {
        return level != null && level.dimension().location().equals(dimension);
    }

    static boolean idle() { return FIELDS.isEmpty(); }

    static void field(GenesisVisuals.Field value) {
        currentLevel();
        if (!here(value.dimension())) return;
        FieldState existing = FIELDS.get(value.field());
        if (existing != null) {
            // Only a snapshot at least as new as the held one replaces it,
            // and a closing field keeps fading.
            if (existing.closing < 0 && value.serverTick() >= existing.value.serverTick()) {
                // The client tick is stored so age() counts from this snapshot's arrival; a stale
                // snapshot with an older server tick is ignored.
                existing.value = value; existing.received = ticks;
            }
            return;
        }
        // Cap the number of fields, dropping the oldest first.
        while (FIELDS.size() >= 6) {
            Iterator<UUID> it = FIELDS.keySet().iterator();
            it.next(); it.remove();
        }
        // The field's local clock starts at the current client tick, so age() begins at the
        // snapshot's elapsed value.
        FIELDS.put(value.field(), new FieldState(value, ticks));
    }

    static void fade(GenesisVisuals.Fade value) {
        currentLevel();
        if (!here(value.dimension())) return;
        FieldState state = FIELDS.get(value.field());
        // A second fade message is ignored so the fade-out never restarts.
        if (state != null && state.closing < 0) state.closing = ticks;
    }

    static void tick() {
        currentLevel();
        // While paused the local clock stops, so fields neither age nor expire and ambience does
        // not repeat.
        if (level == null || Minecraft.getInstance().isPaused()) return;
        ticks++;
        for (Iterator<FieldState> it = FIELDS.values().iterator(); it.hasNext(); ) {
            FieldState state = it.next();
            // A closing field fades on the local clock; an open one ends
            // when its lifetime runs out.
            boolean ended = state.closing >= 0
                ? ticks - state.closing > CLOSE_TICKS
                : state.left(ticks) <= 0;
            // A field with no update for too long is dropped.
            boolean lost = ticks - state.received > TTL;
            // A field that ends and is also lost still rings, since ended takes priority.
            if (ended || lost) {
                // Only a field that ended rings the closing sound; a lost
                // one goes silently.
                if (ended) bell(state);
                it.remove();
            }
        }
        // Keeps the debug column count from showing a stale value once nothing is left to draw.
        if (FIELDS.isEmpty()) columns = 0;
        ambience();
    }

    /** Periodic ambient sound for fields near the camera. */
    private static void ambience() {
        Minecraft mc = Minecraft.getInstance();
        if (level == null || mc.player == null) return;
        Vec3 ear = camera();
        for (FieldState state : FIELDS.values()) {
            // The sentinel Long.MIN_VALUE marks a field that has not sounded yet, so a new field
            // sounds on its first tick in range.
            if (state.ambience != Long.MIN_VALUE && ticks - state.ambience < AMBIENCE_TICKS) continue;
            double range = state.value.radius() + AMBIENCE_MARGIN;
            // Compares squared horizontal distance with the squared range, so height is ignored;
            // for example a radius of 20 gives a range of 52 blocks.
            if (horizontal(ear, state.value.center()) > range * range) continue;
            state.ambience = ticks;
            localSound(state.value.center(), "genesis_dawn",
                // Quiet ambience, scaled by the field's visibility.
                (float) (0.25 * alpha(state, ticks)), 1f, SoundSource.AMBIENT);
        }
    }

    /** Closing sound, only within range of the field. */
    private static void bell(FieldState state) {
        double range = state.value.radius() + 128;
        if (horizontal(camera(), state.value.center()) > range * range) return;
        localSound(state.value.center(), "genesis_dawn_close", 0.8f, 1f,
            SoundSource.PLAYERS);
    }

    /** Plays the sound a few blocks from the camera in the direction of the
     *  source, so distant fields stay audible. */
    private static void localSound(
        Vec3 source, String name, float volume, float pitch, SoundSource channel
    ) {
        if (level == null || volume <= 0) return;
        Vec3 ear = camera();
        Vec3 direction = source.subtract(ear);
        // A source at the camera itself has no direction to normalise, so the sound is placed two
        // blocks above instead.
        Vec3 at = ear.add(direction.lengthSqr() < 1.0e-6
            ? new Vec3(0, 2, 0)
            : direction.normalize().scale(5));
        level.playLocalSound(at.x, at.y, at.z, MagicSounds.sound(name),
            channel, volume, pitch, false);
    }

    // ---- rendering ----------------------------------------------------

    /** Growth of the ring: eases out over the opening, shrinks near the end
     *  of life and while closing. */
    private static double reach(FieldState state, double now) {
        // With OPEN_TICKS of 40, a field at age 20 sits at the ease-out of 0.5.
        double open = RebirthGeometry.easeOut(state.age(now) / OPEN_TICKS);
        // A decaying field contracts to its core.
        double close = RebirthGeometry.smooth(state.left(now) / TTL);
        return Math.min(open, close) * out(state, now);
    }

    /** Visibility: fades in over the first ticks, out near the end of life
     *  and while closing. */
    private static double alpha(FieldState state, double now) {
        // Fades in over 24 ticks, faster than the 40-tick ring opening, so the sigil is visible
        // before it has fully grown.
        double open = Math.clamp(state.age(now) / 24.0, 0, 1);
        double end = RebirthGeometry.smooth(state.left(now) / TTL);
        return open * end * out(state, now);
    }

    private static double out(FieldState state, double now) {
        // Linear from 1 to 0 over CLOSE_TICKS after fading starts; for example 15 ticks into
        // closing gives 0.5.
        return state.closing < 0 ? 1
            : Math.clamp(1 - (now - state.closing) / CLOSE_TICKS, 0, 1);
    }

    /**
     * Warmth from the fields around the camera: strongest inside a field's
     * radius, falling off a few blocks past its edge and with the height
     * above or below its center. Opening and closing fields warm with their
     * visibility.
     */
    public static float warm(Vec3 camera) {
        if (camera == null || FIELDS.isEmpty()
            || Guard.off(EFFECTS)) return 0;
        float strength = 0;
        for (FieldState state : FIELDS.values()) {
            Vec3 center = state.value.center();
            double radius = state.value.radius();
            double belt = 1 - RebirthGeometry.smooth(
                (Math.sqrt(horizontal(camera, center)) - radius + WARM_EDGE) / WARM_RISE);
            if (belt <= 0) continue;
            double height = 1 - RebirthGeometry.smooth(
                (Math.abs(camera.y - center.y) - radius * 0.5) / 48);
            if (height <= 0) continue;
            // Overlapping fields do not add up; the strongest one wins, capped at 0.12.
            strength = Math.max(strength, (float)
                (0.12f * belt * height * alpha(state, ticks)));
        }
        return strength;
    }

    /**
     * Draws the nearest fields: the ground sigil and ring, rising motes when
     * close, and a light column for each.
     */
    static void draw(
        MultiBufferSource.BufferSource buffers, Matrix4f matrix, Quaternionf billboard,
        Vec3 camera, float partial
    ) {
        // Reset on every frame so the debug count only reflects the last draw.
        columns = 0;
        if (FIELDS.isEmpty() || level == null) return;
        double now = ticks + partial;
        ArrayList<FieldState> drawn = new ArrayList<>(FIELDS.values());
        // Only the nearest fields are drawn.
        if (drawn.size() > DRAWN) {
            drawn.sort(Comparator.comparingDouble(
                state -> horizontal(camera, state.value.center())));
            // Sorting happens only when more than DRAWN fields exist; otherwise map order is kept.
            drawn.subList(DRAWN, drawn.size()).clear();
        }
        double top = level.getMaxBuildHeight();
        for (FieldState state : drawn) {
            float alpha = (float) alpha(state, now);
            if (alpha <= 0.004f) continue;
            double reach = reach(state, now);
            double radius = state.value.radius();
            Vec3 center = state.value.center();
            double distance = Math.sqrt(horizontal(camera, center));
            Vec3 at = center.subtract(camera);
            // Ground decoration only within range.
            if (distance < radius + DECAL_RANGE) {
                // Lifted slightly above the ground to avoid z-fighting with the block surface.
                GenesisGeometry.field(buffers, matrix, at.x, at.y + 0.12, at.z,
                    radius, reach, now * 0.003, alpha * 0.85f);
                if (distance < radius + MOTE_RANGE) {
                    // Motes only for nearby fields; more for larger fields.
                    int count = MOTES_MIN + (int) ((MOTES_MAX - MOTES_MIN)
                        * Math.clamp(radius / 128, 0, 1));
                    GenesisGeometry.motes(buffers, matrix, billboard,
                        at.x, at.y, at.z, radius * reach, count, now,
                        state.value.field().getMostSignificantBits()
                            ^ state.value.field().getLeastSignificantBits(),
                        alpha * 0.8f);
                }
            }
            // Distant columns are pulled in to the far plane so they are
            // not clipped away.
            double pull = distance <= 0.001
                ? 1 : Math.min(1, farPlane() / distance);
            // The width keeps a minimum angular size at distance.
            double width = Math.max(radius * COLUMN_SHARE,
                distance * COLUMN_ANGLE) * reach * pull;
            if (width <= 0) continue;
            float lit = Math.min(1, alpha * 0.9f
                * (1 + GenesisSky.dusk(1) * 0.4f));
            GenesisGeometry.column(buffers, matrix, billboard,
                at.x * pull, at.z * pull, at.y * pull,
                (top - camera.y) * pull, width,
                (float) frac(now * 0.0022), lit);
            columns++;
        }
    }

    private static double farPlane() {
        int chunks = Minecraft.getInstance().options.getEffectiveRenderDistance();
        // Three times the render distance in blocks, held between 96 and 900; for example 12
        // chunks gives 576.
        return Math.min(900, Math.max(96, chunks * 16 * 3.0));
    }

    private static Vec3 camera() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    /** Debug snapshot: counts, the warmth on the camera and details of the
     *  nearest field. */
    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("fields", FIELDS.size());
        map.put("columns", columns);
        if (level == null) return map;
        Vec3 camera = camera();
        map.put("warm", warm(camera));
        FieldState nearest = FIELDS.values().stream()
            .min(Comparator.comparingDouble(state
                -> horizontal(camera, state.value.center())))
            .orElse(null);
        if (nearest != null) {
            LinkedHashMap<String, Object> dawn = new LinkedHashMap<>();
            dawn.put("id", nearest.value.field().toString());
            dawn.put("radius", nearest.value.radius());
            // Ticks remaining.
            dawn.put("left", (int) Math.max(0, nearest.left(ticks)));
            dawn.put("total", nearest.value.total());
            dawn.put("aeon", nearest.value.aeon());
            dawn.put("level", nearest.value.level());
            dawn.put("reach", reach(nearest, ticks));
            dawn.put("alpha", alpha(nearest, ticks));
            dawn.put("distance", Math.sqrt(horizontal(camera,
                nearest.value.center())));
            dawn.put("closing", nearest.closing >= 0);
            map.put("dawn", dawn);
        }
        return map;
    }

    private static double frac(double v) { return v - Math.floor(v); }
}
