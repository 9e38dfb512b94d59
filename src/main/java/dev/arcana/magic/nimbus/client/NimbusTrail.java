package dev.arcana.magic.nimbus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.nimbus.Nimbus;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Trail of small textured cubes shed behind a flying nimbus, cut from the
 * nimbus' own texture.
 *
 * <p>The number of puffs follows the distance flown each tick; faster flight
 * gives shorter-lived puffs so the trail doesn't stretch out too far.</p>
 */
final class NimbusTrail {

    /**
     * Shares the model's texture so the puffs look cut from the nimbus itself.
     */
    private static final ResourceLocation TEXTURE = NimbusRenderer.Model.TEXTURE;

    /** UV {u, v, w, h} on the 256×256 sheet for each cloud-cube face; the
     *  top/bottom read a slightly different slice each piece so the cloudy
     *  top isn't one flat sticker. */
    private static final int[] TOP = {80, 0, 18, 22};
    private static final int[] SIDES = {0, 0, 80, 9}; // 80×9 strip shared by the side faces
    private static final int[] UNDER = {98, 0, 18, 22};

    /** Shed density (puffs per block flown). */
    private static final double DENSITY = 12.0;

    /** Half-width of the shed path — a touch wider than the visible cloud, so
     *  the fade reaches past the model to tatter around the silhouette. */
    private static final double HALF_WIDTH = 0.8;
    /** Sheds seam with the body (which sits half a block astern). */
    private static final double BACK = 0.5;
    /** Anything slower than this leaves no trail — hovering stays clean. */
    private static final double MIN_SPEED = 0.4;
    /** Per-tick clamp so a lag spike can't flood the stream. */
    private static final int PER_TICK = 60;
    /** Hard cap on live puffs. */
    private static final int MAX = 4000;

    private static final class Puff {
        double x, y, z;
        double vx, vy, vz;
        double born;
        float life, size;
        float w, h, d;
        float yaw, pitch, roll, spin;
        float shade;
        int light;
        long seed;
    }

    /**
     * Oldest puffs are at the front: tick appends and prune, like the cap below, trims from the
     * front only.
     */
    private static final ArrayDeque<Puff> PUFFS = new ArrayDeque<>();
    /**
     * Keyed by entity id; entries stay until forget is called for that id.
     */
    private static final Map<Integer, Vec3> LAST = new HashMap<>();
    private static final Map<Integer, Long> SHED = new HashMap<>();

    private NimbusTrail() {
    }

