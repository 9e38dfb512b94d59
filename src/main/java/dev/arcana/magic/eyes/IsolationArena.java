package dev.arcana.magic.eyes;

import dev.arcana.magic.server.MagicContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The isolation arena: one plot per dungeon slot in its own dimension, laid out
 * along the z axis {@value #SPACING} blocks apart.
 *
 * <p>Every {@link #build} draws a fresh arena from a seed: one of
 * {@link #THEMES}, never the previous one, a floor pattern, and mirrored cover
 * pillars, sealed by barrier blocks below, around and above.
 */
public final class IsolationArena {
    /**
     * A dimension of its own keyed "isolation"; is() compares against this key.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(
            Registries.DIMENSION, MagicContent.id("isolation"));

    /** Floor surface y. */
    static final int FLOOR = 80;
    /** Radius of the floor disc. */
    static final int RADIUS = 17;
    /** The wall's height above the floor. */
    static final int WALL = 9;
    /** The barrier ceiling's height above the floor. */
    static final int LID = 22;
    /** Distance between neighbouring plots. */
    static final int SPACING = 2048;
    /** Distance from the centre to each side's starting point. */
    static final int APART = 13;

    /** One room's paint: floor, accent, wall, trim, light and cover blocks. */
    record Theme(String name,
            Block floor,
            Block accent,
            Block wall,
            Block trim,
            Block light,
            Block cover) {
    }

    static final List<Theme> THEMES = List.of(
            new Theme("End", Blocks.END_STONE_BRICKS, Blocks.PURPUR_BLOCK,
                    Blocks.PURPUR_PILLAR, Blocks.OBSIDIAN,
                    Blocks.PEARLESCENT_FROGLIGHT, Blocks.PURPUR_PILLAR),
            new Theme("Nether", Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.GILDED_BLACKSTONE,
                    Blocks.NETHER_BRICKS, Blocks.CRIMSON_HYPHAE,
                    Blocks.SHROOMLIGHT, Blocks.POLISHED_BASALT),
            new Theme("Deep", Blocks.DEEPSLATE_TILES, Blocks.SCULK,
                    Blocks.POLISHED_DEEPSLATE, Blocks.REINFORCED_DEEPSLATE,
                    Blocks.VERDANT_FROGLIGHT, Blocks.DEEPSLATE_BRICKS),
            new Theme("Heaven", Blocks.SMOOTH_QUARTZ, Blocks.GOLD_BLOCK,
                    Blocks.QUARTZ_BRICKS, Blocks.CHISELED_QUARTZ_BLOCK,
                    Blocks.GLOWSTONE, Blocks.QUARTZ_PILLAR),
            new Theme("Ocean", Blocks.PRISMARINE_BRICKS, Blocks.DARK_PRISMARINE,
                    Blocks.PRISMARINE, Blocks.DARK_PRISMARINE,
                    Blocks.SEA_LANTERN, Blocks.DARK_PRISMARINE),
            new Theme("Ruin", Blocks.MOSSY_STONE_BRICKS, Blocks.MOSS_BLOCK,
                    Blocks.STONE_BRICKS, Blocks.CRACKED_STONE_BRICKS,
                    Blocks.OCHRE_FROGLIGHT, Blocks.MOSSY_COBBLESTONE),
            new Theme("Frost", Blocks.PACKED_ICE, Blocks.BLUE_ICE,
                    Blocks.SNOW_BLOCK, Blocks.BLUE_ICE,
                    Blocks.SEA_LANTERN, Blocks.PACKED_ICE),
            new Theme("Desert", Blocks.SMOOTH_SANDSTONE, Blocks.CUT_RED_SANDSTONE,
                    Blocks.CHISELED_SANDSTONE, Blocks.ORANGE_TERRACOTTA,
                    Blocks.OCHRE_FROGLIGHT, Blocks.CUT_SANDSTONE),
            new Theme("Copper", Blocks.WAXED_CUT_COPPER, Blocks.WAXED_OXIDIZED_CUT_COPPER,
                    Blocks.WAXED_COPPER_BLOCK, Blocks.WAXED_EXPOSED_COPPER,
                    Blocks.GLOWSTONE, Blocks.WAXED_WEATHERED_CUT_COPPER));

    private IsolationArena() {
    }

    /** Whether a level is the isolation dimension. */
    public static boolean is(Level level) {
        return level != null && level.dimension().equals(DIMENSION);
    }

    // --- layout ---

    /** Plot origin for a dungeon slot: the disc's centre column. */
    static BlockPos centre(int slot) {
        // With slots 2048 blocks apart on z, neighbouring plots are many chunks from each other.
        // For example, slot 3 centres at z = 6144.
        return new BlockPos(0, FLOOR, slot * SPACING);
    }

    /** Starting point of a side: side 0 north of the centre, side 1 south. */
    static Vec3 start(int slot, int side) {
        BlockPos c = centre(slot);
        // Each side starts 13 blocks from the centre, inside the 17-block disc and facing across
        // the lane.
        double off = side == 0 ? -APART : APART;
        return new Vec3(c.getX() + 0.5, FLOOR + 1, c.getZ() + 0.5 + off);
    }

    /** Facing to look across at the other side. */
    static float yaw(int side) {
        return side == 0 ? 0f : 180f;
    }

    /** Whether a position is inside the plot's disc and height band. */
    static boolean inside(int slot, Vec3 pos) {
        BlockPos c = centre(slot);
        double dx = pos.x - (c.getX() + 0.5);
        double dz = pos.z - (c.getZ() + 0.5);
        // The 0.7 margin lets a player stand on the rim edge. The height band runs from 4 below
        // the floor to 22 above it.
        return dx * dx + dz * dz <= (RADIUS + 0.7) * (RADIUS + 0.7)
                && pos.y > FLOOR - 4 && pos.y < FLOOR + WALL + 13;
    }

    /** The box around the whole plot: floor, walls, barrier seal and ceiling. */
    static AABB bounds(int slot) {
        BlockPos c = centre(slot);
        // Two blocks past the radius reaches the sealing ring, and LID + 1 reaches past the
        // barrier ceiling.
        int r = RADIUS + 2, seal = LID + 1;
        return new AABB(c.getX() - r, FLOOR - 4, c.getZ() - r,
                c.getX() + r + 1, FLOOR + seal, c.getZ() + r + 1);
    }

    // --- build ---

    /** Build a sealed arena: barrier shell, the rolled theme's walls and floor,
     *  the floor pattern and fresh cover. Returns the theme index so the caller
     *  can avoid it next time. */
    static int build(ServerLevel level, int slot, int avoid, long room) {
        var rng = new Random(room);
        // When avoid is valid, the draw is over one fewer theme and then moved past the index to
        // avoid. The choice is still uniform and never repeats the last theme.
        int theme = rng.nextInt(THEMES.size() - (avoid >= 0 ? 1 : 0));
        if (avoid >= 0 && theme >= avoid) theme++; // never the room before
        var t = THEMES.get(theme);
        int pattern = rng.nextInt(4);
        BlockPos c = centre(slot);
        // The reach is 3 beyond the radius so the loop covers the wall ring (to 18.6) and the seal
        // (to 19.6) with room to spare.
        int reach = RADIUS + 3;
        // Load every chunk the arena touches.
        for (int cx = (c.getX() - reach) >> 4; cx <= (c.getX() + reach) >> 4; cx++)
            for (int cz = (c.getZ() - reach) >> 4; cz <= (c.getZ() + reach) >> 4; cz++)
                level.getChunk(cx, cz);
        // Clear drops and experience left over from the previous use.
        for (var item : level.getEntitiesOfClass(ItemEntity.class, bounds(slot))) item.discard();
        for (var orb : level.getEntitiesOfClass(ExperienceOrb.class, bounds(slot))) orb.discard();
        // The order of rng calls fixes the layout for a given room seed: theme, pattern, cover,
        // then spin. Reordering them changes every arena.
        Cover cover = cover(rng);

        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState blk = Blocks.BARRIER.defaultBlockState();
        var p = new BlockPos.MutableBlockPos();
        // Floor pattern rotation: one per room.
        double spin = rng.nextDouble() * Math.PI * 2.0;

        for (int dx = -reach; dx <= reach; dx++)
            for (int dz = -reach; dz <= reach; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                int x = c.getX() + dx, z = c.getZ() + dz;
                boolean floor = dist <= RADIUS + 0.5;
                // Columns between radius 17.5 and 18.6 form the wall ring; the seal runs to 19.6,
                // and anything further out is set to air.
                boolean rampart = !floor && dist <= RADIUS + 1.6;
                boolean seal = dist <= RADIUS + 2.6;

                // Barrier foundation and the layer under the floor.
                set(level, p.set(x, FLOOR - 2, z), seal ? blk : air);
                set(level, p.set(x, FLOOR - 1, z), !floor && !rampart ? air : t.floor.defaultBlockState());
                // The surface: patterned floor across the disc, the wall block under the wall ring.
                set(level, p.set(x, FLOOR, z),
                        floor ? floorBlock(t, pattern, dx, dz, dist, spin)
                                : rampart ? t.wall.defaultBlockState() : air);

                // Height of the cover pillar standing on this column, if any.
                int coverTop = floor ? cover.height(dx, dz) : 0;

                for (int y = FLOOR + 1; y <= FLOOR + LID; y++) {
                    BlockState want = air;
                    int rise = y - FLOOR;
                    if (rampart && rise <= WALL) {
                        want = wallBlock(t, dx, dz, rise);
                    } else if (!rampart && (floor || !seal) || rise <= WALL) {
                        // Cover pillars stand from the floor up, topped with the trim block.
                        if (floor && rise <= coverTop)
                            want = (rise == coverTop ? t.trim : t.cover).defaultBlockState();
                    } else {
                        want = blk; // barrier above the wall and across the sealing ring
                    }
                    // At the top layer every column within the seal turns to barrier, closing the
                    // lid even over the floor.
                    if (seal && y == FLOOR + LID) want = blk; // the ceiling
                    set(level, p.set(x, y, z), want);
                }
            }
        return theme;
    }

    /** The floor pattern: accent blocks where the pattern and the rim lie. */
    private static BlockState floorBlock(Theme t, int pattern, int dx, int dz, double dist, double spin) {
        double angle = Math.atan2(dz, dx) + spin;
        boolean accent = switch (pattern) {
            // Concentric rings.
            case 0 -> Math.abs(dist - 5.0) < 0.5 || Math.abs(dist - 11.0) < 0.5 || dist < 1.2;
            // Pinwheel arms.
            case 1 -> (dist > 2.5 && Math.abs(Math.sin(angle * 4.0)) < 0.12 * (6.0 / Math.max(3.0, dist))) || dist < 1.6;
            // Checkerboard of 3x3 squares.
            case 2 -> (Math.floorDiv(dx + 64, 3) + Math.floorDiv(dz + 64, 3)) % 2 == 0 && dist < RADIUS - 2;
            // Spiral.
            default -> Math.abs(((dist * 0.9 - angle * 1.6) % (Math.PI * 2) + Math.PI * 2) % (Math.PI * 2) - Math.PI) < 0.45 && dist > 2;
        };
        // The outer half block of the disc is always the accent, giving a rim ring whatever the
        // pattern.
        boolean rim = dist > RADIUS - 0.5;
        return (accent || rim ? t.accent : t.floor).defaultBlockState();
    }

    /** Wall skin: trim courses at the bottom, middle and top, lights set into
     *  the fourth course. */
    private static BlockState wallBlock(Theme t, int dx, int dz, int rise) {
        double angle = Math.atan2(dz, dx);
        // Angles from -π to π map to bays 0 to 35; every third bay on course 4 holds a light, 12
        // in all.
        int bay = (int) Math.floor((angle + Math.PI) / (Math.PI * 2) * 36); // 36 bays around
        if (rise == 4 && bay % 3 == 0) return t.light.defaultBlockState();
        if (rise == 1 || rise == WALL || rise == 5) return t.trim.defaultBlockState();
        return t.wall.defaultBlockState();
    }

    // --- cover ---

    /** Cover pillars, each stored as {x, z, half-width x, half-width z, height}. */
    private record Cover(List<int[]> pillars) {
        int height(int dx, int dz) {
            for (int[] p : pillars)
                if (Math.abs(dx - p[0]) <= p[2] && Math.abs(dz - p[1]) <= p[3]) return p[4];
            return 0;
        }
    }

    /**
     * 2-4 pairs of pillars, mirrored through the centre, 5-12 blocks out:
     * 2-4 blocks high, a 1x1 to 3x3 footprint.
     */
    private static Cover cover(Random rng) {
        var out = new ArrayList<int[]>();
        int pairs = 2 + rng.nextInt(3);
        // Capped at six attempts per pair, so crowded rolls can end with fewer pairs than drawn.
        for (int attempt = 0; attempt < pairs * 6 && out.size() < pairs * 2; attempt++) {
            double r = 5 + rng.nextDouble() * 7;
            double a = rng.nextDouble() * Math.PI * 2.0;
            int cx = (int) Math.round(Math.cos(a) * r), cz = (int) Math.round(Math.sin(a) * r);
            // Pillars with |x| under 3 are skipped, keeping the line between the two starts on the
            // z axis clear.
            if (Math.abs(cx) < 3) continue; // clear of the lane between the starts
            int rx = rng.nextInt(2), rz = rng.nextInt(2);
            int h = 2 + rng.nextInt(3);
            // Not on top of another pillar: a 4-block exclusion square.
            boolean clash = false;
            for (int[] f : out)
                if (Math.abs(f[0] - cx) < 4 && Math.abs(f[1] - cz) < 4) clash = true;
            if (clash) continue;
            out.add(new int[]{cx, cz, rx, rz, h});
            // The mirror copy through the centre gives both sides the same cover.
            out.add(new int[]{-cx, -cz, rx, rz, h});
        }
        return new Cover(out);
    }

    private static void set(ServerLevel level, BlockPos pos, BlockState want) {
        // Flag 18: send to clients, skip neighbour shape updates.
        if (level.getBlockState(pos) != want) level.setBlock(pos, want, 18);
    }
}
