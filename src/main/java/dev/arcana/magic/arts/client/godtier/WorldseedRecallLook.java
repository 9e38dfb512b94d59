package dev.arcana.magic.arts.client.godtier;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.arts.client.advanced.CastBody;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;

/**
 * Worldseed Recall's look.
 *
 * While charging, roots spread from the casting hand over the ground and
 * spores rise around the caster's feet. The recall itself is a ring of
 * green that grows outward from the origin along the loaded ground,
 * followed by fading echo rings, with a tall shaft of light over the
 * origin that shows once the viewer is far enough away.
 *
 * Fades out over 60 ticks.
 */
public final class WorldseedRecallLook implements ArtsLook {

    /**
     * Colours are packed 0xRRGGBB integers, written in decimal.
     */
    static final int GOLD = 15914347;
    static final int LEAF = 10412906;
    static final int PALE = 16251872;
    static final int ROOT = 4090662;

    @Override
    public int passes(ArtsFrame frame) {
        // The charge-up and the recall's first part draw on the same passes.
        if (frame.charging()) return ArtsGeometry.mask(2, 14, 1, 20, 13);
        // Only part 0 draws; any other part returns an empty mask, so draw is never asked for it.
        return frame.part() == 0 ? ArtsGeometry.mask(2, 14, 1, 20, 13) : 0;
    }

    @Override
    public int fade() {
        return 60;
    }

    @Override
    public void frame(ArtsFrame frame) {
        // Charging frames never shake; the shake waits for the recall itself.
        if (frame.charging()) return;
        // Shake the view once, when the recall starts.
        UUID id = frame.e.id();
        // The per-caster "plant" mark keeps the shake to one per cast even though frame runs every
        // frame of part 0.
        if (frame.part() == 0 && !ArtsPhoton.played(id, "plant")) {
            ArtsPhoton.mark(id, "plant");
            ArtsShake.add(frame.world(frame.origin), 0.6f, 40.0, 20);
        }
    }

    @Override
    public void tick(ArtsFrame frame) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        RandomSource random = level.random;

        // Charge: spores rise from the ground around the caster's feet.
        if (frame.charging()) {
            // Without an owner there are no feet to place spores at, so nothing is spawned.
            if (frame.owner == null) return;
            Vec3 foot = frame.world(CastBody.feet(frame, frame.owner));
            for (int i = 0; i < 2; i++) {
                double a = random.nextDouble() * Math.PI * 2;
                double radius = 1 + random.nextDouble() * 3;
                level.addParticle(ParticleTypes.COMPOSTER,
                        foot.x + Math.cos(a) * radius, foot.y + 0.15, foot.z + Math.sin(a) * radius,
                        0, 0.04 + random.nextDouble() * 0.04, 0);
            }
            return;
        }

        // Later parts get no particles, and without a local player there is no position to measure
        // the radius from.
        if (frame.part() != 0 || mc.player == null) return;

        // Ambient particles only while the player is inside the spell's radius.
        Vec3 cam = mc.player.position();
        Vec3 caster = frame.world(frame.origin);
        double dx = cam.x - caster.x, dz = cam.z - caster.z;
        // Squared distances are compared, so no square root is taken; the check is horizontal only
        // and ignores height.
        if (dx * dx + dz * dz > frame.e.radius() * frame.e.radius()) return;

        // Ending: white ash falls around the player.
        if (frame.ending) {
            for (int i = 0; i < 5; i++) {
                level.addParticle(ParticleTypes.WHITE_ASH,
                        cam.x + random.nextGaussian() * 10, cam.y + 4 + random.nextDouble() * 6,
                        cam.z + random.nextGaussian() * 10, 0, -0.02, 0);
            }
            return;
        }