    /** Shed puffs along this tick's movement while the nimbus is flying.
     *  {@code bodyYaw}/{@code bodyRoll} orient the shed path like the model, so
     *  the columns stay lined up with the mesh. */
    static void tick(Nimbus nimbus, long gameTime, float bodyYaw, float bodyRoll) {
        int state = nimbus.state();
        int id = nimbus.getId();

        // Only the flying states shed.
        boolean shedding = state == 3 || state == 1 || state == 4 || state == 2;
        // The bank tilts the right and up axes about the forward direction.
        double yaw = Math.toRadians(bodyYaw);
        double rollRad = Math.toRadians(bodyRoll);
        Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 flatRight = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        Vec3 right = flatRight.scale(Math.cos(rollRad)).add(0, -Math.sin(rollRad), 0); // body-right, banked
        Vec3 up = new Vec3(0, Math.cos(rollRad), 0).add(flatRight.scale(Math.sin(rollRad))); // body-up, banked

        // The model renders half a block astern of the collision position.
        Vec3 pos = nimbus.position().add(forward.scale(-BACK)).add(0, 0.45, 0);
        // Always record the position, so the next tick measures from here.
        Vec3 prev = LAST.put(id, pos);
        if (prev == null || !shedding) {
            return;
        }
        Vec3 move = pos.subtract(prev);
        double len = move.length();
        // Over 40 blocks in one tick is taken as a teleport, not flight, and sheds nothing.
        if (len < MIN_SPEED || len > 40) {
            return; // too slow, or a teleport
        }

        Level level = nimbus.level();
        int posLight = LevelRenderer.getLightColor(level, BlockPos.containing(pos));
        // One block up is sampled too and the brighter of each channel kept, so puffs don't go
        // dark when the point itself sits inside a block.
        int headLight = LevelRenderer.getLightColor(level, BlockPos.containing(pos.x, pos.y + 1, pos.z));
        int light = LightTexture.pack(
            Math.max(LightTexture.block(posLight), LightTexture.block(headLight)),
            Math.max(LightTexture.sky(posLight), LightTexture.sky(headLight)));

        // Example: 0.5 blocks flown gives 6 puffs; anything from 5 blocks up hits the 60 cap.
        int per = (int) Math.min(PER_TICK, Math.round(len * DENSITY));
        // A per-nimbus serial keeps seeds distinct across ticks, so each puff gets its own random
        // values.
        long serial = SHED.getOrDefault(id, 0L);
        // Faster flight shortens puff life, so the trail doesn't stretch too far back.
        double stretch = Math.clamp(2.4 / len, 0.55, 1.0);
        for (int i = 0; i < per; i++) {
            Puff p = new Puff();
            p.seed = mix(serial++ + id * -7046029254386353131L);
            // Spread along the path and across its width; the golden-ratio step
            // keeps the lateral offsets evenly spread.
            double along = (i + unit(p.seed, 0)) / per;
            // v lands in [-1, 1) across the path width; the 0.7 jitter breaks up the regular
            // stepping.
            double v = (i * 0.618034 + unit(p.seed, 1) * 0.7) % 1.0 * 2 - 1;
            double av = Math.abs(v);
            // Arched: higher in the middle, dipping toward the edges.
            double arc = 0.3 * (1 - v * v) * (0.35 + 0.65 * unit(p.seed, 2)) - 0.12;

            Vec3 center = prev.add(move.scale(along))
                .add(right.scale(v * HALF_WIDTH))
                .add(up.scale(arc));
            p.x = center.x;
            p.y = center.y;
            p.z = center.z;

            // Sideways drift, biased toward the puff's own side so the columns
            // drift apart rather than coil.
            double drift = (0.006 + 0.014 * unit(p.seed, 3)) * Math.signum(v);
            p.vx = flatRight.x * drift;
            p.vz = flatRight.z * drift;
            p.vy = 0.003 + 0.011 * unit(p.seed, 4);
            // Earlier points along the path count as born earlier in the tick, so a fast burst
            // doesn't all age in step.
            p.born = gameTime - (1 - along); // stagger within the tick

            // Edge puffs live shorter.
            p.life = (float) ((4f + 9f * unit(p.seed, 5)) * (1 - 0.6 * av) * stretch);
            // Squared — most come out small, only occasionally a big one.
            float u = unit(p.seed, 6);
            // At the edges (av = 1) size is scaled by 0.8, in the middle by 1.1.
            p.size = (float) ((0.30 + 0.36 * u * u) * (1.1 - 0.3 * av));

            // Per-particle block proportions: wider than deep, a bit flat.
            p.w = 0.8f + 0.5f * unit(p.seed, 7);
            p.h = 0.6f + 0.4f * unit(p.seed, 8);
            p.d = 0.8f + 0.6f * unit(p.seed, 9);
            // Yaw follows the body with some scatter; roll takes part of the bank.
            p.yaw = bodyYaw + (unit(p.seed, 10) - 0.5f) * 50f;
            p.pitch = (unit(p.seed, 11) - 0.5f) * 24f;
            p.roll = (unit(p.seed, 12) - 0.5f) * 24f + bodyRoll * 0.6f;
            // Spin centered on zero, in degrees per tick.
            p.spin = (unit(p.seed, 13) - 0.5f) * 7f;
            p.shade = 0.92f + 0.08f * unit(p.seed, 14);
            p.light = light;
            PUFFS.addLast(p);
        }
        SHED.put(id, serial);

        // Drops oldest first, so under the cap the newest part of the trail survives.
        while (PUFFS.size() > MAX) {
            PUFFS.removeFirst();
        }
    }

