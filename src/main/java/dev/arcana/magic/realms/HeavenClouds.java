package dev.arcana.magic.realms;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/**
 * The sky's landform, as pure math: cloud banks scattered over a seeded cell grid, each bank a bundle
 * of anchored puffs. Everything here is a function of coordinates and the world seed, so every caller
 * gets the same answers.
 */
public final class HeavenClouds {
    /** One bank anchor per 224-block cell. */
    public static final int CELL_SIZE = 224;
    /** The farthest any puff can reach from its bank anchor — sets how wide a query net must be. */
    public static final int REACH = 112;

    private HeavenClouds() {
    }

    /** Floor radius of the origin bank. */
    public static final int SANCTUARY_CLOUD_RADIUS = 39;

    public static final int SANCTUARY_CLEARING_RADIUS = 112;

    // Width of the band past a puff's floor radius over which its flattened top eases back to its
    // own shape.
    private static final double FLOOR_SHOULDER = 16.0D;

    /** Offset from a bank anchor to its landing spot. */
    public static final BlockPos RETREAT_LANDING = new BlockPos(0, 1, 5);

    public record Anchor(int x, int y, int z, long seed) {
    }

    public record Puff(double x, double y, double z, double rx, double ry, double rz,
                       int floorX, int floorY, int floorZ, int floorRadius) {
        /** Lowest solid cell of the ellipsoid column at (px, pz); Integer.MAX_VALUE if the column
         * misses it entirely. */
        public int bottom(int px, int pz) {
            double d = depth(px, pz);
            return d < 0.0D ? Integer.MAX_VALUE : (int) Math.ceil(y - ry * Math.sqrt(d));
        }

        /** Highest solid cell; Integer.MIN_VALUE on a miss. */
        public int top(int px, int pz) {
            double d = depth(px, pz);
            if (d < 0.0D) {
                return Integer.MIN_VALUE;
            }

            double raw = y + ry * Math.sqrt(d);
            // Puffs without a floor, or whose top stays under the floor, keep their own rounded
            // shape.
            if (floorRadius <= 0 || raw <= floorY - 1) {
                return (int) Math.floor(raw);
            }

            double dx = px + 0.5D - floorX;
            double dz = pz + 0.5D - floorZ;
            double distance = Math.sqrt(dx * dx + dz * dz);
            // Within floorRadius the top is pinned to floorY - 1; over the next 16 blocks it eases
            // back to raw along a smoothstep curve.
            double progress = Math.clamp((distance - floorRadius) / FLOOR_SHOULDER, 0.0D, 1.0D);
            progress = progress * progress * (3.0D - 2.0D * progress);
            double effectiveTop = floorY - 1 + ((raw - floorY + 1.0D) * progress);
            return (int) Math.floor(effectiveTop);
        }

        /** Positive inside the puff's elliptical footprint. */
        private double depth(int px, int pz) {
            double dx = (px + 0.5D - this.x) / this.rx;
            double dz = (pz + 0.5D - this.z) / this.rz;
            return 1.0D - dx * dx - dz * dz;
        }
    }

