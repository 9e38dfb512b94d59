/*
 * Tracks footprints behind each player with the spell active and, in route modes, guide prints
 * toward a chosen destination, then streams both to nearby players. The passive hooks create a
 * trail on enable and run update every player tick. On disable they stop new prints while the old
 * ones live out their lifetime. update adds a print per grounded stride and reroutes on a
 * staggered schedule. publish filters prints per viewer by distance and alliance and records which
 * viewers hold prints so they can be cleared later. Every 40 ticks the server tick handler prunes
 * expired prints and drops finished trails.
 */
package dev.arcana.magic.traillight;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SpellVariants;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server authority for Trail Light's bounded footstep history and reveal policy. */
@EventBusSubscriber(modid = "arcana")
public final class TrailLight {
    public static final String SPELL = "arcana:trail_light";

    /**
     * One stored footprint: id is the trail's running serial, born is the overworld game time it
     * was made, and life is its lifetime in ticks.
     */
    private record Mark(long id, Vec3 position, float yaw, boolean left, long born, int life) {
        /**
         * The age sent to clients is clamped to 0..life, so a print made this tick reports 0 and
         * an expired one never reports more than its lifetime.
         */
        TrailLightPackets.Print packet(long now) {
            return new TrailLightPackets.Print(
                    id, position, yaw, left, Math.clamp(now - born, 0, life), life, false);
        }
    }

    /**
     * Per-owner state: level and previous are replaced on a dimension change, while entrance keeps
     * the block where the trail was created.
     */
    private static final class Trail {
        final UUID owner;
        ServerLevel level;
        final GlobalPos entrance;
        /**
         * Oldest print first; update appends at the back and trims from the front.
         */
        final ArrayDeque<Mark> marks = new ArrayDeque<>();
        /**
         * Players last sent a non-empty frame for this trail, so they can be sent an empty replace
         * frame when their prints must disappear.
         */
        final Set<UUID> viewers = new HashSet<>();
        Vec3 previous;
        List<Vec3> route = List.of();
        boolean active = true;
        boolean left;
        /**
         * Each new print takes the next value, so footprint ids start at 1 and stay positive.
         */
        long serial;
        /**
         * Game time at which the route may next be recomputed; 0 makes the next update recompute
         * it.
         */
        long nextRoute;
        int tier;
        int mastery;
        String mode = "behind";
        /**
         * Translation key of the last route status told to the owner, so notices go out only on
         * change.
         */
        String status = "";

        Trail(ServerPlayer p) {
            owner = p.getUUID();
            level = p.serverLevel();
            entrance = GlobalPos.of(level.dimension(), p.blockPosition());
            previous = p.position();
        }
    }

    /**
     * Keyed by owner UUID; a player has at most one trail, and a new enable replaces it.
     */
    private static final Map<UUID, Trail> TRAILS = new LinkedHashMap<>();
    /**
     * Game time of the last route search on any trail, which limits searches to one per server
     * tick across all players.
     */
    private static long routeTick = Long.MIN_VALUE;

    private TrailLight() {}

    /**
     * Ticks a footprint lasts: 900 at mastery 0, rising by 270 per level to 3600 at mastery 10,
     * with other values clamped to that range.
     */
    public static int lifetime(int mastery) {
        return 900 + 270 * Math.clamp(mastery, 0, 10);
    }

    /**
     * Runs from 0.45 at mastery 0 to 1.0 at mastery 10.
     */
    public static float brightness(int mastery) {
        return 0.45F + 0.055F * Math.clamp(mastery, 0, 10);
    }

    /**
     * Radius in blocks: allies, including the owner, see 384 once the spell reaches tier 2, and
     * everyone else sees 64.
     */
    public static int visibility(int tier, boolean allied) {
        return tier >= 2 && allied ? 384 : 64;
    }

    /**
     * Every trail reads the overworld clock, so birth times and ages stay comparable after the
     * owner changes dimension.
     */
    private static long now(ServerLevel level) {
        return level.getServer().overworld().getGameTime();
    }

    public static final PassiveHooks HOOKS = new PassiveHooks() {
        @Override
        public void changedDimension(ServerPlayer player) {
            Trail trail = TRAILS.get(player.getUUID());
            if (trail == null) return;
            // Empties the viewers' prints and restarts in the new level; the trail stays active,
            // and a zero nextRoute makes the next update reroute.
            clearViewers(trail);
            trail.marks.clear();
            trail.viewers.clear();
            trail.route = List.of();
            trail.level = player.serverLevel();
            trail.previous = player.position();
            trail.nextRoute = 0L;
        }

        @Override
        public void enable(ServerPlayer player, MagicCatalog.Spell spell) {
            // Any earlier trail, including one still fading out, has its viewers cleared before a
            // fresh trail replaces it at the current position.
            Trail old = TRAILS.remove(player.getUUID());
            if (old != null) clearViewers(old);
            TRAILS.put(player.getUUID(), new Trail(player));
            player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 0.6F, 1.35F);
        }

