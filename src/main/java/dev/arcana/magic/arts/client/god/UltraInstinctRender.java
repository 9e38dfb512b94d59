package dev.arcana.magic.arts.client.god;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.fire.client.FireGeometry;
import dev.arcana.magic.rebirth.client.RebirthGeometry;
import dev.arcana.util.GuardClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Everything Ultra Instinct draws: the afterimage bodies and their film, the flame tongues and sheath around each body,
 * the rising motes, the flash at strong afterimages, the dash streams and the ripples.
 */
final class UltraInstinctRender {

    /** Flame tongues and the sheath around the body. */
    private static final RenderType FLOW = RebirthGeometry.glow("ultra_instinct_flow");

    /** Dash streams and ripples, batched apart from the body's tongues. */
    private static final RenderType STREAK = RebirthGeometry.glow("ultra_instinct_streak");

    /** Point light for the motes and the flash. */
    private static final RenderType GLOW = RebirthGeometry.glow("light_orb");

    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Where the tongues emerge, in body-local units (x sideways, y up, z forward), scaled by the body's height over 1.8.
     * Fixed positions, so tongue roots never jump from frame to frame.
     */
    private static final double[][] ANCHORS = {
            {0.36, 1.38, 0.00}, {-0.36, 1.38, 0.00},   // shoulders
            {0.42, 1.10, 0.02}, {-0.42, 1.10, -0.02},  // upper arms
            {0.44, 0.86, 0.00}, {-0.44, 0.86, 0.00},   // forearms
            {0.12, 1.90, 0.02}, {-0.12, 1.88, -0.02},  // neck
            {0.00, 1.95, -0.06},                       // hair
            {0.27, 1.20, -0.12}, {-0.27, 1.20, 0.12},  // ribs
            {0.20, 0.72, 0.06}, {-0.20, 0.72, -0.06},  // hip and thigh
            {0.16, 0.38, 0.07}, {-0.16, 0.36, -0.07},  // upper shin
            {0.20, 1.55, -0.14}, {-0.20, 1.55, 0.14},  // back of shoulders
    };

    /**
     * This counts afterimage films and tongues, is reset each frame in render, and is read through
     * drawn().
     */
    private static int drawn;

    /** Reused spine points for one tongue. */
    private static final List<Vec3> SPINE = new ArrayList<>();

    private static final int MAX_SEGMENTS = 24;

    /** The sheath's current and previous ring of vertices. */
    private static final double[] ROW_X = new double[MAX_SEGMENTS + 1];
    private static final double[] ROW_Y = new double[MAX_SEGMENTS + 1];
    private static final double[] ROW_Z = new double[MAX_SEGMENTS + 1];
    private static final double[] ROW_A = new double[MAX_SEGMENTS + 1];
    private static final double[] ROW_U = new double[MAX_SEGMENTS + 1];
    private static final double[] PREV_X = new double[MAX_SEGMENTS + 1];
    private static final double[] PREV_Y = new double[MAX_SEGMENTS + 1];
    private static final double[] PREV_Z = new double[MAX_SEGMENTS + 1];
    private static final double[] PREV_A = new double[MAX_SEGMENTS + 1];
    private static final double[] PREV_U = new double[MAX_SEGMENTS + 1];

    /** How many afterimages and tongues the last frame drew. */
    static int drawn() {
        return drawn;
    }

    private UltraInstinctRender() {
    }

