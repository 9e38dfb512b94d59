/*
 * Draws the Purity effect for one frame, for both the charge-up and the release. While the frame
 * is charging, both passes and draw hand off to ArtsCharge with this class's colours. After that,
 * only part 1 draws, on passes 14, 0 and 13. Pass 14 draws the descending rings and the ground
 * ripple, pass 0 the taint motes, and pass 13 the body flash and rising sparks. Every element is
 * timed from the frame age t and placed with ArtsGeometry.hash over the frame seed, so the same
 * cast replays the same layout on every frame.
 */
package dev.arcana.magic.arts.client.purity;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The look of Purity: two warm rings sweep down the target and a pale ripple spreads at its feet,
 * dark motes of taint drift off, and bright sparks rise through a fading flash.
 */
public final class PurityLook implements ArtsLook {

    private static final int LIGHT = 0xFFF4D6;
    private static final int GOLD  = 0xFFD98A;
    private static final int SPARK = 0xFFFBEE;
    private static final int TAINT = 0x2A1430;
    private static final int DEEP  = 0x3A2A14;

    private static final Vec3 UP = new Vec3(0, 1, 0);

    @Override
    public int passes(ArtsFrame f) {
        // The charge-up uses the pass set that ArtsCharge.draw expects, so draw must route
        // charging frames to ArtsCharge too.
        if (f.charging()) return ArtsCharge.PASSES;
        return f.part() == 1 ? ArtsGeometry.mask(0, 14, 13) : 0;
    }

