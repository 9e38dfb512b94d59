package dev.arcana.magic.arts.emperor;

import dev.arcana.magic.arts.ArtsBlast;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTerrain;
import dev.arcana.util.Guard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.HangingRootsBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The duel's terrain fates, each made through {@link ArtsTerrain} and put
 * back when the duel is released:
 *
 * <ul>
 *   <li>{@code field} — untouched.</li>
 *   <li>{@code open} — growth and loose soil inside the field are cleared,
 *       whole trees only, spreading out from the centre.</li>
 *   <li>{@code pillars} — seven to nine deepslate columns rise among the
 *       duellists.</li>
 *   <li>{@code water} — a thin sheet floods the banked ground.</li>
 *   <li>{@code walls} — stone brick walls rise along arcs across the field.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "arcana")
public final class DuelTerrain {

    /** Terrain fates, indexed by the duel's {@code terrain} value. */
    public static final List<String> KINDS = List.of("field", "open", "pillars", "water", "walls");
    public static final int FIELD = 0;
    public static final int OPEN = 1;
    public static final int PILLARS = 2;
    public static final int WATER = 3;
    public static final int WALLS = 4;

    /** Pillars stand this tall over the ground they rise from. */
    public static final int PILLAR_HEIGHT = 5;
    /** Walls stand this tall. */
    public static final int WALL_HEIGHT = 3;

    /** Most cells changed per game tick by the cascade. */
    static final int PER_TICK = 160;
    /** Blocks re-seated per tick in the exit pass. */
    static final int RESTORES_PER_TICK = 24;
    /** Ticks after release before blocks are put back. */
    static final int RESTORE_DELAY = 30;
    /** Extra ticks the terrain stays held past the duel's life, as a backstop. */
    static final int BACKSTOP = 600; // 30s
    /** Particle bursts spent per tick on the cascade and the exit pass. */
    static final int PARTICLES_PER_TICK = 8;
    /** Retries a restore waits out an entity in its way before relocating it. */
    static final int PATIENCE = 40;
    /** Spots each pillar or wall tries before it is given up. */
    static final int ATTEMPTS = 8;

    /** What one change does to its cell. */
    enum Mode { CLEAR, BUILD, FLOOD }

    /** One cell of the plan; {@code rank} orders cells within the same tick. */
    record Change(BlockPos pos, BlockState state, int due, Mode mode, int rank) {}

    /** What the exit pass needs to undo one placement. */
    record Placed(BlockPos pos, Mode mode, BlockState original, int rank) {}

    /** Everything one duel's terrain fate will change, and what it has changed. */
    static final class Plan {
        final int kind;
        final List<Change> todo = new ArrayList<>();
        final List<Placed> done = new ArrayList<>();
        /** Cells still waiting to be changed; the support test counts them as gone. */
        final Set<Long> pending = new HashSet<>();
        /** Cells already flooded; they bank their neighbours. */
        final Set<Long> flooded = new HashSet<>();
        int next;
        int skipped;
        int trees;
        int keptTrees;
        int held;
        int dry;
        int raised;

        Plan(int kind) {
            this.kind = kind;
        }

        Map<String, Object> debug() {
            LinkedHashMap<String, Object> out = new LinkedHashMap<>();
            out.put("kind", KINDS.get(kind));
            out.put("planned", todo.size());
            out.put("set", done.size());
            out.put("skipped", skipped);
            out.put("pending", todo.size() - next);
            if (kind == OPEN) {
                out.put("trees", trees);
                out.put("keptTrees", keptTrees);
                out.put("held", held);
            }
            if (kind == WATER) out.put("dry", dry);
            if (kind == PILLARS || kind == WALLS) out.put("raised", raised);
            return out;
        }
    }

    record Restore(ServerLevel level, BlockPos pos, Mode mode, BlockState original, long due, int tries) {}

    private static final List<Restore> RESTORING = new ArrayList<>();
    /** Built block positions → their level, so their drops can be cancelled. */
    private static final Map<Long, ServerLevel> BUILT = new HashMap<>();

    private DuelTerrain() {}

    // ═══════════════════════════════════════ plans ═══════════════════════════

    /** Plan {@code d}'s terrain fate around the duellists' positions. */
    static Plan plan(TheDuel.Duel d, List<Vec3> duellists) {
        ArrayList<Vec3> stands = new ArrayList<>();
        for (Vec3 p : duellists) stands.add(standing(d, p));
        Plan plan = new Plan(d.terrain);
        switch (d.terrain) {
            case OPEN -> open(d, plan);
            case PILLARS -> pillars(d, stands, plan);
            case WATER -> water(d, plan);
            case WALLS -> walls(d, stands, plan);
            default -> {}
        }
        // Cells are played in due order. Within a tick, higher ranks go first, so what leans goes
        // before its support, and then the cascade runs from the top down.
        plan.todo.sort(Comparator.comparingInt(Change::due)
                .thenComparingInt(Change::rank)
                .thenComparingInt(c -> -c.pos().getY()));
        // Every planned cell starts as pending. The live support test treats it as already gone,
        // because it will be cleared too.
        for (Change c : plan.todo) plan.pending.add(c.pos().asLong());
        return plan;
    }

