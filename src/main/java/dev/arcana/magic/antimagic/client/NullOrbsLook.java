/*
 * Renders the Null Orbs art as one of three parts, chosen by the frame's part number: orbs
 * circling a living target (1), a dart line from the origin along the effect's vector (2), or a
 * shot in flight with its wake (3). The renderer asks passes for a bitmask of pass numbers, then
 * calls draw once per pass. Each drawing method emits only the layer that belongs to the current
 * pass, so one orb is spread over passes 0, 11, 13 and 14. Circling and shot share orb, which uses
 * sphere and corner for the solid body.
 */
package dev.arcana.magic.antimagic.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.antimagic.NullOrbs;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** The Null Orbs: dark orbs circling the target's chest, a single dart
 *  line, and the loosed shot with its smoke wake. Each orb is a dark
 *  sphere with a smoke puff, a rim ring facing the eye and, where the
 *  spot is dark enough, a deep glow. */
public final class NullOrbsLook implements ArtsLook {

    /**
     * Packed RGB colours: BODY fills spheres in pass 11, SMOKE feeds puffs and tubes in pass 0,
     * RIM the eye-facing ring in pass 14, and DEEP the glow and dark wake in pass 13.
     */
    private static final int BODY = 0x0D0A0F, SMOKE = 0x17121A,
            RIM = 0x9A1A2C, DEEP = 0x6A1220;
    /**
     * Base orb radius; the dart's head sphere shrinks to 30 percent of it as s approaches 1.
     */
    private static final double SIZE = 0.13;

    /**
     * Parts 1 and 3 need all four layers, while the dart only needs smoke (0) and body (11); any
     * other part requests no passes.
     */
    @Override public int passes(ArtsFrame f) {
        return switch (f.part()) {
            case 1, 3 ->
                ArtsGeometry.mask(0, 11, 14, 13); // circling / shot
            case 2 ->
                ArtsGeometry.mask(0, 11); // dart
            default -> 0;
        };
    }

    @Override public int fade() { return 12; }

    @Override public void draw(int pass, VertexConsumer v,
                               Matrix4f m, ArtsFrame f) {
        // Mirrors passes, so each part only receives the passes it asked for.
        switch (f.part()) {
            case 2 -> dart(pass, v, m, f);
            case 1 -> circling(pass, v, m, f);
            case 3 -> shot(pass, v, m, f);
            default -> { }
        }
    }

    /** How dark the spot is: 1 minus its light brightness, 0 without a level. */
    private static double night(ArtsFrame f, Vec3 at) {
        // Without a client level, night returns 0, so dark is 0 and the deep glow and dark wake
        // are skipped.
        var mc = Minecraft.getInstance();
        if (mc.level == null) return 0;
        // The orb positions are relative to the camera, so the light lookup first maps them back
        // to world coordinates.
        var w = f.world(at);
        return 1.0 - AntiMagicFormClient.brightness(LevelRenderer.getLightColor(
                mc.level, BlockPos.containing(w.x, w.y, w.z)));
    }

    // ==================================================================
    // the ring — the orbs circling the target's chest
    // ==================================================================

    private static void circling(int pass, VertexConsumer v,
                                 Matrix4f m, ArtsFrame f) {
        // Only a living target has a bounding-box height to place the chest on; anything else
        // draws nothing.
        if (!(f.target instanceof LivingEntity body)) return;
        var points = f.e.points();
        double p = f.presence;
        if (p <= 0.01 || points.isEmpty()) return;

        double t = f.age;
        // The ring centre sits at 62 percent of body height, made relative to the camera like
        // every other position here.
        Vec3 chest = body.getPosition(f.partial)
                .add(0, body.getBbHeight() * 0.62, 0).subtract(f.camera);
        double grow = ArtsGeometry.smooth(t / 8);
        // For example, fully grown with presence 0.5, the size is 0.13 × (0.3 + 0.35) = 0.0845.
        double size = SIZE * (grow * (0.3 + 0.7 * p));
        double draw = f.ownView() ? 0.4 : 1.0;
        double dark = night(f, chest);
        int seed = f.seed();

        for (int i = 0; i < points.size(); i++) {
            // An absent orb keeps its index, so the remaining orbs keep their own orbit and seed.
            if (points.get(i).x < 0.5) continue; // this orb is not present
            Vec3 at = chest.add(NullOrbs.orbit(seed, i, t));
            // Offsetting the seed by i × 977 gives each orb its own pulse speed, phase and puff
            // rotation.
            orb(pass, v, m, f, at, size, p * draw, dark, seed + i * 977);

            // the smoke trail along the orb's recent orbit
            if (pass == 0) {
                List<Vec3> trail = new ArrayList<>(7);
                // Seven samples of the orbit, from t − 7.8 (k = 6) up to the current time, oldest
                // first.
                for (int k = 6; k >= 0; k--)
                    trail.add(chest.add(NullOrbs.orbit(seed, i, t - k * 1.3)));
                // faded out close to the camera
                double clear = ArtsGeometry.smooth((at.length() - 0.7) / 1.1);
                if (clear > 0.01)
                    ArtsGeometry.tube(v, m, trail, 4,
                            lt -> size * 0.55 * lt + 0.004,
                            lt -> 0.32 * p * draw * clear * lt * lt, SMOKE,
                            f.now * 0.05 + i, 1);
            }
        }
    }

