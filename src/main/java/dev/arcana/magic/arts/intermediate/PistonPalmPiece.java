/*
 * Gathers a block group from a struck face and then drives it one cell per call along a fixed
 * direction, as moving-piston blocks. build picks the face cells, extends a line back from each,
 * prunes cells that could not advance, and for a held piece floods through connected blocks of the
 * struck type. Each step first finishes the previous step's moving-piston blocks, then re-checks
 * the group, the cells ahead and the living entities in the way or on top. It either records a
 * Stop reason through halt, leaving the blocks in place, or calls shift to move them. The blocks,
 * moved and riders lists are rewritten on every step, while the counters add up across steps.
 */
package dev.arcana.magic.arts.intermediate;

import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTerrain;
import dev.arcana.magic.saint.SaintTargets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A set of blocks driven one cell at a time along {@code dir} as moving-piston blocks, pushing or carrying the
 *  living entities in its way. */
final class PistonPalmPiece {
    /**
     * Reasons a step can end, stored in stop by halt. NONE means the step advanced.
     */
    enum Stop { NONE, DONE, WALL, CASTER, GUARDED, PINNED, EMPTY, IMMOVABLE, GONE }

    /**
     * Called before a pinned enemy halts the piece, with the point where the piece presses on it.
     */
    interface Crush { void crush(LivingEntity target, Vec3 at); }

    final ServerLevel level;
    /**
     * facing holds the opposite of the struck face's direction, the way lines run back into the
     * wall, and is passed as the piston facing to movable.
     */
    final Direction dir, facing;
    final List<BlockPos> blocks = new ArrayList<>();
    /**
     * Immutable snapshot of the cells as built, kept while blocks is replaced on every shift.
     */
    final List<BlockPos> start;
    /**
     * Block states taken in the last shift, index-aligned with blocks after that shift.
     */
    final List<BlockState> moved = new ArrayList<>();
    final List<LivingEntity> riders = new ArrayList<>();
    final boolean held;
    /**
     * split counts fracture cells from held growth, lines counts face cells dropped in build,
     * steps counts shifts, popped counts blocks destroyed ahead of the piece, and shoved and rode
     * add up the entities pushed and carried over all steps.
     */
    int split, lines, steps, popped, shoved, rode;
    Stop stop = Stop.NONE;
    @Nullable BlockPos stoppedAt;
    @Nullable LivingEntity stoppedBy;

    private PistonPalmPiece(ServerLevel level, Direction dir, Direction facing,
                            Collection<BlockPos> blocks, boolean held) {
        this.level = level;
        this.dir = dir;
        this.facing = facing;
        this.held = held;
        this.blocks.addAll(blocks);
        this.start = List.copyOf(blocks);
    }

    /**
     * FREE cells can be entered as they are, POP cells hold something that shift destroys first,
     * and BLOCKED cells halt the piece.
     */
    enum Cell { FREE, POP, BLOCKED }

    /** Whether {@code pos} may join a piece: real matter, not TNT, liquid or breakable by pistons, legally pushable,
     *  never a tracked terrain block, and safe for the caster to touch. */
    static boolean movable(ServerPlayer sorcerer, ServerLevel level, BlockPos pos, Direction facing, Direction dir) {
        if (!level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || state.is(Blocks.TNT) || state.is(Blocks.MOVING_PISTON) || state.canBeReplaced()) return false;
        if (state.getBlock() instanceof LiquidBlock || state.getPistonPushReaction() == PushReaction.DESTROY) return false;
        // The piece counts as pushed by a piston facing facing, along dir.
        if (!PistonBaseBlock.isPushable(state, level, pos, dir, false, facing)) return false;
        if (ArtsTerrain.tracked(level, pos)) return false;
        return ArtsTargets.safeBlock(sorcerer, pos);
    }

