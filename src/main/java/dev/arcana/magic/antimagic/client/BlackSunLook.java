/*
 * Draws the two parts of the black sun effect, choosing layers by frame part and render pass
 * number: part 1 is the orb with its soot, inward streams, iris rings and rim flames, and part 2
 * is the blast where it ends. draw sends each pass to sun or blast, which read the shared
 * ArtsFrame for time, presence, seed and position. Positions are camera-relative, as the
 * frame.camera subtractions show, so the origin is the eye. Every random choice hashes the frame
 * seed with a per-element index, so each element keeps its choices from frame to frame and only
 * changes when its cycle count advances.
 */
package dev.arcana.magic.antimagic.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Look of the black sun: part 1 is the dark orb with its red iris, fed by inward streams; part 2 is the blast where it ends, a dark
 *  swelling globe with soot, fire rings and thrown embers. */
public final class BlackSunLook implements ArtsLook {
    private static final int BLACK = 0x050206;
    private static final int SOOT = 0x170a0e;
    private static final int RED = 0xe0283a;
    private static final int EMBER = 0xff5040;
    private static final int DEEP = 0x5a0610;
    /**
     * Used as the facing direction when a centre sits on the origin and cannot be normalised, and
     * as the normal of the ground fire ring.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    @Override
    public int passes(ArtsFrame frame) {
        // Both parts ask for the same four pass numbers, which are the ones sun and blast branch
        // on; any other part returns 0 and so is given no passes.
        return switch (frame.part()) {
            case 1 ->
                ArtsGeometry.mask(0, 11, 14, 13);
            case 2 ->
                ArtsGeometry.mask(0, 11, 14, 13);
            default -> 0;
        };
    }

    @Override
    public int fade() {
        return 10;
    }

    @Override
    public void draw(int pass, VertexConsumer out, Matrix4f pose, ArtsFrame frame) {
        // Parts other than 1 and 2 draw nothing, matching the 0 returned by passes.
        if (frame.part() == 1)
            sun(pass, out, pose, frame);
        else if (frame.part() == 2)
            blast(pass, out, pose, frame);
    }

    /**
     * The radius is floored at 0.3, and outside phase 0 it is divided by 0.9: a radius of 0.9
     * stays 0.9 in phase 0 and becomes 1.0 otherwise.
     */
    private static double size(ArtsFrame frame) {
        double radius = Math.max(0.3, frame.e.radius());
        return frame.phase() == 0 ? radius : radius / 0.9;
    }

    /** Where the sun is: above the target's body in phase 0, otherwise along its flight. */
    private static Vec3 centre(ArtsFrame frame, double radius) {
        // The offset puts the lowest point of the sphere 0.6 above the target height, e.g. height
        // 1.8 and radius 0.5 put the centre 2.9 above the body; the radius passed in is already
        // ramped.
        if (frame.phase() == 0 && frame.target != null)
            return frame.body.add(0, frame.targetHeight + 0.6 + radius, 0);
        return frame.flight();
    }