    /** One orb, drawn piece by piece across the passes. */
    private static void orb(int pass, VertexConsumer v,
                            Matrix4f m, ArtsFrame f, Vec3 at,
                            double r, double p, double dark, int seed) {
        if (r <= 0.005) return;
        // The negated camera-relative position points at the eye; at the camera itself it falls
        // back to up, avoiding normalising a zero vector.
        Vec3 toEye = at.lengthSqr() < 1e-6
                ? new Vec3(0, 1, 0) : at.scale(-1).normalize();
        // faded out close to the camera
        double near = ArtsGeometry.smooth((at.length() - 0.7) / 1.1);
        if (near <= 0.01) return;
        // Since sin spans −1 to 1, level pulses between 0.6 and 1.0, with a speed and phase hashed
        // per seed.
        double level = 0.8 + 0.2 * Math.sin(f.now * (0.09 + 0.05 * ArtsGeometry.hash(seed, 1))
                + ArtsGeometry.hash(seed, 2) * 6.0);

        if (pass == 11) {
            sphere(v, m, at, r, BODY, 0.5 * p * near);
        } else if (pass == 0) {
            AntiMagicLook.puff(v, m, at, r * 1.35, SMOKE, 0.3 * p * near,
                    f.now * 0.03 + ArtsGeometry.hash(seed, 3) * 6);
        } else if (pass == 14) {
            // The rim strengthens with darkness, from 0.55 in full light to 0.85 at full dark,
            // before the pulse and fades.
            ArtsGeometry.ring(v, m, at, toEye, r * 1.03, r * 0.16, 20,
                    RIM, (0.55 + 0.3 * dark) * level * p * near,
                    f.now * 0.04, 2);
        } else if (pass == 13 && dark > 0.3) {
            // the deep glow, only where the spot is dark
            ArtsGeometry.glow(v, m, f.rotation, at, r * 1.6,
                    DEEP, 0.25 * dark * level * p * near);
        }
    }

    /** A latitude/longitude sphere drawn as quads. */
    private static void sphere(VertexConsumer v, Matrix4f m, Vec3 c,
                               double radius, int rgb, double alpha) {
        // A grid of 7 bands by 12 segments, so each sphere is 84 quads of four corners.
        if (alpha <= 0.004 || radius <= 0) return;
        int lat = 7, lon = 12;
        for (int y = 0; y < lat; y++) {
            for (int x = 0; x < lon; x++) {
                // The corners go (x,y), (x,y+1), (x+1,y+1), (x+1,y); at x + 1 = lon the azimuth
                // reaches 2π, closing the seam onto x = 0.
                corner(v, m, c, radius, x, y, lat, lon, rgb, alpha);
                corner(v, m, c, radius, x, y + 1, lat, lon, rgb, alpha);
                corner(v, m, c, radius, x + 1, y + 1, lat, lon, rgb, alpha);
                corner(v, m, c, radius, x + 1, y, lat, lon, rgb, alpha);
            }
        }
    }

    private static void corner(VertexConsumer v, Matrix4f m, Vec3 c,
                               double radius, int x, int y, int lat, int lon,
                               int rgb, double alpha) {
        // polar 0 is the top pole (+y) and π the bottom; the texture coordinates are the grid
        // fractions.
        double polar = Math.PI * y / lat;
        double azimuth = Math.PI * 2 * x / lon;
        Vec3 p = c.add(Math.sin(polar) * Math.cos(azimuth) * radius,
                Math.cos(polar) * radius,
                Math.sin(polar) * Math.sin(azimuth) * radius);
        ArtsGeometry.vertex(v, m, p, (double) x / lon, (double) y / lat, rgb, alpha);
    }

