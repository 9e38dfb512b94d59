/*
 * Keeps in-memory position histories for online players and for living non-player creatures near
 * players who have the laplace eye slotted, and sends them to a viewer as trail packets. tick
 * samples on fixed phases of the tick counter, record appends spaced points and trims them by
 * count and age, and prune drops expired points and empty tracks. send picks same-dimension tracks
 * other than the viewer's own, newest first, thins and range-filters their points and adds a live
 * position for followed players. freshest and debug read the same two static maps, which clear
 * empties.
 */
package dev.arcana.magic.eyes;

import dev.arcana.magic.shield.ShieldLayers;
import dev.arcana.text.ArcanaText;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side fading trails, kept in memory only and not written to player NBT.
 */
final class EyeTraces {
    /**
     * Windows are in ticks at 20 per second: 36,000 ticks (30 minutes) for players and 6,000 ticks
     * (5 minutes) for creatures.
     */
    private static final int PLAYER_WINDOW = 20 * 60 * 30;
    private static final int CREATURE_WINDOW = 20 * 60 * 5;
    /**
     * Players are sampled every 10 ticks, so 36,000 / 10 = 3,600 points fill the window; creatures
     * every 20 ticks, so 6,000 / 20 = 300.
     */
    private static final int PLAYER_POINTS = 3_600;
    private static final int CREATURE_POINTS = 300;
    /**
     * Upper bound on distinct creature tracks.
     */
    private static final int CREATURES = 256;
    /**
     * RANGE and CREATURE_RANGE limit by distance which points send includes; FOLLOW is how far the
     * search box around each laplace holder is inflated.
     */
    private static final double RANGE = 256, CREATURE_RANGE = 96, FOLLOW = 64;

    private record Point(float x, float y, float z, long tick) {}

    private static final class Track {
        final ArrayDeque<Point> points = new ArrayDeque<>();
        ResourceKey<Level> level;
        Component name = Component.empty();
        /**
         * kind is 0 for players, 1 for Enemy mobs and 2 for other creatures; touched is the tick
         * of the latest record call.
         */
        int kind, entityId;
        long touched;
    }

    private static final Map<UUID, Track> PLAYERS = new HashMap<>();
    private static final Map<UUID, Track> MOBS = new HashMap<>();

    private EyeTraces() {}

    static void clear() {
        PLAYERS.clear();
        MOBS.clear();
    }

