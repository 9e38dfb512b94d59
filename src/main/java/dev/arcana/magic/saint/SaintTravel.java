/*
 * Plans, checks and runs two travel spells on the server: a thunder rail that carries allies along
 * a sampled line of points, and a phase corridor that lets allies pass through blocks or, at tier
 * 2, jump between its ends. prepare builds the point path, start re-checks it and registers a
 * Route, and the server tick ends stale routes, boards and moves riders, and publishes redstone
 * power for tier 1+ rails. All live state sits in static maps (ROUTES, RIDERS, COOLDOWNS, POWER)
 * shared by the tick, the login and logout handlers and the query methods phase, floor, powered
 * and riding. An entity that enters a corridor or ride gets a "saint_escape" tag with the route's
 * entry spot and dimension, which end, escape and login use to put it back on standing ground.
 */
package dev.arcana.magic.saint;

import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class SaintTravel {
    /**
     * Path points sit one block above foot level, since prepare starts from position plus one, so
     * every user subtracts one to get a standing position. born and expires are game ticks of the
     * route's level, and radius is the corridor width or 1.2 for a rail.
     */
    public record Route(UUID id, UUID owner, ServerLevel level, String spell, List<Vec3> path, double radius,
                        int mastery, int tier, long born, long expires) {
    }

    /** An entity carried along a thunder rail, tracked by segment index and distance along it. */
    private static final class Rider {
        final Route route;
        final UUID entity;
        /**
         * True when the entity boarded at the far end, so it travels the path in reverse.
         */
        final boolean reverse;
        final Vec3 fallback;
        /**
         * Index of the segment the rider is on, counted in the possibly reversed path.
         */
        int segment;
        /**
         * Distance already covered inside the current segment, reset to zero at each new segment.
         */
        double along;

        /**
         * Only the UUID is kept, so the tick must look the entity up in the route's level every
         * time.
         */
        Rider(Route route, Entity e, boolean reverse) {
            this.route = route;
            this.entity = e.getUUID();
            this.reverse = reverse;
            this.fallback = e.position();
        }
    }

    /**
     * Insertion order is kept, so phase and floor check routes in the order they started, and the
     * first match wins.
     */
    private static final Map<UUID, Route> ROUTES = new LinkedHashMap<>();
    /**
     * Keyed by entity UUID, so an entity can ride only one rail at a time.
     */
    private static final Map<UUID, Rider> RIDERS = new HashMap<>();
    /**
     * Maps an entity UUID to the game tick from which it may board again; tick drops entries once
     * that tick is reached.
     */
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();
    /**
     * Block positions that powered reports as powered, per level; tick rebuilds this from scratch
     * each server tick.
     */
    private static final Map<ServerLevel, Set<BlockPos>> POWER = new IdentityHashMap<>();
    /**
     * Defaults that answer "no phasing" and "unchanged motion" until client installs real hooks.
     */
    private static BiPredicate<Entity, BlockPos> clientPhase = (e, p) -> false;
    private static BiFunction<Entity, Vec3, Vec3> clientFloor = (e, d) -> d;

    /**
     * Installs the functions that phase and floor use when called on a client-side level.
     */
    public static void client(BiPredicate<Entity, BlockPos> phase, BiFunction<Entity, Vec3, Vec3> floor) {
        clientPhase = phase;
        clientFloor = floor;
    }

    /**
     * Returns a path sampled about every 0.8 blocks, or throws a Refusal. A rail joins the
     * player's markers in order (tier 1+) or one surface point. A corridor goes to a chosen
     * destination (tier 1+) or to the farthest clear spot along the look ray. The rail's running
     * length is checked leg by leg: with range 20 and legs of 8 and 14, the total of 22 fails on
     * the second leg.
     */
    public static List<Vec3> prepare(ServerPlayer p, String spell, int mastery, int tier) {
        double range = SaintBalance.range(spell, mastery);
        SaintData.Choices c = SaintData.get(p.server).choices(p.getUUID());
        Vec3 start = p.position().add(0, 1, 0);
        List<Vec3> nodes = new ArrayList<>();
        nodes.add(start);
        if (spell.equals("arcana:thunder_rail")) {
            if (tier >= 1 && !c.rail.isEmpty()) {
                for (GlobalPos g : c.rail) {
                    // Each marker must be in the player's current dimension, or the whole cast is
                    // refused.
                    if (g.dimension() != p.level().dimension()) throw Refusal.of("arcana.saint.thunder_rail.marker_dimension");
                    nodes.add(Vec3.atBottomCenterOf(g.pos()).add(0, 1, 0));
                }
            } else {
                nodes.add(SaintTargets.surface(p, range).add(0, 1, 0));
            }
            double len = 0;
            for (int i = 1; i < nodes.size(); i++) {
                Vec3 a = nodes.get(i - 1), b = nodes.get(i);
                len += a.distanceTo(b);
                if (len > range || !clearSegment(p, a, b))
                    throw Refusal.of("arcana.saint.thunder_rail.path_blocked", ArcanaText.num((int) range));
            }
            // The last node shifted down one block is the foot spot where riders get off.
            if (!exitSafe(p.serverLevel(), nodes.getLast().add(0, -1, 0)))
                throw Refusal.of("arcana.saint.thunder_rail.no_exit");
            return sample(nodes, 0.8);
        }
        Vec3 destination = null;
        if (tier >= 1 && c.destination != null) {
            if (c.destination.dimension() != p.level().dimension())
                throw Refusal.of("arcana.saint.phase_corridor.destination_dimension");
            destination = Vec3.atBottomCenterOf(c.destination.pos()).add(0, 1, 0);
            if (start.distanceTo(destination) > range)
                throw Refusal.of("arcana.saint.phase_corridor.destination_far");
        } else {
            Vec3 look = p.getLookAngle();
            // Steps back one block at a time from full range down to no less than 4, so the first
            // hit is the farthest usable spot. The candidate's foot space must be clear, and the
            // block below it must not be air.
            for (double d = range; d >= 4; d--) {
                Vec3 candidate = p.getEyePosition().add(look.scale(d)).add(0, -1, 0);
                if (exitSafe(p.serverLevel(), candidate) && !p.level().getBlockState(BlockPos.containing(candidate).below()).isAir()) {
                    destination = candidate.add(0, 1, 0);
                    break;
                }
            }
        }
        if (destination == null) throw Refusal.of("arcana.saint.phase_corridor.no_exit");
        // Corridor half-width grows with mastery: mastery 10 gives 0.65 + 0.55 = 1.2.
        double radius = 0.65 + mastery * 0.055;
        List<Vec3> points;
        // Tier 1+ may route around obstacles; lower tiers need a straight line where every sample
        // passes phaseCell.
        if (tier >= 1) {
            points = findPath(p, start, destination, radius, range);
            if (points.isEmpty()) throw Refusal.of("arcana.saint.phase_corridor.no_path");
        } else {
            points = sample(List.of(start, destination), 0.8);
            for (Vec3 v : points) if (!phaseCell(p, v, radius))
                throw Refusal.of("arcana.saint.phase_corridor.blocked");
        }
        return points;
    }

    /**
     * Splits each leg into n = ceil(length / step) equal parts (at least one) and adds each part's
     * end, so shared nodes appear once. A leg of 2.0 with step 0.8 gives n = 3 and points about
     * 0.67 apart. More than 240 points is refused, and the result cannot be modified.
     */
    private static List<Vec3> sample(List<Vec3> nodes, double step) {
        ArrayList<Vec3> out = new ArrayList<>();
        out.add(nodes.getFirst());
        for (int i = 1; i < nodes.size(); i++) {
            Vec3 a = nodes.get(i - 1), b = nodes.get(i);
            int n = Math.max(1, (int) Math.ceil(a.distanceTo(b) / step));
            for (int j = 1; j <= n; j++) out.add(a.lerp(b, j / (double) n));
        }
        if (out.size() > 240) throw Refusal.of("arcana.saint.route_too_long");
        return List.copyOf(out);
    }

    private static boolean clearSegment(ServerPlayer p, Vec3 a, Vec3 b) {
        // Two checks per block of length, taken at both ends; for a zero-length leg n is 0, and
        // max(1, n) avoids dividing zero by zero, so only a is tested.
        int n = (int) Math.ceil(a.distanceTo(b) * 2);
        for (int i = 0; i <= n; i++)
            if (!exitSafe(p.serverLevel(), a.lerp(b, i / (double) Math.max(1, n)).add(0, -1, 0))) return false;
        return true;
    }

    /**
     * feet is a foot position. Each block touched by a 0.62-wide, 1.9-tall box above it must be
     * loaded, inside the height limits and world border, free of fluid, and without a collision
     * shape.
     */
    public static boolean exitSafe(ServerLevel l, Vec3 feet) {
        AABB box = new AABB(feet.x - 0.31, feet.y, feet.z - 0.31, feet.x + 0.31, feet.y + 1.9, feet.z + 0.31);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!l.hasChunkAt(pos) || !l.isInWorldBounds(pos) || !l.getWorldBorder().isWithinBounds(pos)
                    || !l.getFluidState(pos).isEmpty() || !l.getBlockState(pos).getCollisionShape(l, pos).isEmpty()) return false;
        }
        return true;
    }

    /**
     * center is a path point at head-offset height. The box runs from 0.99 below it to 1.05 above
     * and radius to each side, and each block in it must pass SaintTargets.safeBlock, hold no
     * fluid, and be neither magma nor cactus.
     */
    private static boolean phaseCell(ServerPlayer p, Vec3 center, double radius) {
        AABB box = new AABB(center.add(-radius, -0.99, -radius), center.add(radius, 1.05, radius));
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!SaintTargets.safeBlock(p, pos) || !p.level().getFluidState(pos).isEmpty()
                    || p.level().getBlockState(pos).is(Blocks.MAGMA_BLOCK)
                    || p.level().getBlockState(pos).is(Blocks.CACTUS)) return false;
        }
        return true;
    }

    /**
     * score is steps taken plus straight-line distance to the goal, and the queue removes the
     * lowest score first.
     */
    private record Search(BlockPos pos, double score) {
    }

    /**
     * Best-first search over whole blocks in the six axis directions, each step costing 1. The
     * search stops after 14,000 removals. Paths are capped at range × 1.6 steps (32 for range 20)
     * and kept within range + 1.75 of the start. An empty list means no path.
     */
    private static List<Vec3> findPath(ServerPlayer p, Vec3 from, Vec3 to, double radius, double range) {
        BlockPos start = BlockPos.containing(from), goal = BlockPos.containing(to);
        PriorityQueue<Search> open = new PriorityQueue<>(Comparator.comparingDouble(Search::score));
        HashMap<BlockPos, BlockPos> previous = new HashMap<>();
        HashMap<BlockPos, Integer> cost = new HashMap<>();
        // Memoizes phaseCell per block, so each block is checked at most once per search.
        HashMap<BlockPos, Boolean> cell = new HashMap<>();
        open.add(new Search(start, 0));
        cost.put(start, 0);
        int visited = 0;
        while (!open.isEmpty() && visited++ < 14_000) {
            BlockPos at = open.remove().pos;
            if (at.equals(goal)) {
                ArrayList<Vec3> out = new ArrayList<>();
                // Follows previous links from the goal back to the start, then reverses them. The
                // exact from and to replace the first and last block centres; if both lie in one
                // block, the list holds only to.
                for (BlockPos cursor = at; cursor != null; cursor = previous.get(cursor))
                    out.add(Vec3.atBottomCenterOf(cursor));
                Collections.reverse(out);
                out.set(0, from);
                out.set(out.size() - 1, to);
                return sample(out, 0.8);
            }
            int nextCost = cost.get(at) + 1;
            if (nextCost > range * 1.6) continue;
            for (Direction d : Direction.values()) {
                BlockPos next = at.relative(d);
                if (next.distSqr(start) > (range + 1.75) * (range + 1.75)) continue;
                // A block is queued again only when reached more cheaply, so older queue entries
                // for it may still be removed later.
                if (nextCost >= cost.getOrDefault(next, Integer.MAX_VALUE)) continue;
                if (!cell.computeIfAbsent(next, b -> phaseCell(p, Vec3.atBottomCenterOf(b), radius))) continue;
                previous.put(next, at);
                cost.put(next, nextCost);
                open.add(new Search(next, nextCost + Math.sqrt(next.distSqr(goal))));
            }
        }
        return List.of();
    }

    /**
     * The plan must still begin within 3 blocks (squared distance 9) of the player's head-offset
     * position. Every point is checked again, because blocks may have changed since prepare. Any
     * earlier route of the same spell by this owner is ended first, so one owner has at most one
     * of each.
     */
    public static void start(ServerPlayer p, SaintSpells.Plan plan) {
        if (plan.path().isEmpty() || p.position().add(0, 1, 0).distanceToSqr(plan.path().getFirst()) > 9)
            throw Refusal.of("arcana.saint.route_left");
        for (Vec3 v : plan.path())
            if (plan.spell().equals("arcana:thunder_rail")
                    ? !exitSafe(p.serverLevel(), v.add(0, -1, 0))
                    : !phaseCell(p, v, 0.65 + plan.mastery() * 0.055)) throw Refusal.of("arcana.saint.route_changed");
        dismiss(p, plan.spell());
        long now = p.level().getGameTime();
        Route r = new Route(plan.id(), p.getUUID(), p.serverLevel(), plan.spell(), plan.path(),
                plan.spell().equals("arcana:phase_corridor") ? 0.65 + plan.mastery() * 0.055 : 1.2,
                plan.mastery(), plan.tier(), now, now + SaintBalance.duration(plan.spell(), plan.mastery(), plan.tier()));
        ROUTES.put(r.id, r);
        sync(p, r);
        p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1, 0.7f);
    }

    /**
     * Sends the owner the route's visuals; tick repeats this every 20 ticks.
     */
    private static void sync(ServerPlayer p, Route r) {
        SaintVisuals.send(p, r.id, null, r.spell, 1, r.path.getFirst(), r.radius,
                r.born, (int) (r.expires - r.born), r.path);
    }

    /**
     * Iterates over a copy because end removes entries from ROUTES.
     */
    public static void dismiss(ServerPlayer p, String spell) {
        for (Route r : List.copyOf(ROUTES.values()))
            if (r.owner.equals(p.getUUID()) && r.spell.equals(spell)) end(p, r);
    }

    /**
     * Both tests must pass. The 3D-nearest path point must be within radius horizontally, and some
     * point must be within 1.2 vertically and radius horizontally. An empty path fails, because
     * anyMatch finds nothing.
     */
    public static boolean inside(List<Vec3> path, double radius, Vec3 point) {
        Vec3 horizontalPoint = point.multiply(1, 0, 1);
        Vec3 nearest = path.stream().min(Comparator.comparingDouble(v -> v.distanceToSqr(point))).orElse(point).multiply(1, 0, 1);
        return nearest.distanceToSqr(horizontalPoint) < radius * radius
                && path.stream().anyMatch(v -> Math.abs(point.y - v.y) < 1.2
                && Math.pow(point.x - v.x, 2) + Math.pow(point.z - v.z, 2) < radius * radius);
    }

    /**
     * Looser than inside: 1.45 blocks vertically and radius + 0.65 horizontally, so a 1.2 radius
     * reaches 1.85.
     */
    public static boolean contains(Route r, Vec3 point) {
        return r.path.stream().anyMatch(v -> Math.abs(point.y - v.y) < 1.45
                && Math.pow(point.x - v.x, 2) + Math.pow(point.z - v.z, 2) < Math.pow(r.radius + 0.65, 2));
    }

    /**
     * On the server this is true when some phase corridor in the entity's level has an online
     * owner who counts the entity as an ally, covers the block centre, and the block passes the
     * build checks. A failed route moves on to the next one instead of ending the search.
     */
    public static boolean phase(Entity e, BlockPos pos) {
        if (e.level().isClientSide) return clientPhase.test(e, pos);
        for (Route r : ROUTES.values()) {
            if (!r.spell.equals("arcana:phase_corridor") || r.level != e.level()) continue;
            ServerPlayer owner = r.level.getServer().getPlayerList().getPlayer(r.owner);
            if (owner == null || !SaintTargets.ally(owner, e) || !contains(r, Vec3.atCenterOf(pos))) continue;
            // Corridors never let an ally walk through a tile where
            // either the player or an area shield could not legally build.
            if (r.level.getBlockState(pos).hasBlockEntity()
                    || r.level.getBlockState(pos).getDestroySpeed(r.level, pos) < 0
                    || !r.level.getFluidState(pos).isEmpty()
                    || !r.level.mayInteract(owner, pos)
                    || !ProtectionShields.permits(r.level, pos, owner)) continue;
            return true;
        }
        return false;
    }

    /**
     * Only the first matching corridor adjusts the motion; anything else leaves delta unchanged.
     */
    public static Vec3 floor(Entity e, Vec3 delta) {
        if (e.level().isClientSide) return clientFloor.apply(e, delta);
        for (Route r : ROUTES.values()) {
            if (!r.spell.equals("arcana:phase_corridor") || r.level != e.level()) continue;
            ServerPlayer owner = r.level.getServer().getPlayerList().getPlayer(r.owner);
            if (owner == null || !SaintTargets.ally(owner, e) || !contains(r, e.position().add(0, 1, 0))) continue;
            return support(e, delta, r.path);
        }
        return delta;
    }

    /**
     * Ground is one block below the path point nearest the entity's head-offset position. Downward
     * motion that would cross it is clamped, as long as the entity is no more than 0.3 below it.
     * With ground 64 and y 63.8, delta.y -0.5 becomes +0.2, which lifts the entity to 64 and
     * clears fall distance.
     */
    public static Vec3 support(Entity e, Vec3 delta, List<Vec3> path) {
        Vec3 nearest = path.stream().min(Comparator.comparingDouble(v -> v.distanceToSqr(e.position().add(0, 1, 0)))).orElse(e.position().add(0, 1, 0));
        double ground = nearest.y - 1;
        if (delta.y < 0 && e.getY() >= ground - 0.3 && e.getY() + delta.y < ground) {
            e.fallDistance = 0;
            return new Vec3(delta.x, ground - e.getY(), delta.z);
        }
        return delta;
    }

    public static boolean powered(SignalGetter level, BlockPos pos) {
        // Levels that are not ServerLevel instances always report false.
        return level instanceof ServerLevel l && POWER.getOrDefault(l, Set.of()).contains(pos);
    }

    public static boolean riding(Entity e) {
        return RIDERS.containsKey(e.getUUID());
    }

    /**
     * A riding player is sent back to the last spot that move stored, so movement from the client
     * cannot steer off the rail. SaintCombat.afterMove runs either way.
     */
    public static void afterMove(ServerPlayer p) {
        Rider r = RIDERS.get(p.getUUID());
        if (r != null) {
            CompoundTag n = p.getPersistentData();
            Vec3 at = new Vec3(n.getDouble("saint_ride_x"), n.getDouble("saint_ride_y"), n.getDouble("saint_ride_z"));
            p.connection.teleport(at.x, at.y, at.z, p.getYRot(), p.getXRot());
        }
        SaintCombat.afterMove(p);
    }

    /**
     * Players are moved through their connection and their spot is saved for afterMove; other
     * entities use teleportTo. Both lose velocity and fall distance, so they arrive without
     * momentum or fall damage.
     */
    private static void move(Entity e, Vec3 at) {
        if (e instanceof ServerPlayer p) {
            p.connection.teleport(at.x, at.y, at.z, p.getYRot(), p.getXRot());
            CompoundTag n = p.getPersistentData();
            n.putDouble("saint_ride_x", at.x);
            n.putDouble("saint_ride_y", at.y);
            n.putDouble("saint_ride_z", at.z);
        } else e.teleportTo(at.x, at.y, at.z);
        e.setDeltaMovement(Vec3.ZERO);
        e.fallDistance = 0;
    }

    /**
     * Checks every corridor, not just the one being ticked, so overlapping corridors don't release
     * an entity early.
     */
    private static boolean inCorridor(Entity e) {
        for (Route o : ROUTES.values()) {
            if (!o.spell.equals("arcana:phase_corridor") || o.level != e.level()) continue;
            ServerPlayer owner = o.level.getServer().getPlayerList().getPlayer(o.owner);
            if (owner != null && SaintTargets.ally(owner, e) && contains(o, e.position().add(0, 1, 0))) return true;
        }
        return false;
    }

    /**
     * The first route to tag an entity wins, and later calls keep its entry point. The stored
     * point is the route's first sample moved down to foot level.
     */
    private static void saveEscape(Entity e, Route r) {
        if (e.getPersistentData().contains("saint_escape")) return;
        CompoundTag n = new CompoundTag();
        n.putString("dimension", r.level.dimension().location().toString());
        Vec3 entry = r.path.getFirst().add(0, -1, 0);
        n.putDouble("x", entry.x);
        n.putDouble("y", entry.y);
        n.putDouble("z", entry.z);
        e.getPersistentData().put("saint_escape", n);
    }

    /**
     * Tries the nearer end, then the other end, then the heightmap top above the level's shared
     * spawn point. The tag is removed whatever the outcome.
     */
    private static void escape(Entity e, Route r) {
        Vec3 a = r.path.getFirst().add(0, -1, 0), b = r.path.getLast().add(0, -1, 0);
        Vec3 want = e.distanceToSqr(a) < e.distanceToSqr(b) ? a : b;
        if (!exitSafe(r.level, want)) want = want == a ? b : a;
        if (exitSafe(r.level, want)) move(e, want);
        else {
            BlockPos spawn = r.level.getSharedSpawnPos();
            BlockPos safe = r.level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn);
            move(e, Vec3.atBottomCenterOf(safe).add(0, 1, 0));
        }
        e.getPersistentData().remove("saint_escape");
    }

    /**
     * Returns every tagged entity in the route's area to safety before the route vanishes, then
     * drops its riders and the route and ends its visuals. The owner may be null here.
     */
    private static void end(ServerPlayer p, Route r) {
        for (Entity e : r.level.getAllEntities())
            if (contains(r, e.position().add(0, 1, 0)) && e.getPersistentData().contains("saint_escape")) escape(e, r);
        RIDERS.values().removeIf(v -> v.route == r);
        ROUTES.remove(r.id);
        SaintVisuals.end(r.level, r.id, r.owner, null, r.spell, r.path.getFirst(), r.radius,
                r.mastery, r.tier, r.path);
    }

    /**
     * Runs in three steps: routes (expiry, corridor tags, rail damage, boarding), then rider
     * movement, then the diff of powered cells. Cooldowns use overworld time, while expiry uses
     * each route's own level time.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        IdentityHashMap<ServerLevel, Set<BlockPos>> nextPower = new IdentityHashMap<>();
        long now = event.getServer().overworld().getGameTime();
        COOLDOWNS.values().removeIf(v -> v <= now);
        for (Route r : List.copyOf(ROUTES.values())) {
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(r.owner);
            // A route ends when its owner is offline, dead or in another level, or when its time
            // has run out.
            if (p == null || !p.isAlive() || p.level() != r.level || r.level.getGameTime() >= r.expires) {
                end(p, r);
                continue;
            }
            if (now % 20 == 0) sync(p, r);
            if (r.spell.equals("arcana:thunder_rail") && r.tier >= 1) {
                // Tier 1+ rails power the foot block under each path point; the set is built fresh
                // here and swapped in at the end.
                Set<BlockPos> cells = nextPower.computeIfAbsent(r.level, l -> new HashSet<>());
                for (Vec3 v : r.path) cells.add(BlockPos.containing(v.add(0, -1, 0)));
            }
            // Scans entities in a box spanning the two ends, widened by the spell's range plus 2.
            AABB box = new AABB(r.path.getFirst(), r.path.getLast()).inflate(SaintBalance.range(r.spell, r.mastery) + 2);
            // Counts riders on this route once, then counts up locally as entities board, so the
            // cap of 4 + mastery holds within one tick.
            int riders = (int) RIDERS.values().stream().filter(v -> v.route == r).count();
            for (LivingEntity e : r.level.getEntitiesOfClass(LivingEntity.class, box, x -> x.isAlive() && !x.isSpectator())) {
                boolean ally = SaintTargets.ally(p, e);
                if (r.spell.equals("arcana:phase_corridor")) {
                    if (ally && contains(r, e.position().add(0, 1, 0))) {
                        saveEscape(e, r);
                        e.fallDistance = 0;
                    } else if (e.getPersistentData().contains("saint_escape")
                            && !RIDERS.containsKey(e.getUUID()) && !inCorridor(e)) {
                        if (!exitSafe(r.level, e.position())) escape(e, r);
                        else e.getPersistentData().remove("saint_escape");
                    }
                }
                // Tier 2+ rails strike non-allied enemies within 1.5 blocks (squared 2.25) of any
                // path point once every 20 ticks. A successful hit sets the target's motion to a
                // small upward push.
                if (r.spell.equals("arcana:thunder_rail") && r.tier >= 2 && !ally
                        && SaintTargets.enemy(p, e) && r.path.stream().anyMatch(v -> e.distanceToSqr(v) < 2.25)
                        && now % 20 == 0 && SaintTargets.hit(p, e, e.position(), 10 + r.mastery, r.spell)) {
                    e.setDeltaMovement(new Vec3(0, 0.35, 0));
                    SaintVisuals.burst(p, r.spell, e.position(), 2, List.of(e.position().add(0, 8, 0)));
                }
                if (!ally || COOLDOWNS.containsKey(e.getUUID()) || RIDERS.containsKey(e.getUUID())
                        || e.isShiftKeyDown() || e.isPassenger()) continue;
                boolean rail = r.spell.equals("arcana:thunder_rail");
                // Corridors teleport only at tier 2+, and rails stop taking riders at 4 + mastery.
                if ((!rail && r.tier < 2) || (rail && riders >= 4 + r.mastery)) continue;
                // Boarding needs the entity within about 1.22 blocks (square root of 1.5) of an
                // end's foot spot.
                boolean start = e.distanceToSqr(r.path.getFirst().add(0, -1, 0)) < 1.5;
                boolean end = e.distanceToSqr(r.path.getLast().add(0, -1, 0)) < 1.5;
                if (!start && !end) continue;
                saveEscape(e, r);
                if (rail) {
                    // Boarding at the far end rides the path backwards.
                    RIDERS.put(e.getUUID(), new Rider(r, e, end));
                    riders++;
                } else {
                    // A tier 2+ corridor sends the entity to the opposite end, and a 40-tick
                    // cooldown keeps it from bouncing straight back. If that end is unsafe,
                    // nothing moves, but the tag stays.
                    Vec3 exit = (end ? r.path.getFirst() : r.path.getLast()).add(0, -1, 0);
                    if (exitSafe(r.level, exit)) {
                        move(e, exit);
                        e.getPersistentData().remove("saint_escape");
                        COOLDOWNS.put(e.getUUID(), now + 40);
                        SaintVisuals.burst(p, r.spell, exit, 2, List.of());
                    }
                }
            }
        }
        for (Rider r : List.copyOf(RIDERS.values())) {
            Route route = r.route;
            Entity e = route.level.getEntity(r.entity);
            ServerPlayer owner = event.getServer().getPlayerList().getPlayer(route.owner);
            // An entity not found in the route's level is dropped without escape.
            if (e == null) {
                RIDERS.remove(r.entity);
                continue;
            }
            if (owner == null || !SaintTargets.ally(owner, e) || !e.isAlive()) {
                escape(e, route);
                RIDERS.remove(r.entity);
                continue;
            }
            List<Vec3> path = r.reverse ? route.path.reversed() : route.path;
            // Blocks moved per tick: mastery 5 gives 0.975. With segments 0.8 long and along at
            // 0.5, the first 0.3 finishes the segment, and the remaining 0.675 becomes along on
            // the next one.
            double budget = 0.65 + route.mastery * 0.065;
            while (budget > 0 && r.segment < path.size() - 1) {
                Vec3 a = path.get(r.segment), b = path.get(r.segment + 1);
                double left = a.distanceTo(b) - r.along;
                if (budget < left) { r.along += budget; budget = 0; }
                else { budget -= left; r.segment++; r.along = 0; }
            }
            // Past the last segment the rider sits at the final point; otherwise it sits part way
            // along the current segment.
            Vec3 at = r.segment >= path.size() - 1 ? path.getLast()
                    : path.get(r.segment).lerp(path.get(r.segment + 1), r.along / path.get(r.segment).distanceTo(path.get(r.segment + 1)));
            at = at.add(0, -1, 0);
            // An unsafe step ends the ride with an escape instead of moving into blocks.
            if (!exitSafe(route.level, at)) {
                escape(e, route);
                RIDERS.remove(r.entity);
                continue;
            }
            move(e, at);
            // Arrival clears the tag and sets a 40-tick cooldown before boarding again.
            if (r.segment >= path.size() - 1) {
                RIDERS.remove(r.entity);
                e.getPersistentData().remove("saint_escape");
                COOLDOWNS.put(e.getUUID(), now + 40);
            }
        }
        // POWER is replaced before neighbour updates, so blocks reacting to them read the new
        // state. Only cells that turned on or off this tick, in loaded chunks, notify themselves
        // and their six neighbours.
        Set<ServerLevel> levels = new HashSet<>(POWER.keySet());
        levels.addAll(nextPower.keySet());
        IdentityHashMap<ServerLevel, Set<BlockPos>> old = new IdentityHashMap<>(POWER);
        POWER.clear();
        POWER.putAll(nextPower);
        for (ServerLevel l : levels) {
            Set<BlockPos> changed = new HashSet<>(old.getOrDefault(l, Set.of()));
            changed.addAll(nextPower.getOrDefault(l, Set.of()));
            Set<BlockPos> same = new HashSet<>(old.getOrDefault(l, Set.of()));
            same.retainAll(nextPower.getOrDefault(l, Set.of()));
            changed.removeAll(same);
            for (BlockPos pos : changed) if (l.hasChunkAt(pos)) {
                l.updateNeighborsAt(pos, Blocks.REDSTONE_BLOCK);
                for (Direction d : Direction.values()) l.updateNeighborsAt(pos.relative(d), Blocks.REDSTONE_BLOCK);
            }
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // A player who logged out while tagged is moved to the stored entry point.
        if (!(event.getEntity() instanceof ServerPlayer p) || !p.getPersistentData().contains("saint_escape")) return;
        CompoundTag n = p.getPersistentData().getCompound("saint_escape");
        ResourceLocation dimension = ResourceLocation.tryParse(n.getString("dimension"));
        if (dimension == null) return;
        ServerLevel l = p.server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        if (l != null) {
            Vec3 at = new Vec3(n.getDouble("x"), n.getDouble("y"), n.getDouble("z"));
            // Loads the target chunk first, because exitSafe fails in unloaded chunks. If the spot
            // is still unsafe, the tag stays and is tried again at the next login.
            l.getChunkAt(BlockPos.containing(at));
            if (exitSafe(l, at)) {
                p.teleportTo(l, at.x, at.y, at.z, p.getYRot(), p.getXRot());
                p.getPersistentData().remove("saint_escape");
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A rider who logs out is escaped at once, and every route they own ends.
        if (event.getEntity() instanceof ServerPlayer p) {
            Rider r = RIDERS.remove(p.getUUID());
            if (r != null) escape(p, r.route);
            for (Route route : List.copyOf(ROUTES.values()))
                if (route.owner.equals(p.getUUID())) end(p, route);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Clears all static state so no route, rider, cooldown or power entry outlives the server
        // that made it.
        ROUTES.clear(); RIDERS.clear(); COOLDOWNS.clear(); POWER.clear();
    }

    /**
     * Lists this player's routes, but riders is the total across all routes.
     */
    public static Map<String, Object> debug(ServerPlayer p) {
        return Map.of("routes", ROUTES.values().stream().filter(r -> r.owner.equals(p.getUUID()))
                .map(r -> Map.of("spell", r.spell, "points", r.path.size(), "radius", r.radius)).toList(),
                "riders", RIDERS.size());
    }

    /**
     * Only static members; never instantiated.
     */
    private SaintTravel() {
    }
}
