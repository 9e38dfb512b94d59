/*
 * Client-side visuals for a spell drawn in phases. While it charges, three seeded bodies orbit the
 * target and a column rises above them; afterwards f.part() picks a comet climbing off the caster
 * (0), a comet falling along the effect's vector onto the origin (1), or the impact with shockwave
 * rings, a scar, ejecta and sparks (2). passes reports which pass numbers draw branches on, and
 * draw hands each pass to the helper for the current phase, which emits geometry through
 * ArtsGeometry in camera-relative space. frame keeps the per-effect state: in part 0 it records
 * the held head position and age in LAST and LAST_AGE for launch to climb from, and in part 2 it
 * shakes the camera once per effect id using SHAKEN. These maps are static and keyed by effect id,
 * so one registered instance serves every effect on the client.
 */
package dev.arcana.magic.realms.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsCharge;
import dev.arcana.magic.arts.client.ArtsClient;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPoses;
import dev.arcana.magic.arts.client.ArtsShake;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;

/**
 * How each phase of Planetfall looks as geometry: the orrery while charging,
 * then the launch (part 0), the fall (part 1) and the landing (part 2).
 */
@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class PlanetfallLook implements ArtsLook {

    /* Palette, as 24-bit RGB. */
    private static final int WHITE   = 0xFFFFFF;
    /** The star. */
    private static final int STAR    = 0xFFF0C8;
    private static final int AZURE   = 0x7FB6FF;
    private static final int VIOLET  = 0xA98CFF;
    private static final int DEEP    = 0x101438;
    /**
     * BODY_BLUE, BODY_VIOLET and CHAR colour the wide, dim layers of passes 2 and 0, while the
     * lighter colours go to the bright passes 14, 22 and 13.
     */
    private static final int BODY_BLUE   = 0x2B4DB8;
    private static final int BODY_VIOLET = 0x4A2C9C;
    private static final int CHAR        = 0x1A1226;
    private static final int EARTH_BLUE  = 0x3F8CFF;
    private static final int EARTH_GREEN = 0x72D89C;
    private static final int MOON    = 0xDEDEEA;
    private static final int GOLD    = 0xFFD27A;

    /**
     * Fall direction used when the effect's vector is shorter than 0.001, since such a vector
     * cannot be normalized.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Last held head position of each comet, in world space, and the age it
     *  was recorded at. */
    private static final Map<UUID, Vec3> LAST = new HashMap<>();
    /**
     * Holds the age of the same frame as the LAST entry, so launch can time the climb from the
     * moment holding stopped; frame writes both entries together and removes them together.
     */
    private static final Map<UUID, Double> LAST_AGE = new HashMap<>();
    /** Effects that have already shaken the camera, so each landing shakes once. */
    private static final Set<UUID> SHAKEN = new HashSet<>();

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration on the main thread after parallel setup; the single
        // instance is shared by all effects under 977, so per-effect state lives only in the
        // static maps keyed by effect id.
        event.enqueueWork(() -> ArtsClient.look(977, new PlanetfallLook()));
    }

    @Override
    public int passes(ArtsFrame f) {
        // While charging, ArtsCharge's own passes are added to the passes the orrery uses.
        if (f.charging()) return ArtsCharge.PASSES | ArtsGeometry.mask(2, 0, 14, 22);
        // Only the landing adds pass 4, where its solid shards are drawn; launch and fall share
        // the list below.
        if (f.part() == 2) return ArtsGeometry.mask(2, 0, 4, 14, 13, 22);
        return ArtsGeometry.mask(2, 0, 14, 13, 22);
    }

    @Override
    public void frame(ArtsFrame f) {
        // Charging keeps no per-effect state here.
        if (f.charging()) return;
        UUID id = f.e.id();

        if (f.part() == 0) {
            /* While the target is held, record where it is and hold its pose. */
            boolean held = f.target != null && f.age < 12.0 && !f.ending;
            // held must stay the same test as onCaster in launch. While it is true, launch puts
            // the head on the target's body, and the last position stored here is where the climb
            // starts once it turns false.
            if (held) {
                // Stored in world space via f.world so the record stays put as the camera moves;
                // launch converts it back with last.subtract(f.camera).
                LAST.put(id, f.world(f.body).add(0, f.targetHeight * 0.55, 0));
                LAST_AGE.put(id, f.age);
                // Pose hold and release are keyed by the effect id, and release is called on each
                // frame the target is no longer held.
                ArtsPoses.hold(f.target, id, "arcana:comet_soar");
            } else ArtsPoses.release(id);

            // Removing the record once the effect ends or passes age 50 keeps the maps from
            // growing; without an entry, launch climbs from the origin instead.
            if (f.ending || f.age > 50.0) {
                LAST.remove(id);
                LAST_AGE.remove(id);
            }
        } else if (f.part() == 2 && SHAKEN.add(id)) {
            // SHAKEN.add returns false for an id already in the set, so the shake fires once per
            // effect; the set is emptied whenever it grows past 64 ids, which caps its size.
            if (SHAKEN.size() > 64) SHAKEN.clear();
            // The shake is placed at the impact in world space and scales with vector().x, which
            // land also reads as its reach: x = 6 gives 1.4 + 0.48 = 1.88 as the second argument
            // and 30 as the third.
            ArtsShake.add(f.world(f.origin), 1.4F + (float) f.e.vector().x * 0.08F,
                f.e.vector().x * 5.0, 22);
        }
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        if (f.charging()) {
            // Passes 9 and 15 are drawn by ArtsCharge alone; every other pass reaches the orrery,
            // and pass 13 first draws ArtsCharge's part as well.
            if (pass == 9 || pass == 15) ArtsCharge.draw(pass, v, m, f, AZURE, DEEP);
            else {
                if (pass == 13) ArtsCharge.draw(pass, v, m, f, AZURE, DEEP);
                orrery(pass, v, m, f);
            }
            return;
        }
        // A part other than 0, 1 or 2 draws nothing.
        switch (f.part()) {
            case 0 -> launch(pass, v, m, f);
            case 1 -> fall(pass, v, m, f);
            case 2 -> land(pass, v, m, f);
        }
    }

    /**
     * Called for every charging pass except 9 and 15; each branch below emits only on the pass
     * numbers it tests, so on any other pass the method draws nothing.
     */
    private static void orrery(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double age = f.age;
        // in combines presence with a ramp over the first charge ticks; at or below 0.004 the
        // method returns early, as nothing would show.
        double in = f.presence * ArtsGeometry.smooth(age / 14);
        if (in <= 0.004) return;
        // seed feeds every hash call below, so a given seed keeps the same layout from frame to
        // frame.
        int seed = f.seed();
        // The centre sits at 0.55 of the target's height, the same point frame later records as
        // the comet head.
        Vec3 heart = f.body.add(0, f.targetHeight * 0.55, 0);
        /* The orrery quickens as the charge builds. */
        double quicken = ArtsGeometry.smooth(age / 80);
        // When f.ownView() is true, rings and bodies drop to 0.45 and the column to 0.5 of their
        // strength.
        boolean thin = f.ownView();

        // Each orbit takes its tilt, heading, radius, speed, direction and start phase from hash
        // offsets spaced 7 apart, so no two rings share a value.
        for (int i = 0; i < 3; i++) {
            double tilt = 0.3 + 0.55 * ArtsGeometry.hash(seed, i);
            double turn = ArtsGeometry.hash(seed, i + 7) * Math.PI * 2;
            // A unit axis from two angles: a tilt from the vertical between 0.3 and 0.85 rad,
            // turned anywhere round the full circle.
            Vec3 axis = new Vec3(Math.sin(tilt) * Math.cos(turn), Math.cos(tilt), Math.sin(tilt) * Math.sin(turn));
            // Rings step out 0.5 apart; for example, ring 2 starts between 2.25 and 2.45 and is
            // 20% tighter at full quicken.
            double radius = (1.25 + i * 0.5 + ArtsGeometry.hash(seed, i + 14) * 0.2) * (1 - 0.2 * quicken);
            /* Orbits speed up and tighten as the charge builds. */
            double pace = (0.06 + ArtsGeometry.hash(seed, i + 21) * 0.05) * (1 + quicken * 1.6)
                * (ArtsGeometry.hash(seed, i + 28) < 0.5 ? 1 : -1);
            // The hash sign in pace picks the direction of travel; phase then advances by pace
            // radians per tick of age.
            double phase = ArtsGeometry.hash(seed, i + 35) * Math.PI * 2 + age * pace;

            // a and b both lie across the axis and at right angles to each other, so heart + a·cos
            // + b·sin traces the orbit circle.
            Vec3 a = ArtsGeometry.perpendicular(axis);
            Vec3 b = axis.cross(a);
            int ring = (i == 0 ? AZURE : i == 1 ? VIOLET : GOLD);

            double show = (thin ? 0.45 : 1) * in;
            // Pass 2 lays a wider, dimmer band in the darker colours under the pass 14 ring.
            if (pass == 2) {
                ArtsGeometry.ring(v, m, heart, axis, radius, 0.05 + i * 0.01, 72,
                    i == 1 ? BODY_VIOLET : BODY_BLUE, 0.3 * show, f.now * 0.015 * (i + 1), 4);
            } else if (pass == 14) {
                ArtsGeometry.ring(v, m, heart, axis, radius, 0.025 + i * 0.008, 72,
                    ring, 0.5 * show, f.now * 0.015 * (i + 1), 4);
                /* A short trail behind each body along its orbit. */
                java.util.ArrayList<Vec3> arc = new java.util.ArrayList<>(14);
                // Fourteen points stepping 0.07 rad back along the orbit, 0.91 rad in all;
                // signum(pace) keeps the trail behind the body whichever way it turns.
                for (int s = 0; s <= 13; s++) {
                    double back = phase - Math.signum(pace) * s * 0.07;
                    arc.add(heart.add(a.scale(Math.cos(back) * radius)).add(b.scale(Math.sin(back) * radius)));
                }
                // Width and opacity fall toward x = 1, the oldest point, so the trail tapers away.
                ArtsGeometry.ribbon(v, m, arc, x -> 0.08 * (1 - x * 0.7), x -> 0.8 * show * (1 - x),
                    ring, -f.now * 0.05, 2);
            }
            Vec3 at = heart.add(a.scale(Math.cos(phase) * radius)).add(b.scale(Math.sin(phase) * radius));
            // body is reached on every pass but draws only on 0, 22 and 13.
            body(pass, v, m, f, at, i, show);
        }

        /* A column winding upward from the centre, with motes climbing it. */
        double reach = 3 + 22 * quicken;
        // The column reaches 3 blocks above the heart at the start of the charge and 25 at full
        // quicken.
        Vec3 top = heart.add(0, reach, 0);
        if (pass == 14 || pass == 2) {
            java.util.ArrayList<Vec3> spine = new java.util.ArrayList<>(12);
            for (int s = 0; s <= 11; s++) {
                double u = s / 11.0;
                // Points start 0.9 above the heart. The sway is multiplied by u, so the foot stays
                // still and only the top wanders, by up to 0.08.
                spine.add(ArtsGeometry.lerp(heart.add(0, 0.9, 0), top, u)
                    .add(Math.sin(f.now * 0.05 + u * 5 + seed) * 0.08 * u, 0,
                        Math.cos(f.now * 0.04 + u * 4) * 0.08 * u));
            }
            // Scaled by quicken, so the column is invisible when the charge begins and grows in
            // with it.
            double show = in * quicken * (thin ? 0.5 : 1);
            if (pass == 2) ArtsGeometry.tube(v, m, spine, 8,
                x -> 0.2 * (1 - x * 0.6), x -> 0.25 * show * (1 - x), BODY_BLUE, -f.now * 0.08, 3);
            else ArtsGeometry.tube(v, m, spine, 8, x -> 0.13 * (1 - x * 0.6),
                x -> 0.45 * show * (1 - x), AZURE, -f.now * 0.08, 3);
        } else if (pass == 13) {
            for (int i = 0; i < 9; i++) {
                // life wraps into 0..1 as the fraction of the way up the column, so each mote
                // climbs and then restarts from the bottom; a speed of 0.04 takes 25 ticks per
                // climb.
                double life = (age * (0.03 + ArtsGeometry.hash(seed, i + 50) * 0.02)
                    + ArtsGeometry.hash(seed, i + 60)) % 1;
                Vec3 mote = ArtsGeometry.lerp(heart.add(0, 0.9, 0), top, life)
                    .add((ArtsGeometry.hash(seed, i + 70) - 0.5) * 0.5, 0,
                        (ArtsGeometry.hash(seed, i + 80) - 0.5) * 0.5);
                // sin(life·π) is zero at both ends, so a mote fades in at the foot and out at the
                // top instead of popping.
                ArtsGeometry.glow(v, m, f.rotation, mote, 0.08 + 0.06 * ArtsGeometry.hash(seed, i + 90),
                    i % 3 == 0 ? WHITE : AZURE, 0.8 * in * quicken * Math.sin(life * Math.PI));
            }
        }
    }

    /**
     * Draws one orbiting body: an opaque core in pass 0, a larger translucent halo in pass 22 and
     * two glows in pass 13.
     */
    private static void body(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 at, int which, double in) {
        // Sizes by orbit index are 0.2, 0.15 and 0.1.
        double size = which == 0 ? 0.2 : (which == 1 ? 0.15 : 0.1);
        int tint = which == 0 ? EARTH_BLUE : (which == 1 ? MOON : GOLD);
        if (pass == 0) {
            int body = ArtsGeometry.shade(which == 0 ? 0x2F6FD8 : (which == 1 ? 0xB8B8C8 : 0xE0A040), f.world(at));
            ArtsGeometry.shell(v, m, at, size, 6, 10, body, 0.9 * in, f.now * 0.01, 1, 0, 1, 0, Math.PI, null);
            // Index 0 gets a second shell, 3% larger and turning the other way, in green.
            if (which == 0) ArtsGeometry.shell(v, m, at, size * 1.03, 6, 10, ArtsGeometry.shade(0x3FA060, f.world(at)), 0.7 * in, -f.now * 0.013, 2, 0.3, 1, 0.4, 2.2, null);
        } else if (pass == 22) {
            ArtsGeometry.shell(v, m, at, size * 1.15, 6, 10, tint, 0.5 * in, f.now * 0.01, 1, 0, 1, 0, Math.PI, null);
            if (which == 0) ArtsGeometry.shell(v, m, at, size * 1.16, 6, 10, EARTH_GREEN, 0.25 * in, -f.now * 0.013, 2, 0.3, 1, 0.4, 2.2, null);
        } else if (pass == 13) {
            ArtsGeometry.glow(v, m, f.rotation, at, size * 4.5, tint, 0.45 * in);
            ArtsGeometry.glow(v, m, f.rotation, at, size * 1.6, WHITE, 0.5 * in);
        }
    }

    /** The launch: a comet rising from the caster. */
    private static void launch(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Negative ages count as 0.
        double t = Math.max(0, f.age);
        double alpha = f.presence;
        // At or below 0.004 presence nothing visible would be drawn, so nothing is emitted.
        if (alpha <= 0.004) return;
        int seed = f.seed();
        UUID id = f.e.id();
        // Ground point 0.1 above the origin, where the tail's base starts.
        Vec3 ground = f.origin.add(0, 0.1, 0);

        /* The head: on the caster while held, then climbing from its last
         * held position, or from the origin if none was recorded. */
        Vec3 last = LAST.get(id);
        // Must stay the same test as held in frame, otherwise the head jumps between the body and
        // the recorded climb.
        boolean onCaster = f.target != null && t < 12.0 && !f.ending;
        // after counts ticks past age 10, where the no-record climb switches from steady to
        // accelerating.
        double after = Math.max(0, t - 10.0);
        // There are three cases: on the caster while held, climbing from LAST if frame recorded
        // it, otherwise climbing from the origin. Without a record at t = 14, after = 4 and the
        // head is 1 + 14 + 5.6 + 14.4 = 35 above the origin.
        Vec3 head;
        if (onCaster) {
            head = f.body.add(0, f.targetHeight * 0.55, 0);
        } else if (last != null) {
            // since runs from the recorded age, defaulting to 10. If the last record was at age
            // 11.9 and t = 14, since = 2.1 and the head is 2.94 + 3.97 ≈ 6.9 above the stored
            // position.
            double since = Math.max(0, t - LAST_AGE.getOrDefault(id, 10.0));
            /* Then it climbs, speeding up. */
            head = last.subtract(f.camera).add(0, 1.4 * since + 0.9 * since * since, 0);
        } else {
            /* Without a recorded position, climb from the origin. */
            head = f.origin.add(0, 1 + 1.4 * Math.min(t, 10.0)
                + 1.4 * after + 0.9 * after * after, 0);
        }
        /* The comet shrinks after release; the tail lingers, then fades. */
        double gone = ArtsGeometry.smooth(after / 22);
        double tailFade = 1 - ArtsGeometry.smooth((after - 6) / 20);
        // The tail's base lifts toward the head as after grows, so the tail shortens from below
        // while the head keeps climbing.
        double baseLift = (head.y - ground.y) * ArtsGeometry.smooth(after / 16);
        Vec3 base = ground.add(0, Math.max(0, baseLift), 0);
        // thin is true only while the target is held and the effect is seen from its own view. It
        // hides the head's spindle, shells and glows and dims the tail.
        boolean thin = onCaster && f.ownView();
        // head.length() is the distance from the camera: 6 blocks gives 0.5, and anything under
        // 3.6 is held at 0.3, dimming the head when it is close.
        double near = Math.clamp(head.length() / 12, 0.3, 1);

        // ring sets the launch ring's radius (7 × ring) and narrows its band; ringFade removes it
        // later, and past t = 26 it is not drawn at all.
        double ring = ArtsGeometry.easeOut(t / 14);
        double ringFade = 1 - ArtsGeometry.smooth((t - 10) / 14);

        /* The tail spine is shared by both tail passes, and only built while
         * there is a tail to be seen. */
        java.util.List<Vec3> spine = null;
        // Built only for the two tail passes, and only while the tail is visible and more than 0.3
        // tall; both passes check spine for null before using it.
        if ((pass == 14 || pass == 2)
            && tailFade > 0 && head.y - base.y > 0.3) {
            spine = new java.util.ArrayList<>(16);
            for (int s = 0; s <= 15; s++) spine.add(ArtsGeometry.lerp(base, head, s / 15.0));
        }

        if (pass == 2) {
            /* Wide, dim outer tail and ground ring. */
            if (spine != null) ArtsGeometry.tube(v, m, spine, 10, x -> 0.25 + 1.0 * x * x,
                x -> 0.4 * alpha * tailFade * Math.sqrt(x) * (thin ? 0.3 : 1), BODY_BLUE, -f.now * 0.2, 6);
            // The band's width term is 0.9 at ring = 0 and 0.2 at ring = 1, so the ring thins as
            // it spreads.
            if (t < 26) groundRing(v, m, f, f.origin, 7.0 * ring, 0.7 * (1 - ring) + 0.2, BODY_VIOLET, 0.45 * alpha * ringFade);
        } else if (pass == 14) {
            /* Bright inner tail, widening toward the head. */
            if (spine != null) {
                // Radius grows with x² from 0.15 at the base to 0.9 at the head and opacity with
                // √x, so the tail is widest and brightest at the head.
                ArtsGeometry.tube(v, m, spine, 10, x -> 0.15 + 0.75 * x * x,
                    x -> 0.6 * alpha * tailFade * Math.sqrt(x) * (thin ? 0.35 : 1), AZURE, -f.now * 0.2, 6);
                /* Two helices winding around the tail. */
                for (int k = 0; k < 2; k++) {
                    java.util.ArrayList<Vec3> helix = new java.util.ArrayList<>(24);
                    // The two helices are offset by π, so they wind on opposite sides; k = 1 spins
                    // a little faster.
                    double spin = f.now * (0.25 + 0.1 * k) + seed * 0.1 + k * Math.PI;
                    for (int s = 0; s <= 23; s++) {
                        double u = s / 23.0;
                        // Radius grows from 0.3 at the base to 1.2 at the head; over the length
                        // the helix turns between 7 and 9 rad, set by the hash.
                        double r = 0.3 + 0.9 * u * u;
                        double a = spin + u * (7 + 2 * ArtsGeometry.hash(seed, k + 3));
                        helix.add(ArtsGeometry.lerp(base, head, u).add(Math.cos(a) * r, 0, Math.sin(a) * r));
                    }
                    ArtsGeometry.ribbon(v, m, helix, x -> 0.07 + 0.09 * x,
                        x -> 0.75 * alpha * tailFade * x * (thin ? 0.3 : 1), k == 0 ? STAR : VIOLET,
                        f.now * 0.1, 4);
                }
            }
            /* Expanding ring on the ground at launch. */
            if (t < 26) groundRing(v, m, f, f.origin, 7.0 * ring, 0.4 * (1 - ring) + 0.08, AZURE, 0.95 * alpha * ringFade);
            /* A spindle at the head, shrinking as it goes. */
            if (!thin && t < 30) {
                // The spindle runs from 2.6 below to 1.4 above the head at first and shrinks as
                // gone grows, keeping its fixed 0.2 and 0.1 terms; it stops after t = 30.
                ArtsGeometry.spindle(v, m, head.subtract(0, 2.6 * (1 - gone), 0),
                    head.add(0, 1.2 * (1 - gone) + 0.2, 0), 0.85 * (1 - gone) + 0.1, 0.3, 8,
                    f.now * 0.2, STAR, 0.55 * alpha * (1 - gone * 0.8) * (0.4 + 0.6 * near));
            }
        } else if (pass == 0) {
            /* Shell around the head. */
            if (!thin) ArtsGeometry.shell(v, m, head, 0.9 * (1 - gone) + 0.12, 8, 14,
                BODY_BLUE, 0.45 * alpha * (1 - gone * 0.7) * near, f.now * 0.02, 2, -f.now * 0.03, 1, 0, Math.PI, null);
        } else if (pass == 22) {
            // Pass 22 draws an outer translucent shell a little larger than the pass 0 one; both
            // shrink with gone and dim with near.
            if (!thin) ArtsGeometry.shell(v, m, head, 1.1 * (1 - gone) + 0.15, 8, 14,
                AZURE, 0.4 * alpha * (1 - gone * 0.7) * near, f.now * 0.02, 2, -f.now * 0.03, 1, 0, Math.PI, null);
        } else if (pass == 13) {
            // twinkle swings between 0.5 and 1.0 with time, offset by seed so separate effects do
            // not pulse together.
            double twinkle = 0.75 + 0.25 * Math.sin(f.now * 0.9 + seed);
            /* Glow at the head, fading as it climbs away. */
            if (!thin) {
                // The white core's fade starts 18 ticks after age 10, and the wider azure halo's
                // starts 14 ticks after.
                ArtsGeometry.glow(v, m, f.rotation, head, (2.6 * (1 - gone) + 0.9) * near, WHITE, 0.9 * alpha
                    * twinkle * (1 - ArtsGeometry.smooth((after - 18) / 10)) * (0.5 + 0.5 * near));
                ArtsGeometry.glow(v, m, f.rotation, head, (5.0 * (1 - gone) + 1.5) * near, AZURE,
                    0.4 * alpha * (1 - ArtsGeometry.smooth((after - 14) / 12)) * near);
            }
            /* Brief flash at the ground. */
            double flash = Math.max(0, 1 - t / 7);
            // flash runs from 1 at t = 0 to 0 at t = 7 and stays there.
            ArtsGeometry.glow(v, m, f.rotation, ground.add(0, 0.6, 0), 4.0 * flash * near, STAR, 0.7 * flash * alpha * near);
            /* Sparks shed along the climb. */
            for (int i = 0; i < 28; i++) {
                // Each of the 28 sparks is born at a hash-picked age below 22 and lives 12 to 26
                // ticks.
                double born = ArtsGeometry.hash(seed, i) * 22.0;
                double life = 12 + 14 * ArtsGeometry.hash(seed, i + 40);
                double s = t - born;
                if (s < 0 || s > life) continue;
                // h repeats the no-record climb height at the spark's birth, so sparks appear
                // where that path put the head: a spark born at 15 gives 21 + 22.5 + 1 = 44.5.
                double h = (born <= 10.0 ? 1.4 * born + 1
                    : 1.4 * born + 0.9 * (born - 10.0) * (born - 10.0) + 1);
                /* Each spark drifts away from where it was shed. */
                Vec3 drift = new Vec3(ArtsGeometry.hash(seed, i + 80) - 0.5,
                    -0.3 * ArtsGeometry.hash(seed, i + 90),
                    ArtsGeometry.hash(seed, i + 100) - 0.5).scale(0.12 * s);
                // With a record, sparks born after age 10 are placed relative to it: h − 15 is the
                // height above that path's age-10 point, so a spark born at 15 sits 29.5 above the
                // stored position.
                Vec3 at = (last != null && born > 10.0)
                    ? last.subtract(f.camera).add(0, h - 15.0, 0)
                    : f.origin.add(0, h, 0);
                // Drift grows with the spark's age, up to 0.06 per tick either way sideways and
                // 0.036 per tick downward.
                at = at.add(drift);
                // Opacity falls linearly to zero at the end of each spark's life.
                ArtsGeometry.glow(v, m, f.rotation, at, 0.16 + 0.12 * ArtsGeometry.hash(seed, i + 120),
                    i % 3 == 0 ? WHITE : (i % 3 == 1 ? STAR : AZURE), 0.9 * alpha * (1 - s / life));
            }
        }
    }

    /** The drop. */
    private static void fall(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double t = Math.max(0, f.age);
        double alpha = f.presence;
        if (alpha <= 0.004) return;
        int seed = f.seed();
        // The vector points from the landing point toward where the head starts; if it is near
        // zero, the head drops straight down from above.
        Vec3 from = f.e.vector().lengthSqr() < 1e-6 ? UP : f.e.vector().normalize();
        double strike = 10.0;
        /* The head falls along the effect's direction, accelerating, and
         * strikes at {@code strike}. */
        double k = Math.min(1, t / strike);
        // k goes from 0 to 1 over 10 ticks and height = 220(1 − k²), so the head falls faster each
        // tick: t = 5 gives 165 and t = 10 gives 0.
        double height = 220.0 * (1 - k * k);
        Vec3 land = f.origin.add(0, 1.0, 0);
        // The head sits height blocks back along from, measured from land, 1 above the origin.
        Vec3 head = land.add(from.scale(height));
        double after = Math.max(0, t - strike);
        double fade = 1 - ArtsGeometry.smooth(after / 22);
        /* The tail trails above the head; after the strike it draws up and
         * fades. */
        double tailLength = Math.min(120.0, 220.0 - height + 12);
        // The tail extends from the head back up the path, growing as the head falls, capped at
        // 120 long and never past 220. At t = 5 it is 67 long and ends at 220; at t = 0 it has no
        // length.
        Vec3 tailEnd = land.add(from.scale(Math.min(220, height + tailLength)));
        // Before the strike the tail starts at the head. Afterwards its start withdraws from the
        // landing point up to 60 along the path, shortening the tail from below while it fades.
        Vec3 tailStart = after > 0 ? land.add(from.scale(60.0 * ArtsGeometry.smooth(after / 18))) : head;

        java.util.List<Vec3> spine = null;
        // Built only for the two tail passes and only while fade is above zero.
        if ((pass == 14 || pass == 2) && fade > 0) {
            spine = new java.util.ArrayList<>(18);
            for (int s = 0; s <= 17; s++) spine.add(ArtsGeometry.lerp(tailStart, tailEnd, s / 17.0));
        }

        if (pass == 2) {
            /* Wide outer tail and a closing ground ring. */
            if (spine != null) ArtsGeometry.tube(v, m, spine, 10, x -> 3.2 * (1 - x) + 0.3,
                x -> 0.45 * alpha * fade * (1 - x) * (1 - x), BODY_BLUE, f.now * 0.2, 6);
            // The ground ring closes from radius 4.5 to 1.5 as the head comes down and is drawn
            // only until the strike.
            if (t < strike) groundRing(v, m, f, f.origin, 4.5 - 3.0 * k, 0.35, BODY_VIOLET, 0.5 * alpha * ArtsGeometry.smooth(t / 3));
        } else if (pass == 14) {
            /* Inner tail with a helix winding around it. */
            if (spine != null) {
                // Radius falls from 2.8 at the head end to 0.2 at the far end, with opacity (1 −
                // x)², so the tail is brightest near the head.
                ArtsGeometry.tube(v, m, spine, 10, x -> 2.6 * (1 - x) + 0.2,
                    x -> 0.6 * alpha * fade * (1 - x) * (1 - x), AZURE, f.now * 0.2, 6);
                java.util.ArrayList<Vec3> helix = new java.util.ArrayList<>(28);
                // a and b frame the plane across the fall direction, so the helix circles the
                // tail.
                Vec3 a = ArtsGeometry.perpendicular(from), b = from.cross(a);
                for (int s = 0; s <= 27; s++) {
                    double u = s / 27.0;
                    double r = 2.6 * (1 - u) + 0.25;
                    // Nine radians of winding over the length, with the radius narrowing along u
                    // like the tail.
                    double ang = f.now * 0.3 + seed * 0.1 + u * 9;
                    helix.add(ArtsGeometry.lerp(tailStart, tailEnd, u).add(a.scale(Math.cos(ang) * r)).add(b.scale(Math.sin(ang) * r)));
                }
                ArtsGeometry.ribbon(v, m, helix, x -> 0.16 * (1 - x) + 0.04,
                    x -> 0.75 * alpha * fade * (1 - x), VIOLET, -f.now * 0.1, 5);
            }
            /* Closing ring on the ground, and a spindle at the head. */
            if (t < strike) {
                groundRing(v, m, f, f.origin, 4.5 - 3.0 * k, 0.18, AZURE, 0.9 * alpha * ArtsGeometry.smooth(t / 3));
                // A spindle from 6 above the head along the path to 2.2 past it, pointing into the
                // fall.
                ArtsGeometry.spindle(v, m, head.add(from.scale(6)), head.subtract(from.scale(2.2)),
                    2.1, 0.3, 8, f.now * 0.25, STAR, 0.6 * alpha);
            }
        } else if (pass == 0) {
            /* Shell around the head. */
            if (t < strike) ArtsGeometry.shell(v, m, head, 2.2, 8, 14, BODY_BLUE, 0.5 * alpha, f.now * 0.02, 2, -f.now * 0.03, 1, 0, Math.PI, null);
        } else if (pass == 22) {
            // The head shells, 2.2 in pass 0 and 2.6 here, vanish at the strike.
            if (t < strike) ArtsGeometry.shell(v, m, head, 2.6, 8, 14, AZURE, 0.45 * alpha, f.now * 0.02, 2, -f.now * 0.03, 1, 0, Math.PI, null);
        } else if (pass == 13) {
            /* Glow at the head until the strike. */
            if (t < strike) {
                // The head's glows stop at the strike.
                ArtsGeometry.glow(v, m, f.rotation, head, 8.0, WHITE, 0.95 * alpha);
                ArtsGeometry.glow(v, m, f.rotation, head, 18.0, AZURE, 0.4 * alpha);
            }
            /* Sparks shed along the fall path, drifting outward. */
            for (int i = 0; i < 22; i++) {
                // Each spark is born at a hash-picked age within the fall and starts at the height
                // the head had then, by the same 220(1 − k²) formula; a spark born at 5 starts at
                // 165.
                double born = ArtsGeometry.hash(seed, i + 7) * strike;
                double life = 10 + 12 * ArtsGeometry.hash(seed, i + 47);
                double s = t - born;
                if (s < 0 || s > life) continue;
                double kb = born / strike;
                double h = 220.0 * (1 - kb * kb);
                // Drift is up to 0.125 per tick of age along each axis, in either direction, so
                // sparks spread out all round the path.
                Vec3 drift = new Vec3(ArtsGeometry.hash(seed, i + 87) - 0.5,
                    ArtsGeometry.hash(seed, i + 97) - 0.5,
                    ArtsGeometry.hash(seed, i + 107) - 0.5).scale(0.25 * s);
                ArtsGeometry.glow(v, m, f.rotation, land.add(from.scale(h)).add(drift),
                    0.3 + 0.2 * ArtsGeometry.hash(seed, i + 127),
                    i % 2 == 0 ? STAR : AZURE, 0.85 * alpha * (1 - s / life));
            }
        }
    }

    /** The landing: shockwaves, a scorched scar, a rising column and ejecta. */
    private static void land(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        double t = Math.max(0, f.age);
        double alpha = f.presence;
        // In this part the vector carries parameters rather than a direction: x is the blast
        // reach, at least 2, and y above 0.5 selects airless behaviour.
        double reach = Math.max(2, f.e.vector().x);
        boolean airless = f.e.vector().y > 0.5;
        if (alpha <= 0.004) return;
        int seed = f.seed();
        Vec3 ground = f.origin;

        // 0.8 above the ground, where the impact flash glows.
        Vec3 heart = ground.add(0, 0.8, 0);
        /* Two shockwaves, each with its own timing. */
        double shock = ArtsGeometry.easeOut(t / 14);
        // Timing comes from the ramp arguments: the first wave's reaches 1 at t = 14 and its fade
        // starts at t = 8; the second wave's starts at t = 3 and reaches 1 at t = 21.
        double shockFade = 1 - ArtsGeometry.smooth((t - 8) / 12);
        double shock2 = ArtsGeometry.easeOut((t - 3) / 18);
        double shock2Fade = 1 - ArtsGeometry.smooth((t - 10) / 14);
        // cool moves the scar ring from STAR toward VIOLET from tick 6; scarFade removes the scar
        // from tick 30.
        double cool = ArtsGeometry.smooth((t - 6) / 40);
        double scarFade = 1 - ArtsGeometry.smooth((t - 30) / 36);
        /* The rising column is hidden from the owner in first person. */
        Minecraft mc = Minecraft.getInstance();
        // Unlike ownView elsewhere, this checks directly that the owner is the camera entity and
        // that the camera is in first person.
        boolean thin = f.owner != null && f.owner == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
        // column is zero when thin, and each column branch is then skipped.
        double column = thin ? 0 : 1 - ArtsGeometry.smooth(t / 24);
        // A fixed 18-block vertical spine rising from the ground.
        java.util.List<Vec3> columnSpine = java.util.List.of(
            ground, ground.add(0, 6, 0), ground.add(0, 12, 0), ground.add(0, 18, 0));
        /* Radius of the scorched scar. */
        double scar = 1.7 + 0.2 * Math.sin(seed);

        // The scar radius, 1.7 + 0.2·sin(seed), stays between 1.5 and 1.9 and is fixed for a given
        // seed.
        if (pass == 2) {
            groundRing(v, m, f, ground, reach * 1.25 * shock, 0.8 * (1 - shock) + 0.25, BODY_VIOLET, 0.5 * alpha * shockFade);
            // Three charred rings at −0.5, +0.05 and +0.6 from the scar radius, with opacity 0.55,
            // 0.43 and 0.31.
            for (int i = 0; i < 3; i++) groundRing(v, m, f, ground, scar - 0.5 + i * 0.55, 0.32,
                CHAR, (0.55 - i * 0.12) * alpha * scarFade);
            if (column > 0) ArtsGeometry.tube(v, m, columnSpine, 12, x -> (1.4 - 0.8 * x) * (0.4 + 0.6 * column),
                x -> 0.3 * alpha * column * (1 - x), BODY_BLUE, -f.now * 0.3, 4);
        } else if (pass == 14) {
            // The main wave spreads to 1.25 × reach, while the second wave on the next line stops
            // at reach itself.
            groundRing(v, m, f, ground, reach * 1.25 * shock, 0.55 * (1 - shock) + 0.12, AZURE, 0.95 * alpha * shockFade);
            if (shock2 > 0) groundRing(v, m, f, ground, reach * shock2, 0.25, VIOLET, 0.8 * alpha * shock2Fade);
            // The scar ring cools from STAR toward VIOLET as cool rises.
            groundRing(v, m, f, ground, scar, 0.3, ArtsGeometry.mix(STAR, VIOLET, cool), 0.85 * alpha * scarFade);
            if (column > 0) ArtsGeometry.tube(v, m, columnSpine, 12, x -> (1.1 - 0.7 * x) * (0.4 + 0.6 * column),
                x -> 0.5 * alpha * column * (1 - x), AZURE, -f.now * 0.3, 4);
        } else if (pass == 4) {
            /* Solid ejecta pieces. */
            shards(v, m, f, ground, reach, airless, seed, alpha);
        } else if (pass == 0) {
            // A dome spreading to 0.7 × reach + 0.5 as its ramp reaches 1 at t = 9, fading over
            // the first 14 ticks.
            double dome = ArtsGeometry.easeOut(t / 9);
            ArtsGeometry.shell(v, m, ground, reach * 0.7 * dome + 0.5, 8, 20, BODY_BLUE,
                0.22 * alpha * (1 - ArtsGeometry.smooth(t / 14)),
                f.now * 0.02, 3, 0, 1, 0, Math.PI / 2, null);
        } else if (pass == 22) {
            double dome = ArtsGeometry.easeOut(t / 9);
            ArtsGeometry.shell(v, m, ground, reach * 0.7 * dome + 0.6, 8, 20, AZURE,
                0.5 * alpha * (1 - ArtsGeometry.smooth(t / 14)),
                f.now * 0.02, 3, 0, 1, 0, Math.PI / 2, null);
        } else if (pass == 13) {
            // flash runs from 1 at impact to 0 at t = 6; the glow keeps a 0.5 radius and only its
            // opacity reaches zero.
            double flash = Math.max(0, 1 - t / 6);
            ArtsGeometry.glow(v, m, f.rotation, heart, 7.0 * flash + 0.5, WHITE, 0.95 * flash * alpha);
            ArtsGeometry.glow(v, m, f.rotation, heart, 12.0 * Math.max(0, 1 - t / 12), AZURE,
                0.45 * alpha * Math.max(0, 1 - t / 12));
            /* Sparks thrown out on arcs; lower gravity and longer life when
             * airless. */
            double gravity = airless ? 0.008 : 0.045;
            // Forty sparks on ballistic arcs, y = rise·s − ½g·s². With rise 0.35 and ground
            // gravity 0.045 a spark comes back down after about 15.6 ticks; airless gravity 0.008
            // keeps it up far longer.
            for (int i = 0; i < 40; i++) {
                double delay = ArtsGeometry.hash(seed, i) * 3;
                double life = (airless ? 34 : 18) + 16 * ArtsGeometry.hash(seed, i + 30);
                double s = t - delay;
                if (s < 0 || s > life) continue;
                double around = ArtsGeometry.hash(seed, i + 60) * Math.PI * 2;
                // Outward speed scales with reach / 6, so reach 6 uses the base speeds and reach
                // 12 doubles them.
                double out = (0.18 + 0.30 * ArtsGeometry.hash(seed, i + 90)) * (reach / 6);
                double rise = (airless ? 0.25 : 0.35) + 0.30 * ArtsGeometry.hash(seed, i + 110);
                double x = Math.cos(around) * out * s;
                double z = Math.sin(around) * out * s;
                double y = rise * s - 0.5 * gravity * s * s;
                // Sparks more than 0.2 below the ground are skipped rather than drawn underground.
                if (y < -0.2) continue;
                ArtsGeometry.glow(v, m, f.rotation, ground.add(x, y + 0.2, z),
                    0.18 + 0.14 * ArtsGeometry.hash(seed, i + 120),
                    i % 3 == 0 ? WHITE : (i % 3 == 1 ? STAR : AZURE), 0.9 * alpha * (1 - s / life));
            }
            /* Twinkling motes around the scar, cooling in colour. */
            for (int i = 0; i < 14; i++) {
                // Fourteen motes placed within 0.4 of the scar radius, each living 30 to 60 ticks;
                // t / life both fades them and shifts their colour toward VIOLET.
                double life = 30 + 30 * ArtsGeometry.hash(seed, i + 140);
                double around = ArtsGeometry.hash(seed, i + 150) * Math.PI * 2;
                double r = scar - 0.4 + 0.8 * ArtsGeometry.hash(seed, i + 160);
                if (t > life) continue;
                // Each mote twinkles at its own hash-picked rate, offset in phase by its index.
                double twinkle = 0.6 + 0.4 * Math.sin(f.now * (0.4 + 0.3 * ArtsGeometry.hash(seed, i + 170)) + i);
                ArtsGeometry.glow(v, m, f.rotation, ground.add(Math.cos(around) * r, 0.15,
                    Math.sin(around) * r), 0.18, ArtsGeometry.mix(STAR, VIOLET, t / life),
                    0.85 * alpha * twinkle * (1 - t / life));
            }
        }
    }

    /**
     * Rock pieces thrown from the impact: each flies on its own arc, tumbling,
     * rests where it lands, then crumbles away.
     */
    private static void shards(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 ground,
                               double reach, boolean airless, int seed, double alpha) {
        double t = Math.max(0, f.age);
        // Gravity here is a little higher than the sparks' in land: 0.05 against 0.045, and 0.014
        // against 0.008 when airless.
        double gravity = airless ? 0.014 : 0.05;
        /* Tinted like the block under the impact. */
        int rock = rock(f.world(ground));
        // Fourteen pieces, each launched within 2 ticks of the impact.
        for (int i = 0; i < 14; i++) {
            double delay = ArtsGeometry.hash(seed, i + 200) * 2;
            double s = t - delay;
            if (s < 0) continue;
            double around = ArtsGeometry.hash(seed, i + 210) * Math.PI * 2;
            double out = (0.12 + 0.20 * ArtsGeometry.hash(seed, i + 220)) * (reach / 6);
            // Upward speed is 0.38 to 0.63 normally and 0.2 to 0.4 when airless.
            double rise = (airless ? 0.2 : 0.38) + (airless ? 0.2 : 0.25) * ArtsGeometry.hash(seed, i + 230);
            /* Fly until back on the ground, then rest there. */
            double flight = 2 * rise / gravity;
            // flight = 2·rise/g is when the arc returns to y = 0, so rise 0.38 with gravity 0.05
            // lands at 15.2 ticks. Clamping fly to it leaves the piece where it landed, and y
            // cannot go below 0.
            double fly = Math.min(s, flight);
            double x = Math.cos(around) * out * fly;
            double z = Math.sin(around) * out * fly;
            double y = Math.max(0, rise * fly - 0.5 * gravity * fly * fly);
            /* Pieces crumble away a while after landing. */
            double crumble = ArtsGeometry.smooth((s - flight - 6 - 8 * ArtsGeometry.hash(seed, i + 240)) / 10.0);
            // crumble begins 6 to 14 ticks after landing and shrinks the piece as it rises; once
            // it reaches 1 the piece is skipped.
            if (crumble >= 1) continue;
            double size = (0.12 + 0.14 * ArtsGeometry.hash(seed, i + 250)) * (1 - crumble);
            /* Tumble while in flight. */
            double spin = Math.min(s, flight) * (0.25 + 0.30 * ArtsGeometry.hash(seed, i + 260));
            // Spin also uses the clamped flight time, so tumbling stops on landing; the axis sets
            // the spindle's orientation and half-length.
            Vec3 axis = new Vec3(Math.cos(spin + i), Math.sin(spin * 1.3 + i * 2), Math.sin(spin + i * 3)).normalize().scale(size);
            Vec3 at = ground.add(x, y + size * 0.6, z);
            /* Fade out pieces close to the camera. */
            double near = Math.clamp((at.length() - 1.5) / 2.5, 0, 1);
            // near is 0 within 1.5 blocks of the camera and 1 beyond 4, so pieces right at the
            // camera are skipped.
            if (near <= 0) continue;
            // Coloured from the block under the impact and shaded at each piece's own world
            // position.
            ArtsGeometry.spindle(v, m, at.subtract(axis), at.add(axis),
                size * 0.9, 0.45, 4, spin, ArtsGeometry.shade(rock, f.world(at)), alpha * (1 - crumble) * near);
        }
    }

    /** Map colour of the block under the given world position, or grey when
     *  there is none. */
    private static int rock(Vec3 world) {
        // Grey is the fallback when no level is loaded.
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return 0x8A8A8A;
        // Looks half a block below the given point, so a point on a block's top face picks that
        // block.
        net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(world.x, world.y - 0.5, world.z);
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (state.isAir()) return 0x8A8A8A;
        int colour = state.getMapColor(level, pos).col;
        // A map colour of 0 also falls back to grey.
        return colour == 0 ? 0x8A8A8A : colour;
    }

    /** A ring band on the ground, following the terrain. */
    private static void groundRing(VertexConsumer v, Matrix4f m, ArtsFrame f,
                                   Vec3 centre, double radius, double width, int rgb, double alpha) {
        // Rings too faint or too small to see are skipped.
        if (alpha <= 0.004 || radius <= 0.1) return;
        Vec3 world = f.world(centre);
        // Segment count follows the radius: radius 7 gives 35 segments, with at least 24 and at
        // most 160.
        int steps = (int) Math.clamp(radius * 5, 24, 160);
        // inner is clamped at 0, so a band wider than the radius fills to the centre.
        double inner = Math.max(0, radius - width), outer = radius + width;
        /* Each edge point is placed on the ground below it. */
        Vec3 lastIn = null, lastOut = null; double lastU = 0;
        // Runs steps + 1 times. The first pass only records the edge points, and each later one
        // joins the previous pair to the current pair with a quad, so the last step meets the
        // first angle and closes the ring.
        for (int s = 0; s <= steps; s++) {
            double a = Math.PI * 2 * s / steps, c = Math.cos(a), n = Math.sin(a);
            // The texture coordinate runs 10 units around the ring and scrolls with time.
            double u = f.now * 0.05 + s * 10.0 / steps;
            Vec3 in = onGround(f, world, world.x + c * inner, world.z + n * inner);
            Vec3 out = onGround(f, world, world.x + c * outer, world.z + n * outer);
            // Vertices within 0.5 of the camera get zero opacity, rising to full at 2.5.
            double fadeIn = Math.clamp((in.length() - 0.5) / 2.0, 0, 1);
            double fadeOut = Math.clamp((out.length() - 0.5) / 2.0, 0, 1);
            if (lastIn != null) {
                // Vertex order is previous inner, previous outer, current outer, current inner; u
                // runs along the ring, and v is 0 inside and 1 outside.
                ArtsGeometry.vertex(v, m, lastIn, lastU, 0, rgb, alpha * fadeIn);
                ArtsGeometry.vertex(v, m, lastOut, lastU, 1, rgb, alpha * fadeOut);
                ArtsGeometry.vertex(v, m, out, u, 1, rgb, alpha * fadeOut);
                ArtsGeometry.vertex(v, m, in, u, 0, rgb, alpha * fadeIn);
            }
            lastIn = in;
            lastOut = out;
            lastU = u;
        }
    }

    /** The camera-relative point on the ground at x, z, searched from just
     *  above the ring's height; keeps the ring's height where no ground is
     *  found. */
    private static Vec3 onGround(ArtsFrame f, Vec3 world, double x, double z) {
        // The search starts 1.5 above the ring's height; ArtsGeometry.ground reports no hit as
        // NaN, in which case the ring's own height is kept.
        double y = ArtsGeometry.ground(x, world.y + 1.5, z);
        // Lifted 0.08 above the ground and returned relative to the camera.
        return new Vec3(x, (Double.isNaN(y) ? world.y : y) + 0.08, z).subtract(f.camera);
    }

    @Override
    public int fade() {
        // A fixed 10 for every phase of this effect.
        return 10;
    }
}
