package dev.arcana.magic.arts.client.dispel;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.dispel.Dispel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The look of {@link Dispel}.
 *
 * <p>Part {@code 1} is the <b>unravel</b>: a thread runs from the caster's hand to the target,
 * rings snap around it and loosen, and the target's strands come apart into rising threads;
 * part {@code 2} is the <b>cleansing</b> (a pale ring climbing the target through rising motes);
 * part {@code 3} is the <b>fizzle</b> at the caster's hand. Each strand's colour comes from the
 * {@code x} of its point. The frame's {@code seed} carries every random draw.
 */
public final class DispelLook implements ArtsLook {

    /** Light of the thread and its flashes. */
    private static final int SILVER = 0xEDE8FF;
    /** Default strand colour. */
    private static final int VIOLET = 0xA07AFF;
    /** Colour of the inner (core) pass. */
    private static final int INDIGO = 0x241C46;
    /** Strand colour for kind 1. */
    private static final int GOLD = 0xFFC24A;
    /** Strand colour for kind 2. */
    private static final int ROSE = 0xFF78B0;
    /** The dark motes of the cleansing. */
    private static final int DARK = 0x1A1026;
    /** The pale light of the cleansing. */
    private static final int WASH = 0xF4F0FF;

    /** World up. */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    @Override
    public int passes(ArtsFrame frame) {
        if (frame.charging()) {
            // While charging, the shared charge look decides the passes and draws them, whatever
            // the part.
            return ArtsCharge.PASSES;
        }
        return switch (frame.part()) {
            case 1 -> ArtsGeometry.mask(2, 14, 13);
            case 2 -> ArtsGeometry.mask(0, 14, 13);
            case 3 -> ArtsGeometry.mask(14, 13);
            // An unknown part draws in no passes.
            default -> 0;
        };
    }

    @Override
    public void draw(int pass, VertexConsumer buffer, Matrix4f pose, ArtsFrame frame) {
        if (frame.charging()) {
            ArtsCharge.draw(pass, buffer, pose, frame, SILVER, INDIGO);
            return;
        }
        switch (frame.part()) {
            case 1 -> unravel(pass, buffer, pose, frame);
            case 2 -> cleanse(pass, buffer, pose, frame);
            case 3 -> fizzle(pass, buffer, pose, frame);
            default -> {
            }
        }
    }

    // ------------------------------------------------------------------ palette

    private static int color(int strand) {
        return switch (strand) {
            case 1 -> GOLD;
            case 2 -> ROSE;
            default -> VIOLET;
        };
    }

    /** The caster's hand relative to the camera, or {@code fallback} when the owner is not living. */
    private static Vec3 hand(ArtsFrame frame, Vec3 fallback) {
        if (frame.owner instanceof LivingEntity living) {
            Minecraft mc = Minecraft.getInstance();
            // Only the first-person camera owner gets a hand placed ahead of, right of and below
            // the eye, because the body's palm would sit behind or at the camera in that view.
            if (living == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
                Vec3 look = living.getViewVector(frame.partial);
                Vec3 sideways = look.cross(UP);
                // Looking straight up or down makes the cross product with world up vanish; a
                // fixed x axis then stands in so normalize never divides by zero.
                sideways = sideways.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : sideways.normalize();
                Vec3 down = sideways.cross(look).normalize();
                return living.getEyePosition(frame.partial)
                        .add(look.scale(0.95))
                        .add(sideways.scale(0.34))
                        .add(down.scale(-0.30))
                        .subtract(frame.camera);
            }
            return Dispel.palm(living, frame.partial).subtract(frame.camera);
        }
        return fallback;
    }

    // ------------------------------------------------------------------ the unravel

