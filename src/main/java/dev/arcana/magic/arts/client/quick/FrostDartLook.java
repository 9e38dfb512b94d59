/*
 * Draws a frost effect in stages chosen by the frame's part(): a charging spindle at the owner's
 * hand, a flying dart with glowing puffs and a ribbon trail, two impact bursts, a ring of ice
 * spikes around a target, and a shatter of shards with rising ground spikes. passes() tells the
 * caller which pass numbers to request, draw() routes each pass to the stage method, and tick()
 * adds snowflake particles. The class keeps no state of its own. Every layout is rebuilt on each
 * call from the frame's age, time and hash(seed, n) values, so the same frame always yields the
 * same shapes.
 */
package dev.arcana.magic.arts.client.quick;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import static dev.arcana.magic.arts.client.ArtsGeometry.easeOut;
import static dev.arcana.magic.arts.client.ArtsGeometry.ground;
import static dev.arcana.magic.arts.client.ArtsGeometry.groundDisc;
import static dev.arcana.magic.arts.client.ArtsGeometry.hash;
import static dev.arcana.magic.arts.client.ArtsGeometry.smooth;
import static dev.arcana.magic.arts.client.ArtsGeometry.spindle;
import static dev.arcana.magic.arts.client.quick.QuickDraw.nearFade;

public final class FrostDartLook implements ArtsLook {
    /**
     * Colour ints handed to the geometry helpers. Pass 1 draws the wider ICE layer, and pass 20
     * draws a thinner CORE or DEEP layer inside it.
     */
    static final int ICE = 12577279;
    static final int CORE = 15924479;
    static final int DEEP = 6269152;
    static final int RIME = 14546175;
    static final int MIST_BLUE = 11065589;

