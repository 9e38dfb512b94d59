/*
 * Draws one wild-shape shot part as several twisting ribbon tubes. The part number selects two
 * things: whether the part is a burst or a trail, and which palette and shape kind it uses. The
 * part's kind also decides how many draw passes it gets. Each pass builds a spine of points for
 * every ribbon, either around the origin or behind the flight head, and hands it to
 * ArtsGeometry.tube. Bloom passes are the ones numbered 13 and up, and they use thinner, lighter
 * ribbons.
 */
package dev.arcana.magic.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws the wild-shape shot as twisting ribbon tubes. Burst parts spread outward in place and fade over the effect's
 * duration; the other parts trail behind the flight head. Each kind of part has its own ribbon colors.
 */
final class WildShapeShotLook implements ArtsLook {

    /** Parts drawn as a burst around the origin instead of a trail behind the flight head. */
    private static boolean burst(int part) {
        // Parts 3, 4, 5 and 7 are bursts; parts 0, 1, 2 and 6 trail.
        return part == 7 || part >= 3 && part <= 5;
    }

    /** Maps a part to its palette and shape kind. */
    private static int kind(int part) {
        // Parts 0 to 2 keep their number, parts 3 to 5 map to 0 to 2, and parts 6 and up map to 3,
        // so burst and trail parts share a kind.
        return part >= 6 ? 3 : part >= 3 ? part - 3 : part;
    }

    @Override
    public int passes(ArtsFrame shot) {
        // Parts 1 and 4 (kind 1) get a different pass mask from all other parts.
        return shot.part() == 1 || shot.part() == 4
                ? ArtsGeometry.mask(3, 18)
                : ArtsGeometry.mask(2, 14);
    }

    @Override
    public void draw(int pass, VertexConsumer surface, Matrix4f pose, ArtsFrame shot) {
        final boolean bloom = pass >= 13;
        final boolean burstBeat = burst(shot.part());
        final int kind = kind(shot.part());
        final int base = kind == 0 ? 0x8BE6C8
                : kind == 1 ? 0xFF921F
                : kind == 2 ? 0xBA62ED
                : bloom ? 0x8E5BFF : 0x261238;
        // Bloom passes pull 35% toward white, except kind 3, which already has its own bloom
        // color.
        final int tint = bloom && kind != 3 ? ArtsGeometry.mix(base, 0xFFFFFF, 0.35D) : base;
        final double presence = shot.presence * (bloom ? 0.80D : 0.72D);
        final Vec3 reach = burstBeat ? shot.origin : shot.flight();
        Vec3 forward = shot.e.vector().normalize();
        // A near-zero effect vector has no usable direction for building the side and lift axes,
        // so straight up is used instead.
        if (forward.lengthSqr() < 1.0E-2D) {
            forward = new Vec3(0, 1, 0);
        }
        final Vec3 side = ArtsGeometry.perpendicular(forward);
        final Vec3 lift = forward.cross(side);
        // While ending, ribbons shrink down to a quarter of their size as endProgress completes.
        final double shrink = shot.ending ? 1.0D - 0.75D * ArtsGeometry.smooth(shot.endProgress) : 1.0D;
        final double vanish = burstBeat ? Math.clamp(shot.age / shot.e.duration(), 0.0D, 1.0D) : 0.0D;
        double glow = presence;
        if (burstBeat) {
            // Burst glow rises from 0 and falls back to 0 at the end of the duration. It peaks
            // where vanish^0.55 = 0.5, which is vanish ≈ 0.28.
            glow *= Math.sin(Math.PI * Math.pow(vanish, 0.55D));
        }
        final int ribbons = kind == 0 ? 3 : 7;
        for (int s = 0; s < ribbons; s++) {
            // Phase and speed come from the seed, so each ribbon keeps the same twist from frame
            // to frame.
            final double phase = ArtsGeometry.hash(shot.seed(), s * 17) * Math.PI * 2.0D;
            final double swell = kind == 0 ? 4.5D
                    : (1.7D + ArtsGeometry.hash(shot.seed(), s + 7) * 1.8D) * shrink;
            final ArrayList<Vec3> spine = new ArrayList<>();
            for (int i = 0; i <= 14; i++) {
                final double r = i / 14.0D;
                final double turn = phase + r * 6.0D
                        + shot.age * (0.08D + ArtsGeometry.hash(shot.seed(), s + 29) * 0.11D);
                // A burst flare is 0 at both ends and widens to 2.75 at the middle as vanish
                // reaches 1. A trail flare is widest at the tail (r = 0) and narrowest at the head
                // (r = 1).
                final double flare = burstBeat
                        ? (0.15D + vanish * 2.6D) * Math.sin(Math.PI * r)
                        : 0.05D + (kind == 0 ? 0.04D : 0.22D) * (1.0D - r);
                // The point at r = 1 sits on reach, and the point at r = 0 lies swell blocks back
                // along forward (30% of that for bursts). The slightly different lift frequency
                // (1.09) keeps the orbit from being a plain circle.
                spine.add(reach.subtract(forward.scale((1.0D - r) * swell
                                * (burstBeat ? 0.3D : 1.0D)))
                        .add(side.scale(Math.cos(turn) * flare))
                        .add(lift.scale(Math.sin(turn * 1.09D) * flare)));
            }
            // This copy exists because glow is reassigned and so cannot be captured by the lambda.
            final double blend = glow;
            final double cut = (kind == 0 ? 0.055D : 0.15D) * (bloom ? 0.6D : 1.0D)
                    * shrink * (burstBeat ? 1.0D - vanish : 1.0D);
            // Both radius and opacity follow sin(πr), so every tube tapers to nothing at both
            // ends.
            ArtsGeometry.tube(surface, pose, spine, 7,
                    r -> cut * Math.sin(Math.PI * r),
                    r -> blend * Math.sin(Math.PI * r), tint,
                    -shot.age * 0.04D + phase, 1.8D);
        }
    }
}