    // ==================================================================
    // the dart — a single line running from origin along the vector
    // ==================================================================

    private static void dart(int pass, VertexConsumer v,
                             Matrix4f m, ArtsFrame f) {
        // s counts the dart's life in units of 6 ticks; nothing is drawn from s = 1.6 on.
        double s = f.age / 6.0;
        if (s >= 1.6) return;
        Vec3 from = f.origin;
        Vec3 to = from.add(f.e.vector());
        double head = ArtsGeometry.easeOut(Math.min(1, s));
        // The tail starts once the head passes 0.5 of the path; after s = 1 the head is held at
        // easeOut(1) while the tail keeps advancing 0.8 per unit of s, e.g. to 0.5 + 0.48 = 0.98
        // at s = 1.6.
        double tail = Math.max(0, head - 0.5) + Math.max(0, s - 1) * 0.8;

        if (pass == 0 && head - tail > 0.01) {
            // the line between tail and head, fading after arrival
            List<Vec3> line = new ArrayList<>(6);
            for (int i = 0; i <= 5; i++)
                line.add(ArtsGeometry.lerp(from, to, tail + (head - tail) * i / 5.0));
            // The line's alpha is multiplied by 1 − (s − 1) / 0.6 after arrival, reaching 0 at s =
            // 1.6.
            ArtsGeometry.tube(v, m, line, 4,
                    lt -> 0.065 * lt + 0.004, lt -> 0.4 * lt * f.presence
                            * (1 - Math.max(0, s - 1) / 0.6), SMOKE,
                    f.now * 0.1, 1);
        } else if (pass == 11 && s < 1) {
            Vec3 at = ArtsGeometry.lerp(from, to, head);
            sphere(v, m, at, SIZE * (1 - 0.7 * s), BODY, 0.75 * f.presence);
        }
    }

    // ==================================================================
    // the shot — one orb in flight with its wake
    // ==================================================================

    private static void shot(int pass, VertexConsumer v,
                             Matrix4f m, ArtsFrame f) {
        Vec3 at = f.flight();
        Vec3 vel = f.e.vector();
        double speed = vel.length();
        // back is the unit vector opposite the flight; a near-zero velocity falls back to straight
        // down.
        Vec3 back = speed < 1e-6 ? new Vec3(0, -1, 0) : vel.scale(-1 / speed);
        double dark = night(f, at);
        double p = f.presence;
        // an ending shot shrinks as it fades
        double draw = f.ending ? 0.3 + 0.7 * p : 1.0;

        // 0.1495 is 1.15 × SIZE; for an ending shot at presence 0.5 it is scaled by 0.65.
        orb(pass, v, m, f, at, 0.1495 * draw, p,
                dark, f.seed());

        // the wake, growing with flight age
        if (pass == 0 || pass == 13) {
            List<Vec3> trail = new ArrayList<>(8);
            // The wake grows 0.25 per tick from 0.25 and caps at 1.6 from age 5.4.
            double length = Math.min(1.6, 0.25 + f.age * 0.25);
            for (int i = 7; i >= 0; i--) {
                double lt = i / 7.0;
                // Eight points from the wake's far end (lt = 1) to the orb (lt = 0), each bobbing
                // vertically by at most 0.03 × lt.
                trail.add(at.add(back.scale(length * lt))
                        .add(0, Math.sin(f.now * 0.3 + lt * 4) * 0.03 * lt, 0));
            }
            // Pass 0 draws the wide smoke wake; pass 13 draws a thin DEEP line only where dark
            // exceeds 0.3.
            if (pass == 0)
                ArtsGeometry.tube(v, m, trail, 4,
                        lt -> 0.091 * lt + 0.004,
                        lt -> 0.4 * p * lt * lt, SMOKE, f.now * 0.08, 1);
            else if (dark > 0.3)
                ArtsGeometry.tube(v, m, trail, 3,
                        lt -> 0.0195 * lt + 0.003,
                        lt -> 0.3 * dark * p * lt, DEEP, f.now * 0.12, 1);
        }
    }
}
