package dev.arcana.magic.arts.client.quick;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsShake;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Gale Shot - a gust pellet that blows open, carries a target along or whirls around it. */
public final class GaleShotLook implements ArtsLook {

    static final int AIR = 0xDDF5EE;
    static final int SAGE = 0x9FC4BA;
    static final int DEEP = 0x5E7E78;
    static final int WHITE = 0xF6FFFC;
    static final int DUST = 0xB9C2AE;

    static final Vec3 UP = new Vec3(0, 1, 0);

    @Override
    public int passes(ArtsFrame f) {
        // While charging, only the hand glow in pass 13 is requested, so draw never receives the
        // other passes then.
        if (f.charging()) return ArtsGeometry.mask(13);
        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(0, 14, 13); // the gust shells, vortex flecks, glow
            case 1 -> ArtsGeometry.mask(0, 14, 13); // the puff, the ring and streaks, the glow
            case 2 -> ArtsGeometry.mask(14); // the carry: streaks trailing the moving target
            case 3 -> ArtsGeometry.mask(0, 14, 13); // the ground disc, the spiralling ribbons, the heart-glow
            case 4 -> ArtsGeometry.mask(0, 14);     // the fizzle: a last flurry
            default -> 0;
        };
    }

    @Override
    public void frame(ArtsFrame f) {
        // A big blow (radius 3 or more) shakes the camera once per effect.
        if (!f.charging() && f.part() == 1 && !(f.e.radius() < 3.0)
                && !ArtsPhoton.played(f.e.id(), "blow")) {
            // Marking before the shake keeps later frames of part 1 from shaking again for this
            // effect id.
            ArtsPhoton.mark(f.e.id(), "blow");
            ArtsShake.add(f.world(f.origin), 0.2f, 8.0, 8);
        }
    }

    @Override
    public void tick(ArtsFrame f) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || f.charging()) return;
        RandomSource r = level.random;
        // The puff only spawns during the first ticks of part 1 (age below 1.5), so it comes out
        // as a single burst.
        if (f.part() == 1 && f.age < 1.5) {
            // the puff: a gust for big blows, plus clouds pushed down the heading
            Vec3 c = f.world(f.origin);
            // A near-zero heading falls back to +Z so normalize never sees a zero vector.
            Vec3 path = f.e.vector().lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : f.e.vector().normalize();
            if (f.e.radius() >= 3) level.addParticle(ParticleTypes.GUST, c.x, c.y, c.z, 0, 0, 0);
            for (int i = 0; i < 6; i++)
                level.addParticle(ParticleTypes.CLOUD, c.x, c.y, c.z,
                        path.x * 0.25 + r.nextGaussian() * 0.08, 0.03 + r.nextDouble() * 0.05,
                        path.z * 0.25 + r.nextGaussian() * 0.08);
        } else if (f.part() == 3 && !f.ending && r.nextInt(2) == 0) {
            // the whirl's shed: a cloud moving along the tangent of a random rim point
            Vec3 c = f.world(f.target != null ? f.body : f.origin);
            // The cloud's velocity is the tangent (-sin a, cos a) times 0.25 plus a small inward
            // pull along -(cos a, sin a), so it swirls around the heart.
            double a = r.nextDouble() * Math.PI * 2;
            // Rim distance runs from 1 up to the radius; a radius below 1 puts points inside 1
            // block.
            double rr = 1.0 + r.nextDouble() * (f.e.radius() - 1.0);
            level.addParticle(ParticleTypes.CLOUD, c.x + Math.cos(a) * rr, c.y + 0.2 + r.nextDouble() * 1.4,
                    c.z + Math.sin(a) * rr,
                    -Math.sin(a) * 0.25 - Math.cos(a) * 0.12, 0.02, Math.cos(a) * 0.25 - Math.sin(a) * 0.12);
        }
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            // a small glow held in the caster's hand
            if (f.owner != null && pass == 13)
                ArtsGeometry.glow(v, m, f.rotation, QuickDraw.hand(f, f.owner),
                        QuickDraw.firstPerson(f.owner) ? 0.16 : 0.26, AIR, 0.45 * f.presence);
            return;
        }
        switch (f.part()) {
            case 0 -> drawGust(pass, v, m, f);
            case 1 -> drawBlow(pass, v, m, f);
            case 2 -> drawStream(v, m, f);
            case 3 -> drawWhirl(pass, v, m, f);
            case 4 -> drawFizzle(pass, v, m, f);
        }
    }

    /** Part 0 - the gust pellet in flight: two turning shells with spiralling flecks trailing behind. */
    private void drawGust(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 vel = f.e.vector();
        // A pellet with no velocity has no heading to orient the shells and flecks, so nothing is
        // drawn.
        if (vel.lengthSqr() < 1e-6) return;
        Vec3 dir = vel.normalize();
        Vec3 head = f.flight();
        // The pellet fades out within about 1.3 blocks of the camera, so it does not fill the view
        // just after launch.
        double alpha = f.presence * QuickDraw.nearFade(head, 1.3, 2.0);
        if (alpha <= 0.01) return;
        Vec3 side = ArtsGeometry.perpendicular(dir);
        Vec3 up = side.cross(dir);
        switch (pass) {
            case 0 -> {
                // two counter-turning shells around the pellet
                ArtsGeometry.shell(v, m, head, 0.30, 6, 12, SAGE, 0.55 * alpha, f.now * 0.09,
                        2.0, f.now * 0.05, 1.0, 0, Math.PI, (u, w) -> 1.0);
                ArtsGeometry.shell(v, m, head, 0.38, 6, 12, AIR, 0.30 * alpha, -f.now * 0.07,
                        2.0, -f.now * 0.04, 1.0, 0, Math.PI, (u, w) -> 1.0);
            }
            case 13 -> ArtsGeometry.glow(v, m, f.rotation, head, 0.55, AIR, 0.30 * alpha);
            case 14 -> {
                // a handful of curling vortex flecks trailing the pellet
                double back = Math.min(3.0, (f.age + 1.0) * vel.length() * 0.5);
                for (int k = 0; k < 4; k++) {
                    // Each fleck gets its own seed, so its length, radius and twist stay the same
                    // from frame to frame.
                    int s = f.seed() + k * 13;
                    double len = back * (0.5 + 0.5 * ArtsGeometry.hash(s, 1));
                    double r0 = 0.30 + 0.08 * ArtsGeometry.hash(s, 2);
                    double turns = 1.2 + ArtsGeometry.hash(s, 3);
                    double spin = f.now * (0.45 + 0.2 * ArtsGeometry.hash(s, 4)) + k * Math.PI / 2;
                    ArrayList<Vec3> pts = new ArrayList<>(13);
                    for (int i = 0; i <= 12; i++) {
                        double t = i / 12.0;
                        double a = spin + t * turns * Math.PI * 2;
                        // The spiral narrows to 55% of its radius at the tail end.
                        double r = r0 * (1.0 - 0.45 * t);
                        // The -0.15 offset starts each fleck slightly ahead of the pellet centre.
                        pts.add(head.subtract(dir.scale(-0.15 + len * t))
                                .add(side.scale(Math.cos(a) * r)).add(up.scale(Math.sin(a) * r)));
                    }
                    ArtsGeometry.ribbon(v, m, pts, u -> 0.05 * Math.sin(Math.PI * Math.min(1.0, u * 1.3 + 0.1)),
                            u -> 0.9 * alpha * (1 - u), k % 2 == 0 ? WHITE : AIR, -f.now * 0.3, 1.0);
                }
            }
        }
    }

    /** Part 1 - the blow: an expanding puff, a ring (flat near the ground for big blows, across the
     *  heading for small ones) and streaks flung outward along the heading. */
    private void drawBlow(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Progress runs from 0 to 1 over the duration; Math.max guards a zero or negative
        // duration.
        double k = f.age / Math.max(1, f.e.duration());
        if (k >= 1) return;
        Vec3 at = f.origin;
        Vec3 path = f.e.vector().lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : f.e.vector().normalize();
        double size = Math.max(1, f.e.radius());
        double fade = 1.0 - ArtsGeometry.smooth(k);
        // The wave reaches full size at age 7, whatever the duration.
        double out = ArtsGeometry.easeOut(Math.min(1.0, f.age / 7.0)); // the wave's outward march
        Vec3 side = ArtsGeometry.perpendicular(path);
        Vec3 up = side.cross(path);
        switch (pass) {
            case 0 -> // the puff opening at the focus
                    ArtsGeometry.shell(v, m, at, 0.35 + 0.45 * size * out, 5, 10, AIR,
                            0.40 * fade * (1.0 - out * 0.6), f.now * 0.05,
                            1.0, 0, 1.0, 0, Math.PI, (u, w) -> 1.0);
            case 13 -> ArtsGeometry.glow(v, m, f.rotation, at, 0.8 + 0.3 * size, AIR,
                    0.50 * Math.pow(1.0 - Math.clamp(f.age / 6.0, 0, 1), 2)); // the pop, cooling down
            case 14 -> {
                // A radius above 2 draws the flat ground ring and 16 streaks instead of 9.
                if (size > 2) { // big blows: a flat ring spreading just below the focus
                    ArtsGeometry.ring(v, m, at.add(0, -0.8, 0), UP, 0.5 + size * out,
                            0.14 * (1.0 - k), 48, WHITE, 0.85 * fade, f.now * 0.1, 4.0);
                } else { // small blows: a ring across the heading
                    ArtsGeometry.ring(v, m, at, path, 0.3 + 0.9 * size * out, 0.07 * (1.0 - k),
                            32, WHITE, 0.85 * fade, f.now * 0.1, 3.0);
                }
                // streaks curving outward down the heading, drawn in as the sweep passes
                int streaks = size > 2 ? 16 : 9;
                for (int i = 0; i < streaks; i++) {
                    int s = f.seed() + i * 17;
                    double a = ArtsGeometry.hash(s, 1) * Math.PI * 2;
                    double spread = (0.25 + 0.5 * ArtsGeometry.hash(s, 2)) * (size > 2 ? 1.3 : 1.0);
                    Vec3 radial = side.scale(Math.cos(a)).add(up.scale(Math.sin(a)));
                    double len = (1.2 + 1.3 * ArtsGeometry.hash(s, 3)) * size * 0.6 * out;
                    double bend = (ArtsGeometry.hash(s, 4) - 0.5) * 1.2;
                    ArrayList<Vec3> pts = new ArrayList<>(8);
                    for (int j = 0; j <= 7; j++) {
                        double u = j / 7.0;
                        // The bend adds a quadratic sideways curl, partly turned a quarter around
                        // the heading, so the streaks hook rather than run straight.
                        Vec3 curve = radial.scale(spread * u + bend * u * u * 0.5)
                                .add(ArtsGeometry.rotate(radial, path, Math.PI / 2).scale(bend * u * u * 0.4));
                        pts.add(at.add(path.scale(len * u)).add(curve.scale(len)));
                    }
                    double head = Math.min(1.0, f.age / 3.0); // the striping sweep
                    ArtsGeometry.ribbon(v, m, pts, u -> 0.05 * Math.sin(Math.PI * u),
                            u -> 0.85 * fade * ArtsGeometry.smooth((head - u * 0.6) * 3.0),
                            i % 3 == 0 ? WHITE : AIR, -f.now * 0.2, 1.0);
                }
            }
        }
    }

    /** Part 2 - the carry: wavy streaks trailing behind the target while it moves. */
    private void drawStream(VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.target == null) return;
        double k = f.age / Math.max(1, f.e.duration());
        if (k >= 1) return;
        // The target's movement since the previous tick gives its direction and speed.
        Vec3 moving = new Vec3(f.target.getX() - f.target.xo, f.target.getY() - f.target.yo,
                f.target.getZ() - f.target.zo);
        double speed = moving.length();
        if (speed < 0.05) return; // a still target has no wind to read
        Vec3 dir = moving.scale(1.0 / speed); // the target's direction of travel
        Vec3 side = ArtsGeometry.perpendicular(dir);
        Vec3 up = side.cross(dir);
        // Slow targets give faint streaks (full strength from speed 0.5), and the streaks are cut
        // to 20% in the target's own view.
        double fade = (1.0 - ArtsGeometry.smooth(k)) * Math.min(1.0, speed * 2.0) * (f.ownView() ? 0.2 : 1.0);
        double w = Math.max(0.35, f.targetWidth * 0.7);
        double h = f.targetHeight;
        for (int i = 0; i < 5; i++) {
            int s = f.seed() + i * 23;
            // start anywhere along the body's height and width
            Vec3 start = f.body.add(0, h * (0.15 + 0.7 * ArtsGeometry.hash(s, 1)), 0)
                    .add(side.scale((ArtsGeometry.hash(s, 2) - 0.5) * w * 2))
                    .add(up.scale((ArtsGeometry.hash(s, 3) - 0.5) * 0.3));
            // Length scales with speed up to a cap of 1.6, reached at a speed of about 0.73.
            double len = (1.0 + 1.5 * ArtsGeometry.hash(s, 4)) * Math.min(1.6, speed * 2.2); // faster -> longer
            double wave = f.now * 0.3 + i;
            ArrayList<Vec3> pts = new ArrayList<>(7);
            for (int j = 0; j <= 6; j++) {
                double t = j / 6.0;
                // The waviness is zero at the start and grows toward the tail.
                pts.add(start.subtract(dir.scale(len * t))
                        .add(side.scale(Math.sin(wave + t * 3.0) * 0.06 * t)));
            }
            ArtsGeometry.ribbon(v, m, pts, u -> 0.04 * (1 - u), u -> 0.8 * fade * (1 - u),
                    i % 2 == 0 ? WHITE : AIR, 0, 1.0);
        }
    }

    /** Part 3 - the whirl: a turning dust disc on the ground, a glow at the heart and ribbons
     *  spiralling inward and upward, ringed near the ground at the whirl's edge. */
    private void drawWhirl(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 heart = f.target != null ? f.body : f.origin;
        // Fades in over 3 ticks and fades out across the ending.
        double alpha = f.presence * ArtsGeometry.smooth(f.age / 3.0) * (f.ending ? 1 - ArtsGeometry.smooth(f.endProgress) : 1);
        if (alpha <= 0.01) return;
        double R = f.e.radius();
        double spin = f.now * 0.35;
        switch (pass) {
            case 0 -> {
                // the ground disc, placed on the ground below the heart
                Vec3 world = f.world(heart);
                Vec3 c = new Vec3(world.x,
                        ArtsGeometry.ground(world.x, world.y + 0.4, world.z) + 0.03, world.z);
                ArtsGeometry.groundDisc(v, m, f.camera, c, R * (0.9 + 0.1 * Math.sin(f.now * 0.2)),
                        -spin * 0.8, DUST, 0.45 * alpha);
            }
            case 13 -> ArtsGeometry.glow(v, m, f.rotation, heart.add(0, 1.0, 0), 1.5,
                    AIR, 0.15 * alpha); // the heart-glow
            case 14 -> {
                // ribbons spiralling from the rim in toward the heart, rising slightly
                for (int i = 0; i < 7; i++) {
                    int s = f.seed() + i * 29;
                    double y = 0.15 + 1.9 * ArtsGeometry.hash(s, 1);
                    // Ribbons rotate at slightly different rates (1 to 1.3 times the spin), so
                    // they never move as one rigid pattern.
                    double a0 = ArtsGeometry.hash(s, 2) * Math.PI * 2 - spin * (1.0 + 0.3 * ArtsGeometry.hash(s, 3));
                    double turns = 0.6 + 0.5 * ArtsGeometry.hash(s, 4);
                    ArrayList<Vec3> pts = new ArrayList<>(14);
                    for (int j = 0; j <= 13; j++) {
                        double t = j / 13.0;
                        // Each ribbon runs from the full radius in to 15% of it at the heart.
                        double r = R * (1.0 - 0.85 * t);
                        double a = a0 + t * turns * Math.PI * 2;
                        pts.add(heart.add(Math.cos(a) * r, y + 0.25 * t, Math.sin(a) * r));
                    }
                    ArtsGeometry.ribbon(v, m, pts, u -> 0.06 * Math.sin(Math.PI * u),
                            u -> 0.75 * alpha * Math.sin(Math.PI * u), i % 2 == 0 ? WHITE : AIR, -f.now * 0.3, 1.0);
                }
                ArtsGeometry.ring(v, m, heart.add(0, 0.15, 0), UP, R * 0.95, 0.06, 40, AIR, 0.5 * alpha,
                        spin * 0.2, 4.0); // a flat ring at the whirl's edge
            }
        }
    }

    /** Part 4 - fizzle: a fading puff and a few ribbons spiralling outward and back. */
    private void drawFizzle(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double k = f.age / Math.max(1, f.e.duration());
        if (k >= 1) return;
        Vec3 at = f.origin;
        // A fizzle with no heading sinks along UP as its axis.
        Vec3 dir = f.e.vector().lengthSqr() < 1e-6 ? UP : f.e.vector().normalize();
        double fade = 1.0 - ArtsGeometry.smooth(k);
        double out = ArtsGeometry.easeOut(Math.min(1.0, f.age / 8.0));
        if (pass == 0) {
            ArtsGeometry.shell(v, m, at, 0.30 + 0.5 * out, 5, 10, AIR, 0.35 * fade * (1.0 - out * 0.5),
                    f.now * 0.05, 1.0, 0, 1.0, 0, Math.PI, (u, w) -> 1.0);
        } else {
            Vec3 side = ArtsGeometry.perpendicular(dir);
            Vec3 up = side.cross(dir);
            for (int i = 0; i < 4; i++) {
                int s = f.seed() + i * 31;
                double a0 = ArtsGeometry.hash(s, 1) * Math.PI * 2 + f.age * 0.2;
                ArrayList<Vec3> pts = new ArrayList<>(9);
                for (int j = 0; j <= 8; j++) {
                    double t = j / 8.0;
                    double a = a0 + t * 2.5;
                    // The radius starts at 0 at the centre and widens as the puff expands.
                    double r = (0.2 + 0.9 * out) * t;
                    pts.add(at.add(side.scale(Math.cos(a) * r)).add(up.scale(Math.sin(a) * r))
                            .subtract(dir.scale(0.3 * t * out)));
                }
                ArtsGeometry.ribbon(v, m, pts, u -> 0.045 * Math.sin(Math.PI * u), u -> 0.8 * fade,
                        i % 2 == 0 ? WHITE : AIR, 0, 1.0);
            }
        }
    }
}