    private static void sun(int pass, VertexConsumer out, Matrix4f pose, ArtsFrame frame) {
        int seed = frame.seed();
        double k = frame.presence;
        if (k <= 0.01)
            return;
        // While ending, the scale falls linearly with presence from 1.0 down to 0.25; otherwise it
        // is 0.1 plus 0.9 times smooth(age / 6), so growth runs over about six age units.
        double rampOut = frame.ending ? 0.25 + 0.75 * k : ArtsGeometry.smooth(frame.age / 6.0) * 0.9 + 0.1;
        double r = size(frame) * rampOut;
        Vec3 c = centre(frame, r);
        // In the caster's own view every alpha in this part is multiplied by 0.6.
        double own = frame.ownView() ? 0.6 : 1.0;
        // Points from the centre back to the eye, so the rings and flames lie in a plane facing
        // the viewer.
        Vec3 faceIn = c.lengthSqr() < 1.0e-6 ? UP : c.scale(-1.0).normalize();

        if (pass == 0) {
            // soot shell around the sun and the dark streams spiralling into it
            AntiMagicLook.puff(out, pose, c, r * 1.06, BLACK, 0.9 * k * own, frame.now * 0.02);
            for (int i = 0; i < 7; i++)
                stream(out, pose, frame, c, r, seed, i, k * own, false);
            if (frame.phase() == 0 && frame.target instanceof LivingEntity lots) {
                // a swaying dark strand from each of two body anchors into the sun
                for (int side = 0; side < 2; side++) {
                    // Anchors 0 and 3 from FormAnchors are taken at the partial tick and made
                    // camera-relative like c.
                    Vec3 hand = FormAnchors.at(lots, side == 0 ? 0 : 3, frame.partial).subtract(
                        frame.camera);
                    java.util.ArrayList<Vec3> gut = new java.util.ArrayList<>(8);
                    for (int i = 0; i <= 7; i++) {
                        double t = i / 7.0;
                        // sin(t * PI) is zero at both ends, so each strand stays pinned to its
                        // anchor and the sun and sways most at its middle, up to 0.12.
                        double wobble = Math.sin(t * Math.PI) * 0.12 * Math.sin(frame.now * 0.2 + side * 2 + i);
                        gut.add(ArtsGeometry.lerp(hand, c, t).add(wobble, 0, wobble * 0.7));
                    }
                    // Width grows from 0.03 at the body to 0.08 at the sun; the clamped sine keeps
                    // both ends faint but not zero, about 0.16 of the peak at t = 0.
                    ArtsGeometry.tube(out, pose, gut, 4, t -> 0.03 + 0.05 * t,
                        t -> 0.7 * k * own * Math.sin(Math.PI * Math.clamp(t * 0.9 + 0.05, 0, 1)),
                        BLACK, -frame.now * 0.1, 1.0);
                }
            }
        } else if (pass == 11) {
            // the solid black core
            sphere(out, pose, c, r * 0.94, BLACK, k * own, 0);
        } else if (pass == 14) {
            // rings facing the eye: a breathing red iris, a deep-red band and a faint wide red halo
            double breathe = 0.85 + 0.15 * Math.sin(frame.now * 0.17 + ArtsGeometry.hash(seed, 3) * 6.0);
            ArtsGeometry.ring(out, pose, c, faceIn, r * 1.04, r * 0.10 * breathe, 56, RED, 0.95 * k * own, frame.now * 0.05, 6.0);
            // The deep band spins opposite to the iris and halo.
            ArtsGeometry.ring(out, pose, c, faceIn, r * 1.12, r * 0.06, 56, DEEP, 0.6 * k * own, -frame.now * 0.04, 4.0);
            ArtsGeometry.ring(out, pose, c, faceIn, r * 1.30, r * 0.30, 48, RED, 0.16 * k * own * breathe, frame.now * 0.03, 3.0);
            // flames off the rim: short tapering tongues curving outward, red to ember
            Vec3 u = ArtsGeometry.perpendicular(faceIn);
            // u and v span the plane perpendicular to faceIn, so each tongue's direction is a
            // point on that circle.
            Vec3 v = faceIn.cross(u).normalize();
            int tongues = 14;
            for (int i = 0; i < tongues; i++) {
                // Each tongue cycles with a period of 10 to 18 time units; round counts completed
                // cycles and s is the fraction through the current one, e.g. period 12, offset 0.5
                // and now 30 give round 3 and s 0.
                double per = 10.0 + 8.0 * ArtsGeometry.hash(seed, 40 + i);
                double fl = frame.now / per + ArtsGeometry.hash(seed, 60 + i);
                int round = (int) Math.floor(fl);
                double s = fl - round;
                // rs changes every round, so each new tongue gets a fresh angle, length, curve and
                // colour.
                int rs = seed * 7 + round * 131 + i * 977;
                // Fourteen evenly spaced slots, each jittered by up to 0.8 of a slot, all drifting
                // slowly round.
                double ang = (i + ArtsGeometry.hash(rs, 1) * 0.8) * Math.PI * 2 / tongues + frame.now * 0.01;
                Vec3 along = u.scale(Math.cos(ang)).add(v.scale(Math.sin(ang)));
                Vec3 flap = faceIn.cross(along).normalize();
                // The envelope peaks near s = 0.38 and is zero from s = 1 / 1.3, about 0.77, until
                // the cycle ends, so the tongue is skipped for the rest of each cycle.
                double len = r * (0.25 + 0.45 * ArtsGeometry.hash(rs, 2)) * Math.sin(Math.PI * Math.min(1.0, s * 1.3));
                if (len <= 0.01)
                    continue;
                java.util.ArrayList<Vec3> flame = new java.util.ArrayList<>(6);
                for (int p = 0; p <= 5; p++) {
                    double t = p / 5.0;
                    // The sideways bow along flap grows with t, so the base stays on the rim while
                    // the tip curls.
                    double bow = Math.sin(t * 2.6 + ArtsGeometry.hash(rs, 3) * 6.0) * 0.25 * t * len;
                    flame.add(c.add(along.scale(r * 1.03 + len * t)).add(flap.scale(bow)));
                }
                // Width tapers from 0.07r + 0.01 to 0.01 and alpha falls to zero at the tip.
                ArtsGeometry.ribbon(out, pose, flame, t -> r * 0.07 * (1 - t) + 0.01, t -> 0.85 * k * own * (1 - t),
                    ArtsGeometry.mix(RED, EMBER, ArtsGeometry.hash(rs, 4)), -frame.now * 0.10 + i, 1.0);
            }
        } else if (pass == 13) {
            // Same seeds and time as the pass 0 streams, so the ember glows land on the heads of
            // those dark wisps.
            for (int i = 0; i < 7; i++)
                stream(out, pose, frame, c, r, seed, i, k * own, true);
        }
    }

