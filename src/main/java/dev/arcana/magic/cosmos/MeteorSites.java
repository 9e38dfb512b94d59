package dev.arcana.magic.cosmos;

import dev.arcana.magic.realms.MoonChunkGenerator;
import dev.arcana.magic.realms.MoonContent;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.text.ArcanaText;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Where meteors have fallen on the Moon: each 400-block cell may hold one
 * meteor, placed by pure math of the world seed. Each strike leaves a crater
 * with a raised rim, scorched basalt, scattered meteorite chunks and a lumpy
 * mass of meteorite and ore, partly topped with white fire.
 *
 * <p>The {@code /arcana meteor} command reports the nearest meteor to the
 * asker on the Moon, or to the origin when asked from elsewhere.
 */
@EventBusSubscriber(modid = "arcana")
public final class MeteorSites {
    private MeteorSites() {}

    /** Cell edge in blocks: one meteor candidate per cell. */
    public static final int CELL = 400;
    /** Fraction of cells holding a meteor. */
    static final double CHANCE = 0.40D;
    /** Minimum distance of any meteor from its cell's edge, so craters stay in-cell. */
    static final int MARGIN = 60;

    /** One meteor's fall: where it struck and how large it was. */
    public record Meteor(double x, double z, double crater, double body) {}

    /**
     * Shares the terrain generator's hash, so a seed and column always give the same value in [0,
     * 1) that the terrain sees.
     */
    private static double unit(long seed, int x, int z) {
        return MoonChunkGenerator.unit(seed, x, z);
    }

    /**
     * The meteor rooted in a cell, or {@code null}. Pure math of the seed, so
     * terrain, decoration and the command all agree.
     */
    public static Meteor meteor(long seed, int cellX, int cellZ) {
        // Each attribute uses its own seed offset so the values are independent; changing an
        // offset moves every meteor in existing worlds.
        if (unit(seed + 401L, cellX, cellZ) >= CHANCE) return null;
        // With CELL 400 and MARGIN 60 the impact lies 60 to 340 blocks into the cell. A body up to
        // 7.5 gives a crater of about 25.5 and a reach of about 33, so it stays inside the cell.
        double x = cellX * CELL + MARGIN + unit(seed + 409L, cellX, cellZ) * (CELL - MARGIN * 2);
        double z = cellZ * CELL + MARGIN + unit(seed + 419L, cellX, cellZ) * (CELL - MARGIN * 2);
        double body = 4.5D + unit(seed + 421L, cellX, cellZ) * 3.0D;
        // Crater radius is body * 2.6 + 6: body 4.5 gives 17.7, body 7.5 gives 25.5.
        return new Meteor(x, z, body * 2.6D + 6.0D, body);
    }

    /**
     * The meteor crater covering this column, if any. Only the column's own
     * cell is checked; the margin keeps every crater inside its cell.
     */
    static Meteor at(long seed, int x, int z) {
        Meteor meteor = meteor(seed, Math.floorDiv(x, CELL), Math.floorDiv(z, CELL));
        // The 1.3 factor covers the rim, which reaches out to 1.3 crater radii.
        return meteor != null && Math.hypot(x - meteor.x, z - meteor.z) < meteor.crater * 1.3D ? meteor : null;
    }

    /**
     * Height offset for a column: a bowl-shaped depression inside the crater
     * and a raised rim around its edge.
     */
    public static double shape(long seed, int x, int z) {
        Meteor meteor = at(seed, x, z);
        if (meteor == null) return 0.0D;
        // r is the distance in crater radii: 0 at the centre and 1 at the crater edge.
        double r = Math.hypot(x - meteor.x, z - meteor.z) / meteor.crater;
        double h = 0.0D;
        // Parabolic bowl: at r = 0 and crater 20 the depth is 4 + 3.6 = 7.6 blocks, fading to 0 at
        // r = 1.
        if (r < 1.0D) h -= (1.0D - r * r) * (4.0D + meteor.crater * 0.18D);
        if (r > 0.8D && r < 1.3D) {
            // The sin² rises from 0 at r = 0.8 to its peak at r = 1.05 and falls back to 0 at r =
            // 1.3; the rim overlaps the bowl between 0.8 and 1.
            double rim = Math.pow(Math.sin((r - 0.8D) / 0.5D * Math.PI), 2.0D);
            h += rim * (1.5D + meteor.crater * 0.06D);
        }
        return h;
    }