    /** Pull a position inside the disc. */
    private static Vec3 standing(TheDuel.Duel d, Vec3 p) {
        double limit = d.radius - 1.3;
        if (d.horizontal(p) <= limit) return p;
        Vec3 out = d.outward(p);
        return new Vec3(d.center.x + out.x * limit, p.y, d.center.z + out.z * limit);
    }

    /** Due tick of a front spreading from the centre toward the rim, with jitter. */
    private static int spreading(TheDuel.Duel d, double dist, int x, int z) {
        // Due ticks run from about 2 at the centre to about 21 at the rim, with up to 3 ticks of
        // jitter. At half the radius with a hash of 0.5, that is 2 + (int)(8 + 1.5) = 11.
        return 2 + (int) (16.0 * dist / d.radius + ArtsBlast.hash(d.seed, x * 31 + z * 17) * 3.0);
    }

    // ── open field ───────────────────────────────────────────────────────────

    private static void open(TheDuel.Duel d, Plan plan) {
        ServerLevel level = d.level;
        // The small epsilon keeps a floor at an exact block height from rounding down into the
        // block below.
        int floor = Mth.floor(d.floor() + 0.01);
        int low = floor - 3;
        // Reach above the floor past the duel's rise.
        int top = floor + (int) Math.ceil(12.0 + TheDuel.rise(d.radius));
        double r = d.radius - 0.5;
        int x0 = Mth.floor(d.center.x - r), x1 = Mth.floor(d.center.x + r);
        int z0 = Mth.floor(d.center.z - r), z1 = Mth.floor(d.center.z + r);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // Gather the clearable growth and soil inside the disc.
        LinkedHashMap<Long, BlockState> soft = new LinkedHashMap<>();
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            double dx = x + 0.5 - d.center.x, dz = z + 0.5 - d.center.z;
            if (dx * dx + dz * dz > r * r) continue;
            // Whole columns in unloaded chunks are skipped, based on the loaded state at the floor
            // height.
            if (!level.isLoaded(pos.set(x, floor, z))) continue;
            for (int y = low; y <= top; y++) {
                BlockState state = level.getBlockState(pos.set(x, y, z));
                if (clearable(state, y - floor)) soft.put(BlockPos.asLong(x, y, z), state);
            }
        }
        if (soft.isEmpty()) return;

        // Keep the cells attached entities sit in, and the blocks they hang from.
        List<BlockAttachedEntity> hung = level.getEntitiesOfClass(BlockAttachedEntity.class,
                new AABB(x0, low, z0, x1 + 1, top + 1, z1 + 1));
        for (BlockAttachedEntity e : hung) {
            // An attached entity's own cell and, for hanging ones, the block behind it are never
            // cleared, so the entity keeps its support.
            soft.remove(e.getPos().asLong());
            if (e instanceof HangingEntity h) soft.remove(e.getPos().relative(h.getDirection().getOpposite()).asLong());
        }

        // ── trees: flood-fill 6-connected groups of logs and leaves ──
        HashMap<Long, Integer> treeOf = new HashMap<>();
        ArrayList<List<Long>> trees = new ArrayList<>();
        // This iterates over a copy, because whole trees are removed from the map during the loop.
        for (long key : List.copyOf(soft.keySet())) {
            BlockState first = soft.get(key);
            if (first == null || treeOf.containsKey(key) || !tree(first)) continue;
            int index = trees.size();
            ArrayList<Long> members = new ArrayList<>();
            boolean whole = true, natural = false, trunk = false;
            ArrayDeque<Long> queue = new ArrayDeque<>();
            queue.add(key);
            treeOf.put(key, index);
            while (!queue.isEmpty()) {
                long at = queue.poll();
                members.add(at);
                BlockState s = soft.get(at);
                if (s.is(BlockTags.LOGS)) trunk = true;
                else if (s.hasProperty(LeavesBlock.PERSISTENT) && !s.getValue(LeavesBlock.PERSISTENT)) natural = true;
                for (Direction dir : Direction.values()) {
                    long next = BlockPos.offset(at, dir);
                    if (treeOf.containsKey(next)) continue;
                    BlockState ns = soft.get(next);
                    if (ns != null) {
                        if (tree(ns)) {
                            treeOf.put(next, index);
                            queue.add(next);
                        }
                    } else {
                        // The tree goes on outside what may be cleared.
                        pos.set(BlockPos.getX(next), BlockPos.getY(next), BlockPos.getZ(next));
                        // A tree that reaches an unloaded or unclearable log or leaf outside the
                        // set is not whole, and the whole group is kept.
                        if (!level.isLoaded(pos) || tree(level.getBlockState(pos))) whole = false;
                    }
                }
            }
            trees.add(members);
            // Whole trees only, and a trunk only with natural leaves on it.
            if (!whole || (!natural && trunk)) {
                plan.keptTrees++;
                for (long at : members) soft.remove(at);
                continue;
            }
            plan.trees++;
        }

