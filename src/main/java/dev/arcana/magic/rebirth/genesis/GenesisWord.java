package dev.arcana.magic.rebirth.genesis;

import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Server side of the Genesis word: keeps the one live speaking per caster, publishes every stage to
 * {@link GenesisVisuals} and tells the other players in the world from which direction the word was heard.
 */
@EventBusSubscriber(modid = "arcana")
public final class GenesisWord {

    public static final String FEATURE = "Genesis (word)";

    /** What {@link #advance} and {@link #close} need to know about a live speaking. */
    private record Spoken(UUID instance, UUID caster, Vec3 center, int stage, int elapsed, int total, int aeon, int level,
                          long at) {}

    /** The one live word per caster. */
    private static final Map<UUID, Spoken> LIVE = new LinkedHashMap<>();

    private GenesisWord() {
    }

    /**
     * The word taking form: replaces the caster's previous word, publishes the charging stage and tells every other
     * player in the world which way it was heard.
     */
    public static void speak(UUID instance, ServerPlayer caster, Vec3 center, int aeon, int level) {
        // Guard.always is used for the start and end of a word, while the throttled progress
        // update in advance goes through Guard.run.
        Guard.always(FEATURE, caster, () -> {
            var world = caster.serverLevel();
            // Handover must run before publish: publish overwrites the caster's entry, and after
            // that the displaced word's instance could no longer be closed.
            handover(world, caster.getUUID(), instance);
            // The charging stage opens with elapsed 0 of a total of 160 ticks, the same 160 the
            // client uses as the charge length.
            publish(world, instance, caster.getUUID(), center, 0, 0, 160, aeon, level);
            // The world hears it too — but the sky can only point.
            for (var listener : world.players()) {
                // The caster gets no notice; every other player in the same level does, at any
                // distance.
                if (listener == caster)
                    continue;
                var where = bearingText(listener.position(), center);
                // When bearingText is null (over 2048 blocks away, under one block away, or either
                // point null), the notice has no direction.
                MagicServer.notice(listener, "INFO", where == null ? ArcanaText.tr("arcana.genesis.word.heard")
                        : ArcanaText.tr("arcana.genesis.word.heard_from", where));
            }
        });
    }

    /** A progress update; an unchanged stage is republished at most once every 20 ticks. */
    public static void advance(UUID instance, ServerPlayer caster, Vec3 center, int stage, int elapsed, int total,
                               int aeon, int level) {
        Guard.run(FEATURE, caster, () -> {
            var world = caster.serverLevel();
            handover(world, caster.getUUID(), instance);
            // This reads the caster's entry after handover, so it is either this same instance or
            // absent.
            var live = LIVE.get(caster.getUUID());
            // This throttles by stage and game time: a repeated stage within 20 ticks of the last
            // publish is dropped, so its elapsed value is not sent either. A new stage always goes
            // through.
            if (live != null && live.stage() == stage && world.getGameTime() - live.at() < 20L)
                return;
            publish(world, instance, caster.getUUID(), center, stage, elapsed, total, aeon, level);
        });
    }

    /** The word has landed: publishes the bloom, tells everyone in the world and clears the weather. */
    public static void bloomed(UUID instance, ServerLevel level, Vec3 center, int dawnTicks) {
        Guard.always(FEATURE, () -> {
            var spoken = find(instance);
            // An instance that is no longer live still blooms, with aeon and level at 0 and the
            // instance id standing in for the caster id.
            int aeon = spoken == null ? 0 : spoken.aeon(), param = spoken == null ? 0 : spoken.level();
            UUID caster = spoken == null ? instance : spoken.caster();
            // Stage 2 is not 4, so publish stores this word as live again, under the caster (or
            // the instance id if the caster is unknown).
            publish(level, instance, caster, center, 2, 160, 240, aeon, param);
            for (var player : level.players())
                MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.genesis.word.landed"));
            still(level, dawnTicks);
        });
    }

    /** The word's explicit end: forgets it and publishes the closing stage. */
    public static void close(UUID instance, ServerLevel level) {
        Guard.always(FEATURE, () -> {
            var spoken = find(instance);
            if (spoken == null)
                return;
            // The entry is removed before publishing; stage 4 never re-adds it, so the word stays
            // forgotten.
            LIVE.remove(spoken.caster());
            publish(level, instance, spoken.caster(), spoken.center(), 4, spoken.elapsed(), spoken.total(),
                    spoken.aeon(), spoken.level());
        });
    }

    /**
     * A caster holds at most one word, so a NEW word first closes the one it displaces — under that word's own
     * instance id.
     */
    private static void handover(ServerLevel world, UUID caster, UUID incoming) {
        // Keyed by caster, so each caster has at most one entry.
        var live = LIVE.get(caster);
        if (live == null || live.instance().equals(incoming))
            return;
        LIVE.remove(caster);
        // The closing stage carries the old word's center and progress, not the incoming one's.
        publish(world, live.instance(), caster, live.center(), 4, live.elapsed(), live.total(), live.aeon(), live.level());
    }