    /** Every bank anchor lying inside the box, in cell order. */
    public static List<Anchor> anchors(long worldSeed, int minX, int minZ, int maxX, int maxZ) {
        List<Anchor> output = new ArrayList<>();
        // floorDiv keeps cells correct for negative coordinates, e.g. x -1 lies in cell -1, not 0.
        for (int cx = Math.floorDiv(minX, CELL_SIZE); cx <= Math.floorDiv(maxX, CELL_SIZE); cx++) {
            for (int cz = Math.floorDiv(minZ, CELL_SIZE); cz <= Math.floorDiv(maxZ, CELL_SIZE); cz++) {
                // The cell seed is also the anchor seed, so the same cell gives the same layout
                // and banks everywhere.
                long seed = mix(worldSeed ^ ((long) cx * 341873128712L)
                    ^ ((long) cz * 132897987541L) ^ 0x63C945AB721DL);
                RandomSource random = RandomSource.create(seed);
                // Jittered around the cell centre; kept off the origin bank and reserved city sites.
                int x = cx * CELL_SIZE + CELL_SIZE / 2 + random.nextInt(REACH - 31) - (REACH - 31) / 2;
                int z = cz * CELL_SIZE + CELL_SIZE / 2 + random.nextInt(REACH - 31) - (REACH - 31) / 2;
                int y = CELL_SIZE / 2 + 34 + random.nextInt(35);
                // Anchors within 112 blocks of the origin, or on reserved city sites, are dropped;
                // the box filter comes afterwards because anchors are generated per cell.
                if ((long) x * x + (long) z * z < 112L * 112L
                    || CelestialSites.reserved(worldSeed, x, z, 160)) {
                    continue;
                }
                if (x < minX || x > maxX || z < minZ || z > maxZ) {
                    continue;
                }
                output.add(new Anchor(x, y, z, seed));
            }
        }
        return List.copyOf(output);
    }

    /** The landing nearest the player among bank anchors, the heaven gate and celestial sites,
     * considering only landings inside the given bounds; null if there is none. */
    public static BlockPos landing(long worldSeed, double playerX, double playerZ,
                                   double minX, double minZ, double maxX, double maxZ) {
        // Searches two cells in every direction, so a landing beyond that range is never picked
        // even if nearer ones are absent.
        int reach = 2 * CELL_SIZE;
        int startX = (int) Math.floor(playerX);
        int startZ = (int) Math.floor(playerZ);
        // Each candidate carries the rectangle its distance from the player is measured to.
        List<Landing> candidates = new ArrayList<>();
        for (Anchor anchor : anchors(worldSeed, startX - reach, startZ - reach,
                startX + reach, startZ + reach)) {
            BlockPos centre = new BlockPos(anchor.x(), anchor.y(), anchor.z());
            candidates.add(new Landing(centre.offset(RETREAT_LANDING),
                anchor.x(), anchor.z(), anchor.x(), anchor.z()));
        }
        candidates.add(new Landing(RealmLandmarks.HEAVEN_GATE_LANDING, 0, 0, 0, 0));
        for (BlockPos origin : CelestialSites.intersecting(
                worldSeed, startX - reach, startZ - reach, startX + reach, startZ + reach, 0)) {
            // Measured to the site's whole footprint rather than its landing point.
            candidates.add(new Landing(origin.offset(CelestialSites.LANDING),
                origin.getX(), origin.getZ(), origin.getX() + 290, origin.getZ() + 216));
        }
        BlockPos reachable = null;
        double nearest = Double.MAX_VALUE;
        for (Landing landing : candidates) {
            BlockPos at = landing.at();
            if (at.getX() < minX || at.getX() > maxX || at.getZ() < minZ || at.getZ() > maxZ) {
                continue;
            }
            // Distance to a rectangle is zero when the player is inside it; for point candidates
            // it is the plain squared distance.
            double dx = Math.max(0.0D, Math.max(landing.minX() - playerX, playerX - landing.maxX()));
            double dz = Math.max(0.0D, Math.max(landing.minZ() - playerZ, playerZ - landing.maxZ()));
            double distance = dx * dx + dz * dz;
            if (distance < nearest) {
                nearest = distance;
                reachable = at;
            }
        }
        return reachable;
    }

    private record Landing(BlockPos at, int minX, int minZ, int maxX, int maxZ) {
    }

