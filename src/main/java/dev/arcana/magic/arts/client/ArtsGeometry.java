package dev.arcana.magic.arts.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.rebirth.client.RebirthGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;
import java.util.function.IntToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Reusable rendering shapes for the magic arts. Each pass is one {@link
 * net.minecraft.client.renderer.RenderType}; the pass's own material chooses the look, and these
 * shapes vary the silhouette.
 */
public final class ArtsGeometry {

    /** Pass indices into {@link #PASSES}. */
    public static final int MIST = 0;
    public static final int CRYSTAL = 1;
    public static final int RIBBON_BODY = 2;
    public static final int FLAME = 3;
    public static final int METAL = 4;
    public static final int PETAL = 5;
    public static final int SCALES = 6;
    public static final int HEX_BODY = 7;
    public static final int RUNES_BODY = 8;
    public static final int SIGIL_BODY = 9;
    public static final int STARS_BODY = 10;
    public static final int BARK = 11;
    public static final int WATER = 12;
    public static final int GLOW = 13;
    public static final int RIBBON = 14;
    public static final int SIGIL = 15;
    public static final int HEX = 16;
    public static final int RUNES = 17;
    public static final int FLAME_GLOW = 18;
    public static final int STARS = 19;
    public static final int CRYSTAL_GLOW = 20;
    public static final int PETAL_GLOW = 21;
    public static final int MIST_GLOW = 22;
    public static final int WATER_GLOW = 23;

    public static final RenderType[] PASSES = {
            RebirthGeometry.material("arts_mist"),
            RebirthGeometry.material("arts_crystal"),
            RebirthGeometry.material("arts_ribbon"),
            RebirthGeometry.material("arts_flame"),
            RebirthGeometry.material("arts_metal"),
            RebirthGeometry.material("arts_petal"),
            RebirthGeometry.material("arts_scales"),
            RebirthGeometry.material("arts_hex"),
            RebirthGeometry.material("buff_runes"),
            RebirthGeometry.material("arts_sigil"),
            RebirthGeometry.material("arts_stars"),
            RebirthGeometry.material("arts_bark"),
            RebirthGeometry.material("arts_water"),
            RebirthGeometry.glow("light_orb"),
            RebirthGeometry.glow("arts_ribbon"),
            RebirthGeometry.glow("arts_sigil"),
            RebirthGeometry.glow("arts_hex"),
            RebirthGeometry.glow("buff_runes"),
            RebirthGeometry.glow("arts_flame"),
            RebirthGeometry.glow("arts_stars"),
            RebirthGeometry.glow("arts_crystal"),
            RebirthGeometry.glow("arts_petal"),
            RebirthGeometry.glow("arts_mist"),
            RebirthGeometry.glow("arts_water")
    };

    /** A bitmask of pass indices: which passes an arts draws into. */
    public static int mask(int... passes) {
        int m = 0;
        for (int p : passes) {
            m |= 1 << p;
        }
        return m;
    }

    // ---- timing ---------------------------------------------------------------------------------

