package dev.arcana.magic.arts.client.quick;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The shade-fang look, covering three visual parts:
 * <ul>
 *   <li>PROJECTILE (part 0) — a dark spindle with a faint sheen, trailing three curling
 *       smoke strands.</li>
 *   <li>BITE (part 1) — smoke tendrils raking out from the hit point and, for larger radii,
 *       two blood-red slashes that snap open and fade.</li>
 *   <li>SMOKE (part 2) — five curling smoke columns rising from the origin.</li>
 * </ul>
 * While charging, a small smoke curl rises from the caster's hand (third person only).
 */
public final class ShadeFangLook implements ArtsLook {

    /**
     * Colours are 0xRRGGBB values. Alpha is always passed separately.
     */
    static final int FANG = 0x140E1E, SHEEN = 0x6A4A9A, SMOKE_C = 0x1A1622, BLOOD = 0xC0282C;

    @Override
    public int passes(ArtsFrame f) {
        // While charging only pass 0 is requested, and drawCurl ignores the pass id on that basis.
        if (f.charging()) return ArtsGeometry.mask(0); // the smoke curl at the hand
        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(11, 0, 13);
            case 1 -> ArtsGeometry.mask(0, 14);
            // drawSmoke also ignores the pass id. It relies on pass 0 being the only pass
            // requested for part 2.
            case 2 -> ArtsGeometry.mask(0);
            default -> 0;
        };
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            drawCurl(v, m, f);
            return;
        }
        switch (f.part()) {
            case 0 -> drawFang(pass, v, m, f);
            case 1 -> drawBite(pass, v, m, f);
            case 2 -> drawSmoke(v, m, f);
            default -> {
            }
        }
    }

    /** A small smoke curl rising from the caster's hand; not drawn in first person. */
    private void drawCurl(VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The curl is skipped in first person, so it doesn't sit in front of the view.
        if (f.owner == null || QuickDraw.firstPerson(f.owner)) return;
        Vec3 hand = QuickDraw.hand(f, f.owner);
        double a = 0.5 * f.presence;
        ArrayList<Vec3> curl = new ArrayList<>();
        int n = 7;
        for (int i = 0; i <= n; i++) {
            double t = i / (double) n;
            double ang = t * 5.0 + f.now * 0.3;
            // a tight spiral rising above the hand, widening towards the top
            curl.add(hand.add(Math.cos(ang) * 0.06 * t, t * 0.35, Math.sin(ang) * 0.06 * t));
        }
        ArtsGeometry.tube(v, m, curl, 4, t -> 0.03 * (1 - t * 0.5), t -> a * (1 - t), SMOKE_C, 0, 1);
    }

    // ------------------------------------------------------------------ PROJECTILE

    private void drawFang(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        Vec3 vel = f.e.vector();
        if (vel.lengthSqr() < 1e-6) return;
        Vec3 dir = vel.normalize();
        Vec3 head = f.flight();
        double a = f.presence * QuickDraw.nearFade(head, 1.2, 2.0);
        if (a <= 0.01) return;
        switch (pass) {
            case 0 -> { // smoke streaming off the fang
                // The strands never exceed 3.2 behind the head, and never exceed 60% of the
                // distance flown.
                double back = Math.min(3.2, (f.age + 1.0) * vel.length() * 0.6);
                if (back < 0.2) return;
                Vec3 side = ArtsGeometry.perpendicular(dir);
                // side and up form a frame around the path for the spiral offsets.
                Vec3 up = side.cross(dir);
                // three smoke strands spiralling around the path
                for (int strand = 0; strand < 3; strand++) {
                    int seed = f.seed() + 11 * strand;
                    ArrayList<Vec3> curl = new ArrayList<>();
                    int n = 8;
                    for (int i = 0; i <= n; i++) {
                        double t = i / (double) n;
                        // Offsets of 2.1 rad per strand keep the three strands apart around the
                        // path.
                        double ang = t * (3 + 3 * ArtsGeometry.hash(seed, 1)) + f.now * (0.2 + 0.1 * ArtsGeometry.hash(seed, 2)) + strand * 2.1;
                        double rad = 0.05 + 0.18 * t;
                        double sx = Math.cos(ang) * rad, sy = Math.sin(ang) * rad;
                        curl.add(head.subtract(dir.scale(0.6 + back * t)).add(side.scale(sx)).add(up.scale(sy)));
                    }
                    ArtsGeometry.tube(v, m, curl, 4, t -> 0.05 + 0.07 * t, t -> 0.55 * a * (1 - t), SMOKE_C, -f.now * 0.1, 1);
                }
            }
            case 11 -> { // the fang turning
                ArtsGeometry.spindle(v, m, head.subtract(dir.scale(0.75)), head.add(dir.scale(0.2)),
                        0.11, 0.3, 5, f.now * 0.25, FANG, a);
            }
            case 13 -> ArtsGeometry.glow(v, m, f.rotation, head, 0.35, SHEEN, 0.3 * a);
            default -> {
            }
        }
    }

    // ------------------------------------------------------------------ BITE

    /**
     * The bite: six smoke tendrils raking outwards from the hit point, fading over the part's
     * duration; for a radius of at least 0.9, two crossing blood-red slashes facing the camera
     * during the first ticks.
     */
    private void drawBite(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double k = f.age / Math.max(1, f.e.duration());
        if (k >= 1) return;
        Vec3 at = f.origin;
        if (pass == 0) {
            for (int r = 0; r < 6; r++) {
                int seed = f.seed() + 13 * r;
                // a random, mostly upward direction per tendril
                Vec3 dirR = new Vec3(ArtsGeometry.hash(seed, 1) - 0.5, 0.7 * ArtsGeometry.hash(seed, 2) - 0.1, ArtsGeometry.hash(seed, 3) - 0.5).normalize();
                ArrayList<Vec3> rake = new ArrayList<>();
                int segs = 5;
                // each tendril grows out to its own length over the first ticks
                double reach = (0.35 + 0.35 * ArtsGeometry.hash(seed, 4)) * ArtsGeometry.easeOut(Math.min(1, f.age / 6));
                for (int s = 0; s <= segs; s++) {
                    double p = s / (double) segs;
                    rake.add(at.add(dirR.scale(reach * p)).add(0, 0.1 * p * p, 0)); // tip curls upward
                }
                double fade = 1 - ArtsGeometry.smooth(k);
                ArtsGeometry.tube(v, m, rake, 4, t -> 0.05 + 0.09 * t, t -> 0.6 * fade * (1 - t * 0.6), SMOKE_C, 0, 1);
            }
            return;
        }
        // The slashes appear only for radius 0.9 or more, and only during ages 0 to 8. Their alpha
        // reaches 0 at age 8.
        if (pass == 14 && f.e.radius() >= 0.9 && f.age < 8) {
            // two slashes that snap open quickly and fade out
            double a = 1 - ArtsGeometry.smooth(f.age / 8);
            double open = ArtsGeometry.easeOut(Math.min(1, f.age / 2));
            // As in the slit, the origin serves as a direction relative to the view, with a
            // fallback when it lies at the view point.
            Vec3 toEye = at.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : at.normalize();
            Vec3 right = ArtsGeometry.perpendicular(toEye), up = new Vec3(0, 1, 0);
            for (int lip = 0; lip < 2; lip++) {
                // The two lips lean to opposite sides of vertical, so the slashes cross at the hit
                // point. Each is 0.9 long when fully open.
                Vec3 onto = right.scale(lip == 0 ? 1 : -1).add(up).normalize().scale(0.45 * open);
                ArrayList<Vec3> bite = new ArrayList<>();
                int n = 6;
                for (int i = 0; i <= n; i++) {
                    double t = i / (double) n - 0.5;
                    bite.add(at.add(onto.scale(t * 2)).add(ArtsGeometry.perpendicular(onto).scale(Math.sin((t + 0.5) * Math.PI) * 0.08)));
                }
                ArtsGeometry.ribbon(v, m, bite, t -> 0.05 * Math.sin(t * Math.PI), t -> 0.95 * a, BLOOD, 0, 1);
            }
        }
    }

    // ------------------------------------------------------------------ SMOKE

    /**
     * Five curling smoke columns rising from the origin, growing over the first ticks and
     * fading over the rest of the part's duration.
     */
    private void drawSmoke(VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double k = f.age / Math.max(1, f.e.duration());
        if (k >= 1) return;
        Vec3 base = f.origin;
        // The fade starts only at k 0.2. For example, k 0.6 gives smooth(0.5).
        double fade = 1 - ArtsGeometry.smooth((k - 0.2) / 0.8);
        int n = 5;
        for (int i = 0; i < n; i++) {
            int seed = f.seed() + 17 * i;
            ArrayList<Vec3> cane = new ArrayList<>();
            int pts = 8;
            double start = ArtsGeometry.hash(seed, 1) * Math.PI * 2;
            // each column rises to its own height, eased in over the first ticks
            double rise = (1.4 + 0.8 * ArtsGeometry.hash(seed, 2)) * ArtsGeometry.easeOut(Math.min(1, f.age / 10));
            for (int j = 0; j <= pts; j++) {
                double p = j / (double) pts;
                double ang = start + p * (2 + 2 * ArtsGeometry.hash(seed, 3)) + f.age * 0.05;
                double rad = 0.25 + 0.35 * p;
                cane.add(base.add(Math.cos(ang) * rad, p * rise, Math.sin(ang) * rad));
            }
            ArtsGeometry.tube(v, m, cane, 4, t -> 0.1 + 0.12 * t, t -> 0.55 * fade * (1 - t * 0.7), SMOKE_C, -f.now * 0.05, 1);
        }
    }
}
