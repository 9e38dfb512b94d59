/*
 * Builds the client-side visuals for five effects and registers them with ArtsClient under numeric
 * ids. Each nested look answers two calls: passes(frame) returns a mask of render pass numbers,
 * and draw(pass, …) is then called once per pass and switches on the same numbers to emit only
 * that layer. Most looks choose a sub-shape from f.part(), turn f.age into a 0–1 progress k
 * against the effect's duration, and fade by f.presence. Positions are camera-relative vectors
 * built from f.origin, f.flight() or the target. Random-looking variation comes from
 * ArtsGeometry.hash keyed on f.seed(), so a given effect redraws the same layout every frame.
 */
package dev.arcana.magic.cosmos.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsClient;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Looks for the cosmos effects: rift, torn air, serpent rift, dust and frost.
 */
public final class CosmosLooks {

    // A near-black violet for the dark inside a rift.
    static final int VOID     = 0x12041C;
    /**
     * Colours are packed 0xRRGGBB ints with no alpha byte; each draw call passes its opacity
     * separately.
     */
    static final int RIM      = 0xE04FD8;
    static final int HOT      = 0xFFB4F4;
    static final int VIOLET   = 0x7A3CC8;
    static final int STAR     = 0xF2EEFF;

    static final int AIR      = 0xCFEFFF;
    static final int AIR_EDGE = 0x8FD8FF;

    static final int DUST     = 0xB9B6AE;
    static final int DARK_DUST = 0x77746E;
    static final int CRACK    = 0x2B2A2E;

    static final int ICE      = 0xDDF4FF;
    static final int ICE_EDGE = 0x8FD0F5;
    static final int RIME     = 0xF4FCFF;

    private CosmosLooks() {}

    /**
     * Each look is handed to ArtsClient with its id; the looks hold no state, so one instance per
     * id serves every effect drawn with it.
     */
    public static void register() {
        ArtsClient.look(971, new Rift());
        ArtsClient.look(972, new TornAir());
        ArtsClient.look(973, new SerpentRift());
        ArtsClient.look(974, new Dust());
        ArtsClient.look(978, new Frost());
    }

    /** A jagged line across {@code centre}, re-rolled every three ticks. */
    static List<Vec3> slit(Vec3 centre, Vec3 across, double length, int seed, double flex) {
        // The integer cast makes the key change only every three units of flex, so the bolt keeps
        // its shape between steps: flex 7.5 gives step 2 and seed + 15838, unchanged until flex
        // reaches 9. The last two arguments give the bolt 7 segments and a jitter of a tenth of
        // the slit length.
        int step = (int) ((flex / 3.0));
        return ArtsGeometry.bolt(centre.subtract(across.scale(length / 2.0)),
                centre.add(across.scale(length / 2.0)), seed + step * 7919, 7, 0.1 * length);
    }

    // ---- 971 rift ---------------------------------------------------------------

    /** The rift: a ragged slit in flight, a dark burst where it strikes. */
    static final class Rift implements ArtsLook {
        /**
         * The pass numbers here are exactly the cases draw handles; only the impact (part 1) adds
         * pass 20, which draws the thrown sparks.
         */
        @Override public int passes(ArtsFrame f) {
            return switch (f.part()) {
                case 0, 2 -> ArtsGeometry.mask(0, 14, 13);
                case 1 -> ArtsGeometry.mask(0, 20, 14, 13);
                default -> 0;
            };
        }
        @Override public int fade() { return 8; }

        @Override
        public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
            switch (f.part()) {
                // Part 0 draws the slit at its flight position, and part 1 draws the impact.
                case 0 -> shot(pass, v, m, f, f.flight(), 1.0);
                case 1 -> strike(pass, v, m, f);
                // Part 2 redraws the slit at the origin, with open falling from 1 toward 0 as age
                // approaches the duration; Math.max(1, …) keeps a zero duration from dividing by
                // zero.
                case 2 -> shot(pass, v, m, f, f.origin,
                        1.0 - ArtsGeometry.smooth(f.age / Math.max(1, f.e.duration())));
                default -> {}
            }
        }