    /** A quad globe. {@code thin} fades the parts that face the camera: 1 = hollow middle with an opaque rim, 0 = even all over.
     *  Quads close to the camera are faded as well. */
    private static void sphere(VertexConsumer out, Matrix4f pose, Vec3 c, double r, int rgb, double k, double thin) {
        if (k <= 0.004 || r <= 0)
            return;
        // A 14 by 24 latitude-longitude grid; each cell emits its four corners in order as one
        // quad.
        int lat = 14, lon = 24;
        for (int la = 0; la < lat; la++)
            for (int lo = 0; lo < lon; lo++) {
                sphereVertex(out, pose, c, r, lo, la, lat, lon, rgb, k, thin);
                sphereVertex(out, pose, c, r, lo, la + 1, lat, lon, rgb, k, thin);
                sphereVertex(out, pose, c, r, lo + 1, la + 1, lat, lon, rgb, k, thin);
                sphereVertex(out, pose, c, r, lo + 1, la, lat, lon, rgb, k, thin);
            }
    }

    private static void sphereVertex(
        VertexConsumer out,
        Matrix4f pose,
        Vec3 c,
        double r,
        int lo,
        int la,
        int lat,
        int lon,
        int rgb,
        double k,
        double thin) {
        // phi runs from 0 at the top pole to PI at the bottom, so la = 0 gives y = 1 on the unit
        // normal.
        double phi = Math.PI * la / lat, theta = 2 * Math.PI * lo / lon;
        Vec3 normal =
            new Vec3(Math.sin(phi) * Math.cos(theta), Math.cos(phi), Math.sin(phi) * Math.sin(theta));
        Vec3 p = c.add(normal.scale(r));
        // With camera-relative positions, len is the vertex's distance from the eye.
        double len = p.length();
        // how squarely the surface faces the camera: 1 head-on, 0 edge-on at the limb
        double toYou = len < 1.0e-6 ? 1.0 : Math.abs(normal.dot(p.scale(1.0 / len)));
        // fade quads that come close to the camera
        double faceYou = Math.clamp(len / (1.2 + r * 0.25), 0.05, 1.0);
        // With thin 0.85, a head-on quad keeps 0.15 of its alpha while edge-on quads keep it all,
        // giving the hollow look; thin 0 ignores the angle.
        ArtsGeometry.vertex(out, pose, p, lo / (double) lon, la / (double) lat, rgb, k * (1.0 - thin * Math.pow(toYou, 0.7)) * faceYou);
    }