    /** Every puff crossing the box. */
    public static List<Puff> puffs(long worldSeed, int minX, int minZ, int maxX, int maxZ) {
        List<Puff> output = new ArrayList<>();
        // The origin bank, when the box comes close enough to reach it.
        int origin = Math.max(112, 78);
        if (minX <= origin && maxX >= -origin && minZ <= origin && maxZ >= -origin) {
            bank(output, new Anchor(0, 160, 0, mix(worldSeed ^ 0x732131BL)), true);
        }

        // The box is widened by REACH so banks whose anchors lie outside it but whose puffs reach
        // in are included.
        for (Anchor anchor : anchors(worldSeed, minX - REACH, minZ - REACH,
                maxX + REACH, maxZ + REACH)) {
            bank(output, anchor, false);
        }

        // Drops puffs whose bounding box misses the query box; the +1 matches the half-block cell
        // centre used in depth.
        output.removeIf(puff -> puff.x() + puff.rx() < minX || puff.x() - puff.rx() > maxX + 1
            || puff.z() + puff.rz() < minZ || puff.z() - puff.rz() > maxZ + 1);
        return List.copyOf(output);
    }

    private static void bank(List<Puff> output, Anchor anchor, boolean sanctuary) {
        RandomSource random = RandomSource.create(anchor.seed());
        int floorRadius = sanctuary ? SANCTUARY_CLOUD_RADIUS : 17;
        // The sanctuary's widths are scaled up from the normal bank's.
        double scale = sanctuary ? 1.2703583061889252D : 1.0D;
        // The core
        add(output, anchor, 0.0D, -10.0D, 0.0D, 34.0D * scale, 12.0D, 30.0D * scale, floorRadius);

        // Lobes spaced around the core.
        int lobes = sanctuary ? 11 : 7 + random.nextInt(3);
        double turn = random.nextDouble() * Math.PI * 2.0D;
        for (int i = 0; i < lobes; i++) {
            double angle = turn + i * Math.PI * 2.0D / lobes + random.nextDouble() * 0.3D;
            double reach = (23.0D + random.nextDouble() * 12.0D) * scale;
            double unit = 10.0D + random.nextDouble() * 7.0D;
            add(output, anchor, Math.cos(angle) * reach, -8.0D + random.nextDouble() * 7.0D,
                Math.sin(angle) * reach * 0.9D, unit, 6.0D + random.nextDouble() * 5.0D,
                unit * (0.85D + random.nextDouble() * 0.35D), floorRadius);
        }

        // Side puffs flattened to the anchor's floor: both sides for the sanctuary, one seeded side
        // otherwise.
        for (int side : sanctuary ? new int[] {-1, 1} : new int[] {(anchor.seed() & 1L) == 0 ? 1 : -1}) {
            int x = anchor.x() + side * (sanctuary ? 33 : 31);
            int z = anchor.z() + (sanctuary ? -4 : 0);
            output.add(new Puff(x, anchor.y() - 6, z, 13.0D, 8.0D, 12.0D,
                x, anchor.y(), z, 9));
        }

        // Outlying pairs of low puffs, 66 to 83 blocks out and well below the anchor.
        for (int i = 0; i < 2 + random.nextInt(3); i++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double reach = 66.0D + random.nextDouble() * 17.0D;
            double unit = 9.0D + random.nextDouble() * 9.0D;
            double y = -22.0D - random.nextDouble() * 17.0D;
            add(output, anchor, Math.cos(angle) * reach, y, Math.sin(angle) * reach,
                unit * 1.35D, 4.0D + random.nextDouble() * 4.0D, unit, 0);
            add(output, anchor, Math.cos(angle) * reach + unit * 0.6D, y + 2.0D,
                Math.sin(angle) * reach - unit * 0.15D, unit * 0.7D,
                5.0D + random.nextDouble() * 3.0D, unit * 0.72D, 0);
        }
    }

    private static void add(List<Puff> output, Anchor anchor, double x, double y, double z,
                            double rx, double ry, double rz, int floorRadius) {
        output.add(new Puff(anchor.x() + x, anchor.y() + y, anchor.z() + z, rx, ry, rz,
            anchor.x(), anchor.y(), anchor.z(), floorRadius));
    }

    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
