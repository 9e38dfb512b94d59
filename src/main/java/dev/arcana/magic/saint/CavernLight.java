/*
 * Runs a timed cave-lighting cast for each player. start checks that the player stands in an
 * enclosed cave and records a Cave. Each server tick then advances a breadth-first flood fill
 * through connected air from that spot, limited by a per-tick cell budget and by how far the fill
 * may reach for the elapsed time. Visited cells feed a coarse floor map, typed landmarks,
 * wall-anchored wisps and light blocks recorded in SaintData, which the same tick handler dims and
 * removes once they expire. At tier 2 and above, visited cells also block hostile spawns; all cast
 * state lives in CAVES and is dropped on expiry or server stop.
 */
package dev.arcana.magic.saint;

import dev.arcana.magic.beginner.BeginnerTargets;
import dev.arcana.text.Refusal;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "arcana")
public final class CavernLight {
    /**
     * A floor sample returned by map: the position and the landmark type found there, 0 when
     * nothing notable was found.
     */
    public record Mark(BlockPos at, int kind) {
    }

    /**
     * Fill state for one cast. frontier and depths are parallel FIFO queues, so every enqueue on
     * one must be matched on the other or depths would be read against the wrong cell.
     */
    private static final class Cave {
        final UUID id;
        final UUID owner;
        final ServerLevel level;
        final BlockPos origin;
        final long born;
        final long expires;
        final int mastery;
        final int tier;
        /**
         * Depth of each frontier entry in the same order; the head value is checked against the
         * time-based reach before anything is dequeued.
         */
        final IntArrayFIFOQueue depths = new IntArrayFIFOQueue();
        /**
         * Scan results keyed by x, 16-block section of y, and z; see column.
         */
        final Long2ObjectOpenHashMap<Column> columns = new Long2ObjectOpenHashMap<>();
        final Map<Long,Vec3> wisps = new LinkedHashMap<>();
        /**
         * Enclosed air cells the fill has accepted; spawn also reads this to block hostile mobs.
         */
        final LongOpenHashSet seen = new LongOpenHashSet();
        /**
         * Every packed position ever enqueued, so neighbour expansion adds a cell to the frontier
         * at most once.
         */
        final LongOpenHashSet queued = new LongOpenHashSet();
        /**
         * 8-block cells around allies, added every 20 ticks; type 6 landmarks are only created and
         * shown outside these cells.
         */
        final LongOpenHashSet explored = new LongOpenHashSet();
        final LongArrayFIFOQueue frontier = new LongArrayFIFOQueue();
        /**
         * Cells reached inside unloaded chunks; they are requeued once loaded and meanwhile shown
         * as fork markers.
         */
        final LongOpenHashSet unloaded = new LongOpenHashSet();
        /**
         * At most one floor mark per 3-block cell, and the first one placed is kept.
         */
        final Map<Long,Mark> map = new LinkedHashMap<>();
        /**
         * Packed position to landmark type, shown to the owner at tier 1 and above; type 1 marks
         * cells whose column is not enclosed.
         */
        final Map<Long,Integer> landmarks = new LinkedHashMap<>();

        Cave(ServerPlayer player, SaintSpells.Plan plan) {
            id = plan.id();
            owner = player.getUUID();
            level = player.serverLevel();
            // The fill starts one block above the feet, the same spot validate scans.
            origin = player.blockPosition().above();
            born = level.getGameTime();
            // born and expires are in this level's game time; tick converts to the overworld clock
            // before it stores a light's expiry.
            expires = born + SaintBalance.duration("arcana:cavern_illumination", plan.mastery(), plan.tier());
            mastery = plan.mastery();
            tier = plan.tier();
            frontier.enqueue(origin.asLong());
            queued.add(origin.asLong());
            depths.enqueue(0);
        }
    }

    /**
     * Active casts keyed by owner; a new cast by the same player replaces the old entry.
     */
    private static final Map<UUID, Cave> CAVES = new LinkedHashMap<>();

    private CavernLight() {
    }

    /**
     * Vertical extent found by scan; cave is true only when both a collidable floor and a
     * three-block terrain roof were found.
     */
    private record Column(int floor, int ceiling, boolean cave) {
    }

