/*
 * Draws the Concord effect for each render pass. Two 24-bit colours come from the effect's vector.
 * Part 60 draws nothing, part 30 draws a burst of curved rays with a centre glow, and every other
 * part hands pass 2 to ConcordAura.
 */
package dev.arcana.magic.arts.client.newspells;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Geometry for the Concord spell. */
final class ConcordLook {
    static void draw(int pass, VertexConsumer b, Matrix4f m, ArtsFrame f) {
        // An ending frame with a source takes its colours from the source vector. x and y are
        // scaled by 65536 and masked to 24 bits, and a result of 0 selects the fixed fallback
        // colour.
        Vec3 a = f.ending && f.source != null ? f.source.vector() : f.e.vector();
        int first = (int) Math.round(a.x * 65536) & 0xffffff;
        int second = (int) Math.round(a.y * 65536) & 0xffffff;
        if (first == 0) first = 0xffc86c;
        if (second == 0) second = 0x74d7ff;
        if (f.part() == 60) return;
        if (f.part() == 30) impact(pass, b, m, f, first, second);
        else body(pass, b, m, f, first, second);
    }

    /** Hands the body's second pass to the aura renderer. */
    private static void body(int pass, VertexConsumer b, Matrix4f m, ArtsFrame f, int first, int second) {
        if (pass == 2) ConcordAura.frame(f, first, second);
    }

    private static void impact(int pass, VertexConsumer b, Matrix4f m, ArtsFrame f, int first, int second) {
        if (pass == 1) return;
        // t is the clamped fraction of the effect's life. show follows sin(t·π), peaking at full
        // presence at t=0.5, while r eases out toward the full radius.
        double t = Math.clamp(f.age / f.e.duration(), 0, 1), show = f.presence * Math.sin(t * Math.PI);
        double r = f.e.radius() * ArtsGeometry.easeOut(t);
        if (pass == 13) {
            // Pass 13 draws only a centre glow, whose size .9·(1-t) shrinks as the effect ages.
            ArtsGeometry.glow(b, m, f.rotation, f.origin, .9 * (1 - t), 0xfff2d0, show * .2);
            return;
        }
        // The nine rays step their azimuth by a fixed angle plus hash jitter. Each curve starts
        // 0.5 along its ray, bows upward by .5·(1-t) at 55% of the way, and ends at r·(.7+.5h).
        for (int i = 0; i < 9; i++) {
            double h = ArtsGeometry.hash(f.seed(), i + 31), az = i * 2.399963 + h;
            Vec3 ray = new Vec3(Math.cos(az), .15 + h * .65, Math.sin(az)).normalize();
            Vec3 tip = f.origin.add(ray.scale(r * (.7 + h * .5)));
            List<Vec3> path = ArtsGeometry.curve(List.of(f.origin.add(ray.scale(.5)),
                ArtsGeometry.lerp(f.origin, tip, .55).add(0, .5 * (1 - t), 0), tip), 20);
            // Pass 2 draws wide lines and other passes draw thin ones, both thinning to nothing as
            // t reaches 1. The colours alternate by ray index.
            SpellArt.line(b, m, path, (pass == 2 ? .14 : .035) * (1 - t), i % 2 == 0 ? first : second,
                show * .8, -t * 2);
        }
    }

    private ConcordLook() {}
}