        /** A ragged slit at {@code at} with its glow and sparks, scaled by {@code open}. */
        private void shot(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 at, double open) {
            // A near-zero direction vector would not normalize, so the slit falls back to facing
            // +z.
            Vec3 fwd = f.e.vector().lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : f.e.vector().normalize();
            // grow is scaled by open and, once the frame is ending, by a falling end factor, so
            // the slit shrinks while it fades.
            double grow = ArtsGeometry.smooth(f.age / 3.0) * open * (f.ending ? 1.0 - ArtsGeometry.smooth(f.endProgress) : 1.0);
            // The 1.4 factor lets opacity reach full before the slit does: at grow 0.5 alpha is
            // already 0.7 × presence.
            double alpha = f.presence * Math.min(1.0, grow * 1.4);
            if (alpha <= 0.01) return;
            // A per-seed starting angle plus 0.18 rad per tick turns the slit slowly about the
            // flight axis.
            double spin = ArtsGeometry.hash(f.seed(), 1) * 6.28 + f.age * 0.18;
            Vec3 across = ArtsGeometry.rotate(ArtsGeometry.perpendicular(fwd), fwd, spin);
            double length = 1.5 * grow;
            List<Vec3> edge = slit(at, across, length, f.seed(), f.now);
            switch (pass) {
                case 13 -> {
                    ArtsGeometry.glow(v, m, f.rotation, at, 0.9 * grow, RIM, 0.30 * alpha);
                    ArtsGeometry.glow(v, m, f.rotation, at, 0.3 * grow, HOT, 0.60 * alpha);
                    for (int i = 0; i < 6; i++) {
                        // Each of the six sparks loops on its own phase: life runs 0–8 and wraps
                        // about every 8.9 ticks. As t2 goes from 0 to 1 a spark drifts 1.6 back
                        // along the path and 0.5 sideways, and shrinks and fades.
                        double life = (f.age * 0.9 + ArtsGeometry.hash(f.seed(), 20 + i) * 8.0) % 8.0;
                        double t2 = life / 8.0;
                        Vec3 ash = at.add(across.scale((ArtsGeometry.hash(f.seed(), 30 + i) - 0.5) * length))
                                .subtract(fwd.scale(t2 * 1.6))
                                .add(ArtsGeometry.rotate(ArtsGeometry.perpendicular(fwd), fwd,
                                        ArtsGeometry.hash(f.seed(), 40 + i) * 6.28).scale(t2 * 0.5));
                        ArtsGeometry.glow(v, m, f.rotation, ash, 0.12 * (1.0 - 0.5 * t2),
                                (i % 2 == 0) ? HOT : RIM, 0.8 * alpha * (1.0 - t2));
                    }
                }
                // Width 0.16·sin(πt)+0.02 makes the dark core widest in the middle, about 0.18,
                // and 0.02 at the tips.
                case 0 -> ArtsGeometry.ribbon(v, m, edge, t -> 0.16 * Math.sin(Math.PI * t) + 0.02,
                        t -> 0.85 * alpha, VOID, 0, 1);
                case 14 -> {
                    // The broad rim and thin hot core reuse the same edge points, so they stay on
                    // the void band; the two texture offsets move at different rates with f.now.
                    ArtsGeometry.ribbon(v, m, edge, t -> 0.26 * Math.sin(Math.PI * t) + 0.03,
                            t -> 0.5 * alpha, RIM, -f.now * 0.2, 1);
                    ArtsGeometry.ribbon(v, m, edge, t -> 0.07 * Math.sin(Math.PI * t) + 0.01,
                            t -> 0.9 * alpha, HOT, -f.now * 0.35, 1);
                    // In flight the slit trails a violet wake.
                    if (f.part() == 0) {
                        // Ten points spaced 0.4 apart make a wake 3.6 long behind the slit, waved
                        // sideways by noise that drifts with time.
                        List<Vec3> plume = new ArrayList<>(10);
                        Vec3 side = ArtsGeometry.perpendicular(fwd);
                        for (int i = 0; i < 10; i++) {
                            double back = i * 0.4;
                            plume.add(at.subtract(fwd.scale(back)).add(side.scale(
                                    0.08 * ArtsGeometry.noise(f.now * 0.4 - i * 0.7, f.seed()))));
                        }
                        ArtsGeometry.ribbon(v, m, plume, t -> 0.20 * (1.0 - t),
                                t -> 0.55 * alpha * Math.pow(1.0 - t, 1.5), VIOLET, -f.now * 0.3, 2.0);
                    }
                }
                default -> {}
            }
        }