        // ── support fixpoint: keep cells whose neighbours would not stay without them ──
        int before = soft.size();
        boolean settled = false;
        // Dropping a cell can strand its neighbours, so this repeats until nothing more drops, for
        // at most 64 passes.
        for (int pass = 0; pass < 64 && !settled; pass++) {
            ArrayList<Long> drop = new ArrayList<>();
            for (long key : soft.keySet()) {
                for (Direction dir : Direction.values()) {
                    long next = BlockPos.offset(key, dir);
                    if (soft.containsKey(next)) continue;
                    if (!stays(level, pos.set(BlockPos.getX(next), BlockPos.getY(next), BlockPos.getZ(next)), dir)) {
                        drop.add(key);
                        break;
                    }
                }
            }
            settled = drop.isEmpty();
            for (long key : drop) {
                Integer tree = treeOf.get(key);
                // The containsKey check stops a tree from being counted twice when several of its
                // members are dropped in the same pass.
                if (tree != null && soft.containsKey(key)) {
                    // A tree is kept whole.
                    for (long at : trees.get(tree)) soft.remove(at);
                    plan.trees--;
                    plan.keptTrees++;
                    continue;
                }
                soft.remove(key);
            }
        }
        // If the support never settles, no change is trusted and nothing is cleared.
        if (!settled) soft.clear(); // never settled: keep everything
        // held counts every cell kept for support, including the trees kept whole during the
        // fixpoint.
        plan.held = before - soft.size();