    /** A dark wisp drawn INTO the sun along an inward spiral; {@code light} draws only an ember glow at its head instead. */
    private static void stream(
        VertexConsumer out,
        Matrix4f pose,
        ArtsFrame frame,
        Vec3 c,
        double r,
        int seed,
        int i,
        double k,
        boolean light) {
        // Same round-and-fraction cycling as the flame tongues, with periods of 16 to 30 time
        // units and a new random layout each round.
        double per = 16.0 + 14.0 * ArtsGeometry.hash(seed, 100 + i);
        double fl = frame.now / per + ArtsGeometry.hash(seed, 120 + i);
        int round = (int) Math.floor(fl);
        double s = fl - round;
        int rs = seed * 11 + round * 337 + i * 1597;
        Vec3 dir = AntiMagicLook.direction(rs, 1);
        Vec3 u = ArtsGeometry.perpendicular(dir);
        Vec3 v = dir.cross(u).normalize();
        double baseAng = ArtsGeometry.hash(rs, 2) * 6.28;
        // Random sense of turn, with 2.2 to 3.7 radians of twist over the full path.
        double spin = (ArtsGeometry.hash(rs, 3) < 0.5 ? -1 : 1) * (2.2 + 1.5 * ArtsGeometry.hash(rs, 4));
        java.util.ArrayList<Vec3> path = new java.util.ArrayList<>(10);
        // u1 is the head's progress; the tail trails by 0.35 of the path and is clamped at its
        // start.
        double u1 = ArtsGeometry.easeIn(s),
            u0 = Math.max(0, u1 - 0.35);
        for (int j = 0; j <= 9; j++) {
            double t = u0 + (u1 - u0) * j / 9.0;
            // Radius shrinks from 3r to r while the axial offset shrinks from 0.4r to 0, so at t =
            // 1 the head reaches the sun's surface.
            double rad = r * (3.0 - 2.0 * t);
            double ang = baseAng + spin * t;
            path.add(c.add(u.scale(Math.cos(ang) * rad)).add(v.scale(Math.sin(ang) * rad)).add(dir.scale((1.0 - t) * r * 0.4)));
        }
        // Zero at both ends of each cycle, so the jump to a new layout when round advances is not
        // seen.
        double env = Math.sin(Math.PI * s) * k;
        if (light)
            ArtsGeometry.glow(out, pose, frame.rotation, path.get(path.size() - 1), 0.05 + 0.04 * ArtsGeometry.hash(rs, 5), EMBER, 0.8 * env);
        else
            ArtsGeometry.tube(
                out,
                pose,
                path,
                4,
                t -> (0.02 + 0.05 * t) * Math.min(1.0, r),
                t -> 0.75 * env * Math.sin(Math.PI * Math.clamp(t, 0, 1)),
                BLACK,
                frame.now * 0.05,
                1.0);
    }