    private static void unravel(int pass, VertexConsumer buffer, Matrix4f pose, ArtsFrame frame) {
        Vec3 target = frame.origin;
        int seed = frame.seed();
        double t = frame.age;
        double horizon = Math.max(0.6, frame.e.radius());
        Vec3 hand = target.add(frame.e.vector());
        Vec3 palm = hand(frame, hand);
        // The live palm replaces the stored hand only within 2.5 blocks of it, so a caster who has
        // moved far away does not drag the thread's start across the scene.
        if (palm.distanceTo(hand) < 2.5) hand = palm;
        // In the owner's own view the rings, strands and flash are dimmed to 35 percent so they do
        // not swamp the screen. The thread and the travelling spark keep full strength.
        double own = frame.ownView() ? 0.35 : 1.0;

        if (pass == 2 || pass == 14) {
            boolean core = pass == 2;
            double gather = ArtsGeometry.easeOut(t / 3.0);          // braids answer near-instantly
            double sever = ArtsGeometry.smooth((t - 3.0) / 7.0);    // and come apart by ~10 tick
            // The thread from the hand to the target, drawn between its trailing tail and advancing head.
            if (sever < 1.0) {
                List<Vec3> axis = thread(hand, target, seed);
                // The window runs from sever (the tail) to gather (the head), so the thread grows
                // out from the hand over about 3 ticks and is eaten from the hand side until tick
                // 10.
                List<Vec3> braids = slice(axis, sever, gather);
                if (braids.size() >= 2) {
                    ArtsGeometry.ribbon(buffer, pose, braids,
                            a -> (core ? 0.07 : 0.035) * (0.6 + 0.4 * a),
                            a -> (core ? 0.35 : 0.95) * frame.presence * (1.0 - sever * 0.6),
                            core ? INDIGO : SILVER, -frame.now * 0.2, 1.5);
                }
            }
            // The snap — two counter-spinning rings tighten around the target, then widen and fade.
            double snap = ArtsGeometry.easeOut((t - 2.0) / 3.0);
            double loosen = ArtsGeometry.smooth((t - 6.0) / 10.0);
            // The rings appear only after tick 2 and stay until loosen reaches 1 at tick 16.
            // Radius starts at 1.5 horizon, snaps in to 0.9 and widens to 2.0; the second ring is
            // 10 percent wider.
            if (t > 2.0 && loosen < 1.0) {
                for (int ring = 0; ring < 2; ring++) {
                    double radius = horizon * (1.5 - 0.6 * snap + 1.1 * loosen) * (1.0 + 0.10 * ring);
                    double twist = (ring == 0 ? 1 : -1) * frame.now * 0.06;
                    ArtsGeometry.ring(buffer, pose,
                            target.add(0, (ring - 0.5) * 0.14 + 0.25 * loosen * (ring == 0 ? 1 : -1), 0),
                            UP, radius, core ? 0.11 : 0.05, 40, core ? INDIGO
                                    : (ring == 0 ? SILVER : VIOLET),
                            (core ? 0.35 : 0.95) * (1.0 - loosen) * frame.presence * own,
                            twist, 4.0);
                }
            }
            // Rising threads — the strands unwinding away from the target.
            List<Vec3> strands = frame.e.points();
            for (int i = 0; i < strands.size(); i++) {
                List<Vec3> thread = strand(target, horizon, seed, i, strands.size(), t);
                if (thread == null) continue;
                // Each strand starts fading between ticks 18 and 22, picked by its hash, and is
                // gone 8 ticks later; the thread itself stays non-null longer than this.
                double fade = 1.0 - ArtsGeometry.smooth((t - 18 - 4.0 * ArtsGeometry.hash(seed, 300 + i)) / 8.0);
                if (fade <= 0.0) continue;
                // The strand's kind is read from the integer part of its point's x; 1 is gold, 2
                // rose, anything else violet.
                int shade = color((int) strands.get(i).x);
                ArtsGeometry.ribbon(buffer, pose, thread,
                        a -> (core ? 0.09 : 0.05) * (1.0 - 0.7 * a),
                        a -> (core ? 0.38 : 1.0) * Math.pow(1.0 - a, 1.3) * fade * frame.presence * own,
                        core ? INDIGO : shade, frame.now * 0.15 + i, 2.0);
            }
        } else if (pass == 13) {
            // A silver flash at the target once the thread lands, and a spark running from the
            // hand to the target.
            double open = (t - 3) / 6.0;
            if (open > 0 && open < 1) {
                ArtsGeometry.glow(buffer, pose, frame.rotation, target,
                        0.5 + 1.2 * ArtsGeometry.easeOut(open), SILVER,
                        0.6 * (1 - open) * (1 - open) * frame.presence * own);
            }
            double closing = t / 3.0;
            if (t < 4.0) {
                ArtsGeometry.glow(buffer, pose, frame.rotation,
                        ArtsGeometry.lerp(hand, target, ArtsGeometry.easeOut(closing)),
                        0.18, SILVER, 0.8 * frame.presence);
            }
            // A few dying sparkles at each strand end, in the strand's colour.
            List<Vec3> strands = frame.e.points();
            for (int i = 0; i < strands.size(); i++) {
                int shade = color((int) strands.get(i).x);
                for (int k = 0; k < 3; k++) {
                    double born = 8 + 14 * ArtsGeometry.hash(seed, 400 + i * 7 + k);
                    double life = 7 + 5 * ArtsGeometry.hash(seed, 420 + i * 7 + k);
                    double kt = (t - born) / life;
                    if (kt <= 0 || kt >= 1) continue;
                    // The sparkle takes the strand's shape at its own birth time, so it leaves the
                    // end the strand had then and does not follow the later drift.
                    List<Vec3> thread = strand(target, horizon, seed, i, strands.size(), born);
                    if (thread == null) continue;
                    Vec3 end = thread.getLast();
                    double angle = ArtsGeometry.hash(seed, 440 + i * 7 + k) * Math.PI * 2;
                    Vec3 spread = new Vec3(Math.cos(angle) * 0.4,
                            0.25 + 0.5 * ArtsGeometry.hash(seed, 460 + i * 7 + k),
                            Math.sin(angle) * 0.4);
                    Vec3 astray = end.add(spread.scale(ArtsGeometry.easeOut(kt)));
                    ArtsGeometry.glow(buffer, pose, frame.rotation, astray,
                            0.05 + 0.03 * ArtsGeometry.hash(seed, 480 + i * 7 + k), shade,
                            0.85 * Math.sin(Math.PI * kt) * frame.presence * own);
                }
            }
        }
    }