    static void tick(MinecraftServer server, long now) {
        // Spectating, dead and veiled players add no points, but their older points stay until
        // they age out.
        if (now % 10 == 0) {
            for (ServerPlayer p : server.getPlayerList().getPlayers())
                if (!p.isSpectator() && p.isAlive() && !ShieldLayers.veiled(p))
                    record(PLAYERS, p, 0, ArcanaText.user(p.getGameProfile().getName()), now, PLAYER_WINDOW, PLAYER_POINTS, 0.9);
            if (now % 200 == 0) prune(PLAYERS, now, PLAYER_WINDOW);
        }
        // Creature sampling runs when now % 20 is 5, a tick that is never a multiple of 10, so it
        // never shares a tick with player sampling.
        if (now % 20 == 5) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (EyeService.state(p).side("laplace") < 0) continue;
                for (LivingEntity e : p.serverLevel().getEntitiesOfClass(LivingEntity.class,
                        p.getBoundingBox().inflate(FOLLOW), l -> !(l instanceof Player)
                        && !(l instanceof ArmorStand) && l.isAlive())) {
                    // When MOBS is full, the first untracked creature ends this holder's scan, so
                    // creatures later in the list are skipped this round even if already tracked.
                    if (!MOBS.containsKey(e.getUUID()) && MOBS.size() >= CREATURES) break;
                    record(MOBS, e, e instanceof Enemy ? 1 : 2, e.getName(), now,
                            CREATURE_WINDOW, CREATURE_POINTS, 1.0);
                }
            }
            if (now % 200 == 5) prune(MOBS, now, CREATURE_WINDOW);
        }
    }

    private static void record(Map<UUID, Track> tracks, LivingEntity e, int kind, Component name,
                               long now, int window, int points, double spacing) {
        Track t = tracks.computeIfAbsent(e.getUUID(), id -> new Track());
        ResourceKey<Level> level = e.level().dimension();
        // A dimension change discards the old points so one trail never joins positions from
        // different levels.
        if (t.level != null && !t.level.equals(level)) t.points.clear();
        t.level = level;
        t.kind = kind;
        t.name = cut(name);
        t.entityId = e.getId();
        t.touched = now;
        Point last = t.points.peekLast();
        float x = (float) e.getX(), y = (float) e.getY(), z = (float) e.getZ();
        // Squared distances avoid a square root: with spacing 0.9 a move of 0.5 adds no point,
        // though name, kind and touched still update.
        if (last == null || sq(last.x - x) + sq(last.y - y) + sq(last.z - z) >= spacing * spacing)
            t.points.addLast(new Point(x, y, z, now));
        // Because && binds tighter than ||, this trims while the count exceeds the cap, or while
        // the oldest point is older than the window.
        while (t.points.size() > points || !t.points.isEmpty()
                && now - t.points.peekFirst().tick > window) t.points.removeFirst();
    }

    private static Component cut(Component name) {
        String plain = ArcanaText.english(name);
        // Names longer than 64 plain characters become a literal of their first 64, losing
        // styling; shorter names keep the original component.
        return plain.length() > 64 ? Component.literal(plain.substring(0, 64)) : name;
    }

    private static void prune(Map<UUID, Track> tracks, long now, int window) {
        // Unlike record, this also ages out tracks that are no longer sampled and removes a track
        // once all its points have expired.
        tracks.values().removeIf(t -> {
            while (!t.points.isEmpty() && now - t.points.peekFirst().tick > window)
                t.points.removeFirst();
            return t.points.isEmpty();
        });
    }

    private static float sq(float v) { return v * v; }

    static void send(ServerPlayer p) {
        long now = EyeService.now(p);
        ResourceKey<Level> level = p.level().dimension();
        ArrayList<EyePackets.Trail> out = new ArrayList<>();
        var all = new ArrayList<Map.Entry<UUID, Track>>();
        all.addAll(PLAYERS.entrySet());
        all.addAll(MOBS.entrySet());
        all.removeIf(entry -> entry.getKey().equals(p.getUUID())
                || !level.equals(entry.getValue().level) || entry.getValue().points.isEmpty());
        // Empty tracks were removed above, so peekLast is non-null; sorting newest first makes the
        // 64-trail cap keep the most recently moved tracks.
        all.sort(Comparator.comparingLong((Map.Entry<UUID, Track> entry) -> -entry.getValue().points.peekLast().tick));

        for (var entry : all) {
            if (out.size() >= 64) break;
            Track t = entry.getValue();
            double range = t.kind == 0 ? RANGE : CREATURE_RANGE;
            ArrayList<EyePackets.Point> samples = new ArrayList<>();
            // 3,600 points give a stride of 14, so past the newest 25 only every 14th point is
            // taken, at most 128 in all.
            int stride = Math.max(1, t.points.size() / 256);
            int seen = 0;
            // Newest points first: the latest 25 are always kept, older ones are thinned by stride.
            for (Iterator<Point> it = t.points.descendingIterator(); it.hasNext() && samples.size() < 128; seen++) {
                Point pt = it.next();
                if (seen > 24 && seen % stride != 0) continue;
                // Out-of-range points are skipped until the first in-range one; after that the
                // next out-of-range point ends the walk, so only the newest in-range stretch is
                // sent.
                if (p.distanceToSqr(pt.x, pt.y, pt.z) > range * range) {
                    if (!samples.isEmpty()) break;
                    continue;
                }
                samples.add(new EyePackets.Point(pt.x, pt.y, pt.z,
                        (int) Math.min(Integer.MAX_VALUE, Math.max(0, (now - pt.tick) / 20))));
            }
            // Tracks with fewer than two samples are left out.
            if (samples.size() < 2) continue;
            // Samples were gathered newest first; reversing sends them oldest first.
            Collections.reverse(samples);
            boolean follow = false;
            float fx = 0, fy = 0, fz = 0;
            if (t.kind == 0) {
                // Only player tracks follow a live position, and only while that player is online,
                // in the same dimension, not spectating and not veiled.
                ServerPlayer tracked = p.server.getPlayerList().getPlayer(entry.getKey());
                if (tracked != null && tracked.level().dimension().equals(level) && !tracked.isSpectator()
                        && !ShieldLayers.veiled(tracked)) {
                    follow = true;
                    fx = (float) tracked.getX();
                    fy = (float) tracked.getY();
                    fz = (float) tracked.getZ();
                }
            }
            out.add(new EyePackets.Trail(t.kind, t.name, t.entityId, samples, follow, fx, fy, fz));
        }
        PacketDistributor.sendToPlayer(p, new EyePackets.Traces(out), new CustomPacketPayload[0]);
    }

    /**
     * Players are searched before creatures; the first non-empty track with this entity id in the
     * level gives its last point, lifted by 0.1, or null when none matches.
     */
    static Vec3 freshest(ServerLevel level, int entityId) {
        for (Map<UUID, Track> tracks : List.of(PLAYERS, MOBS))
            for (Track t : tracks.values())
                if (t.entityId == entityId && level.dimension().equals(t.level)
                        && !t.points.isEmpty()) {
                    Point last = t.points.peekLast();
                    return new Vec3(last.x, last.y + 0.1, last.z);
                }
        return null;
    }

    /**
     * Gives counts of tracks per map and the total number of stored points.
     */
    static Map<String, Object> debug() {
        var out = new LinkedHashMap<String, Object>();
        out.put("players", PLAYERS.size());
        out.put("creatures", MOBS.size());
        int points = 0;
        for (Track t : PLAYERS.values()) points += t.points.size();
        for (Track t : MOBS.values()) points += t.points.size();
        out.put("points", points);
        return out;
    }
}