    static void render(RenderLevelStageEvent event) {
        PoseStack pose = event.getPoseStack();
        GuardClient.draw("Ultra Instinct (effects)", pose, () -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) {
                return;
            }
            Vec3 cam = event.getCamera().getPosition();
            Quaternionf eye = event.getCamera().rotation();
            float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            double now = UltraInstinctClient.clock(partial);
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            // Reset before drawing so drawn() reports only this frame.
            drawn = 0;

            // The afterimage bodies first, each in the player's own skin.
            for (UltraInstinctClient.Ghost g : UltraInstinctClient.GHOSTS) {
                double age = now - g.born();
                double t = age / g.life();
                if (age < 0 || t >= 1.0) {
                    continue;
                }
                float alpha = ghostAlpha(g, age, t, cam);

                pose.pushPose();
                UltraInstinctGhosts.place(pose, g.pose(), g.at(), cam, 1.0 + 0.07 * ArtsGeometry.easeOut(t));
                // The afterimage body, tinted with the tier's ghost colour.
                UltraInstinctGhosts.body(pose, buffers, g.pose(), UltraInstinctClient.ghost(g.tier()), alpha * 0.5f);
                pose.popPose();
                // Each body is flushed straight after drawing because its render type depends on
                // that player's skin, so bodies with different skins cannot share one batch.
                buffers.endBatch(RenderType.entityTranslucentEmissive(g.pose().skin()));
            }

            // The film over each afterimage (see UltraInstinctShell), one model part at a time.
            VertexConsumer film = buffers.getBuffer(UltraInstinctShell.FILM);
            // This second pass over the ghosts must repeat the age and alpha checks and the same
            // placement as the first, so the film lines up exactly with the body drawn under it.
            for (UltraInstinctClient.Ghost g : UltraInstinctClient.GHOSTS) {
                double age = now - g.born();
                double t = age / g.life();
                if (age < 0 || t >= 1.0) {
                    continue;
                }
                float alpha = ghostAlpha(g, age, t, cam);
                pose.pushPose();
                UltraInstinctGhosts.place(pose, g.pose(), g.at(), cam, 1.0 + 0.07 * ArtsGeometry.easeOut(t));
                PlayerModel<AbstractClientPlayer> model = UltraInstinctGhosts.posed(g.pose());
                ModelPart[] parts = UltraInstinctShell.parts(model);
                for (int i = 0; i < parts.length; i++) {
                    UltraInstinctShell.limb(pose, film, parts[i],
                            UltraInstinctShell.NAMES[i], null, now, UltraInstinctClient.outer(g.tier()),
                            alpha * 1.1f, 0.025 + 0.06 * t, g.seed() + i * 131);
                }
                pose.popPose();
                drawn++;
            }

            // The film is flushed before the pose matrix is captured below. Every later effect
            // works in camera-relative world coordinates under this one matrix, with no per-body
            // push.
            buffers.endBatch(UltraInstinctShell.FILM);
            Matrix4f m = pose.last().pose();

            // Flame tongues over every body, then the dash streams and ripples.
            VertexConsumer flow = buffers.getBuffer(FLOW);
            for (UltraInstinctClient.Aura aura : UltraInstinctClient.AURAS.values()) {
                tongues(flow, m, aura, cam, now, partial);
            }
            buffers.endBatch(FLOW);

            VertexConsumer streak = buffers.getBuffer(STREAK);
            for (UltraInstinctClient.Stream s : UltraInstinctClient.STREAMS) {
                stream(streak, m, s, cam, now);
            }
            for (UltraInstinctClient.Ripple r : UltraInstinctClient.RIPPLES) {
                ripple(streak, m, r, cam, now);
            }
            buffers.endBatch(STREAK);

            // Motes and flashes: small points of light standing off the body, drawn in first person too.
            VertexConsumer glow = buffers.getBuffer(GLOW);
            for (UltraInstinctClient.Aura aura : UltraInstinctClient.AURAS.values()) {
                motes(glow, m, eye, aura, cam, now, partial);
            }
            for (UltraInstinctClient.Ghost g : UltraInstinctClient.GHOSTS) {
                flash(glow, m, eye, g, cam, now);
            }
            buffers.endBatch(GLOW);
        });
    }

    /** An afterimage's alpha right now: fading on the clock, brighter while recent, and thinning to
     *  nothing close to the eye, derived from distance rather than a flag, so first person needs no special case. */
    private static float ghostAlpha(UltraInstinctClient.Ghost g, double age, double t, Vec3 cam) {
        // Alpha is zero with the chest point within 1.1 blocks of the camera and full from 2.9
        // blocks. This hides afterimages that overlap the viewer, which is what removes the need
        // for a first-person check.
        double near = Math.clamp((g.at().add(0, 1, 0).distanceTo(cam) - 1.1) / 1.8, 0, 1);
        // The last factor boosts a fresh afterimage by up to 1.45x, and the boost fades over its
        // first 2.5 ticks.
        return (float) (g.alpha() * near * (1.0 - ArtsGeometry.smooth(t)) * (1.0 + 0.45 * (1.0 - ArtsGeometry.smooth(age / 2.5))));
    }

    /** The player's interpolated position while it is alive and loaded, otherwise the last known one. */
    private static Vec3 feet(UltraInstinctClient.Aura aura, float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        Entity e = level == null ? null : level.getEntity(aura.entity);
        // The UUID is compared as well because a network entity id may be reused by a different
        // entity. Any mismatch falls back to aura.last, which may be null.
        return e instanceof AbstractClientPlayer p && p.getUUID().equals(aura.player) && p.isAlive()
                ? p.getPosition(partial) : aura.last;
    }

    /**
     * Flame tongues rising from the anchor points on the body, each an outer tube with a brighter core tube over it,
     * plus the sheath around the body when it is not your own in first person.
     */
    private static void tongues(VertexConsumer v, Matrix4f m, UltraInstinctClient.Aura aura, Vec3 cam, double now, float partial) {
        Vec3 base = feet(aura, partial);
        if (base == null) {
            return;
        }
        // A horizontal presence gets no tongues.
        if (aura.horizontal) {
            return;
        }
        double presence = aura.presence(now);
        if (presence <= 0.004) {
            return;
        }
        // An invisible body hides its tongues too.
        Entity entity = Minecraft.getInstance().level.getEntity(aura.entity);
        if (entity != null && entity.isInvisible()) {
            return;
        }
        double distance = base.distanceTo(cam);
        if (distance > 96.0) {
            return;
        }

        // Your own body in first person skips the sheath, and its tongues fade out near the camera below.
        boolean self = entity == Minecraft.getInstance().player && Minecraft.getInstance().options.getCameraType().isFirstPerson();
        if (!self) {
            sheath(v, m, aura, base, cam, now, presence, distance);
        }

        // The slot count drops with distance: 26 within 24 blocks, 14 within 48 and 8 beyond, up
        // to the 96-block cutoff above.
        int slots = distance < 24 ? 26 : (distance < 48 ? 14 : 8);
        double yaw = Math.toRadians(aura.yaw);
        Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 left = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        double scale = aura.height / 1.8;
        double flare = aura.flare(now);
        double endAge = aura.endAge(now);
        double reach = switch (aura.tier) { case 2 -> 1.22; case 1 -> 1.1; default -> 1.0; };
        int outer = UltraInstinctClient.outer(aura.tier);
        int core = UltraInstinctClient.core(aura.tier);
        Vec3 drag = clamp(aura.velocity, 0.28).scale(-1.2);

        for (int i = 0; i < slots; i++) {
            // Each slot gets its own lifetime of 13 to 25 ticks and a random phase offset within
            // it, so the slots never start their cycles together.
            double life = 13 + 12 * ArtsGeometry.hash(aura.seed, i * 7 + 1);
            double offset = ArtsGeometry.hash(aura.seed, i * 7 + 2) * life;
            double cycle = (now + offset) / life;
            long c = (long) Math.floor(cycle);
            double phase = cycle - c;
            // born is the tick at which this slot's current cycle began, so a stopped aura lets
            // running tongues finish and starts no new ones.
            double born = c * life - offset;
            // Tongues born after the aura stopped are not drawn.
            if (aura.stopped >= 0 && born > aura.stopped) {
                continue;
            }
            // The seed mixes in the cycle count c, so each new life of a slot picks a fresh
            // anchor, height and sway while staying stable within a cycle. The long product is
            // narrowed to int on purpose, and wrapping only changes which hash values come out.
            int s = (int) (aura.seed * 31L + i * 1013L + c * 7919L);
            // The trailing modulo keeps the index in range even if hash returns exactly 1.0, which
            // would otherwise index one past the end.
            double[] a = ANCHORS[(int) (ArtsGeometry.hash(s, 1) * ANCHORS.length) % ANCHORS.length];
            // The opening burst: the body ignites bottom-up over the first moments rather than appearing whole.
            double reveal = ArtsGeometry.smooth((now - aura.start - a[1] * 5.0) / 5.0);
            double h = (0.30 + 0.50 * ArtsGeometry.hash(s, 2)) * reach * scale * (1.0 + 0.75 * flare);
            double grow = ArtsGeometry.smooth(phase / 0.30);
            double lift = ArtsGeometry.smooth((phase - 0.55) / 0.45);
            // Once the aura is ending, lift is forced toward 1 over 16 ticks, so every tongue
            // detaches and rises at once instead of waiting for its own cycle.
            if (endAge >= 0) {
                lift = Math.max(lift, ArtsGeometry.smooth(endAge / 16.0));
            }
            double alpha = presence * reveal * ArtsGeometry.smooth(phase / 0.16)
                    * (1.0 - ArtsGeometry.smooth((phase - 0.60) / 0.40)) * (0.75 + 0.5 * flare);

            Vec3 out = left.scale(a[0]).add(forward.scale(a[2]));
            // An anchor with no horizontal offset, such as the hair, would normalise a zero
            // vector, so it points backwards instead.
            out = out.lengthSqr() < 1e-4 ? forward.scale(-1.0) : out.normalize();
            Vec3 root = base.add(left.scale(a[0] * scale)).add(UP.scale(a[1] * scale))
                    .add(forward.scale(a[2] * scale)).add(out.scale(0.04 + 0.08 * ArtsGeometry.hash(s, 3)));
            // Your own body in first person: fade out as the root nears the camera so tongues never fill the view.
            double near = self ? Math.clamp((root.distanceTo(cam) - 0.75) / 1.2, 0, 1) : 1;
            alpha *= near;
            if (alpha <= 0.004) {
                continue;
            }
            Vec3 tangent = new Vec3(-out.z, 0, out.x);
            double sway = 0.05 + 0.08 * ArtsGeometry.hash(s, 4);
            double speed = 0.22 + 0.20 * ArtsGeometry.hash(s, 5);
            double turn = ArtsGeometry.hash(s, 6) * Math.PI * 2;
            double bulge = 0.03 + 0.05 * ArtsGeometry.hash(s, 7);
            // Only anchors above y 1.2 lean back in toward the body near their tips, which draws
            // the upper flames together.
            double converge = a[1] > 1.2 ? 0.04 + 0.06 * ArtsGeometry.hash(s, 8) : 0;

            int spine_n = 6;
            SPINE.clear();
            for (int k = 0; k <= spine_n; k++) {
                double u = k / (double) spine_n;
                double up = h * (lift * 0.75 + u * grow * (1.0 - 0.35 * lift));
                Vec3 p = root.add(UP.scale(up))
                        .add(tangent.scale(sway * Math.sin(now * speed + turn + u * 2.4) * Math.pow(u, 1.2)))
                        .add(out.scale(bulge * Math.sin(Math.PI * u) - converge * u * u))
                        .add(drag.scale(1.4 * u * u));
                // Spine points are stored relative to the camera, as tube expects. SPINE is shared
                // static state, so this only works because drawing stays on the render thread.
                SPINE.add(p.subtract(cam));
            }

            double width = (0.060 + 0.045 * ArtsGeometry.hash(s, 9)) * scale * (1.0 - 0.35 * lift);
            // Outer tube, then the brighter inner tube over it with its own scroll offset.
            final double ff = alpha;
            final double scroll = -now * 0.09 + ArtsGeometry.hash(s, 10);
            ArtsGeometry.tube(v, m, SPINE, 5, u -> width * Math.pow(1.0 - u, 0.85) * (0.55 + 0.45 * ArtsGeometry.smooth(u / 0.25)),
                    u -> ff * 0.7 * (1.0 - u * u * 0.6), outer, scroll, 1.3);
            ArtsGeometry.tube(v, m, SPINE, 4, u -> width * 0.4 * Math.pow(1.0 - u, 0.9) * (0.6 + 0.4 * ArtsGeometry.smooth(u / 0.20)),
                    u -> ff * (1.0 - u * 0.7), core, scroll * 1.3 + 0.5, 1.3);
            drawn++;
        }

    }

    private static Vec3 clamp(Vec3 v, double length) {
        double l = v.length();
        // A near-zero vector is returned unchanged so the division never runs with a length of
        // zero.
        return l <= length || l < 1e-9 ? v : v.scale(length / l);
    }

    /**
     * A breathing envelope of light around the body in two layers, brightest at its silhouette, rising and widening
     * as the aura ends.
     */
    private static void sheath(VertexConsumer v, Matrix4f m, UltraInstinctClient.Aura aura, Vec3 base, Vec3 cam,
                               double now, double presence, double distance) {
        double scale = aura.height / 1.8;
        double flare = aura.flare(now);
        int na = distance < 24.0 ? 24 : 14;    // segments around, fewer when far
        int nh = distance < 24.0 ? 12 : 7;     // rings up the body
        double scale1 = switch (aura.tier) { case 2 -> 1.12; case 1 -> 1.06; default -> 1.0; };
        double h = 2.2 * scale * scale1 * (1.0 + 0.12 * flare);
        Vec3 drag = clamp(aura.velocity, 0.3).scale(-1.3);
        // Three separate bytes of the seed become phase offsets in [0, 6.375), so different auras
        // breathe out of step.
        double s1 = (aura.seed & 255) * 0.025, s2 = ((aura.seed >>> 8) & 255) * 0.025, s3 = ((aura.seed >>> 16) & 255) * 0.025;
        // endAge is negative while the aura is active. After it ends, gone rises from 0 to 1 over
        // 16 ticks, swelling the sheath by 35% and lifting it by up to 1.04 blocks.
        double gone = aura.endAge(now) < 0 ? 0 : ArtsGeometry.smooth(aura.endAge(now) / 16.0);

        for (int layer = 0; layer < 2; layer++) {
            double foc = layer == 0 ? 1.0 : 0.8;
            double strength = (layer == 0 ? 0.36 : 0.20) * presence * (1.0 + 0.6 * flare);
            int rgb = layer == 0 ? UltraInstinctClient.outer(aura.tier) : UltraInstinctClient.core(aura.tier);
            double speed = layer == 0 ? 0.05 : 0.085;
            for (int j = 0; j <= nh; j++) {
                double yn = j / (double) nh;
                for (int i = 0; i <= na; i++) {
                    double th = i / (double) na * Math.PI * 2;
                    double w = 0.5 * Math.sin(2 * th + now * 0.45 + s1)
                            + 0.3 * Math.sin(3 * th - now * 0.65 + s2)
                            + 0.2 * Math.sin(5 * th + now * 0.85 + s3);
                    double height = h * (0.86 + 0.14 * w);
                    double prof = (0.36 + 0.14 * ArtsGeometry.smooth(yn / 0.15)) * (1.0 - 0.88 * ArtsGeometry.smooth((yn - 0.62) / 0.38));
                    double lick = 1.0 + 0.10 * (0.6 * Math.sin(3 * th + yn * 5 - now * 0.35 + s2) + 0.4 * Math.sin(5 * th - yn * 7 + now * 0.5 + s3));
                    double r = prof * lick * scale * scale1 * foc * (1.0 + 0.35 * gone);
                    double y = height * yn + gone * 0.8 * (0.3 + yn);
                    double x = base.x + Math.cos(th) * r + drag.x * yn * yn - cam.x;
                    double z = base.z + Math.sin(th) * r + drag.z * yn * yn - cam.z;
                    double py = base.y + y - cam.y;
                    // Rim: the envelope fades face-on and strengthens at the silhouette.
                    double l = Math.sqrt(x * x + py * py + z * z);
                    // facing is the cosine between the outward ring normal and the view ray. It is
                    // set to 0 at the camera position to avoid dividing by zero.
                    double facing = l < 1e-6 ? 0 : Math.abs((Math.cos(th) * x + Math.sin(th) * z) / l);
                    double rim = 0.1 + 0.9 * Math.pow(1.0 - facing, 1.5);
                    ROW_X[i] = x;
                    ROW_Y[i] = py;
                    ROW_Z[i] = z;
                    ROW_A[i] = strength * ArtsGeometry.smooth(yn / 0.12) * (1.0 - ArtsGeometry.smooth((yn - 0.7) / 0.3)) * rim;
                    ROW_U[i] = y * 1.2 - now * speed;
                }
                // Quads need a previous ring, so the first ring of each layer only fills the PREV
                // arrays. The arrays hold MAX_SEGMENTS + 1 entries, so na must never exceed 24.
                if (j > 0) {
                    for (int i = 0; i < na; i++) {
                        // A quad whose four corner alphas add up to 0.01 or less is skipped, since
                        // it would be effectively invisible.
                        if (PREV_A[i] + ROW_A[i] + PREV_A[i + 1] + ROW_A[i + 1] <= 0.01) {
                            continue;
                        }
                        // The around coordinate spans 0 to 3 across the full circle, so the
                        // texture repeats three times around the body.
                        double u0 = i / (double) na * 3.0, u1 = (i + 1) / (double) na * 3.0;
                        corner(v, m, PREV_X[i], PREV_Y[i], PREV_Z[i], PREV_U[i], u0, rgb, PREV_A[i]);
                        corner(v, m, ROW_X[i], ROW_Y[i], ROW_Z[i], ROW_U[i], u0, rgb, ROW_A[i]);
                        corner(v, m, ROW_X[i + 1], ROW_Y[i + 1], ROW_Z[i + 1], ROW_U[i + 1], u1, rgb, ROW_A[i + 1]);
                        corner(v, m, PREV_X[i + 1], PREV_Y[i + 1], PREV_Z[i + 1], PREV_U[i + 1], u1, rgb, PREV_A[i + 1]);
                    }
                }
                System.arraycopy(ROW_X, 0, PREV_X, 0, na + 1);
                System.arraycopy(ROW_Y, 0, PREV_Y, 0, na + 1);
                System.arraycopy(ROW_Z, 0, PREV_Z, 0, na + 1);
                System.arraycopy(ROW_A, 0, PREV_A, 0, na + 1);
                System.arraycopy(ROW_U, 0, PREV_U, 0, na + 1);
            }
        }
    }

    private static void corner(VertexConsumer v, Matrix4f m, double x, double y, double z, double u, double vv, int rgb, double alpha) {
        // Alpha is clamped before it is scaled to a byte, because flare and the rim factor can
        // push strength above 1.
        FireGeometry.vertex(v, m, x, y, z, (float) u, (float) vv, rgb, (int) (Math.clamp(alpha, 0, 1) * 255.0));
    }

    /** Small points of light standing off the body: rising slowly, twinkling, fading out at the end of each cycle,
     *  and left behind when the body moves. */
    private static void motes(VertexConsumer v, Matrix4f m, Quaternionf eye, UltraInstinctClient.Aura aura,
                              Vec3 cam, double now, float partial) {
        Vec3 base = feet(aura, partial);
        if (base == null) {
            return;
        }
        double presence = aura.presence(now);
        if (presence <= 0.004 || base.distanceTo(cam) > 64.0) {
            return;
        }
        Entity self = Minecraft.getInstance().level.getEntity(aura.entity);
        if (self != null && self.isInvisible()) {
            return;
        }
        double scale = aura.height / 1.8;
        double flare = aura.flare(now);
        int n = aura.tier == 2 ? 12 : 9;
        int core = UltraInstinctClient.core(aura.tier);
        for (int i = 0; i < n; i++) {
            double life = 18 + 14 * ArtsGeometry.hash(aura.seed + 7, i * 5 + 1);
            double offset = ArtsGeometry.hash(aura.seed + 7, i * 5 + 2) * life;
            double cycle = (now + offset) / life;
            long c = (long) Math.floor(cycle);
            double phase = cycle - c;
            double born = c * life - offset;
            if (aura.stopped >= 0 && born > aura.stopped) {
                continue;
            }
            // This uses the same cycle-dependent reseeding as the tongues, but with different
            // multipliers and seed + 7, so motes do not copy the tongue pattern.
            int s = (int) (aura.seed * 17L + i * 431L + c * 104729L);
            double angle = ArtsGeometry.hash(s, 1) * Math.PI * 2;
            double radius = 0.30 + 0.28 * ArtsGeometry.hash(s, 2);
            double rise = (0.5 + 0.8 * ArtsGeometry.hash(s, 3)) * phase;
            double y = (0.10 + 1.7 * ArtsGeometry.hash(s, 4)) * scale + rise;
            double wander = 0.08 * Math.sin(now * (0.2 + 0.15 * ArtsGeometry.hash(s, 5)) + angle * 3);
            // Subtracting velocity scaled by phase makes an older mote trail further behind a
            // moving body.
            Vec3 at = base.add(Math.cos(angle) * (radius + wander), y, Math.sin(angle) * (radius + wander))
                    .add(aura.velocity.scale(-phase * 2.0)); // left behind by a run
            double twinkle = 0.55 + 0.45 * Math.sin(now * (0.9 + ArtsGeometry.hash(s, 6)) + angle * 5);
            double alpha = presence * ArtsGeometry.smooth(phase / 0.2) * (1.0 - ArtsGeometry.smooth((phase - 0.6) / 0.4))
                    * twinkle * (0.8 + 0.6 * flare);
            ArtsGeometry.glow(v, m, eye, at.subtract(cam), (0.035 + 0.035 * ArtsGeometry.hash(s, 7)) * (1.0 + 0.5 * flare), core, alpha * 0.9);
        }
    }

    /** A point of light at a strong afterimage's chest, growing and fading over its first five ticks. */
    private static void flash(VertexConsumer v, Matrix4f m, Quaternionf eye, UltraInstinctClient.Ghost g, Vec3 cam, double now) {
        double age = now - g.born();
        if (age < 0 || age > 5.0 || g.alpha() < 0.6f) {
            return; // faint afterimages get no flash
        }
        double f = age / 5.0;
        double size = 0.35 + 0.8 * ArtsGeometry.easeOut(f);
        ArtsGeometry.glow(v, m, eye, g.at().add(0, 1.05, 0).subtract(cam), size,
                UltraInstinctClient.core(g.tier()), 0.55 * Math.pow(1.0 - f, 2));
    }

    /** The dash's trail: three arched lashes, the middle one wider and hotter. The head runs along the arc over the
     *  dash's ticks, then the tail follows it. */
    private static void stream(VertexConsumer v, Matrix4f m, UltraInstinctClient.Stream s, Vec3 cam, double now) {
        double age = now - s.born();
        if (age < 0) {
            return;
        }
        // The +1 lets the head show on the first frame, and max(1, ticks) avoids dividing by zero
        // for a zero-tick dash.
        double head = Math.min(1.0, ArtsGeometry.easeOut((age + 1) / Math.max(1, s.ticks())));
        // The tail starts 11 ticks behind the dash's end and catches up over that span. The stream
        // is dropped once it has nearly reached the head.
        double tail = ArtsGeometry.smooth((age - s.ticks()) / 11.0);
        if (tail >= 0.995) {
            return;
        }
        Vec3 delta = s.to().subtract(s.from());
        Vec3 flat = new Vec3(delta.x, 0, delta.z);
        // A purely vertical dash has no horizontal direction, so it uses world x as its side axis.
        Vec3 side = flat.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : new Vec3(-flat.z, 0, flat.x).normalize();
        // A style 3 dash arcs up over its path, and both its ends sit at the starting height.
        double rise = s.style() == 3 ? Math.max(1.2, delta.y * 1.25) : 0;
        double fade = 1.0 - tail;
        int outer = UltraInstinctClient.outer(s.tier());
        int core = UltraInstinctClient.core(s.tier());
        ArrayList<Vec3> points = new ArrayList<>(12);
        for (int k = 0; k < 3; k++) {
            // The three lashes sit 0.35, 0.95 and 1.5 blocks above the path, each shifted by up to
            // ±0.05 per dash.
            double side_f = new double[]{0.35, 0.95, 1.5}[k];
            double off = (ArtsGeometry.hash(s.seed(), k) - 0.5) * 0.10;
            double out = side_f + off;
            double swave = (ArtsGeometry.hash(s.seed(), k + 3) - 0.5) * 0.9;
            Vec3 a = s.from().add(0, out, 0);
            // For style 3 the end point is moved down by delta.y to the start height, and rise
            // arches at least 1.2 blocks above it.
            Vec3 b = s.to().subtract(0, s.style() == 3 ? delta.y : 0, 0).add(0, out, 0);
            Vec3 control = a.add(b).scale(0.5).add(side.scale(swave)).add(0, rise + swave * 0.15, 0);
            points.clear();
            // Quadratic curve from a to b through the control point, sampled between tail and head.
            for (int i = 0; i <= 10; i++) {
                // Only the part of the curve between tail and head is sampled, so all 11 points
                // are spent on the visible span.
                double t = tail + (head - tail) * i / 10.0;
                double w = 1.0 - t;
                Vec3 p = a.scale(w * w).add(control.scale(2 * w * t)).add(b.scale(t * t)).subtract(cam);
                points.add(p);
            }
            double width = (k == 1 ? 0.07 : 0.045);
            ArtsGeometry.ribbon(v, m, points,
                    u -> width * (0.35 + 0.65 * u), u -> 0.8 * fade * ArtsGeometry.smooth(u / 0.35),
                    k == 1 ? core : outer, -now * 0.15 + k * 0.3, 2.0);
        }
    }

    /** An expanding, fading ring at a point, with a hotter inner ring early on. */
    private static void ripple(VertexConsumer v, Matrix4f m, UltraInstinctClient.Ripple r, Vec3 cam, double now) {
        double age = now - r.born();
        if (age < 0 || age > r.life()) {
            return;
        }
        double t = age / r.life();
        // The radius grows from 12% to 100% of size, while the width shrinks from 17% to 3% of
        // size.
        double radius = r.size() * (0.12 + 0.88 * ArtsGeometry.easeOut(t));
        double width = r.size() * (0.14 * (1.0 - t) + 0.03);
        // This fades in over the first 1.5 ticks so the ripple does not pop into view, then falls
        // off as (1 - t)^1.5.
        double alpha = 0.85 * Math.pow(1.0 - t, 1.5) * ArtsGeometry.smooth(age / 1.5);
        Vec3 center = r.at().subtract(cam);
        ArtsGeometry.ring(v, m, center, r.normal(), radius, width, 36, UltraInstinctClient.outer(r.tier()), alpha, r.seed() * 0.01, 3.0);
        // The inner ring turns counter to the outer one, with a negated scroll, and stops once t
        // reaches 0.6.
        if (t < 0.6) {
            // A hotter inner ring inside the outer one.
            ArtsGeometry.ring(v, m, center, r.normal(), radius * 0.6, width * 0.5, 28,
                    UltraInstinctClient.core(r.tier()), alpha * 0.7, -r.seed() * 0.01, 2.0);
        }
    }
}