    /** Release the per-nimbus bookkeeping as they go. */
    static void forget(int id) {
        LAST.remove(id);
        SHED.remove(id);
    }

    static void prune(long gameTime) {
        // Assumes roughly time-ordered births; a long-lived puff behind short ones ages out later,
        // and draw skips anything already expired.
        while (!PUFFS.isEmpty() && gameTime - PUFFS.peekFirst().born > PUFFS.peekFirst().life + 1f) {
            PUFFS.removeFirst();
        }
    }

    static int count() {
        return PUFFS.size();
    }

    /**
     * Draw live puffs, growing in and then shrinking and fading over their lifetime.
     * Called in world space (camera-offset pose).
     */
    static void draw(PoseStack.Pose pose, Vec3 camera, double gameTime) {
        if (PUFFS.isEmpty()) {
            return;
        }
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        RenderType renderType = RenderType.entityTranslucentCull(TEXTURE);
        VertexConsumer vc = buffers.getBuffer(renderType);

        Quaternionf spin = new Quaternionf();
        Vector3f ax = new Vector3f();
        Vector3f ay = new Vector3f();
        Vector3f az = new Vector3f();

        for (Puff p : PUFFS) {
            double age = gameTime - p.born;
            double lifeFrac = age / p.life;
            // Negative fraction skips puffs stamped slightly ahead of the render time.
            if (lifeFrac < 0 || lifeFrac >= 1) {
                continue;
            }

            // Grows in over the first ticks, then shrinks toward the end of life.
            double grow = Math.min(1.0, 0.5 + age / 2.5);
            // The 0.75 power keeps the puff large longer before it shrinks toward zero at end of
            // life.
            double size = p.size * grow * Math.pow(1 - lifeFrac, 0.75);
            if (size < 0.02) {
                continue;
            }
            // Full alpha until 78% of life, then fade out.
            float fade = (float) (lifeFrac < 0.78 ? 1.0 : 1 - (lifeFrac - 0.78) / 0.22);

            // World-space tumble, recomputed from launch.
            spin.rotationYXZ(
                (float) -Math.toRadians(p.yaw + p.spin * age),
                (float) Math.toRadians(p.pitch),
                (float) Math.toRadians(p.roll));
            // Only the rotated basis is needed; each face is then built from these axes.
            spin.transform(ax.set(1, 0, 0));
            spin.transform(ay.set(0, 1, 0));
            spin.transform(az.set(0, 0, 1));
            Vector3f center = new Vector3f(
                (float) (p.x + p.vx * age - camera.x),
                (float) (p.y + p.vy * age - camera.y),
                (float) (p.z + p.vz * age - camera.z));
            cube(vc, pose, center, ax, ay, az,
                (float) (size * p.w / 2), (float) (size * p.h / 2), (float) (size * p.d / 2), p, fade);
        }

        // Flushed right away so the translucent cubes draw in this pass with the current pose.
        buffers.endBatch(renderType);
    }