    @Override
    public int passes(ArtsFrame f) {
        // Each mask holds exactly the pass numbers that the matching draw method branches on. Keep
        // both sides in step when adding or removing a pass.
        if (f.charging())
            return ArtsGeometry.mask(1, 20, 13);
        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(1, 20, 14, 13);
            case 1, 4 -> ArtsGeometry.mask(0, 1, 13);
            case 2 -> ArtsGeometry.mask(0, 1, 20);
            case 3 -> ArtsGeometry.mask(0, 1, 20, 13);
            // Parts outside 0 to 4 ask for no passes, which matches the empty default in draw.
            default -> 0;
        };
    }

    @Override
    public void tick(ArtsFrame f) {
        ClientLevel level = Minecraft.getInstance().level;
        // No particles are spawned while charging or when no client level is loaded.
        if (level == null || f.charging()) return;
        RandomSource r = level.random;
        // While a target is held in part 2 and not ending, roughly one tick in three drops a
        // snowflake near the body, at a random height up to targetHeight.
        if (f.part() == 2 && !f.ending && f.target != null && r.nextInt(3) == 0) {
            Vec3 c = f.world(f.body).add(r.nextGaussian() * 0.3, r.nextDouble() * f.targetHeight, r.nextGaussian() * 0.3);
            level.addParticle(ParticleTypes.SNOWFLAKE, c.x, c.y, c.z, r.nextGaussian() * 0.02, 0.01, r.nextGaussian() * 0.02);
        }
        // Parts 1 and 3 spray flakes only while age is below 1.5, so the spray happens right at
        // the start. Part 3 uses 18 flakes at half the target height, and part 1 uses 4 at the
        // origin.
        if ((f.part() == 3 || f.part() == 1) && f.age < 1.5) {
            Vec3 c = f.world(f.origin).add(0.0, f.part() == 3 ? f.targetHeight * 0.5 : 0.0, 0.0);
            int n = f.part() == 3 ? 18 : 4;
            for (int i = 0; i < n; i++)
                level.addParticle(ParticleTypes.SNOWFLAKE, c.x, c.y, c.z, r.nextGaussian() * 0.18, r.nextDouble() * 0.15, r.nextGaussian() * 0.18);
        }
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            drawCharge(pass, v, m, f);
            return;
        }
        switch (f.part()) {
            case 0 -> drawDart(pass, v, m, f);
            case 1 -> drawBurst(pass, v, m, f, 5, 0.55, 0.5);
            case 2 -> drawShell(pass, v, m, f);
            case 3 -> drawShatter(pass, v, m, f);
            case 4 -> drawBurst(pass, v, m, f, 6, 0.45, 0.65);
            default -> {}
        }
    }

    private void drawCharge(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.owner == null) return;
        Vec3 hand = QuickDraw.hand(f, f.owner);
        // The 0.25 offset means the charge starts partly grown instead of from nothing. grow then
        // scales the alpha, the spindle height and the spindle width.
        double grow = smooth(f.age / 3.0 + 0.25);
        double alpha = f.presence * grow;
        if (alpha <= 0.01) return;
        Vec3 up = new Vec3(0.0, 0.1 + 0.12 * grow, 0.0);
        // In first person only the pass-13 glow is drawn, and the spindles are left out.
        if (QuickDraw.firstPerson(f.owner)) {
            if (pass == 13)
                ArtsGeometry.glow(v, m, f.rotation, hand, 0.25, MIST_BLUE, 0.35 * alpha);
            return;
        }
        if (pass == 1) {
            spindle(v, m, hand.subtract(up), hand.add(up), 0.05 * grow, 0.5, 5, f.now * 0.2, ICE, 0.7 * alpha);
        } else if (pass == 20) {
            // The inner core spans 0.6 of the outer spindle's height at half its width.
            spindle(v, m, hand.subtract(up.scale(0.6)), hand.add(up.scale(0.6)), 0.025 * grow, 0.5, 5, f.now * 0.2, CORE, 0.6 * alpha);
        } else if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, hand, 0.3, MIST_BLUE, 0.4 * alpha);
        }
    }

    private void drawDart(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 vel = f.e.vector();
        // A near-zero velocity is skipped, because it cannot be normalised into a direction.
        if (vel.lengthSqr() < 1.0e-6) return;
        Vec3 dir = vel.normalize();
        Vec3 head = f.flight();
        double alpha = f.presence * nearFade(head, 1.2, 2.5);
        if (alpha <= 0.01) return;
        // For tier 2 and above, size is 1.75. The tail then sits 1.4 behind the head and the tip
        // 0.2625 ahead of it. Lower tiers use 1.3.
        double size = f.e.tier() >= 2 ? 1.75 : 1.3;
        Vec3 tail = head.subtract(dir.scale(0.8 * size));
        Vec3 tip = head.add(dir.scale(0.15 * size));
        switch (pass) {
            case 1 -> spindle(v, m, tail, tip, 0.1 * size, 0.3, 6, f.now * 0.35, ICE, 0.8 * alpha);
            case 13 -> {
                ArtsGeometry.glow(v, m, f.rotation, head, 0.5 * size, MIST_BLUE, 0.65 * alpha);
                for (int i = 0; i < 4; i++) {
                    // Four trail puffs are born at staggered ages of about (i + hash) * 1.3. Each
                    // lives 6 age units, fading linearly, and is skipped before birth or after
                    // death.
                    double born = (i + hash(f.seed(), 10 + i)) * 1.3;
                    double since = f.age - born;
                    if (since < 0.0 || since > 6.0) continue;
                    // A puff is placed back along the velocity by its age, jittered by up to 0.125
                    // per axis. It sinks 0.02 per age unit.
                    Vec3 at = head.subtract(vel.scale(since)).add(
                            (hash(f.seed(), 20 + i) - 0.5) * 0.25,
                            (hash(f.seed(), 30 + i) - 0.5) * 0.25 - since * 0.02,
                            (hash(f.seed(), 40 + i) - 0.5) * 0.25);
                    ArtsGeometry.glow(v, m, f.rotation, at, 0.12, CORE, 0.7 * alpha * (1.0 - since / 6.0));
                }
            }
            case 14 -> {
                // The ribbon length grows with age and speed and is capped at 3.6. For example,
                // speed 1 at age 2 gives (2 + 1) * 1 * 0.7 = 2.1. Anything under 0.2 is not drawn.
                double back = Math.min(3.6, (f.age + 1.0) * vel.length() * 0.7);
                if (back < 0.2) return;
                Vec3 side = ArtsGeometry.perpendicular(dir);
                ArrayList<Vec3> pts = new ArrayList<>(10);
                for (int i = 0; i <= 9; i++) {
                    double t = i / 9.0;
                    // The sideways wave is scaled by t, so it is zero at the dart's tail and
                    // strongest at the far end.
                    double wave = Math.sin(t * 5.0 + f.now * 0.4 + hash(f.seed(), 3) * 6.0) * 0.04 * t;
                    pts.add(tail.subtract(dir.scale(back * t)).add(side.scale(wave)));
                }
                // Width and alpha both fall linearly to zero at the ribbon's end.
                ArtsGeometry.ribbon(v, m, pts, t -> 0.09 * size * (1.0 - t), t -> 0.7 * alpha * (1.0 - t),
                        RIME, -f.now * 0.2, 1.0);
            }
            // The core spindle is pulled in from both ends so it stays inside the ICE spindle.
            case 20 -> spindle(v, m, tail.add(dir.scale(0.15)), tip.subtract(dir.scale(0.05)),
                    0.045 * size, 0.3, 6, f.now * 0.35, CORE, 0.75 * alpha);
            default -> {}
        }
    }

    private void drawBurst(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, int shards, double reach, double patch) {
        // k is age over duration, with the divisor held at no less than 1. The burst ends once age
        // reaches the duration.
        double k = f.age / Math.max(1, f.e.duration());
        if (k >= 1.0) return;
        Vec3 at = f.origin;
        // Shards fly back against the travel vector. When that vector is near zero, they fly
        // straight up instead.
        Vec3 back = f.e.vector().lengthSqr() < 1.0e-6 ? new Vec3(0.0, 1.0, 0.0) : f.e.vector().normalize().scale(-1.0);
        switch (pass) {
            case 0 -> {
                Vec3 world = f.world(at);
                double g = ground(world.x, world.y + 0.3, world.z);
                // The frost patch is drawn only when the ground found below lies within 1.2 of the
                // burst height.
                if (Math.abs(g - world.y) < 1.2)
                    groundDisc(v, m, f.camera, new Vec3(world.x, g + 0.02, world.z),
                            patch * (0.6 + 0.4 * easeOut(Math.min(1.0, f.age / 4.0))),
                            hash(f.seed(), 2) * Math.PI * 2.0, RIME, 0.55 * (1.0 - smooth(k)));
            }
            case 1 -> {
                for (int i = 0; i < shards; i++) {
                    // Stepping the seed by 17 gives each shard its own hash values.
                    int s = f.seed() + 17 * i;
                    Vec3 d = back.add(hash(s, 1) - 0.5, hash(s, 2) * 0.9 - 0.2, hash(s, 3) - 0.5).normalize();
                    double speed = reach * (0.6 + 0.6 * hash(s, 4));
                    // Motion is capped at age 10. After that the shard holds still, having dropped
                    // 0.02 * 100 = 2, while it fades.
                    double t = Math.min(f.age, 10.0);
                    Vec3 p = at.add(d.scale(speed * easeOut(t / 10.0) * 1.6)).add(0.0, -0.02 * t * t, 0.0);
                    double len = 0.1 + 0.12 * hash(s, 5);
                    // Each shard starts fading after age 5 plus up to 6 more, depending on its
                    // hash, over 8 units.
                    double fade = 1.0 - smooth((f.age - 5.0 - 6.0 * hash(s, 6)) / 8.0);
                    Vec3 axis = ArtsGeometry.rotate(d, ArtsGeometry.perpendicular(d), f.age * (0.3 + hash(s, 7) * 0.4));
                    spindle(v, m, p.subtract(axis.scale(len)), p.add(axis.scale(len)), 0.035, 0.5, 4, 0.0, ICE, 0.85 * fade);
                }
            }
            // The glow alpha falls with the square of the remaining fraction, so at age 3 it is
            // 0.55 * 0.25.
            case 13 -> ArtsGeometry.glow(v, m, f.rotation, at, 0.6, MIST_BLUE, 0.55 * Math.pow(1.0 - Math.clamp(f.age / 6.0, 0.0, 1.0), 2.0));
            default -> {}
        }
    }

    private void drawShell(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Without a target, the shell is drawn only while ending, at the origin.
        if (f.target == null && !f.ending) return;
        double h = f.e.vector().y > 0.1 ? f.e.vector().y : f.targetHeight;
        // For example, radius 1 gives 0.6, while radius 0.5 is held at the 0.35 floor.
        double r = Math.max(0.35, f.e.radius() * 0.6);
        Vec3 feet = f.target != null ? f.body : f.origin;
        double grow = smooth(f.age / 4.0);
        // The shell drops to 0.18 alpha in the owner's own view, and fades out over endProgress.
        double alpha = (f.ending ? 1.0 - smooth(f.endProgress) : 1.0) * (f.ownView() ? 0.18 : 1.0);
        if (alpha <= 0.01) return;
        if (pass == 0) {
            Vec3 world = f.world(feet);
            groundDisc(v, m, f.camera,
                    new Vec3(world.x, ground(world.x, world.y + 0.3, world.z) + 0.02, world.z),
                    r + 0.7, hash(f.seed(), 1) * 6.28, RIME, 0.6 * alpha * grow);
            return;
        }
        int n = 11;
        for (int i = 0; i < n; i++) {
            int s = f.seed() + 29 * i;
            double a = (i + hash(s, 1) * 0.7) * Math.PI * 2.0 / n;
            // The first three spikes lie at ground level on a ring 1.5r wide and are 0.8 as long.
            // The other eight are spread up the height h on a 0.85r ring.
            double y = i < 3 ? 0.05 : h * (0.15 + 0.8 * hash(s, 2));
            Vec3 root = feet.add(Math.cos(a) * r * (i < 3 ? 1.5 : 0.85), y, Math.sin(a) * r * (i < 3 ? 1.5 : 0.85));
            Vec3 out = new Vec3(Math.cos(a), 0.55 + hash(s, 3) * 0.9, Math.sin(a)).normalize();
            double len = (0.35 + 0.45 * hash(s, 4)) * (i < 3 ? 0.8 : 1.0) * grow;
            // While ending, each spike drifts outward, falls with t squared and tilts, each at its
            // own hashed rate.
            if (f.ending) {
                double t = f.endAge * (0.8 + 0.5 * hash(s, 5));
                root = root.add(out.scale(0.08 * t)).add(0.0, -0.012 * t * t, 0.0);
                out = ArtsGeometry.rotate(out, ArtsGeometry.perpendicular(out), t * 0.15 * (hash(s, 6) - 0.5));
            }
            Vec3 tip = root.add(out.scale(len));
            if (pass == 1)
                spindle(v, m, root.subtract(out.scale(len * 0.25)), tip, 0.13 * Math.max(0.4, grow), 0.35, 5,
                        hash(s, 7) * 3.0, ICE, 0.78 * alpha);
            else if (pass == 20)
                spindle(v, m, root, tip.subtract(out.scale(len * 0.2)), 0.05 * Math.max(0.4, grow), 0.35, 5,
                        hash(s, 7) * 3.0, DEEP, 0.45 * alpha);
        }
    }

    private void drawShatter(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double k = f.age / Math.max(1, f.e.duration());
        if (k >= 1.0) return;
        // When the vector's y is 0.1 or less, the height falls back to 1.8.
        double h = f.e.vector().y > 0.1 ? f.e.vector().y : 1.8;
        Vec3 feet = f.target != null ? f.body : f.origin;
        Vec3 center = feet.add(0.0, h * 0.5, 0.0);
        switch (pass) {
            case 0 -> {
                Vec3 world = f.world(feet);
                double spread = f.e.radius() * easeOut(Math.min(1.0, f.age / 10.0));
                groundDisc(v, m, f.camera,
                        new Vec3(world.x, ground(world.x, world.y + 0.3, world.z) + 0.03, world.z),
                        Math.max(0.5, spread), hash(f.seed(), 1) * 6.28, MIST_BLUE, 0.45 * (1.0 - smooth(k)));
            }
            case 1, 20 -> {
                for (int i = 0; i < 20; i++) {
                    int s = f.seed() + 31 * i;
                    double a = hash(s, 1) * Math.PI * 2.0;
                    Vec3 d = new Vec3(Math.cos(a), 0.2 + hash(s, 2) * 0.9, Math.sin(a)).normalize();
                    double speed = 0.45 + 0.4 * hash(s, 3);
                    // Shard travel is speed * t * (1 - t / 60), with t capped at 24. At the cap
                    // that is speed * 14.4, less a drop of 0.02 * 576 = 11.52.
                    double t = Math.min(f.age, 24.0);
                    Vec3 p = center.add((hash(s, 4) - 0.5) * 0.6, (hash(s, 5) - 0.5) * h * 0.7,
                                    (hash(s, 6) - 0.5) * 0.6)
                            .add(d.scale(speed * t * (1.0 - t / 60.0))).add(0.0, -0.02 * t * t, 0.0);
                    Vec3 world = f.world(p);
                    // The ground is found in world space and then shifted by camera.y into p's
                    // frame. Shards below it are clamped onto it.
                    double floor = ground(world.x, world.y + 0.5, world.z) + 0.05 - f.camera.y;
                    if (p.y < floor) p = new Vec3(p.x, floor, p.z);
                    double len = 0.25 + 0.3 * hash(s, 7);
                    double fade = 1.0 - smooth((f.age - 12.0 - 10.0 * hash(s, 8)) / 8.0);
                    // A landed shard lies flat along the horizontal part of its direction. That
                    // part is never zero, since it comes from cos(a) and sin(a).
                    Vec3 axis = p.y <= floor + 0.001
                            ? new Vec3(d.x, 0.0, d.z).normalize()
                            : ArtsGeometry.rotate(d, ArtsGeometry.perpendicular(d), t * (0.25 + 0.35 * hash(s, 9)));
                    if (pass == 1)
                        spindle(v, m, p.subtract(axis.scale(len)), p.add(axis.scale(len)), 0.11, 0.45, 5, 0.0, ICE, 0.9 * fade);
                    else
                        spindle(v, m, p.subtract(axis.scale(len * 0.6)), p.add(axis.scale(len * 0.6)), 0.045, 0.45, 5, 0.0, CORE, 0.7 * fade);
                }
                // The ring radius eases out to 0.6 of the effect radius by age 6.
                double ringR = f.e.radius() * 0.6 * easeOut(Math.min(1.0, f.age / 6.0));
                // rise is sin over 0 to π. The ground spikes therefore grow from zero, peak at age
                // 11, and are back to zero at age 22 and after.
                double rise = Math.sin(Math.clamp(f.age / 22.0, 0.0, 1.0) * Math.PI);
                Vec3 world = f.world(feet);
                for (int i = 0; i < 9; i++) {
                    int s = f.seed() + 53 * i;
                    double a = (i + hash(s, 1) * 0.8) * Math.PI * 2.0 / 9.0;
                    double rr = ringR * (0.8 + 0.4 * hash(s, 2));
                    double x = world.x + Math.cos(a) * rr;
                    double z = world.z + Math.sin(a) * rr;
                    Vec3 base = new Vec3(x - f.camera.x, ground(x, world.y + 0.5, z) - f.camera.y, z - f.camera.z);
                    Vec3 up = new Vec3(Math.cos(a) * 0.35, 1.0, Math.sin(a) * 0.35).normalize()
                            .scale((0.4 + 0.5 * hash(s, 3)) * rise);
                    // Spikes too short to see, such as near age 0 or 22, are skipped.
                    if (up.lengthSqr() < 1.0e-4) continue;
                    if (pass == 1)
                        spindle(v, m, base.subtract(up.scale(0.2)), base.add(up), 0.12, 0.3, 5, hash(s, 4) * 3.0, ICE, 0.85);
                    else
                        spindle(v, m, base, base.add(up.scale(0.8)), 0.05, 0.3, 5, hash(s, 4) * 3.0, DEEP, 0.5);
                }
            }
            case 13 -> {
                // The flash falls with the square of the remaining fraction over 7 age units. At
                // age 3.5 it is 0.25.
                double flash = Math.pow(1.0 - Math.clamp(f.age / 7.0, 0.0, 1.0), 2.0);
                ArtsGeometry.glow(v, m, f.rotation, center, 1.8 + h * 0.5, CORE, 0.9 * flash);
                ArtsGeometry.glow(v, m, f.rotation, center, 3.2, MIST_BLUE, 0.35 * flash);
            }
            default -> {}
        }
    }
}