    /** Sends a stage to the visuals and remembers the speaking unless the stage closes it. */
    private static void publish(ServerLevel world, UUID instance, UUID caster, Vec3 center, int stage, int elapsed,
                                int total, int aeon, int level) {
        GenesisVisuals.word(world, instance, caster, center, stage, elapsed, total, aeon, level);
        // Stage 4 means closed. It is published to the visuals but never stored, so closing does
        // not bring the entry back.
        if (stage == 4)
            return;
        // This replaces any earlier entry for the caster, and stamps the game time that advance
        // throttles against.
        LIVE.put(caster, new Spoken(instance, caster, center, stage, elapsed, total, aeon, level, world.getGameTime()));
    }

    /**
     * A linear scan over the values, because the map is keyed by caster rather than instance.
     * Returns null when no live word has this instance.
     */
    private static Spoken find(UUID instance) {
        for (var spoken : LIVE.values())
            if (spoken.instance().equals(instance))
                return spoken;
        return null;
    }

    /** Clears the weather for the dawn (capped) plus another 600 ticks. */
    static void still(ServerLevel world, int dawnTicks) {
        // The dawn length is clamped to [0, cap] and then 600 ticks are added, so the clear
        // weather lasts at least 600 ticks. A negative dawnTicks counts as 0.
        var cleared = Math.clamp(dawnTicks, 0, GenesisBalance.dawnTicks(10, 3)) + 600;
        // The arguments are clear ticks, 0 rain ticks, no rain, no thunder.
        Guard.always(FEATURE, () -> world.setWeatherParameters(cleared, 0, false, false));
    }

    /** The eight compass points and their translation keys, paired by index. */
    private static final String[] POINTS = {"north", "north-east", "east", "south-east", "south", "south-west",
            "west", "north-west"};
    /**
     * Must stay the same length and order as POINTS, because bearingText maps one to the other by
     * index.
     */
    private static final String[] POINT_KEYS = {
            "arcana.bearing.north", "arcana.bearing.north_east", "arcana.bearing.east",
            "arcana.bearing.south_east", "arcana.bearing.south", "arcana.bearing.south_west",
            "arcana.bearing.west", "arcana.bearing.north_west"
    };

    /**
     * The bearing from one point to another, as a compass point — or empty when there is no honest answer. North is
     * negative z, east positive x.
     */
    public static String bearing(Vec3 from, Vec3 to) {
        if (from == null || to == null)
            return "";
        // Only x and z count; height is ignored.
        double dx = to.x - from.x, dz = to.z - from.z;
        // Too far away (over 2048 blocks) to point at.
        if (dx * dx + dz * dz > 2048.0 * 2048.0)
            return "";
        // Directly overhead or underfoot: a direction from so short a distance would mean nothing.
        if (dx * dx + dz * dz < 1.0)
            return "";
        // atan2(dx, -dz) measures degrees clockwise from north (negative z), and dividing by 45
        // and rounding snaps to the nearest point. For example, dx=10, dz=-10 gives 45°, index 1,
        // north-east. floorMod turns a negative index from the western half into 0–7, and 180°
        // gives 4, south.
        int point = Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(dx, -dz)) / 45.0), POINTS.length);
        return POINTS[point];
    }

    /** The bearing as a translatable compass point, or null when there is none. */
    @Nullable
    public static Component bearingText(Vec3 from, Vec3 to) {
        // indexOf on the empty string returns -1, so every "no bearing" case maps to null.
        int point = Arrays.asList(POINTS).indexOf(bearing(from, to));
        return point < 0 ? null : ArcanaText.tr(POINT_KEYS[point]);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Live words do not survive a server stop.
        LIVE.clear();
    }

    /** Discards registry entries without forcing client effects. */
    public static void clear() {
        // The registry is emptied without publishing any stage, so clients may keep drawing until
        // their own timeouts.
        LIVE.clear();
    }

    /** Registry state only: the newest remembered speaking. */
    public static Map<String, Object> debug(ServerLevel world) {
        var facts = new LinkedHashMap<String, Object>();
        Spoken newest = null;
        for (var spoken : LIVE.values())
            if (newest == null || spoken.at() >= newest.at())
                newest = spoken;
        facts.put("speaking", newest != null);
        if (newest == null)
            return facts;
        facts.put("stage", newest.stage());
        facts.put("instance", newest.instance().toString());
        facts.put("elapsed", newest.elapsed());
        facts.put("total", newest.total());
        // Audience, not distance: the number of players in the world.
        facts.put("audience", world.players().size());
        return facts;
    }
}