    /** The hand's leash: a curve bowing gently off the straight through two seeded control points. */
    private static List<Vec3> thread(Vec3 hand, Vec3 target, int seed) {
        Vec3 axis = target.subtract(hand);
        // Coincident hand and target would give a zero axis; up serves as the axis then, and the
        // side vector comes from it.
        Vec3 side = ArtsGeometry.perpendicular(axis.lengthSqr() < 1.0e-6 ? UP : axis.normalize());
        Vec3 down = axis.cross(side).normalize();
        List<Vec3> control = new ArrayList<>();
        control.add(hand);
        for (int k = 1; k <= 2; k++) {
            double t = k / 3.0;
            // Each bow's offset is at most a 3.5 percent share of the hand-to-target distance to
            // either side, so long threads bow more in absolute terms while keeping the same
            // shape.
            double bow = (ArtsGeometry.hash(seed, 10 + k) - 0.5) * 0.35 * axis.length() * 0.2;
            control.add(ArtsGeometry.lerp(hand, target, t)
                    .add(side.scale(bow))
                    .add(down.scale((ArtsGeometry.hash(seed, 20 + k) - 0.5) * 0.25)));
        }
        control.add(target);
        return ArtsGeometry.curve(control, 18);
    }

    /** The portion of a thread between two fractions of its length. */
    private static List<Vec3> slice(List<Vec3> thread, double from, double to) {
        List<Vec3> out = new ArrayList<>();
        int last = thread.size() - 1;
        for (int i = 0; i <= last; i++) {
            // Each point's fraction is its index over the last index, so a thread of 19 points
            // yields steps of 1/18. A single-point thread gives 0/0 here.
            double t = (double) i / last;
            if (t >= from && t <= to) out.add(thread.get(i));
        }
        // When the window falls between two sample points, fewer than two points survive; a
        // straight two-point segment between the ends replaces them so ribbon still has a line to
        // draw. An empty or reversed window (to <= from) stays short and ribbon is skipped.
        if (out.size() < 2 && to > from) {           // too short a window still yields a segment
            out.clear();
            out.add(ArtsGeometry.lerp(thread.getFirst(), thread.getLast(), from));
            out.add(ArtsGeometry.lerp(thread.getFirst(), thread.getLast(), to));
        }
        return out;
    }