    /** A small textured block in its own rotated frame. */
    private static void cube(VertexConsumer vc, PoseStack.Pose pose, Vector3f center,
                             Vector3f axisX, Vector3f axisY, Vector3f axisZ,
                             float hx, float hy, float hz, Puff p, float alpha) {
        // Texel sizes follow the undisplayed base size, so the texture slice stays fixed while the
        // puff grows and shrinks.
        int px = px(p.size * p.w);
        int py = px(p.size * p.h);
        int pz = px(p.size * p.d);
        Vector3f nx = new Vector3f(axisX).negate();
        Vector3f ny = new Vector3f(axisY).negate();
        Vector3f nz = new Vector3f(axisZ).negate();
        face(vc, pose, center, axisY, hy, axisX, hx, nz, hz, piece(TOP, px, pz, p.seed, 20), p, alpha);
        face(vc, pose, center, ny, hy, axisX, hx, axisZ, hz, piece(UNDER, px, pz, p.seed, 21), p, alpha);
        face(vc, pose, center, axisZ, hz, axisX, hx, axisY, hy, side(px, p.seed, 22), p, alpha);
        face(vc, pose, center, nz, hz, nx, hx, axisY, hy, side(px, p.seed, 23), p, alpha);
        face(vc, pose, center, axisX, hx, nz, hz, axisY, hy, side(pz, p.seed, 24), p, alpha);
        face(vc, pose, center, nx, hx, axisZ, hz, axisY, hy, side(pz, p.seed, 25), p, alpha);
    }

    private static void face(VertexConsumer vc, PoseStack.Pose pose, Vector3f center, Vector3f normal, float halfN,
                             Vector3f uAxis, float halfU, Vector3f vAxis, float halfV, float[] uv, Puff p, float alpha) {
        float cx = center.x + normal.x * halfN;
        float cy = center.y + normal.y * halfN;
        float cz = center.z + normal.z * halfN;
        float ux = uAxis.x * halfU;
        float uy = uAxis.y * halfU;
        float uz = uAxis.z * halfU;
        float vx = vAxis.x * halfV;
        float vy = vAxis.y * halfV;
        float vz = vAxis.z * halfV;
        int shade = (int) (p.shade * 255);
        int alphaInt = (int) (alpha * 255);
        corner(vc, pose, cx - ux - vx, cy - uy - vy, cz - uz - vz, uv[0], uv[3], normal, shade, alphaInt, p.light);
        corner(vc, pose, cx + ux - vx, cy + uy - vy, cz + uz - vz, uv[2], uv[3], normal, shade, alphaInt, p.light);
        corner(vc, pose, cx + ux + vx, cy + uy + vy, cz + uz + vz, uv[2], uv[1], normal, shade, alphaInt, p.light);
        corner(vc, pose, cx - ux + vx, cy - uy + vy, cz - uz + vz, uv[0], uv[1], normal, shade, alphaInt, p.light);
    }

    private static void corner(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, Vector3f normal, int shade, int alpha, int light) {
        vc.addVertex(pose, x, y, z)
            .setColor(shade, shade, shade, alpha)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, normal.x, normal.y, normal.z);
    }

    private static int px(double blocks) {
        // A cube face always uses between 2 and 16 texels of the sheet.
        return Math.clamp(Math.round(blocks * 16), 2, 16);
    }

    private static float[] piece(int[] region, int pw, int ph, long seed, int stream) {
        // Clamped to the region so the random offset below never reads outside it.
        pw = Math.min(pw, region[2]);
        ph = Math.min(ph, region[3]);
        // Adding 1 lets the slice sit flush against the region's far edge.
        int wx = region[0] + (int) (unit(seed, stream) * (region[2] - pw + 1));
        int wy = region[1] + (int) (unit(seed, stream + 40) * (region[3] - ph + 1));
        return new float[]{wx / 256f, wy / 256f, (wx + pw) / 256f, (wy + ph) / 256f};
    }

    private static float[] side(int pw, long seed, int stream) {
        // Side widths are at most 16, well under the 80-texel strip, so no clamp is needed here.
        int wx = SIDES[0] + (int) (unit(seed, stream) * (SIDES[2] - pw + 1));
        return new float[]{wx / 256f, SIDES[1] / 256f, (wx + pw) / 256f, (SIDES[1] + SIDES[3]) / 256f};
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        return z ^ (z >>> 31);
    }

    private static float unit(long seed, int stream) {
        long mixed = mix(seed + stream * -7046029254386353131L);
        // Top 24 bits over 2^24 give a float in [0, 1) without rounding up to 1.
        return (mixed >>> 40) / (float) (1 << 24); // [0, 1)
    }
}
