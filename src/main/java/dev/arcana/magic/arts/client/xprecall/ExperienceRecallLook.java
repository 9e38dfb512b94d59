/*
 * Draws a spell that first channels around the caster and then pulls markers in from a list of
 * stored points toward the chest. passes enables the shared charge passes while charging, and
 * passes 2, 14 and 13 in parts 1 and 2. draw routes part 1 to channel and part 2 to blinks. Pass 2
 * carries dark underlays beneath the bright pass 14 shapes, and pass 13 carries glows. Positions
 * are treated as camera-relative: blinks subtracts f.camera from stored points before measuring
 * them against the chest. In the caster's own view, channel dims or leaves out shapes, and blinks
 * leaves out its final streaks and glow.
 */
package dev.arcana.magic.arts.client.xprecall;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Experience Recall's look: a channel of arcs, rings and motes around the
 * caster, then markers at the recalled points that collapse toward the
 * caster's chest.
 */
public final class ExperienceRecallLook implements ArtsLook {

    private static final int LIME = 0x9CFF3F;
    private static final int YELLOW = 0xE6FF7A;
    private static final int GOLD = 0xFFE38A;
    private static final int CORE = 0xF8FFE8;
    private static final int DEEP = 0x2F6B12;
    /**
     * Colours for the three channel arcs, indexed by arc number.
     */
    private static final int[] ARCS = {LIME, YELLOW, GOLD};

    private static final Vec3 UP = new Vec3(0, 1, 0);

    @Override
    public int passes(ArtsFrame f) {
        if (f.charging()) return ArtsCharge.PASSES;
        if (f.part() == 1) return ArtsGeometry.mask(2, 14, 13);
        return f.part() == 2 ? ArtsGeometry.mask(2, 14, 13) : 0;
    }

    @Override
    public int fade() {
        return 12;
    }

