package dev.arcana.magic.eyes.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.eyes.EyePackets;
import dev.arcana.magic.eyes.Eyes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * The Demon Eyes' marks in the world: Laplace's footprints along the trails, the flashes of eye
 * moments, and the sigil rings of ceremonies. Also answers which trail the crosshair is on, and
 * whether the clairvoyant view is out of the body.
 */
final class EyeWorld {
    /** Laplace's footprints are kept within this distance of the camera. */
    private static final double TRAIL_RANGE = 48.0;
    /** How far off the crosshair, in radians, a trail step may lie and still be aimed at. */
    private static final double AIM = Math.toRadians(4.0);
    /** Moments and ceremony endings play out over this many milliseconds. */
    private static final double LIFE = 2_500.0;
    /**
     * These are plain RGB with no alpha, one per flash kind. BLESSING is also the colour for any
     * unknown kind.
     */
    private static final int STRIKE = 0xFF5A5A, DODGE = 0xDDE6FF, CHARM = 0xFF7FB6, GIVE = 0xB6F0C8, LEAP = 0xC8B8FF,
            BLESSING = 0xFFE08A;

    /** Eased visibility of the Laplace trails, 0..1. */
    private static double laplace;
    /**
     * These counts are only read by debug().
     */
    private static int drawnSteps;
    private static int drawnMoments;
    private static int drawnCalls;

    private EyeWorld() {
    }

    static void clear() {
        laplace = 0;
        drawnSteps = 0;
        drawnMoments = 0;
        drawnCalls = 0;
    }

    /** Once a tick: Laplace's trails ease in while the eye sees and out when it stops. */
    static void tick(Minecraft mc) {
        double target = mc.player != null && EyeClient.seeing("laplace") ? 1.0 : 0.0;
        // Each tick closes a quarter of the gap. From 0 that gives 0.25, then 0.4375, then 0.578.
        laplace += (target - laplace) * 0.25;
        // The value snaps once within 0.01, so it reaches exactly 0 or 1 rather than closing in
        // forever.
        if (Math.abs(target - laplace) < 0.01) laplace = target;
    }

    static double laplaceShown() {
        return laplace;
    }

    /** Whether the clairvoyant view is out of the body, when the eyes on bodies are not drawn. */
    static boolean ghosting() {
        return EyeSight.away();
    }

    /** A moment's first instant: a burst of particles where it happened. */
    static void moment(EyePackets.Flash flash) {
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        var particle = switch (flash.kind()) {
            case EyePackets.Flash.STRIKE -> ParticleTypes.CRIT;
            case EyePackets.Flash.CHARM -> ParticleTypes.HEART;
            case EyePackets.Flash.GIVE, EyePackets.Flash.BLESSING -> ParticleTypes.HAPPY_VILLAGER;
            default -> ParticleTypes.END_ROD;
        };
        // This is 3 plus the amount, rounded and held to 3..12. An amount of 4.6 gives 8, and 20
        // gives 12.
        int count = Math.clamp(Math.round(3 + flash.amount()), 3, 12);
        for (int i = 0; i < count; i++) {
            // The hash is seeded by entity and kind, so the same flash always spreads the same
            // way. Each particle starts 0.08 higher than the last.
            double a = EyeDraw.hash(flash.entityId() * 31L + flash.kind(), i) * Math.PI * 2;
            level.addParticle(particle, flash.x() + Math.cos(a) * 0.4, flash.y() + 0.2 + i * 0.08,
                    flash.z() + Math.sin(a) * 0.4, Math.cos(a) * 0.05, 0.05, Math.sin(a) * 0.05);
        }
    }