        @Override
        public boolean tick(ServerPlayer player) {
            TrailLight.update(player);
            return true;
        }

        @Override
        public void disable(ServerPlayer player, boolean recoil, boolean quiet) {
            Trail trail = TRAILS.get(player.getUUID());
            if (trail != null) {
                // The trail is kept so existing prints fade out naturally, and the server tick
                // removes it once it is inactive and empty; the replace frame drops the route
                // prints from viewers.
                trail.active = false;
                trail.route = List.of();
                publish(trail, true, List.of());
            }
        }
    };

    public static void configure(ServerPlayer player, String choice) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // Every choice needs the spell learned and a living, non-spectator player.
        if (!profile.spells.contains(SPELL) || !player.isAlive() || player.isSpectator()) {
            throw Refusal.of("arcana.trail_light.refusal.unlearned");
        }
        // Saving a waypoint needs tier 1 and no channelling, and it stores the current block
        // without changing the chosen mode.
        if (choice.equals("save_waypoint")) {
            if (SpellEvolution.tier(player, SPELL) < 1) {
                throw Refusal.of("arcana.trail_light.refusal.master");
            }
            if (MagicServer.INSTANCE.channelling(player)) {
                throw Refusal.of("arcana.trail_light.refusal.channelling");
            }
            TrailLightData.get(player.server).waypoint(player.getUUID(),
                    GlobalPos.of(player.level().dimension(), player.blockPosition()));
            MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.trail_light.waypoint_saved"));
        } else {
            // Modes that need a destination are refused when it does not exist yet; any other
            // choice goes straight to SpellVariants.choose.
            if (choice.equals("bed") && player.getRespawnPosition() == null) {
                throw Refusal.of("arcana.trail_light.refusal.no_bed");
            }
            if (choice.equals("waypoint") && TrailLightData.get(player.server).waypoint(player.getUUID()) == null) {
                throw Refusal.of("arcana.trail_light.refusal.no_waypoint");
            }
            if (choice.equals("death") && player.getLastDeathLocation().isEmpty()) {
                throw Refusal.of("arcana.trail_light.refusal.no_death");
            }
            SpellVariants.choose(player, profile, SPELL, choice);
        }
        Trail trail = TRAILS.get(player.getUUID());
        // Forces the next update to reroute, so a new mode or waypoint takes effect without
        // waiting for the schedule.
        if (trail != null) {
            trail.nextRoute = 0L;
            trail.route = List.of();
        }
    }

    private static String mode(ServerPlayer player) {
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(SPELL);
        MagicCatalog.Variant chosen = spell == null
                ? null
                : SpellVariants.chosen(MagicServer.INSTANCE.profile(player), spell);
        // A missing catalog entry or no chosen variant means the plain behind mode.
        return chosen == null ? "behind" : chosen.id();
    }

    private static GlobalPos destination(ServerPlayer p, Trail trail) {
        // Null for behind, for any unknown mode, and when a bed, waypoint or death location is
        // missing; outside behind mode, update reports null as unavailable.
        return switch (trail.mode) {
            case "entrance" -> trail.entrance;
            case "bed" -> p.getRespawnPosition() == null
                    ? null
                    : GlobalPos.of(p.getRespawnDimension(), p.getRespawnPosition());
            case "waypoint" -> TrailLightData.get(p.server).waypoint(p.getUUID());
            case "death" -> p.getLastDeathLocation().orElse(null);
            default -> null;
        };
    }

    private static void update(ServerPlayer player) {
        Trail trail = TRAILS.get(player.getUUID());
        if (trail == null || !trail.active) return;
        // A trail bound to another dimension stops instead of following the player;
        // changedDimension is what moves a trail to the new level.
        if (!player.level().dimension().equals(trail.level.dimension())) {
            trail.active = false;
            trail.route = List.of();
            return;
        }
        // Refreshed every tick so lifetime, visibility and routing follow changes at once.
        trail.mastery = SpellMastery.level(player, SPELL);
        trail.tier = SpellEvolution.tier(player, SPELL);
        trail.mode = mode(player);
        long now = now(trail.level);
        Vec3 at = player.position();
        Vec3 delta = at.subtract(trail.previous);
        // 64 is 8 blocks squared; any larger jump between ticks resets the stride origin and
        // forces a reroute instead of leaving a print.
        if (delta.lengthSqr() > 64.0) {
            // Ender pearls, command teleports, and administrator jumps have no
            // continuous ground path.
            trail.previous = at;
            trail.nextRoute = 0L;
        } else if (player.onGround() && !player.isInWater() && delta.horizontalDistanceSqr() >= 0.36) {
            // Only grounded strides of at least 0.6 blocks leave a print.
            trail.previous = at;
            // Flipping before placement makes successive prints alternate sides.
            trail.left = !trail.left;
            /* Derive the sideways offset from the travel direction so that
               alternating prints fall on either side of the path. */
            Vec3 forward = new Vec3(delta.x, 0.0, delta.z).normalize();
            // For forward (0, 0, 1) the base vector is (-1, 0, 0), so a left step is offset by
            // (0.13, 0, 0) and a right step by (-0.13, 0, 0).
            Vec3 right = new Vec3(-forward.z, 0.0, forward.x)
                    .scale(trail.left ? -0.13 : 0.13);
            Vec3 foot = TrailLightPath.floor(
                    trail.level, at.x + right.x, at.y, at.z + right.z);
            // No print when no floor is found or it lies 0.6 blocks or more from the player's
            // height, but the stride still resets previous.
            if (foot != null && Math.abs(foot.y - at.y) < 0.6) {
                // Travel along +z gives 0 degrees and along +x gives -90.
                float yaw = (float) Math.toDegrees(Math.atan2(-forward.x, forward.z));
                Mark mark = new Mark(++trail.serial, foot.add(0.0, 0.025, 0.0),
                        yaw, trail.left, now, lifetime(trail.mastery));
                // At most 512 prints are held; the oldest are dropped even while still alive.
                trail.marks.addLast(mark);
                while (trail.marks.size() > 512) trail.marks.removeFirst();
                // Sends only this print to the viewers that can see it, without resending the
                // rest.
                publish(trail, false, List.of(mark.packet(now)));
            }
        }

        // Everything below runs only when the route is due.
        if (now < trail.nextRoute) return;
        // The next reroute falls 40 to 49 ticks ahead, offset by the owner's UUID hash so players
        // spread across ticks.
        trail.nextRoute = now + 40 + Math.floorMod(trail.owner.hashCode(), 10);
        GlobalPos target = destination(player, trail);
        // The route is cleared first, so behind mode, an unusable target and arrival all leave no
        // guide prints.
        trail.route = List.of();
        String status = "";
        if (!trail.mode.equals("behind")) {
            if (target == null) status = "arcana.trail_light.status.unavailable";
            else if (!target.dimension().equals(player.level().dimension())) {
                status = "arcana.trail_light.status.other_dimension";
            } else if (player.position().distanceToSqr(Vec3.atBottomCenterOf(target.pos())) < 4.0) {
                status = "";
            } else {
                // Another trail already searched on this tick, so this one retries next tick and
                // keeps an empty route meanwhile.
                if (routeTick == now) {
                    trail.nextRoute = now + 1;
                    return;
                }
                routeTick = now;
                trail.route = TrailLightPath.find(
                        trail.level, at, Vec3.atBottomCenterOf(target.pos()));
                if (trail.route.isEmpty()) status = "arcana.trail_light.status.no_route";
            }
        }
        // Notices go only to the owner, once per new non-empty status; clearing the status is
        // silent.
        if (!status.equals(trail.status) && !status.isEmpty()) {
            MagicServer.notice(player, "INFO", ArcanaText.tr(status));
        }
        trail.status = status;
        // A full replace, so viewers drop the old route prints whether or not a new route was
        // found.
        publish(trail, true, List.of());
    }

    /**
     * Builds the full set for a replace frame: live footprints keep their ids and ages, while
     * route prints are generated fresh.
     */
    private static List<TrailLightPackets.Print> prints(Trail trail) {
        long now = now(trail.level);
        ArrayList<TrailLightPackets.Print> result = new ArrayList<>();
        for (Mark mark : trail.marks) {
            // Expired marks are skipped here even before the server tick removes them.
            if (now - mark.born < mark.life) result.add(mark.packet(now));
        }
        // Two prints per route segment, at its midpoint and at its end, on opposite sides of the
        // line.
        for (int i = 1; i < trail.route.size(); i++) {
            Vec3 a = trail.route.get(i - 1);
            Vec3 b = trail.route.get(i);
            Vec3 delta = b.subtract(a);
            float yaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
            for (int step = 0; step < 2; step++) {
                Vec3 at = a.lerp(b, (step + 1) / 2.0);
                Vec3 offset = new Vec3(-delta.z, 0.0, delta.x).normalize()
                        .scale(step == 0 ? -0.12 : 0.12);
                Vec3 floor = TrailLightPath.floor(
                        trail.level, at.x + offset.x, at.y, at.z + offset.z);
                // Skip prints whose floor lies too far from the route height.
                if (floor != null && Math.abs(floor.y - at.y) < 1.05) {
                    // Route ids are negative: segment 1 gives -2 and -3 and segment 2 gives -4 and
                    // -5, so they never clash with footprint serials. These prints carry age 8,
                    // life 90 and the final flag set.
                    result.add(new TrailLightPackets.Print(
                            -i * 2L - step, floor.add(0.0, 0.032, 0.0),
                            yaw, step == 0, 8, 90, true));
                }
            }
        }
        return result;
    }

    /**
     * With replace, the whole current set is recomputed for this call; otherwise only the given
     * new prints are sent.
     */
    private static void publish(Trail trail, boolean replace, List<TrailLightPackets.Print> added) {
        List<TrailLightPackets.Print> available = replace ? prints(trail) : added;
        for (ServerPlayer viewer : trail.level.getServer().getPlayerList().getPlayers()) {
            // Players in another dimension get nothing and are forgotten, so they receive no
            // clearing frame later.
            if (!viewer.level().dimension().equals(trail.level.dimension())) {
                trail.viewers.remove(viewer.getUUID());
                continue;
            }
            boolean allied = viewer.getUUID().equals(trail.owner)
                    || PartyService.areAllied(viewer.server, trail.owner, viewer.getUUID());
            // The range is squared for the distance test, so 64 blocks compares against 4096; the
            // nearest prints come first, at most 384 per frame.
            int range = visibility(trail.tier, allied);
            List<TrailLightPackets.Print> visible = available.stream()
                    .filter(p -> p.position().distanceToSqr(viewer.position()) <= range * range)
                    .sorted(Comparator.comparingDouble(
                            p -> p.position().distanceToSqr(viewer.position())))
                    .limit(384)
                    .toList();
            // Skipped when an append has nothing in range, or when a replace has nothing in range
            // for a viewer holding no prints; a replace that empties a current viewer is still
            // sent.
            if (visible.isEmpty() && (!replace || !trail.viewers.contains(viewer.getUUID()))) continue;
            // A rejected frame is reported through Guard, and the viewer bookkeeping below still
            // runs.
            try {
                PacketDistributor.sendToPlayer(viewer, new TrailLightPackets.Frame(
                        trail.owner, trail.level.dimension().location(), replace,
                        brightness(trail.mastery), range, visible));
            } catch (IllegalArgumentException error) {
                Guard.caught("Trail Light", error);
            }
            if (visible.isEmpty()) {
                // The empty replace frame cleared this viewer's prints.
                trail.viewers.remove(viewer.getUUID());
            } else {
                trail.viewers.add(viewer.getUUID());
            }
        }
    }

    /**
     * Sends each tracked viewer who is still online an empty replace frame; the viewers set itself
     * is left for the caller to clear or discard.
     */
    private static void clearViewers(Trail trail) {
        for (UUID id : trail.viewers) {
            ServerPlayer player = trail.level.getServer().getPlayerList().getPlayer(id);
            if (player != null) {
                PacketDistributor.sendToPlayer(player, new TrailLightPackets.Frame(
                        trail.owner, trail.level.dimension().location(), true, 0.45F, 64, List.of()));
            }
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Runs once every 40 ticks of the overworld clock.
        if (event.getServer().overworld().getGameTime() % 40 != 0) return;
        Guard.run("Trail Light", () -> {
            // An explicit iterator lets finished trails be removed during the walk.
            Iterator<Trail> iterator = TRAILS.values().iterator();
            while (iterator.hasNext()) {
                Trail trail = iterator.next();
                long now = now(trail.level);
                trail.marks.removeIf(mark -> now - mark.born >= mark.life);
                // A trail is dropped only once it is disabled and all its prints have expired;
                // other trails are republished, which also drops expired prints from viewers.
                if (!trail.active && trail.marks.isEmpty()) {
                    clearViewers(trail);
                    iterator.remove();
                } else {
                    publish(trail, true, List.of());
                }
            }
        });
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Static state outlives the server, so it is reset for any later server in the same
        // process.
        TRAILS.clear();
        routeTick = Long.MIN_VALUE;
    }

    /**
     * Lifetime here is computed from the mastery seen at the last update.
     */
    public static Map<String, Object> debug(ServerPlayer player) {
        Trail trail = TRAILS.get(player.getUUID());
        return trail == null
                ? Map.of("active", false)
                : Map.of(
                        "active", trail.active,
                        "mode", trail.mode,
                        "footprints", trail.marks.size(),
                        "route", trail.route.size(),
                        "tier", trail.tier,
                        "lifetime", lifetime(trail.mastery),
                        "entrance", trail.entrance.pos().toShortString());
    }
}