    @Override
    public void draw(int pass, VertexConsumer c, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            ArtsCharge.draw(pass, c, m, f, LIME, DEEP);
            return;
        }
        if (f.part() == 1) channel(pass, c, m, f);
        else if (f.part() == 2) blinks(pass, c, m, f);
    }

    /**
     * While channelling: arcs circling the chest (not in the caster's own
     * view), rings at the feet, and motes spiralling in toward the chest.
     */
    private static void channel(int pass, VertexConsumer c, Matrix4f m, ArtsFrame f) {
        Vec3 site = f.target != null ? f.body : f.origin;
        Vec3 heart = site.add(0, f.targetHeight * 0.55, 0);
        // grow ramps the channel in over roughly the first 8 ticks. retract runs from 1 down to 0
        // as the ending progresses.
        double grow = ArtsGeometry.easeOut(Math.max(0, f.age) / 8.0);
        double retract = f.ending ? 1 - ArtsGeometry.smooth(f.endProgress) : 1;
        boolean self = f.ownView();
        // In the caster's own view everything is dimmed to 30%, and the arcs are left out
        // entirely.
        double presence = f.presence * (self ? 0.30 : 1.0);
        if (presence <= 0.01) return;
        int seed = f.seed();

        if (pass == 14 && !self || pass == 2 && !self) {
            // Three tilted arcs around the chest.
            boolean black = pass == 2;
            for (int r = 0; r < 3; r++) {
                double tilt = 0.35 + 0.4 * ArtsGeometry.hash(seed, 10 + r);
                double spin = (0.025 + 0.02 * ArtsGeometry.hash(seed, 20 + r)) * (r % 2 == 0 ? 1 : -1);
                double az = ArtsGeometry.hash(seed, 30 + r) * Math.PI * 2 + f.now * (0.004 + 0.004 * ArtsGeometry.hash(seed, 40 + r));
                // The normal is tilted 0.35 to 0.75 radians off vertical and its azimuth drifts
                // slowly with time, so each arc's plane wobbles.
                Vec3 normal = new Vec3(Math.sin(tilt) * Math.cos(az), Math.cos(tilt), Math.sin(tilt) * Math.sin(az));
                double big = (0.72 + 0.3 * ArtsGeometry.hash(seed, 50 + r) + 0.05 * Math.sin(f.age * (0.06 + 0.04 * ArtsGeometry.hash(seed, 60 + r)) + r)) * grow;
                // While ending, the arcs shrink to 15% of their radius while the feet rings widen.
                big *= f.ending ? 1 - 0.85 * ArtsGeometry.smooth(f.endProgress) : 1;
                double sweep = Math.PI * (1.1 + 0.4 * ArtsGeometry.hash(seed, 70 + r));
                double start = f.now * spin * 6 + ArtsGeometry.hash(seed, 80 + r) * Math.PI * 2;
                // The arcs sit at heights −0.12, 0 and +0.12 around the chest. Each sweeps between
                // 1.1π and 1.5π radians and uses 28 segments.
                List<Vec3> pts = arc(heart.add(0, 0.12 * (r - 1), 0), normal, big, start, sweep, 28);
                double a0 = (black ? 0.22 : 0.70) * presence * retract;
                int tube = black ? DEEP : ARCS[r];
                double thick = (black ? 0.050 : 0.028) * (1 + 0.3 * ArtsGeometry.hash(seed, 90 + r));
                // Width follows sin(π·t), so it tapers to nothing at both tips. Alpha fades in
                // over the first 20% of the arc and out over the last 25%.
                ArtsGeometry.tube(c, m, pts, 6, t -> thick * Math.sin(Math.PI * t),
                        t -> a0 * ArtsGeometry.smooth(t / 0.2) * ArtsGeometry.smooth((1 - t) / 0.25), tube,
                        -f.now * 0.04, 2.0);
            }
        }
        if (pass == 14) {
            // Pulsing rings at the feet.
            double r = (0.95 + 0.1 * Math.sin(f.age * 0.05)) * grow * (f.ending ? 1 + 0.3 * f.endProgress : 1.0);
            ArtsGeometry.ring(c, m, site.add(0, 0.05, 0), UP, r, 0.07, 40, LIME, 0.40 * presence * retract, f.now * 0.012, 5.0);
            ArtsGeometry.ring(c, m, site.add(0, 0.07, 0), UP, r * 0.62, 0.05, 32, GOLD, 0.25 * presence * retract, -f.now * 0.02, 3.0);
        } else if (pass == 13) {
            // Motes spiralling in toward the chest.
            for (int i = 0; i < 10; i++) {
                double period = 26 + 30 * ArtsGeometry.hash(seed, 100 + i);
                // Each mote loops with its own period of 26 to 56 ticks and its own hashed phase,
                // so k runs from 0 to 1 once per loop.
                double k = (Math.max(0, f.age) + period * ArtsGeometry.hash(seed, 110 + i)) % period / period;
                double radius = (2.2 + 1.4 * ArtsGeometry.hash(seed, 120 + i)) * (1 - ArtsGeometry.easeIn(k)) + 0.15;
                double ang = ArtsGeometry.hash(seed, 130 + i) * Math.PI * 2 + k * (2.5 + 2 * ArtsGeometry.hash(seed, 140 + i)) * (i % 2 == 0 ? 1 : -1);
                double height = (ArtsGeometry.hash(seed, 150 + i) - 0.3) * 1.6 * (1 - k);
                Vec3 p = heart.add(Math.cos(ang) * radius, height, Math.sin(ang) * radius);
                // The final factor fades motes that come within about 1.2 to 2.7 blocks of the
                // camera, measured as p.length() on a camera-relative position.
                double flare = 0.80 * Math.sin(k * Math.PI) * presence * retract * grow
                        * ArtsGeometry.smooth((p.length() - 1.2) / 1.5);
                ArtsGeometry.glow(c, m, f.rotation, p, 0.05 + 0.04 * ArtsGeometry.hash(seed, 160 + i),
                        i % 3 == 0 ? GOLD : LIME, flare);
            }
            if (!self) ArtsGeometry.glow(c, m, f.rotation, heart, 0.22 + 0.05 * Math.sin(f.age * 0.21), CORE, 0.28 * presence * retract * grow);
        }
    }

    private static List<Vec3> arc(Vec3 centre, Vec3 normal, double radius, double start, double sweep, int segments) {
        Vec3 n = normal.normalize();
        // Builds two unit vectors at right angles to n. X replaces UP when n is nearly vertical,
        // because a cross product with a near-parallel vector would collapse to zero.
        Vec3 u = Math.abs(n.y) < 0.9 ? n.cross(UP).normalize() : n.cross(new Vec3(1, 0, 0)).normalize();
        Vec3 v = n.cross(u);
        ArrayList<Vec3> out = new ArrayList<>(segments + 1);
        // Returns segments + 1 points, from angle start to start + sweep inclusive. For example,
        // 28 segments give 29 points.
        for (int i = 0; i <= segments; i++) {
            double t = start + sweep * i / segments;
            out.add(centre.add(u.scale(Math.cos(t) * radius)).add(v.scale(Math.sin(t) * radius)));
        }
        return out;
    }

    private static void blinks(int pass, VertexConsumer c, Matrix4f m, ArtsFrame f) {
        double age = Math.max(0, f.age);
        Vec3 site = f.target != null ? f.body : f.origin;
        Vec3 heart = site.add(0, f.targetHeight * 0.55, 0);
        boolean self = f.ownView();
        List<Vec3> before = f.e.points();
        int seed = f.seed();

        for (int i = 0; i < before.size(); i++) {
            // Stored points are world positions. Subtracting the camera puts them in the same
            // frame as heart, and each is then lifted by 0.2.
            Vec3 p = before.get(i).subtract(f.camera).add(0, 0.2, 0);
            Vec3 toward = heart.subtract(p);
            double d = toward.length();
            // Falls back to UP when a marker sits on the chest, so the ring still has a normal.
            Vec3 out = d < 1e-3 ? UP : toward.scale(1.0 / d);

            // Each marker shrinks away with a brief flash.
            double gather = age / (5.0 + 2.0 * ArtsGeometry.hash(seed, i));
            if (gather < 1) {
                double r = 0.42 * (1 - ArtsGeometry.easeIn(gather)) + 0.02;
                double a = (1 - ArtsGeometry.smooth(gather)) * f.presence;
                if (pass == 14) ArtsGeometry.ring(c, m, p, out, r, 0.06, 20, i % 2 == 0 ? LIME : YELLOW, 0.85 * a, age * 0.15 + ArtsGeometry.hash(seed, 200 + i), 3.0);
                if (pass == 2) ArtsGeometry.ring(c, m, p, out, r * 1.1, 0.09, 20, DEEP, 0.30 * a, 0, 1.0);
            }
            if (pass == 13) {
                double flash = age / 6.0;
                if (flash < 1) ArtsGeometry.glow(c, m, f.rotation, p, 0.30 * (1 - flash) * (1 - flash) + 0.06, CORE, (1 - ArtsGeometry.smooth(flash)) * f.presence);
            }

            // Arcing trails from the first few distant markers toward the chest.
            if (i < 4 && d > 4 && (pass == 14 || pass == 2)) {
                // The head reaches the chest by age 6, and the tail trails it by 0.35 to 0.45 of
                // the path. life fades the trail out between age 6 and age 12.
                double head = ArtsGeometry.easeIn(Math.min(1.0, age / 6.0));
                double tailK = Math.max(0, head - 0.35 - 0.10 * ArtsGeometry.hash(seed, 300 + i));
                double life = 1 - ArtsGeometry.smooth((age - 6.0) / 6.0);
                if (life <= 0 || head <= tailK) continue;
                // The sag is the peak height of a parabola, 4t(1 − t), which reaches 1 at t = 0.5.
                // For d = 30 the base is min(6, 3.6) = 3.6, scaled by 0.7 to 1.3.
                double sag = Math.min(6.0, d * 0.12) * (0.7 + 0.6 * ArtsGeometry.hash(seed, 310 + i));
                ArrayList<Vec3> path = new ArrayList<>(17);
                for (int s = 0; s <= 16; s++) {
                    double t = tailK + (head - tailK) * s / 16;
                    path.add(p.add(toward.scale(t)).add(0, sag * 4 * t * (1 - t), 0));
                }
                double a = (pass == 2 ? 0.20 : 0.80) * life * f.presence;
                double w = pass == 2 ? 0.070 : 0.040;
                double[] clearance = new double[path.size()];
                for (int s = 0; s < clearance.length; s++)
                    clearance[s] = ArtsGeometry.smooth((path.get(s).length() - 2.5) / 4.0);
                ArtsGeometry.tube(c, m, path, 5, along -> w * (0.3 + 0.7 * along),
                        along -> a * ArtsGeometry.smooth(along / 0.5) * clearance[(int) Math.round(along * (clearance.length - 1))],
                        pass == 2 ? DEEP : LIME, -age * 0.2, 2.0);
            }
        }

        if (self) return;
        if (pass == 14) {
            // Short streaks flying into the chest.
            int show = Math.min(12, before.size());
            for (int i = 0; i < show; i++) {
                // Up to 12 streaks each start 1 to 3 ticks late and run for k from 0 to 1.4. They
                // begin on a 1.4 block circle around the chest. During k = 1.0 to 1.4 the head
                // rests at the chest while the streak fades.
                double k = (age - 1.0 - 2.0 * ArtsGeometry.hash(seed, 400 + i)) / 6.0;
                if (k <= 0 || k >= 1.4) continue;
                double ang = ArtsGeometry.hash(seed, 410 + i) * Math.PI * 2;
                double h = (ArtsGeometry.hash(seed, 420 + i) - 0.5) * 1.4;
                Vec3 start = heart.add(Math.cos(ang) * 1.4, h, Math.sin(ang) * 1.4);
                double head = ArtsGeometry.easeIn(Math.min(1.0, k));
                double tail = Math.max(0, head - 0.45);
                List<Vec3> path = List.of(start.add(heart.subtract(start).scale(tail)), start.add(heart.subtract(start).scale((tail + head) / 2)), start.add(heart.subtract(start).scale(head)));
                double a = 0.7 * (1 - ArtsGeometry.smooth((k - 1.0) / 0.4)) * f.presence;
                ArtsGeometry.ribbon(c, m, path, along -> 0.035 * (0.4 + 0.6 * along), along -> a * along, i % 2 == 0 ? LIME : GOLD, 0, 1);
            }
        } else if (pass == 13) {
            // A fading glow at the chest.
            double k = (age - 5) / 9.0;
            if (k > 0 && k < 1) ArtsGeometry.glow(c, m, f.rotation, heart, 0.32 * (1 - 0.5 * k), YELLOW, 0.55 * (1 - ArtsGeometry.smooth(k)) * f.presence);
        }
    }
}