    /**
     * The entity id of the trail whose step lies nearest the crosshair, within a few degrees and
     * the trail range, or Integer.MIN_VALUE when none does or the trails are not shown.
     */
    static int trailUnderCrosshair() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Trails only count as shown once more than half faded in.
        if (player == null || laplace < 0.5) return Integer.MIN_VALUE;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        int best = Integer.MIN_VALUE;
        // Starting at AIM means only steps within 4 degrees can win. Among those, the smallest
        // angle wins.
        double bestAngle = AIM;
        for (EyePackets.Trail trail : EyeClient.trails) {
            for (EyePackets.Point step : trail.steps()) {
                // The aim point is 0.1 above the step, where the print is drawn.
                Vec3 to = new Vec3(step.x() - eye.x, step.y() + 0.1 - eye.y, step.z() - eye.z);
                double d = to.length();
                // Steps nearer than half a block are skipped, since the angle swings wildly so
                // close. Steps past the range are skipped too.
                if (d < 0.5 || d > TRAIL_RANGE) continue;
                // Rounding can push the cosine just past ±1, and acos of that is NaN. The clamp
                // prevents it.
                double angle = Math.acos(Math.clamp(to.dot(look) / d, -1, 1));
                if (angle < bestAngle) {
                    bestAngle = angle;
                    best = trail.entityId();
                }
            }
        }
        return best;
    }

    /** After the entities: Laplace's footprints, pressed on the ground they were left on. */
    static void entities(RenderLevelStageEvent event) {
        drawnSteps = 0;
        // drawnSteps is reset before this early return, so debug shows 0.
        if (laplace < 0.02 || EyeClient.trails.isEmpty()) return;
        Vec3 cam = event.getCamera().getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        // This is whole seconds since the trails arrived, added to each step's own age. At 30
        // seconds in all, fade is 0.625.
        long age = (Util.getMillis() - EyeClient.trailsAt) / 1000;
        for (EyePackets.Trail trail : EyeClient.trails) {
            boolean player = trail.kind() == EyePackets.Trail.PLAYER;
            VertexConsumer v = buffers.getBuffer(EyeDraw.paint(player ? EyeDraw.FOOT : EyeDraw.PAW));
            int rgb = trail.kind() == EyePackets.Trail.HOSTILE ? 0xFF8A8A : player ? 0xE8D8FF : 0xFFD0A0;
            for (int i = 0; i < trail.steps().size(); i++) {
                EyePackets.Point step = trail.steps().get(i);
                double x = step.x() - cam.x, y = step.y() - cam.y, z = step.z() - cam.z;
                if (x * x + y * y + z * z > TRAIL_RANGE * TRAIL_RANGE) continue;
                // Older steps are fainter; a step a minute old is at a quarter.
                double fade = 1.0 - 0.75 * Math.min(1.0, (step.age() + age) / 60.0);
                // Each print faces the next step, alternating left and right of the path.
                EyePackets.Point next = i + 1 < trail.steps().size() ? trail.steps().get(i + 1) : null;
                // The last step has no next one, so it faces heading 0.
                double heading = next == null ? 0 : Math.atan2(next.x() - step.x(), next.z() - step.z());
                double side = (i % 2 == 0 ? 0.12 : -0.12);
                pose.pushPose();
                // (cos, -sin) of the heading is the side direction, and each print shifts 0.12
                // along it. 0.02 up keeps it off the ground face.
                pose.translate(x + Math.cos(heading) * side, y + 0.02, z - Math.sin(heading) * side);
                // It turns to the heading first, then lies flat.
                pose.mulPose(new Quaternionf().rotationY((float) heading).rotateX((float) (Math.PI / 2)));
                // The print is 0.28 by 0.4 blocks. Alpha is 0.8 scaled by age fade and trail
                // visibility.
                EyeDraw.quad(v, pose.last(), -0.14f, -0.2f, 0.14f, 0.2f, 0, 0, 0, 1, 1, rgb, 0.8 * fade * laplace);
                pose.popPose();
                drawnSteps++;
            }
        }
        // Flushed here so the prints draw in this stage.
        buffers.endBatch();
    }

    /** After the particles: the glow of each moment and the sigil ring of each ceremony. */
    static void render(RenderLevelStageEvent event) {
        drawnMoments = 0;
        drawnCalls = 0;
        // The counters stay reset even when nothing is drawn.
        if (EyeClient.MOMENTS.isEmpty() && EyeClient.CALLS.isEmpty()) return;
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        Vec3 cam = event.getCamera().getPosition();
        Quaternionf eye = event.getCamera().rotation();
        PoseStack pose = event.getPoseStack();
        Matrix4f m = pose.last().pose();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        long now = Util.getMillis();

        // One batch at a time: the glows and gift streams, then the sparks, then the rings and
        // then each sigil.
        VertexConsumer glow = buffers.getBuffer(EyeDraw.glow(EyeDraw.ORB));
        for (EyeClient.Moment moment : EyeClient.MOMENTS) {
            EyePackets.Flash flash = moment.flash();
            // t runs from 0 to 1 over LIFE. Outside that, the moment is not drawn.
            double t = (now - moment.at()) / LIFE;
            if (t < 0 || t >= 1) continue;
            int rgb = color(flash);
            // This is a squared fade, so halfway through alpha is a quarter.
            double fade = Math.pow(1 - t, 2);
            Vec3 at = new Vec3(flash.x() - cam.x, flash.y() + 1.0 - cam.y, flash.z() - cam.z);
            // The size eases up over the first quarter of LIFE, from 0.6 towards 2.0.
            EyeDraw.billboard(glow, m, eye, at.x, at.y, at.z, 0.6 + 1.4 * EyeDraw.backOut(Math.min(1, t * 4)), 0, 0, 1,
                    rgb, 0.7 * fade);
            // A gift flows on to the one it was given to.
            if (flash.kind() == EyePackets.Flash.GIVE) {
                Entity other = level.getEntity(flash.other());
                if (other != null) {
                    // The stream aims at 60% of the receiver's height, camera-relative like at. If
                    // the receiver is not loaded, no stream is drawn.
                    Vec3 to = other.position().add(0, other.getBbHeight() * 0.6, 0).subtract(cam);
                    for (int i = 1; i <= 6; i++) {
                        double k = EyeDraw.frac(i / 6.0 + t * 1.5);
                        Vec3 p = at.add(to.subtract(at).scale(k));
                        EyeDraw.billboard(glow, m, eye, p.x, p.y, p.z, 0.25, 0, 0, 1, rgb, 0.6 * fade);
                    }
                }
            }
            drawnMoments++;
        }
        buffers.endBatch();
        // Sparks use another render type, so the glow batch must be flushed first.
        VertexConsumer spark = buffers.getBuffer(EyeDraw.glow(EyeDraw.SPARK));
        for (EyeClient.Moment moment : EyeClient.MOMENTS) {
            EyePackets.Flash flash = moment.flash();
            double t = (now - moment.at()) / LIFE;
            if (t < 0 || t >= 1) continue;
            EyeDraw.billboard(spark, m, eye, flash.x() - cam.x, flash.y() + 1.0 - cam.y, flash.z() - cam.z,
                    0.3 + 0.5 * t, t * 6, 0, 1, EyeDraw.mix(color(flash), 0xFFFFFF, 0.5), Math.pow(1 - t, 2));
        }
        buffers.endBatch();

        VertexConsumer ring = buffers.getBuffer(EyeDraw.glow(EyeDraw.RING));
        for (EyeClient.Call call : EyeClient.CALLS.values()) {
            // Rings that have all but faded are skipped and not counted.
            double alpha = presence(call, now);
            if (alpha <= 0.01) continue;
            // ground pushes a pose, and it is popped right after the draw.
            ground(pose, call.ceremony(), cam);
            // The ring turns one way; the sigil below turns the other way, more slowly.
            EyeDraw.turned(ring, pose.last(), 0, 0, 0, (float) radius(call, now), now / 4000.0, tint(call), 0.75 * alpha);
            pose.popPose();
            drawnCalls++;
        }
        buffers.endBatch();
        for (EyeClient.Call call : EyeClient.CALLS.values()) {
            double alpha = presence(call, now);
            if (alpha <= 0.01) continue;
            // Each eye has its own sigil texture, so every call takes its own buffer and is
            // flushed at once.
            VertexConsumer sigil = buffers.getBuffer(EyeDraw.glow(EyeDraw.sigil(call.ceremony().eye())));
            ground(pose, call.ceremony(), cam);
            EyeDraw.turned(sigil, pose.last(), 0, 0, 0, (float) (radius(call, now) * 0.6), -now / 6000.0, tint(call), 0.6 * alpha);
            pose.popPose();
            buffers.endBatch();
        }
    }

    /** A ceremony opens over 0.8 s and fades over LIFE once its end is heard. */
    private static double presence(EyeClient.Call call, long now) {
        // The ceremony opens over 800 ms.
        double opened = EyeDraw.smooth((now - call.at()) / 800.0);
        // ended 0 means the ceremony is still going.
        double closing = call.ended() == 0 ? 1.0 : 1.0 - EyeDraw.smooth((now - call.ended()) / LIFE);
        return opened * closing;
    }

    /** The ring grows from 1.5 to 4 blocks as it opens. */
    private static double radius(EyeClient.Call call, long now) {
        return 1.5 + 2.5 * EyeDraw.smooth((now - call.at()) / 800.0);
    }

    private static int tint(EyeClient.Call call) {
        Eyes.Kind kind = Eyes.get(call.ceremony().eye());
        // The alpha byte is stripped. An eye with no known kind gets the default violet.
        return kind == null ? 0xE8D8FF : kind.color() & 0xFFFFFF;
    }

    /** Pushes a pose lying flat on the ceremony's centre block; the caller pops it. */
    private static void ground(PoseStack pose, EyePackets.Ceremony ceremony, Vec3 cam) {
        // The centre arrives packed in a long.
        BlockPos center = BlockPos.of(ceremony.center());
        pose.pushPose();
        // 0.05 up keeps the drawing off the block's face.
        pose.translate(center.getX() + 0.5 - cam.x, center.getY() + 0.05 - cam.y, center.getZ() + 0.5 - cam.z);
        pose.mulPose(new Quaternionf().rotationX((float) (Math.PI / 2)));
    }

    private static int color(EyePackets.Flash flash) {
        return switch (flash.kind()) {
            case EyePackets.Flash.STRIKE -> STRIKE;
            case EyePackets.Flash.DODGE -> DODGE;
            case EyePackets.Flash.CHARM -> CHARM;
            case EyePackets.Flash.GIVE -> GIVE;
            case EyePackets.Flash.LEAP -> LEAP;
            default -> BLESSING;
        };
    }

    static Map<String, Object> debug() {
        Map<String, Object> out = new LinkedHashMap<>();
        // This is rounded to two decimals.
        out.put("laplaceShown", Math.round(laplace * 100) / 100.0);
        out.put("drawnSteps", drawnSteps);
        out.put("drawnMoments", drawnMoments);
        out.put("drawnCalls", drawnCalls);
        return out;
    }
}