    @Override
    public void draw(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        if (f.charging()) {
            ArtsCharge.draw(pass, vc, pose, f, LIGHT, DEEP);
            return;
        }
        // Parts other than 1 are given no passes, and this early return keeps them blank even if
        // draw is called for them.
        if (f.part() != 1) return;

        // A negative age is clamped to 0, so no timing formula below sees time before the cast.
        final double t    = Math.max(0, f.age);
        // On the caster's own view, every element is drawn at a quarter of its strength, then
        // scaled by the frame's presence.
        final double fade = (f.ownView() ? 0.25 : 1.0) * f.presence;
        // The effect is anchored at the target's body when there is a target, and at the cast
        // origin otherwise.
        final Vec3 feet   = f.target != null ? f.body : f.origin;
        final double h    = f.targetHeight;
        // The ring radius clears the target's half-width by 0.38; a target 0.6 wide gives r =
        // 0.68.
        final double r    = f.targetWidth * 0.5 + 0.38;
        final int seed    = f.seed();

        if (pass == 14) {
            // Two warm rings sweep down the body, then a pale ripple spreads out at the feet.
            for (int ring = 0; ring < 2; ring++) {
                // The second ring runs the same 14-tick descent 3 ticks behind the first.
                final double tt   = t - ring * 3;
                final double rise = ArtsGeometry.easeOut(tt / 14.0);
                final double fade1 = ArtsGeometry.smooth(tt / 2.0)
                        * (1.0 - ArtsGeometry.smooth((tt - 11.0) / 6.0));
                // Rings that have not started yet, or that have faded out, are skipped before any
                // geometry is built.
                if (tt < 0 || fade1 <= 0) continue;
                // At rise 0 the ring sits 0.3 above the target's height, and at rise 1 it sits
                // 0.05 above the feet; for h = 1.8 it moves from 2.1 down to 0.05.
                final double y  = h + 0.3 - (h + 0.25) * rise;
                // The inner ring is 12% narrower, and both radii breathe by 0.06 out of phase with
                // each other.
                final double rr = r * (1.0 - ring * 0.12)
                        + 0.06 * Math.sin(f.now * 0.3 + ring * 2);
                ArtsGeometry.ring(vc, pose, feet.add(0, y, 0), UP, rr,
                        ring == 0 ? 0.10 : 0.06, 36,
                        ring == 0 ? LIGHT : GOLD,
                        (ring == 0 ? 0.85 : 0.55) * fade1 * fade,
                        f.now * 0.02 * (ring == 0 ? 1 : -1), 3.0);
            }
            // The ground ripple runs from t = 13 to t = 27, roughly as the rings reach the feet.
            // Over that span it widens by up to 1.1, thins from 0.10 to 0.02, and fades
            // quadratically.
            final double flash = (t - 13) / 14.0;
            if (flash > 0 && flash < 1) {
                ArtsGeometry.ring(vc, pose, feet.add(0, 0.06, 0), UP,
                        r + 1.1 * ArtsGeometry.easeOut(flash),
                        0.08 * (1.0 - flash) + 0.02, 40, LIGHT,
                        0.6 * (1.0 - flash) * (1.0 - flash) * fade, 0, 4.0);
            }

        } else if (pass == 0) {
            // Dark motes of taint drift up and outward, each with a hash-stable start and life.
            final int motes = 6 + 3 * Math.max(1, f.e.mastery());
            for (int i = 0; i < motes; i++) {
                // Each mote's start time comes from its own hashes, so motes appear across roughly
                // the first 16 ticks instead of all at once.
                final double born = 14.0 * (1.0 - ArtsGeometry.hash(seed, i))
                                  + 2.0  * ArtsGeometry.hash(seed, i + 40);
                final double life = 10.0 + 6.0 * ArtsGeometry.hash(seed, i + 80);
                final double a = (t - born) / life;
                // Here a is the mote's progress through its 10–16 tick life; motes outside that
                // window are skipped.
                if (a <= 0 || a >= 1) continue;
                // The angle starts at a hashed direction and drifts by up to ±1 radian over the
                // mote's life.
                final double ang = ArtsGeometry.hash(seed, i + 120) * Math.PI * 2
                                 + a * (ArtsGeometry.hash(seed, i + 160) - 0.5) * 2.0;
                final double rad = r * 0.6 + (0.5 + 0.9 * ArtsGeometry.hash(seed, i + 200)) * ArtsGeometry.easeOut(a);
                final Vec3 p = feet.add(
                        Math.cos(ang) * rad,
                        h * ArtsGeometry.hash(seed, i) + 0.6 * a * (0.5 + ArtsGeometry.hash(seed, i + 240)),
                        Math.sin(ang) * rad);
                // Visibility rises from 0, peaks at mid-life, and falls back to 0, so motes never
                // pop in or out.
                final double vis = Math.sin(a * Math.PI);
                ArtsGeometry.glow(vc, pose, f.rotation, p,
                        (0.10 + 0.06 * ArtsGeometry.hash(seed, i + 280)) * (1.0 - 0.7 * a),
                        TAINT, 0.75 * vis * fade);
            }

        } else if (pass == 13) {
            // A soft flash at the body that swells as it fades.
            final double halo = 1.0 - ArtsGeometry.smooth(t / 8.0);
            if (halo > 0) ArtsGeometry.glow(vc, pose, f.rotation, feet.add(0, h * 0.6, 0),
                    0.7 + 0.5 * (1.0 - halo), LIGHT, 0.45 * halo * fade);
            // Sparks rising up through the target.
            for (int i = 0; i < 12; i++) {
                final double born = 12.0 * ArtsGeometry.hash(seed, i + 320);
                final double life = 12.0 + 6.0 * ArtsGeometry.hash(seed, i + 360);
                // Sparks start 3 ticks after the cast plus a hashed delay of up to 12 ticks, and
                // each lives 12–18 ticks.
                final double a = (t - 3.0 - born) / life;
                if (a <= 0 || a >= 1) continue;
                final double ang = ArtsGeometry.hash(seed, i + 400) * Math.PI * 2;
                final double rad = r * (0.5 + 0.5 * ArtsGeometry.hash(seed, i + 440));
                // Each spark climbs 1.8 over its life from a hashed height, with a small sideways
                // wobble.
                final Vec3 p = feet.add(Math.cos(ang) * rad + 0.2 * Math.sin(a * 5 + i),
                        h * ArtsGeometry.hash(seed, i + 480) + 1.8 * a,
                        Math.sin(ang) * rad + 0.2 * Math.cos(a * 4 + i));
                ArtsGeometry.glow(vc, pose, f.rotation, p, 0.05 + 0.03 * ArtsGeometry.hash(seed, i + 520),
                        i % 3 == 0 ? GOLD : SPARK, 0.9 * Math.sin(a * Math.PI) * fade);
            }
        }
    }
}
