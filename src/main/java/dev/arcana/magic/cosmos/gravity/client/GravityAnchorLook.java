package dev.arcana.magic.cosmos.gravity.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsClient;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;

/** The Gravity Anchor cast's look, registered with {@link ArtsClient}.
 *
 *  <ul>
 *    <li><b>Charge</b> — the {@link ArtsCharge} effect, plus {@link #aim}'s
 *        shrinking ground rings at the aimed point.</li>
 *    <li><b>Place</b> — an expanding ground ring, a flash at the core and a
 *        burst of sparks.</li>
 *    <li><b>Grow</b> — the ground ring widening to the new radius.</li>
 *    <li><b>Collapse</b> — the field's rings shrinking inward, then a flash
 *        and sparks flying out from the core.</li>
 *  </ul> */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class GravityAnchorLook implements ArtsLook {
    private static final int RING = 0x8f7bff;
    private static final int PALE = 0xdcd4ff;
    private static final int WHITE = 0xf2eeff;
    private static final int VIOLET = 0xa58bff;
    private static final int DEEP = 0x1c1440;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the main thread, after the parallel setup phase.
        event.enqueueWork(() -> ArtsClient.look(976, new GravityAnchorLook()));
    }

    @Override
    public int passes(ArtsFrame f) {
        // Pass 14 is always requested: it carries the aiming rings while charging and the ground
        // rings after that.
        if (f.charging()) return ArtsCharge.PASSES | ArtsGeometry.mask(14);
        return ArtsGeometry.mask(14, 13);
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            // Pass 14 belongs to the aiming rings, and every other requested pass goes to
            // ArtsCharge.
            if (pass == 14) aim(v, m, f);
            else ArtsCharge.draw(pass, v, m, f, RING, DEEP);
            return;
        }
        // Part 0 is placing, 1 is growing and 2 is collapsing. Any other part draws nothing.
        switch (f.part()) {
            case 0 -> place(pass, v, m, f);
            case 1 -> grow(pass, v, m, f);
            case 2 -> collapse(pass, v, m, f);
            default -> { }
        }
    }

    /** Two shrinking ground rings at the aimed point while charging. */
    private static void aim(VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Only the first aimed point is used. Nothing is drawn without one, or once presence has
        // faded to almost nothing.
        if (f.e.points().isEmpty() || f.presence <= 0.004) return;
        Vec3 at = f.e.points().get(0).subtract(f.camera);
        // As g goes from 0 to 1, the outer ring shrinks from 2.4 to 0.4 and the inner one from 1.6
        // to 0.3. The two lifts differ, so the rings never share a plane.
        double g = ArtsGeometry.smooth(f.age / 40.0);
        ArtsGeometry.ring(v, m, at.add(0, 0.05, 0), UP, 0.4 + 2.0 * (1 - g), 0.07, 36,
            RING, 0.8 * f.presence, f.now * 0.03, 2.0);
        ArtsGeometry.ring(v, m, at.add(0, 0.06, 0), UP, 0.3 + 1.3 * (1 - g), 0.05, 30,
            PALE, 0.6 * f.presence, -f.now * 0.04, 2.0);
    }

    /** A ring around the origin draped over the terrain height. */
    private static void groundRing(VertexConsumer v, Matrix4f m, ArtsFrame f,
                                   double radius, double width, int rgb, double alpha) {
        // Rings that are almost invisible or almost zero in size are skipped.
        if (alpha <= 0.004 || radius <= 0.1) return;
        Vec3 world = f.world(f.origin);
        // There are four points per block of radius, kept between 32 and 240. A radius of 20 gives
        // 80 points and a radius of 5 gives 32.
        int steps = (int) Math.clamp(radius * 4, 32, 240);
        // There are steps + 1 points because the last angle is 2π, which closes the loop onto the
        // first point.
        java.util.ArrayList<Vec3> line = new java.util.ArrayList<>(steps + 1);
        for (int s = 0; s <= steps; s++) {
            double a = Math.PI * 2 * s / steps;
            double x = world.x + Math.cos(a) * radius;
            double z = world.z + Math.sin(a) * radius;
            // The terrain is sampled from 1.5 above the origin. The ring floats 0.08 above it so
            // it doesn't clip into the ground, and it is made camera-relative.
            line.add(new Vec3(x, ArtsGeometry.ground(x, world.y + 1.5, z) + 0.08, z).subtract(f.camera));
        }
        ArtsGeometry.ribbon(v, m, line, u -> width, u -> alpha, rgb, f.now * 0.05, 12.0);
    }

    /** Placement: expanding ground rings, a flash at the core and a burst of sparks. */
    private static void place(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Negative ages are treated as the start of the effect.
        double t = Math.max(0, f.age);
        // The vector's y component is the field's radius here.
        double side = f.e.vector().y;
        double p = f.presence;
        Vec3 core = f.origin.add(0, 0.95, 0);
        int seed = f.seed();

        if (pass == 14) {
            // Two ground rings expanding out to the field's radius.
            double k = ArtsGeometry.easeOut(t / 18.0);
            // The width narrows from 0.45 to 0.1 as the ring expands. The fade-out starts at tick
            // 14 and lasts 16 ticks.
            groundRing(v, m, f, side * k, 0.35 * (1 - k) + 0.1, PALE, 0.9 * p * (1 - ArtsGeometry.smooth((t - 14) / 16.0)));
            // The second ring starts 4 ticks later and stops at 0.8 of the radius. The k2 > 0
            // check skips it before then.
            double k2 = ArtsGeometry.easeOut((t - 4) / 20.0);
            if (k2 > 0) groundRing(v, m, f, side * k2 * 0.8, 0.2, RING,
                0.6 * p * (1 - ArtsGeometry.smooth((t - 12) / 18.0)));
            return;
        }

        // A fading flash at the core.
        double mote = Math.max(0, 1.0 - t / 8.0);
        ArtsGeometry.glow(v, m, f.rotation, core, 1.0 + 2.5 * mote, WHITE, 0.85 * mote * p);
        ArtsGeometry.glow(v, m, f.rotation, core, 3.0 * mote, VIOLET, 0.4 * mote * p);
        // Sparks thrown outward from the origin.
        for (int i = 0; i < 26; i++) {
            // Each spark reads hashes at i, i+30, i+60, i+90 and i+120. With 26 sparks these
            // ranges never overlap. Delay is 0 to 4 ticks and life is 18 to 28 ticks.
            double delay = ArtsGeometry.hash(seed, i) * 4.0;
            double life = 18.0 + 10.0 * ArtsGeometry.hash(seed, i + 30);
            double s = t - delay;
            if (s < 0 || s > life) continue;
            double around = ArtsGeometry.hash(seed, i + 60) * Math.PI * 2;
            double out = 0.15 + 0.2 * ArtsGeometry.hash(seed, i + 90);
            double x = Math.cos(around) * out * s;
            double z = Math.sin(around) * out * s;
            double y = 0.25 * s - 0.02 * s * s; // up, then falling back
            // The height peaks at about 0.78 at s = 6.25 and returns to 0 at s = 12.5. It is
            // floored at -0.4, so after the -0.3 drop a spark rests no lower than 0.7 below the
            // origin.
            ArtsGeometry.glow(v, m, f.rotation, f.origin.add(x, Math.max(-0.4, y) - 0.3, z), 0.09 + 0.06 * ArtsGeometry.hash(seed, i + 120),
                i % 3 == 0 ? WHITE : PALE, 0.8 * p * (1 - s / life));
        }
    }

    /** The ground ring widening from the old radius to the new one. */
    private static void grow(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double t = Math.max(0, f.age);
        // For growth, x is the old radius and y is the new one.
        double from = f.e.vector().x;
        double to = f.e.vector().y;
        double p = f.presence;
        Vec3 core = f.origin.add(0, 0.95, 0);
        if (pass == 14) {
            double k = ArtsGeometry.easeOut(t / 22.0);
            groundRing(v, m, f, from + (to - from) * k, 0.3, PALE,
                0.9 * p * (1 - ArtsGeometry.smooth((t - 16) / 12.0)));
            return;
        }
        // The flash peaks at tick 3 and is gone by tick 11. It is already at 0.625 at tick 0.
        double mote = Math.max(0, 1.0 - Math.abs(t - 3) / 8.0);
        ArtsGeometry.glow(v, m, f.rotation, core, 1.2 + 2.0 * mote, VIOLET, 0.6 * mote * p);
    }

    /** Collapse: the field's rings shrinking inward, then a flash and sparks
     *  flying out from the core. */
    private static void collapse(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double t = Math.max(0, f.age);
        double radius = f.e.vector().x;
        double p = f.presence;
        Vec3 core = f.origin.add(0, 0.95, 0);
        int seed = f.seed();
        // The field shrinks over 18 ticks, with r going from the full radius to 0.
        double arrive = ArtsGeometry.smooth(t / 18.0);
        double r = radius * (1.0 - arrive);

        if (pass == 14) {
            // Horizontal rings of the shrinking sphere, plus its ground ring.
            if (r > 0.2) {
                for (int i = 0; i < 5; i++) {
                    // The heights are 0.8r, 0.4r, 0, -0.4r and -0.8r. The chord sqrt(r² − h²) puts
                    // each ring on the sphere, so at h = 0.8r the ring's radius is 0.6r.
                    double h = r * (0.8 - 0.4 * i);
                    double across = Math.sqrt(Math.max(0, r * r - h * h));
                    ArtsGeometry.ring(v, m, f.origin.add(0, h, 0), UP, across, 0.08, 64,
                        RING, 0.55 * p * (1 - arrive * 0.5), f.now * 0.02 + i, 6.0);
                }
                groundRing(v, m, f, r, 0.18, PALE, 0.7 * p);
            }
            return;
        }

        // The core glow, flaring as the field finishes collapsing.
        double pulse = Math.max(0, 1.0 - Math.abs(t - 18) / 6.0);
        ArtsGeometry.glow(v, m, f.rotation, core, 0.6 * (1 - arrive) + 2.4 * pulse, WHITE,
            (0.6 * (1 - arrive) + 0.9 * pulse) * p);
        // Sparks flying outward from the core after the collapse.
        for (int i = 0; i < 16; i++) {
            // Each spark starts between tick 17 and tick 20 and lasts 10 to 16 ticks. Values of
            // fall at or outside 0 and 1 mean the spark is not in flight.
            double fall = ArtsGeometry.smooth((t - 17 - ArtsGeometry.hash(seed, i + 40) * 3) / (10 + 6 * ArtsGeometry.hash(seed, i + 50)));
            if (fall <= 0 || fall >= 1) continue;
            Vec3 d = new Vec3(
                ArtsGeometry.hash(seed, i) - 0.5,
                ArtsGeometry.hash(seed, i + 12) - 0.2,
                ArtsGeometry.hash(seed, i + 24) - 0.5).normalize();
            // At the end of flight a spark is 1 to 3.5 blocks from the core.
            double dist = (1.0 + 2.5 * ArtsGeometry.hash(seed, i + 70)) * fall;
            ArtsGeometry.glow(v, m, f.rotation, core.add(d.scale(dist)),
                0.07 + 0.04 * ArtsGeometry.hash(seed, i + 36), i % 2 == 0 ? WHITE : PALE,
                p * (1 - fall));
        }
    }
}
