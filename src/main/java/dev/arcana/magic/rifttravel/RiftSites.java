/*
 * Decides whether a player may open an origin gate and where a matching landing and exit gate can
 * go, by sweeping shrunken body boxes along crawl paths and probing thin column boxes across each
 * gate mouth. boxProblem is the shared test (loaded chunks, border, build height, collisions,
 * liquid, hazard blocks, shields), and pathProblem, standing and the gate checks are built on it.
 * origin throws a Refusal keyed to the first failed check, while resolve, follower and settle
 * search rings of block positions and return null when nothing fits. Callers pass lists of
 * occupied boxes, such as footprint's result, so new sites avoid space already claimed.
 */
package dev.arcana.magic.rifttravel;

import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.text.Refusal;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side checks for rift gates, crawl paths and landing sites.
 */
final class RiftSites {
    /** Half-width of the checked player body. */
    private static final double HALF = 0.35;
    /**
     * Top of the body box above the feet.
     */
    private static final double TALL = 1.85;
    /** Shrink sweeps enough to keep shared transition faces from blocking. */
    private static final double SWEPT = HALF - 0.05;
    /**
     * Gives a swept box 0.6 wide spanning 0.01 to 1.8 above the feet.
     */
    private static final double SWEPT_TALL = TALL - 0.05;
    /**
     * Raises every box's bottom just off the feet so the floor being stood on is not counted as a
     * collision.
     */
    private static final double LIFT = 0.01;
    /**
     * Spacing of samples along a crawl path; a 1.0-block path gives 4 steps and 5 sampled boxes.
     */
    private static final double STEP = 0.25;
    /**
     * Largest horizontal ring radius searched, so at most a 9x9 area of columns around the base.
     */
    private static final int RINGS = 4;
    /** Vertical search reach in blocks, each way. */
    private static final int RISE = 6;

    /**
     * Checked origin: standing spot, wrapped yaw, gate base, fitted mouth size and the end of the
     * crawl-in sweep.
     */
    record Origin(Vec3 stand, float yaw, Vec3 gate, float width, float height,
                  Vec3 crawlInEnd) { }

    /**
     * exact is true only when the arrival was the requested point itself; still reuses it to pick
     * the same floor test.
     */
    record Landing(Vec3 arrival, float yaw, Vec3 gate, float width, float height,
                   Vec3 crawlOutStart, boolean exact) { }

    private record Fit(float width, float height) { }

    private RiftSites() { }

    /**
     * 0.7 wide, from 0.01 to 1.85 above the feet.
     */
    static AABB body(Vec3 feet) {
        return new AABB(feet.x - HALF, feet.y + LIFT, feet.z - HALF,
            feet.x + HALF, feet.y + TALL, feet.z + HALF);
    }

    private static AABB swept(Vec3 feet) {
        return new AABB(feet.x - SWEPT, feet.y + LIFT, feet.z - SWEPT,
            feet.x + SWEPT, feet.y + SWEPT_TALL, feet.z + SWEPT);
    }

    /** Box spanning the gate's width and a thin slab along its facing. */
    static AABB gateBox(Vec3 base, float yaw, float width, float height) {
        // For yaw 0 the facing is (0,0,1), so a 1.9-wide gate spans x plus or minus 0.95 and z
        // plus or minus 0.2; at diagonal yaws both half-extents grow to cover the rotated slab.
        Vec3 f = RiftGeometry.facing(yaw);
        double hx = width * 0.5 * Math.abs(f.z) + 0.2 * Math.abs(f.x);
        double hz = width * 0.5 * Math.abs(f.x) + 0.2 * Math.abs(f.z);
        return new AABB(base.x - hx, base.y + LIFT, base.z - hz,
            base.x + hx, base.y + height, base.z + hz);
    }