    /** Smoothstep, with the input clamped to [0, 1]. */
    public static double smooth(double t) {
        t = Math.clamp(t, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /** Eases a 0→1 progress out (fast start, gentle settle). */
    public static double easeOut(double t) {
        double c = 1.0 - Math.clamp(t, 0.0, 1.0);
        return 1.0 - c * c * c;
    }

    /** Eases a 0→1 progress in (gentle start, fast finish). */
    public static double easeIn(double t) {
        double c = Math.clamp(t, 0.0, 1.0);
        return c * c * c;
    }

    /** Eases out past 1 and settles back. */
    public static double backOut(double t) {
        t = Math.clamp(t, 0.0, 1.0);
        double c = 1.70158;
        double u = t - 1.0;
        return 1.0 + (c + 1.0) * u * u * u + c * u * u;
    }

    /**
     * Fade envelope over a finite life: fades in over {@code in}, out over {@code out} ticks at
     * the end.
     */
    public static double envelope(double age, double length, double in, double out) {
        return smooth(age / Math.max(0.001, in)) * smooth((length - age) / Math.max(0.001, out));
    }

    // ---- deterministic noise ----------------------------------------------------------------------

    /** Deterministic [0,1) hash for positions, so flicker and jitter never change between frames. */
    public static double hash(int seed, int i) {
        // Two 64-bit odd-constant multiplies, then xor-shift and multiply rounds, so that
        // neighbouring seeds and indices land far apart. The same (seed, i) always gives the same
        // value.
        long h = seed * -7046029254386353131L + i * -4417276706812531889L;
        h ^= h >>> 31;
        h *= -4658895280553007687L;
        h ^= h >>> 29;
        h *= -7723592293110705685L;
        h ^= h >>> 32;
        // The top 53 bits times 2^-53 give a double in [0, 1). It never reaches 1.0.
        return (h >>> 11) * 1.1102230246251565e-16; // 2^-53
    }

    /** Smoothed 1-D value noise in [-1, 1], seeded — gentle displacement along an axis. */
    public static double noise(double x, int seed) {
        double f = Math.floor(x);
        double t = x - f;
        // Lattice values come from the integer cells on either side of x. The floor (not a cast
        // toward zero) keeps negative x continuous.
        double a = hash(seed, (int) f) * 2 - 1;
        double b = hash(seed, (int) f + 1) * 2 - 1;
        // Smoothstep weights give zero slope at each lattice point, so the noise has no visible
        // kinks. For example, at t = 0.5 the result is the plain average of a and b.
        double s = t * t * (3 - 2 * t);
        return a + (b - a) * s;
    }

    // ---- color ------------------------------------------------------------------------------

    public static int mix(int a, int b, double k) {
        return RebirthGeometry.mix(a, b, Math.clamp(k, 0.0, 1.0));
    }

    // ---- vector helpers ---------------------------------------------------------------------

    public static Vec3 lerp(Vec3 a, Vec3 b, double t) {
        return a.add(b.subtract(a).scale(t));
    }

    /** A unit vector perpendicular to {@code n}. */
    public static Vec3 perpendicular(Vec3 n) {
        Vec3 helper = Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        return helper.cross(n).normalize();
    }

    // ---- terrain ------------------------------------------------------------------------------

    /** The ground height under a point, cached per block and cleared every ten game ticks. */
    private static final Map<Long, Double> GROUND = new HashMap<>();
    private static long groundTick = -1;

    public static double ground(double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return y;
        }
        // The cache key only holds the block, so everything is dropped whenever the ten-tick
        // bucket changes. Terrain edits then show up within half a second at 20 ticks per second.
        long tick = mc.level.getGameTime() / 10;
        if (tick != groundTick) {
            GROUND.clear();
            groundTick = tick;
        }
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        // Results are cached per block, including NaN for "no surface found", so each block is
        // scanned at most once per bucket.
        double top = GROUND.computeIfAbsent(BlockPos.asLong(bx, by, bz),
                k -> surface(bx, by, bz));
        // NaN means no floor was found, or there is a ceiling, so the caller's own height is kept.
        return Double.isNaN(top) ? y : top;
    }

    private static double surface(int x, int y, int z) {
        ClientLevel level = Minecraft.getInstance().level;
        // Scanning starts three blocks above the point. Ground slightly above the caller is still
        // found, for example on a step or a slope.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y + 3, z);
        // Never measure across a solid ceiling (a zone under a roof).
        if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
            return Double.NaN;
        }
        // The scan starts at y+2 and ends at y-6, nine blocks in all. No ground in that window
        // yields NaN.
        for (int i = 0; i < 9; i++) {
            pos.move(0, -1, 0);
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                // Top of the collision shape, capped at one block. Slabs and snow return their
                // real height, and taller shapes such as fences count as one full block.
                return pos.getY() + Math.min(1.0, shape.max(Direction.Axis.Y));
            }
        }
        return Double.NaN;
    }

    /**
     * Shades a tint by the block and sky light at a world point, so materials read the space
     * they occupy.
     */
    public static int shade(int rgb, Vec3 world) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return rgb;
        }
        int packed = LevelRenderer.getLightColor(level, BlockPos.containing(world));
        // During a lightning flash the sky counts as fully bright. At other times the sky light is
        // scaled by the level's current sky factor.
        double sky = level.getSkyFlashTime() > 0 ? 1.0 : level.getSkyDarken(1F);
        double brightness = Math.max(
                LightTexture.block(packed) / 15.0,
                LightTexture.sky(packed) / 15.0 * sky);
        // Brightness is mapped to a tint between 0.32 and 1.0, so fully dark spots keep about a
        // third of their colour. For example, light level 15 gives a factor of 1.0 and level 0
        // gives 0.32.
        return FireGeometry.tint(rgb, 0.32 + 0.68 * brightness);
    }

    // ---- shapes ---------------------------------------------------------------------------------

    /** One vertex, with its alpha clamped to [0, 1]. */
    public static void vertex(VertexConsumer v, Matrix4f m, Vec3 p, double u, double vv, int rgb,
                              double alpha) {
        FireGeometry.vertex(v, m, p, (float) u, (float) vv, rgb,
                (float) Math.clamp(alpha, 0.0, 1.0));
    }

    /**
     * A glow billboard. It fades out close to the camera.
     */
    public static void glow(VertexConsumer v, Matrix4f m, Quaternionf camera, Vec3 at, double size, int rgb, double alpha) {
        // Positions are camera-relative, so the length is the distance to the eye. Alpha is zero
        // within 0.6 blocks and full beyond 2.4 blocks.
        double near = Math.clamp((at.length() - 0.6) / 1.8, 0.0, 1.0);
        // 0.004 is about one step of 8-bit alpha. Anything fainter would not show, so no vertices
        // are written for it.
        if (alpha * near <= 0.004 || size <= 0) return;
        FireGeometry.billboard(v, m, at, camera, size, size, 0, 0, 1, rgb, (float) (alpha * near));
    }

    /** A flat disc in the plane perpendicular to {@code n}. */
    public static void disc(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 n, double radius,
                            double angle, int rgb, double alpha) {
        if (alpha <= 0.004) {
            return;
        }
        // a and b span the disc's plane. Rotating them by the angle spins the quad about the
        // normal.
        Vec3 a = perpendicular(n.normalize());
        Vec3 b = n.normalize().cross(a);
        double c = Math.cos(angle), s = Math.sin(angle);
        Vec3 right = a.scale(c).add(b.scale(s)).scale(radius);
        Vec3 up = a.scale(-s).add(b.scale(c)).scale(radius);
        vertex(v, m, center.subtract(right).add(up), 0, 0, rgb, alpha);
        vertex(v, m, center.subtract(right).subtract(up), 0, 1, rgb, alpha);
        vertex(v, m, center.add(right).subtract(up), 1, 1, rgb, alpha);
        vertex(v, m, center.add(right).add(up), 1, 0, rgb, alpha);
    }

    /**
     * A flat disc laid upon the world surface: the grid spans square-wise, each vertex lifted to
     * the ground under it, and the whole disc fades toward its rim.
     */
    public static void groundDisc(VertexConsumer v, Matrix4f m, Vec3 camera, Vec3 worldCenter,
                                  double radius, double angle, int rgb, double alpha) {
        if (alpha <= 0.004) {
            return;
        }
        // Grid cells follow the radius at about 1.5 per block, kept between 4 and 20, so the
        // vertex count per disc stays between 64 and 1600. For example, radius 5 gives a 7×7 grid.
        int grid = (int) Math.clamp(radius * 1.5, 4, 20);
        double c = Math.cos(angle), s = Math.sin(angle);
        // Each cell emits four vertices in quad order. The seams between cells are shared only
        // through the matching positions.
        for (int x = 0; x < grid; x++) {
            for (int z = 0; z < grid; z++) {
                groundVertex(v, m, camera, worldCenter, radius, c, s,
                        (double) x / grid, (double) z / grid, rgb, alpha);
                groundVertex(v, m, camera, worldCenter, radius, c, s,
                        (double) x / grid, (double) (z + 1) / grid, rgb, alpha);
                groundVertex(v, m, camera, worldCenter, radius, c, s,
                        (double) (x + 1) / grid, (double) (z + 1) / grid, rgb, alpha);
                groundVertex(v, m, camera, worldCenter, radius, c, s,
                        (double) (x + 1) / grid, (double) z / grid, rgb, alpha);
            }
        }
    }

    private static void groundVertex(VertexConsumer v, Matrix4f m, Vec3 camera, Vec3 center,
                                     double radius, double c, double s, double u, double w,
                                     int rgb, double alpha) {
        // Build the local square out to world space, then measure THAT point to the ground.
        double lx = (u * 2 - 1) * radius;
        double lz = (w * 2 - 1) * radius;
        // The local square is rotated by the precomputed cos and sin before the ground is sampled.
        // Each vertex therefore follows the terrain at its real world spot.
        double wx = center.x + lx * c - lz * s;
        double wz = center.z + lx * s + lz * c;
        // The surface is lifted 0.04 blocks so the disc does not z-fight with the block face.
        double y = ground(wx, center.y, wz) + 0.04;
        Vec3 p = new Vec3(wx - camera.x, y - camera.y, wz - camera.z);
        // reach is the distance from the centre in units of the radius. The square's corners reach
        // about 1.41, which is why they vanish.
        double reach = Math.sqrt((u * 2 - 1) * (u * 2 - 1) + (w * 2 - 1) * (w * 2 - 1));
        // Alpha is full up to reach 0.98 and zero at 1.06 and beyond. This turns the square grid
        // into a round disc.
        double round = smooth((1.06 - reach) / 0.08); // crisp on the face, soft rolloff at the rim
        // And soften it into the near distance, per vertex.
        double near = Math.clamp((p.length() - 1.2) / 3.5, 0.25, 1.0);
        vertex(v, m, p, u, w, rgb, alpha * round * near);
    }

    /**
     * A flat ring in the plane perpendicular to {@code n}. Texture u runs around it, v from the
     * inner to the outer edge.
     */
    public static void ring(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 n, double radius,
                            double width, int segments, int rgb, double alpha, double uOffset,
                            double uRepeat) {
        if (alpha <= 0.004 || radius <= 0) {
            return;
        }
        Vec3 a = perpendicular(n.normalize());
        Vec3 b = n.normalize().cross(a);
        // The inner edge stops at the centre, so a band wider than twice the radius becomes a
        // filled disc rather than folding over.
        double inner = Math.max(0, radius - width / 2);
        double outer = radius + width / 2;
        for (int i = 0; i < segments; i++) {
            double t0 = (double) i / segments, t1 = (double) (i + 1) / segments;
            double a0 = t0 * Math.PI * 2, a1 = t1 * Math.PI * 2;
            Vec3 d0 = a.scale(Math.cos(a0)).add(b.scale(Math.sin(a0)));
            Vec3 d1 = a.scale(Math.cos(a1)).add(b.scale(Math.sin(a1)));
            // u wraps uRepeat times around the ring, shifted by uOffset, which lets callers scroll
            // the texture.
            double u0 = uOffset + t0 * uRepeat, u1 = uOffset + t1 * uRepeat;
            vertex(v, m, center.add(d0.scale(inner)), u0, 0, rgb, alpha);
            vertex(v, m, center.add(d0.scale(outer)), u0, 1, rgb, alpha);
            vertex(v, m, center.add(d1.scale(outer)), u1, 1, rgb, alpha);
            vertex(v, m, center.add(d1.scale(inner)), u1, 0, rgb, alpha);
        }
    }

    /**
     * A drum rising from its base plane along {@code axis}. Texture v runs over the height.
     */
    public static void band(VertexConsumer v, Matrix4f m, Vec3 base, Vec3 axis, double radius,
                            double height, int segments, int rgb, double alpha, double uOffset,
                            double uRepeat, double vOffset) {
        if (alpha <= 0.004 || radius <= 0) {
            return;
        }
        Vec3 up = axis.normalize();
        Vec3 a = perpendicular(up);
        Vec3 b = up.cross(a);
        for (int i = 0; i < segments; i++) {
            double t0 = (double) i / segments, t1 = (double) (i + 1) / segments;
            Vec3 d0 = a.scale(Math.cos(t0 * Math.PI * 2)).add(b.scale(Math.sin(t0 * Math.PI * 2)));
            Vec3 d1 = a.scale(Math.cos(t1 * Math.PI * 2)).add(b.scale(Math.sin(t1 * Math.PI * 2)));
            Vec3 p0 = base.add(d0.scale(radius)), p1 = base.add(d1.scale(radius));
            // Grazing rim: a drum reads as a surface from its face and as a silhouette from its side.
            double r0 = rim(d0, p0), r1 = rim(d1, p1);
            double u0 = uOffset + t0 * uRepeat, u1 = uOffset + t1 * uRepeat;
            // v runs from vOffset+1 at the base to vOffset at the top. This flips the texture so
            // its top sits on the drum's top.
            vertex(v, m, p0, u0, vOffset + 1, rgb, alpha * r0);
            vertex(v, m, p0.add(up.scale(height)), u0, vOffset, rgb, alpha * r0);
            vertex(v, m, p1.add(up.scale(height)), u1, vOffset, rgb, alpha * r1);
            vertex(v, m, p1, u1, vOffset + 1, rgb, alpha * r1);
        }
    }

    /**
     * Grazing-angle fade: a point's surface reads faint face-on and strong at its silhouette.
     * 0.45 floor so areas facing the camera stay faintly present, never void.
     */
    public static double rim(Vec3 normal, Vec3 pos) {
        double len = pos.length();
        if (len < 1e-6) {
            return 1;
        }
        // facing is |cos| between the normal and the view ray. Face-on (1) gives 0.45, and edge-on
        // (0) gives 1.0.
        double facing = Math.abs(normal.dot(pos.scale(1 / len)));
        return 0.45 + 0.55 * Math.pow(1 - facing, 1.3);
    }

    /** A per-vertex alpha factor over a surface's two parametric coordinates. */
    public interface Surface {
        double alpha(double u, double v);
    }

    /**
     * A section of a sphere between the polar angles {@code from} and {@code to}, longitude
     * around it; texture gets the same mapping.
     */
    public static void shell(VertexConsumer v, Matrix4f m, Vec3 center, double radius, int lat, int lon,
                             int rgb, double alpha, double uOffset, double uRepeat,
                             double vOffset, double vRepeat,
                             double from, double to, Surface fade) {
        if (alpha <= 0.004 || radius <= 0) {
            return;
        }
        for (int y = 0; y < lat; y++) {
            for (int x = 0; x < lon; x++) {
                shellVertex(v, m, center, radius, x, y, lat, lon, rgb, alpha,
                        uOffset, uRepeat, vOffset, vRepeat, from, to, fade);
                shellVertex(v, m, center, radius, x, y + 1, lat, lon, rgb, alpha,
                        uOffset, uRepeat, vOffset, vRepeat, from, to, fade);
                shellVertex(v, m, center, radius, x + 1, y + 1, lat, lon, rgb, alpha,
                        uOffset, uRepeat, vOffset, vRepeat, from, to, fade);
                shellVertex(v, m, center, radius, x + 1, y, lat, lon, rgb, alpha,
                        uOffset, uRepeat, vOffset, vRepeat, from, to, fade);
            }
        }
    }

    private static void shellVertex(VertexConsumer v, Matrix4f m, Vec3 center, double radius,
                                    int x, int y, int lat, int lon, int rgb, double alpha,
                                    double uOffset, double uRepeat, double vOffset, double vRepeat,
                                    double from, double to, Surface fade) {
        double tv = (double) y / lat, tu = (double) x / lon;
        // The polar angle is measured from +Y. from = 0 and to = π cover the whole sphere, and to
        // = π/2 gives the upper hemisphere.
        double polar = from + (to - from) * tv, azimuth = tu * Math.PI * 2;
        Vec3 n = new Vec3(
                Math.sin(polar) * Math.cos(azimuth),
                Math.cos(polar),
                Math.sin(polar) * Math.sin(azimuth));
        Vec3 p = center.add(n.scale(radius));
        // Near-distance dissolve: close to the camera the skin thins so the terrain beyond reads
        // through it.
        double near = Math.clamp(p.length() / (1.5 + radius * 0.2), 0.06, 1.0);
        double a = alpha * rim(n, p) * near * (fade == null ? 1 : fade.alpha(tu, tv));
        vertex(v, m, p, uOffset + tu * uRepeat, vOffset + tv * vRepeat, rgb, a);
    }

    /**
     * A tube along a spine. The radius and alpha functions take the spine's own 0–1 progress.
     */
    public static void tube(VertexConsumer v, Matrix4f m, List<Vec3> spine, int sides,
                            DoubleUnaryOperator radius, DoubleUnaryOperator alpha, int rgb,
                            double uOffset, double uRepeat) {
        int n = spine.size();
        if (n < 2) {
            return;
        }
        Vec3 normal = null;
        // Each ring has sides+1 entries so the seam vertex can be indexed as k+1 without wrapping.
        Vec3[] ring0 = new Vec3[sides + 1];
        Vec3[] ring1 = new Vec3[sides + 1];
        Vec3[] nrm0 = new Vec3[sides + 1];
        Vec3[] nrm1 = new Vec3[sides + 1];
        double a0 = 0;
        for (int i = 0; i < n; i++) {
            Vec3 tangent = i < n - 1 ? spine.get(i + 1).subtract(spine.get(i))
                    : spine.get(i).subtract(spine.get(i - 1));
            // Repeated spine points have no direction, so +Y is used instead of dividing by zero.
            if (tangent.lengthSqr() < 1e-10) {
                tangent = new Vec3(0, 1, 0);
            }
            tangent = tangent.normalize();
            // Parallel transport: each ring keeps the previous ring's twist, so the skin never
            // flips.
            if (normal == null) {
                normal = perpendicular(tangent);
            } else {
                // Removing the tangent component from the previous normal carries it along the
                // curve. If it collapses (a near-reversal), a fresh perpendicular is chosen.
                normal = normal.subtract(tangent.scale(normal.dot(tangent)));
                normal = normal.lengthSqr() < 1e-8 ? perpendicular(tangent) : normal.normalize();
            }
            Vec3 binormal = tangent.cross(normal);
            double t = (double) i / (n - 1);
            double r = radius.applyAsDouble(t), a = alpha.applyAsDouble(t);
            for (int k = 0; k <= sides; k++) {
                double ang = k * Math.PI * 2 / sides;
                Vec3 d = normal.scale(Math.cos(ang)).add(binormal.scale(Math.sin(ang)));
                ring1[k] = spine.get(i).add(d.scale(r));
                nrm1[k] = d;
            }
            if (i > 0) {
                // u0 is the previous ring's progress. a0 and the swapped ring arrays likewise hold
                // the previous ring's values.
                double u0 = uOffset + (t - 1.0 / (n - 1)) * uRepeat, u1 = uOffset + t * uRepeat;
                for (int k = 0; k < sides; k++) {
                    double v0 = (double) k / sides, v1 = (double) (k + 1) / sides;
                    vertex(v, m, ring0[k], u0, v0, rgb, a0 * rim(nrm0[k], ring0[k]));
                    vertex(v, m, ring1[k], u1, v0, rgb, a * rim(nrm1[k], ring1[k]));
                    vertex(v, m, ring1[k + 1], u1, v1, rgb, a * rim(nrm1[k + 1], ring1[k + 1]));
                    vertex(v, m, ring0[k + 1], u0, v1, rgb, a0 * rim(nrm0[k + 1], ring0[k + 1]));
                }
            }
            // The buffers are swapped rather than copied. ring1 is always rewritten completely
            // before it is read.
            Vec3[] swap = ring0; ring0 = ring1; ring1 = swap;
            Vec3[] swapN = nrm0; nrm0 = nrm1; nrm1 = swapN;
            a0 = a;
        }
    }

    /**
     * A ribbon through camera-relative points, widened across the view direction. It fades out
     * close to the camera.
     */
    public static void ribbon(VertexConsumer v, Matrix4f m, List<Vec3> points, DoubleUnaryOperator width,
                              DoubleUnaryOperator alpha, int rgb, double uOffset, double uRepeat) {
        int n = points.size();
        if (n < 2) {
            return;
        }
        Vec3 prevA = null, prevB = null;
        double prevU = 0, prevAlpha = 0;
        for (int i = 0; i < n; i++) {
            Vec3 p = points.get(i);
            // The width lies along the TANGENT x VIEW side axis, so the ribbon faces the eye.
            Vec3 tangent = i < n - 1 ? points.get(i + 1).subtract(p) : p.subtract(points.get(i - 1));
            // Points are camera-relative, so p is the view direction. Its cross with the tangent
            // lies in the screen plane, across the path.
            Vec3 side = tangent.cross(p);
            if (side.lengthSqr() < 1e-10) {
                // When the path runs straight toward the eye, the cross product vanishes. Any
                // perpendicular is then used.
                side = perpendicular(tangent.lengthSqr() < 1e-10 ? new Vec3(0, 1, 0) : tangent.normalize());
            }
            side = side.normalize();
            double t = (double) i / (n - 1);
            double w = width.applyAsDouble(t);
            // Alpha is zero within 0.5 blocks of the camera and full from 2.5 blocks.
            double near = Math.clamp((p.length() - 0.5) / 2, 0.0, 1.0);
            double a = alpha.applyAsDouble(t) * near;
            Vec3 pa = p.add(side.scale(w)), pb = p.subtract(side.scale(w));
            double u = uOffset + t * uRepeat;
            if (i > 0) {
                vertex(v, m, prevA, prevU, 0, rgb, prevAlpha);
                vertex(v, m, prevB, prevU, 1, rgb, prevAlpha);
                vertex(v, m, pb, u, 1, rgb, a);
                vertex(v, m, pa, u, 0, rgb, a);
            }
            prevA = pa; prevB = pb; prevU = u; prevAlpha = a;
        }
    }

    /**
     * A spindle — a tapered body from {@code tail} to {@code tip}, widest at the fraction
     * {@code widest} of its length, built from facets with per-face shade steps.
     * {@code twist} spins the facet ring.
     */
    public static void spindle(VertexConsumer v, Matrix4f m, Vec3 tail, Vec3 tip, double width,
                               double widest, int facets, double twist, int rgb, double alpha) {
        if (alpha <= 0.004) {
            return;
        }
        Vec3 axis = tip.subtract(tail);
        double length = axis.length();
        if (length < 1e-6) {
            return;
        }
        Vec3 dir = axis.scale(1 / length);
        Vec3 a = perpendicular(dir), b = dir.cross(a);
        Vec3 mid = tail.add(dir.scale(length * widest));
        for (int k = 0; k < facets; k++) {
            double g0 = twist + k * Math.PI * 2 / facets;
            double g1 = twist + (k + 1) * Math.PI * 2 / facets;
            Vec3 e0 = mid.add(a.scale(Math.cos(g0) * width)).add(b.scale(Math.sin(g0) * width));
            Vec3 e1 = mid.add(a.scale(Math.cos(g1) * width)).add(b.scale(Math.sin(g1) * width));
            Vec3 faceNormal = a.scale(Math.cos((g0 + g1) / 2)).add(b.scale(Math.sin((g0 + g1) / 2)));
            // Alternate facets are darkened to 0.72 and scaled by rim, giving a cut-gem look. Note
            // that rim is taken at the centre point, not per facet.
            double light = (k % 2 == 0 ? 1.0 : 0.72) * rim(faceNormal, mid);
            // Tint steps repeat with period 3: 0.80, 0.90, 1.00.
            int shade = FireGeometry.tint(rgb, 0.80 + 0.2 * (k % 3) / 2);
            // Two triangles per facet, each written as a quad with a repeated vertex.
            vertex(v, m, tail, 0.5, 1.0, shade, alpha * light);
            vertex(v, m, e0, 0.0, 0.5, shade, alpha * light);
            vertex(v, m, e1, 1.0, 0.5, shade, alpha * light);
            vertex(v, m, e1, 1.0, 0.5, shade, alpha * light);
            vertex(v, m, e0, 0.0, 0.5, shade, alpha * light);
            vertex(v, m, tip, 0.5, 0.0, shade, alpha * light);
            vertex(v, m, tip, 0.5, 0.0, shade, alpha * light);
            vertex(v, m, e1, 1.0, 0.5, shade, alpha * light);
        }
    }

    /**
     * A crescent — an arc swept thin at the horns, drawn as two layers {@code depth} apart.
     * {@code forward}/{@code side} set its plane.
     */
    public static void crescent(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 forward, Vec3 side,
                                double radius, double thickness, double arc, int segments, int rgb,
                                double alpha, double depth) {
        if (alpha <= 0.004) {
            return;
        }
        Vec3 f = forward.normalize();
        // side is made orthogonal to forward, so callers may pass a roughly perpendicular vector.
        Vec3 s = side.subtract(f.scale(side.dot(f))).normalize();
        Vec3 n = f.cross(s);
        for (int layer = 0; layer < 2; layer++) {
            // The two layers sit at ±depth/2 along the crescent normal.
            Vec3 off = n.scale((layer - 0.5) * depth);
            for (int i = 0; i < segments; i++) {
                double t0 = (double) i / segments, t1 = (double) (i + 1) / segments;
                double g0 = (t0 - 0.5) * arc, g1 = (t1 - 0.5) * arc;
                // Thickness follows sin over the arc, so it is zero at both horns and full at the
                // middle.
                double w0 = thickness * Math.sin(t0 * Math.PI), w1 = thickness * Math.sin(t1 * Math.PI);
                Vec3 d0 = f.scale(Math.cos(g0)).add(s.scale(Math.sin(g0)));
                Vec3 d1 = f.scale(Math.cos(g1)).add(s.scale(Math.sin(g1)));
                // Thickness is split 35% inward and 65% outward, so the crescent bulges outward.
                Vec3 in0 = center.add(d0.scale(radius - w0 * 0.35)).add(off);
                Vec3 out0 = center.add(d0.scale(radius + w0 * 0.65)).add(off);
                Vec3 in1 = center.add(d1.scale(radius - w1 * 0.35)).add(off);
                Vec3 out1 = center.add(d1.scale(radius + w1 * 0.65)).add(off);
                // Fade the face by its rim function, seen from the outer edge.
                double r0 = rim(n, out0), r1 = rim(n, out1);
                vertex(v, m, in0, t0, 0.0, rgb, alpha * r0);
                vertex(v, m, out0, t0, 1.0, rgb, alpha * r0);
                vertex(v, m, out1, t1, 1.0, rgb, alpha * r1);
                vertex(v, m, in1, t1, 0.0, rgb, alpha * r1);
            }
        }
    }

    /**
     * Jittered points between two endpoints. Deterministic by seed, so a bolt keeps its shape
     * from frame to frame.
     */
    public static List<Vec3> bolt(Vec3 a, Vec3 b, int seed, int segments, double jitter) {
        ArrayList<Vec3> out = new ArrayList<>(segments + 1);
        Vec3 dir = b.subtract(a);
        // For a zero-length bolt, an arbitrary frame is used. All points then coincide at a.
        Vec3 p1 = perpendicular(dir.lengthSqr() < 1e-8 ? new Vec3(0, 1, 0) : dir.normalize()), p2 = dir.normalize().cross(p1);
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            // Pinned at the ends, loose in the middle.
            double env = Math.sin(t * Math.PI);
            // Even and odd hash indices give two independent offsets per point.
            double j1 = (hash(seed, i * 2) * 2 - 1) * jitter * env;
            double j2 = (hash(seed, i * 2 + 1) * 2 - 1) * jitter * env;
            out.add(a.add(dir.scale(t)).add(p1.scale(j1)).add(p2.scale(j2)));
        }
        return out;
    }

    /**
     * Catmull-Rom through control points. Fewer than 2 controls are returned as given.
     */
    public static List<Vec3> curve(List<Vec3> control, int samples) {
        // samples must be at least 2. A value of 1 divides by zero, making t NaN.
        ArrayList<Vec3> out = new ArrayList<>(samples);
        int n = control.size();
        if (n < 2) {
            return control;
        }
        for (int i = 0; i < samples; i++) {
            // t spans 0 to n-1 over the control segments. Capping k at n-2 keeps the last sample
            // at the final control point.
            double t = (double) i / (samples - 1) * (n - 1);
            int k = Math.min((int) Math.floor(t), n - 2);
            double u = t - k;
            // End controls are repeated as their own neighbours, so the curve still passes through
            // the first and last points.
            Vec3 p0 = control.get(Math.max(0, k - 1)), p1 = control.get(k),
                    p2 = control.get(k + 1), p3 = control.get(Math.min(n - 1, k + 2));
            double u2 = u * u, u3 = u2 * u;
            out.add(p0.scale(-0.5 * u3 + u2 - 0.5 * u)
                    .add(p1.scale(1.5 * u3 - 2.5 * u2 + 1))
                    .add(p2.scale(-1.5 * u3 + 2 * u2 + 0.5 * u))
                    .add(p3.scale(0.5 * u3 - 0.5 * u2)));
        }
        return out;
    }

    /**
     * A band of rune glyphs around a ring. The atlas holds eight glyph columns; which glyph sits
     * at a position is chosen from the seed only, so it never changes over time. {@code each}
     * scales the alpha per glyph.
     */
    public static void runeBand(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 axis, double radius,
                                double height, int count, int seed, double spin, double gap,
                                int rgb, double alpha, IntToDoubleFunction each) {
        if (alpha <= 0.004 || radius <= 0) {
            return;
        }
        Vec3 up = axis.normalize();
        Vec3 a = perpendicular(up), b = up.cross(a);
        double slot = Math.PI * 2 / count;
        double half = height / 2;
        for (int k = 0; k < count; k++) {
            // gap is the fraction of each slot left empty. For example, 0.25 makes each glyph fill
            // three quarters of its slot.
            double a0 = spin + k * slot, a1 = a0 + slot * (1 - gap);
            // The glyph is picked from the seed and the slot index only. The % 8 is a guard, since
            // hash is below 1.
            int rune = (int) (hash(seed, k) * 8) % 8;
            double u0 = rune / 8.0, u1 = (rune + 1) / 8.0;
            // Skip glyphs that would be invisible.
            double own = alpha * (each == null ? 1 : each.applyAsDouble(k));
            if (own <= 0.004) {
                continue;
            }
            for (int s = 0; s < 2; s++) { // subdivide the arc so the band bends
                double g0 = a0 + (a1 - a0) * s / 2, g1 = a0 + (a1 - a0) * (s + 1) / 2;
                Vec3 d0 = a.scale(Math.cos(g0)).add(b.scale(Math.sin(g0)));
                Vec3 d1 = a.scale(Math.cos(g1)).add(b.scale(Math.sin(g1)));
                Vec3 p0 = center.add(d0.scale(radius)), p1 = center.add(d1.scale(radius));
                double r0 = rim(d0, p0), r1 = rim(d1, p1);
                double uu0 = u0 + (u1 - u0) * s / 2, uu1 = u0 + (u1 - u0) * (s + 1) / 2;
                vertex(v, m, p0.subtract(up.scale(half)), uu0, 1.0, rgb, own * r0);
                vertex(v, m, p0.add(up.scale(half)), uu0, 0.0, rgb, own * r0);
                vertex(v, m, p1.add(up.scale(half)), uu1, 0.0, rgb, own * r1);
                vertex(v, m, p1.subtract(up.scale(half)), uu1, 1.0, rgb, own * r1);
            }
        }
    }

    /** A spherical cap around {@code axis}, reaching the polar angle {@code angle}. */
    public static void cap(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 axis, double radius,
                           double angle, int rings, int segments, int rgb, double alpha,
                           double uvScale, double uvOffset, Surface fade) {
        if (alpha <= 0.004 || radius <= 0 || angle <= 0) {
            return;
        }
        Vec3 n = axis.normalize();
        Vec3 a = perpendicular(n), b = n.cross(a);
        for (int r = 0; r < rings; r++) {
            for (int s = 0; s < segments; s++) {
                capVertex(v, m, center, n, a, b, radius, angle, r, s, rings, segments,
                        rgb, alpha, uvScale, uvOffset, fade);
                capVertex(v, m, center, n, a, b, radius, angle, r + 1, s, rings, segments,
                        rgb, alpha, uvScale, uvOffset, fade);
                capVertex(v, m, center, n, a, b, radius, angle, r + 1, s + 1, rings, segments,
                        rgb, alpha, uvScale, uvOffset, fade);
                capVertex(v, m, center, n, a, b, radius, angle, r, s + 1, rings, segments,
                        rgb, alpha, uvScale, uvOffset, fade);
            }
        }
    }

    private static void capVertex(VertexConsumer v, Matrix4f m, Vec3 center, Vec3 n, Vec3 a, Vec3 b,
                                  double radius, double angle, int r, int s, int rings, int segments, int rgb,
                                  double alpha, double uvScale, double uvOffset, Surface fade) {
        double tr = (double) r / rings, ts = (double) s / segments;
        // Rings go from the pole (polar 0) out to angle. Ring 0 collapses to a single point.
        double polar = angle * tr, az = ts * Math.PI * 2;
        Vec3 d = n.scale(Math.cos(polar)).add(a.scale(Math.sin(polar) * Math.cos(az)))
                .add(b.scale(Math.sin(polar) * Math.sin(az)));
        Vec3 p = center.add(d.scale(radius));
        // Fade out close to the camera.
        double near = Math.clamp(p.length() / 1.5, 0.05, 1.0);
        // The UV is a planar projection of the cap onto its base plane, centred on (0.5, 0.5).
        double u = 0.5 + Math.sin(polar) * Math.cos(az) * uvScale + uvOffset;
        double w = 0.5 + Math.sin(polar) * Math.sin(az) * uvScale;
        vertex(v, m, p, u, w, rgb, alpha * near * rim(d, p) * (fade == null ? 1 : fade.alpha(tr, ts)));
    }

    /**
     * The main camera's rotation, for shapes that face the player.
     */
    public static Quaternionf camera() {
        return Minecraft.getInstance().gameRenderer.getMainCamera().rotation();
    }

    /** Rotates a point around an axis through the origin. */
    public static Vec3 rotate(Vec3 p, Vec3 axis, double angle) {
        // The axis is expected to be unit length. JOML does not normalise it here.
        Quaternionf q = new Quaternionf().fromAxisAngleRad((float) axis.x, (float) axis.y, (float) axis.z, (float) angle);
        Vector3f r = new Vector3f((float) p.x, (float) p.y, (float) p.z).rotate(q);
        return new Vec3(r.x, r.y, r.z);
    }

    /**
     * Drops cached ground heights. Call this when the level changes, so stale heights from another
     * world are not reused.
     */
    public static void clear() {
        GROUND.clear();
        groundTick = -1;
    }

    private ArtsGeometry() {
    }
}