    /**
     * Smooth lumps for a meteor's mass: trilinear value noise in [0, 1).
     */
    private static double lumps(long seed, double x, double y, double z, double scale) {
        x /= scale;
        y /= scale;
        z /= scale;
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        int z0 = (int) Math.floor(z);
        double fx = x - x0;
        double fy = y - y0;
        double fz = z - z0;
        // Smoothstep easing hides the grid lines in the noise; each factor stays in [0, 1].
        fx = fx * fx * (3.0D - 2.0D * fx);
        fy = fy * fy * (3.0D - 2.0D * fy);
        fz = fz * fz * (3.0D - 2.0D * fz);
        double value = 0.0D;
        for (int dy = 0; dy <= 1; dy++) {
            // Each integer y layer gets its own seed, then the x/z corners blend with the y
            // weights, which sum to 1.
            long layer = seed ^ ((long) (y0 + dy) * 7146057691288625177L);
            double a = unit(layer, x0, z0) * (1.0D - fx) + unit(layer, x0 + 1, z0) * fx;
            double b = unit(layer, x0, z0 + 1) * (1.0D - fx) + unit(layer, x0 + 1, z0 + 1) * fx;
            value += ((a * (1.0D - fz) + b * fz) * (dy == 0 ? 1.0D - fy : fy));
        }
        return value;
    }

    /** Places scorched ground, scattered meteorites, the meteor's mass and white fire in a chunk. */
    public static void decorate(ChunkAccess chunk, long seed) {
        ChunkPos min = chunk.getPos();
        int x0 = min.getMinBlockX();
        int z0 = min.getMinBlockZ();
        // The meteor of the cell holding this chunk, if its crater reaches the chunk.
        Meteor meteor = meteor(seed, Math.floorDiv(x0 + 8, CELL), Math.floorDiv(z0 + 8, CELL));
        if (meteor == null) return;
        double reach = meteor.crater * 1.3D;
        // Quick bounding-box check: skips the chunk when the crater's reach cannot touch its 16 by
        // 16 columns.
        if (meteor.x + reach < x0 || meteor.x - reach > x0 + 15
                || meteor.z + reach < z0 || meteor.z - reach > z0 + 15) return;
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The mass is centred just above the surface at the impact point.
        int centreX = (int) Math.floor(meteor.x);
        int centreZ = (int) Math.floor(meteor.z);
        // Heights come from the generator's surface function, not the chunk, so every chunk
        // computes the same mass centre.
        double centreY = MoonChunkGenerator.surface(seed, centreX, centreZ) + meteor.body * 0.2D;
        for (int x = x0; x <= x0 + 15; x++) {
            for (int z = z0; z <= z0 + 15; z++) {
                // Scorch the crater floor with basalt and scatter meteorites
                // around the mass.
                double dist = Math.hypot(x - meteor.x, z - meteor.z);
                // Nothing is placed beyond 1.1 crater radii, even though the rim continues to 1.3.
                if (dist > meteor.crater * 1.1D) continue;
                int top = MoonChunkGenerator.surface(seed, x, z);
                if (dist < meteor.crater * 0.75D && unit(seed + 431L, x, z) < 0.60D) {
                    set(chunk, cursor.set(x, top, z), MoonContent.BASALT.defaultBlockState(), surface, oceanFloor);
                }
                // Beyond 1.4 body radii no column can hold the mass: the lump factor is at most
                // 1.18, so the mass reaches at most 1.18 body radii; these columns only get
                // scattered meteorites.
                if (dist > meteor.body * 1.4D) {
                    if (unit(seed + 433L, x, z) < 0.03D) {
                        set(chunk, cursor.set(x, top + 1, z), MeteorContent.METEORITE.defaultBlockState(), surface, oceanFloor);
                        if (unit(seed + 435L, x, z) < 0.5D) {
                            set(chunk, cursor.set(x, top + 2, z), MeteorContent.WHITE_FIRE.defaultBlockState(), surface, oceanFloor);
                        }
                    }
                    continue;
                }
                // Lumpy, flattened mass: starcore ore at the core, meteoric
                // iron and moonsilver scattered through the meteorite.
                int weightedTop = Integer.MIN_VALUE;
                for (int y = (int) Math.floor(centreY - meteor.body); y <= (int) Math.ceil(centreY + meteor.body); y++) {
                    // Dividing dy by 0.78 stretches the vertical distance, so the mass is about 22
                    // percent shorter than it is wide.
                    double flatten = 0.78D;
                    double dy = (y + 0.5D - centreY) / flatten;
                    // The lump factor lies in [0.82, 1.18) and changes the mass radius per block.
                    double lump = 0.82D + 0.36D * lumps(seed + 441L, x, y, z, 3.0D);
                    double d = Math.sqrt((x + 0.5D - meteor.x) * (x + 0.5D - meteor.x)
                            + dy * dy + (z + 0.5D - meteor.z) * (z + 0.5D - meteor.z)) / (meteor.body * lump);
                    if (d >= 1.0D) continue;
                    // The y * 31 term gives each height in the column its own roll.
                    double roll = unit(seed + 443L + y * 31L, x, z);
                    BlockState state = d < 0.30D ? CosmosContent.STARCORE_ORE.defaultBlockState()
                            : roll < 0.17D ? CosmosContent.METEORIC_IRON_ORE.defaultBlockState()
                            : roll < 0.23D ? CosmosContent.MOONSILVER_ORE.defaultBlockState()
                            : MeteorContent.METEORITE.defaultBlockState();
                    set(chunk, cursor.set(x, y, z), state, surface, oceanFloor);
                    weightedTop = Math.max(weightedTop, y);
                }
                // Fire is only set on top of a meteorite block with air above it, never on ore.
                if (weightedTop != Integer.MIN_VALUE
                        && chunk.getBlockState(cursor.set(x, weightedTop, z)).is(MeteorContent.METEORITE)
                        && chunk.getBlockState(cursor.set(x, weightedTop + 1, z)).isAir()
                        && unit(seed + 447L, x, z) < 0.40D) {
                    set(chunk, cursor.set(x, weightedTop + 1, z), MeteorContent.WHITE_FIRE.defaultBlockState(), surface, oceanFloor);
                }
            }
        }
    }