        // Spores rise from the ring's front on the side facing the player.
        double reached = ringRadius(frame);
        for (int i = 0; i < 3; i++) {
            // Angles are centred on the direction from the caster toward the player, spread about
            // 0.8 radians across.
            double a = Math.atan2(dz, dx) + (random.nextDouble() - 0.5) * 0.8;
            double x = caster.x + Math.cos(a) * reached;
            double z = caster.z + Math.sin(a) * reached;
            double y = land(x, z);
            // Columns that are unloaded, or more than 48 blocks from the player, get no spore.
            if (Double.isNaN(y) || (x - cam.x) * (x - cam.x) + (z - cam.z) * (z - cam.z) > 48 * 48) continue;
            level.addParticle(ParticleTypes.COMPOSTER, x + random.nextGaussian() * 0.5,
                    y + 0.2 + random.nextDouble() * 1.5, z + random.nextGaussian() * 0.5, 0, 0.04, 0);
        }
    }

    // Ground heights per block column, cleared every 10 game ticks.
    private static final Long2DoubleOpenHashMap LAND = new Long2DoubleOpenHashMap();
    /**
     * Starts at -1 so the first call always clears and sets the bucket.
     */
    private static long landTick = -1;

    /** The ground Y at the given column, in world coordinates, or NaN if unloaded. */
    static double land(double x, double z) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return Double.NaN;
        // Game time is bucketed by tens, so cached heights last at most 10 ticks; for example
        // ticks 120 to 129 share bucket 12.
        long tick = level.getGameTime() / 10;
        if (tick != landTick) {
            LAND.clear();
            landTick = tick;
        }
        int ix = (int) Math.floor(x);
        int iz = (int) Math.floor(z);
        // Y is fixed at 0 so the key identifies only the block column.
        long key = BlockPos.asLong(ix, 0, iz);
        // NaN results are cached too, so an unloaded column stays NaN until the next clear.
        if (LAND.containsKey(key)) return LAND.get(key);
        double found = scan(level, ix, iz);
        LAND.put(key, found);
        return found;
    }

    // Walks down from the heightmap top, skipping leaves and logs, to the first fluid or solid surface.
    private static double scan(ClientLevel level, int ix, int iz) {
        // Chunk coordinates are the block coordinates shifted right by 4, which is a floor
        // division by 16 that also handles negatives.
        if (!level.hasChunk(ix >> 4, iz >> 4)) return Double.NaN;
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, ix, iz);
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos(ix, top - 1, iz);
        // The walk covers at most 48 blocks and stops at the world's bottom; if it finds nothing
        // it returns the heightmap top.
        for (int i = 0; i < 48 && mp.getY() >= level.getMinBuildHeight(); i++) {
            BlockState state = level.getBlockState(mp);
            // Fluid surfaces sit 0.9 above the block's base so that effects rest just under the
            // top of the fluid block.
            if (!state.getFluidState().isEmpty()) return mp.getY() + 0.9;
            if (!state.isAir() && !state.is(BlockTags.LEAVES) && !state.is(BlockTags.LOGS)) {
                VoxelShape shape = state.getCollisionShape(level, mp);
                // Shape height is capped at 1 so that taller collision shapes, such as fences, do
                // not raise the ground.
                if (!shape.isEmpty()) return mp.getY() + Math.min(1.0, shape.max(Direction.Axis.Y));
            }
            mp.move(0, -1, 0);
        }
        return top;
    }

    @Override
    public void draw(int pass, VertexConsumer buf, Matrix4f pose, ArtsFrame frame) {
        if (frame.charging()) {
            windUp(pass, buf, pose, frame);
            return;
        }
        if (frame.part() == 0) ripple(pass, buf, pose, frame);
    }

    /** Charge-up: the glow at the casting hand and the roots spreading from it. */
    private void windUp(int pass, VertexConsumer buf, Matrix4f pose, ArtsFrame frame) {
        if (frame.owner == null) return;
        // The charge reaches its full size after 30 ticks of age.
        double t = ArtsGeometry.smooth(frame.age / 30.0);
        double alpha = frame.presence;
        Vec3 hand = CastBody.hand(frame, frame.owner, true);
        Vec3 foot = CastBody.feet(frame, frame.owner);

        if (pass == 1 || pass == 20) {
            // Two counter-turning spindles at the palm.
            double r = 0.06 + 0.16 * t + 0.02 * Math.sin(frame.now * 0.5);
            if (pass == 1) {
                ArtsGeometry.spindle(buf, pose, hand.add(0, -r, 0), hand.add(0, r * 1.2, 0), r * 0.7,
                        0.45, 6, frame.now * 0.1, GOLD, 0.85 * alpha);
            } else {
                ArtsGeometry.spindle(buf, pose, hand.add(0, -r * 0.6, 0), hand.add(0, r * 0.8, 0), r * 0.35,
                        0.45, 6, -frame.now * 0.1, PALE, 0.8 * alpha);
            }
        } else if (pass == 13) {
            ArtsGeometry.glow(buf, pose, frame.rotation, hand, 0.5 + 0.4 * t, GOLD, 0.55 * alpha);
        } else {
            // Seven roots drop from the palm to the ground and wind outward
            // along it, growing longer as the charge builds.
            int seeds = 7;
            double[] ang = new double[seeds];
            double[] len = new double[seeds];
            for (int i = 0; i < seeds; i++) {
                // 2.39996 radians is the golden angle, so seven roots never line up however the
                // seed rotates them.
                ang[i] = i * 2.39996 + frame.seed(); // golden angle: even spread
                len[i] = (1.5 + 2.5 * ArtsGeometry.hash(frame.seed(), i)) * t;
            }
            for (int i = 0; i < seeds; i++) {
                if (len[i] < 0.1) continue; // too short to draw yet
                List<Vec3> path = new ArrayList<>(12);
                // Y comes from the feet and X/Z from the hand, so the root drops straight down
                // before spreading.
                Vec3 down = new Vec3(hand.x, foot.y + 0.05, hand.z); // the point on the ground below the palm
                path.add(hand);
                path.add(ArtsGeometry.lerp(hand, down, 0.5).add(Math.cos(ang[i]) * 0.1, 0, Math.sin(ang[i]) * 0.1));
                path.add(down);
                for (int s = 1; s <= 8; s++) {
                    double u = s / 8.0;
                    // Wobble grows with u, so a root leaves the palm straight and bends toward its
                    // tip.
                    double wobble = Math.sin(u * 5 + i) * 0.25 * u;
                    Vec3 offset = down.add(Math.cos(ang[i] + wobble) * len[i] * u, 0,
                            Math.sin(ang[i] + wobble) * len[i] * u);
                    // follow the ground under the offset column
                    Vec3 world = frame.world(offset);
                    // ground is sampled from one block above the point, and the result is made
                    // camera-relative with a 0.04 lift so the root is not hidden in the surface.
                    double y = ArtsGeometry.ground(world.x, world.y + 1.0, world.z) - frame.camera.y + 0.04;
                    path.add(new Vec3(offset.x, y, offset.z));
                }
                if (pass == 2) {
                    ArtsGeometry.tube(buf, pose, path, 4, s -> 0.05 * (1 - 0.6 * s), s -> 0.8 * alpha, ROOT, 0, 1);
                } else if (pass == 14) {
                    ArtsGeometry.ribbon(buf, pose, path, s -> 0.035 * (1 - 0.5 * s),
                            s -> 0.9 * alpha * (1 - 0.4 * s), LEAF, frame.now * 0.1, 2);
                }
            }
        }
    }

    /** The distance the wave has come: outward at first, then held. */
    static double ringRadius(ArtsFrame frame) {
        // Spread duration in ticks comes from the first point's x value, or 800 when there are no
        // points; Math.max below guards against dividing by zero or by negatives.
        double duration = frame.e.points().isEmpty() ? 800.0 : frame.e.points().get(0).x;
        // Once ending, the ring jumps to full radius rather than continuing to grow.
        double since = frame.ending ? duration : frame.age;
        return frame.e.radius() * Math.min(1.0, since / Math.max(1.0, duration));
    }

    /** A ring of points at radius {@code r} hugging the ground, in camera-relative coordinates. */
    private static List<Vec3> ring(ArtsFrame frame, double r, double lift) {
        // About one point per 1/π block of circumference, clamped to 24..360; for example r=40
        // gives 125 points.
        int points = (int) Math.clamp(r * Math.PI, 24, 360);
        List<Vec3> ring = new ArrayList<>(points + 1);
        Vec3 at = frame.world(frame.origin);
        double last = at.y;
        // The loop runs through i == points, so the last point repeats the first and the ring
        // closes.
        for (int i = 0; i <= points; i++) {
            double a = i * Math.PI * 2 / points;
            double x = at.x + Math.cos(a) * r, z = at.z + Math.sin(a) * r;
            double y = land(x, z);
            if (Double.isNaN(y)) y = last; // unloaded columns continue the line, never drop to zero
            last = y;
            ring.add(new Vec3(x - frame.camera.x, y - frame.camera.y + lift, z - frame.camera.z));
        }
        return ring;
    }

    /** A band rising from the points, fading toward its ragged top edge. */
    private static void curtain(VertexConsumer buf, Matrix4f pose, ArtsFrame frame, List<Vec3> pts,
                                double height, int foot, int top, double alpha, int seed) {
        // Fewer than two points cannot form a quad, and a near-zero alpha would be invisible.
        if (alpha <= 0.004 || pts.size() < 2) return;
        double scroll = frame.now * 0.04;
        Vec3 prev = null, prevTop = null;
        double prevGlow = 0, prevU = 0;
        for (int i = 0; i < pts.size(); i++) {
            Vec3 point = pts.get(i);
            // Ragged top edge: per-point noise scales the height.
            double h = height * (0.65 + 0.35 * (0.5 + 0.5 * ArtsGeometry.noise(i * 0.31 + scroll, seed)));
            Vec3 crown = point.add(0, h, 0);
            // Points within 1.5 blocks of the camera get no glow, and the glow reaches full
            // strength 4 blocks further out.
            double glow = alpha * Math.clamp((point.length() - 1.5) / 4.0, 0, 1);
            double u = i * 0.09 + scroll * 0.5; // the texture scrolls along the ring
            // Each quad joins the previous column to this one, so the first point only seeds prev.
            if (prev != null) {
                ArtsGeometry.vertex(buf, pose, prev, prevU, 0.3, foot, prevGlow);
                ArtsGeometry.vertex(buf, pose, prevTop, prevU, 0.95, top, 0);
                ArtsGeometry.vertex(buf, pose, crown, u, 0.95, top, 0);
                ArtsGeometry.vertex(buf, pose, point, u, 0.3, foot, glow);
            }
            prev = point;
            prevTop = crown;
            prevGlow = glow;
            prevU = u;
        }
    }

    /** The recall: a growing ring of green around the origin and a shaft of light over it. */
    private void ripple(int pass, VertexConsumer buf, Matrix4f pose, ArtsFrame frame) {
        double r = ringRadius(frame);
        double alpha = frame.presence;
        Vec3 worldOrigin = frame.world(frame.origin);
        double foot = ArtsGeometry.ground(worldOrigin.x, worldOrigin.y + 2.0, worldOrigin.z) - frame.camera.y;
        Vec3 c = new Vec3(frame.origin.x, foot, frame.origin.z);
        // The shaft over the origin fades in between 4 and 16 blocks from the camera.
        double far = ArtsGeometry.smooth((c.length() - 4.0) / 12.0);

        if (pass == 1 || pass == 20) {
            // The seed: two counter-turning spindles hovering over the origin.
            double s = 0.22 + 0.02 * Math.sin(frame.now * 0.3);
            Vec3 seed = c.add(0, 0.2 + 0.05 * Math.sin(frame.now * 0.12), 0);
            if (pass == 1) {
                ArtsGeometry.spindle(buf, pose, seed.add(0, -s, 0), seed.add(0, s * 1.5, 0), s * 0.6,
                        0.4, 7, frame.now * 0.03, GOLD, 0.9 * alpha);
            } else {
                ArtsGeometry.spindle(buf, pose, seed.add(0, -s * 0.5, 0), seed.add(0, s * 1.1, 0), s * 0.3,
                        0.4, 7, -frame.now * 0.04, PALE, 0.85 * alpha);
            }
        } else if (pass == 13) {
            // Glow at the seed, a larger one when seen from afar.
            ArtsGeometry.glow(buf, pose, frame.rotation, c.add(0, 0.35, 0), 0.8, GOLD, 0.55 * alpha);
            if (far > 0.01) {
                ArtsGeometry.glow(buf, pose, frame.rotation, c.add(0, 1.3, 0), 2.5, GOLD, 0.5 * alpha * far);
            }
            // glows spaced along the wave front
            if (r > 2) {
                // One glow is drawn every sixth ring point.
                List<Vec3> hem = ring(frame, r, 0.35);
                for (int i = 0; i < hem.size(); i += 6) {
                    ArtsGeometry.glow(buf, pose, frame.rotation, hem.get(i), 1.1,
                            ArtsGeometry.mix(LEAF, PALE, 0.5), 0.5 * alpha);
                }
            }
        } else if (pass == 2) {
            // (1) A faint curtain along the wave front.
            if (r >= 1.0) {
                curtain(buf, pose, frame, ring(frame, r, 0.15), 3.2,
                        ArtsGeometry.mix(GOLD, LEAF, 0.45), LEAF, 0.4 * alpha, 11);
            }
            // (2) A wide, tapering tube rising over the origin.
            if (far > 0.01) {
                List<Vec3> trunk = List.of(c.add(0, 0.5, 0), c.add(0, 20, 0), c.add(0, 48, 0));
                ArtsGeometry.tube(buf, pose, trunk, 8, s -> 0.6 * (1 - s * 0.7),
                        s -> 0.25 * alpha * far * (1 - s), ROOT, frame.now * 0.02, 2);
            }
        } else {
            // (1) A gold ribbon rising over the origin.
            if (far > 0.01) {
                List<Vec3> trunk = List.of(c.add(0, 0.5, 0), c.add(0, 24, 0), c.add(0, 56, 0));
                ArtsGeometry.ribbon(buf, pose, trunk, s -> 0.45 * (1 - s * 0.6),
                        s -> 0.55 * alpha * far * (1 - s), GOLD, -frame.now * 0.05, 4);
            }
            // Below radius 1 only the shaft is drawn, which keeps the wave from collapsing onto
            // the origin.
            if (r < 1.0) return;
            // (2) The wave front: a ribbon on the ground and a curtain rising from it.
            List<Vec3> front = ring(frame, r, 0.15);
            ArtsGeometry.ribbon(buf, pose, front, s -> 0.8, s -> 0.95 * alpha,
                    ArtsGeometry.mix(GOLD, PALE, 0.3), frame.now * 0.02, r * 0.15);
            curtain(buf, pose, frame, front, 3.2, ArtsGeometry.mix(GOLD, LEAF, 0.35), LEAF, 0.9 * alpha, 11);
            // (3) Echoes: up to three fainter, lower rings every 11 blocks behind the front.
            for (int e = 1; e <= 3; e++) {
                double re = r - e * 11;
                // Each echo sits 11 blocks further inward, and they stop once one would fall below
                // radius 2; for example r=30 gives echoes at 19 and 8.
                if (re < 2) break;
                // Echo strength falls as 1/e: 0.45, 0.225 and 0.15 times alpha.
                double ea = 0.45 / e * alpha;
                List<Vec3> ghost = ring(frame, re, 0.1);
                ArtsGeometry.ribbon(buf, pose, ghost, s -> 0.4, s -> ea, LEAF,
                        frame.now * 0.02 + e, re * 0.15);
                curtain(buf, pose, frame, ghost, 1.4 / e + 0.4, LEAF,
                        ArtsGeometry.mix(LEAF, PALE, 0.5), 0.5 * ea, 11 + e);
            }
        }
    }
}