    private static boolean terrain(BlockState state) {
        return state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER)
            || state.is(BlockTags.DIRT) || state.is(BlockTags.TERRACOTTA) || state.is(Blocks.END_STONE);
    }

    /**
     * Searches up to 96 blocks each way. If the world edge or an unloaded chunk ends a search
     * first, that bound stays at 96 away and the side counts as not solid, so the column is not a
     * cave.
     */
    private static Column scan(ServerLevel level, BlockPos at) {
        var floor = at.getY() - 96;
        var ceiling = at.getY() + 96;
        var solidFloor = false;
        var solidRoof = false;
        for (var index = 1; index <= 96; index++) {
            var position = at.above(index);
            if (!level.isInWorldBounds(position) || !level.hasChunkAt(position)) break;
            var state = level.getBlockState(position);
            if (state.canOcclude()) {
                ceiling = position.getY();
                // A roof counts only when the first occluding block and the two above it are all
                // natural terrain, so a thin or placed roof does not make an enclosure.
                solidRoof = terrain(state) && terrain(level.getBlockState(position.above())) && terrain(level.getBlockState(position.above(2)));
                break;
            }
        }
        for (var index = 1; index <= 96; index++) {
            var position = at.below(index);
            if (!level.isInWorldBounds(position) || !level.hasChunkAt(position)) break;
            var state = level.getBlockState(position);
            // The floor test uses collision shape rather than occlusion, so non-full blocks such
            // as slabs still count as ground.
            if (!state.getCollisionShape(level, position).isEmpty()) {
                floor = position.getY();
                solidFloor = true;
                break;
            }
        }
        var cave = solidFloor && solidRoof;
        return new Column(floor, ceiling, cave);
    }

    /**
     * Reuses the cached Column only when the queried height lies strictly between its floor and
     * ceiling, otherwise rescans and overwrites it. With a cached floor 30 and ceiling 50, y 40
     * reuses it and y 50 rescans.
     */
    private static Column column(Cave cave, BlockPos at) {
        var key = BlockPos.asLong(at.getX(), Math.floorDiv(at.getY(), 16), at.getZ());
        var result = cave.columns.get(key);
        if (result == null || at.getY() <= result.floor || at.getY() >= result.ceiling) {
            result = scan(cave.level, at);
            cave.columns.put(key, result);
        }
        return result;
    }

    /**
     * Throws a Refusal when the spot above the player lacks a floor or terrain roof; start repeats
     * this check.
     */
    public static void validate(ServerPlayer player) {
        if (!scan(player.serverLevel(), player.blockPosition().above()).cave) {
            throw Refusal.of("arcana.saint.cavern_illumination.no_cave");
        }
    }

    /**
     * An earlier cast by the same player is replaced and its progress lost; lights it placed
     * remain in SaintData.
     */
    public static void start(ServerPlayer player, SaintSpells.Plan plan) {
        validate(player);
        CAVES.put(player.getUUID(), new Cave(player, plan));
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.7f, 0.75f);
    }

    /**
     * Returns a point 0.4 from the cell centre toward the first loaded occluding horizontal
     * neighbour, which is 0.1 from that wall's face, or null when there is no side wall.
     */
    private static Vec3 wall(ServerLevel level, BlockPos at) {
        for (var direction : Direction.Plane.HORIZONTAL) {
            var surface = at.relative(direction);
            if (level.hasChunkAt(surface) && level.getBlockState(surface).canOcclude()) {
                return Vec3.atCenterOf(at).add(Vec3.atLowerCornerOf(direction.getNormal()).scale(0.4));
            }
        }
        return null;
    }

    /**
     * Light blocks count as air, so the fill passes through lights already placed; unloaded or
     * out-of-world positions count as blocked.
     */
    private static boolean air(ServerLevel level, BlockPos at) {
        if (!level.isInWorldBounds(at) || !level.hasChunkAt(at)) return false;
        var state = level.getBlockState(at);
        return state.isAir() || state.is(Blocks.LIGHT);
    }

    /**
     * Checks the six neighbours in Direction order and returns on the first one that is lava (2),
     * a spawner or trial spawner (4) or in the c:ores tag (5). Failing those, a cell with ground
     * under it returns 3 when some horizontal neighbour has six air blocks straight below,
     * otherwise 0.
     */
    private static int landmark(ServerLevel level, BlockPos at) {
        for (var direction : Direction.values()) {
            var next = at.relative(direction);
            if (!level.hasChunkAt(next)) continue;
            var state = level.getBlockState(next);
            if (state.is(Blocks.LAVA) || state.getFluidState().is(FluidTags.LAVA)) return 2;
            if (state.is(Blocks.SPAWNER) || state.is(Blocks.TRIAL_SPAWNER)) return 4;
            if (state.is(BlockTags.create(ResourceLocation.parse("c:ores")))) return 5;
        }
        if (!air(level, at.below())) {
            for (var direction : List.of(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST)) {
                var edge = at.relative(direction);
                var drop = true;
                for (var index = 1; index <= 6; index++) {
                    if (!air(level, edge.below(index))) {
                        drop = false;
                        break;
                    }
                }
                if (drop) return 3;
            }
        }
        return 0;
    }

    /**
     * Advances every cast, then sweeps stored lights. Casts whose owner is offline, dead, in
     * another level or past expiry are removed before any work is done on them.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        var server = event.getServer();
        var data = SaintData.get(server);
        // Light expiry is on the overworld clock, while cast timing uses each cave's own level
        // time.
        var clock = server.overworld().getGameTime();
        // Cells processed across all casts in one tick are capped at 3600, so casts earlier in
        // CAVES can use it up before later ones run.
        var sharedBudget = 3600;
        for (var cave : List.copyOf(CAVES.values())) {
            var player = server.getPlayerList().getPlayer(cave.owner);
            var now = cave.level.getGameTime();
            if (player == null || player.level() != cave.level || !player.isAlive() || now >= cave.expires) {
                CAVES.remove(cave.owner);
                continue;
            }
            if (now % 20L == 0L) {
                for (var ally : cave.level.players()) {
                    if (SaintTargets.ally(player, ally)) {
                        var x = Math.floorDiv(ally.getBlockX(), 8);
                        var y = Math.floorDiv(ally.getBlockY(), 8);
                        var z = Math.floorDiv(ally.getBlockZ(), 8);
                        for (var dx = -1; dx <= 1; dx++)
                            for (var dz = -1; dz <= 1; dz++)
                                cave.explored.add(BlockPos.asLong(x + dx, y, z + dz));
                    }
                }
            }
            // Checks up to 512 unloaded cells every 80 ticks; moved counts cells examined, not
            // cells requeued. A requeued cell's depth becomes its Manhattan distance to origin.
            if (now % 80L == 0L) {
                var iterator = cave.unloaded.iterator();
                var moved = 0;
                while (iterator.hasNext() && moved++ < 512) {
                    var cell = iterator.nextLong();
                    if (cave.level.hasChunkAt(BlockPos.of(cell))) {
                        cave.frontier.enqueue(cell);
                        cave.depths.enqueue(BlockPos.of(cell).distManhattan(cave.origin));
                        iterator.remove();
                    }
                }
            }
            var wave = new ArrayList<Vec3>();
            // For example, mastery 5 at tier 2 gives 80 + 300 + 800 = 1180 cells, lowered to
            // whatever remains of the shared 3600.
            var budget = Math.max(0, Math.min(sharedBudget, 80 + cave.mastery * 60 + (cave.tier >= 2 ? 800 : 0)));
            // Flood fill outward; the reachable depth grows with elapsed time.
            while (budget-- > 0 && !cave.frontier.isEmpty()) {
                // Stops when the next depth exceeds elapsed ticks times (0.55 + 0.15 per mastery),
                // plus one. At mastery 3 after 100 ticks that is 100 × 1.0 + 1 = 101.
                if (cave.depths.firstInt() > (now - cave.born) * (0.55 + cave.mastery * 0.15) + 1.0) break;
                sharedBudget--;
                var packed = cave.frontier.dequeueLong();
                var depth = cave.depths.dequeueInt();
                // A cell requeued from unloaded can appear twice, so accepted cells are skipped
                // here.
                if (cave.seen.contains(packed)) continue;
                var at = BlockPos.of(packed);
                if (!cave.level.hasChunkAt(at)) {
                    cave.unloaded.add(packed);
                    continue;
                }
                // Below tier 2 the fill stays within radius 24 + 4 per mastery of origin, 40
                // blocks at mastery 4. Rejected cells remain in queued and are never tried again.
                if (!air(cave.level, at) || (cave.tier < 2 && at.distSqr(cave.origin) > Math.pow(24 + cave.mastery * 4, 2))) continue;
                var enclosure = column(cave, at);
                // An open or thin-roofed column ends the fill on that path; at tier 1 and above it
                // is remembered as a type 1 opening.
                if (!enclosure.cave) {
                    if (cave.tier >= 1) cave.landmarks.put(packed, 1);
                    continue;
                }
                cave.seen.add(packed);
                var landmark = landmark(cave.level, at);
                if (landmark == 1) {
                    if (cave.tier >= 1) cave.landmarks.put(packed, 1);
                    continue;
                }
                var floor = !air(cave.level, at.below());
                // Marks floor cells on the 9-block x/z grid with no other landmark and outside
                // explored cells as type 6.
                if (cave.tier >= 1 && floor && landmark == 0 && Math.floorMod(at.getX(), 9) == 0 && Math.floorMod(at.getZ(), 9) == 0
                    && !cave.explored.contains(BlockPos.asLong(Math.floorDiv(at.getX(), 8), Math.floorDiv(at.getY(), 8), Math.floorDiv(at.getZ(), 8)))) {
                    landmark = 6;
                }
                // Samples only floor cells where x + z is a multiple of 3.
                if (floor && Math.floorMod(at.getX() + at.getZ(), 3) == 0) {
                    var key = new BlockPos(Math.floorDiv(at.getX(), 3) * 3, Math.floorDiv(at.getY(), 3) * 3, Math.floorDiv(at.getZ(), 3) * 3).asLong();
                    cave.map.putIfAbsent(key, new Mark(at.immutable(), landmark));
                }
                if (cave.tier >= 1 && landmark > 1 && Math.floorMod(at.getX() + at.getZ(), 3) == 0) cave.landmarks.put(packed, landmark);
                // Lights go on a sparse lattice, with x + z a multiple of 5 and y a multiple of 4,
                // and only where BeginnerTargets.usable allows.
                if (Math.floorMod(at.getX() + at.getZ(), 5) == 0 && Math.floorMod(at.getY(), 4) == 0 && BeginnerTargets.usable(player, at)) {
                    var key = GlobalPos.of(cave.level.dimension(), at);
                    var old = data.lights.get(key);
                    // Mastery 4 gives 12; mastery 10 or more gives 15.
                    var brightness = Math.min(15, 10 + cave.mastery / 2);
                    // Places a light only in real air or over an existing record. A record keeps
                    // the later expiry and the brighter level, and the cave's remaining time is
                    // carried onto the overworld clock.
                    if (old != null || cave.level.getBlockState(at).isAir()) {
                        var until = Math.max(old == null ? 0L : old.expires(), clock + (cave.expires - now));
                        var light = Math.max(brightness, old == null ? 0 : old.light());
                        // Flag 18 is Block.UPDATE_CLIENTS plus UPDATE_KNOWN_SHAPE: clients get the
                        // change without neighbour shape updates.
                        cave.level.setBlock(at, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, light), 18);
                        data.lights.put(key, new SaintData.Lamp(until, light));
                        data.setDirty();
                    }
                }
                // The mixed hash picks about one cell in five for a wisp; each anchor is stored
                // once, and at most 32 new ones go into this tick's wave.
                if (Math.floorMod(HashCommon.mix(packed), 5) == 0) {
                    var anchor = wall(cave.level, at);
                    if (anchor != null && cave.wisps.putIfAbsent(packed, anchor) == null && wave.size() < 32) wave.add(anchor);
                }
                for (var direction : Direction.values()) {
                    var next = at.relative(direction);
                    // queued.add is false for cells already enqueued, which keeps duplicates out
                    // of the frontier.
                    if (cave.queued.add(next.asLong())) {
                        cave.frontier.enqueue(next.asLong());
                        cave.depths.enqueue(depth + 1);
                    }
                }
            }
            if (!wave.isEmpty()) SaintVisuals.send(player, UUID.randomUUID(), null, "arcana:cavern_illumination", 1, Vec3.atCenterOf(cave.origin), 4.0, now, 85, wave);
            if (now % 20L == 0L) {
                for (var viewer : cave.level.players()) {
                    // Every player in the level gets up to 160 wisps within 72 blocks (5184 is 72
                    // squared).
                    var points = cave.wisps.values().stream().filter(v -> viewer.distanceToSqr(v) < 5184D).limit(160).toList();
                    if (!points.isEmpty()) {
                        PacketDistributor.sendToPlayer(viewer, new SaintVisuals.Effect(cave.level.dimension().location(), cave.id, cave.owner,
                            SaintVisuals.NONE, 0, 6, cave.mastery, cave.tier, Vec3.atCenterOf(cave.origin), 4.0, cave.born, (int) (cave.expires - cave.born), points, false));
                    }
                }
            }
            if (cave.tier >= 1 && now % 30L == 0L) {
                // Takes landmarks within 80 blocks of the owner, drops type 6 ones whose cell is
                // now explored, and caps the list at 96 before grouping by type.
                var marks = cave.landmarks.entrySet().stream().filter(en -> {
                    var pos = BlockPos.of(en.getKey());
                    return pos.distSqr(player.blockPosition()) < 6400D
                        && (en.getValue() != 6 || !cave.explored.contains(BlockPos.asLong(Math.floorDiv(pos.getX(), 8), Math.floorDiv(pos.getY(), 8), Math.floorDiv(pos.getZ(), 8))));
                }).limit(96).toList();
                for (var type = 1; type <= 6; type++) {
                    var wanted = type;
                    var points = marks.stream().filter(en -> en.getValue() == wanted).map(en -> wall(cave.level, BlockPos.of(en.getKey())))
                        .filter(Objects::nonNull).toList();
                    // The id comes from the cast id and type, so each type keeps the same id on
                    // every 30-tick resend.
                    if (!points.isEmpty()) SaintVisuals.send(player, UUID.nameUUIDFromBytes((cave.id + ":" + type).getBytes(StandardCharsets.UTF_8)),
                        null, "arcana:cavern_illumination", 5, player.position(), type, cave.born, (int) (cave.expires - cave.born), points);
                }
                var forks = new ArrayList<Vec3>();
                var iterator = cave.unloaded.iterator();
                while (iterator.hasNext() && forks.size() < 32) {
                    var anchor = wall(cave.level, BlockPos.of(iterator.nextLong()));
                    if (anchor != null) forks.add(anchor);
                }
                if (!forks.isEmpty()) SaintVisuals.send(player, UUID.randomUUID(), null, "arcana:cavern_illumination", 5, player.position(), 6.0, now, 40, forks);
            }
        }
        if (clock % 20L != 0L) return;
        var count = 0;
        for (var entry : List.copyOf(data.lights.entrySet())) {
            // At most 512 records are removed per sweep; records that are kept do not count.
            if (count >= 512) break;
            var pos = entry.getKey();
            var level = server.getLevel(pos.dimension());
            // Records in missing levels or unloaded chunks wait for a later sweep.
            if (level == null || !level.hasChunkAt(pos.pos())) continue;
            var state = level.getBlockState(pos.pos());
            var remaining = entry.getValue().expires() - clock;
            // In the last 79 ticks, a light still at its recorded level dims to remaining / 5
            // rounded up, at least 1. With 40 ticks left a level 12 light drops to 8, and the
            // record follows.
            if (remaining > 0L && remaining < 80L && state.is(Blocks.LIGHT) && state.getValue(LightBlock.LEVEL) == entry.getValue().light()) {
                var dim = Math.min(entry.getValue().light(), Math.max(1, (int) Math.ceil(remaining / 5D)));
                if (dim < entry.getValue().light()) {
                    level.setBlock(pos.pos(), state.setValue(LightBlock.LEVEL, dim), 18);
                    data.lights.put(pos, new SaintData.Lamp(entry.getValue().expires(), dim));
                    data.setDirty();
                }
            }
            // Keeps unexpired lights that are still light blocks; expired records, or records
            // whose block was replaced, are removed below.
            if (entry.getValue().expires() > clock && state.is(Blocks.LIGHT)) continue;
            // Clears the block only while it is a light at the recorded level, so a block changed
            // by something else stays.
            if (state.is(Blocks.LIGHT) && state.getValue(LightBlock.LEVEL) == entry.getValue().light()) {
                level.setBlock(pos.pos(), Blocks.AIR.defaultBlockState(), 18);
            }
            data.lights.remove(pos);
            data.setDirty();
            count++;
        }
    }

    /**
     * Fails hostile spawn checks on any cell visited by an unexpired tier 2 or higher cast in the
     * same level, including casts owned by other players.
     */
    @SubscribeEvent
    public static void spawn(MobSpawnEvent.PositionCheck event) {
        if (!(event.getEntity() instanceof Enemy)) return;
        for (var cave : CAVES.values()) {
            if (cave.tier >= 2 && cave.level == event.getLevel().getLevel() && cave.expires > cave.level.getGameTime()
                && cave.seen.contains(event.getEntity().blockPosition().asLong())) {
                event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
                return;
            }
        }
    }

    /**
     * Marks within 96 blocks horizontally and 3 vertically of x, y, z, at most 4096; the list is
     * empty without a tier 2 cast.
     */
    public static List<Mark> map(ServerPlayer player, int x, int y, int z) {
        var cave = CAVES.get(player.getUUID());
        if (cave == null || cave.tier < 2) return List.of();
        return cave.map.values().stream().filter(m -> Math.abs(m.at.getX() - x) <= 96 && Math.abs(m.at.getZ() - z) <= 96 && Math.abs(m.at.getY() - y) <= 3).limit(4096).toList();
    }

    public static Map<String, Object> debug(ServerPlayer player) {
        var cave = CAVES.get(player.getUUID());
        return cave == null ? Map.of() : Map.of("wisps", cave.wisps.size(), "visited", cave.seen.size(), "frontier", cave.frontier.size(),
            "unloaded", cave.unloaded.size(), "map", cave.map.size(), "landmarks", cave.landmarks.size(), "remaining", cave.expires - cave.level.getGameTime());
    }

    /**
     * Light records in SaintData are left alone here.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        CAVES.clear();
    }
}