    private static void set(ChunkAccess chunk, BlockPos pos, BlockState state, Heightmap surface, Heightmap oceanFloor) {
        // Heightmaps are updated by hand, so later generation steps see the new blocks as the
        // surface.
        chunk.setBlockState(pos, state, false);
        surface.update(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
        oceanFloor.update(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("arcana")
                .then(Commands.literal("meteor").requires(source -> source.hasPermission(2))
                        .executes(context -> {
                            var source = context.getSource();
                            ServerLevel moon = source.getServer().getLevel(RealmTravel.MOON);
                            if (moon == null) {
                                source.sendFailure(ArcanaText.tr("arcana.command.meteor.no_moon"));
                                return 0;
                            }
                            // From any other dimension the search centres on the origin, not the
                            // caller's position.
                            Vec3 from = source.getLevel() == moon ? source.getPosition() : Vec3.ZERO;
                            long seed = moon.getSeed();
                            // Search the surrounding cells for the nearest meteor.
                            int cellX = Math.floorDiv((int) from.x, CELL);
                            int cellZ = Math.floorDiv((int) from.z, CELL);
                            MeteorSites.Meteor best = null;
                            double nearest = Double.MAX_VALUE;
                            // Checks a 9 by 9 block of cells, up to 1800 blocks each way; farther
                            // meteors are never reported.
                            for (int cx = cellX - 4; cx <= cellX + 4; cx++) {
                                for (int cz = cellZ - 4; cz <= cellZ + 4; cz++) {
                                    MeteorSites.Meteor meteor = meteor(seed, cx, cz);
                                    if (meteor == null) continue;
                                    double d = Math.hypot(meteor.x - from.x, meteor.z - from.z);
                                    if (d < nearest) {
                                        nearest = d;
                                        best = meteor;
                                    }
                                }
                            }
                            if (best == null) {
                                source.sendFailure(ArcanaText.tr("arcana.command.meteor.none"));
                                return 0;
                            }
                            final var found = best;
                            final long away = Math.round(nearest);
                            // The reported y is the unchanged terrain surface at the impact point,
                            // not the crater floor or the top of the mass.
                            int y = MoonChunkGenerator.surface(seed, (int) Math.floor(found.x), (int) Math.floor(found.z));
                            source.sendSuccess(() -> ArcanaText.tr("arcana.command.meteor.nearest",
                                    (int) Math.floor(found.x), y, (int) Math.floor(found.z),
                                    ArcanaText.dec(found.body, 1), away), false);
                            return 1;
                        })));
    }

}
