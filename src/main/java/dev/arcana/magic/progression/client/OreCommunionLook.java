package dev.arcana.magic.progression.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Ore Communion - motes drift from the touched point to the target's chest, each trailing a ribbon whose colour
 * shifts from the ore's tint toward violet, then a small pale glow settles on the chest.
 *
 * <p>Travel eases in and lands. The crawl runs its trail seven points deep. The ore tint rides the effect's
 * three-channel vector.
 */
public final class OreCommunionLook implements ArtsLook {

    /** The glow that settles on the target's chest at the close. */
    private static final int PALE = 0xE8D2FF;

    /** The colour the motes and trails shift toward as the read runs. */
    private static final int VIOLET = 0xB36BFF;

    @Override
    public int passes(final ArtsFrame frame) {
        return ArtsGeometry.mask(14, 13);
    }

    @Override
    public int fade() {
        return 8;
    }

    /** The ore colour, packed from the effect vector with each channel clamped. */
    private static int ore(final ArtsFrame frame) {
        final var c = frame.e.vector();
        final int r = (int) Math.round(Math.clamp(c.x, 0, 1) * 255);
        final int g = (int) Math.round(Math.clamp(c.y, 0, 1) * 255);
        final int b = (int) Math.round(Math.clamp(c.z, 0, 1) * 255);
        // Each channel lands in 0..255, so shifts cannot overlap; for example (1, 0.5, 0) packs as
        // 0xFF8000.
        return r << 16 | g << 8 | b;
    }

    private static int lerp(final int a, final int b, final double t) {
        final int r = (int) Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        final int g = (int) Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        final int blue = (int) Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return r << 16 | g << 8 | blue;
    }

    /**
     * The mote's position - starting scattered around the source, rising in an arc and swaying aside on its way to
     * the chest. Null when its turn has not come or it is past its reach.
     */
    private static Vec3 mote(final int seed, final int i, final double age, final Vec3 from, final Vec3 chest) {
        final int s = seed * 31 + i * 7919;
        final double who = ArtsGeometry.hash(s, 1);
        // Each mote starts between age 2 and 8, staggered by its hash, and travels for 14 to 20
        // ticks; u runs 0 to 1 over that flight, and outside it the mote is not drawn.
        final double u = (age - 2.0 - 6.0 * who) / (14.0 + 6.0 * ArtsGeometry.hash(s, 2));
        if (u < 0 || u > 1) return null;
        final Vec3 start = from.add(
                (ArtsGeometry.hash(s, 3) - 0.5) * 0.7,
                (ArtsGeometry.hash(s, 4) - 0.5) * 0.7,
                (ArtsGeometry.hash(s, 5) - 0.5) * 0.7);
        final Vec3 toward = chest.subtract(start);
        final Vec3 side = toward.cross(new Vec3(0, 1, 0));
        // When the path to the chest is nearly vertical the cross product with up vanishes, so a
        // fixed x axis stands in to avoid normalizing a zero vector.
        final Vec3 ax = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        // a different height of flight for every mote,
        // the sign of the sway drawn per mote so they do not arc together
        final double lift = 0.5 + 0.9 * ArtsGeometry.hash(s, 6);
        final double sway = (ArtsGeometry.hash(s, 7) - 0.5) * 1.2;
        // the lift and sway fall to nothing at both ends, so the mote lands on the chest
        final double k = ArtsGeometry.easeIn(u) * 0.55 + u * 0.45;
        return start
                .add(toward.scale(k))
                .add(0, 4.0 * lift * k * (1 - k), 0)
                .add(ax.scale(sway * Math.sin(Math.PI * k)));
    }

    @Override
    public void draw(final int pass, final VertexConsumer vertices, final Matrix4f pose, final ArtsFrame frame) {
        final double age = Math.max(0.0, frame.age);
        final Vec3 from = frame.origin;
        // Without a target the motes fly upward from the source to a point 1.08 above it.
        final Vec3 feet = frame.target != null ? frame.body : from;
        final Vec3 chest = feet.add(0, (frame.target != null ? frame.targetHeight : 1.8) * 0.6, 0);
        // the whole look fades out once the age passes 22
        final double show = frame.presence * (1.0 - ArtsGeometry.smooth((age - 22.0) / 8.0));
        // Below this alpha nothing would be visible, so all drawing for the frame is skipped.
        if (show <= 0.01) return;
        final int seed = frame.seed();
        final int ore = ore(frame);
        // Radius clamped to 0..1 gives four to eight motes; radius 0.5 gives six.
        final int count = 4 + (int) Math.round(4 * Math.clamp(frame.e.radius(), 0, 1));

        if (pass == 14) {
            for (int i = 0; i < count; i++) {
                // the trail is the mote's recent positions, oldest first
                final var trail = new ArrayList<Vec3>(7);
                // Samples are taken 0.7 ticks apart back to 4.2 ticks ago, oldest first; samples
                // before the mote started or after it landed drop out, so a trail may be short.
                for (int k = 6; k >= 0; k--) {
                    final Vec3 p = mote(seed, i, age - k * 0.7, from, chest);
                    if (p != null) trail.add(p);
                }
                // A ribbon needs at least two points, so a mote just born or already gone draws no
                // trail.
                if (trail.size() < 2) continue;
                final Vec3 head = trail.get(trail.size() - 1);
                final double u = Math.clamp((age - 2.0) / 20.0, 0.0, 1.0);
                // the trail shifts from the ore colour toward violet as the read runs
                final double near = 0.75 * show * ArtsGeometry.smooth((head.length() - 1.0) / 1.2);
                ArtsGeometry.ribbon(vertices, pose, trail,
                        t -> 0.034 * (0.4 + 0.6 * t),
                        t -> near * t,
                        lerp(ore, VIOLET, ArtsGeometry.smooth(u)), -age * 0.06, 1.0);
            }
            return;
        }

        if (pass == 13) {
            // the pop from the source, five sparks in the ore colour
            final double pop = age / 6.0;
            if (pop < 1.0) {
                for (int i = 0; i < 5; i++) {
                    final int s = seed * 17 + i * 3001;
                    final Vec3 p = from.add(
                            (ArtsGeometry.hash(s, 1) - 0.5) * 0.8,
                            (ArtsGeometry.hash(s, 2) - 0.5) * 0.8,
                            (ArtsGeometry.hash(s, 3) - 0.5) * 0.8);
                    ArtsGeometry.glow(vertices, pose, frame.rotation, p, 0.07 * (1 - pop) + 0.02, ore,
                            0.8 * (1 - ArtsGeometry.smooth(pop)) * frame.presence);
                }
            }
            // the motes themselves
            for (int i = 0; i < count; i++) {
                final Vec3 p = mote(seed, i, age, from, chest);
                if (p != null) {
                    // each mote shifts toward violet along with its trail
                    final double u = Math.clamp((age - 2.0) / 20.0, 0.0, 1.0);
                    ArtsGeometry.glow(vertices, pose, frame.rotation, p,
                            0.045 + 0.03 * ArtsGeometry.hash(seed * 31 + i * 7919, 8),
                            lerp(ore, VIOLET, ArtsGeometry.smooth(u)),
                            0.8 * show * ArtsGeometry.smooth((p.length() - 1.0) / 1.2));
                }
            }
            // a pale glow settling on the target's chest, not shown in the viewer's own view
            final double sink = (age - 16.0) / 12.0;
            if (sink > 0 && sink < 1 && !frame.ownView()) {
                ArtsGeometry.glow(vertices, pose, frame.rotation, chest, 0.25, PALE,
                        0.35 * Math.sin(Math.PI * sink) * frame.presence);
            }
        }
    }
}
