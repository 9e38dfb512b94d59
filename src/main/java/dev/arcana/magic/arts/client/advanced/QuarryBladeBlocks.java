package dev.arcana.magic.arts.client.advanced;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.client.ArtsClient;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.util.Guard;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/**
 * Client renderer for the stone Quarry Blade: a sword built from real block models, the blocks
 * flying in to join it, its plunge into the ground and the rocks thrown up around it.
 *
 * <p>In the wielder's own first-person view the blade is drawn shorter and smaller in the right
 * hand; everyone else sees it full size at the wielder's shoulder.</p>
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class QuarryBladeBlocks {
    private QuarryBladeBlocks() {
    }

    static final String FEATURE = "Arcana Arts: Quarry Blade (stone)";
    /** Ticks over which a fresh blade's chunks appear. */
    static final int FORM_TICKS = 16;

    /** Ticks of the swing's sweep. */
    static final double SWEEP = 7.0;
    /** Ticks for the blade to return to rest after the sweep. */
    static final double SETTLE = 8.0;
    /** Start and end angles of the sweep, measured from forward toward the right. */
    static final double SWEEP_FROM = Math.toRadians(80), SWEEP_TO = Math.toRadians(-75);
    /** Caps on the number of flying blocks and rocks. */
    private static final int MOST_FLYING = 128, MOST_ROCKS = 48;

    /** The blade's frame: the hilt position, the direction the blade reaches, the flat of the
     * blade, and its thickness axis. */
    record Pose(Vec3 hilt, Vec3 dir, Vec3 flat, Vec3 thick) {
    }

    /** Client state for one blade effect. */
    static final class View {
        ArtsVisuals.Effect e;
        long seen;
        boolean ending;
        double endStart;
        double hiddenUntil = Double.NEGATIVE_INFINITY;
        Vec3 endAt;
        /** The last drawn pose, where the blade's blocks start from when it ends. */
        Pose last;
    }

    /** A block flying to a slot on its owner's blade, or to above its start if no blade is held. */
    private record Fly(BlockState state, Vec3 from, double born, double length, UUID owner, UUID blade, double slot,
            int seed, Vec3 fallback) {
    }

    /** A rock that hops out of the ground and sinks back. */
    private record Rock(BlockState state, Vec3 at, double born, double rise, double size, int seed) {
    }

    /** Held blades by effect id. */
    private static final Map<UUID, View> BLADES = new HashMap<>();
    /** Snapshots of plunge effects by effect id, with the frame each was last seen. */
    private static final Map<UUID, ArtsFrame> PLUNGES = new HashMap<>();
    private static final Map<UUID, Long> PLUNGE_SEEN = new HashMap<>();
    /** Blocks in flight toward a blade. */
    private static final List<Fly> FLYING = new ArrayList<>();
    /** Rocks thrown up around a plunge. */
    private static final List<Rock> ROCKS = new ArrayList<>();
    /** Render-frame counter used to drop effects the server stopped sending. */
    private static long frame;

    /** First-person length and size factors. */
    static final double FP_LENGTH = 0.5, FP_SIZE = 0.42;

    static void blade(ArtsFrame f) {
        // Each frame the server sends a blade, it refreshes seen; draw drops views not seen for
        // more than 4 frames.
        View v = BLADES.computeIfAbsent(f.e.id(), k -> new View());
        v.e = f.e;
        v.seen = frame;
        // The end start and end point are latched only on the first ending frame, so later frames
        // cannot move the fall.
        if (f.ending && !v.ending) {
            v.ending = true;
            // endAge counts back to when the end began, so a blade first seen mid-ending still
            // falls in step.
            v.endStart = f.now - f.endAge;
            v.endAt = f.world(f.origin);
        }
    }

    static void plunge(ArtsFrame f) {
        // A fresh copy is kept rather than the passed frame, whose fields may be reused by the
        // caller between frames.
        ArtsFrame copy = new ArtsFrame();
        copy.e = f.e;
        copy.ending = f.ending;
        copy.endAge = f.endAge;
        copy.endProgress = f.endProgress;
        copy.now = f.now;
        PLUNGES.put(f.e.id(), copy);
        PLUNGE_SEEN.put(f.e.id(), frame);
    }

    /** Queues blocks flying from their sources to the owner's held blade, each delayed by up to
     * {@code spread} ticks. */
    static void fly(UUID owner, List<BlockState> states, List<Vec3> from, double now, double length, double spread,
            int seed) {
        // The blade is bound once, at queue time; if it has ended or is dropped before the block
        // arrives, the block goes to its fallback instead.
        UUID blade = bladeOf(owner);
        // Blocks beyond MOST_FLYING are silently dropped, and so are the rest of the list, not
        // just the overflow.
        for (int i = 0; i < states.size() && FLYING.size() < MOST_FLYING; i++) {
            // Seed offsets i*5 and i*5+1 keep the delay and length hashes of neighbouring blocks
            // independent.
            double delay = ArtsGeometry.hash(seed, i * 5) * spread;
            // Slots spread evenly along the blade by list position: with 4 blocks they land at
            // 0.125, 0.375, 0.625 and 0.875.
            double slot = (i + 0.5) / states.size();
            FLYING.add(new Fly(states.get(i), from.get(i), now + delay,
                    length * (0.8 + 0.4 * ArtsGeometry.hash(seed, i * 5 + 1)), owner, blade == null ? null : blade, slot,
                    seed * 31 + i, from.get(i).add(0.0, 2.5, 0.0)));
        }
    }

    /** Hides the owner's blades until game-time {@code until}. */
    static void hide(UUID owner, double until) {
        for (View v : BLADES.values()) {
            if (v.e != null && v.e.owner().equals(owner)) {
                v.hiddenUntil = until;
            }
        }
    }

    /** Throws up rocks in a spiral around {@code center}; those further out rise later. */
    static void rocks(BlockState state, Vec3 center, double radius, double now, int seed) {
        int n = 20;
        for (int i = 0; i < n && ROCKS.size() < MOST_ROCKS; i++) {
            // 2.39996 rad is close to the golden angle, so successive rocks fan around the centre
            // without lining up; the hash adds up to 0.6 rad of wobble.
            double angle = i * 2.39996 + ArtsGeometry.hash(seed, i) * 0.6;
            // The square root spreads rocks evenly over the ring's area instead of bunching them
            // near its inner edge at 1.4.
            double r = 1.4 + (radius - 1.4) * Math.sqrt(ArtsGeometry.hash(seed, i + 40));
            double x = center.x + Math.cos(angle) * r;
            double z = center.z + Math.sin(angle) * r;
            // If no ground is found, the centre height is used, so the rock is never placed at
            // NaN.
            double y = ArtsGeometry.ground(x, center.y + 2.0, z);
            if (Double.isNaN(y)) {
                y = center.y;
            }
            // Each rock's birth is delayed 1.2 ticks per block of radius, so the ring ripples
            // outward.
            ROCKS.add(new Rock(state, new Vec3(x, y, z), now + r * 1.2,
                    0.8 + 0.9 * ArtsGeometry.hash(seed, i + 80), 0.55 + 0.7 * ArtsGeometry.hash(seed, i + 120),
                    seed * 17 + i));
        }
    }

    private static UUID bladeOf(UUID owner) {
        for (Map.Entry<UUID, View> entry : BLADES.entrySet()) {
            // Ending blades are skipped so that new blocks never target a blade that is falling
            // apart.
            if (entry.getValue().e != null && entry.getValue().e.owner().equals(owner) && !entry.getValue().ending) {
                return entry.getKey();
            }
        }
        return null;
    }

    static boolean firstPerson(Entity owner) {
        Minecraft mc = Minecraft.getInstance();
        return owner == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    }

    /**
     * The blade's frame at game-time {@code now}: held in the lower right of the view in first
     * person, at the shoulder otherwise, and swept across the front during a swing.
     */
    static Pose pose(Entity owner, ArtsVisuals.Effect e, double now, float partial) {
        Vec3 up = new Vec3(0, 1, 0);
        double swingAge = now - swingTick(e);
        double breathe = Math.sin(now * 0.07) * 0.035;
        Vec3 hilt, idle, fwd, right, shoulderPivot;
        if (firstPerson(owner)) {
            Vec3 look = owner.getViewVector(partial);
            right = look.cross(up);
            // Looking straight up or down makes look × up vanish; world X is used then so that
            // normalize never divides by zero.
            right = right.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : right.normalize();
            Vec3 camUp = right.cross(look).normalize();
            Vec3 eye = owner.getEyePosition(partial);
            hilt = eye.add(look.scale(0.95))
                    .add(right.scale(0.78))
                    .add(camUp.scale(-0.62));
            idle = camUp.scale(0.86 + breathe)
                    .add(look.scale(0.28))
                    .add(right.scale(0.34))
                    .normalize();
            fwd = look;
            shoulderPivot = eye.add(right.scale(0.3)).add(camUp.scale(-0.3));
        } else {
            float body = owner instanceof LivingEntity l
                    ? Mth.rotLerp(partial, l.yBodyRotO, l.yBodyRot)
                    : owner.getViewYRot(partial);
            float head = owner.getViewYRot(partial);
            double yawB = Math.toRadians(body), yawH = Math.toRadians(head);
            // Minecraft yaw: 0 faces +Z, and forward is (-sin yaw, 0, cos yaw); r is that vector
            // turned a quarter toward the right.
            Vec3 f = new Vec3(-Math.sin(yawB), 0, Math.cos(yawB));
            Vec3 r = new Vec3(-f.z, 0, f.x);
            // The swing follows the head's yaw; the shoulder, hilt and idle pose follow the body.
            fwd = new Vec3(-Math.sin(yawH), 0, Math.cos(yawH));
            right = new Vec3(-fwd.z, 0, fwd.x);
            Vec3 feet = owner.getPosition(partial);
            shoulderPivot = feet.add(0, 1.38, 0).add(r.scale(0.36));
            hilt = shoulderPivot.add(f.scale(0.34)).add(r.scale(0.16)).add(0, -0.50, 0);
            idle = up.scale(0.88 + breathe).add(r.scale(0.36)).add(f.scale(0.12)).normalize();
        }
        // Gram-Schmidt: removing right's component along idle leaves a flat perpendicular to the
        // blade, so the basis handed to cube stays orthonormal.
        Vec3 idleFlat = right.subtract(idle.scale(right.dot(idle))).normalize();
        Vec3 dir = idle, flat = idleFlat, at = hilt;
        // A negative swingAge (no swing, where swingTick is -1e9) or one at or past SWEEP + SETTLE
        // = 15 ticks leaves the idle pose untouched.
        if (swingAge >= 0.0 && swingAge < SWEEP + SETTLE) {
            // The angle eases out over the 7 sweep ticks and is then held at SWEEP_TO while the
            // blade settles back.
            double k = swingAge < SWEEP ? ArtsGeometry.easeOut(swingAge / SWEEP) : 1.0;
            double angle = SWEEP_FROM + (SWEEP_TO - SWEEP_FROM) * k;
            Vec3 sweep = fwd.scale(Math.cos(angle)).add(right.scale(Math.sin(angle))).add(0, -0.12, 0).normalize();
            Vec3 sweepFlat = up.cross(sweep).normalize();
            Vec3 sweepHilt = shoulderPivot.add(sweep.scale(0.55));
            if (swingAge < SWEEP) {
                // The blend from idle into the sweep lasts only the first 2 ticks, so the blade
                // snaps to the sweep arc while the angle is still moving.
                double in = ArtsGeometry.smooth(swingAge / 2.0);
                dir = ArtsGeometry.lerp(idle, sweep, in).normalize();
                flat = ArtsGeometry.lerp(idleFlat, sweepFlat, in).normalize();
                at = ArtsGeometry.lerp(hilt, sweepHilt, in);
            } else {
                double back = ArtsGeometry.smooth((swingAge - SWEEP) / SETTLE);
                dir = ArtsGeometry.lerp(sweep, idle, back).normalize();
                flat = ArtsGeometry.lerp(sweepFlat, idleFlat, back).normalize();
                at = ArtsGeometry.lerp(sweepHilt, hilt, back);
            }
        }
        // Make the flat perpendicular to the blade direction again after lerping.
        flat = flat.subtract(dir.scale(flat.dot(dir)));
        // If dir and flat come out parallel, the projection is near zero and normalising it would
        // give NaN, so any perpendicular is used instead.
        flat = flat.lengthSqr() < 1.0e-6 ? ArtsGeometry.perpendicular(dir) : flat.normalize();
        return new Pose(at, dir, flat, flat.cross(dir).normalize());
    }

    /** Tick of the last swing, from the first point's {@code x}; -1e9 when there are no points. */
    static double swingTick(ArtsVisuals.Effect e) {
        // The swing tick is stored relative to born, so it is absolute game time only once born is
        // added.
        return e.points().isEmpty() ? -1e9 : e.born() + e.points().get(0).x;
    }

    /**
     * Whether the blade is in its plunge, which starts at the first point's {@code z}. While true
     * the held blade is not drawn.
     */
    static boolean plunging(ArtsVisuals.Effect e, double now) {
        if (e.points().isEmpty()) {
            return false;
        }
        double start = e.born() + e.points().get(0).z;
        // The plunge window covers 80 ticks plus a 2-tick margin from its start, during which
        // drawBlade skips the held blade.
        return now >= start && now < start + 80.0 + 2.0;
    }

    /** The edge value carried in the first point's {@code y}. */
    static double edge(ArtsVisuals.Effect e) {
        return e.points().isEmpty() ? 0.0 : e.points().get(0).y;
    }

    /** The blade's block states: each point holds a state id and a copy count. For part 0 the first
     * point carries the swing data and is skipped. Falls back to stone when empty. */
    static List<BlockState> materials(ArtsVisuals.Effect e) {
        ArrayList<BlockState> out = new ArrayList<>();
        // For part 0 the first point holds the swing, edge and plunge timing rather than a
        // material, so it is dropped before the state ids are read.
        List<Vec3> points = e.part() == 0 && !e.points().isEmpty() ? e.points().subList(1, e.points().size())
                : e.points();
        for (Vec3 p : points) {
            BlockState s = Block.stateById((int) p.x);
            // A copy count below 1 still yields one entry, so each point contributes at least one
            // block.
            for (int i = 0; i < Math.max(1, (int) p.y); i++) {
                out.add(s);
            }
        }
        // Never returns an empty list, so callers may index modulo size without checking.
        if (out.isEmpty()) {
            out.add(Blocks.STONE.defaultBlockState());
        }
        return out;
    }

    static double drawnLength(Entity owner, double length) {
        return firstPerson(owner) ? length * 0.5 : length;
    }

    static double drawnSize(Entity owner) {
        return firstPerson(owner) ? FP_SIZE : 1.0;
    }

    /** Chunk count for a blade length: about seven per block, clamped to 24–60. */
    static int chunks(double length) {
        // Math.clamp(long, int, int) returns an int; a length of 5 gives 35 chunks, and anything
        // under about 3.4 or over about 8.6 is pinned to 24 or 60.
        return Math.clamp((int) Math.round(length * 7.0), 24, 60);
    }
    /** Half width of the blade at fraction {@code t} of its length: broad at the hilt, narrowing to the tip. */
    static double halfWidth(double t) {
        // The two pieces nearly meet at t = 0.72 (0.548 versus 0.55), so the outline has no
        // visible notch; past 0.72 it tapers to 0.06 at the tip.
        return t < 0.72 ? 0.62 - 0.10 * t : 0.55 + (0.06 - 0.55) * (t - 0.72) / 0.28;
    }

    /** Position of chunk {@code i} of {@code n} along the blade, alternating sides of the flat;
     * every fourth chunk sits on the spine, and each lies slightly off the plane. */
    static Vec3 chunkAt(Pose pose, double length, int i, int n, int seed) {
        return chunkAt(pose, length, i, n, seed, 1.0);
    }

    /** As {@link #chunkAt(Pose, double, int, int, int)}, with offsets scaled by {@code scale} about the hilt. */
    static Vec3 chunkAt(Pose pose, double length, int i, int n, int seed, double scale) {
        double t = (i + 0.5) / n;
        // Chunk t runs 0.5/n to (n-0.5)/n; halfWidth is 0.62 at the hilt, 0.548 at t = 0.72 where
        // it steps to 0.55, then falls linearly to 0.06 at t = 1.
        double w = halfWidth(t);
        double h = ArtsGeometry.hash(seed, i * 3);
        double side = i % 2 == 0 ? 1.0 : -1.0;
        // Chunks with i % 4 == 3 sit within ±0.10 of the spine; the rest alternate sides and
        // usually reach 30–100% of the half width, but about one in seven (h > 0.86) overhangs to
        // 125%.
        double across = i % 4 == 3 ? (h - 0.5) * 0.20
                : side * w * (h > 0.86 ? 1.25 : 0.30 + 0.70 * h);
        double depth = (ArtsGeometry.hash(seed, i * 3 + 1) - 0.5) * 0.22;
        // Only the offsets from the hilt are scaled; t * length is not, so a first-person blade
        // gets both its shorter drawn length and its smaller scale without the two compounding.
        return pose.hilt.add(pose.dir.scale(0.35 * scale + t * length))
                .add(pose.flat.scale(across * scale))
                .add(pose.thick.scale(depth * scale));
    }

    /**
     * The chunk cube's size in blocks: tapering toward the tip, every fourth (spine) chunk larger,
     * with seeded jitter.
     */
    static double chunkSize(double length, int i, int n, int seed) {
        double t = (i + 0.5) / n;
        // Size is full up to t = 0.80 and shrinks linearly to 45% at the tip; for example t = 0.90
        // gives 1 - 0.55 * 0.5 = 0.725.
        double taper = t > 0.80 ? 1.0 - 0.55 * (t - 0.80) / 0.20 : 1.0;
        double spine = i % 4 == 3 ? 1.2 : 1.0;
        return (0.52 + 0.26 * ArtsGeometry.hash(seed, i * 3 + 2)) * taper * spine;
    }

    /** Where a flying block joins the blade at fraction {@code t} of its length. */
    static Vec3 slot(Pose pose, double length, double t) {
        return pose.hilt.add(pose.dir.scale(0.30 + t * length));
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            return;
        }
        frame += 1L;
        // The frame counter still advances when nothing is active, so staleness checks stay
        // correct.
        if (BLADES.isEmpty() && FLYING.isEmpty() && ROCKS.isEmpty()
                && PLUNGES.isEmpty()) {
            return;
        }
        GuardClient.draw(FEATURE, event.getPoseStack(), () -> draw(event));
    }

    /** The drawing itself, run inside {@link #render}'s guard. */
    private static void draw(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a level, for example between worlds, every effect is cleared rather than kept
        // for later.
        if (level == null) {
            clear();
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        double now = (double) level.getGameTime() + partial;
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        // Stale blades are dropped before drawing, so a blade the server stopped sending vanishes
        // within 5 frames.
        BLADES.values().removeIf(view -> (frame - view.seen) > 4);
        // Drop plunges that have not been sent for a few frames.
        PLUNGE_SEEN.entrySet().removeIf(entry -> {
            boolean stale = frame - entry.getValue() > 4;
            if (stale) {
                // PLUNGES is pruned together with PLUNGE_SEEN so the two maps always hold the same
                // ids.
                PLUNGES.remove(entry.getKey());
            }
            return stale;
        });
        for (View v : BLADES.values()) {
            drawBlade(v, now, partial, cam, pose, buffers);
        }
        for (ArtsFrame p : PLUNGES.values()) {
            drawPlunge(p, now, cam, pose, buffers);
        }
        drawFlying(now, partial, cam, pose, buffers);
        drawRocks(now, cam, pose, buffers);
        // Flush the block sheets the cubes were drawn into.
        buffers.endBatch(Sheets.solidBlockSheet());
        buffers.endBatch(Sheets.cutoutBlockSheet());
        buffers.endBatch(Sheets.translucentCullBlockSheet());
    }

    /** Draws a held blade, or, once it is ending, its blocks falling to the ground where it ended. */
    private static void drawBlade(View v, double now, float partial, Vec3 cam,
            PoseStack pose, MultiBufferSource buffers) {
        ArtsVisuals.Effect e = v.e;
        Entity owner = ArtsClient.entity(e.owner());
        double length = e.radius();
        List<BlockState> states = materials(e);
        int n = chunks(length);
        int seed = e.seed();

        if (v.ending) {
            // Each chunk leaves its place in the last pose (or a column above the end point if the
            // blade was never drawn) and arcs down to a scattered spot near the end point.
            double p = Math.clamp((now - v.endStart) / 14.0, 0.0, 1.0);
            Pose start = v.last;
            for (int i = 0; i < n; i++) {
                Vec3 from = start != null ? chunkAt(start, length, i, n, seed)
                        : v.endAt.add(0, 2.0 + i * 0.10, 0);
                double k = Math.clamp(p
                        * (1.15 + 0.50 * ArtsGeometry.hash(seed, i + 300))
                        - 0.10 * ArtsGeometry.hash(seed, i + 301), 0.0, 1.0);
                Vec3 to = v.endAt.add((ArtsGeometry.hash(seed, i + 302) - 0.5) * 2.4,
                        0.30 + ArtsGeometry.hash(seed, i + 303) * 0.9,
                        (ArtsGeometry.hash(seed, i + 304) - 0.5) * 2.4);
                Vec3 at = ArtsGeometry.lerp(from, to, ArtsGeometry.easeIn(k))
                        .add(0, Math.sin(Math.PI * k) * 0.9, 0);
                double size = chunkSize(length, i, n, seed) * (1.0 - 0.35 * k);
                // A chunk that has landed is no longer drawn, so the blade is gone once all its
                // chunks arrive.
                if (k >= 0.999) {
                    continue;
                }
                cube(states.get(i % states.size()), at, null, size, (float) (k * 4.0 + i),
                        seed + i, cam, pose, buffers);
            }
            return;
        }

        if (owner == null || owner.isInvisible()) {
            return;
        }
        if (plunging(e, now)) {
            return; // The plunge draws the blade instead.
        }
        if (now < v.hiddenUntil) {
            // Hidden for a while, see hide().
            return;
        }
        Pose pose3 = pose(owner, e, now, partial);
        v.last = pose3; // Kept as the starting point for the ending.
        double age = now - e.born();
        double drawn = drawnLength(owner, length);
        double scale = drawnSize(owner);
        for (int i = 0; i < n; i++) {
            // Chunks appear one after another from hilt to tip, each popping in over three ticks.
            double arrive = FORM_TICKS * (0.55 + 0.45 * (i + 0.5) / n);
            double in = Math.clamp((age - arrive) / 3.0, 0.0, 1.0);
            if (in <= 0.0) {
                continue;
            }
            Vec3 at = chunkAt(pose3, drawn, i, n, seed, scale);
            double size = chunkSize(length, i, n, seed) * scale * ArtsGeometry.backOut(in);
            // Materials are picked at stride 7 offset by the seed, so repeated states mix along
            // the blade rather than forming bands.
            cube(states.get(Math.floorMod(i * 7 + seed, states.size())), at, pose3, size,
                    0.0F, seed + i * 13, cam, pose, buffers);
        }
        // Two crossguard cubes at the hilt, of the blade's first material.
        if (age > 8.0) {
            BlockState s = states.get(0);
            cube(s, pose3.hilt.add(pose3.flat.scale(0.42 * scale)).add(pose3.dir.scale(0.12 * scale)), pose3,
                    0.42 * scale, 0.0F, seed + 991, cam, pose, buffers);
            cube(s, pose3.hilt.add(pose3.flat.scale(-0.42 * scale)).add(pose3.dir.scale(0.12 * scale)), pose3,
                    0.42 * scale, 0.0F, seed + 992, cam, pose, buffers);
        }
    }

    /**
     * Draws the plunged blade point-down above the effect's origin, spinning as it sinks into the
     * ground over 72 ticks toward the depth given by the effect's vector {@code y}.
     */
    private static void drawPlunge(ArtsFrame f, double now, Vec3 cam, PoseStack pose,
            MultiBufferSource buffers) {
        ArtsVisuals.Effect e = f.e;
        if (f.ending) {
            return;
        }
        double age = now - e.born();
        double p = Math.clamp(age / 72.0, 0.0, 1.0);
        // The blade eases to 6 blocks down by p ≈ 0.71 while the linear term moves the end depth
        // to vector.y; at p = 1 the depth is exactly vector.y.
        double depth = ArtsGeometry.easeIn(Math.min(1.0, p * 1.4)) * 6.0 + p * (e.vector().y - 6.0);
        List<BlockState> states = materials(e);
        double length = 5.0;
        int n = chunks(length);
        int seed = e.seed();
        double spin = age * 0.45;
        Vec3 dir = new Vec3(0, -1, 0), flat = new Vec3(Math.cos(spin), 0, Math.sin(spin));
        // The hilt starts 5.2 above the origin, so with length 5 and dir pointing down the tip
        // sits just above the ground before sinking.
        Pose pose3 = new Pose(e.origin().add(0, 5.2 - depth, 0), dir, flat, flat.cross(dir).normalize());
        for (int i = 0; i < n; i++) {
            Vec3 at = chunkAt(pose3, length, i, n, seed);
            double size = chunkSize(length, i, n, seed);
            cube(states.get(Math.floorMod(i * 7 + seed, states.size())), at, pose3, size, 0.0F,
                    seed + i * 13, cam, pose, buffers);
        }
    }

    /**
     * Flying blocks: each waits at its source until its delay has passed, then arcs to its slot on
     * the blade ({@link #slot}) while shrinking, or to its fallback point if the blade is gone.
     */
    private static void drawFlying(double now, float partial, Vec3 cam, PoseStack pose,
            MultiBufferSource buffers) {
        Iterator<Fly> it = FLYING.iterator();
        while (it.hasNext()) {
            Fly fl = it.next();
            // t below 0 means the block's delay has not passed yet, so it sits at its source at
            // full size.
            double t = (now - fl.born) / fl.length;
            if (t >= 1.0) {
                it.remove();
                continue;
            }
            if (t < 0.0) {
                cube(fl.state, fl.from, null, 0.96, 0.0F, fl.seed, cam, pose, buffers);
                continue;
            }
            Vec3 to = fl.fallback; // Used when no blade is held.
            double size = 0.90;
            View v = fl.blade == null ? null : BLADES.get(fl.blade);
            Entity owner = ArtsClient.entity(fl.owner);
            if (v != null && owner != null && !v.ending) {
                Pose pose2 = pose(owner, v.e, now, partial);
                to = slot(pose2, v.e.radius(), fl.slot);
                size = 0.50;
            }
            double k = ArtsGeometry.easeIn(t);
            // A quadratic Bézier through a midpoint lifted by 1.2 plus 22% of the distance, so
            // longer flights arc higher.
            Vec3 mid = ArtsGeometry.lerp(fl.from, to, 0.5).add(0, 1.2 + fl.from.distanceTo(to) * 0.22, 0);
            Vec3 a = ArtsGeometry.lerp(fl.from, mid, k);
            Vec3 b = ArtsGeometry.lerp(mid, to, k);
            Vec3 at = ArtsGeometry.lerp(a, b, k);
            cube(fl.state, at, null, 0.96 + (size - 0.96) * k, (float) (t * 9.0), fl.seed,
                    cam, pose, buffers);
        }
    }

    /** Rocks hop up out of the ground and sink back while shrinking, over 26 ticks. */
    private static void drawRocks(double now, Vec3 cam, PoseStack pose,
            MultiBufferSource buffers) {
        Iterator<Rock> it = ROCKS.iterator();
        while (it.hasNext()) {
            Rock r = it.next();
            double t = (now - r.born) / 26.0;
            if (t >= 1.0) {
                it.remove();
                continue;
            }
            if (t < 0.0) {
                continue;
            }
            double h = Math.sin(Math.PI * Math.min(1.0, t * 1.25)) * r.rise;
            Vec3 at = r.at.add(0, h - 0.45, 0);
            cube(r.state, at, null, r.size * (1.0 - 0.30 * t), (float) (t * 2.5), r.seed,
                    cam, pose, buffers);
        }
    }

    /**
     * Renders one block model centred at {@code at}, scaled to {@code size}, turned into the
     * blade's {@code frame} if one is given, with a seeded jitter and a {@code tumble} rotation.
     * Tiny cubes and blocks without a model are skipped.
     */
    static void cube(BlockState state, Vec3 at, Pose frame, double size, float tumble,
            int seed, Vec3 cam, PoseStack pose, MultiBufferSource buffers) {
        // Invisible or entity-rendered states have no block model to draw, and tiny sizes are not
        // worth a draw call.
        if (size <= 0.02 || state.getRenderShape() != RenderShape.MODEL) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        pose.pushPose();
        pose.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
        if (frame != null) {
            // Cube X, Y and Z onto the blade's flat, dir and thick axes.
            Matrix3f basis = new Matrix3f(
                    (float) frame.flat.x, (float) frame.flat.y, (float) frame.flat.z,
                    (float) frame.dir.x, (float) frame.dir.y, (float) frame.dir.z,
                    (float) frame.thick.x, (float) frame.thick.y, (float) frame.thick.z);
            pose.mulPose(new Quaternionf().setFromNormalized(basis));
        }
        // Chunks on a blade get less jitter than loose cubes so the blade keeps its shape.
        float jitter = frame != null ? 0.45F : 1.2F;
        float jx = (float) ((ArtsGeometry.hash(seed, 1) - 0.5) * jitter);
        float jy = (float) ((ArtsGeometry.hash(seed, 2) - 0.5) * jitter * 1.3);
        float jz = (float) ((ArtsGeometry.hash(seed, 3) - 0.5) * jitter);
        pose.mulPose(new Quaternionf().rotateXYZ(jx + tumble * 0.7F, jy + tumble, jz + tumble * 0.5F));
        float s = (float) size;
        pose.scale(s, s, s);
        // The model spans 0–1, so this shift centres it on at before scaling and rotation apply.
        pose.translate(-0.5, -0.5, -0.5);
        // Light is sampled at the cube's own block so it matches its surroundings.
        int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(at));
        mc.getBlockRenderer().renderSingleBlock(state, pose, buffers, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    static void clear() {
        BLADES.clear();
        PLUNGES.clear();
        PLUNGE_SEEN.clear();
        FLYING.clear();
        ROCKS.clear();
    }

    /** Clears all client state on logout. */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        Guard.always(FEATURE, QuarryBladeBlocks::clear);
    }
}