    /**
     * Classifies a cell the piece would move into. Unloaded cells and cells outside the build
     * height or world border are BLOCKED before the state is read.
     */
    static Cell cell(ServerPlayer sorcerer, ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos) || !level.isInWorldBounds(pos)
            || !level.getWorldBorder().isWithinBounds(pos)) return Cell.BLOCKED;
        BlockState state = level.getBlockState(pos);
        // Replaceable blocks and blocks that pistons destroy may be entered, while any solid block
        // blocks.
        boolean enterable = state.isAir() || state.canBeReplaced()
            || state.getPistonPushReaction() == PushReaction.DESTROY;
        if (!enterable || state.is(Blocks.MOVING_PISTON) || !ArtsTargets.safeBlock(sorcerer, pos)) return Cell.BLOCKED;
        if (!state.isAir() && ArtsTerrain.tracked(level, pos)) return Cell.BLOCKED;
        // Liquid blocks are replaceable, so they pass as enterable and come out FREE to be
        // overwritten. Other enterable non-air blocks, such as plants, are POP.
        return state.isAir() || state.getBlock() instanceof LiquidBlock ? Cell.FREE : Cell.POP;
    }

    /** The struck block first, then up to its four side neighbours and four corners on the face plane. */
    static List<BlockPos> faceCells(BlockPos struck, Direction facing, int max) {
        List<BlockPos> cells = new ArrayList<>(9);
        cells.add(struck);
        if (max <= 1) return cells;
        List<Direction> sides = new ArrayList<>(4);
        // Exactly four directions lie off the facing axis. For a north face these are DOWN, UP,
        // WEST and EAST.
        for (Direction dir : Direction.values()) if (dir.getAxis() != facing.getAxis()) sides.add(dir);

        for (Direction side : sides) cells.add(struck.relative(side));
        if (max <= 5) return cells;
        // Only pairs on different axes make a corner, so the four sides give 2 × 2 = 4 corners and
        // nine cells in all. A max of 2 to 5 still yields all five cells.
        for (int i = 0; i < sides.size(); i++) {
            for (int j = i + 1; j < sides.size(); j++) {
                if (sides.get(i).getAxis() != sides.get(j).getAxis()) {
                    cells.add(struck.relative(sides.get(i)).relative(sides.get(j)));
                }
            }
        }
        return cells;
    }

    /** A horizontal face is kept; a vertical face becomes the horizontal cardinal pointing from the struck block
     *  towards the caster, unless the caster stands almost directly above or below it. */
    static Direction pullFace(LivingEntity sorcerer, BlockPos struck, Direction face) {
        if (face.getAxis().isHorizontal()) return face;
        double dx = sorcerer.getX() - (struck.getX() + .5), dz = sorcerer.getZ() - (struck.getZ() + .5);
        // A caster less than one block from the block's centre horizontally keeps the vertical
        // face.
        if (dx * dx + dz * dz < 1.0) return face;
        // The larger horizontal offset decides the axis, and a tie goes to X. For example, dx = 3
        // and dz = −1 gives EAST.
        return Math.abs(dx) >= Math.abs(dz) ? dx > 0 ? Direction.EAST : Direction.WEST
            : dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** Gathers the piece from the struck face: lines run back from each face cell up to the limit, face cells whose
     *  lines do not hold are dropped, and a held piece grows through connected blocks of the struck type. */
    static @Nullable PistonPalmPiece build(ServerPlayer sorcerer, BlockPos struck, Direction face,
                                           int kind, boolean held, int rank) {
        ServerLevel level = sorcerer.serverLevel();
        // For kind 1 the piece moves along facing, towards the caster's side. Otherwise it moves
        // into the struck face.
        Direction facing = kind == 1 ? pullFace(sorcerer, struck, face) : face;
        Direction behind = facing.getOpposite();
        Direction dir = kind == 1 ? facing : face.getOpposite();
        if (!movable(sorcerer, level, struck, behind, dir)) return null;
        // A held piece is capped at 24 blocks, and any other piece at the rank's limit.
        int cap = held ? 24 : PistonPalm.limit(rank);
        Block type = level.getBlockState(struck).getBlock();
        List<BlockPos> cells = new ArrayList<>(9);
        for (BlockPos pos : faceCells(struck, facing, PistonPalm.face(rank))) {
            if (pos.equals(struck)) {
                cells.add(pos);
                continue; // the struck block was already checked above
            }
            // On a horizontal face, cells below the struck block are only taken when they match
            // its block type.
            if (facing.getAxis().isHorizontal() && pos.getY() < struck.getY()
                && !level.getBlockState(pos).is(type)) continue;
            if (held && !level.getBlockState(pos).is(type)) continue;
            if (movable(sorcerer, level, pos, behind, dir)) cells.add(pos);
        }

        int dropped = 0;
        Set<BlockPos> pushed = Set.of();
        LinkedHashSet<BlockPos> result = new LinkedHashSet<>();
        // Each pass rebuilds the lines and prunes them, then removes the last face cell that did
        // not survive and tries again. Index 0, the struck block, is never removed. The loop stops
        // when every face cell survives, or after ten passes.
        for (int iteration = 0; iteration <= 9; iteration++) {
            result = lines(sorcerer, level, cells, behind, dir, cap, held ? type : null);
            pushed = mainLine(result, struck, behind);
            stable(sorcerer, level, result, pushed, dir);
            int burst = -1;
            // Scans from the end so corners are dropped before sides. For example, if the corner
            // at index 8 was pruned by stable, it is removed, dropped becomes 1 and the lines are
            // rebuilt without it.
            for (int i = cells.size() - 1; i >= 1 && burst < 0; i--) if (!result.contains(cells.get(i))) burst = i;
            if (burst < 0) break;
            cells.remove(burst);
            dropped++;
        }

        int split = 0;
        if (held) {
            HashSet<BlockPos> fractures = new HashSet<>();
            // Growth and pruning alternate up to four times. Cells that stable removes become
            // fractures, which grow will not revisit, so the same cells are not added back.
            for (int pass = 0; pass < 4; pass++) {
                grow(sorcerer, level, result, type, behind, dir, fractures);
                List<BlockPos> before = new ArrayList<>(result);
                stable(sorcerer, level, result, pushed, dir);
                // stable only removes cells, so an unchanged size means nothing was pruned.
                if (result.size() == before.size()) break;
                for (BlockPos pos : before) if (!result.contains(pos)) fractures.add(pos);
            }
            split = fractures.size();
        }

        PistonPalmPiece piece = new PistonPalmPiece(level, dir, behind, result, held);
        piece.split = split;
        piece.lines = dropped;
        return piece;
    }

    /**
     * Breadth-first flood through all six neighbours from the current cells. It adds same-type
     * movable blocks that are not under the caster's feet, until the set holds 24 or 512 new cells
     * have been examined.
     */
    private static void grow(ServerPlayer sorcerer, ServerLevel level, LinkedHashSet<BlockPos> result, Block type,
                             Direction facing, Direction dir, Set<BlockPos> ignore) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(result);
        HashSet<BlockPos> seen = new HashSet<>(result);
        seen.addAll(ignore);
        int scanned = 0;
        while (!queue.isEmpty() && result.size() < 24 && scanned < 512) {
            BlockPos pos = queue.poll();
            for (Direction sideways : Direction.values()) {
                BlockPos next = pos.relative(sideways);
                if (!seen.add(next)) continue;
                scanned++;
                if (!level.isLoaded(next) || !level.getBlockState(next).is(type)
                    || underfoot(sorcerer, next)
                    || !movable(sorcerer, level, next, facing, dir)) continue;
                result.add(next);
                queue.add(next);
                if (result.size() >= 24) return;
            }
        }
    }

    /**
     * Extends every face cell back along facing one depth at a time, so lines grow evenly. With
     * cap 5 and three cells, depth 0 adds 3 and depth 1 adds 2, leaving the third line one block
     * long.
     */
    private static LinkedHashSet<BlockPos> lines(ServerPlayer sorcerer, ServerLevel level, List<BlockPos> cells,
                                                 Direction facing, Direction dir, int cap, @Nullable Block only) {
        LinkedHashSet<BlockPos> result = new LinkedHashSet<>();
        boolean[] active = new boolean[cells.size()];
        Arrays.fill(active, true);
        for (int depth = 0; result.size() < cap && depth <= 24; depth++) {
            boolean any = false;
            for (int i = 0; i < cells.size() && result.size() < cap; i++) {
                if (!active[i]) continue;
                BlockPos pos = cells.get(i).relative(facing, depth);
                // Depth-0 cells are added unchecked because build has already vetted them. A
                // deeper line ends at its first cell that cannot be moved or does not match only.
                if (depth > 0 && (!movable(sorcerer, level, pos, facing, dir)
                    || only != null && !level.getBlockState(pos).is(only))) {
                    active[i] = false;
                    continue;
                }
                result.add(pos);
                any = true;
            }
            if (!any) break;
        }
        return result;
    }

    /** The unbroken line of cells running back from the struck block. */
    private static Set<BlockPos> mainLine(Set<BlockPos> set, BlockPos struck, Direction facing) {
        HashSet<BlockPos> main = new HashSet<>();
        for (int depth = 0; depth <= 24; depth++) {
            BlockPos pos = struck.relative(facing, depth);
            if (!set.contains(pos)) break;
            main.add(pos);
        }
        return main;
    }

    /** Drops every cell outside {@code main} whose next cell along the move lies outside the set and is blocked,
     *  repeated until nothing changes. */
    private static void stable(ServerPlayer sorcerer, ServerLevel level, Set<BlockPos> set,
                               Set<BlockPos> main, Direction dir) {
        for (int pass = 0; pass < 64; pass++) {
            boolean dropped = false;
            for (Iterator<BlockPos> it = set.iterator(); it.hasNext();) {
                BlockPos pos = it.next();
                if (main.contains(pos)) continue;
                BlockPos beyond = pos.relative(dir);
                // Removing a cell leaves its block outside the set, and that block reads as
                // BLOCKED for the cell behind it. A whole side line can therefore go once its
                // front is walled. The main line is exempt and is left for step to report as WALL.
                if (!set.contains(beyond) && cell(sorcerer, level, beyond) == Cell.BLOCKED) {
                    it.remove();
                    dropped = true;
                }
            }
            if (!dropped) return;
        }
    }

    /** Whether the top face of {@code q} lies under the caster's feet, up to three blocks below them. */
    static boolean underfoot(LivingEntity sorcerer, BlockPos q) {
        AABB box = sorcerer.getBoundingBox();
        double top = q.getY() + 1;
        // For a caster with minY 64, blocks at y 60 to 63 qualify (tops 61 to 64), but y 59 (top
        // 60) does not.
        return top <= box.minY + 0.01 && top >= box.minY - 3.0 && box.maxX > q.getX() && box.minX < q.getX() + 1
            && box.maxZ > q.getZ() && box.minZ < q.getZ() + 1;
    }

    /** Whether any leading cell is blocked. */
    boolean jammed(ServerPlayer sorcerer) {
        for (BlockPos pos : leading()) if (cell(sorcerer, level, pos) == Cell.BLOCKED) return true;
        return false;
    }

    /**
     * Cells on the struck block's plane along facing's axis that have no piece cell next to them
     * towards facing. The struck block, if present, comes first.
     */
    List<BlockPos> faceLayer(BlockPos struck, Direction facing) {
        HashSet<BlockPos> set = new HashSet<>(blocks);
        List<BlockPos> front = new ArrayList<>();
        Direction.Axis axis = facing.getAxis();
        for (BlockPos pos : blocks) {
            if (pos.get(axis) != struck.get(axis) || set.contains(pos.relative(facing))) continue;
            if (pos.equals(struck)) front.add(0, pos);
            else front.add(pos);
        }
        return front;
    }

    /**
     * The cell ahead of each block that the piece does not already hold. Its front in dir.
     */
    List<BlockPos> leading() {
        HashSet<BlockPos> set = new HashSet<>(blocks);
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos pos : blocks) {
            BlockPos next = pos.relative(dir);
            if (!set.contains(next)) out.add(next);
        }
        return out;
    }

    /** Finishes any moving-piston block still sitting in the piece's cells so they hold their real blocks again. */
    void settle() { for (BlockPos pos : blocks) if (level.getBlockEntity(pos) instanceof PistonMovingBlockEntity gone) gone.finalTick(); }

    /**
     * dir as a unit vector, used to offset entity boxes by one cell.
     */
    Vec3 unit() { return Vec3.atLowerCornerOf(dir.getNormal()); }

    /** Advances the piece by one cell, or stops and records why. */
    Stop step(ServerPlayer sorcerer, boolean pull, Crush crush) {
        // Finishes the last shift's moving-piston blocks before they are re-checked and read.
        settle();
        // Cells that can no longer be moved drop out of the piece, for example ones that were
        // changed after the last step.
        blocks.removeIf(pos -> !movable(sorcerer, level, pos, facing, dir));
        riders.clear();
        if (blocks.isEmpty()) return halt(Stop.EMPTY, null, null);
        Set<BlockPos> occupied = new HashSet<>(blocks);
        List<BlockPos> front = leading();
        List<BlockPos> broken = new ArrayList<>();
        // Any blocked front cell halts the piece before anything is destroyed or moved.
        for (BlockPos pos : front) switch (cell(sorcerer, level, pos)) {
            case FREE -> {}
            case POP -> broken.add(pos);
            case BLOCKED -> { return halt(Stop.WALL, pos, null); }
        }
        // When pulling, the caster's box is widened by one block horizontally, so the piece stops
        // a block short of them.
        AABB guard = pull ? sorcerer.getBoundingBox().inflate(1, 0, 1) : sorcerer.getBoundingBox();
        for (BlockPos pos : front) if (new AABB(pos).intersects(guard)) return halt(Stop.CASTER, pos, sorcerer);
        Vec3 d = unit();
        AABB area = null;
        // The union of the front cells bounds the entity search.
        for (BlockPos pos : front) area = area == null ? new AABB(pos) : area.minmax(new AABB(pos));
        List<LivingEntity> pushed = new ArrayList<>();
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, area,
            e -> e.isAlive() && !e.isSpectator())) {
            AABB untouched = target.getBoundingBox();
            // The first front cell the entity overlaps by more than 0.001. A box that is only
            // flush with a cell face does not count.
            BlockPos leadingContact = touched(untouched, front);
            if (leadingContact == null) continue;
            if (guarded(sorcerer, target)) return halt(Stop.GUARDED, leadingContact, target);
            // A boss, or an entity with no room one cell ahead outside the piece, pins the piece.
            // An enemy is crushed first.
            if (ArtsTargets.boss(target) || !clear(untouched.move(d), occupied)) {
                if (ArtsTargets.enemy(sorcerer, target)) crush.crush(target, Vec3.atCenterOf(leadingContact));
                return halt(Stop.PINNED, leadingContact, target);
            }
            pushed.add(target);
        }
        // on a horizontal move, entities standing on top ride along; one without room ahead pins the piece
        if (dir.getAxis().isHorizontal()) {
            AABB over = tops(occupied);
            if (over != null) for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, over,
                e -> e.isAlive() && !e.isSpectator())) {
                if (pushed.contains(target) || !standing(target, occupied)) continue;
                AABB lifted = target.getBoundingBox().move(d);
                // A rider is wedged when its shifted box hits something outside the piece or would
                // overlap the caster.
                boolean wedged = !clear(lifted, occupied) || target != sorcerer && lifted.intersects(
                    sorcerer.getBoundingBox());
                if (wedged || ArtsTargets.boss(target)) {
                    if (!guarded(sorcerer, target) && ArtsTargets.enemy(sorcerer, target)) {
                        crush.crush(target, target.position().add(0, target.getBbHeight() / 2, 0));
                    }
                    return halt(Stop.PINNED, target.blockPosition(), target);
                }
                riders.add(target);
            }
        }
        shift(sorcerer, broken);
        shoved += pushed.size();
        rode += riders.size();
        return Stop.NONE;
    }

    private Stop halt(Stop reason, @Nullable BlockPos at, @Nullable LivingEntity by) {
        stop = reason;
        stoppedAt = at;
        stoppedBy = by;
        return reason;
    }

    /**
     * Guards the caster and allies, plus players and owned creatures that are not enemies. A
     * non-enemy creature without an owner is not guarded.
     */
    static boolean guarded(ServerPlayer sorcerer, LivingEntity target) {
        return target == sorcerer || ArtsTargets.ally(sorcerer, target)
            || !ArtsTargets.enemy(sorcerer, target)
            && (target instanceof Player || SaintTargets.owner(target) != null);
    }

    private static @Nullable BlockPos touched(AABB box, List<BlockPos> front) {
        for (BlockPos pos : front) {
            if (box.intersects(new AABB(pos).deflate(0.001))) return pos;
        }
        return null;
    }

    /**
     * A thin slab from 0.9 to 1.3 above each block with nothing of the piece on top of it, merged
     * into one box. Null for an empty set.
     */
    private static @Nullable AABB tops(Set<BlockPos> blocks) {
        AABB area = null;
        for (BlockPos pos : blocks) {
            if (blocks.contains(pos.above())) continue;
            AABB head = new AABB(pos.getX(), pos.getY() + .9, pos.getZ(),
                pos.getX() + 1, pos.getY() + 1.3, pos.getZ() + 1);
            area = area == null ? head : area.minmax(head);
        }
        return area;
    }

    private static boolean standing(LivingEntity target, Set<BlockPos> blocks) {
        AABB box = target.getBoundingBox();
        for (BlockPos pos : blocks) {
            if (blocks.contains(pos.above())) continue;
            double top = pos.getY() + 1;
            // Feet must lie between 0.05 below and 0.3 above the block's top face.
            if (box.minY < top - .05 || box.minY > top + .3) continue;
            if (box.maxX > pos.getX() && box.minX < pos.getX() + 1
                && box.maxZ > pos.getZ() && box.minZ < pos.getZ() + 1) return true;
        }
        return false;
    }

    /** Whether a box collides with nothing outside the piece's own cells; unloaded cells and moving-piston blocks
     *  count as blocking. */
    boolean clear(AABB box, Set<BlockPos> occupied) {
        int x0 = (int) Math.floor(box.minX), y0 = (int) Math.floor(box.minY), z0 = (int) Math.floor(box.minZ);
        // Upper bounds are nudged down so that a box ending exactly on a grid line stays out of
        // the next cell. For example, maxX 5.0 gives x1 = 4.
        int x1 = (int) Math.floor(box.maxX - 1.0E-7), y1 = (int) Math.floor(box.maxY - 1.0E-7),
            z1 = (int) Math.floor(box.maxZ - 1.0E-7);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            pos.set(x, y, z);
            // The piece's own cells move with the box, so they never block it.
            if (occupied.contains(pos)) continue;
            if (!level.isLoaded(pos)) return false;
            BlockState state = level.getBlockState(pos);
            // A moving-piston cell blocks its full cube, whatever its collision shape.
            if (state.is(Blocks.MOVING_PISTON)) {
                if (new AABB(pos).intersects(box)) return false;
            } else for (AABB cell : state.getCollisionShape(level, pos).toAabbs()) {
                if (cell.move(pos).intersects(box)) return false;
            }
        }
        return true;
    }

    /**
     * Performs one move: destroys the POP cells ahead, replaces every destination with a
     * moving-piston block carrying the block it moves, clears the trailing cells, sends updates
     * and then advances blocks.
     */
    private void shift(ServerPlayer sorcerer, List<BlockPos> broken) {
        // Popped blocks drop as items and are credited to the caster.
        for (BlockPos pos : broken) if (!level.getBlockState(pos).isAir()) {
            level.destroyBlock(pos, true, sorcerer);
            popped++;
        }
        // States are read after popping and before any cell is overwritten, so each entry is the
        // block that moves.
        moved.clear();
        for (BlockPos pos : blocks) moved.add(level.getBlockState(pos));

        List<BlockPos> destinations = new ArrayList<>(blocks.size());
        HashSet<BlockPos> ahead = new HashSet<>();
        for (BlockPos pos : blocks) {
            BlockPos next = pos.relative(dir);
            destinations.add(next);
            ahead.add(next);
        }
        BlockState piston = Blocks.MOVING_PISTON.defaultBlockState().setValue(MovingPistonBlock.FACING, dir);
        // Destinations are written first. Old cells that are also destinations then keep their new
        // moving-piston block instead of being cleared.
        for (int i = 0; i < destinations.size(); i++) {
            BlockPos pos = destinations.get(i);
            level.setBlock(pos, piston, Block.UPDATE_MOVE_BY_PISTON | Block.UPDATE_CLIENTS);
            level.setBlockEntity(MovingPistonBlock.newMovingBlockEntity(pos, piston, moved.get(i), dir, true, false));
        }
        BlockState air = Blocks.AIR.defaultBlockState();
        List<Integer> vacated = new ArrayList<>();
        // Only cells that no block moves into become air. These are the trailing cells.
        for (int i = 0; i < blocks.size(); i++) {
            BlockPos pos = blocks.get(i);
            if (!ahead.contains(pos)) {
                vacated.add(i);
                level.setBlock(pos, air, Block.UPDATE_MOVE_BY_PISTON | Block.UPDATE_KNOWN_SHAPE
                    | Block.UPDATE_CLIENTS);
            }
        }
        // Shape updates run only after all cells are placed and cleared, so neighbours see the
        // final layout.
        for (int i : vacated) {
            BlockPos pos = blocks.get(i);
            air.updateNeighbourShapes(level, pos, Block.UPDATE_CLIENTS);
            air.updateIndirectNeighbourShapes(level, pos, Block.UPDATE_CLIENTS);
            moved.get(i).updateIndirectNeighbourShapes(level, pos, Block.UPDATE_CLIENTS);
        }
        for (int i : vacated) level.updateNeighborsAt(blocks.get(i), moved.get(i).getBlock());
        for (BlockPos pos : destinations) level.updateNeighborsAt(pos, Blocks.MOVING_PISTON);

        // Destinations are in the same order as the old blocks, so moved stays index-aligned with
        // the new positions.
        blocks.clear();
        blocks.addAll(destinations);
        steps++;
    }

    Vec3 centre() {
        double x = 0, y = 0, z = 0;
        for (BlockPos pos : blocks) {
            x += pos.getX() + .5;
            y += pos.getY() + .5;
            z += pos.getZ() + .5;
        }
        // Guards the division, so an empty piece yields the origin.
        int n = Math.max(1, blocks.size());
        return new Vec3(x / n, y / n, z / n);
    }

    double extent() {
        if (blocks.isEmpty()) return 1;
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE,
            x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (BlockPos pos : blocks) {
            x0 = Math.min(x0, pos.getX());
            y0 = Math.min(y0, pos.getY());
            z0 = Math.min(z0, pos.getZ());
            x1 = Math.max(x1, pos.getX());
            y1 = Math.max(y1, pos.getY());
            z1 = Math.max(z1, pos.getZ());
        }
        // Half the largest span plus one. Blocks spanning x 10 to 13 give 3 / 2 + 1 = 2.5. An
        // empty piece gives 1.
        return Math.max(x1 - x0, Math.max(y1 - y0, z1 - z0)) / 2.0 + 1;
    }
}