    private static void blast(int pass, VertexConsumer out, Matrix4f pose, ArtsFrame frame) {
        int seed = frame.seed();
        double t = frame.age, reach = Math.max(1.0, frame.e.radius());
        Vec3 c = frame.origin;
        // bloom eases the swell over about 14 age units; linger starts dropping once age passes 10
        // and fades over the next 20.
        double bloom = ArtsGeometry.easeOut(t / 14.0),
            linger = 1.0 - ArtsGeometry.smooth((t - 10.0) / 20.0);
        double k = linger * frame.presence;
        if (k <= 0.01)
            return;
        // Radius runs from 0.15 reach to the full reach as bloom goes from 0 to 1.
        double rad = reach * (0.15 + 0.85 * bloom);
        Vec3 faceIn = c.lengthSqr() < 1e-6 ? UP : c.scale(-1).normalize();
        if (pass == 11) {
            // a dark, mostly hollow globe swelling out with the blast
            sphere(out, pose, c, rad, BLACK, 0.9 * k * (1.0 - 0.55 * bloom), 0.85);
        } else if (pass == 0) {
            // soot cloud at the centre
            AntiMagicLook.puff(out, pose, c, rad * 0.96, BLACK, 0.6 * k * (1.0 - 0.7 * bloom), frame.now * 0.03);
            // soot puffs rolling outward and upward from the ground
            Vec3 ground = frame.world(c);
            // The ground height is looked up in world coordinates and turned back into
            // camera-relative y.
            double floor =
                ArtsGeometry.ground(ground.x, ground.y, ground.z) - frame.camera.y + 0.1;
            for (int i = 0; i < 12; i++) {
                double ang = (i + ArtsGeometry.hash(seed, 200 + i) * 0.8) * Math.PI * 2 / 12;
                // Each puff starts up to 2 age units late and lives 26; outside that span it is
                // skipped.
                double ph = (t - 2.0 * ArtsGeometry.hash(seed, 220 + i)) / 26.0;
                if (ph <= 0 || ph >= 1)
                    continue;
                double rise = reach * (0.3 + 0.9 * ArtsGeometry.easeOut(ph));
                Vec3 at = new Vec3(
                    c.x + Math.cos(ang) * rise,
                    floor + 0.3 + 0.8 * ArtsGeometry.easeOut(ph),
                    c.z + Math.sin(ang) * rise);
                // Alpha follows the puff's own sine envelope and presence, not linger.
                AntiMagicLook.puff(
                    out,
                    pose,
                    at,
                    0.3 + 0.6 * ArtsGeometry.easeOut(ph),
                    SOOT,
                    0.6 * Math.sin(Math.PI * ph) * frame.presence,
                    ArtsGeometry.hash(seed, 240 + i) * 6.0);
            }
        } else if (pass == 14) {
            // a red ring around the blast facing the eye, and a widening fire ring on the ground
            ArtsGeometry.ring(
                out,
                pose,
                c,
                faceIn,
                rad * 1.02,
                0.12 + 0.15 * (1 - bloom),
                64,
                RED,
                0.9 * k,
                frame.now * 0.07,
                7.0);
            Vec3 ground = frame.world(c);
            double floor =
                ArtsGeometry.ground(ground.x, ground.y, ground.z) - frame.camera.y + 0.05;
            // The ground ring widens from 0.2 to 1.3 reach while its band thins to 0.05.
            ArtsGeometry.ring(
                out,
                pose,
                new Vec3(c.x, floor, c.z),
                UP,
                reach * (0.2 + 1.1 * bloom),
                0.2 * (1 - bloom) + 0.05,
                64,
                RED,
                0.8 * k,
                -frame.now * 0.05,
                6.0);
        } else if (pass == 13) {
            // a bright flash that fades fast, then thrown embers that fall and go out
            if (t < 5)
                ArtsGeometry.glow(out, pose, frame.rotation, c, reach * (0.25 + 0.2 * t / 5), EMBER, 0.7 * (1 - t / 5) * frame.presence);
            // Embers live 15 to 30 age units, since life lies between 0.5 and 1.
            for (int i = 0; i < 26; i++) {
                double life = 0.5 + 0.5 * ArtsGeometry.hash(seed, 400 + i);
                double ph = t / 30.0 / life;
                if (ph >= 1)
                    continue;
                Vec3 dir = AntiMagicLook.direction(seed, 420 + i);
                double hop = reach * (0.8 + 0.9 * ArtsGeometry.hash(seed, 440 + i));
                // easeOut throws each ember outward while the squared term drops it by up to 1.2
                // at the end of its life.
                Vec3 pos = c.add(dir.scale(hop * ArtsGeometry.easeOut(ph))).add(0, -1.2 * ph * ph, 0);
                // Alpha rises fast and fades out: at ph = 0.25 it is 0.9 times 1 times 0.75, about
                // 0.68 of presence, and it is zero at ph 0 and 1.
                ArtsGeometry.glow(
                    out,
                    pose,
                    frame.rotation,
                    pos,
                    0.07 + 0.06 * ArtsGeometry.hash(seed, 460 + i),
                    EMBER,
                    0.9 * Math.sin(Math.PI * Math.sqrt(ph)) * (1 - ph) * frame.presence);
            }
        }
    }
}