    static boolean loaded(ServerLevel level, AABB box) {
        // Block coordinates shifted right by 4 give chunk coordinates, and floor then shift keeps
        // negatives right, as -1 maps to chunk -1.
        int x0 = Mth.floor(box.minX) >> 4;
        int x1 = Mth.floor(box.maxX) >> 4;
        int z0 = Mth.floor(box.minZ) >> 4;
        int z1 = Mth.floor(box.maxZ) >> 4;
        // Boxes spanning many chunks are refused rather than scanned.
        if (x1 - x0 > 4 || z1 - z0 > 4) return false;
        // A single missing chunk fails the whole box.
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (!level.hasChunk(x, z)) return false;
            }
        }
        return true;
    }

    /**
     * Blocks refused anywhere inside the body box.
     */
    private static boolean hazard(BlockState state) {
        return state.is(BlockTags.FIRE)
            || state.is(Blocks.SWEET_BERRY_BUSH)
            || state.is(Blocks.WITHER_ROSE)
            || state.is(Blocks.POWDER_SNOW)
            || state.is(Blocks.COBWEB);
    }

    /**
     * Blocks refused as the floor under the feet.
     */
    private static boolean badFloor(BlockState state) {
        return state.is(Blocks.MAGMA_BLOCK)
            || state.is(BlockTags.CAMPFIRES)
            || state.is(Blocks.CACTUS);
    }

    /**
     * Returns null when the box passes, else a short reason; the first failing check wins, and
     * origin tells "shield" apart from every other reason. Loading is checked first so the later
     * block and collision reads only run over chunks already present.
     */
    private static String boxProblem(ServerLevel level, Entity mover, AABB box) {
        if (!loaded(level, box)) return "unloaded";
        if (!level.getWorldBorder().isWithinBounds(box)) return "border";
        if (box.minY <= level.getMinBuildHeight() || box.maxY >= level.getMaxBuildHeight()) {
            return "height";
        }
        // Entity-aware, not block-only: entities with hard collision block too.
        if (!level.noCollision(mover, box)) return "blocked";
        // Any liquid, water included, is refused.
        if (level.containsAnyLiquid(box)) return "liquid";
        // Scans every block cell the box touches, both ends inclusive.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++) {
            for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY); y++) {
                for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
                    if (hazard(level.getBlockState(cursor.set(x, y, z)))) return "hazard";
                }
            }
        }
        return ProtectionShields.admits(level, mover, box) ? null : "shield";
    }

    /**
     * Samples evenly from a to b inclusive; from a stand to its crawl-in end (0.9 + 0.85 = 1.75
     * blocks) that is 7 steps and 8 boxes, and a zero-length path still checks a twice.
     */
    private static String pathProblem(ServerLevel level, Entity mover, Vec3 a, Vec3 b) {
        double length = a.distanceTo(b);
        int steps = Math.max(1, (int) Math.ceil(length / STEP));
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            String problem = boxProblem(level, mover, swept(new Vec3(
                a.x + (b.x - a.x) * t,
                a.y + (b.y - a.y) * t,
                a.z + (b.z - a.z) * t)));
            if (problem != null) return problem;
        }
        return null;
    }

    /**
     * Probes 0.3-wide columns spread across the mouth from the lifted base to the full height;
     * only loading, top build height and collisions are tested here, not liquid, hazards or
     * shields.
     */
    private static boolean gateClear(
        ServerLevel level, Entity mover, Vec3 base, float yaw, float width, float height
    ) {
        Vec3 f = RiftGeometry.facing(yaw);
        // Horizontal vector perpendicular to the facing, the direction the mouth's width runs.
        Vec3 side = new Vec3(f.z, 0.0, -f.x);
        // A 1.9-wide mouth gives ceil(6.33) = 7 intervals, so 8 columns from -0.95 to 0.95 across.
        int columns = Math.max(2, (int) Math.ceil(width / 0.3));
        for (int i = 0; i <= columns; i++) {
            double s = -width * 0.5 + width * i / columns;
            double x = base.x + side.x * s;
            double z = base.z + side.z * s;
            AABB column = new AABB(
                x - 0.15, base.y + LIFT, z - 0.15,
                x + 0.15, base.y + height, z + 0.15);
            if (!loaded(level, column) || column.maxY >= level.getMaxBuildHeight()
                || !level.noCollision(mover, column)) return false;
        }
        return true;
    }

    /** One mouth size, maximum first, then deterministic non-upscaling shrinks. */
    private static Fit fit(
        ServerLevel level, Entity mover, Vec3 base, float yaw, float width, float height
    ) {
        if (gateClear(level, mover, base, yaw, width, height)) return new Fit(width, height);
        // Each try lowers the height by 0.1 and scales the width in proportion, never below 1.0;
        // 1.9 by 3.2 next tries about 1.84 by 3.1. The tolerance absorbs float drift from repeated
        // subtraction, and a starting height under 2.1, such as tier 0 level 0 at 2.0, skips
        // shrinking entirely.
        for (float h = height - 0.1f; h >= RiftTravelBalance.MIN_GATE_HEIGHT - 1.0e-4; h -= 0.1f) {
            float scale = h / height;
            float w = Math.max(1.0f, width * scale);
            if (gateClear(level, mover, base, yaw, w, h)) {
                return new Fit(w, Math.max(2.1f, h));
            }
        }
        return null;
    }

    /**
     * A null list counts as nothing occupied.
     */
    private static boolean overlaps(List<AABB> boxes, AABB box) {
        if (boxes == null) return false;
        for (AABB other : boxes) if (other.intersects(box)) return true;
        return false;
    }

    /**
     * Normalises to the range -180 up to 180 so stored yaws compare consistently.
     */
    private static float wrap(float yaw) {
        return Mth.wrapDegrees(yaw);
    }

    /**
     * Checks run in a fixed order (grounded, crawl-in path, gate fit, live-gate overlap), so the
     * refusal names the first failure; a blocked crawl reports no_crawl_room even where the gate
     * would also not fit.
     */
    static Origin origin(ServerPlayer p, int level, int tier) {
        ServerLevel world = p.serverLevel();
        if (!p.onGround()) {
            throw Refusal.of("arcana.rift_travel.refusal.not_grounded");
        }
        Vec3 stand = p.position();
        float yaw = wrap(p.getYRot());
        Vec3 gate = RiftGeometry.originGate(stand, yaw);
        Vec3 end = RiftGeometry.crawlInEnd(gate, yaw);
        String path = pathProblem(world, p, stand, end);
        if ("shield".equals(path)) {
            throw Refusal.of("arcana.rift_travel.refusal.shielded");
        }
        if (path != null) {
            throw Refusal.of("arcana.rift_travel.refusal.no_crawl_room");
        }
        Fit fit = fit(world, p, gate,
            yaw,
            RiftTravelBalance.width(level, tier),
            RiftTravelBalance.height(level, tier));
        if (fit == null) {
            throw Refusal.of("arcana.rift_travel.refusal.no_room");
        }
        // Overlap is tested with the fitted size, not the requested one, and receives the caster's
        // id.
        if (RiftGates.overlapsLive(world, gateBox(gate, yaw, fit.width(), fit.height()), p.getUUID())) {
            throw Refusal.of("arcana.rift_travel.refusal.rift_here");
        }
        return new Origin(stand, yaw, gate, fit.width(), fit.height(), end);
    }

    /** Boxes taken by the origin gate and the caster's crawl-in sweep. */
    static List<AABB> footprint(Origin origin) {
        // The second box is the union of the body boxes at both ends of the crawl-in, covering the
        // whole sweep.
        return List.of(
            gateBox(origin.gate(), origin.yaw(), origin.width(), origin.height()),
            body(origin.stand()).minmax(body(origin.crawlInEnd())));
    }

    /**
     * Exact mode accepts any solid collision in a thin slab just below the feet, so slabs and
     * other partial blocks count; grid mode, used for block-centred candidates, needs a sturdy top
     * face half a block down. Both then need a clear body box and no lava within one block around
     * it.
     */
    private static boolean standing(ServerLevel level, Entity mover, Vec3 feet, boolean exact, List<AABB> occupied) {
        int min = level.getMinBuildHeight();
        int max = level.getMaxBuildHeight();
        // The negated comparison also rejects a NaN height.
        if (!(feet.y > min) || feet.y + 2.0 >= max) return false;
        DimensionType type = level.dimensionType();
        // In dimensions with a ceiling, feet must stay at least 2 below the logical height.
        if (type.hasCeiling() && feet.y > min + type.logicalHeight() - 2) return false;
        AABB box = body(feet);
        // This margin must be loaded and is the region scanned for lava.
        AABB around = box.inflate(1.0);
        if (!loaded(level, around) || !level.getWorldBorder().isWithinBounds(box)
            || overlaps(occupied, box)) return false;
        if (exact) {
            AABB under = new AABB(
                feet.x - 0.25, feet.y - 0.06, feet.z - 0.25,
                feet.x + 0.25, feet.y - 0.001, feet.z + 0.25);
            // No block collision under the feet means nothing to stand on.
            if (level.noBlockCollision(mover, under)) return false;
            if (badFloor(level.getBlockState(BlockPos.containing(
                feet.x, feet.y - 0.06, feet.z)))) return false;
        } else {
            BlockPos below = BlockPos.containing(feet.x, feet.y - 0.5, feet.z);
            BlockState floor = level.getBlockState(below);
            if (!floor.isFaceSturdy(level, below, Direction.UP) || badFloor(floor)) return false;
        }
        if (boxProblem(level, mover, box) != null) return false;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(around.minX); x <= Mth.floor(around.maxX); x++) {
            for (int y = Mth.floor(around.minY); y <= Mth.floor(around.maxY); y++) {
                for (int z = Mth.floor(around.minZ); z <= Mth.floor(around.maxZ); z++) {
                    if (level.getFluidState(cursor.set(x, y, z)).is(FluidTags.LAVA)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The exit gate sits 0.9 behind the arrival and the crawl starts 1.3 further back, so a
     * 2.2-block path is swept in 9 steps before the mouth is fitted; any overlap with occupied
     * boxes or a live gate rejects the heading.
     */
    private static Landing exit(
        ServerLevel level, Entity mover, Vec3 arrival, float yaw,
        int lvl, int tier, boolean exact, List<AABB> occupied, UUID owner
    ) {
        Vec3 gate = RiftGeometry.exitGate(arrival, yaw);
        Vec3 start = RiftGeometry.crawlOutStart(gate, yaw);
        if (pathProblem(level, mover, start, arrival) != null) return null;
        Fit fit = fit(level, mover, gate, yaw,
            RiftTravelBalance.width(lvl, tier),
            RiftTravelBalance.height(lvl, tier));
        if (fit == null) return null;
        AABB box = gateBox(gate, yaw, fit.width(), fit.height());
        return overlaps(occupied, box) || RiftGates.overlapsLive(level, box, owner)
            ? null
            : new Landing(arrival, yaw, gate, fit.width(), fit.height(), start, exact);
    }

    /** Nearest legal landing with a clear exit gate, trying four headings per spot. */
    static Landing resolve(
        ServerLevel level, Entity mover, Vec3 desired, boolean surface, float yaw,
        int lvl, int tier, List<AABB> occupied, UUID owner
    ) {
        // Only x and z are checked here because surface mode replaces y.
        if (desired == null || !Double.isFinite(desired.x) || !Double.isFinite(desired.z)) return null;
        int bx = Mth.floor(desired.x);
        int bz = Mth.floor(desired.z);
        // Only the chunk of the desired column is checked before the heightmap read.
        if (!level.hasChunk(bx >> 4, bz >> 4)) return null;
        // Surface mode lands on the heightmap top, which ignores leaves.
        double y = surface
            ? level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz)
            : desired.y;
        if (!Double.isFinite(y)) return null;
        // Headings tried in order: requested, both quarter turns, then reversed.
        float[] yaws = {
            wrap(yaw), wrap(yaw + 90), wrap(yaw - 90), wrap(yaw + 180)
        };
        // The exact requested point is only tried outside surface mode, and only while it is
        // itself a legal standing spot.
        if (!surface) {
            Vec3 exact = new Vec3(desired.x, y, desired.z);
            if (standing(level, mover, exact, true, occupied)) {
                for (float turn : yaws) {
                    Landing landing = exit(level, mover, exact, turn, lvl, tier, true, occupied, owner);
                    if (landing != null) return landing;
                }
            }
        }
        BlockPos base = BlockPos.containing(desired.x, y, desired.z);
        // Ring radius is the outer loop, so every height of a nearer ring is tried before any
        // farther ring.
        for (int r = 0; r <= RINGS; r++) {
            for (int step = 0; step <= RISE * 2; step++) {
                // Vertical offsets alternate outward: step 1 gives +1, step 2 gives -1, step 3
                // gives +2, up to -6 at step 12.
                int dy = step == 0 ? 0 : step % 2 == 1 ? (step + 1) / 2 : -(step / 2);
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Keeps only cells on the ring's edge, since inner cells were tried at
                        // smaller radii; radius 0 yields just the centre.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        Vec3 feet = Vec3.atBottomCenterOf(base.offset(dx, dy, dz));
                        if (!standing(level, mover, feet, false, occupied)) continue;
                        for (float turn : yaws) {
                            Landing landing = exit(level, mover, feet, turn, lvl, tier,
                                false, occupied, owner);
                            if (landing != null) return landing;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Re-check a planned landing against the current world. */
    static boolean still(
        ServerLevel level, Entity mover, Landing site, List<AABB> occupied, UUID owner
    ) {
        // Re-runs the checks with the recorded size and exact mode and no shrinking, so a changed
        // world fails the site rather than resizing it.
        if (site == null || !standing(level, mover, site.arrival(), site.exact(), occupied)) return false;
        if (pathProblem(level, mover, site.crawlOutStart(), site.arrival()) != null) return false;
        if (!gateClear(level,
            mover,
            site.gate(),
            site.yaw(),
            site.width(),
            site.height())) return false;
        return !RiftGates.overlapsLive(level,
            gateBox(site.gate(), site.yaw(), site.width(), site.height()), owner);
    }

    /** Find a standing spot for a follower in front of the exit gate. */
    static Landing follower(ServerLevel level, Entity mover, Landing exit, List<AABB> occupied) {
        // The exit's own arrival point is tried first with its exact mode, then a smaller search
        // of radius 2 and vertical offsets up to 2 either way.
        if (exit == null) return null;
        Vec3 f = RiftGeometry.facing(exit.yaw());
        Vec3 start = exit.crawlOutStart();
        Landing first = followerSpot(level, mover, exit, start, f, exit.arrival(), exit.exact(), occupied);
        if (first != null) return first;
        BlockPos base = BlockPos.containing(exit.arrival());
        for (int r = 0; r <= 2; r++) {
            for (int step = 0; step <= 4; step++) {
                int dy = step == 0 ? 0 : step % 2 == 1 ? (step + 1) / 2 : -(step / 2);
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        Landing landing = followerSpot(level, mover, exit, start, f,
                            Vec3.atBottomCenterOf(base.offset(dx, dy, dz)), false, occupied);
                        if (landing != null) return landing;
                    }
                }
            }
        }
        return null;
    }

    private static Landing followerSpot(
        ServerLevel level, Entity mover, Landing exit, Vec3 start, Vec3 f, Vec3 feet,
        boolean exact, List<AABB> occupied
    ) {
        Vec3 fromGate = feet.subtract(exit.gate());
        // The spot must lie at least 0.5 in front of the mouth plane along the facing; the arrival
        // itself sits 0.9 in front and passes.
        if (fromGate.x * f.x + fromGate.z * f.z < 0.5) return null;
        if (!standing(level, mover, feet, exact, occupied)
            || pathProblem(level, mover, start, feet) != null) return null;
        double dx = feet.x - start.x;
        double dz = feet.z - start.z;
        // atan2(-dx, dz) inverts facing(), turning the follower from the crawl-out start toward
        // its feet; a near-zero offset keeps the exit's yaw.
        float yaw = dx * dx + dz * dz < 1.0e-6
            ? exit.yaw()
            : wrap((float) Math.toDegrees(Math.atan2(-dx, dz)));
        return new Landing(feet, yaw, exit.gate(), exit.width(), exit.height(), start, exact);
    }

    /** Whether a follower can crawl from its feet to the crawl-in end. */
    static boolean followerPath(ServerLevel level, Entity mover, Vec3 feet, Vec3 crawlInEnd) {
        return pathProblem(level, mover, feet, crawlInEnd) == null;
    }

    /** Nearest legal standing spot around a point within a bounded search, or null. */
    static Vec3 settle(ServerLevel level, Entity mover, Vec3 at) {
        // Uses no occupied boxes, tests the point itself in exact mode, then the same ring and
        // height order as resolve in grid mode.
        if (at == null || !level.hasChunk(Mth.floor(at.x) >> 4, Mth.floor(at.z) >> 4)) return null;
        if (standing(level, mover, at, true, List.of())) return at;
        BlockPos base = BlockPos.containing(at);
        for (int r = 0; r <= RINGS; r++) {
            for (int step = 0; step <= RISE * 2; step++) {
                int dy = step == 0 ? 0 : step % 2 == 1 ? (step + 1) / 2 : -(step / 2);
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        Vec3 feet = Vec3.atBottomCenterOf(base.offset(dx, dy, dz));
                        if (standing(level, mover, feet, false, List.of())) return feet;
                    }
                }
            }
        }
        return null;
    }

    /** Whether a shield refuses the body at either end point. */
    static boolean shielded(ServerLevel level, Entity mover, Vec3 a, Vec3 b) {
        // Tests full body boxes at both points, true if either is refused.
        return !ProtectionShields.admits(level, mover, body(a))
            || !ProtectionShields.admits(level, mover, body(b));
    }
}