        // ── due ticks: outward wave; what leans goes no later than, and before, its support ──
        HashMap<Long, Integer> due = new HashMap<>(), rank = new HashMap<>();
        for (long key : soft.keySet()) {
            int x = BlockPos.getX(key), z = BlockPos.getZ(key);
            double dx = x + 0.5 - d.center.x, dz = z + 0.5 - d.center.z;
            due.put(key, spreading(d, Math.sqrt(dx * dx + dz * dz), x, z));
            rank.put(key, 0);
        }
        for (List<Long> members : trees) {
            int first = Integer.MAX_VALUE;
            for (long at : members) if (due.containsKey(at)) first = Math.min(first, due.get(at));
            if (first == Integer.MAX_VALUE) continue;
            // A tree's cells all go together, at its earliest tick.
            for (long at : members) if (due.containsKey(at)) {
                due.put(at, first);
            }
        }
        // Leaning cells pull their due tick down to their support's, and the support's rank rises
        // above theirs. This propagates up to 32 passes along chains of leaning blocks.
        for (int pass = 0; pass < 32; pass++) {
            boolean changed = false;
            for (var entry : soft.entrySet()) {
                long key = entry.getKey();
                for (Direction dir : Direction.values()) {
                    long next = BlockPos.offset(key, dir);
                    BlockState ns = soft.get(next);
                    // This uses the lenient judgement, because only planned neighbours are
                    // compared here.
                    if (ns == null || !leans(level, pos.set(BlockPos.getX(next), BlockPos.getY(next), BlockPos.getZ(next)), ns, dir, false)) continue;
                    if (due.get(next) > due.get(key)) {
                        due.put(next, due.get(key));
                        changed = true;
                    }
                    if (rank.get(key) <= rank.get(next)) {
                        rank.put(key, rank.get(next) + 1);
                        changed = true;
                    }
                }
            }
            if (!changed) break;
        }
        for (var entry : soft.entrySet()) {
            long key = entry.getKey();
            plan.todo.add(new Change(BlockPos.of(key), Blocks.AIR.defaultBlockState(),
                    due.get(key), Mode.CLEAR, rank.get(key)));
        }
    }

    private static boolean tree(BlockState s) {
        return s.is(BlockTags.LOGS) || s.is(BlockTags.LEAVES);
    }

    /**
     * Growth the terrain may clear. Soil only counts from the floor up to two
     * blocks above it.
     */
    static boolean clearable(BlockState s, int above) {
        // Air, fluids and block entities are never cleared.
        if (s.isAir() || !s.getFluidState().isEmpty() || s.hasBlockEntity()) return false;
        // Only the lower half of a double plant is planned. The upper half goes with it.
        if (s.getBlock() instanceof DoublePlantBlock) return s.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.LOWER;
        return s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS) || s.is(BlockTags.FLOWERS)
                || s.is(BlockTags.SAPLINGS) || s.is(BlockTags.REPLACEABLE_BY_TREES)
                || s.is(Blocks.SWEET_BERRY_BUSH) || s.is(Blocks.BAMBOO) || s.is(Blocks.SUGAR_CANE)
                || s.is(Blocks.CACTUS) || s.is(Blocks.BROWN_MUSHROOM) || s.is(Blocks.RED_MUSHROOM)
                || s.is(Blocks.SNOW)
                || (above >= 0 && above <= 2
                        && (s.is(BlockTags.DIRT) || s.is(BlockTags.SAND) || s.is(Blocks.GRAVEL) || s.is(Blocks.SNOW_BLOCK)));
    }

    /** Would the block at {@code pos}, one step {@code dir} from a cleared cell, stay? */
    private static boolean stays(ServerLevel level, BlockPos pos, Direction dir) {
        // An unloaded neighbour is assumed not to stay, so it blocks clearing.
        if (!level.isLoaded(pos)) return false; // unloaded: assume it would not
        BlockState s = level.getBlockState(pos);
        if (s.isAir()) return true;
        if (!s.getFluidState().isEmpty()) return dir == Direction.DOWN; // fluid stays only below
        return !leans(level, pos, s, dir, true);
    }

    /**
     * Would {@code s} at {@code pos} fall or break without the neighbour it
     * has on the side opposite {@code dir}? Full blocks never do.
     *
     * {@code strict} is the judgement against the live world: anything that
     * isn't a plant also counts as leaning sideways, and everything leans
     * on what is above it.
     */
    private static boolean leans(BlockGetter level, BlockPos pos, BlockState s, Direction dir, boolean strict) {
        // Falling blocks need what is beneath them. The UP direction means the cleared cell is
        // below.
        if (dir == Direction.UP && s.getBlock() instanceof FallingBlock) return true;
        if (dir == Direction.UP && s.getBlock() instanceof DoublePlantBlock
                && s.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.UPPER) return false; // answers to its lower half
        // Full collision blocks never lean, except the falling blocks caught above.
        if (s.isCollisionShapeFullBlock(level, pos)) return false;
        return switch (dir) {
            case UP -> !(s.getBlock() instanceof VineBlock) && !hangs(s);
            case DOWN -> strict || hangs(s);
            default -> s.getBlock() instanceof VineBlock || s.getBlock() instanceof MultifaceBlock
                    || (strict && !plant(s));
        };
    }

    private static boolean hangs(BlockState s) {
        return s.getBlock() instanceof VineBlock || s.getBlock() instanceof MultifaceBlock
                || s.getBlock() instanceof HangingRootsBlock
                || (s.hasProperty(BlockStateProperties.HANGING) && s.getValue(BlockStateProperties.HANGING));
    }

    private static boolean plant(BlockState s) {
        return s.getBlock() instanceof BushBlock || s.getBlock() instanceof DoublePlantBlock
                || s.is(BlockTags.FLOWERS) || s.is(BlockTags.SAPLINGS) || s.is(BlockTags.REPLACEABLE)
                || s.is(BlockTags.REPLACEABLE_BY_TREES) || s.is(Blocks.SUGAR_CANE) || s.is(Blocks.BAMBOO)
                || s.is(Blocks.CACTUS);
    }

    // ── pillars ──────────────────────────────────────────────────────────────

    private static void pillars(TheDuel.Duel d, List<Vec3> stands, Plan plan) {
        ServerLevel level = d.level;
        // This gives 7 to 9 pillars from the hash.
        int n = 7 + (int) (ArtsBlast.hash(d.seed, 501) * 3.0);
        double spin = ArtsBlast.hash(d.seed, 502) * Math.PI * 2.0;
        double reach = d.radius - 3.0;
        ArrayList<Vec3> raised = new ArrayList<>(); // pillar centres, for spacing
        for (int i = 0; i < n; i++) {
            for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
                int k = i + attempt * 37;
                // A golden-angle spread from the seed's spin; retries widen the
                // angle jitter and pick a random distance.
                double a = spin + i * 2.39996 + (ArtsBlast.hash(d.seed, 510 + k) - 0.5) * (0.5 + attempt * 0.5);
                double dist = attempt == 0
                        ? reach * Math.sqrt((i + 0.5 + ArtsBlast.hash(d.seed, 530 + i) * 0.4) / (n + 0.4))
                        : reach * (0.2 + 0.8 * Math.sqrt(ArtsBlast.hash(d.seed, 570 + k)));
                double px = d.center.x + Math.cos(a) * dist, pz = d.center.z + Math.sin(a) * dist;
                // Pillars keep clear of the stands by 3.2 blocks and of each other by 3.4 blocks,
                // measured between centres.
                if (beside(stands, px, pz, 3.2) || beside(raised, px, pz, 3.4)) continue;
                int bx = (int) Math.round(px), bz = (int) Math.round(pz);
                int[] footing = new int[4]; // the column's own ground, per footprint corner
                boolean levelOk = true;
                for (int c = 0; c < 4 && levelOk; c++) {
                    // Corner c maps to the 2×2 footprint. Bit 0 is x, bit 1 is z, and each corner
                    // rises from its own ground height.
                    int x = bx - 1 + (c & 1), z = bz - 1 + (c >> 1);
                    double ground = StarfallGarden.ground(level, x + 0.5, z + 0.5, d.floor());
                    // A corner more than 4 blocks off the floor rejects the spot.
                    levelOk = Math.abs(ground - d.floor()) <= 4.0;
                    footing[c] = Mth.floor(ground + 0.01);
                }
                if (!levelOk) continue;
                int beat = 3 + (int) (ArtsBlast.hash(d.seed, 550 + i) * 6.0);
                for (int c = 0; c < 4; c++) {
                    int x = bx - 1 + (c & 1), z = bz - 1 + (c >> 1);
                    for (int row = 0; row < PILLAR_HEIGHT; row++) {
                        // The top row is capped with chiseled deepslate.
                        BlockState stone = row == PILLAR_HEIGHT - 1 ? Blocks.CHISELED_DEEPSLATE.defaultBlockState()
                                : Blocks.DEEPSLATE_BRICKS.defaultBlockState();
                        plan.todo.add(new Change(new BlockPos(x, footing[c] + row, z), stone,
                                beat + row * 2, Mode.BUILD, 0));
                    }
                }
                raised.add(new Vec3(px, 0, pz));
                plan.raised++;
                break;
            }
        }
    }

    // ── water ────────────────────────────────────────────────────────────────

    private static void water(TheDuel.Duel d, Plan plan) {
        ServerLevel level = d.level;
        // Water can't exist in ultrawarm dimensions, so nothing is planned there.
        if (level.dimensionType().ultraWarm()) return; // water can't stay in an ultrawarm dimension
        double r = d.radius - 0.5;
        for (int x = Mth.floor(d.center.x - r); x <= Mth.floor(d.center.x + r); x++) {
            for (int z = Mth.floor(d.center.z - r); z <= Mth.floor(d.center.z + r); z++) {
                double dx = x + 0.5 - d.center.x, dz = z + 0.5 - d.center.z;
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist > r || !level.isLoaded(new BlockPos(x, Mth.floor(d.floor()), z))) continue;
                double ground = StarfallGarden.ground(level, x + 0.5, z + 0.5, d.floor());
                if (Math.abs(ground - d.floor()) > 3.0) continue;
                int y = Mth.floor(ground + 0.01);
                BlockPos bed = new BlockPos(x, y - 1, z);
                // The sheet replaces the top full block below the ground surface, which leaves a
                // water layer one block thick.
                if (!floodable(level, bed, level.getBlockState(bed))) continue;
                // At plan time, cells are only banked by solid blocks. Flood neighbours are not
                // counted yet, so edge cells count as dry.
                if (!held(level, bed, null)) {
                    plan.dry++;
                    continue;
                }
                // Only clearable growth may stand on the flooded cell; it is cleared first.
                BlockState plant = level.getBlockState(bed.above());
                if (!plant.isAir() && !clearable(plant, -1)) {
                    plan.dry++;
                    continue;
                }
                int due = spreading(d, dist, x, z);
                if (!plant.isAir()) plan.todo.add(new Change(bed.above(), Blocks.AIR.defaultBlockState(), due, Mode.CLEAR, 0));
                // The flood comes after its clear in the same tick, because it has the higher rank
                // and the sort runs higher ranks first.
                plan.todo.add(new Change(bed, Blocks.WATER.defaultBlockState(), due, Mode.FLOOD, 1));
            }
        }
    }

    /** A full, breakable block with no fluid and no block entity. */
    static boolean floodable(BlockGetter level, BlockPos pos, BlockState s) {
        return s.getFluidState().isEmpty() && !s.hasBlockEntity()
                && s.isCollisionShapeFullBlock(level, pos) && s.getDestroySpeed(level, pos) >= 0f;
    }

    /** Solid below {@code pos} and on every horizontal side (or already flooded there). */
    private static boolean held(ServerLevel level, BlockPos pos, Set<Long> flooded) {
        if (!solid(level, pos.below())) return false;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.relative(dir);
            if (flooded != null && flooded.contains(side.asLong())) continue;
            if (!solid(level, side)) return false;
        }
        return true;
    }

    private static boolean solid(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        BlockState s = level.getBlockState(pos);
        return s.getFluidState().isEmpty() && s.isCollisionShapeFullBlock(level, pos);
    }

    // ── walls ────────────────────────────────────────────────────────────────

    private static void walls(TheDuel.Duel d, List<Vec3> stands, Plan plan) {
        ServerLevel level = d.level;
        // This gives 4 to 6 walls.
        int n = 4 + (int) (ArtsBlast.hash(d.seed, 601) * 3.0);
        double spin = ArtsBlast.hash(d.seed, 602) * Math.PI * 2.0;
        for (int w = 0; w < n; w++) {
            for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
                int k = w + attempt * 41;
                double a = spin + w * 2.39996 + (ArtsBlast.hash(d.seed, 610 + k) - 0.5) * (0.4 + attempt * 0.6);
                double dist = d.radius * (0.36 + 0.36 * ArtsBlast.hash(d.seed, 620 + k));
                double length = 5.0 + 3.0 * ArtsBlast.hash(d.seed, 640 + w);
                // The arc span in radians is chosen so the arc length is about length blocks.
                double span = length / dist;
                int beat = 3 + (int) (ArtsBlast.hash(d.seed, 660 + w) * 6.0);
                // Sample the arc finely enough to reach every column along it.
                int samples = (int) Math.ceil(length * 2.5);
                LinkedHashSet<BlockPos> columns = new LinkedHashSet<>();
                boolean clear = true;
                for (int s = 0; s <= samples && clear; s++) {
                    double g = a + ((double) s / samples - 0.5) * span;
                    double x = d.center.x + Math.cos(g) * dist, z = d.center.z + Math.sin(g) * dist;
                    double ground = StarfallGarden.ground(level, x, z, d.floor());
                    // A wall is dropped if any sample comes within 2.2 of a stand or lies more
                    // than 4 blocks off the floor.
                    clear = !beside(stands, x, z, 2.2) && Math.abs(ground - d.floor()) <= 4.0;
                    columns.add(BlockPos.containing(x, ground + 0.01, z));
                }
                if (!clear) continue;
                int c = 0;
                for (BlockPos column : columns) {
                    for (int row = 0; row < WALL_HEIGHT; row++) {
                        double roll = ArtsBlast.hash(d.seed, w * 997 + c * 31 + row * 7);
                        Block block = roll < 0.6 ? Blocks.STONE_BRICKS
                                : roll < 0.82 ? Blocks.MOSSY_STONE_BRICKS : Blocks.CRACKED_STONE_BRICKS;
                        plan.todo.add(new Change(column.above(row), block.defaultBlockState(),
                                beat + row * 3, Mode.BUILD, 0));
                    }
                    c++;
                }
                plan.raised++;
                break;
            }
        }
    }

    private static boolean beside(List<Vec3> points, double x, double z, double margin) {
        for (Vec3 p : points) {
            if ((p.x - x) * (p.x - x) + (p.z - z) * (p.z - z) < margin * margin) return true;
        }
        return false;
    }

    // ═══════════════════════════════════════ the cascade ═════════════════════

    /** Play the plan forward to {@code age}; called once per tick. */
    static void step(TheDuel.Duel d, ServerPlayer caster, int age) {
        Plan plan = d.ground;
        if (plan == null || plan.next >= plan.todo.size()) return;
        ServerLevel level = d.level;
        // The terrain is held through the duel's remaining life, the restore delay and the
        // backstop. A change made at age 100 of a 400-tick duel is held for 300 + 30 + 600 = 930
        // ticks.
        int hold = d.life - age + RESTORE_DELAY + BACKSTOP;
        int set = 0, index = 0, now = 0;
        // Counts how many changes are due this tick, capped at PER_TICK, so the particle stride
        // can spread bursts evenly over them. With 40 due and 8 bursts the stride is 5, and every
        // fifth change shows particles.
        for (int i = plan.next; i < plan.todo.size() && now < PER_TICK && plan.todo.get(i).due() <= age; now++, i++);
        // Flooding shows only about four bursts per tick, and it also sends a splash with each
        // one.
        int stride = Math.max(1, (int) Math.ceil((double) now / (plan.kind == WATER ? 4 : PARTICLES_PER_TICK)));
        Change last = null;
        while (plan.next < plan.todo.size() && set < PER_TICK) {
            Change c = plan.todo.get(plan.next);
            if (c.due() > age) break;
            plan.next++;
            // The cell leaves pending before the checks, so later support tests treat it as
            // standing whether or not it is changed.
            plan.pending.remove(c.pos().asLong());
            boolean shown = index++ % stride == 0;
            // A cell in an unloaded chunk is skipped. Its change is never made and never recorded.
            BlockState before = level.isLoaded(c.pos()) ? level.getBlockState(c.pos()) : null;
            if (before == null || !allowed(level, plan, c, before)
                    || !ArtsTerrain.place(caster, c.pos(), c.state(), hold, null, replaceable(c.mode()))) {
                plan.skipped++;
                continue;
            }
            // Only changes that went through are recorded, so the exit pass undoes exactly what
            // was done, with the state that stood there before.
            plan.done.add(new Placed(c.pos(), c.mode(), before, c.rank()));
            // Built positions are tracked so their drops can be cancelled until they are restored.
            if (c.mode() == Mode.BUILD) BUILT.put(c.pos().asLong(), level);
            // A flooded cell counts as a wall for its neighbours, so the sheet can spread out cell
            // by cell from the first banked cells.
            if (c.mode() == Mode.FLOOD) plan.flooded.add(c.pos().asLong());
            last = c;
            set++;
            if (!shown) continue;
            // Building shows the new block; clearing and flooding show what was there.
            BlockState shownState = c.mode() == Mode.BUILD ? c.state() : before;
            Vec3 at = Vec3.atCenterOf(c.pos());
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, shownState),
                    at.x, at.y - 0.2, at.z, 4, 0.3, 0.25, 0.3, 0.05);
            if (c.mode() == Mode.FLOOD) {
                level.sendParticles(ParticleTypes.SPLASH, at.x, at.y + 0.6, at.z, 3, 0.3, 0.1, 0.3, 0.1);
            }
        }
        if (last == null) return;
        // One sound per tick, at the last change made.
        Vec3 at = Vec3.atCenterOf(last.pos());
        float pitch = 0.6f + level.random.nextFloat() * 0.2f;
        switch (last.mode()) {
            case CLEAR -> ArtsTargets.sound(level, at, SoundEvents.AZALEA_LEAVES_BREAK, 1.4f, pitch);
            case BUILD -> ArtsTargets.sound(level, at,
                    plan.kind == PILLARS ? SoundEvents.DEEPSLATE_BRICKS_PLACE : SoundEvents.STONE_PLACE, 1.8f, pitch);
            case FLOOD -> {
                if (age % 3 == 0) ArtsTargets.sound(level, at, SoundEvents.BUCKET_EMPTY, 1.2f, pitch);
            }
        }
    }

    /** Last checks against the live world before a change is made. */
    private static boolean allowed(ServerLevel level, Plan plan, Change c, BlockState now) {
        return switch (c.mode()) {
            // CLEAR is checked again at above 0, so soil counts here at any height.
            case CLEAR -> clearable(now, 0) && freed(level, plan, c.pos());
            // Never build into a living entity.
            case BUILD -> level.getEntitiesOfClass(LivingEntity.class, new AABB(c.pos())).isEmpty();
            // Flooding rechecks the banking against live blocks and the cells already flooded.
            case FLOOD -> floodable(level, c.pos(), now) && level.getBlockState(c.pos().above()).isAir()
                    && held(level, c.pos(), plan.flooded);
        };
    }

    /**
     * Would every neighbour that is not itself pending stay without the
     * block at {@code pos}? Judged against the live world.
     */
    private static boolean freed(ServerLevel level, Plan plan, BlockPos pos) {
        for (Direction dir : Direction.values()) {
            BlockPos next = pos.relative(dir);
            if (plan.pending.contains(next.asLong())) continue;
            if (!stays(level, next, dir)) return false;
        }
        return true;
    }

    /** What each change may replace; never a block entity. */
    private static Predicate<BlockState> replaceable(Mode mode) {
        return switch (mode) {
            case CLEAR -> s -> !s.isAir() && s.getFluidState().isEmpty() && !s.hasBlockEntity();
            case BUILD -> s -> s.isAir() || (s.canBeReplaced() && s.getFluidState().isEmpty() && !s.hasBlockEntity());
            case FLOOD -> s -> s.getFluidState().isEmpty() && !s.hasBlockEntity();
        };
    }

    // ═══════════════════════════════════════ the exit pass ═══════════════════

    /** The duel is over: queue every changed block to be put back. */
    static void release(TheDuel.Duel d) {
        Plan plan = d.ground;
        if (plan == null || plan.done.isEmpty()) return;
        // Unmade changes are dropped, and pending is cleared so no later support test counts them
        // as gone.
        plan.next = plan.todo.size(); // changes not yet made are dropped
        plan.pending.clear();
        ArrayList<Placed> done = new ArrayList<>(plan.done);
        Vec3 center = d.center;
        if (plan.kind == PILLARS || plan.kind == WALLS) {
            // Tops first.
            done.sort(Comparator.comparingInt((Placed p) -> -p.pos().getY()));
        } else {
            // Logs first, then supports before what leans on them, then from
            // the rim inward, bottom up.
            done.sort(Comparator.comparingInt((Placed p) -> p.original().is(BlockTags.LOGS) ? 0 : 1)
                    .thenComparingInt(p -> -p.rank())
                    .thenComparingDouble(p -> {
                        double dx = p.pos().getX() + 0.5 - center.x;
                        double dz = p.pos().getZ() + 0.5 - center.z;
                        return -(dx * dx + dz * dz);
                    })
                    .thenComparingInt(p -> p.pos().getY()));
        }
        long due = d.level.getGameTime() + RESTORE_DELAY;
        for (Placed p : done) RESTORING.add(new Restore(d.level, p.pos(), p.mode(), p.original(), due, 0));
        plan.done.clear();
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (RESTORING.isEmpty()) return;
        Guard.run("The Duel (terrain)", () -> {
            int done = 0;
            // At most 512 entries are scanned per tick, so a long queue of entries that are not
            // yet due can't stall the tick.
            for (int i = 0, seen = 0; i < RESTORING.size() && done < RESTORES_PER_TICK && seen < 512; seen++) {
                Restore r = RESTORING.get(i);
                if (r.level().getGameTime() < r.due()) { i++; continue; }
                // Removing the entry leaves i on the next one. Retries are appended at the end.
                RESTORING.remove(i);
                // Deferred or failed restores don't count against RESTORES_PER_TICK.
                if (restore(r, done)) done++; // deferred blocks never consume the budget
            }
        });
    }

    /** Put one changed block back; false when nothing was restored. */
    private static boolean restore(Restore r, int n) {
        ServerLevel level = r.level();
        BlockPos pos = r.pos();
        // The drop guard ends before the block is restored, whether or not the restore succeeds.
        if (r.mode() == Mode.BUILD) BUILT.remove(pos.asLong(), level);
        if (!level.isLoaded(pos)) return false;
        // Built cells are restored by the framework even when an entity is inside.
        if (r.mode() != Mode.BUILD) {
            List<LivingEntity> inside = level.getEntitiesOfClass(LivingEntity.class, new AABB(pos));
            if (!inside.isEmpty()) {
                // Wait a while for them to move, then lift them on top of the block.
                if (r.tries() < PATIENCE) {
                    // The restore is retried every 5 ticks, up to PATIENCE times, which is about
                    // 200 ticks, before the entity is lifted out.
                    RESTORING.add(new Restore(level, pos, r.mode(), r.original(), level.getGameTime() + 5, r.tries() + 1));
                    return false;
                }
                for (LivingEntity e : inside) TheDuel.relocate(e, new Vec3(e.getX(), pos.getY() + 1.02, e.getZ()));
            }
        }
        // The built state is captured before restoring, so the break particles and sound show the
        // block that went away.
        BlockState placed = level.getBlockState(pos);
        if (!ArtsTerrain.restore(level, pos)) {
            BlockState now = level.getBlockState(pos);
            // Not restored by the framework: put the original back only over an
            // empty, liquid or weathered cell, and never for built blocks.
            boolean weathered = now.isAir() || now.getBlock() instanceof LiquidBlock
                    || now.is(Blocks.SNOW) || now.is(Blocks.ICE) || now.is(Blocks.FROSTED_ICE);
            // A built cell the framework did not restore is left as it is.
            if (r.mode() != Mode.BUILD && weathered) {
                level.setBlock(pos, r.original(), Block.UPDATE_ALL);
            } else {
                return false;
            }
        }
        BlockState back = level.getBlockState(pos);
        // Setting the lower half back leaves the upper half missing, so it is placed again if the
        // space above is air.
        if (back.getBlock() instanceof DoublePlantBlock && back.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.LOWER
                && level.getBlockState(pos.above()).isAir()) {
            level.setBlock(pos.above(), back.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
        }
        // Only the first few restores each tick make particles, and only the very first makes a
        // sound.
        if (n >= PARTICLES_PER_TICK) return true;
        Vec3 at = Vec3.atCenterOf(pos);
        switch (r.mode()) {
            case CLEAR -> {
                if (!back.isAir()) level.sendParticles(ParticleTypes.COMPOSTER, at.x, at.y + 0.3, at.z, 2, 0.3, 0.3, 0.3, 0.0);
            }
            case BUILD -> {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, placed), at.x, at.y, at.z, 6, 0.3, 0.3, 0.3, 0.05);
                if (n == 0) ArtsTargets.sound(level, at, placed.getSoundType().getBreakSound(),
                        1.2f, 0.8f + level.random.nextFloat() * 0.2f);
            }
            case FLOOD -> level.sendParticles(ParticleTypes.SPLASH, at.x, at.y + 0.6, at.z, 4, 0.3, 0.1, 0.3, 0.1);
        }
        return true;
    }

    // ═══════════════════════════════════ built block drops ════════════════════

    /** Built blocks broken while they stand drop nothing. */
    @SubscribeEvent
    public static void drops(BlockDropsEvent event) {
        if (BUILT.isEmpty()) return;
        Guard.run("The Duel (terrain drops)", () -> {
            long key = event.getPos().asLong();
            // Only a built block state at a tracked position in the same level has its drops
            // cancelled.
            if (BUILT.get(key) != event.getLevel() || !built(event.getState())) return;
            event.setCanceled(true);
            BUILT.remove(key);
        });
    }

    private static boolean built(BlockState s) {
        return s.is(Blocks.DEEPSLATE_BRICKS) || s.is(Blocks.CHISELED_DEEPSLATE) || s.is(Blocks.STONE_BRICKS)
                || s.is(Blocks.MOSSY_STONE_BRICKS) || s.is(Blocks.CRACKED_STONE_BRICKS);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        Guard.always("The Duel (terrain cleanup)", () -> {
            // Pending restores are dropped when the server stops. Their blocks stay as they are.
            RESTORING.clear();
            BUILT.clear();
        });
    }
}