    /** The points of strand {@code i} at time {@code t}, or {@code null} once it has long finished. */
    private static List<Vec3> strand(Vec3 target, double horizon, int seed, int i, int size, double t) {
        double born = 3 + 3 * ArtsGeometry.hash(seed, 100 + i);
        double drift = 14 + 9 * ArtsGeometry.hash(seed, 120 + i);
        double kt = (t - born) / drift;
        if (kt < 0) kt = 0;
        // Returns null once the strand is more than 12 ticks past its drift, so callers skip it;
        // before birth kt is clamped to 0 and the strand sits at its seat. Example: born 4.5 and
        // drift 20 give null after t = 36.5.
        if (t - born > drift + 12) return null;
        double away = ArtsGeometry.easeOut(Math.min(1.0, kt));
        // Strands share the full circle evenly by index, plus up to 0.8 of a slot of seeded
        // jitter; max(1, size) guards the division, although the loop never runs on an empty list.
        double offset = (i + ArtsGeometry.hash(seed, 140 + i) * 0.8) * Math.PI * 2 / Math.max(1, size);
        double spin = ArtsGeometry.hash(seed, 160 + i) < 0.5 ? 1.0 : -1.0;
        // The hash is shifted by 0.3 rather than 0.5, so lift ranges over -0.6 to 1.4 and most
        // strands climb.
        double lift = (ArtsGeometry.hash(seed, 180 + i) - 0.3) * 2.0;        // thread climbs mostly
        double sway = (ArtsGeometry.hash(seed, 200 + i) - 0.5) * 0.8;
        List<Vec3> out = new ArrayList<>(14);
        for (int j = 0; j < 14; j++) {
            double u = j / 13.0;
            double angle = offset + spin * u * Math.PI * (1.7 - 1.1 * away) + spin * away * 0.6;
            double r = horizon * (1.0 + away * (0.6 + 2.2 * u)
                    * (0.8 + 0.4 * ArtsGeometry.hash(seed, 220 + i)));
            double floatUp = u * (0.1 + lift * away) + 0.15 * away * Math.sin(u * 5 + i);
            out.add(target.add(Math.cos(angle) * r, sway + floatUp, Math.sin(angle) * r));
        }
        return out;
    }

    // ------------------------------------------------------------------ the cleanse

    private static void cleanse(int pass, VertexConsumer buffer, Matrix4f pose, ArtsFrame frame) {
        Vec3 target = frame.origin;
        int seed = frame.seed();
        double t = frame.age;
        double horizon = Math.max(0.6, frame.e.radius());
        double tall = Math.max(1.0, frame.targetHeight);
        Vec3 feet = target.subtract(0, tall * 0.6, 0);
        // Three motes are drawn for each strand, capped at 18, so six or more strands all give 18.
        int motes = Math.min(18, 3 * frame.e.points().size());

        if (pass == 14) {
            // The circle rises — a bright ring at the feet, climbing the target and narrowing as it
            // goes, faded where it comes close to the eye.
            double climb = ArtsGeometry.smooth(t / 20.0);
            // Light rises and falls as a sine over 22 ticks while the ring climbs over 20, so it
            // has nearly died out when it reaches the top.
            double light = Math.sin(Math.PI * Math.clamp(t / 22.0, 0.0, 1.0));
            if (light > 0.0) {
                ArtsGeometry.ring(buffer, pose,
                        feet.add(0, tall * 1.15 * climb, 0), UP,
                        horizon * (1.15 - 0.25 * climb), 0.06, 36, WASH,
                        0.7 * light * frame.presence * near(feet.add(0, tall * climb, 0)),
                        frame.now * 0.05, 3.0);
            }
        } else if (pass == 0 || pass == 13) {
            // Motes wander up around the target: dark early in their life, lit pale later on.
            for (int i = 0; i < motes; i++) {
                double born = 2 + 10 * ArtsGeometry.hash(seed, 500 + i);
                double life = 10 + 6 * ArtsGeometry.hash(seed, 520 + i);
                double kt = (t - born) / life;
                if (kt <= 0 || kt >= 1) continue;
                double angle = ArtsGeometry.hash(seed, 540 + i) * Math.PI * 2;
                double r = horizon * (0.3 + 0.5 * ArtsGeometry.hash(seed, 560 + i));
                Vec3 seat = feet.add(Math.cos(angle) * r, tall * (0.15 + 0.75 * ArtsGeometry.hash(seed, 580 + i)),
                        Math.sin(angle) * r);
                double drift = (0.6 + 0.5 * ArtsGeometry.hash(seed, 600 + i)) * ArtsGeometry.easeOut(kt);
                Vec3 pos = seat.add(Math.cos(angle + Math.sin(kt * 4 + i) * 0.2) * 0.4 * kt,
                        drift, Math.sin(angle + Math.sin(kt * 4 + i) * 0.2) * 0.4 * kt);
                double near = near(pos);
                // The same mote is placed twice: pass 0 draws it dark and fading out from 35 to 80
                // percent of its life, and pass 13 draws it pale, lit from 30 to 60 percent and
                // fading out from 65 to 100.
                if (pass == 0) {
                    double vanish = 1.0 - ArtsGeometry.smooth((kt - 0.35) / 0.45);
                    ArtsGeometry.glow(buffer, pose, frame.rotation, pos,
                            0.07 + 0.06 * ArtsGeometry.hash(seed, 620 + i), DARK,
                            0.45 * vanish * frame.presence * near);
                } else {
                    double kindle = ArtsGeometry.smooth((kt - 0.30) / 0.30) * (1.0 - ArtsGeometry.smooth((kt - 0.65) / 0.35));
                    ArtsGeometry.glow(buffer, pose, frame.rotation, pos,
                            0.06, WASH, 0.8 * kindle * frame.presence * near);
                }
            }
            if (pass == 13) {
                // The flash at the target — pale wash, gone by t~8.
                double flash = t / 8.0;
                if (flash < 1.0) {
                    ArtsGeometry.glow(buffer, pose, frame.rotation, target,
                            0.4 + 0.8 * ArtsGeometry.easeOut(flash), WASH,
                            0.45 * (1 - flash) * (1 - flash) * frame.presence * near(target));
                }
            }
        }
    }