        /** The strike: a dark shell, a jagged ring and sparks thrown outward. */
        private void strike(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
            // k is progress through the impact, from 0 to 1; the impact draws nothing once it is
            // over.
            double k = f.age / Math.max(1, f.e.duration());
            if (k >= 1.0) return;
            Vec3 o = f.origin;
            Vec3 fwd = f.e.vector().lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : f.e.vector().normalize();
            double fade = (1.0 - ArtsGeometry.smooth(k)) * f.presence;
            // The opening completes early: k·2.5 reaches 1 at k = 0.4, and the fade then carries
            // the rest of the lifetime.
            double open = ArtsGeometry.easeOut(Math.min(1.0, k * 2.5));
            switch (pass) {
                case 13 -> {
                    ArtsGeometry.glow(v, m, f.rotation, o, 2.2 * (1.0 - k) + 0.5, RIM, 0.35 * fade);
                    // A white flash appears only in the first fifth of the impact, fading linearly
                    // from 0.9 at k = 0 to nothing at k = 0.2.
                    if (k < 0.2) ArtsGeometry.glow(v, m, f.rotation, o, 1.4, STAR, 0.9 * (1.0 - k / 0.2));
                }
                case 0 -> ArtsGeometry.shell(v, m, o, 0.25 + 0.55 * open * (1.0 - k * 0.6),
                        6, 10, VOID, 0.75 * fade, 0, 1, 0, 1, 0, Math.PI, null);
                case 14 -> {
                    // The jagged lip of the opening.
                    Vec3 u = ArtsGeometry.perpendicular(fwd);
                    Vec3 w = fwd.cross(u);
                    // The ring radius grows from 0.35 to 1.7 as open goes from 0 to 1.
                    double ring = 0.35 + 1.35 * open;
                    List<Vec3> lip = new ArrayList<>(17);
                    // The loop emits 17 points, and the last uses the same angle and hash index (i
                    // % 16) as the first, so the ring closes on itself. The jag seed changes every
                    // three units of f.now, so the lip re-rolls in steps, like the slit.
                    for (int i = 0; i <= 16; i++) {
                        double ang = i / 16.0 * Math.PI * 2;
                        double jag = 1.0 + 0.22 * (ArtsGeometry.hash(f.seed()
                                + (int) (f.now / 3.0), i % 16) - 0.5);
                        lip.add(o.add(u.scale(Math.cos(ang) * ring * jag))
                                .add(w.scale(Math.sin(ang) * ring * jag)));
                    }
                    ArtsGeometry.ribbon(v, m, lip, t -> 0.12, t -> 0.75 * fade, RIM, f.now * 0.2, 3);
                    ArtsGeometry.ribbon(v, m, lip, t -> 0.04, t -> 0.9 * fade, HOT, f.now * 0.3, 3);
                }
                case 20 -> {
                    // Sparks flying out from the rim.
                    for (int i = 0; i < 8; i++) {
                        Vec3 a = ArtsGeometry.rotate(ArtsGeometry.perpendicular(fwd), fwd,
                                ArtsGeometry.hash(f.seed(), 50 + i) * 6.28);
                        // The forward bias (hash − 0.3)·0.8 lies between −0.24 and 0.56, so most
                        // sparks lean along the direction of travel rather than back.
                        Vec3 d = a.add(fwd.scale((ArtsGeometry.hash(f.seed(), 60 + i) - 0.3) * 0.8)).normalize();
                        // Each spark's final reach lies between 0.4 and 2.6; easeOut(k)
                        // front-loads the travel, and the tail shortens to nothing as k reaches 1.
                        double travel = (0.4 + 2.2 * ArtsGeometry.hash(f.seed(), 70 + i)) * ArtsGeometry.easeOut(k);
                        Vec3 spark = o.add(d.scale(travel));
                        Vec3 tail = spark.add(d.scale(0.35 * (1.0 - k)));
                        ArtsGeometry.spindle(v, m, spark, tail, 0.05, 0.40, 4,
                                ArtsGeometry.hash(f.seed(), 80 + i) * 6.28 + k * 6, (i % 2 == 0) ? HOT : RIM,
                                0.9 * fade);
                    }
                }
                default -> {}
            }
        }
    }

    // ---- 972 torn air -----------------------------------------------------------

    /** Torn air: pieces of air flung outward from the target's head. */
    static final class TornAir implements ArtsLook {
        /**
         * Every frame uses passes 1, 20 and 13, whatever the part.
         */
        @Override public int passes(ArtsFrame f) { return ArtsGeometry.mask(1, 20, 13); }

        private static Vec3 head(ArtsFrame f) {
            // With a target the effect follows its eye position, made camera-relative by
            // subtracting f.camera; otherwise it stays at the origin.
            return f.target != null ? f.target.getEyePosition(f.partial).subtract(f.camera) : f.origin;
        }

        @Override
        public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
            double k = f.age / Math.max(1, f.e.duration());
            if (k >= 1.0) return;
            Vec3 at = head(f);
            // Unlike the other looks, the fallback here is a zero vector, which adds no bias to
            // the fragments.
            Vec3 pull = f.e.vector().lengthSqr() < 1e-6 ? new Vec3(0, 0, 0) : f.e.vector().normalize();
            // In the target's own view the ghost shell and head glow are skipped, and near
            // fragments are faded.
            boolean own = f.ownView();
            double fade = (1.0 - ArtsGeometry.smooth(k)) * f.presence;
            // a faint ghost of the air itself, gone almost at once
            if (pass == 1 && k < 0.22 && !own) {
                // The ghost shell shows only for k < 0.22, fading linearly to zero at that point.
                ArtsGeometry.shell(v, m, at, 0.55 + 0.10 * k, 6, 12, AIR, 0.30 * (1.0 - k / 0.22),
                        0, 1, 0, 1, 0, Math.PI, null);
            }
            for (int i = 0; i < 12; i++) {
                // Each of the 12 fragments takes a seed 97 apart, so its direction, speed, delay
                // and size are fixed for the whole effect.
                int s = f.seed() + 97 * i;
                Vec3 out = new Vec3(ArtsGeometry.hash(s, 1) - 0.5,
                        ArtsGeometry.hash(s, 2) - 0.5, ArtsGeometry.hash(s, 3) - 0.5);
                // A random offset too short to normalize falls back to straight up.
                out = out.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : out.normalize();
                // out has length 1 and the bias only 0.8, so their sum can never be zero before it
                // is normalized again.
                out = out.add(pull.scale(0.8)).normalize();  // biased along the effect's direction
                double speed = 0.10 + 0.18 * ArtsGeometry.hash(s, 4);
                double delay = ArtsGeometry.hash(s, 5) * 0.12;
                // Delays of up to 0.12 are stretched out so every fragment still finishes at k =
                // 1. With delay 0.1, k = 0.1 gives tt 0 and k = 0.55 gives tt 0.5.
                double tt = Math.max(0, k - delay) / (1.0 - delay);
                // The distance from the head is in blocks and scales with the effect's duration.
                // Speed 0.2 over 20 ticks takes a fragment from 0.5 out to 4.5.
                Vec3 bite = at.add(out.scale(0.5 + ArtsGeometry.easeOut(tt) * speed * f.e.duration()));
                double size = (0.12 + 0.14 * ArtsGeometry.hash(s, 6)) * (1.0 - tt * 0.7);
                // The second end of each spindle swings around out as tt grows, so the fragment
                // tumbles while it flies.
                Vec3 head = bite.add(ArtsGeometry.rotate(out, ArtsGeometry.perpendicular(out),
                        tt * (4 + 6 * ArtsGeometry.hash(s, 7))).scale(size * 2.2));
                // In first person, pieces close to the camera fade out.
                double clear = own ? Math.clamp((bite.length() - 0.6) / 1.5, 0.0, 1.0) : 1.0;
                double bf = fade * clear;
                // Pass 1 draws the body and pass 20 a thinner outline. Pass 13 skips the fragment
                // loop and only draws the head glow.
                if (pass == 1) {
                    ArtsGeometry.spindle(v, m, bite, head, size * 0.55, 0.45, 4,
                            ArtsGeometry.hash(s, 8) * 6.28 + tt * 5, AIR, 0.55 * bf);
                } else if (pass == 20) {
                    ArtsGeometry.spindle(v, m, bite, head, size * 0.20, 0.45, 4,
                            ArtsGeometry.hash(s, 8) * 6.28 + tt * 5, AIR_EDGE, 0.40 * bf);
                }
            }
            // A brief glow at the head, not shown in first person.
            if (pass == 13 && !own && k < 0.30) {
                // The glow lasts for the first 30% of the effect and fades linearly from 0.25 to
                // zero.
                ArtsGeometry.glow(v, m, f.rotation, at, 1.1, AIR_EDGE, 0.25 * (1.0 - k / 0.30));
            }
        }
    }

    // ---- 973 serpent rift -------------------------------------------------------

    /** The serpent rift: two crossed upright tears that open and close over the
     *  effect's lifetime. */
    static final class SerpentRift implements ArtsLook {
        /**
         * Both sheets are drawn on the same three passes. Pass 0 is the dark interior, 14 the
         * glowing walls and 13 the glow and stars.
         */
        @Override public int passes(ArtsFrame f) { return ArtsGeometry.mask(0, 14, 13); }
        @Override public int fade() { return 10; }

        @Override
        public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
            double extent = Math.max(1, f.e.duration());
            // The first factor opens the tear over the first 8 ticks. The closing factor's
            // argument is 0 at age duration − 16 and 1 at duration, so with a 60-tick effect the
            // tear closes from tick 44 to 60.
            double open = ArtsGeometry.smooth(f.age / 8.0)
                    * (1.0 - ArtsGeometry.smooth((f.age - (extent - 16.0)) / 16.0))
                    * f.presence;
            if (open <= 0.01) return;
            Vec3 at = f.origin;
            Vec3 fwd = f.e.vector().lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : f.e.vector().normalize();
            // The second sheet is turned a quarter turn about the vertical.
            Vec3 up = new Vec3(0, 1, 0);
            // If the direction is vertical, its cross product with up vanishes, so the first sheet
            // falls back to the x axis.
            Vec3 east = fwd.cross(up).lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : fwd.cross(up).normalize();
            for (int s = 0; s < 2; s++) {
                Vec3 lat = s == 0 ? east : ArtsGeometry.rotate(east, up, Math.PI / 2.0);
                // Height is at least 4 at full opening: a radius of 3 gives 6. The turned second
                // sheet is 80% as tall and 75% as wide.
                double height = Math.max(2.0, f.e.radius()) * 2.0 * open * (s == 0 ? 1.0 : 0.8);
                double width = 1.3 * open * (s == 0 ? 1.0 : 0.75);
                tear(pass, v, m, f, at, up, lat, height, width, open, s);
            }
        }

        /**
         * Builds the two side walls of one tear from 13 points running bottom to top, then draws
         * whichever layer the pass asks for.
         */
        private void tear(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 at,
                          Vec3 up, Vec3 lat, double height, double width, double open, int s) {
            // out is the normal of the sheet's plane; the stars are nudged 0.05 against it.
            Vec3 out = lat.cross(up);
            List<Vec3> wallA = new ArrayList<>(13);
            List<Vec3> wallB = new ArrayList<>(13);
            for (int i = 0; i <= 12; i++) {
                double y = i / 12.0;
                // sin(πy) is zero at both ends, so the two walls meet at the top and bottom and
                // are widest at mid-height.
                double bow = Math.sin(Math.PI * y) * width;
                // The same jag value pushes both walls apart or together, so the tear stays
                // symmetric about its spine. Adding s·31 keeps the two sheets' jags apart, and the
                // f.now / 3 term re-rolls them every three units of time.
                double jag = (ArtsGeometry.hash(f.seed() + s * 31 + (int) (f.now / 3.0), i) - 0.5)
                        * 0.25 * open;
                Vec3 spine = at.add(up.scale((y - 0.5) * height));
                wallA.add(spine.add(lat.scale(-bow - jag)));
                wallB.add(spine.add(lat.scale(bow + jag)));
            }
            switch (pass) {
                case 0 -> {
                    List<Vec3> dark = new ArrayList<>(13);
                    for (int i = 0; i <= 12; i++) {
                        // Since the walls mirror each other, these midpoints lie on the spine. The
                        // dark band is centred there and its width follows the same sine bow.
                        dark.add(ArtsGeometry.lerp(wallA.get(i), wallB.get(i), 0.5));
                    }
                    ArtsGeometry.ribbon(v, m, dark, t -> Math.sin(Math.PI * t) * width * 1.05,
                            t -> 0.9 * open, VOID, 0, 1);
                }
                case 14 -> {
                    for (List<Vec3> wall : List.of(wallA, wallB)) {
                        ArtsGeometry.ribbon(v, m, wall, t -> 0.22, t -> 0.7 * open, RIM, -f.now * 0.15, 2);
                        ArtsGeometry.ribbon(v, m, wall, t -> 0.07, t -> 0.9 * open, HOT, -f.now * 0.25, 2);
                    }
                }
                case 13 -> {
                    // Only the first sheet adds the broad violet glow, so the crossed pair does
                    // not draw it twice.
                    if (s == 0) ArtsGeometry.glow(v, m, f.rotation, at, height * 0.9, VIOLET, 0.25 * open);
                    // A few twinkling stars inside the tear.
                    for (int i = 0; i < 8; i++) {
                        // Heights are seeded per sheet, but the lateral offsets below use the
                        // plain seed, so both sheets share them.
                        double y = ArtsGeometry.hash(f.seed() + s * 97, 200 + i);
                        // The lateral offset is scaled by sin(πy) like the wall bow, which keeps
                        // the stars between the walls toward the narrow ends.
                        double a = (ArtsGeometry.hash(f.seed(), 220 + i) - 0.5) * 1.4
                                * Math.sin(Math.PI * y);
                        Vec3 mote = at.add(up.scale((y - 0.5) * height)).add(lat.scale(a * width))
                                .add(out.scale(-0.05));
                        // Each star twinkles between 0 and 1 at its own rate, and the + i term
                        // offsets its phase.
                        double tw = 0.5 + 0.5 * Math.sin(f.now
                                * (0.2 + 0.3 * ArtsGeometry.hash(f.seed(), 240 + i)) + i);
                        ArtsGeometry.glow(v, m, f.rotation, mote,
                                0.08 + 0.06 * ArtsGeometry.hash(f.seed(), 260 + i), STAR, 0.9 * open * tw);
                    }
                }
                default -> {}
            }
        }
    }

    // ---- 974 dust ---------------------------------------------------------------

    /** Dust: a ground burst, a dive, a crumbling line and a warning before the
     *  eruption. */
    static final class Dust implements ArtsLook {
        @Override public int passes(ArtsFrame f) {
            // Only part 3, the warning, uses pass 2, which holds its cracks. Every other part
            // draws everything on pass 0 and ignores the pass number.
            return f.part() == 3 ? ArtsGeometry.mask(0, 2) : ArtsGeometry.mask(0);
        }
        @Override public int fade() { return 10; }

        @Override
        public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
            switch (f.part()) {
                case 0 -> burst(v, m, f);
                case 1 -> dive(v, m, f);
                case 2 -> crumble(v, m, f);
                case 3 -> warn(pass, v, m, f);
                default -> {}
            }
        }

        /** Drops a camera-relative point onto the ground below it. */
        private static Vec3 onGround(ArtsFrame f, Vec3 p) {
            // The ground probe starts one block above the point. Only y is replaced, by the ground
            // height made camera-relative, so x and z are kept as given.
            Vec3 world = f.world(p);
            double y = ArtsGeometry.ground(world.x, world.y + 1.0, world.z);
            return new Vec3(p.x, y - f.camera.y, p.z);
        }

        /** One jet of grit: rises over {@code rise} ticks, then widens and fades as
         *  it settles. */
        private static void jet(VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 from,
                                double age, double rise, double height, double radius,
                                int seed, double fade) {
            // A non-positive age means the jet's staggered start has not come yet.
            if (age <= 0) return;
            double up = ArtsGeometry.easeOut(Math.min(1, age / rise));
            // Settling begins once the rise is done and completes after 1.6 more rise lengths:
            // with rise 5, from age 5 to 13.
            double settle = ArtsGeometry.smooth((age - rise) / (rise * 1.6));
            double alpha = fade * (1.0 - settle) * f.presence;
            if (alpha <= 0.01) return;
            // A fixed horizontal lean of up to ±0.25 per axis, applied quadratically along the
            // path, bends each jet's top to one side.
            Vec3 lean = new Vec3(ArtsGeometry.hash(seed, 1) - 0.5, 0,
                    ArtsGeometry.hash(seed, 2) - 0.5).scale(0.5);
            List<Vec3> path = new ArrayList<>(7);
            for (int i = 0; i <= 6; i++) {
                double t = i / 6.0;
                Vec3 p = from.add(0, t * height * up, 0)
                        .add(lean.scale(t * t * up))
                        .add(Math.sin(t * 3 + seed) * 0.05 * radius, 0, 0);
                path.add(p);
            }
            // The dust colour is shaded for the world position at the jet's foot.
            int body = ArtsGeometry.shade(DUST, f.world(from));
            // The tube widens from 0.35 to 1.25 times radius toward the top, and up to 1.8 times
            // more as it settles, while it grows more transparent toward the top.
            ArtsGeometry.tube(v, m, path, 6, t -> radius * (0.35 + 0.9 * t) * (1.0 + settle * 0.8),
                    t -> alpha * (1.0 - 0.55 * t), body, -f.now * 0.05, 1);
        }

        private void warn(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
            Vec3 base = onGround(f, f.origin);
            double radius = Math.max(1.5, f.e.radius());
            double lead = 26;   // length of the warning in ticks
            if (pass == 2) {
                // The cracks hold until age 26 and then fade out over the next 4 ticks.
                double fade = f.presence * (1.0 - ArtsGeometry.smooth((f.age - lead) / 4.0));
                // long cracks inching out from the middle — ground giving way
                for (int i = 0; i < 7; i++) {
                    double ang = ArtsGeometry.hash(f.seed(), 300 + i) * 6.28;
                    // Each of the seven cracks reaches 0.6 to 1.2 times the radius. It grows until
                    // its own time of 60–100% of the lead, about tick 16 to 26.
                    double reach = radius * (0.6 + 0.6 * ArtsGeometry.hash(f.seed(), 310 + i))
                            * ArtsGeometry.smooth(f.age / (lead * (0.6 + 0.4 * ArtsGeometry.hash(f.seed(), 320 + i))));
                    // A crack still too short to see is skipped.
                    if (reach < 0.1) continue;
                    Vec3 d = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                    List<Vec3> crack = new ArrayList<>(6);
                    for (int s = 0; s <= 5; s++) {
                        // Points step out along d, and each is jittered by up to ±0.125 across it.
                        // Every point is set onto the ground and lifted 0.03, so the crack follows
                        // the terrain.
                        Vec3 p = base.add(d.scale(reach * s / 5.0))
                                .add(new Vec3(-d.z, 0, d.x).scale(0.25 * (ArtsGeometry.hash(f.seed() + i, s) - 0.5)));
                        crack.add(onGround(f, p).add(0, 0.03, 0));
                    }
                    ArtsGeometry.ribbon(v, m, crack, t -> 0.09 * (1.0 - 0.7 * t), t -> 0.85 * fade, CRACK, 0, 1);
                }
                // The jets below belong to pass 0 alone.
                return;
            }
            // jets rising at staggered times across the area
            for (int i = 0; i < 11; i++) {
                int s = f.seed() + 131 * i;
                double ang = ArtsGeometry.hash(s, 1) * 6.28;
                // Taking the square root of the hash spreads the jets evenly over the disc's area
                // instead of bunching them at the centre.
                double r = radius * Math.sqrt(ArtsGeometry.hash(s, 2));
                Vec3 spot = onGround(f, base.add(Math.cos(ang) * r, 0, Math.sin(ang) * r));
                // Start times lie within the first 20 ticks of the lead, and the window narrows
                // for later indices: jet 10 starts by about tick 12.7.
                double start = ArtsGeometry.hash(s, 3) * (lead - 6.0) * (1.0 - 0.4 * (i / 11.0));
                // Jets that start later are made taller: the height factor rises from 0.6 toward
                // about 1.06.
                jet(v, m, f, spot, f.age - start, 5 + 3 * ArtsGeometry.hash(s, 4),
                        (1.6 + 3.2 * ArtsGeometry.hash(s, 5)) * (0.6 + 0.6 * start / lead),
                        0.30 + 0.25 * ArtsGeometry.hash(s, 6), s, 0.9);
            }
        }

        private void burst(VertexConsumer v, Matrix4f m, ArtsFrame f) {
            // Same progress scheme as the other looks: k runs 0 to 1 over the duration, and
            // nothing is drawn afterward.
            double k = f.age / Math.max(1, f.e.duration());
            if (k >= 1.0) return;
            Vec3 at = onGround(f, f.origin);
            double radius = Math.max(2.0, f.e.radius());
            double fade = (1.0 - ArtsGeometry.smooth(k)) * f.presence;
            int body = ArtsGeometry.shade(DUST, f.world(at));
            // the cloud standing where it was thrown
            ArtsGeometry.band(v, m, at, new Vec3(0, 1, 0), radius * (0.4 + 0.9 * ArtsGeometry.easeOut(k)),
                    1.2 + 4.0 * ArtsGeometry.easeOut(k), 18, body, 0.55 * fade, 0, 1, 0);
            // A second, darker band grows wider than the first, from 0.7 to 2 times the radius,
            // and stays lower.
            ArtsGeometry.band(v, m, at, new Vec3(0, 1, 0), radius * (0.7 + 1.3 * ArtsGeometry.easeOut(k)),
                    0.8 + 1.6 * ArtsGeometry.easeOut(k), 18, ArtsGeometry.shade(DARK_DUST, f.world(at)),
                    0.4 * fade, 0.3, 1, 0);
            // jets rising around the middle
            for (int i = 0; i < 9; i++) {
                int s = f.seed() + 71 * i;
                double ang = ArtsGeometry.hash(s, 1) * 6.28;
                Vec3 spot = onGround(f, at.add(Math.cos(ang) * radius * 0.6, 0, Math.sin(ang) * radius * 0.6));
                // Nine jets stand on a circle at 0.6 of the radius, each delayed by up to 3 ticks.
                jet(v, m, f, spot, f.age - ArtsGeometry.hash(s, 2) * 3.0, 4.0,
                        3.0 + 4.0 * ArtsGeometry.hash(s, 3), 0.4 + 0.3 * ArtsGeometry.hash(s, 4), s, 0.7);
            }
            // and rocks thrown outward, each on its own little ballistic
            for (int i = 0; i < 10; i++) {
                int s = f.seed() + 53 * i;
                double ang = ArtsGeometry.hash(s, 1) * 6.28;
                double out = (2.0 + 5.0 * ArtsGeometry.hash(s, 2)) * k;
                // Height follows (3…7)·k − 4k². With the lowest hash it peaks at 0.56 when k =
                // 0.375 and ends at −1, so with the 0.5 lift such a rock finishes half a block
                // below the ground point.
                double up = (3.0 + 4.0 * ArtsGeometry.hash(s, 3)) * k - 4.0 * k * k;   // arc then fall
                Vec3 grain = at.add(Math.cos(ang) * (radius * 0.4 + out), 0.5 + up,
                        Math.sin(ang) * (radius * 0.4 + out));
                // Each rock tumbles about the horizontal line it flies along, turning 6 to 14
                // radians over the effect.
                Vec3 spin = ArtsGeometry.rotate(new Vec3(0, 1, 0), new Vec3(Math.cos(ang), 0, Math.sin(ang)),
                        k * (6 + 8 * ArtsGeometry.hash(s, 4)));
                double len = 0.18 + 0.2 * ArtsGeometry.hash(s, 5);
                ArtsGeometry.spindle(v, m, grain.subtract(spin.scale(len)), grain.add(spin.scale(len)),
                        len * 0.8, 0.50, 5, ArtsGeometry.hash(s, 6) * 6.0,
                        ArtsGeometry.shade(DARK_DUST, f.world(grain)), fade);
            }
        }

        private void dive(VertexConsumer v, Matrix4f m, ArtsFrame f) {
            double k = f.age / Math.max(1, f.e.duration());
            if (k >= 1.0) return;
            Vec3 at = onGround(f, f.origin);
            double radius = Math.max(1.5, f.e.radius());
            double fade = (1.0 - ArtsGeometry.smooth(k)) * f.presence;
            // a shrinking dust band and a low dome over the spot
            ArtsGeometry.band(v, m, at, new Vec3(0, 1, 0), radius * (1.3 - 0.9 * ArtsGeometry.easeOut(k)),
                    2.2 * (1.0 - k * 0.7), 16, ArtsGeometry.shade(DUST, f.world(at)), 0.5 * fade, 0, 1, 0);
            ArtsGeometry.shell(v, m, at, radius * (0.8 + 0.4 * k), 4, 12,
                    ArtsGeometry.shade(DUST, f.world(at)), 0.3 * fade, 0, 1, 0, 1, 0, Math.PI / 2, null);
        }

        private void crumble(VertexConsumer v, Matrix4f m, ArtsFrame f) {
            double k = f.age / Math.max(1, f.e.duration());
            if (k >= 1.0) return;
            // The line follows only the horizontal part of the direction; with no direction it
            // runs along z.
            Vec3 fwd = f.e.vector().lengthSqr() < 1e-6 ? new Vec3(0, 0, 1)
                    : new Vec3(f.e.vector().x, 0, f.e.vector().z).normalize();
            double length = Math.max(2.0, f.e.radius()) * 1.6;
            // Opacity rises over the first quarter of the effect. The falling term's argument runs
            // from 0 at k = 0.4 to 1 at k = 1.
            double fade = ArtsGeometry.smooth(k * 4.0) * (1.0 - ArtsGeometry.smooth((k - 0.4) / 0.6)) * f.presence;
            // a row of dust clouds along the line, lifting and growing
            for (int i = 0; i < 7; i++) {
                // Seven clouds are spaced evenly from −length/2 to +length/2 about the origin,
                // each set on the ground beneath it.
                double along = (i / 6.0 - 0.5) * length;
                Vec3 block = onGround(f, f.origin.add(fwd.scale(along)))
                        .add(0, 0.4 + 1.5 * k * ArtsGeometry.hash(f.seed(), i), 0);
                double size = (0.9 + 0.6 * ArtsGeometry.hash(f.seed(), 10 + i)) * (1.0 + k * 0.8);
                ArtsGeometry.shell(v, m, block, size, 5, 12, ArtsGeometry.shade(DUST, f.world(block)),
                        0.45 * fade, f.now * 0.01, 1, 0, 1, 0, Math.PI, null);
            }
        }
    }

    // ---- 978 frost --------------------------------------------------------------

    /** Frost: a tumbling ice shard in flight and a burst of crystals where it lands. */
    static final class Frost implements ArtsLook {
        /**
         * Only the in-flight shard (part 0) uses pass 20, for its bright core. Hits (part 1) and
         * misses (part 2) draw passes 1, 14 and 13.
         */
        @Override public int passes(ArtsFrame f) {
            return switch (f.part()) {
                case 0 -> ArtsGeometry.mask(1, 14, 13, 20);
                case 1, 2 -> ArtsGeometry.mask(1, 14, 13);
                default -> 0;
            };
        }
        @Override public int fade() { return 6; }

        @Override
        public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
            switch (f.part()) {
                case 0 -> shard(pass, v, m, f, f.flight());
                case 1 -> burst(pass, v, m, f, true);
                case 2 -> burst(pass, v, m, f, false);
                default -> {}
            }
        }

        /** A thrown shard: a crystal wobbling in flight, leaving frost behind it. */
        private void shard(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, Vec3 at) {
            Vec3 fwd = f.e.vector().lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : f.e.vector().normalize();
            // The shard fades in over about two ticks and, once ending, fades out with the end
            // progress.
            double alpha = f.presence * ArtsGeometry.smooth(f.age / 2.0)
                    * (f.ending ? 1.0 - ArtsGeometry.smooth(f.endProgress) : 1.0);
            if (alpha <= 0.01) return;
            int s = f.seed();
            double spin = ArtsGeometry.hash(s, 1) * 6.28 + f.age * (0.5 + 0.3 * ArtsGeometry.hash(s, 2));
            Vec3 up = ArtsGeometry.perpendicular(fwd);
            // The axis wobbles around the flight direction instead of tumbling freely.
            Vec3 axis = ArtsGeometry.rotate(fwd, up, Math.sin(spin) * 0.6).normalize();
            double length = 0.55 + 0.15 * ArtsGeometry.hash(s, 3);
            switch (pass) {
                case 13 -> {
                    // A small glow at the core and frost motes drifting behind.
                    ArtsGeometry.glow(v, m, f.rotation, at, 0.45, ICE_EDGE, 0.3 * alpha);
                    for (int a = 0; a < 4; a++) {
                        // Four motes cycle every 7.5 ticks (6 / 0.8). As t2 runs 0 to 1 each one
                        // trails 1.4 behind and spreads 0.35 sideways.
                        double life = (f.age * 0.8 + ArtsGeometry.hash(s, 20 + a) * 6.0) % 6.0;
                        double t2 = life / 6.0;
                        Vec3 flake = at.subtract(fwd.scale(t2 * 1.4))
                                .add(ArtsGeometry.rotate(up, fwd, ArtsGeometry.hash(s, 30 + a) * 6.28)
                                        .scale(t2 * 0.35));
                        ArtsGeometry.glow(v, m, f.rotation, flake, 0.07 * (1.0 - 0.5 * t2),
                                RIME, 0.8 * alpha * (1.0 - t2));
                    }
                }
                case 1 -> {
                    // the crystal, with a smaller offset spike
                    ArtsGeometry.spindle(v, m, at.subtract(axis.scale(length * 0.5)), at.add(axis.scale(length * 0.5)),
                            0.16, 0.45, 5, spin, ICE, 0.9 * alpha);
                    // The smaller spike starts 0.08 off centre and points 0.7 rad away from the
                    // main axis, at 45% of its length.
                    Vec3 skew = ArtsGeometry.rotate(up, fwd, ArtsGeometry.hash(s, 4) * 6.28).scale(0.08);
                    ArtsGeometry.spindle(v, m, at.add(skew), at.add(skew).add(ArtsGeometry.rotate(axis, up, 0.7).scale(length * 0.45)),
                            0.08, 0.40, 4, spin * 1.3, ICE_EDGE, 0.85 * alpha);
                }
                case 14 -> {
                    // frost turning loose off the shard in the air behind it
                    List<Vec3> veil = new ArrayList<>(9);
                    Vec3 lat = fwd.cross(up);
                    for (int i = 0; i < 9; i++) {
                        // Nine points 0.32 apart give a veil 2.56 long. Two noise channels with
                        // different seeds wave it in both cross directions.
                        double back = i * 0.32;
                        veil.add(at.subtract(fwd.scale(back))
                                .add(up.scale(0.07 * ArtsGeometry.noise(f.now * 0.5 - i * 0.8, s)))
                                .add(lat.scale(0.07 * ArtsGeometry.noise(f.now * 0.45 - i * 0.7, s + 9))));
                    }
                    ArtsGeometry.ribbon(v, m, veil, t -> 0.13 * (1.0 - t), t -> 0.6 * alpha * Math.pow(1.0 - t, 1.4),
                            ICE_EDGE, -f.now * 0.25, 2);
                }
                case 20 -> {
                    // a bright rime core along the axis
                    ArtsGeometry.spindle(v, m, at.subtract(axis.scale(length * 0.3)), at.add(axis.scale(length * 0.3)),
                            0.06, 0.5, 4, spin, RIME, 0.7 * alpha);
                }
                default -> {}
            }
        }

        /**
         * crystal is true for part 1 and false for part 2. On a hit with a live target, the burst
         * centres at the target's mid-height; otherwise it stays at the origin.
         */
        private void burst(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f, boolean crystal) {
            double k = f.age / Math.max(1, f.e.duration());
            if (k >= 1.0) return;
            int s = f.seed();
            Vec3 at = crystal && f.target != null ? f.body.add(0, f.targetHeight * 0.5, 0) : f.origin;
            // This fallback is straight up, unlike the +z fallback used by the shard.
            Vec3 fwd = f.e.vector().lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : f.e.vector().normalize();
            double fade = (1.0 - ArtsGeometry.smooth(k)) * f.presence;
            double size = Math.max(0.5, f.e.radius());
            switch (pass) {
                case 1 -> {
                    int count = crystal ? 9 : 7;
                    for (int i = 0; i < count; i++) {
                        Vec3 a = ArtsGeometry.rotate(ArtsGeometry.perpendicular(fwd), fwd,
                                ArtsGeometry.hash(s, 50 + i) * 6.28);
                        // The bias range differs by case. A hit gives −0.18 to 0.72, mostly
                        // forward; a miss gives −0.45 to 0.45, spraying evenly both ways.
                        Vec3 d = a.add(fwd.scale((ArtsGeometry.hash(s, 60 + i) - (crystal ? 0.2 : 0.5)) * 0.9)).normalize();
                        double t = f.age;
                        double speed = crystal ? 0.09 : 0.05;
                        speed += 0.07 * ArtsGeometry.hash(s, 70 + i);
                        // Motion runs on raw ticks, not k: a straight line at speed × size per
                        // tick, minus 0.00665·t², so at tick 20 a crystal has dropped 2.66.
                        Vec3 p = at.add(d.scale(speed * t * size)).add(0, -0.00665 * t * t, 0);
                        double spin = ArtsGeometry.hash(s, 80 + i) * 6.28
                                + t * (0.3 + 0.3 * ArtsGeometry.hash(s, 90 + i));
                        // Crystals shrink to 40% of their length by the end.
                        double len = (0.16 + 0.14 * ArtsGeometry.hash(s, 100 + i)) * (1.0 - 0.6 * k);
                        Vec3 ax = ArtsGeometry.rotate(d, ArtsGeometry.perpendicular(d), spin);
                        ArtsGeometry.spindle(v, m, p.subtract(ax.scale(len * 0.5)), p.add(ax.scale(len * 0.5)),
                                0.05, 0.45, 4, spin, (i % 3 == 0) ? RIME : ICE, 0.9 * fade);
                    }
                }
                case 13 -> {
                    // Both glow sizes shrink toward 0.3 as k rises, from 1.5 on a hit or 1.0 on a
                    // miss. An extra bright flash lasts the first quarter of the effect.
                    ArtsGeometry.glow(v, m, f.rotation, at, crystal ? 1.2 * (1.0 - k) + 0.3 : 0.7 * (1.0 - k) + 0.3,
                            ICE_EDGE, 0.35 * fade);
                    if (k < 0.25) ArtsGeometry.glow(v, m, f.rotation, at, crystal ? 0.9 : 0.5,
                            RIME, 0.8 * (1.0 - k / 0.25));
                }
                case 14 -> {
                    // break leaves the switch, so a miss draws no ring.
                    if (!crystal) break;
                    // A jagged frost ring, only on a direct hit.
                    Vec3 u = ArtsGeometry.perpendicular(fwd);
                    Vec3 w = fwd.cross(u);
                    // The ring grows from 0.3 to 1.4 and reaches full size at k ≈ 0.45.
                    double ring = 0.3 + 1.1 * ArtsGeometry.easeOut(Math.min(1, k * 2.2));
                    List<Vec3> halo = new ArrayList<>(17);
                    for (int i = 0; i <= 16; i++) {
                        double ang = i / 16.0 * Math.PI * 2;
                        // Using i % 16 gives the seventeenth point the same wobble as the first,
                        // so the ring closes without a seam.
                        double wob = 1.0 + 0.18 * (ArtsGeometry.hash(s, 110 + i % 16) - 0.5);
                        halo.add(at.add(u.scale(Math.cos(ang) * ring * wob))
                                .add(w.scale(Math.sin(ang) * ring * wob)));
                    }
                    ArtsGeometry.ribbon(v, m, halo, t -> 0.09, t -> 0.7 * fade, ICE_EDGE, f.now * 0.2, 3);
                }
                default -> {}
            }
        }
    }
}
