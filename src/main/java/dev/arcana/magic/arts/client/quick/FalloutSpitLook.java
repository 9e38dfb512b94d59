/*
 * Draws the Fallout Spit effect, which has four parts. Parts 0 and 3 are flying globs drawn by the
 * same method at radius 0.30 and 0.16. Part 1 is the splash, and part 2 is the ground puddle,
 * which spreads and then dries. passes chooses each part's set of render passes, and draw routes
 * the frame by part. The splash and puddle time themselves from the frame age, and the puddle also
 * reads the frame's ending progress. While charging, only a hand glow on pass 23 is drawn.
 */
package dev.arcana.magic.arts.client.quick;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The look of Fallout Spit: a wobbling ooze glob that sheds dripping specks as it flies, a splash
 * of droplets with a short flash, and a puddle that spreads, bubbles and dries out.
 */
public final class FalloutSpitLook implements ArtsLook {

    static final int OOZE      = 0x8FD13A;
    static final int OOZE_DEEP = 0x4E8A1C;
    static final int GLOW_C    = 0xC8FF5A;
    static final int STAIN     = 0x2E3A14;

    @Override
    public int passes(ArtsFrame f) {
        // While charging, only the hand glow is drawn, so only pass 23 is requested.
        if (f.charging()) return ArtsGeometry.mask(23);
        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(0, 13);
            case 1 -> ArtsGeometry.mask(12, 13);
            case 2 -> ArtsGeometry.mask(0, 12, 23, 13);
            case 3 -> ArtsGeometry.mask(0, 13);
            default -> 0;
        };
    }

    @Override
    public void draw(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        if (f.charging()) {
            // Without an owner there is no hand to place the glow at, so a charging frame draws
            // nothing.
            if (f.owner != null && pass == 23) {
                ArtsGeometry.glow(vc, pose, f.rotation, QuickDraw.hand(f, f.owner),
                        QuickDraw.firstPerson(f.owner) ? 0.16 : 0.26, GLOW_C, 0.50 * f.presence);
            }
            return;
        }
        switch (f.part()) {
            case 0 -> drawGlob(pass, vc, pose, f, 0.30);
            case 3 -> drawGlob(pass, vc, pose, f, 0.16);
            case 1 -> drawSplash(pass, vc, pose, f);
            case 2 -> drawPuddle(pass, vc, pose, f);
            default -> { }
        }
    }

    // ---- the flying globule ---------------------------------------------

    private void drawGlob(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f, double r) {
        final Vec3 hd = f.flight();
        // The glob's strength is the frame presence scaled by QuickDraw.nearFade at its position.
        // Anything at or below 0.01 is not drawn.
        final double a = f.presence * QuickDraw.nearFade(hd, 1.5, 2.5);
        if (a <= 0.01) return;
        // The radius pulses by ±12%, and the seed-hashed phase keeps casts from pulsing in step.
        final double wob = 1.0 + 0.12 * Math.sin(f.age * 0.9 + ArtsGeometry.hash(f.seed(), 1) * 6.0);

        switch (pass) {
            case 0 -> {
                // The body: a dark shell, and a larger translucent one turning over it like a skin.
                ArtsGeometry.shell(vc, pose, hd, r * wob, 6, 10, OOZE_DEEP, 0.85 * a,
                        f.now * 0.02, 1.0, f.now * 0.03, 1.0, 0, Math.PI, (th, ph) -> 1.0);
                // The outer shell is 1.25 times the size at 0.35 strength, with its own time
                // factors, so the two layers do not move together.
                ArtsGeometry.shell(vc, pose, hd, r * wob * 1.25, 6, 10, OOZE, 0.35 * a,
                        -f.now * 0.015, 1.0, f.now * 0.02, 1.0, 0, Math.PI, (th, ph) -> 1.0);
            }
            case 13 -> {
                ArtsGeometry.glow(vc, pose, f.rotation, hd, r * 1.4, GLOW_C, 0.75 * a);
                ArtsGeometry.glow(vc, pose, f.rotation, hd, r * 2.8, OOZE, 0.25 * a);
                // Dripping specks falling behind along the wake.
                Vec3 vel = f.e.vector();
                for (int k = 0; k < 4; k++) {
                    // Speck k is born at (k + hash) × 2.2 ticks, so speck 0 appears in 0–2.2 and
                    // speck 3 in 6.6–8.8. Each speck lives for 8 ticks and is never reborn.
                    double birth = (k + ArtsGeometry.hash(f.seed(), 10 + k)) * 2.2;
                    double t = f.age - birth;
                    if (t < 0 || t > 8) continue;
                    // A speck trails back along the velocity by 0.9 per tick and sinks as 0.03 t²;
                    // at t = 4 it has dropped 0.48.
                    Vec3 dp = hd.subtract(vel.scale(t * 0.9))
                               .add(0, -0.03 * t * t, 0);
                    ArtsGeometry.glow(vc, pose, f.rotation, dp, r * 0.45, OOZE, 0.7 * a * (1 - t / 8.0));
                }
            }
            default -> { }
        }
    }

    // ---- the splash -----------------------------------------------------

    private void drawSplash(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        // Progress is age over duration, with the duration raised to at least 1. The splash stops
        // drawing once progress reaches 1.
        double total = f.age / Math.max(1, f.e.duration());
        if (total >= 1.0) return;
        final Vec3 at = f.origin;

        if (pass == 12) {
            for (int k = 0; k < 9; k++) {
                int s = f.seed() + k * 17;
                double ang = ArtsGeometry.hash(s, 1) * Math.PI * 2;
                double rad = 0.08 + 0.12 * ArtsGeometry.hash(s, 2);
                double up  = 0.12 + 0.14 * ArtsGeometry.hash(s, 3);
                double t = f.age; // straight throw outward, with a gravity drop
                // Each droplet flies outward linearly and follows a parabola upward. With up = 0.2
                // it peaks at age 4, at a height of 0.4.
                Vec3 p = at.add(Math.cos(ang) * rad * t, up * t - 0.025 * t * t, Math.sin(ang) * rad * t);
                // Each droplet starts fading after 8 plus up to 6 hashed ticks, and takes 6 ticks
                // to fade.
                double life = 1.0 - ArtsGeometry.smooth(
                        (f.age - 8.0 - 6.0 * ArtsGeometry.hash(s, 4)) / 6.0);
                if (life <= 0.01) continue;
                ArtsGeometry.shell(vc, pose, p, 0.06 + 0.05 * ArtsGeometry.hash(s, 5), 4, 6,
                        OOZE, 0.8 * life, 0, 1, 0, 1, 0, Math.PI, (th, ph) -> 1.0);
            }
        } else if (pass == 13) {
            // The flash fades quadratically to zero at age 6.
            ArtsGeometry.glow(vc, pose, f.rotation, at, 1.2, GLOW_C,
                    0.7 * Math.pow(1.0 - Math.clamp(f.age / 6.0, 0, 1), 2));
        }
    }

    // ---- the puddle -----------------------------------------------------

    private void drawPuddle(int pass, VertexConsumer vc, Matrix4f pose, ArtsFrame f) {
        final double grow = ArtsGeometry.easeOut(Math.min(1.0, f.age / 6.0));
        // Drying only starts when the frame is ending, following its end progress.
        final double dry  = f.ending ? ArtsGeometry.smooth(f.endProgress) : 0.0;
        // The puddle grows over 6 ticks and shrinks to 55% of its size when fully dry.
        final double R    = f.e.radius() * grow * (1.0 - 0.45 * dry);
        // This skips the puddle when it is too small to see, including right at age 0.
        if (R <= 0.05) return;

        // The ground height is taken in world space at 0.03 above the ground. groundDisc is given
        // f.camera as well, while glow and shell use points with the camera subtracted.
        Vec3 world = f.world(f.origin);
        double gy = ArtsGeometry.ground(world.x, world.y + 0.4, world.z) + 0.03;
        Vec3 c = new Vec3(world.x, gy, world.z);
        // A seed-hashed base angle turns each puddle differently.
        double base = ArtsGeometry.hash(f.seed(), 1) * Math.PI * 2;

        switch (pass) {
            case 0 -> {
                // The stain is 15% wider than the puddle. It fades only to 0.22 at full dryness,
                // so a mark is left behind.
                ArtsGeometry.groundDisc(vc, pose, f.camera, c, R * 1.15, base, STAIN,
                        0.55 * (1.0 - 0.6 * dry * dry));
            }
            case 12 -> {
                // The puddle's colour moves toward the stain colour as it dries, and its strength
                // falls to zero.
                ArtsGeometry.groundDisc(vc, pose, f.camera, c.add(0, 0.01, 0), R,
                        base + f.now * 0.002, ArtsGeometry.mix(OOZE, STAIN, dry),
                        0.7 * (1.0 - dry));
            }
            case 13 -> {
                ArtsGeometry.glow(vc, pose, f.rotation, c.add(0, 0.2, 0).subtract(f.camera),
                        R * 1.6, GLOW_C, 0.16 * (1.0 - dry));
            }
            case 23 -> {
                // A fully dry puddle has no bubbles.
                if (dry >= 1.0) return;
                // Bubbles swelling and collapsing, moved to a new hash-placed spot each round.
                for (int k = 0; k < 7; k++) {
                    int s = f.seed() + k * 23;
                    double life = 14.0 + 10.0 * ArtsGeometry.hash(s, 1);
                    // The hashed offset puts each bubble at its own point in its 14–24 tick cycle.
                    // With life 20 and a hash of 0.5, age 30 gives tt = 2.
                    double tt = (f.age + ArtsGeometry.hash(s, 2) * life) / life;
                    // lvl counts the cycles completed and is mixed into the position hashes, so
                    // each new cycle places the bubble somewhere new.
                    int lvl = (int) Math.floor(tt);
                    double a = tt - lvl;
                    double ang = ArtsGeometry.hash(s + lvl, 3) * Math.PI * 2;
                    // The square root spreads spots evenly over the disc's area instead of
                    // bunching them at the centre.
                    double rad = R * 0.80 * Math.sqrt(ArtsGeometry.hash(s + lvl, 4));
                    // The bubble swells from nothing and collapses back to nothing over each
                    // cycle, up to a hashed 0.05–0.11.
                    double swell = Math.sin(a * Math.PI) * (0.05 + 0.06 * ArtsGeometry.hash(s, 5));
                    Vec3 p = c.add(Math.cos(ang) * rad, 0.02 + swell * 0.5, Math.sin(ang) * rad)
                            .subtract(f.camera);
                    ArtsGeometry.shell(vc, pose, p, swell, 4, 6, GLOW_C, 0.55 * (1.0 - dry),
                            0, 1, 0, 1, 0, Math.PI / 2, (th, ph) -> 1.0);
                }
            }
            default -> { }
        }
    }
}