    /** Fades light that sits close to the camera, so it does not fill the view. */
    private static double near(Vec3 p) {
        // The light is zero within 0.45 blocks of the camera and full beyond 1.35. Positions here
        // are camera-relative, so length is distance to the eye.
        return ArtsGeometry.smooth((p.length() - 0.45) / 0.9);
    }

    // ------------------------------------------------------------------ the fizzle

    private static void fizzle(int pass, VertexConsumer buffer, Matrix4f pose, ArtsFrame frame) {
        // It happens at the palm, so it follows the hand.
        Vec3 hand = hand(frame, frame.caster == null ? frame.origin : frame.caster.add(0, 1.2, 0));
        int seed = frame.seed();
        double t = frame.age;
        // The ring faces the owner's view. With no owner it lies flat, facing up.
        Vec3 toward = frame.owner == null ? UP : frame.owner.getViewVector(frame.partial);

        if (pass == 14) {
            // A thin flickering ring facing the view direction, widening slightly as it fades.
            double flicker = 0.45 + 0.55 * ArtsGeometry.hash(seed, (int) (t * 1.7));
            double life = 1.0 - ArtsGeometry.smooth((t - 4.0) / 9.0);
            ArtsGeometry.ring(buffer, pose, hand, toward, 0.16 + 0.05 * ArtsGeometry.smooth(t / 12.0),
                    0.022, 28, VIOLET, 0.8 * flicker * life * frame.presence, frame.now * 0.08, 3.0);
        } else if (pass == 13) {
            // A few embers scatter outward and fall.
            for (int i = 0; i < 6; i++) {
                double kt = (t - 3 - 5 * ArtsGeometry.hash(seed, 700 + i))
                        / (7 + 4 * ArtsGeometry.hash(seed, 720 + i));
                if (kt <= 0 || kt >= 1) continue;
                double angle = ArtsGeometry.hash(seed, 740 + i) * Math.PI * 2;
                double r = 0.14 + 0.2 * kt;
                Vec3 spark = hand.add(Math.cos(angle) * r, -0.3 * kt * kt, Math.sin(angle) * r);
                ArtsGeometry.glow(buffer, pose, frame.rotation, spark, 0.035,
                        i % 2 == 0 ? SILVER : VIOLET, 0.8 * Math.sin(Math.PI * kt) * frame.presence);
            }
        }
    }
}
