package dev.arcana.magic.arts.client.intermediate;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsClient;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.fire.client.FireGeometry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draw and parameter helpers for the Piston Palm: palm pose, block boxes, strips,
 * dust puffs, chips, seams and cracks. The live sliding blocks are client-side
 * block entities tracked by {@link PistonPalmSliding}.
 */
final class PistonPalmForms {
    private PistonPalmForms() {
    }

    static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    /** Fallback palm tone when a state has no map color. */
    static final int DUST = 0xB9AE9A;

    /** Orthonormal frame for the palm pose: forward, up, right. */
    static Vec3[] axes(Vec3 look) {
        // A near-zero look vector falls back to +Z so normalize never divides by zero.
        Vec3 f = look.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, 1) : look.normalize();
        // When looking almost straight up or down, crossing with UP would give a near-zero right
        // vector, so +Z is used as the reference instead.
        Vec3 ref = Math.abs(f.y) > 0.95 ? new Vec3(0, 0, 1) : UP;
        Vec3 r = f.cross(ref).normalize();
        // Right-handed frame: r = f × ref, then u = r × f, so all three are unit length and
        // mutually perpendicular.
        Vec3 u = r.cross(f).normalize();
        return new Vec3[]{f, u, r};
    }

    /** Whether the entity is the camera entity viewed in first person. */
    static boolean firstPerson(Entity c) {
        Minecraft mc = Minecraft.getInstance();
        return c != null && c == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    /** The palm anchor beside the entity's view, camera-relative. */
    static Vec3 palm(Entity c, float partial, Vec3 cam) {
        Vec3 eye = c.getEyePosition(partial);
        Vec3 look = c.getViewVector(partial);
        Vec3[] ax = axes(look);
        if (firstPerson(c)) {
            // First person places the palm further out along the view and drops it along the
            // view's own up axis, so it stays fixed on screen as the camera pitches.
            return eye.add(look.scale(0.95)).add(ax[2].scale(0.34)).add(ax[1].scale(-0.30)).subtract(cam);
        }
        // Third person drops the palm along world up, so it hangs below the hand whatever the
        // pitch.
        return eye.add(look.scale(0.55)).add(ax[2].scale(0.32)).add(0.0, -0.30, 0.0).subtract(cam);
    }

    /** Smooth near->far fade by distance. */
    static double near(Vec3 local, double starts, double span) {
        // Returns the smoothed value of (distance - starts) / span. For example, with starts 0.6
        // and span 1.2, a point 1.2 away gives 0.5 before smoothing.
        return ArtsGeometry.smooth((local.length() - starts) / span);
    }

    /**
     * A closed box: six quads built with the {@link FireGeometry} tint and the
     * terrain rim, each face with its own uv offset.
     */
    static void box(VertexConsumer buf, Matrix4f pose, Vec3 c, Vec3 fwd, Vec3 up, Vec3 right,
                    double hf, double hu, double hr, int color, double alpha, double pulse) {
        // Skipping near-invisible boxes avoids emitting 24 vertices that would not show.
        if (alpha <= 0.004) {
            return;
        }
        face(buf, pose, c, fwd, up, right, hf, hu, hr, color, alpha, pulse);
        // Each face gets a different uv phase so the six faces do not pulse in step.
        face(buf, pose, c, fwd.scale(-1), up, right, hf, hu, hr, color, alpha, pulse + 0.37);
        // For top and bottom faces the tangent roles are swapped so each face uses the
        // half-extents of its own two in-plane axes.
        face(buf, pose, c, up, fwd, right, hu, hf, hr, color, alpha, pulse + 0.61);
        face(buf, pose, c, up.scale(-1), fwd, right, hu, hf, hr, color, alpha, pulse + 0.13);
        face(buf, pose, c, right, fwd, up, hr, hf, hu, color, alpha, pulse + 0.83);
        face(buf, pose, c, right.scale(-1), fwd, up, hr, hf, hu, color, alpha, pulse + 0.49);
    }

    private static void face(VertexConsumer buf, Matrix4f pose, Vec3 c, Vec3 n, Vec3 a, Vec3 b,
                              double hn, double ha, double hb, int color, double alpha, double pulse) {
        Vec3 fc = c.add(n.scale(hn));
        double down = Math.max(0.0, -n.y);
        // Upward faces brighten to 1.0, side faces stay at 0.62 and downward faces darken to 0.42.
        double shade = 0.62 + 0.38 * Math.max(0.0, n.y) - 0.20 * down;
        double edge = alpha * ArtsGeometry.rim(n, fc);
        int tint = FireGeometry.tint(color, shade);
        Vec3 A = a.scale(ha);
        Vec3 B = b.scale(hb);
        ArtsGeometry.vertex(buf, pose, fc.subtract(A).subtract(B), pulse, 0.0, tint, edge);
        ArtsGeometry.vertex(buf, pose, fc.subtract(A).add(B), pulse, 1.0, tint, edge);
        ArtsGeometry.vertex(buf, pose, fc.add(A).add(B), pulse + 1.0, 1.0, tint, edge);
        ArtsGeometry.vertex(buf, pose, fc.add(A).subtract(B), pulse + 1.0, 0.0, tint, edge);
    }

    /**
     * A two-segment stroke through three points as alpha-faded quads; per-point
     * alphas let the ends taper.
     */
    static void strip(VertexConsumer buf, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, double half,
                      int color, double ai, double am, double ao) {
        // The strip is drawn if any of its three points is visible, so a tapered end can still be
        // seen.
        if (ai <= 0.004 && am <= 0.004 && ao <= 0.004) {
            return;
        }
        Vec3 wi = side(a, b.subtract(a), half);
        // The middle width uses the chord a→c, which averages the two segment tangents so the
        // joint does not kink.
        Vec3 wm = side(b, c.subtract(a), half);
        Vec3 wo = side(c, c.subtract(b), half);
        ArtsGeometry.vertex(buf, pose, a.add(wi), 0.0, 0.0, color, ai);
        ArtsGeometry.vertex(buf, pose, a.subtract(wi), 0.0, 1.0, color, ai);
        ArtsGeometry.vertex(buf, pose, b.subtract(wm), 0.5, 1.0, color, am);
        // The midpoint pair is emitted twice, once closing the first quad and once opening the
        // second, so both segments share the same edge.
        ArtsGeometry.vertex(buf, pose, b.add(wm), 0.5, 0.0, color, am);
        ArtsGeometry.vertex(buf, pose, b.add(wm), 0.5, 0.0, color, am);
        ArtsGeometry.vertex(buf, pose, b.subtract(wm), 0.5, 1.0, color, am);
        ArtsGeometry.vertex(buf, pose, c.subtract(wo), 1.0, 1.0, color, ao);
        ArtsGeometry.vertex(buf, pose, c.add(wo), 1.0, 0.0, color, ao);
    }

    /** Stable width offset perpendicular to the stroke's tangent at one point. */
    private static Vec3 side(Vec3 point, Vec3 tangent, double half) {
        // Crossing the tangent with the camera-relative position gives a width that faces the
        // camera, so the strip is seen broadside.
        Vec3 w = tangent.cross(point);
        if (w.lengthSqr() < 1.0e-10) {
            // When the stroke points straight at the camera, or the tangent is zero, any
            // perpendicular is used so normalize never sees a zero vector.
            w = ArtsGeometry.perpendicular(tangent.lengthSqr() < 1.0e-10 ? UP : tangent.normalize());
        }
        return w.normalize().scale(half);
    }

    /** One dust puff (ellipsoid), faded near the camera. */
    static void dust(VertexConsumer buf, Matrix4f pose, Vec3 local, double sx, double sy, double sz,
                     double roll, int color, double alpha) {
        double span = Math.max(sx, Math.max(sy, sz));
        // The fade distance scales with the puff size, so large puffs fade out before the camera
        // enters them.
        double fade = near(local, span * 0.6, span * 0.9 + 0.2);
        double a = alpha * fade;
        if (a <= 0.004 || span <= 0.01) {
            return;
        }
        FireGeometry.ellipsoid(buf, pose, local, new Vec3(sx, sy, sz), roll,
                (float) a, color, 4, 7, 0.14);
    }

    /** One small tumbling block chunk, faded near the camera. */
    static void chip(VertexConsumer buf, Matrix4f pose, Vec3 local, double size, double spin,
                     int color, double alpha) {
        double a = alpha * near(local, 0.6, 1.2);
        if (a <= 0.004 || size <= 0.005) {
            return;
        }
        FireGeometry.chunk(buf, pose, local, size, spin, color, (float) Math.clamp(a, 0.0, 1.0));
    }

    /**
     * Local light via {@link ArtsGeometry#shade}, mixed partly back toward the
     * unshaded color.
     */
    static int lit(int color, Vec3 at) {
        // Keeps 30% of the unshaded color so dark spots never turn fully black.
        return ArtsGeometry.mix(ArtsGeometry.shade(color, open(at)), color, 0.30);
    }

    /**
     * Nudge a point out of a solid block: steps up by 0.6 at most three times
     * and returns the first point not inside a solid-rendering block, else the
     * original point.
     */
    static Vec3 open(Vec3 point) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return point;
        }
        // Tries offsets of 0, 0.6 and 1.2 blocks. If all three are solid, the unmoved point is
        // returned.
        for (int lift = 0; lift < 3; lift++) {
            Vec3 p = point.add(0.0, lift * 0.6, 0.0);
            BlockPos at = BlockPos.containing(p);
            if (!level.getBlockState(at).isSolidRender(level, at)) {
                return p;
            }
        }
        return point;
    }

    /**
     * The palm tone of one sampled state: its map color blended a little toward a
     * dust tone, then shaded by local light.
     */
    static int dustColor(int stateId, Vec3 at) {
        ClientLevel level = Minecraft.getInstance().level;
        int base = DUST;
        // State id 0 and air both keep the DUST fallback.
        if (level != null && stateId > 0) {
            BlockState state = Block.stateById(stateId);
            if (!state.isAir()) {
                int mapped = state.getMapColor(level, BlockPos.containing(at)).col;
                // A map color of 0 is treated as "none" and keeps the fallback.
                if (mapped != 0) {
                    base = ArtsGeometry.mix(mapped, 0xCFC6B4, 0.35);
                }
            }
        }
        return ArtsGeometry.shade(base, open(at));
    }

    /** A flattened vector: {@code along} on the dominant axes of {@code dir}, {@code across} on the others. */
    static Vec3 flat(Vec3 dir, double along, double across) {
        return new Vec3(
                Math.abs(dir.x) > 0.5 ? along : across,
                Math.abs(dir.y) > 0.5 ? along : across,
                Math.abs(dir.z) > 0.5 ? along : across);
    }

    /** Two vectors spanning the plane perpendicular to a facing. */
    static Vec3[] across(Vec3 face) {
        if (Math.abs(face.y) > 0.5) {
            return new Vec3[]{new Vec3(1, 0, 0), new Vec3(0, 0, 1)};
        }
        // The horizontal perpendicular is the facing rotated 90° about Y, paired with world up.
        return new Vec3[]{new Vec3(-face.z, 0.0, face.x), UP};
    }

    /** Summed per-step slide progress at animation time {@code age}. */
    static double slid(double age, int axes) {
        double sum = 0.0;
        for (int axis = 0; axis < axes; axis++) {
            // Each axis ramps from 0 to 1 over 2 time units, with axes starting 3 apart. For
            // example, at age 4 the first axis gives 1.0 and the second gives 0.0, so the sum is
            // 1.0.
            sum += Math.clamp((age - axis * 3 - 1.0) / 2.0, 0.0, 1.0);
        }
        return sum;
    }

    /**
     * One outline edge of a block group: its endpoints, a small outward offset,
     * the exposed face normal, the side normal and the owning block's index.
     */
    record Seam(Vec3 a, Vec3 b, Vec3 out, Vec3 fn, Vec3 sn, int block) {
    }

    /** One exposed block face: center, outward normal and the owning block's index. */
    record Face(Vec3 c, Vec3 n, int block) {
    }

    /**
     * A crack along one seam: a jittered chain of points, per-segment widths and
     * gaps, plus forked branches and where along the seam they start.
     */
    record Crack(Vec3[] points, double[] widths, boolean[] gaps, Vec3[][] branches,
                 double[] branchAt) {
    }

    /**
     * One seam's crack, deterministic from the seed: jittered points along the
     * seam, per-segment widths and gaps, and one or two branches.
     */
    static Crack crack(Seam s, int seed, int index, int slices) {
        Vec3 into = s.sn().scale(-1.0); // offset inward from the seam
        Vec3 lift = s.fn().scale(0.025);
        Vec3 dir = s.b().subtract(s.a());
        Vec3 along = dir.normalize();
        // The stride of 37 spaces out each seam's hash keys. The offsets 11, 23, 29 and 41+ keep
        // the different random streams apart within a seam.
        int h = index * 37;
        Vec3[] points = new Vec3[slices + 1];
        for (int i = 0; i <= slices; i++) {
            double f = (double) i / slices;
            boolean pinned = i == 0 || i == slices; // end points keep their position along the seam
            if (!pinned) {
                // Interior points jitter by at most a quarter slice either way, so the points stay
                // in order along the seam.
                f += (ArtsGeometry.hash(seed, h + i) - 0.5) * 0.5 / slices;
            }
            double down = pinned
                    ? 0.015 + 0.03 * ArtsGeometry.hash(seed, h + i + 11)
                    : 0.05 + 0.07 * ArtsGeometry.hash(seed, h + i + 11);
            // Points sit inside the side face, pushed inward along -sn and lifted 0.025 off the
            // exposed face so they draw above it.
            points[i] = s.a().add(dir.scale(f)).add(into.scale(down)).add(lift);
        }
        double[] widths = new double[slices];
        boolean[] gaps = new boolean[slices];
        int open = 0;
        for (int i = 0; i < slices; i++) {
            widths[i] = 0.02 + 0.05 * ArtsGeometry.hash(seed, h + i + 23);
            gaps[i] = ArtsGeometry.hash(seed, h + i + 29) < 0.15;
            if (!gaps[i]) {
                open++;
            }
        }
        if (open == 0) {
            // If every segment came out as a gap, the first segment is reopened so at least one
            // segment is always drawn.
            gaps[0] = false; // a crack with no line to draw is not a crack
        }
        // Branches: two straight segments each, angled off the inward direction.
        int forks = ArtsGeometry.hash(seed, h + 41) < 0.45 ? 2 : 1;
        Vec3[][] branches = new Vec3[forks][];
        double[] branchAt = new double[forks];
        for (int k = 0; k < forks; k++) {
            int o = h + 43 + k * 7;
            // Branches start in the middle 60% of the seam and never sit at its ends.
            double f = 0.2 + 0.6 * ArtsGeometry.hash(seed, o);
            branchAt[k] = f;
            Vec3 at = s.a().add(dir.scale(f))
                    .add(into.scale(0.05 + 0.05 * ArtsGeometry.hash(seed, o + 1)))
                    .add(lift);
            double tilt = (ArtsGeometry.hash(seed, o + 2) - 0.5) * 1.3;
            double len = 0.2 + 0.2 * ArtsGeometry.hash(seed, o + 3);
            // Tilt lies within ±0.65 rad, so the branch leans at most about 37° from straight
            // inward.
            Vec3 drip = into.scale(Math.cos(tilt)).add(along.scale(Math.sin(tilt)));
            Vec3 bend = at.add(drip.scale(len * 0.5))
                    .add(along.scale((ArtsGeometry.hash(seed, o + 4) - 0.5) * 0.1));
            branches[k] = new Vec3[]{at, bend, at.add(drip.scale(len))};
        }
        return new Crack(points, widths, gaps, branches, branchAt);
    }

    /**
     * Every face of the given blocks that has no neighbour among them, as a face
     * center on the block boundary with its outward normal.
     */
    static List<Face> exposed(List<BlockPos> members) {
        HashSet<BlockPos> filled = new HashSet<>(members);
        ArrayList<Face> out = new ArrayList<>();
        for (int i = 0; i < members.size(); i++) {
            BlockPos m = members.get(i);
            for (Direction face : Direction.values()) {
                // A face touching another member is internal and gets no Face entry.
                if (filled.contains(m.relative(face))) {
                    continue;
                }
                Vec3 n = Vec3.atLowerCornerOf(face.getNormal());
                out.add(new Face(Vec3.atCenterOf(m).add(n.scale(0.5)), n, i));
            }
        }
        return out;
    }

    /**
     * Returns the edges where an exposed face meets a side that is open or turns a convex corner.
     * Each edge appears once.
     */
    static List<Seam> outline(List<BlockPos> members) {
        HashSet<BlockPos> filled = new HashSet<>(members);
        ArrayList<Seam> out = new ArrayList<>();
        HashSet<Long> seen = new HashSet<>();
        for (int i = 0; i < members.size(); i++) {
            BlockPos m = members.get(i);
            for (Direction face : Direction.values()) {
                if (filled.contains(m.relative(face))) {
                    continue;
                }
                for (Direction side : Direction.values()) {
                    if (side.getAxis() == face.getAxis()) {
                        continue;
                    }
                    BlockPos side1 = m.relative(side);
                    // A filled side block that is open beyond it in the face direction means the
                    // face continues flat across that edge, so no seam is drawn there.
                    if (filled.contains(side1)
                            && !filled.contains(side1.relative(face))) {
                        continue;
                    }
                    Vec3 fn = Vec3.atLowerCornerOf(face.getNormal());
                    Vec3 sn = Vec3.atLowerCornerOf(side.getNormal());
                    Vec3 mid = Vec3.atCenterOf(m).add(fn.scale(0.5)).add(sn.scale(0.5));
                    // Edge midpoints lie on half-block coordinates, so doubling them gives
                    // integers. These are packed into 21 bits each to make a key that removes
                    // edges reached from both adjacent blocks.
                    long key = ((Math.round(mid.x * 2) & 0x1FFFFFL) << 42)
                            | ((Math.round(mid.y * 2) & 0x1FFFFFL) << 21)
                            | (Math.round(mid.z * 2) & 0x1FFFFFL);
                    if (!seen.add(key)) {
                        continue;
                    }
                    Vec3 along = fn.cross(sn);
                    out.add(new Seam(mid.subtract(along.scale(0.5)), mid.add(along.scale(0.5)),
                            fn.add(sn).scale(0.03), fn, sn, i));
                }
            }
        }
        return out;
    }

    // ---- The living wall -------------------------------------------------------------------

    /**
     * Install client-side {@link PistonMovingBlockEntity}s at moving-piston blocks
     * that have none yet. {@code drives} holds pairs: a corner position, then a
     * vector whose x is the moved state id and y the direction index. Each new
     * block entity starts at a progress derived from {@code age} and is tracked by
     * {@link PistonPalmSliding}. Returns how many were added.
     */
    static int slide(List<Vec3> drives, double age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return 0;
        }
        int count = 0;
        try {
            for (int i = 0; i + 1 < drives.size(); i += 2) {
                Vec3 carrier = drives.get(i);
                Vec3 ride = drives.get(i + 1);
                // Adding 0.5 rounds the corner position to the block that contains its center.
                BlockPos pos = BlockPos.containing(carrier.x + 0.5, carrier.y + 0.5, carrier.z + 0.5);
                BlockState current = level.getBlockState(pos);
                // Only piston-moving blocks without a block entity are filled, so repeated calls
                // never replace an existing entity.
                if (!current.is(Blocks.MOVING_PISTON) || level.getBlockEntity(pos) != null) {
                    continue;
                }
                BlockState moved = Block.stateById((int) ride.x);
                int dir = (int) ride.y;
                // Data values 0 to 5 are the only valid Direction indices.
                if (moved.isAir() || dir < 0 || dir > 5) {
                    continue;
                }
                BlockEntity be = MovingPistonBlock.newMovingBlockEntity(
                        pos, current, moved, Direction.from3DDataValue(dir), true, false);
                // Matches the first axis term of slid, so a newly placed block catches up with the
                // animation.
                float extension = (float) Math.clamp((age - 1.0) / 2.0, 0.0, 1.0);
                if (extension > 0.0F && be instanceof PistonMovingBlockEntity moving) {
                    // Start the slide part-way through.
                    CompoundTag tag = moving.saveWithoutMetadata(level.registryAccess());
                    tag.putFloat("progress", extension);
                    moving.loadWithComponents(tag, level.registryAccess());
                }
                level.setBlockEntity(be);
                if (be instanceof PistonMovingBlockEntity moving) {
                    PistonPalmSliding.add(moving);
                }
                // Marks the chunk sections for a rebuild so the terrain mesh stops drawing the
                // block in its old place.
                level.setSectionDirtyWithNeighbors(
                        SectionPos.blockToSectionCoord(pos.getX()),
                        SectionPos.blockToSectionCoord(pos.getY()),
                        SectionPos.blockToSectionCoord(pos.getZ()));
                count++;
            }
        } catch (RuntimeException e) {
            ArtsClient.note("piston_palm.slide", e.getClass().getSimpleName());
        }
        return count;
    }
}
