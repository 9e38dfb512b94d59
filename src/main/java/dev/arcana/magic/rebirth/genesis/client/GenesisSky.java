package dev.arcana.magic.rebirth.genesis.client;

import dev.arcana.magic.rebirth.genesis.GenesisBalance;
import dev.arcana.magic.rebirth.genesis.GenesisVisuals;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.util.Guard;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Client half of a working Genesis.
 *
 * <p>Folds the word updates into a client-side shadow of the live blasts, and from that drives
 * the sky darkening, the sky flash, the horizon band mode, the bearing toward the nearest blast
 * and the distant sounds.
 *
 * <p>All of it is gated on the client-only {@value #EFFECTS} switch, and all of it is bounded:
 * the shadow holds at most {@value #MAX_WORDS} words and forgets one {@value #TTL} ticks after its
 * last update, whether or not a retraction ever arrives.
 */
public final class GenesisSky {

    public static final String EFFECTS = "Genesis (effects)";

    /** Most words held at once; the oldest is dropped first. */
    private static final int MAX_WORDS = 4;
    /** Forget a word this many ticks after its last update. */
    private static final int TTL = 100;
    /** Ticks a retracting word is kept, and the length of the fade after the peak. */
    private static final int CLOSE_TICKS = 40;

    /** Largest change of the folded darkness per tick. */
    private static final float DUSK_STEP = 1.0F / 25.0F;

    private static final double DUSK_LIFT = 40.0;

    /** Minimum ticks between two far swells for the same word. */
    private static final int FAR_INTERVAL = 120;
    private static final int FAR_SILENCE = 8;

    /** Minimum ticks between two sky flashes. */
    private static final int FLASH_GAP = 3;
    private static final int FLASH_TICKS = 6;

    /** Metres from the listener, along the bearing, at which the far sounds are played. */
    private static final double EAR = 5.0;

    /** One blast as the client folds and renders it. */
    static final class Spoken {
        GenesisVisuals.Word value;
        long received;
        long lastSwell = -1L;
        boolean opened;
        boolean flashed;
        boolean hushed;

        Spoken(GenesisVisuals.Word value, long now) {
            this.value = value;
            this.received = now;
        }

        /** Ticks since the blast opened — the server's elapsed count plus the client ticks since
         *  the last update, so a late join does not start the envelope over. */
        double age(double now) {
            // Both clocks count ticks, so a word received with elapsed 50 and read 10 client ticks
            // later has age 60.
            return value.elapsed() + now - received;
        }
    }

    /**
     * Insertion order is kept so the first key is always the oldest word, which is what eviction
     * and the diagnostics rely on.
     */
    private static final Map<UUID, Spoken> WORDS = new LinkedHashMap<>();
    private static ClientLevel level;
    private static long ticks;
    private static long lastFlash = -100L;
    private static long flashAt = -1000L;
    private static float duskNow;
    private static float duskBefore;

    private GenesisSky() {}

    /** Darkening in {@code [0,1]} for the current frame, interpolated across ticks so the turn is
     *  not stepped. Zero whenever the switch is off. */
    public static float dusk(float partial) {
        if (Guard.off(EFFECTS)) {
            duskNow = 0.0F;
            duskBefore = 0.0F;
            return 0.0F;
        }
        // Once both dusk samples have settled at zero the level check is skipped.
        if (duskNow <= 0.0F && duskBefore <= 0.0F) {
            return 0.0F;
        }
        // State folded against a level that is no longer the current one is not used.
        if (level == null || level != Minecraft.getInstance().level) {
            return 0.0F;
        }
        // Dusk is clamped in case a caller passes a partial tick outside [0,1].
        return Mth.lerp(Math.clamp(partial, 0.0F, 1.0F), duskBefore, duskNow);
    }

    /** Sky brightening for the current frame — zero whenever the switch is off. */
    public static float flash(float partial) {
        if (Guard.off(EFFECTS) || flashAt < 0L) {
            return 0.0F;
        }
        // Age counts in ticks since the flash plus the frame fraction. With FLASH_TICKS 6, an age
        // of 3 gives 0.5 and an age of 6 or more gives 0.
        float age = (ticks - flashAt) + Math.clamp(partial, 0.0F, 1.0F);
        return Math.clamp(1.0F - age / (float) FLASH_TICKS, 0.0F, 1.0F);
    }

    /** Band mode 0/1/2 — in, near, beyond — the lowest over all live words. Defaults to
     *  {@code beyond} when the switch is off or there is nothing to be inside. */
    public static int band(Vec3 camera) {
        if (Guard.off(EFFECTS) || camera == null) {
            return 2;
        }
        int mode = 2;
        for (Spoken spoken : WORDS.values()) {
            GenesisVisuals.Word word = spoken.value;
            // horizontal returns a squared distance, so it is rooted here before being compared
            // with block distances.
            double dist = Math.sqrt(horizontal(camera, word.center()));
            // Inside the word's current radius plus a margin is "in", within 1024 blocks is
            // "near", past that is "beyond".
            double inner = GenesisBalance.radius(word.level(), word.aeon()) + 128.0;
            // The lowest mode wins, so being inside any one word outranks being near or beyond the
            // others.
            mode = Math.min(mode, dist <= inner ? 0 : dist <= 1024.0 ? 1 : 2);
        }
        return mode;
    }

    /** Bearing toward the nearest live blast in {@code atan2} form;
     *  {@link Double#NaN} when there is nothing to point at. */
    public static double bearing() {
        var player = Minecraft.getInstance().player;
        if (level == null || player == null || WORDS.isEmpty()) {
            return Double.NaN;
        }
        Vec3 eye = player.position();
        Vec3 best = null;
        double bestDist = Double.MAX_VALUE;
        for (Spoken spoken : WORDS.values()) {
            // Squared distances are compared directly, since the nearest blast is the same with or
            // without the root.
            double dist = horizontal(eye, spoken.value.center());
            if (dist < bestDist) {
                bestDist = dist;
                best = spoken.value.center();
            }
        }
        // In the atan2 result, z is the first argument and x the second.
        return best == null ? Double.NaN : Math.atan2(best.z - eye.z, best.x - eye.x);
    }

    // ---------------------------------------------------------------------------------------
    // Feeding
    // ---------------------------------------------------------------------------------------

    static void word(GenesisVisuals.Word value) {
        // This runs before the dimension test so that a level change wipes the old words first.
        currentLevel();
        if (level == null || !level.dimension().location().equals(value.dimension())) {
            return;
        }
        Spoken existing = WORDS.get(value.instance());
        if (existing != null) {
            // Updates with an equal server tick are accepted, so a repeated update only refreshes
            // the received time.
            if (value.serverTick() < existing.value.serverTick()) {
                return; // an older update must not undo a newer one
            }
            existing.value = value;
            // Resetting received restarts the TTL and re-anchors age to the new elapsed count.
            existing.received = ticks;
            return;
        }
        // A finished word is only refused when it is new. A known word still takes its stage-3
        // update, so it can fade out over CLOSE_TICKS.
        if (value.stage() >= 3) {
            return; // already finished
        }
        // The oldest entries are evicted until there is room, so the map never holds more than
        // MAX_WORDS.
        while (WORDS.size() >= MAX_WORDS) {
            Iterator<UUID> it = WORDS.keySet().iterator();
            it.next();
            it.remove();
        }
        WORDS.put(value.instance(), new Spoken(value, ticks));
    }

    static void tick() {
        currentLevel();
        if (level == null) {
            return;
        }
        // Expiry is run before folding, so a word past its TTL adds nothing to this tick.
        ticks++;
        WORDS.values().removeIf(GenesisSky::finished);

        float target = 0.0F;
        for (Spoken spoken : WORDS.values()) {
            target = Math.max(target, envelope(spoken, ticks));
            flash(spoken);
            sounds(spoken);
        }
        // The previous value is kept so dusk(partial) can interpolate between the last two ticks.
        duskBefore = duskNow;
        // The folded darkness is capped at 0.85 and moves at most DUSK_STEP per tick, so a full
        // rise takes about 21 ticks.
        duskNow = approach(duskNow, target * 0.85F);
    }

    private static boolean finished(Spoken spoken) {
        // A word whose final update never reaches this client is forgotten on its own schedule,
        // so a lost close cannot leave it live forever.
        return ticks - spoken.received > TTL
                || (spoken.value.stage() >= 3
                        && ticks - spoken.received > CLOSE_TICKS);
    }

    /**
     * The result steps toward the target without overshooting it.
     */
    private static float approach(float from, float to) {
        if (from < to) {
            return Math.min(to, from + DUSK_STEP);
        }
        return Math.max(to, from - DUSK_STEP);
    }

    /** Darkness of one blast on the client timeline — rising linearly over the first 160 ticks,
     *  then falling over {@link #CLOSE_TICKS} once the stage has moved on. */
    static float envelope(Spoken spoken, double clock) {
        double age = spoken.age(clock);
        return switch (spoken.value.stage()) {
            // In stage 0 the darkness rises linearly, for example an age of 80 gives 0.5 and an
            // age of 160 gives 1.
            case 0 -> (float) Math.clamp(age / 160.0, 0.0, 1.0);
            case 1, 2, 3 ->
                    (float) Math.clamp(1.0 - (age - 160.0) / CLOSE_TICKS, 0.0, 1.0);
            default -> 0.0F;
        };
    }

    /** Whiteout of one blast at {@code clock} — a brief spike after the peak, zero before the
     *  peak and a few dozen ticks after it. Independent of {@link #dusk}. */
    static float white(Spoken spoken, double clock) {
        int stage = spoken.value.stage();
        if (stage < 1 || stage > 3) {
            return 0.0F;
        }
        double age = spoken.age(clock) - 160.0;
        if (age < 0.0) {
            return 0.0F;
        }
        // The spike is a triangle peaking at age 6 past 160, reaching zero 26 ticks either side.
        // Before the peak it is already cut off at zero.
        return (float) Math.clamp(1.0 - Math.abs(age - 6.0) / 26.0, 0.0, 1.0);
    }

    // ---------------------------------------------------------------------------------------
    // Flashes — vanilla's sky flash
    // ---------------------------------------------------------------------------------------

    private static void flash(Spoken spoken) {
        if (spoken.flashed || spoken.value.stage() != 2) {
            return;
        }
        // The word is marked as flashed even when the flash is throttled or hidden, so each word
        // asks for a flash only once.
        spoken.flashed = true;
        // flashAt is set before the gap check, so the client-side flash curve restarts even when
        // the vanilla sky flash is skipped.
        flashAt = ticks;
        // With a gap of 3, words that reach stage 2 in the same or nearby ticks cause a single
        // vanilla flash.
        if (ticks - lastFlash < FLASH_GAP) {
            return;
        }
        lastFlash = ticks;
        // The player's "hide lightning flash" setting is respected.
        if (Boolean.TRUE.equals(Minecraft.getInstance().options.hideLightningFlash().get())) {
            return;
        }
        level.setSkyFlashTime(2);
    }

    // ---------------------------------------------------------------------------------------
    // Sounds, recomposed on the client from the stage alone
    // ---------------------------------------------------------------------------------------

    private static void sounds(Spoken spoken) {
        GenesisVisuals.Word word = spoken.value;
        // One accent, at the onset.
        if (!spoken.opened && word.stage() == 0) {
            spoken.opened = true;
            far(word.center(), "genesis_word", 1.6F, 1.0F);
        }
        // The far swell: during stage 1 until shortly before the peak, at most every
        // FAR_INTERVAL ticks.
        if (word.stage() == 1 && spoken.age(ticks) < 152.0) {
            // The first swell plays right away, and each later one waits at least FAR_INTERVAL
            // ticks.
            if (spoken.lastSwell < 0L || ticks - spoken.lastSwell >= FAR_INTERVAL) {
                spoken.lastSwell = ticks;
                far(word.center(), "genesis_far", 1.2F, 1.0F);
            }
            return;
        }
        // Otherwise stop a swell that may still be playing.
        hush(spoken);
    }

    private static void hush(Spoken spoken) {
        // A word that never swelled has nothing to stop, and one that is already hushed is not
        // stopped again.
        if (spoken.hushed || spoken.lastSwell < 0L) {
            return;
        }
        spoken.hushed = true;
        var sound = MagicSounds.sound("genesis_far");
        if (sound != null) {
            // This stops every genesis_far sound in the weather channel, not only this word's
            // sound.
            Minecraft.getInstance().getSoundManager().stop(sound.getLocation(), SoundSource.WEATHER);
        }
    }

    /** A sound from toward the source without sitting at its coordinates: played
     *  {@link #EAR} metres off the listener along the bearing, quieter with distance. */
    private static void far(Vec3 source, String id, float base, float pitch) {
        var mc = Minecraft.getInstance();
        var sound = MagicSounds.sound(id);
        if (level == null || mc.player == null || sound == null) {
            return;
        }
        Vec3 ear = mc.gameRenderer.getMainCamera().getPosition();
        double dist = Math.sqrt(horizontal(ear, source));
        // Volume falls linearly with distance out to 1024 blocks, never below 35% of the base.
        float near = 0.35F;
        // The volume ranges from 35% of the base at 1024 blocks or more up to 100% of the base at
        // zero distance. For example, 512 blocks gives 0.675 of the base.
        float volume = (float) (base * (near + 0.65F
                * Math.clamp(1.0 - dist / 1024.0, 0.0, 1.0)));
        if (volume <= 0.0F) {
            return;
        }
        Vec3 toward = source.subtract(ear);
        // When the source sits at the listener there is no direction to normalize, so the sound is
        // placed 2 m straight up instead.
        if (toward.lengthSqr() < 1.0E-6) {
            toward = new Vec3(0.0, 2.0, 0.0);
        } else {
            toward = toward.normalize().scale(EAR);
        }
        Vec3 at = ear.add(toward);
        level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.WEATHER, volume, pitch, false);
    }

    // ---------------------------------------------------------------------------------------
    // Housekeeping
    // ---------------------------------------------------------------------------------------

    static Collection<Spoken> spoken() {
        return WORDS.values();
    }

    static long ticks() {
        return ticks;
    }

    private static void currentLevel() {
        ClientLevel now = Minecraft.getInstance().level;
        if (now != level) {
            // A new level, or no level at all, drops every word and resets the tick clock before
            // any new state is folded.
            clear();
            level = now;
        }
    }

    static void clear() {
        WORDS.clear();
        level = null;
        ticks = 0L;
        lastFlash = -100L;
        flashAt = -1000L;
        duskNow = 0.0F;
        duskBefore = 0.0F;
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.x - b.x;
        double dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    /** Diagnostics — never consulted by the renderer or the audio. */
    public static Map<String, Object> debug() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("words", WORDS.size());
        map.put("dusk", duskNow);
        map.put("off", Guard.off(EFFECTS));
        Spoken first = WORDS.values().stream().findFirst().orElse(null);
        if (first != null) {
            map.put("stage", first.value.stage());
            map.put("elapsed", first.value.elapsed());
            map.put("total", first.value.total());
            map.put("aeon", first.value.aeon());
            map.put("level", first.value.level());
            map.put("envelope", envelope(first, ticks));
            var player = Minecraft.getInstance().player;
            if (player != null) {
                map.put("distance", Math.sqrt(horizontal(player.position(), first.value.center())));
            }
        }
        return map;
    }
}
