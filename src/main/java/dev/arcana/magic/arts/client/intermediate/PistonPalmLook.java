/*
 * Draws the client-side visuals of a multi-part palm strike and fires its one-shot shakes,
 * photons, poses and world particles. `passes` tells which render passes the current part uses,
 * and `draw` sends each pass to the wind-up while charging or to one routine per part. `frame` and
 * `tick` run the one-shot effects, and `tick` also records the target's recent positions for the
 * wake. Data that must outlive one call (cached outlines and face lists, the last palm and haul
 * points, the wake path) sits in a static map keyed by effect id. Every routine reads its inputs
 * from the effect's point list, whose layout differs by part, and seeded hashes scatter the
 * particles so one effect looks the same from frame to frame.
 */
package dev.arcana.magic.arts.client.intermediate;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.arcana.magic.arts.client.ArtsClient;
import dev.arcana.magic.arts.client.ArtsFrame;
import dev.arcana.magic.arts.client.ArtsGeometry;
import dev.arcana.magic.arts.client.ArtsLook;
import dev.arcana.magic.arts.client.ArtsPhoton;
import dev.arcana.magic.arts.client.ArtsPoses;
import dev.arcana.magic.arts.client.ArtsShake;
import dev.arcana.magic.arts.client.advanced.CastBody;
import dev.arcana.magic.fire.client.FireGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Piston Palm look. Eight parts: the ram (0), the lifted piece (1), its slide (2),
 * the impact (3), the crush (4), the halt (5), the brace (6) and the wake (7),
 * plus the wind-up while charging.
 */
public final class PistonPalmLook implements ArtsLook {

    // Palette.
    private static final int STONE = 0xB9AE9A;
    private static final int STONE_LIGHT = 0xDDD4C2;
    private static final int ROD = 0x958D80;
    private static final int DARK = 0x1A120A;
    private static final int AMBER = 0xFFAE45;
    private static final int HOT = 0xFFEBC4;
    /**
     * Colour the piece halo moves toward as its effect ends: `piece` mixes AMBER toward it by
     * `endProgress`, while HOT moves toward a fixed orange.
     */
    private static final int COOL = 0x962E10;
    /**
     * Plate colour when the ram's mode (x of point 1) is 1; in that mode STICKY_GLOW replaces
     * AMBER on the shell in pass 20.
     */
    private static final int STICKY = 0x7FC456;
    private static final int STICKY_GLOW = 0xB6F08A;
    private static final int FLASH = 0xFFF2DC;
    /**
     * Flash and ring colour for met 8, both on the ram's struck face and in the impact.
     */
    private static final int TURNED = 0xD8E6FF;
    /**
     * Impact flash colour for met 7, used in place of FLASH.
     */
    private static final int ALLY = 0xCFF7B0;
    /**
     * Light-pass colour of the three air streaks in the wake.
     */
    private static final int AIR = 0xF2ECE0;
    /**
     * Base colour of crush rubble and wake dust, shaded by world position before use.
     */
    private static final int GROUND_DUST = 0xC2B8A4;

    // Pose and photon ids.
    private static final String BRACE = "arcana:a40_piston_palm_brace";
    /**
     * Pose played once on the owner in `frame` when the ram's mode is 1 and its age has reached 2.
     */
    private static final String YANK = "arcana:a40_piston_palm_yank";
    /**
     * Photon id spawned once on impact met 1, 3 or 6 and on every crush; GRIND is spawned once at
     * the halt front.
     */
    private static final String SLAM = "arcana:a40_piston_palm_slam";
    private static final String GRIND = "arcana:a40_piston_palm_grind";

    /**
     * Scaled in `ram` by squash, scale, crumble shrink and up to 1.6 times for the biggest head,
     * so the face thickens as the head widens.
     */
    private static final double DEPTH = 0.15; // face half-depth
    private static final double WIDEST_HEAD = 1.5; // widest head size
    /**
     * Cap on the impact flash half-size for ordinary hits, and the starting size for a hit on
     * several faces.
     */
    private static final double FLASH_HALF = 0.8; // impact flash half-size
    /**
     * Upper limit for the multi-face flash; with nine or more faces the formula reaches 1.3 even
     * without the held bonus.
     */
    private static final double FLASH_WIDE = 1.3; // widest flash
    private static final double FLASH_ALPHA = 0.55; // impact flash alpha
    /**
     * The flash alpha factor is (1 - age / 3) squared, so it is 1 at age 0, about 0.44 at age 1
     * and gone from age 3.
     */
    private static final double FLASH_TICKS = 3.0; // impact flash duration, ticks
    /**
     * Multiplies the flash half-size when the owner is seen in first person.
     */
    private static final double FIRST_PERSON_FLASH = 0.45; // first-person flash scale
    /**
     * Also scales halt dust size and alpha, the halt ring alpha and the grind photon when the
     * halt's done flag is set.
     */
    private static final double FIRST_PERSON_BURST = 0.6; // first-person burst scale

    private static final int CELL_RINGS = 3; // cell rings shown on an impact
    private static final int CELL_RINGS_HELD = 5; // cell rings shown on a held impact
    /**
     * The budgets below feed `budget`, which scales them by the step weight and then caps them by
     * the number of available faces.
     */
    private static final int MOVE_DUST = 6; // leading-face dust puffs
    private static final int MOVE_GRIT = 3; // trailing-face settle puffs
    private static final int MOVE_CHIPS = 5; // leading-face chips
    private static final int MOVE_SPARKS = 4; // level sliding sparks
    /**
     * Weight used once the slide has more than one step; for example budget(6, 0.4, 2) rounds 2.4
     * to 2, so later steps raise two dust puffs instead of six.
     */
    private static final double LATER_STEPS = 0.4; // rate after the first step
    /**
     * Upper limit on kept wake positions; wake dust also fades out by a position's index divided
     * by this value.
     */
    private static final int WAKE = 9; // wake samples

    // ---- per-live-effect state, a bounded id-keyed store ----
    private static final class Kept {
        // Piece outline, rebuilt when the points change
        List<Vec3> source;
        /**
         * Seams, cracks and faces are parallel results of one rebuild in `piece`: crack i is built
         * from seam i, and both lists are read by the same index.
         */
        List<PistonPalmForms.Seam> seams = List.of();
        List<PistonPalmForms.Crack> cracks = List.of();
        List<PistonPalmForms.Face> faces = List.of();
        // Slide faces keyed the same way
        final List<Vec3> lead = new ArrayList<>(); // leading faces {pos}
        final List<Vec3> trail = new ArrayList<>(); // vacated faces {pos}
        /**
         * Filled only by `faces`; holds one state id per entry of `lead`, read by `tick` to pick
         * block particles.
         */
        final List<Integer> leadState = new ArrayList<>(); // block state id per leading face
        /**
         * One colour per entry of `lead`, rebuilt together with it, so both lists keep the same
         * length.
         */
        int[] leadColor = new int[0];
        int[] trailColor = new int[0];
        // Halt front: centre of the stopped faces, `cross` its half-size
        Vec3 front = Vec3.ZERO;
        /**
         * Stays 1.0 when no stopped faces were found; `frame` clamps it to 0.8..2.5 for the grind
         * photon scale.
         */
        double cross = 1.0;
        /**
         * Oldest position at the head and newest at the tail; `tick` appends at the tail and trims
         * from the head.
         */
        final ArrayDeque<Vec3> path = new ArrayDeque<>(); // wake positions, world space
        /**
         * The value of `f.now`, truncated, when the newest position was added; `wake` subtracts
         * the index from it so each stored position keeps a stable tick number.
         */
        long pathTick;
        /**
         * Kept in world space (camera added back) so the base can still be placed after the owner
         * is gone, even if the camera has moved.
         */
        Vec3 palm; // ram base, world space
        /**
         * World-space point where the head last met the hauled body, reused when the entity can no
         * longer be found.
         */
        Vec3 held; // last haul point, world space
        /**
         * Compared with `f.now` in `kept`; an entry unseen for more than 60 is dropped in the next
         * sweep.
         */
        double seen; // last touched; idle entries are evicted
    }

    /**
     * Shared by every effect drawn with this look; entries are made on demand by `kept` and
     * removed only by its sweep.
     */
    private static final Map<UUID, Kept> KEPT = new HashMap<>();
    /**
     * Scratch array reused by each `wake` call: slot 0 holds the current body point and up to nine
     * more slots hold kept positions, matching WAKE.
     */
    private static final Vec3[] LINE = new Vec3[10];

    /** Wind-up while charging: the rod and head gathering at the owner's hand. */
    private void windUp(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // The hand and forward direction both come from the owner, so nothing can be placed
        // without one.
        if (f.owner == null)
            return; // the wind-up lives on the owner
        // `smooth` gets age/10, so its input reaches 1 after ten ticks of charging; k then drives
        // how far the head has pulled in.
        final double k = ArtsGeometry.smooth(f.age / 10.0);
        final double alpha = f.presence;
        final Vec3 hand = CastBody.hand(f, f.owner, true);
        // Falls back to the owner's forward direction when the effect vector is too short to
        // normalize.
        final Vec3 look = f.e.vector().lengthSqr() < 1e-6 ? CastBody.forward(f, f.owner) : f.e.vector().normalize();
        // The head sits 0.62 ahead of the hand and moves back by up to 0.34 as k grows, so at k =
        // 1 it sits 0.28 ahead.
        final Vec3 head = hand.add(look.scale(0.62 - 0.34 * k));
        if (pass == 4) {
            // The rod ghost and the two faces of the head.
            ArtsGeometry.spindle(v, m, hand.subtract(look.scale(0.15)), head, 0.09, 0.50, 6, 0, ROD,
                    alpha);
            ArtsGeometry.disc(v, m, head, look, 0.26, f.seed(), STONE, alpha);
            ArtsGeometry.disc(v, m, head, look.scale(-1), 0.26, f.seed(), STONE_LIGHT, alpha);
        } else if (pass == 14) {
            // A breathing ring at the head and smaller rings along the rod.
            ArtsGeometry.ring(v, m, head, look, 0.27, 0.025, 24, AMBER, (0.5 + 0.5 * Math.sin(f.now * 0.8)) * alpha, 0, 4);
            // Three rings at 1/4, 2/4 and 3/4 of the way from hand to head, fading in with k.
            for (int i = 1; i <= 3; i++)
                ArtsGeometry.ring(v, m, ArtsGeometry.lerp(hand, head, i / 4.0), look, 0.11, 0.02, 16, AMBER, 0.5 * k * alpha, 0, 2);
        } else if (pass == 13)
            ArtsGeometry.glow(v, m, f.rotation, head, 0.45 + 0.2 * k, AMBER, 0.35 * alpha);
    }

    /**
     * Each list names exactly the pass cases that the part's routine in `draw` handles. For
     * example, part 1 lists 2, 14, 13 and 20, which are the branches of `piece`. While charging,
     * the list matches the three branches of `windUp`.
     */
    @Override
    public int passes(ArtsFrame f) {
        if (f.charging())
            return ArtsGeometry.mask(4, 14, 13); // rod ghost, rings, glow
        return switch (f.part()) {
            case 0 -> ArtsGeometry.mask(0, 1, 4, 20, 2, 14, 13);
            case 1 -> ArtsGeometry.mask(2, 14, 13, 20);
            case 2 -> ArtsGeometry.mask(0, 1, 14);
            case 3 -> ArtsGeometry.mask(0, 1, 2, 14, 13);
            case 4 -> ArtsGeometry.mask(0, 1, 2, 14, 13);
            case 5 -> ArtsGeometry.mask(0, 1, 2, 14);
            case 6 -> ArtsGeometry.mask(1, 4, 2, 14, 13);
            case 7 -> ArtsGeometry.mask(0, 2, 14);
            // An unknown part asks for no passes, and `draw` also ignores it.
            default -> 0;
        };
    }

    @Override
    public void draw(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Charging takes priority over the part, so the part routines only ever see a released
        // effect.
        if (f.charging()) {
            windUp(pass, v, m, f);
            return;
        }
        // A negative age draws nothing for any part; `frame` and `tick` make the same check after
        // `adopt`.
        if (f.age < 0)
            return;
        switch (f.part()) {
            case 0 -> ram(pass, v, m, f);
            case 1 -> piece(pass, v, m, f);
            case 2 -> move(pass, v, m, f);
            case 3 -> impact(pass, v, m, f);
            case 4 -> crush(pass, v, m, f);
            case 5 -> halt(pass, v, m, f);
            case 6 -> braced(pass, v, m, f);
            case 7 -> wake(pass, v, m, f);
            default -> { }
        }
    }

    /**
     * Looks up or creates the entry for the effect's id and stamps it with the current time. The
     * sweep runs before the lookup, so an entry idle for more than 60 can be dropped and then
     * recreated empty, losing its cached outline and paths.
     */
    private static Kept kept(ArtsFrame f) {
        final double now = f.now;
        // Sweep idle entries once the store grows past its cap.
        if (KEPT.size() > 32)
            KEPT.values().removeIf(old -> now - old.seen > 60);
        final Kept k = KEPT.computeIfAbsent(f.e.id(), id -> new Kept());
        k.seen = now;
        return k;
    }

    /**
     * Plain linear mix: t = 0 gives a and t = 1 gives b, and t is not clamped.
     */
    private static double mixd(double a, double b, double t) { return a + (b - a) * t; }

    // Budget by intensity, round-robin chosen so every part of the plate shows.
    private static int budget(int full, double weight, int least) {
        // Scales a full count by the weight, rounds it and never goes below `least`; budget(3,
        // 0.4, 1) rounds 1.2 to 1, and budget(6, 1.0, 2) stays 6.
        return Math.max(least, (int) Math.round(full * weight));
    }

    /**
     * Spreads n picks evenly over `size` slots, moved by a seeded offset. With n = 3, size = 9 and
     * an offset of 0.5, j = 0, 1, 2 give slots 1, 4 and 7. The modulo keeps the last pick in range
     * when the offset pushes it past the end.
     */
    private static int pick(int j, int n, int size, int seed) {
        return (int) ((j + ArtsGeometry.hash(seed, 77)) * size / n) % size;
    }

    // ================================================================== F0 RAM
    private static final class Ram {
        /**
         * Result of `shape`, read by `ram`: base and tip are camera-relative, fwd faces the struck
         * surface and dir points from base to contact.
         */
        Vec3 base = Vec3.ZERO, tip = Vec3.ZERO, fwd = new Vec3(0, 0, 1), dir = new Vec3(0, 0, 1);
        double scale, head, rod, retract, squash, half, big, crumble;
        int met, mode;
        boolean fp;
    }

    /**
     * Because this one instance is overwritten by each `shape` call, its fields are only valid
     * until the next call.
     */
    private static final Ram R = new Ram(); // shape() runs per draw call; allocate once

    /**
     * Works out the ram's geometry for this frame from the point list and the owner. It also
     * updates the per-effect palm and haul memory in `kept`, so a call here changes state that
     * later frames rely on.
     */
    private static Ram shape(ArtsFrame f) {
        final Ram r = R;
        final Kept k = kept(f);
        final List<Vec3> pts = f.e.points();
        // Missing points fall back to defaults.
        final Vec3 normal = pts.size() > 0 ? pts.get(0) : Vec3.ZERO;
        // Meta: x is the mode (1 shows the sticky plate and the yank pose), y is the step count
        // passed to `slid`, and z is the detach age, with a negative value meaning not yet
        // detached.
        final Vec3 meta = pts.size() > 1 ? pts.get(1) : new Vec3(0, 0, 3);
        // Info: x is the met code, y is 0.5 or more when the ram is anchored at the origin, and z
        // is the slide start age, with a negative value meaning no slide.
        final Vec3 info = pts.size() > 2 ? pts.get(2) : Vec3.ZERO;
        final Vec3 slide = pts.size() > 3 ? pts.get(3) : Vec3.ZERO;
        // Head info: y is the full head half-size before clamping, and z is the yanked entity's
        // id, with a negative value meaning none.
        final Vec3 headInfo = pts.size() > 4 ? pts.get(4) : new Vec3(0, 0.42, -1);
        r.mode = (int) meta.x;
        r.met = (int) info.x;
        final int attached = (int) meta.y;
        double detach = meta.z;
        final double moveStart = info.z;
        final double age = f.age;
        // age minus endAge is the age at which the ending began. For example, at age 30 with
        // endAge 4, a ram with no detach, or a later one, detaches at 26, and never earlier than
        // age 1.
        if (f.ending) {
            // A ram that never got its retraction detaches once the effect starts ending.
            final double endStart = f.age - f.endAge;
            if (detach < 0 || detach > endStart)
                detach = Math.max(1, endStart);
        }
        // Origin plus the effect vector gives the contact point in the same camera-relative frame
        // as the origin.
        final Vec3 contact = f.origin.add(f.e.vector());
        // The base follows the owner's palm unless the ram is anchored.
        final boolean follows = info.y < 0.5;
        // A live owner gives the palm directly and refreshes the stored world copy. Without an
        // owner, the stored copy is moved back into camera space. An anchored ram, or one that
        // never saw its owner, starts at the origin.
        if (follows && f.owner != null) {
            r.base = PistonPalmForms.palm(f.owner, f.partial, f.camera);
            k.palm = r.base.add(f.camera);
        } else if (follows && k.palm != null)
            r.base = k.palm.subtract(f.camera);
        else
            r.base = f.origin;
        r.fp = follows && PistonPalmForms.firstPerson(f.owner);
        // Retraction starts at the detach age and its input reaches 1 six ticks later; before
        // detach it stays 0.
        r.retract = detach >= 0 && age > detach ? ArtsGeometry.smooth((age - detach) / 6.0) : 0;
        // The slide time is capped at the detach age, so a detached head stops following the slide
        // and only retracts.
        Vec3 held = contact.add(slide.scale(moveStart >= 0
                ? PistonPalmForms.slid(Math.min(age, detach >= 0 ? detach : age) - moveStart, attached)
                : 0));
        boolean hauling = false;
        // A yanked entity pulls the head along with it.
        final int yank = (int) Math.round(headInfo.z);
        // The yank is only checked once the thrust has reached the target at age 2. After detach
        // the entity is no longer looked up, so the last haul point stays fixed.
        if (yank >= 0 && age >= 2) {
            final ClientLevel level = Minecraft.getInstance().level;
            final Entity e = level != null && !(detach >= 0 && age > detach) ? level.getEntity(yank) : null;
            if (e != null) {
                final Vec3 body = e.getPosition(f.partial).add(0, e.getBbHeight() * 0.5, 0).subtract(f.camera);
                final Vec3 back = body.subtract(r.base);
                final double len = back.length();
                // Stop at the near side of the hauled body, not its centre.
                held = len < 1e-3 ? body
                        : body.subtract(back.scale(Math.min(len * 0.5, e.getBbWidth() * 0.5 + 0.05) / len));
                k.held = held.add(f.camera);
                hauling = true;
            } else if (k.held != null) {
                held = k.held.subtract(f.camera);
                hauling = true;
            }
        }
        final Vec3 toward = contact.subtract(r.base);
        // If the contact sits on the base, +z is used as the direction.
        r.dir = toward.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : toward.normalize();
        final Vec3 reach = held.subtract(r.base);
        // The head faces along the haul line while hauling, otherwise against the surface normal
        // when one was given, and otherwise along the base-to-contact direction.
        r.fwd = hauling && reach.lengthSqr() > 1e-4 ? reach.normalize()
                : normal.lengthSqr() > 0.5 ? normal.scale(-1) : r.dir;
        // Thrust out over the first two ticks, then hold and retract.
        Vec3 tip;
        // During the first two ticks the tip travels out with u = (age/2)^1.6, so at age 1 it is
        // about a third of the way and speeds up toward contact.
        if (age < 2) {
            final double u = Math.pow(Math.clamp(age / 2.0, 0, 1), 1.6);
            tip = r.base.add(contact.subtract(r.base).scale(u));
            if (detach >= 0 && age > detach)
                tip = ArtsGeometry.lerp(tip, r.base, r.retract);
        } else
            tip = ArtsGeometry.lerp(held, r.base, ArtsGeometry.easeIn(r.retract) * 0.4 + r.retract * 0.6);
        r.tip = tip;
        // At age 2 the face is squashed to 0.65 times its depth, and `smooth`'s input reaches 1
        // three ticks later, when it returns to full depth.
        r.squash = age >= 2 ? 1.0 - 0.35 * (1.0 - ArtsGeometry.smooth((age - 2) / 3.0)) : 1;
        final double full = Math.clamp(headInfo.y, 0.20, 1.80);
        // The half-size grows from min(0.42, full) toward the full size as age/2 goes from 0 to 1,
        // so a small head stays the same and a large one swells.
        r.half = mixd(Math.min(0.42, full), full, ArtsGeometry.smooth(age / 2.0));
        // Maps head sizes 0.42..1.5 onto 0..1; for example a full size of 0.96 gives 0.5, and
        // anything at or above 1.5 gives 1.
        r.big = Math.clamp((full - 0.42) / 1.08, 0, 1);
        // Only met 4 crumbles the head, starting at impact.
        r.crumble = r.met == 4 ? ArtsGeometry.smooth((age - 2) / 3.0) : 0;
        // The head shrinks away as it crumbles and also fades once retraction passes 0.55.
        r.head = (1.0 - r.crumble) * (1.0 - ArtsGeometry.smooth((r.retract - 0.55) / 0.45));
        // The rod stays until retraction passes 0.70 and then fades over the rest.
        r.rod = 1.0 - ArtsGeometry.smooth((r.retract - 0.70) / 0.30);
        // Shrinks to 0.7 at full retraction, and is smaller again in first person.
        r.scale = (1.0 - 0.3 * r.retract) * (r.fp ? 0.8 : 1.0);
        return r;
    }

    private void ram(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        final Ram r = shape(f);
        // Full alpha until the effect ends, then the effect's presence.
        final double alpha = f.ending ? f.presence : 1;
        final double age = f.age;
        final int seed = f.seed();
        final double length = r.tip.distanceTo(r.base);
        final Vec3[] axes = PistonPalmForms.axes(r.fwd);
        final Vec3 fwd = axes[0], up = axes[1], right = axes[2];
        // The front plate sits 0.02 behind the tip so the face does not poke past the contact.
        final Vec3 front = r.tip.subtract(fwd.scale(0.02));
        final double shrink = 1 - r.crumble; // the struck face reads smaller as it crumbles
        // For example, with squash 1, scale 1, no crumble and big 0.5, the half-depth is 0.15 *
        // 1.3 = 0.195.
        final double hf = DEPTH * r.squash * r.scale * shrink * (1 + 0.6 * r.big);
        final double hs = r.half * r.scale * shrink;
        // The body centre is one half-depth behind the front and `back` is a full depth behind it;
        // the rod and crumble cracks both end at `back`.
        final Vec3 centre = front.subtract(fwd.scale(hf));
        final Vec3 back = centre.subtract(fwd.scale(hf));
        // In first person, a head wider than 0.6 is drawn at 0.6 alpha so it does not hide the
        // view.
        final double see = r.fp && hs > 0.6 ? 0.6 : 1.0; // a wide head fades in first person
        switch (pass) {
            case 0 -> {
                // Dust gathering around the palm.
                if (age > 16 || r.base.length() < 0.6)
                    return;
                final Vec3[] ax = PistonPalmForms.axes(r.dir);
                final double small = r.fp ? 0.4 : 1.0;
                // Five puffs set 2.39996 rad apart (the golden angle), so they spread evenly
                // around the palm without lining up.
                for (int i = 0; i < 5; i++) {
                    final double delay = ArtsGeometry.hash(seed, i + 30) * 1.5;
                    final double t = age - delay;
                    final double life = 10 + 6 * ArtsGeometry.hash(seed, i + 31);
                    if (t < 0 || t > life)
                        continue;
                    final double u = t / life;
                    final double ang = i * 2.39996 + ArtsGeometry.hash(seed, i + 32);
                    Vec3 p = r.base
                            .add(ax[1].scale(Math.cos(ang)).add(ax[2].scale(Math.sin(ang)))
                                    .scale((0.25 + 0.8 * ArtsGeometry.easeOut(u)) * (r.fp ? 1.3 : 1)))
                            .add(r.fp ? r.dir.scale(0.6 * ArtsGeometry.easeOut(u)) : r.dir.scale(-0.15 * u))
                            .add(0, 0.2 * u, 0); // and lift as they spread
                    // Puff size grows up to 2.6 times as it spreads and is cut to 0.4 in first
                    // person.
                    final double s = (0.12 + 0.12 * ArtsGeometry.hash(seed, i + 33))
                            * (1 + 1.6 * ArtsGeometry.easeOut(u)) * small;
                    PistonPalmForms.dust(v, m, p, s, s * 0.8, s, age * 0.06 + i,
                            ArtsGeometry.shade(0xCDC4B2, p.add(f.camera)), 0.35 * alpha * (1 - ArtsGeometry.smooth(u)));
                }
            }
            case 1 -> {
                // The striking face and its plate.
                final double a = 0.78 * alpha * r.head * see * PistonPalmForms.near(centre, 0.25, 0.8);
                if (a <= 0.004)
                    return;
                final Vec3 wp = centre.add(f.camera);
                PistonPalmForms.box(v, m, centre, fwd, up, right, hf, hs, hs, PistonPalmForms.lit(STONE, wp), a,
                        ArtsGeometry.hash(seed, 1));
                // A thin plate, 0.03 deep and 6% wider than the face, sits just behind the front;
                // it is sticky-coloured in mode 1.
                PistonPalmForms.box(v, m, front.subtract(fwd.scale(0.03)), fwd, up, right, 0.03, hs * 1.06, hs * 1.06,
                        PistonPalmForms.lit(r.mode == 1 ? STICKY : STONE_LIGHT, wp), a * 0.9, ArtsGeometry.hash(seed, 2));
            }
            case 2, 14 -> {
                final boolean light = pass == 14;
                // Ring at the palm.
                final double ring = alpha * (1 - ArtsGeometry.smooth((age - 2 - 2) / 6.0)) * (1 - r.retract);
                if (ring > 0.004 && r.base.length() > 0.4) {
                    final double radius = 0.24 * r.scale * (1 + 0.5 * r.big)
                            + 0.06 * Math.sin(age * 0.9);
                    if (light)
                        ArtsGeometry.ring(v, m, r.base, r.dir, radius, 0.09, 18, AMBER, 0.75 * ring,
                                age * 0.10, 2);
                    else
                        ArtsGeometry.ring(v, m, r.base, r.dir, radius, 0.13, 18, DARK, 0.38 * ring,
                                age * 0.10, 2);
                }
                // Speed streaks along the rod while it thrusts.
                final double streak = alpha * (1 - ArtsGeometry.smooth((age - 2) / 3.0));
                if (streak > 0.004 && length > 0.5) {
                    final Vec3[] ax = PistonPalmForms.axes(r.dir);
                    for (int i = 0; i < 5; i++) {
                        final double ang = i * 2.39996 + ArtsGeometry.hash(seed, i + 10) * 0.9;
                        final double rad = (0.22 + 0.22 * ArtsGeometry.hash(seed, i + 11)) * (1 + 0.6 * r.big);
                        final Vec3 off = ax[1].scale(Math.cos(ang) * rad).add(ax[2].scale(Math.sin(ang) * rad));
                        // Each streak starts between 10% and 40% of the way along the rod and runs
                        // another 30% to 70%, clamped at the rod's end.
                        final double s0 = length * (0.10 + 0.30 * ArtsGeometry.hash(seed, i + 12));
                        final double s1 = Math.min(length,
                                s0 + length * (0.30 + 0.40 * ArtsGeometry.hash(seed, i + 13)));
                        final Vec3 p0 = r.base.add(r.dir.scale(s0)).add(off);
                        final Vec3 p2 = r.base.add(r.dir.scale(s1)).add(off);
                        final double own = streak * (0.35 + 0.40 * ArtsGeometry.hash(seed, i + 14))
                                * PistonPalmForms.near(p0, 0.5, 1.0);
                        final double w = 0.025 + 0.020 * ArtsGeometry.hash(seed, i + 15);
                        if (light)
                            PistonPalmForms.strip(v, m, p0, ArtsGeometry.lerp(p0, p2, 0.5), p2, w, HOT, 0, own,
                                    own * 0.2);
                        else
                            PistonPalmForms.strip(v, m, p0, ArtsGeometry.lerp(p0, p2, 0.5), p2, w * 1.4, DARK, 0,
                                    0.40 * own, 0.08 * own);
                    }
                }
                // Cracks across a crumbling face.
                if (r.crumble > 0.0 && r.crumble < 1.0)
                    crumbling(v, m, back.subtract(fwd.scale(0.02)), axes, r.half * r.scale, r.crumble, seed, light,
                            alpha);
            }
            case 4 -> {
                // The rod from palm to face.
                if (length < 0.06 || r.rod <= 0.004)
                    return;
                rod(v, m, r, back, age, seed, alpha * r.rod, PistonPalmForms.lit(ROD, r.base.add(f.camera)));
            }
            case 13 -> {
                // Palm glow, and a flash on a turned strike.
                final Quaternionf cam = ArtsGeometry.camera();
                // The palm glow fades over five ticks after impact and with retraction, and needs
                // the palm more than 0.5 from the camera.
                final double palmLight = alpha * (1 - ArtsGeometry.smooth((age - 2) / 5.0)) * (1 - r.retract);
                if (palmLight > 0.004 && r.base.length() > 0.5)
                    ArtsGeometry.glow(v, m, cam, r.base, 0.45, AMBER, 0.5 * palmLight);
                // A turned strike (met 8) flashes at the front from age 1.5, fading as ((1 - (age
                // - 2)/6) squared), so it is gone by age 8.
                if (r.met == 8 && age >= 1.5)
                    ArtsGeometry.glow(v, m, cam, front, 1.2 * (r.fp ? 0.45 : 1.0), TURNED,
                            0.6 * alpha * Math.pow(Math.max(0, 1 - (age - 2) / 6.0), 2));
            }
            case 20 -> {
                // A glowing shell around the face.
                final double a = 0.24 * alpha * r.head * see * PistonPalmForms.near(centre, 0.25, 0.8);
                PistonPalmForms.box(v, m, centre, fwd, up, right, hf * 1.1, hs * 1.08, hs * 1.08,
                        r.mode == 1 ? STICKY_GLOW : AMBER, a, age * 0.05);
            }
        }
    }

    /** The rod in three telescoping sections with collars, wobbling after the strike. */
    private static void rod(VertexConsumer v, Matrix4f m, Ram r, Vec3 back, double age, int seed, double alpha,
                            int color) {
        // Runs from the base to `back`; under 0.05 long there is nothing to draw.
        final Vec3 span = back.subtract(r.base);
        final double length = span.length();
        if (length < 0.05)
            return;
        final Vec3 dir = span.scale(1.0 / length);
        final Vec3 side = PistonPalmForms.axes(dir)[1];
        final double t = age - 2;
        // A decaying wobble after impact; at one tick after impact the amplitude is 0.09 * e^-0.4
        // * sin(2.4), about 0.041.
        final double amp = t > 0 ? 0.09 * Math.exp(-t / 2.5) * Math.sin(t * 2.4) : 0; // damped wobble
        final double[] radii = {0.13, 0.10, 0.075};
        final double thick = 0.8 + 0.4 * r.big;
        final int collar = FireGeometry.tint(color, 0.8);
        for (int i = 0; i < 3; i++) {
            // Each section after the first starts 0.1 before the previous one ends, so the thinner
            // sections overlap and show no gap at the joints.
            final double s0 = Math.max(0, length * i / 3.0 - (i > 0 ? 0.1 : 0));
            final double s1 = length * (i + 1) / 3.0;
            final double rad = radii[i] * r.scale * thick;
            final ArrayList<Vec3> spine = new ArrayList<>(5);
            for (int k = 0; k < 5; k++) {
                final double s = s0 + (s1 - s0) * k / 4.0;
                // The sideways offset scales with sin(pi * s / length), which is zero at both
                // ends, so the rod stays fixed at palm and face and bows in the middle.
                spine.add(r.base.add(dir.scale(s)).add(side.scale(amp * Math.sin(Math.PI * s / length))));
            }
            ArtsGeometry.tube(v, m, spine, 7, u -> rad,
                    u -> alpha * 0.9 * PistonPalmForms.near(ArtsGeometry.lerp(spine.get(0), spine.get(4), u), 0.35, 0.9),
                    color, ArtsGeometry.hash(seed, i + 40) - age * 0.02, 1.5);
            final Vec3 at = spine.get(0);
            // A collar is drawn at every section start except the first, which is skipped when it
            // is within 0.6 of the camera.
            if (i > 0 || at.length() > 0.6)
                ArtsGeometry.band(v, m, at.subtract(dir.scale(0.04)), dir, rad * 1.35, 0.1, 12, collar,
                        alpha * 0.9 * PistonPalmForms.near(at, 0.35, 0.9), 0, 1, 0);
        }
    }

    /** Cracks spreading across the crumbling face. */
    private static void crumbling(VertexConsumer v, Matrix4f m, Vec3 at, Vec3[] ax, double half, double crumble,
                                  int seed, boolean light, double alpha) {
        // sin(pi * crumble) is 0 at the start and end and 1 at crumble 0.5, so the cracks are
        // brightest halfway through.
        final double a = Math.sin(Math.PI * crumble) * alpha; // rises, then fades as the face falls apart
        if (a <= 0.004)
            return;
        for (int j = 0; j < 4; j++) {
            // Four cracks a quarter turn apart, each turned by up to 1.2 rad of seeded jitter.
            final double ang = j * 1.5708 + ArtsGeometry.hash(seed, j + 90) * 1.2;
            final double len = half * (0.6 + 0.5 * ArtsGeometry.hash(seed, j + 91));
            final Vec3 dir = ax[1].scale(Math.cos(ang)).add(ax[2].scale(Math.sin(ang)));
            final Vec3 kink = ax[1].scale(Math.cos(ang + 1.2)).add(ax[2].scale(Math.sin(ang + 1.2)));
            // The middle point is pushed by up to 0.05 along a direction 1.2 rad off the crack,
            // which gives each crack one bend.
            final Vec3 p1 = at.add(dir.scale(len * 0.5))
                    .add(kink.scale(0.10 * (ArtsGeometry.hash(seed, j + 92) - 0.5))); // zigzag, not a ray
            final Vec3 p2 = at.add(dir.scale(len));
            if (light)
                PistonPalmForms.strip(v, m, at, p1, p2, 0.025, HOT, a, 0.8 * a, 0); // emissive: a lit fracture
            else
                PistonPalmForms.strip(v, m, at, p1, p2, 0.05, DARK, 0.5 * a, 0.45 * a, 0);
        }
    }

    // =============================================================================
    // F1 PIECE — the lifted blocks: glowing cracks grow along the outline seams,
    // the exposed faces heat up, and embers run along the cracks. The piece moves
    // with the slide.
    // =============================================================================
    private void piece(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        final Kept k = kept(f);
        final List<Vec3> pts = f.e.points();
        // Two header points and at least one block position are needed; anything shorter draws
        // nothing.
        if (pts.size() < 3) // two header points, then at least one block
            return;
        final int seed = f.seed();
        // Rebuild the outline when the points change.
        if (k.source != pts) {
            k.source = pts;
            final ArrayList<BlockPos> blocks = new ArrayList<>(pts.size() - 2);
            for (int i = 2; i < pts.size(); i++)
                blocks.add(BlockPos.containing(pts.get(i).x + 0.5, pts.get(i).y + 0.5, pts.get(i).z + 0.5));
            k.seams = PistonPalmForms.outline(blocks);
            // A piece with over 60 seams gets three segments per crack instead of four, to keep
            // the vertex count down.
            final int segments = k.seams.size() > 60 ? 3 : 4; // fewer segments on a big piece
            final ArrayList<PistonPalmForms.Crack> cracks = new ArrayList<>(k.seams.size());
            for (int i = 0; i < k.seams.size(); i++)
                cracks.add(PistonPalmForms.crack(k.seams.get(i), seed, i, segments));
            k.cracks = cracks;
            k.faces = PistonPalmForms.exposed(blocks);
        }
        // Point 0: x is the trace time (at least 1), y the slide step count and z the slide start,
        // negative when there is no slide. Point 1: x is the held flag and z the block count used
        // to stagger start times.
        final Vec3 meta = pts.get(0);
        final Vec3 info = pts.get(1);
        final double trace = Math.max(1.0, meta.x);
        final double moveStart = meta.z;
        double age = f.age;
        final int steps = (int) meta.y;
        final int count = Math.max(1, (int) info.z);
        final boolean held = info.x > 0.5;
        // The piece follows the slide.
        final Vec3 off = f.e.vector().scale(moveStart >= 0 ? PistonPalmForms.slid(age - moveStart, steps) : 0)
                .subtract(f.camera);
        final double a = f.presence * (held ? 1.0 : 0.75);
        if (a <= 0.004)
            return;
        // After the trace time the flare decays as e^(-t/3.5); 3.5 ticks after the trace it is
        // about 0.37.
        final double flare = age > trace ? Math.exp(-(age - trace) / 3.5) : 0;
        final double cool = f.ending ? f.endProgress : 0; // colours cool as the effect ends
        final int halo = ArtsGeometry.mix(AMBER, COOL, cool);
        final int core = ArtsGeometry.mix(HOT, 0xFF8A40, cool);
        // A longer trace lets start times scatter by up to 2 ticks instead of 0.6.
        final double spread = trace > 4 ? 2.0 : 0.6;
        if (pass == 20) {
            // Heat glow on the exposed faces.
            final double heat = (held ? 0.05 + 0.13 * ArtsGeometry.smooth(age / trace) : 0.05) * (1 + 0.8 * flare)
                    * (1 - 0.6 * cool);
            final List<PistonPalmForms.Face> faces = k.faces;
            for (int i = 0; i < faces.size(); i++) {
                final PistonPalmForms.Face face = faces.get(i);
                // Faces light up in block order across 85% of the trace. For example, with trace
                // 10 and four blocks, block 2 starts at 4.25 plus its scatter.
                final double start = trace * 0.85 * face.block() / count
                        + ArtsGeometry.hash(seed, i + 900) * spread;
                final double g = Math.clamp((age - start) / 4.0, 0, 1); // the glow fades in
                if (g <= 0)
                    continue;
                // Each disc is lifted 0.012 off its face along the normal so it sits just in front
                // of the block surface.
                final Vec3 c = face.c().add(face.n().scale(0.012)).add(off);
                ArtsGeometry.disc(v, m, c, face.n(), 0.44, 0, halo, a * heat * g * PistonPalmForms.near(c, 0.5, 1.2));
            }
            return;
        }
        final List<PistonPalmForms.Seam> seams = k.seams;
        final List<PistonPalmForms.Crack> cracks = k.cracks;
        // The camera rotation is only needed for the glow pass.
        final Quaternionf cam = pass == 13 ? ArtsGeometry.camera() : null;
        for (int i = 0; i < cracks.size(); i++) {
            final PistonPalmForms.Seam s = seams.get(i);
            final PistonPalmForms.Crack c = cracks.get(i);
            // Cracks use the same block stagger as the faces, and each one grows over three ticks.
            final double start = trace * 0.85 * s.block() / count + ArtsGeometry.hash(seed, i) * spread;
            final double g = Math.clamp((age - start) / 3.0, 0, 1);
            if (g <= 0)
                continue;
            final Vec3[] p = c.points();
            final int n = p.length - 1;
            // Reach counts whole segments grown; with four segments and g = 0.6, reach is 2.4.
            final double reach = g * n; // the crack grows segment by segment
            // The `near` fade is sampled at the crack's middle point and used for the whole crack.
            final double own = a * PistonPalmForms.near(p[n / 2].add(off), 0.4, 1.2);
            if (own <= 0.004)
                continue;
            final double lum = own * (0.7 + 0.3 * ArtsGeometry.noise(age * 0.3 + i * 1.7, seed + i)) * (1 + 0.9 * flare);
            if (pass == 13) {
                // Glow at the growing tip.
                if (g < 1)
                    for (int kk = Math.min(n - 1, (int) reach); kk < n && kk <= (int) reach; kk++)
                        ArtsGeometry.glow(v, m, cam, ArtsGeometry.lerp(p[kk], p[kk + 1], Math.min(1, reach - kk)).add(off), 0.20,
                                HOT, 0.9 * own);
            } else {
                // Dark underlay, or halo plus core thread.
                for (int kk = 0; kk < n && kk < reach; kk++) {
                    // Gap segments stay undrawn, which breaks the crack into pieces.
                    if (c.gaps()[kk])
                        continue;
                    final Vec3 p0 = p[kk].add(off);
                    // The segment the tip is on is cut short at the tip, and earlier segments draw
                    // whole.
                    final Vec3 p2 = ArtsGeometry.lerp(p0, p[kk + 1].add(off), Math.min(1, reach - kk));
                    final Vec3 p1 = ArtsGeometry.lerp(p0, p2, 0.5);
                    final double w = c.widths()[kk];
                    // Pass 2 draws a wider dark underlay; the other passes draw a halo with a thin
                    // hot core on top.
                    if (pass == 2)
                        PistonPalmForms.strip(v, m, p0, p1, p2, w * 1.4 + 0.015, DARK, 0.45 * own, 0.50 * own,
                                0.45 * own);
                    else {
                        PistonPalmForms.strip(v, m, p0, p1, p2, w, halo, 0.55 * lum, 0.75 * lum, 0.55 * lum);
                        PistonPalmForms.strip(v, m, p0, p1, p2, w * 0.35, core, 0.80 * lum, 1.0 * lum, 0.80 * lum); // the seam reads
                        // as a
                        // thread
                    }
                }
                // Branches grow once the main crack passes their root.
                for (int b = 0; b < c.branches().length; b++) {
                    // A branch starts when the main crack's reach passes its root (branchAt times
                    // n) and grows fully over the next 1.5 segments.
                    final double gb = Math.clamp((reach - c.branchAt()[b] * n) / 1.5, 0, 1);
                    if (gb <= 0)
                        continue;
                    final Vec3[] br = c.branches()[b];
                    final Vec3 p0 = br[0].add(off);
                    // The branch's middle point reaches its place at half the branch growth, and
                    // the end reaches it at full growth.
                    final Vec3 p1 = ArtsGeometry.lerp(p0, br[1].add(off), Math.min(1, gb * 2));
                    final Vec3 p2 = ArtsGeometry.lerp(p0, br[2].add(off), gb);
                    if (pass == 2)
                        PistonPalmForms.strip(v, m, p0, p1, p2, 0.045, DARK, 0.40 * own, 0.35 * own, 0);
                    else {
                        PistonPalmForms.strip(v, m, p0, p1, p2, 0.022, halo, 0.70 * lum, 0.50 * lum, 0);
                    }
                }
            }
        }
        // Embers running along the cracks.
        if (pass == 13 && !cracks.isEmpty())
            for (int j = 0; j < 12; j++) {
                final double life = 8 + 10 * ArtsGeometry.hash(seed, j + 600);
                final double run = age / life + ArtsGeometry.hash(seed, j + 601);
                final double cycle = Math.floor(run);
                final double phase = run - cycle;
                // The crack choice is hashed with the lap number, so each ember moves to a new
                // crack on every lap, and the modulo keeps the index in range.
                final int i = (int) (ArtsGeometry.hash(seed, j + 602 + (int) cycle * 13) * cracks.size()) % cracks.size();
                final Vec3[] p = cracks.get(i).points();
                final int n = p.length - 1;
                final double along = phase * n;
                final int kk = Math.min(n - 1, (int) along);
                // Embers sit 0.03 off the seam along its `fn` direction and move with the piece.
                Vec3 q = ArtsGeometry.lerp(p[kk], p[kk + 1], along - kk).add(seams.get(i).fn().scale(0.03))
                        .add(off);
                // As the effect ends, embers rise by endAge times 0.03 to 0.06.
                if (f.ending)
                    q = q.add(0, f.endAge * (0.03 + 0.03 * ArtsGeometry.hash(seed, j + 603)), 0); // buoyant: climbs while it fades
                ArtsGeometry.glow(v, m, cam, q, 0.09 + 0.07 * ArtsGeometry.hash(seed, j + 604),
                        j % 3 == 0 ? HOT : halo, a * 0.8 * Math.sin(Math.PI * phase) * PistonPalmForms.near(q, 0.4, 1.0));
            }
    }

    // =============================================================================
    // F2 MOVE — the slide: dust and chips off the leading faces, settling dust
    // off the vacated ones, sparks under a level slide.
    // =============================================================================
    private static int steps(List<Vec3> pts) { return pts.size() % 2 == 1 ? Math.max(1, (int) pts.get(pts.size() - 1).x) : 1; }

    // Leading and vacated faces of the moving blocks, rebuilt when the points change.
    private static void faces(Kept k, List<Vec3> pts, Vec3 d) {
        // Identity check on the point list, as in `piece`. Points come in pairs: a block position
        // and a point whose x is that block's state id. An odd trailing point carries the step
        // count and is skipped because i + 1 must be in range.
        if (k.source == pts)
            return;
        k.source = pts;
        k.lead.clear();
        k.trail.clear();
        k.leadState.clear();
        final HashSet<BlockPos> set = new HashSet<>();
        final ArrayList<BlockPos> blocks = new ArrayList<>();
        final ArrayList<Integer> states = new ArrayList<>();
        for (int i = 0; i + 1 < pts.size(); i += 2) {
            final Vec3 c = pts.get(i);
            final BlockPos pos = BlockPos.containing(c.x + 0.5, c.y + 0.5, c.z + 0.5);
            set.add(pos);
            blocks.add(pos);
            states.add((int) pts.get(i + 1).x);
        }
        // The slide direction is rounded to a whole-block offset, so (0.98, 0, 0) becomes (1, 0,
        // 0).
        final BlockPos d0 = new BlockPos((int) Math.round(d.x), (int) Math.round(d.y), (int) Math.round(d.z));
        final ArrayList<Integer> leadColors = new ArrayList<>();
        final ArrayList<Integer> trailColors = new ArrayList<>();
        for (int i = 0; i < blocks.size(); i++) {
            final BlockPos p = blocks.get(i);
            // A face leads when the next block along the slide is not part of the moving set. A
            // face is vacated when the block behind is not part of it. A row of three blocks
            // sliding along its length gives one of each.
            if (!set.contains(p.offset(d0))) { // leading faces
                final Vec3 face = Vec3.atCenterOf(p).add(d.scale(0.5));
                k.lead.add(face);
                k.leadState.add(states.get(i));
                leadColors.add(PistonPalmForms.dustColor(states.get(i), face));
            }
            if (!set.contains(p.subtract(d0))) { // vacated faces
                final Vec3 face = Vec3.atCenterOf(p).subtract(d.scale(0.5));
                k.trail.add(face);
                trailColors.add(PistonPalmForms.dustColor(states.get(i), face));
            }
        }
        // Converted to arrays so `move` can index colours by the same index it uses for `lead` and
        // `trail`.
        k.leadColor = leadColors.stream().mapToInt(Integer::intValue).toArray();
        k.trailColor = trailColors.stream().mapToInt(Integer::intValue).toArray();
    }

    private void move(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        final Kept k = kept(f);
        final Vec3 dir = f.e.vector();
        final List<Vec3> pts = f.e.points();
        faces(k, pts, dir);
        final int leads = k.lead.size();
        final int trails = k.trail.size();
        // Without leading faces there is nothing to spawn from, and the trail is skipped too.
        if (leads == 0)
            return; // nothing moved, nothing drawn
        final double age = f.age;
        final double a = f.presence;
        final int seed = f.seed();
        final Vec3[] ax = PistonPalmForms.across(dir);
        // A slide counts as level when less than half of its direction is vertical; only level
        // slides get low puffs and sparks.
        final boolean level = Math.abs(dir.y) < 0.5;
        // The step count comes from the odd trailing point when there is one, and is 1 otherwise;
        // more than one step uses the lower LATER_STEPS weight.
        final double weight = steps(pts) <= 1 ? 1.0 : LATER_STEPS; // later steps raise less
        switch (pass) {
            case 0 -> {
                // ---- LEAD: dust puffs pushed ahead of the leading faces; on a level
                // slide every other puff runs low along the ground.
                int n = Math.min(leads, budget(MOVE_DUST, weight, 2));
                for (int j = 0; j < n; j++) {
                    final int idx = pick(j, n, leads, seed);
                    final int h = j * 7;
                    final double delay = ArtsGeometry.hash(seed, h) * 2.0;
                    final double life = 10 + 6 * ArtsGeometry.hash(seed, h + 1);
                    final double t = age - delay;
                    if (t < 0 || t > life)
                        continue;
                    final double u = t / life;
                    final boolean low = level && j % 2 == 1;
                    // Delays run from 0 to 2 ticks. Up to a delay of 1 the puff starts a full dir
                    // length behind the face; at a delay of 2 it starts half a length behind.
                    final double spawn = Math.clamp((delay - 1) / 2.0, 0, 1); // later puffs start further along
                    final double sa = (ArtsGeometry.hash(seed, h + 2) - 0.5) * 0.8;
                    // On a level slide every odd puff takes a fixed -0.42 on the second across
                    // axis instead of a random offset, and its height is flattened below.
                    final double sb = low ? -0.42 : (ArtsGeometry.hash(seed, h + 3) - 0.5) * 0.8;
                    final Vec3 lateral = ax[0].scale(sa).add(ax[1].scale(sb));
                    final Vec3 drift = dir.scale((0.3 + 0.9 * ArtsGeometry.hash(seed, h + 4)) * ArtsGeometry.easeOut(u)) // forward: the motion reads
                            .add(0, (0.15 + 0.5 * ArtsGeometry.hash(seed, h + 5)) * u, 0) // rise
                            .add(lateral.scale(0.4 * ArtsGeometry.easeOut(u))); // spread
                    // Face positions are in world space; the camera is subtracted last to move the
                    // puff into the render frame.
                    final Vec3 p = k.lead.get(idx).subtract(dir.scale(1.0 - spawn)).add(lateral).add(drift).subtract(f.camera);
                    final double s = (0.26 + 0.5 * ArtsGeometry.hash(seed, h + 6)) * (0.5 + 0.9 * ArtsGeometry.easeOut(u))
                            * (weight < 1 ? 0.8 : 1);
                    Vec3 scale = PistonPalmForms.flat(dir, s * 0.7, s * 1.15);
                    if (low)
                        scale = new Vec3(scale.x, s * 0.4, scale.z); // low puffs stay flat
                    final int c = k.leadColor[idx];
                    PistonPalmForms.dust(v, m, p, scale.x, scale.y, scale.z, age * 0.05 + h, c,
                            0.55 * a * ArtsGeometry.smooth(t / 1.5) * (1 - ArtsGeometry.smooth(u)));
                }
                // ---- TRAIL: settle puffs off the vacated faces ------------------------
                final int g = Math.min(trails, budget(MOVE_GRIT, weight, 1));
                for (int j = 0; j < g; j++) {
                    final int idx = pick(j, g, trails, seed + 5);
                    final int h = 300 + j * 5;
                    // Settling starts at least one tick after the slide begins, after the leading
                    // dust.
                    final double delay = 1.0 + ArtsGeometry.hash(seed, h) * 2.0;
                    final double life = 10 + 6 * ArtsGeometry.hash(seed, h + 1);
                    final double t = age - delay;
                    if (t < 0 || t > life)
                        continue;
                    final double u = t / life;
                    final Vec3 lateral = ax[0].scale((ArtsGeometry.hash(seed, h + 2) - 0.5) * 0.7)
                            .add(ax[1].scale((ArtsGeometry.hash(seed, h + 3) - 0.5) * 0.7));
                    final Vec3 p = k.trail.get(idx).add(lateral)
                            .subtract(dir.scale(0.2 * u)) // sifting back, slow
                            .add(0, -0.5 * u, 0) // and down, into the ground
                            .subtract(f.camera);
                    final double s = (0.15 + 0.2 * ArtsGeometry.hash(seed, h + 4)) * (0.6 + 0.6 * u);
                    final int c = k.trailColor[idx];
                    PistonPalmForms.dust(v, m, p, s, s * 0.8, s, age * 0.04 + h, c,
                            0.38 * a * ArtsGeometry.smooth(t / 2.0) * (1 - ArtsGeometry.smooth(u)));
                }
            }
            case 1 -> {
                // ---- LEAD: chips thrown forward off the leading faces in falling arcs.
                final int n = Math.min(leads, budget(MOVE_CHIPS, weight, 2));
                for (int j = 0; j < n; j++) {
                    final int idx = pick(j, n, leads, seed + 9);
                    final int h = 700 + j * 11;
                    final double delay = ArtsGeometry.hash(seed, h) * 2.0;
                    final double life = 14 + 8 * ArtsGeometry.hash(seed, h + 1);
                    final double t = age - delay;
                    if (t < 0 || t > life)
                        continue;
                    // Chips use the same start-behind rule as the dust puffs, so both come off the
                    // same spot for a given delay.
                    final Vec3 face = k.lead.get(idx).subtract(dir.scale(1.0 - Math.clamp((delay - 1) / 2.0, 0, 1)));
                    final Vec3 start = face.add(ax[0].scale((ArtsGeometry.hash(seed, h + 2) - 0.5) * 0.8))
                            .add(ax[1].scale((ArtsGeometry.hash(seed, h + 3) - 0.5) * 0.8));
                    final Vec3 vel = dir.scale(0.09 + 0.12 * ArtsGeometry.hash(seed, h + 4)) // forward, the slide's way
                            .add(0, 0.10 + 0.14 * ArtsGeometry.hash(seed, h + 5), 0) // arc
                            .add(ax[0].scale((ArtsGeometry.hash(seed, h + 6) - 0.5) * 0.14));
                    // Position is start + vel*t with a fall of 0.0225*t squared; after 10 ticks a
                    // chip has dropped 2.25 from its straight path.
                    final Vec3 p = start.add(vel.scale(t)).add(0, -0.0225 * t * t, 0).subtract(f.camera);
                    PistonPalmForms.chip(v, m, p, 0.05 + 0.06 * ArtsGeometry.hash(seed, h + 7), t * 0.35 + ArtsGeometry.hash(seed, h + 8) * 6,
                            k.leadColor[idx], 0.95 * a * (1 - ArtsGeometry.smooth((t / life - 0.6) / 0.4)));
                }
            }
            case 14 -> {
                // ---- sparks under the leading faces while sliding level.
                if (!level)
                    return;
                final int n = budget(MOVE_SPARKS, weight, 1);
                for (int j = 0; j < n; j++) {
                    final int h = 900 + j * 9;
                    final double delay = 1.0 + ArtsGeometry.hash(seed, h) * 2.2;
                    final double life = 5 + 4 * ArtsGeometry.hash(seed, h + 1);
                    final double t = age - delay;
                    if (t < 0 || t > life)
                        continue;
                    // Sparks pick a random leading face rather than using `pick`; the modulo keeps
                    // the index in range if the hash product reaches `leads`.
                    final Vec3 face = k.lead.get((int) (ArtsGeometry.hash(seed, h + 2) * leads) % leads);
                    // Starts 0.47 below the face centre, near the bottom edge of a one-block face.
                    final Vec3 start = face.add(0, -0.47, 0).add(ax[0].scale((ArtsGeometry.hash(seed, h + 3) - 0.5) * 0.9));
                    final Vec3 vel = dir.scale(0.18 + 0.2 * ArtsGeometry.hash(seed, h + 4))
                            .add(0, 0.08 + 0.18 * ArtsGeometry.hash(seed, h + 5), 0)
                            .add(ax[0].scale((ArtsGeometry.hash(seed, h + 6) - 0.5) * 0.4));
                    // Three samples of the same path, now and 0.6 and 1.3 ticks earlier, make a
                    // short tail. The oldest is held at t = 0 so the tail never reaches back
                    // before the start.
                    final Vec3 p2 = spark(start, vel, t);
                    final Vec3 p1 = spark(start, vel, t - 0.6);
                    final Vec3 p0 = spark(start, vel, Math.max(0, t - 1.3));
                    final double own = a * (1 - ArtsGeometry.smooth(t / life));
                    PistonPalmForms.strip(v, m, p0.subtract(f.camera), p1.subtract(f.camera), p2.subtract(f.camera), 0.03, HOT,
                            0, 0.7 * own, own);
                }
            }
        }
    }

    /**
     * A ballistic point with a fall of 0.02*t squared, a little less than chips and dust use.
     */
    private static Vec3 spark(Vec3 start, Vec3 vel, double t) { return start.add(vel.scale(t)).add(0, -0.02 * t * t, 0); }

    // =============================================================================
    // F3 IMPACT — dust, chips, shock rings and a flash, sized to what was hit.
    // met: 0 miss, 1/2/5/6 face hits, 3/7 body hits, 4 crumbled head, 8 turned.
    // =============================================================================
    private void impact(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Point 0: x is met, y the pull flag and z the block state id. Point 1 is the strike
        // direction. Point 2: x is the held flag and y the face count. The remaining points are
        // struck cell corners, so cells = size - 3.
        final List<Vec3> pts = f.e.points();
        final Vec3 info = pts.isEmpty() ? Vec3.ZERO : pts.get(0);
        final Vec3 strikeDir = pts.size() > 1 ? pts.get(1) : new Vec3(0, 0, 1);
        final Vec3 faceInfo = pts.size() > 2 ? pts.get(2) : null;
        final int met = (int) info.x;
        final int state = (int) info.z;
        final int seed = f.seed();
        final boolean pull = info.y > 0.5;
        final boolean held = faceInfo != null && faceInfo.x > 0.5;
        final int faceCount = faceInfo == null ? 1 : Math.max(1, (int) faceInfo.y);
        final int cells = Math.max(0, pts.size() - 3);
        final double age = f.age;
        final double size = f.e.radius();
        // Without an effect vector, the surface normal is taken as the reverse of the strike
        // direction.
        final Vec3 n = f.e.vector().lengthSqr() < 1e-6 ? strikeDir.scale(-1) : f.e.vector().normalize();
        final Vec3 at = f.origin;
        final Vec3 wp = at.add(f.camera);
        final boolean body = met == 3 || met == 7;
        final boolean faceHit = met == 1 || met == 2 || met == 6 || met == 5;
        final boolean miss = met == 0;
        // First person draws everything smaller.
        final boolean fp = PistonPalmForms.firstPerson(f.owner);
        // First person scales most sizes and distances to 0.6.
        final double view = fp ? 0.6 : 1.0;
        // A crumbled head (met 4) throws stone-coloured dust; other hits take the colour of the
        // struck block state.
        final int color = met == 4 ? PistonPalmForms.lit(STONE, wp) : PistonPalmForms.dustColor(state, wp);
        final Vec3[] ax = PistonPalmForms.axes(n);
        switch (pass) {
            case 0 -> {
                // ---- dust ------------------------------------------------------------
                if (met == 8)
                    break;
                if (miss) {
                    // A faint puff where the strike landed on nothing.
                    for (int j = 0; j < 3; j++) {
                        final double delay = ArtsGeometry.hash(seed, j + 60);
                        final double life = 10 + 5 * ArtsGeometry.hash(seed, j + 61);
                        final double t = age - delay;
                        if (t < 0 || t > life)
                            continue;
                        final double u = t / life;
                        final double ang = j * 2.39996 + ArtsGeometry.hash(seed, j + 62);
                        final Vec3 radial = ax[1].scale(Math.cos(ang)).add(ax[2].scale(Math.sin(ang)));
                        final Vec3 p = at.add(radial.scale(0.35 * ArtsGeometry.easeOut(u))).add(n.scale(0.15 * u));
                        final double s = (0.12 + 0.10 * ArtsGeometry.hash(seed, j + 63)) * (0.6 + ArtsGeometry.easeOut(u));
                        PistonPalmForms.dust(v, m, p, s, s * 0.8, s, age * 0.05 + j, ArtsGeometry.shade(0xDDD6C8, wp),
                                0.22 * f.presence * ArtsGeometry.smooth(t / 1.2) * (1 - ArtsGeometry.smooth(u)));
                    }
                    break;
                }
                // Body hits (met 7) raise 5 puffs; face hits raise 11, or 7 in first person; the
                // rest raise 8.
                final int puffs = met == 7 ? 5 : faceHit ? (fp ? 7 : 11) : 8;
                for (int j = 0; j < puffs; j++) {
                    final int h = 40 + j * 7;
                    final double delay = ArtsGeometry.hash(seed, h) * 1.5;
                    final double life = 14 + 10 * ArtsGeometry.hash(seed, h + 1);
                    final double t = age - delay;
                    if (t < 0 || t > life)
                        continue;
                    final double u = t / life;
                    final double ang = j * 2.39996 + ArtsGeometry.hash(seed, h + 2);
                    final Vec3 radial = ax[1].scale(Math.cos(ang)).add(ax[2].scale(Math.sin(ang)));
                    // Spread is proportional to the effect radius, so a bigger blow throws dust
                    // further.
                    final double reach = size * view * (0.6 + 1.3 * ArtsGeometry.hash(seed, h + 3));
                    final double outward = (0.3 + 0.9 * ArtsGeometry.hash(seed, h + 4)) * view;
                    final Vec3 p = at
                            .add(radial.scale(reach * ArtsGeometry.easeOut(u)))
                            .add(n.scale(outward * ArtsGeometry.easeOut(u) + 0.2))
                            .add(0, 0.12 * u - 0.1 * Math.max(0, radial.y) * u, 0); // rise early, settle late
                    final double s = (0.25 + 0.30 * ArtsGeometry.hash(seed, h + 5)) * size * view * (0.5 + 1.0 * ArtsGeometry.easeOut(u));
                    PistonPalmForms.dust(v, m, p, s, s * 0.8, s, age * 0.05 + h, color,
                            0.55 * f.presence * ArtsGeometry.smooth(t / 1.5) * (1 - ArtsGeometry.smooth(u)));
                }
                // ---- haze: one dark puff at the contact -----------------------------
                final double u = age / 7.0;
                if (u < 1) {
                    final double s = (0.22 + 0.28 * ArtsGeometry.easeOut(u)) * (fp ? 0.6 : 1);
                    PistonPalmForms.dust(v, m, at.add(n.scale(0.15)), s, s * 0.85, s, age * 0.05,
                            ArtsGeometry.mix(color, DARK, 0.55),
                            0.5 * f.presence * (1 - ArtsGeometry.smooth(u)) * ArtsGeometry.smooth(age / 0.8));
                }
                // ---- a held hit spills dust off the struck cells --------------------
                if (held && cells > 1)
                    curtain(v, m, f, pts, cells, n, ax, color, seed, view);
            }
            case 1 -> {
                // Chips thrown off the contact.
                if (met == 8 || miss || met == 7)
                    break;
                // Fourteen chips for face hits, twelve for a crumbled head, eight otherwise.
                final int chips = met == 4 ? 12 : faceHit ? 14 : 8;
                for (int j = 0; j < chips; j++) {
                    final int h = 200 + j * 9;
                    final double delay = ArtsGeometry.hash(seed, h) * 0.8;
                    final double life = 14 + 12 * ArtsGeometry.hash(seed, h + 1);
                    final double t = age - delay;
                    if (t < 0 || t > life)
                        continue;
                    final double ang = j * 2.39996 + ArtsGeometry.hash(seed, h + 2);
                    final Vec3 radial = ax[1].scale(Math.cos(ang)).add(ax[2].scale(Math.sin(ang)));
                    final Vec3 vel = radial.scale(0.08 + 0.16 * ArtsGeometry.hash(seed, h + 3)) // out across the face
                            .add(n.scale(0.05 + 0.14 * ArtsGeometry.hash(seed, h + 4))) // off the surface
                            .add(0, 0.08 + 0.12 * ArtsGeometry.hash(seed, h + 5), 0); // and a hop of their own
                    // Chips start 0.1 off the surface and fall by 0.022 * t squared.
                    final Vec3 p = at.add(n.scale(0.10)).add(vel.scale(t)).add(0, -0.022 * t * t, 0);
                    PistonPalmForms.chip(v, m, p, (0.04 + 0.07 * ArtsGeometry.hash(seed, h + 6)) * Math.max(0.7, size),
                            t * 0.4 + ArtsGeometry.hash(seed, h + 7) * 6, color,
                            0.95 * (1 - ArtsGeometry.smooth((t / life - 0.55) / 0.45)));
                }
            }
            case 2, 14 -> {
                // ---- expanding shock rings on the struck surface ---------------------
                if (miss)
                    break;
                final boolean light = pass == 14;
                for (int j = 0; j < 2; j++) {
                    // Two rings; the second starts about two ticks later, lasts three ticks longer
                    // and widens less.
                    final double delay = j * 2 + ArtsGeometry.hash(seed, j) * 1.2;
                    final double u = (age - delay) / (9 + 3 * j);
                    if (u <= 0 || u >= 1)
                        continue;
                    // For example, with size 1 in third person, the first ring grows from 0.35
                    // toward 2.15; a turned strike makes it 1.3 times larger.
                    final double radius = size * view * (0.35 + (1.8 - 0.5 * j) * ArtsGeometry.easeOut(u))
                            * (met == 8 ? 1.3 : 1);
                    final double w = (0.34 - 0.12 * j) * (1 - u) + 0.05;
                    // The light pass uses STICKY_GLOW for met 7 or a pulled body hit, TURNED for
                    // met 8, and otherwise HOT for the first ring and AMBER for the second; the
                    // dark pass always uses DARK.
                    final int rgb = light
                            ? met == 7 || (pull && body) ? STICKY_GLOW
                            : met == 8 ? TURNED
                            : j == 0 ? HOT : AMBER
                            : DARK;
                    final double a = (light ? 0.85 : 0.4) * Math.pow(1 - u, 1.5);
                    ArtsGeometry.ring(v, m, at.add(n.scale(0.06)), n, radius, light ? w : w * 1.5, 28, rgb,
                            a * PistonPalmForms.near(at, 0.5, 1.5), age * 0.03 + j, 3);
                }
                // ---- smaller rings on some of the struck cells -----------------------
                if (cells > 1) {
                    // For example, ten cells on a held hit in third person show min(9, 5) = 5
                    // rings; first person caps it at 2.
                    final int shown = Math.min(cells - 1, fp ? 2 : held ? 5 : 3);
                    for (int j = 0; j < shown; j++) {
                        // Picks over cells - 1 slots starting at index 4, so the first cell at
                        // index 3 is never chosen and the last index stays within the list.
                        final Vec3 corner = pts.get(4 + pick(j, shown, cells - 1, seed + 3));
                        final double delay = 1.0 + ArtsGeometry.hash(seed, j + 120) * 4.0;
                        final double u = (age - delay) / (6.0 + 5.0 * ArtsGeometry.hash(seed, j + 121));
                        if (u <= 0 || u >= 1)
                            continue;
                        // Centred on the cell, pushed 0.54 along the normal to sit just past its
                        // face, and moved by up to 0.25 on each face axis.
                        final Vec3 c = corner.add(0.5, 0.5, 0.5).add(n.scale(0.54))
                                .add(ax[1].scale((ArtsGeometry.hash(seed, j + 122) - 0.5) * 0.5))
                                .add(ax[2].scale((ArtsGeometry.hash(seed, j + 123) - 0.5) * 0.5))
                                .subtract(f.camera);
                        final double reach = 0.30 + 0.45 * ArtsGeometry.hash(seed, j + 124);
                        final double w = (0.10 + 0.08 * ArtsGeometry.hash(seed, j + 125)) * (1 - u) + 0.025;
                        ArtsGeometry.ring(v, m, c, n, 0.15 + reach * ArtsGeometry.easeOut(u), light ? w : w * 1.4, 16,
                                light ? j % 3 == 0 ? HOT : AMBER : DARK, (light ? 0.7 : 0.35) * Math.pow(1 - u, 1.4)
                                        * PistonPalmForms.near(c, 0.5, 1.2),
                                age * 0.04 + j, 2);
                    }
                }
                // ---- a collar of crescents around the blow ---------------------------
                if (met == 3 || met == 6)
                    collar(v, m, at, met == 6 ? n.scale(-1) : strikeDir, size, age, seed, light);
                // Cracks radiating from the contact.
                if (met == 2)
                    cracks(v, m, at, ax, age, seed, light);
            }
            case 13 -> {
                // ---- the flash -------------------------------------------------------
                if (miss)
                    break;
                final Quaternionf cam = ArtsGeometry.camera();
                final double flash = Math.pow(Math.max(0, 1.0 - age / FLASH_TICKS), 2);
                final int rgb = met == 8 ? TURNED : met == 7 ? ALLY : FLASH;
                // A hit on several faces flashes wider.
                double half = met == 1 && faceCount > 1
                        ? Math.min(FLASH_WIDE, FLASH_HALF + 0.5 * (Math.min(9, faceCount) - 1) / 8 + (held ? 0.15 : 0))
                        : Math.min(FLASH_HALF, 0.5 * size + 0.2);
                if (fp)
                    half *= FIRST_PERSON_FLASH; // a flash aimed at your own eyes stays small
                if (flash > 0.004) {
                    ArtsGeometry.glow(v, m, cam, at.add(n.scale(0.3)), half, rgb, FLASH_ALPHA * flash);
                }
                // Met 2 also leaves an amber glow that fades linearly over 16 ticks, beside the
                // cracks.
                if (met == 2)
                    ArtsGeometry.glow(v, m, cam, at.add(n.scale(0.2)), fp ? 0.6 : 0.9, AMBER,
                            0.45 * Math.max(0, 1.0 - age / 16.0)); // heat lingering over the cracks
            }
        }
    }

    // Dust spilling outward off the struck cells.
    private static void curtain(VertexConsumer v, Matrix4f m, ArtsFrame f, List<Vec3> pts, int cells, Vec3 n, Vec3[] ax,
                                int color, int seed, double view) {
        // Sums the cell centres (corner + 0.5) of every cell from index 3, so `middle` is their
        // mean.
        double cx = 0, cy = 0, cz = 0;
        for (int i = 0; i < cells; i++) {
            final Vec3 c = pts.get(3 + i);
            cx += c.x + 0.5;
            cy += c.y + 0.5;
            cz += c.z + 0.5;
        }
        final Vec3 middle = new Vec3(cx / cells, cy / cells, cz / cells);
        final double age = f.age;
        final int count = view < 1 ? 4 : 8;
        for (int j = 0; j < count; j++) {
            // Each puff picks a random cell; the modulo keeps the index below `cells`.
            final Vec3 corner = pts.get(3 + (int) (ArtsGeometry.hash(seed, j + 140) * cells) % cells);
            final Vec3 c = corner.add(0.5, 0.5, 0.5).add(n.scale(0.5)); // the struck cell's face
            Vec3 out = c.subtract(middle);
            // Removing the normal part leaves the direction along the struck face, so dust spreads
            // sideways from the middle of the struck area.
            out = out.subtract(n.scale(out.dot(n))); // only the part along the face
            // A cell within 0.1 of the middle gets a golden-angle direction instead of a vector
            // too short to normalize.
            if (out.lengthSqr() < 0.01) {
                // a cell at the middle picks a direction of its own
                final double ang = j * 2.39996 + ArtsGeometry.hash(seed, j + 144);
                out = ax[1].scale(Math.cos(ang)).add(ax[2].scale(Math.sin(ang)));
            } else
                out = out.normalize();
            final double delay = ArtsGeometry.hash(seed, j + 141) * 2.0;
            final double life = 18 + 12 * ArtsGeometry.hash(seed, j + 142);
            final double t = age - delay;
            if (t < 0 || t > life)
                continue;
            final double u = t / life;
            // Moves out up to 1.6 along the face and up to 0.8 off it, rising 0.15 over its life,
            // all shrunk by `view` in first person.
            final Vec3 p = c.add(out.scale((0.4 + 1.2 * ArtsGeometry.easeOut(u)) * view))
                    .add(n.scale((0.2 + 0.6 * ArtsGeometry.easeOut(u)) * view))
                    .add(0, 0.15 * u, 0)
                    .subtract(f.camera);
            final double s = (0.35 + 0.35 * ArtsGeometry.hash(seed, j + 143)) * (0.6 + 1.1 * ArtsGeometry.easeOut(u)) * view;
            PistonPalmForms.dust(v, m, p, s, s * 0.8, s, age * 0.04 + j, color,
                    0.5 * f.presence * ArtsGeometry.smooth(t / 1.5) * (1 - ArtsGeometry.smooth(u)));
        }
    }

    // Two crescents around the blow, sliding forward as they widen.
    private static void collar(VertexConsumer v, Matrix4f m, Vec3 at, Vec3 blow, double size, double age, int seed,
                               boolean light) {
        // Lasts eight ticks; from u = 1 nothing is drawn.
        final double u = age / 8.0;
        if (u >= 1)
            return;
        final Vec3[] axes = PistonPalmForms.axes(blow);
        for (int j = 0; j < 2; j++) {
            final Vec3 side = j == 0 ? axes[1] : axes[2];
            final double radius = size * (0.6 + 0.9 * ArtsGeometry.easeOut(u));
            // The crescents start 0.4 behind the contact along the blow and slide forward to it as
            // u reaches 1.
            final Vec3 centre = at.subtract(axes[0].scale(0.4 * (1 - u)));
            // The second crescent uses the other side axis, a quarter turn from the first; the
            // span angle varies by up to 0.4 rad with the seed.
            ArtsGeometry.crescent(v, m, centre, axes[0], side, radius, 0.5 * (1 - u) + 0.1, 2.4 + 0.4 * ArtsGeometry.hash(seed, j),
                    14, light ? HOT : DARK, (light ? 0.8 : 0.35) * Math.pow(1 - u, 1.4), 0.12);
        }
    }

    // Radial cracks at the contact, fading in and out over twenty ticks.
    private static void cracks(VertexConsumer v, Matrix4f m, Vec3 at, Vec3[] ax, double age, int seed, boolean light) {
        // Alpha follows sin(pi * age/20), peaking at age 10 and reaching zero at 20, and is ramped
        // in linearly over the first three ticks.
        final double a = Math.sin(Math.PI * Math.min(1, age / 20.0)) * (age < 3 ? age / 3 : 1);
        if (a <= 0.004)
            return;
        final Vec3 n = ax[0];
        for (int j = 0; j < 5; j++) {
            // Five cracks set a golden angle apart, each 0.35 to 0.65 long, lifted 0.04 off the
            // surface.
            final double ang = j * 2.39996 + ArtsGeometry.hash(seed, j + 80);
            final double len = 0.35 + 0.3 * ArtsGeometry.hash(seed, j + 81);
            final Vec3 dir = ax[1].scale(Math.cos(ang)).add(ax[2].scale(Math.sin(ang)));
            final Vec3 kink = ax[1].scale(Math.cos(ang + 0.7)).add(ax[2].scale(Math.sin(ang + 0.7)));
            final Vec3 p0 = at.add(n.scale(0.04));
            final Vec3 p1 = p0.add(dir.scale(len * 0.5)).add(kink.scale(0.08 * (ArtsGeometry.hash(seed, j + 82) - 0.5)));
            final Vec3 p2 = p0.add(dir.scale(len));
            if (light)
                PistonPalmForms.strip(v, m, p0, p1, p2, 0.025, HOT, a, 0.8 * a, 0);
            else
                PistonPalmForms.strip(v, m, p0, p1, p2, 0.05, DARK, 0.5 * a, 0.45 * a, 0);
        }
    }

    // =============================================================================
    // F4 CRUSH — a rubble cloud, chips, a collar and a flash.
    // =============================================================================
    private void crush(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        final double age = f.age;
        // The radius is given a floor of 0.6 so a small crush still shows a visible cloud.
        final double size = Math.max(0.6, f.e.radius());
        final int seed = f.seed();
        final Vec3 dir = f.e.vector().lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : f.e.vector().normalize();
        final Vec3 at = f.origin;
        final Vec3[] ax = PistonPalmForms.axes(dir);
        switch (pass) {
            case 0 -> {
                // ---- the rubble cloud ------------------------------------------------
                for (int j = 0; j < 10; j++) {
                    final int h = j * 7;
                    final double delay = ArtsGeometry.hash(seed, h) * 1.2;
                    final double life = 16 + 10 * ArtsGeometry.hash(seed, h + 1);
                    final double t = age - delay;
                    if (t < 0 || t > life)
                        continue;
                    final double u = t / life;
                    final double ang = j * 2.39996 + ArtsGeometry.hash(seed, h + 2);
                    final Vec3 radial = ax[1].scale(Math.cos(ang)).add(ax[2].scale(Math.sin(ang)));
                    final Vec3 p = at.add(radial.scale(size * (0.4 + 1.6 * ArtsGeometry.easeOut(u)) * (0.7 + 0.5 * ArtsGeometry.hash(seed, h + 3))))
                            .add(0, 0.25 * u, 0);
                    final double s = (0.22 + 0.30 * ArtsGeometry.hash(seed, h + 4)) * (0.6 + 1.2 * ArtsGeometry.easeOut(u));
                    // Snaps the direction to axis flags (components above 0.5), so puffs are
                    // flattened along the nearest block axis.
                    final Vec3 sc = PistonPalmForms.flat(new Vec3(Math.abs(dir.x) > 0.5 ? 1 : 0, Math.abs(dir.y) > 0.5 ? 1 : 0,
                            Math.abs(dir.z) > 0.5 ? 1 : 0), s * 0.45, s * 1.2);
                    PistonPalmForms.dust(v, m, p, sc.x, sc.y, sc.z, age * 0.05 + h,
                            ArtsGeometry.shade(GROUND_DUST, p.add(f.camera)),
                            0.6 * f.presence * ArtsGeometry.smooth(t / 1.2) * (1 - ArtsGeometry.smooth(u)));
                }
                final double u = age / 7.0;
                if (u < 1)
                    PistonPalmForms.dust(v, m, at, 0.3 + 0.25 * ArtsGeometry.easeOut(u), 0.26 + 0.2 * ArtsGeometry.easeOut(u),
                            0.3 + 0.25 * ArtsGeometry.easeOut(u), age * 0.05,
                            ArtsGeometry.mix(ArtsGeometry.shade(GROUND_DUST, at.add(f.camera)), DARK, 0.55),
                            0.5 * f.presence * (1 - ArtsGeometry.smooth(u)) * ArtsGeometry.smooth(age / 0.8));
            }
            case 1 -> {
                // Crush chips have no delay and all leave at age 0, so t is the age itself.
                for (int j = 0; j < 8; j++) {
                    final int h = 100 + j * 9;
                    final double life = 12 + 10 * ArtsGeometry.hash(seed, h);
                    final double t = age;
                    if (t > life)
                        continue;
                    final double ang = j * 2.39996 + ArtsGeometry.hash(seed, h + 1);
                    final Vec3 radial = ax[1].scale(Math.cos(ang)).add(ax[2].scale(Math.sin(ang)));
                    final Vec3 p = at.add(radial.scale((0.12 + 0.15 * ArtsGeometry.hash(seed, h + 2)) * t))
                            .add(0, (0.12 + 0.10 * ArtsGeometry.hash(seed, h + 3)) * t - 0.022 * t * t, 0);
                    PistonPalmForms.chip(v, m, p, 0.05 + 0.05 * ArtsGeometry.hash(seed, h + 4), t * 0.5 + j,
                            ArtsGeometry.shade(STONE, p.add(f.camera)), 0.9 * (1 - ArtsGeometry.smooth((t / life - 0.5) / 0.5)));
                }
            }
            // Both collar passes reuse `collar` with a 1.2 times larger radius; pass 14 draws the
            // light crescents.
            case 2, 14 -> collar(v, m, at, dir, size * 1.2, age, seed, pass == 14);
            case 13 -> {
                final double flash = Math.pow(Math.max(0, 1.0 - age / FLASH_TICKS), 2);
                // Same squared three-tick flash as the impact, its size capped at 0.8.
                if (flash > 0.004)
                    ArtsGeometry.glow(v, m, ArtsGeometry.camera(), at, Math.min(0.8, 0.9 * size), FLASH, 0.55 * flash);
            }
        }
    }

    // =============================================================================
    // F5 HALT — the stopped blocks: dust and chips off the stopped faces and a
    // ring at their fixed centre.
    // =============================================================================

    // Stopped faces, their centre and their spread, rebuilt when the points change.
    private static void halted(Kept k, ArtsFrame f) {
        // Point 0: z is the block state and x the done flag, which `halt` reads. Each later point
        // is a stopped block corner; its face sits half a dir step back from the block centre.
        final List<Vec3> pts = f.e.points();
        if (k.source == pts)
            return;
        k.source = pts;
        k.lead.clear();
        final Vec3 dir = f.e.vector();
        final Vec3[] ax = PistonPalmForms.across(dir);
        final int state = pts.isEmpty() ? 0 : (int) pts.get(0).z;
        double x = 0, y = 0, z = 0;
        // Tracks the extent of the faces along the two across axes to size the ring and the grind
        // photon.
        double a0 = Double.MAX_VALUE, a1 = -Double.MAX_VALUE, b0 = Double.MAX_VALUE, b1 = -Double.MAX_VALUE;
        for (int j = 1; j < pts.size(); j++) {
            final Vec3 face = Vec3.atCenterOf(BlockPos.containing(pts.get(j).x + 0.5, pts.get(j).y + 0.5, pts.get(j).z + 0.5))
                    .subtract(dir.scale(0.5));
            k.lead.add(face);
            x += face.x;
            y += face.y;
            z += face.z;
            final double pa = face.dot(ax[0]), pb = face.dot(ax[1]);
            a0 = Math.min(a0, pa);
            a1 = Math.max(a1, pa);
            b0 = Math.min(b0, pb);
            b1 = Math.max(b1, pb);
        }
        final int n = k.lead.size();
        // `front` is the mean face position in world space. With no faces it is the world form of
        // the origin.
        k.front = n == 0 ? f.world(f.origin) : new Vec3(x / n, y / n, z / n); // centre of the stopped faces
        // Half the larger extent plus half a block. For example, faces spanning 0 to 2 on one axis
        // and a single column on the other give 2/2 + 0.5 = 1.5.
        k.cross = n == 0 ? 1.0 : Math.max(a1 - a0, b1 - b0) / 2.0 + 0.5; // + half a block for the outer faces
        // Every stopped face takes its colour from the one state in point 0, shaded by position.
        k.leadColor = new int[n];
        for (int j = 0; j < n; j++)
            k.leadColor[j] = PistonPalmForms.dustColor(state, k.lead.get(j));
    }

    private void halt(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        final List<Vec3> pts = f.e.points();
        // Needs the header and at least one stopped block.
        if (pts.size() < 2)
            return;
        final Kept k = kept(f);
        halted(k, f);
        final int faces = k.lead.size();
        if (faces == 0)
            return;
        final boolean done = pts.get(0).x > 0.5;
        final int seed = f.seed();
        final double age = f.age;
        // A done halt plays a smaller burst: sizes and alphas are scaled to 0.6.
        final double power = done ? FIRST_PERSON_BURST : 1;
        final Vec3 dir = f.e.vector();
        final Vec3[] ax = PistonPalmForms.across(dir);
        switch (pass) {
            case 0 -> {
                // ---- dust puffs off the stopped faces --------------------------------
                final int n = Math.min(faces, done ? 6 : 12);
                for (int j = 0; j < n; j++) {
                    final int idx = pick(j, n, faces, seed);
                    final int h = j * 13;
                    final double delay = ArtsGeometry.hash(seed, h) * 1.5;
                    final double life = 20 + 14 * ArtsGeometry.hash(seed, h + 1);
                    final double t = age - delay;
                    if (t < 0 || t > life)
                        continue;
                    final double u = t / life;
                    final Vec3 lateral = ax[0].scale((ArtsGeometry.hash(seed, h + 2) - 0.5) * 1.3).add(ax[1].scale((ArtsGeometry.hash(seed, h + 3) - 0.5) * 1.1));
                    final Vec3 p = k.lead.get(idx).add(lateral.scale(0.5 + 0.6 * ArtsGeometry.easeOut(u))).add(dir.scale((0.3 + 0.8 * ArtsGeometry.hash(seed, h + 4)) * ArtsGeometry.easeOut(u))).add(0, (0.2 + 0.5 * ArtsGeometry.hash(seed, h + 5)) * u, 0)
                            .subtract(f.camera);
                    final double s = (0.35 + 0.5 * ArtsGeometry.hash(seed, h + 6)) * power * (0.6 + 1.1 * ArtsGeometry.easeOut(u));
                    PistonPalmForms.dust(v, m, p, s, s * 0.8, s, age * 0.04 + h, k.leadColor[idx],
                            0.6 * power * f.presence * ArtsGeometry.smooth(t / 1.5) * (1 - ArtsGeometry.smooth(u)));
                }
            }
            case 1 -> {
                final int n = Math.min(faces, done ? 4 : 10);
                for (int j = 0; j < n; j++) {
                    final int idx = pick(j, n, faces, seed + 11);
                    final int h = 400 + j * 7;
                    final double life = 12 + 10 * ArtsGeometry.hash(seed, h);
                    final double t = age - ArtsGeometry.hash(seed, h + 1);
                    if (t < 0 || t > life)
                        continue;
                    // Chips are thrown back against the slide direction, with a random sideways
                    // part and a hop.
                    final Vec3 vel = dir.scale(-0.04 - 0.06 * ArtsGeometry.hash(seed, h + 2)) // thrown back against the slide
                            .add(ax[0].scale((ArtsGeometry.hash(seed, h + 3) - 0.5) * 0.2))
                            .add(0, 0.12 + 0.12 * ArtsGeometry.hash(seed, h + 4), 0);
                    final Vec3 p = k.lead.get(idx).add(vel.scale(t)).add(0, -0.022 * t * t, 0).subtract(f.camera);
                    PistonPalmForms.chip(v, m, p, 0.05 + 0.05 * ArtsGeometry.hash(seed, h + 5), t * 0.4 + j, k.leadColor[idx],
                            0.9 * (1 - ArtsGeometry.smooth((t / life - 0.5) / 0.5)));
                }
            }
            case 2, 14 -> {
                // ---- a ring spreading from the centre of the stopped faces.
                final double u = age / 10.0;
                if (u >= 1)
                    return;
                // `front` is in world space, so the camera is subtracted here; the ring sits 0.04
                // along the slide direction.
                final Vec3 centre = k.front.subtract(f.camera).add(dir.scale(0.04));
                // Grows from 0.6 to 1.6 times the face spread, and half that when done.
                final double radius = k.cross * (0.6 + 1.0 * ArtsGeometry.easeOut(u)) * (done ? 0.5 : 1);
                final boolean light = pass == 14;
                ArtsGeometry.ring(v, m, centre, dir, radius, ((light ? 0.3 : 0.45) * (1 - u) + 0.05) * (done ? 0.7 : 1), 32,
                        light ? AMBER : DARK, (light ? 0.7 : 0.35) * power * Math.pow(1 - u, 1.5) * PistonPalmForms.near(centre, 0.5, 1.5), age * 0.02, 3);
            }
        }
    }

    // =============================================================================
    // F6 BRACED — the palm held ready: a small head at the palm, a band at the
    // wrist, rings drawing in, a tether to the aim point and motes pulled in.
    // =============================================================================

    private void braced(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Uses the target in place of a missing owner; with neither, the palm position is
        // estimated from the origin.
        final Entity owner = f.owner != null ? f.owner : f.target;
        final double age = f.age, a = f.presence;
        // Brace progress reaches 1 after twenty ticks and holds there.
        final double u = Math.clamp(age / 20.0, 0, 1); // builds over a second
        final int seed = f.seed();
        final Vec3 at; // the palm, or a guess at it without an owner
        final Vec3 look;
        final boolean fp;
        if (owner != null) {
            at = PistonPalmForms.palm(owner, f.partial, f.camera);
            look = owner.getViewVector(f.partial);
            fp = PistonPalmForms.firstPerson(owner);
        } else {
            look = f.e.vector().lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : f.e.vector().normalize();
            Vec3 side = look.cross(PistonPalmForms.UP);
            side = side.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : side.normalize();
            // Estimated palm: 1.32 above the origin, 0.55 ahead and 0.32 to the side.
            at = f.origin.add(0, 1.32, 0).add(look.scale(0.55)).add(side.scale(0.32));
            fp = false;
        }
        final Vec3[] axes = PistonPalmForms.axes(look);
        final double scale = fp ? 0.7 : 1; // smaller in first person
        // The head trembles slightly as the brace builds.
        final double tremble = 0.015 * u * Math.sin(age * 2.7 + ArtsGeometry.hash(seed, 1) * 6);
        final Vec3 head = at.add(look.scale(0.08 + 0.06 * u + tremble)).add(axes[1].scale(tremble));
        // The head half-size grows from 0.12 by up to 0.10 through `backOut`, and is 0.7 times
        // that in first person.
        final double hs = (0.12 + 0.10 * ArtsGeometry.backOut(u)) * scale, hf = 0.07 * scale;
        switch (pass) {
            case 1 -> {
                // The head and its plate.
                final int stone = PistonPalmForms.lit(STONE, head.add(f.camera));
                final int plate = PistonPalmForms.lit(STONE_LIGHT, head.add(f.camera));
                PistonPalmForms.box(v, m, head, axes[0], axes[1], axes[2], hf, hs, hs, stone,
                        0.8 * a * PistonPalmForms.near(head, 0.2, 0.6), ArtsGeometry.hash(seed, 3));
                PistonPalmForms.box(v, m, head.add(axes[0].scale(hf + 0.015)), axes[0], axes[1], axes[2], 0.015,
                        hs * 1.06, hs * 1.06, plate, 0.8 * a * PistonPalmForms.near(head, 0.2, 0.6),
                        ArtsGeometry.hash(seed, 4));
            }
            case 2, 14 -> {
                // Rings drawing in toward the palm.
                final boolean light = pass == 14;
                for (int j = 0; j < 3; j++) {
                    final double period = 9 + 4 * ArtsGeometry.hash(seed, j + 10);
                    // Each ring loops with its own period of 9 to 13 ticks, offset by a seeded
                    // phase.
                    final double phase = (age / period + ArtsGeometry.hash(seed, j + 11)) % 1.0;
                    // The ring shrinks by up to 0.85 as its phase runs, while its centre below
                    // moves from 0.75 ahead of the palm to 0.25.
                    final double radius = (1.1 - 0.85 * ArtsGeometry.easeIn(phase)) * scale; // shrinking as it closes in
                    final Vec3 centre = at.add(look.scale(0.25 + 0.5 * (1 - phase)));
                    // sin(pi * phase) fades each ring in and out of its loop, so the wrap back to
                    // phase 0 does not pop.
                    final double own = a * (0.25 + 0.6 * u) * Math.sin(Math.PI * phase) * PistonPalmForms.near(centre, 0.3, 0.8);
                    final double w = 0.07 + 0.05 * phase;
                    if (light)
                        ArtsGeometry.ring(v, m, centre, look, radius, w, 20, j == 0 ? HOT : AMBER, own, age * 0.05 * (j % 2 == 0 ? 1 : -1), 2);
                    else
                        ArtsGeometry.ring(v, m, centre, look, radius, w * 1.4, 20, DARK, 0.38 * own, age * 0.05 * (j % 2 == 0 ? 1 : -1), 2);
                }
                // A tether from the palm to the aim point, tightening as the brace builds.
                if (!f.e.points().isEmpty()) {
                    // Point 0 is the aim point in world space; without it there is no tether and
                    // no motes.
                    final Vec3 aim = f.e.points().get(0).subtract(f.camera);
                    // The tether's middle sways sideways, and the sway dies out as the brace
                    // completes.
                    final Vec3 mid = ArtsGeometry.lerp(at, aim, 0.5).add(axes[1].scale(0.15 * Math.sin(age * 0.5) * (1 - u)));
                    final double own = a * (0.10 + 0.35 * u) * (0.75 + 0.25 * ArtsGeometry.noise(age * 0.6, seed));
                    if (light)
                        PistonPalmForms.strip(v, m, at.add(look.scale(0.3)), mid, aim, 0.03, AMBER, own * 0.3, own, own * 0.6);
                    else
                        PistonPalmForms.strip(v, m, at.add(look.scale(0.3)), mid, aim, 0.042, DARK, 0.10 * own, 0.38 * own,
                                0.22 * own);
                }
            }
            case 4 -> {
                // A band around the wrist.
                ArtsGeometry.band(v, m, at.subtract(look.scale(0.12)), look, 0.09 * scale, 0.16, 10, PistonPalmForms.lit(ROD, at.add(f.camera)), 0.85 * a * PistonPalmForms.near(at, 0.2, 0.6), 0, 1, 0);
            }
            case 13 -> {
                // Glow at the head, and motes pulled in from the aim point to the palm.
                final Quaternionf cam = ArtsGeometry.camera();
                ArtsGeometry.glow(v, m, cam, head, (0.3 + 0.3 * u) * scale, AMBER, (0.35 + 0.4 * u) * a);
                if (f.e.points().isEmpty())
                    break;
                final Vec3 aim = f.e.points().get(0).subtract(f.camera);
                for (int j = 0; j < 12; j++) {
                    final double life = 6 + 6 * ArtsGeometry.hash(seed, j + 20);
                    final double phase = (age / life + ArtsGeometry.hash(seed, j + 21)) % 1.0;
                    // Motes start anywhere in a 1.6-wide cube around the aim point and ease in to
                    // the palm.
                    final Vec3 from = aim.add(new Vec3(ArtsGeometry.hash(seed, j + 22) - 0.5, ArtsGeometry.hash(seed, j + 23) - 0.5, ArtsGeometry.hash(seed, j + 24) - 0.5).scale(1.6));
                    final Vec3 bow = axes[1].scale((ArtsGeometry.hash(seed, j + 25) - 0.5) * 0.8).add(axes[2].scale((ArtsGeometry.hash(seed, j + 26) - 0.5) * 0.8));
                    // Each mote bows off the straight line by its seeded offset, most at
                    // mid-flight.
                    final Vec3 p = ArtsGeometry.lerp(from, at, ArtsGeometry.easeIn(phase)).add(bow.scale(Math.sin(Math.PI * phase)));
                    ArtsGeometry.glow(v, m, cam, p, 0.06 + 0.06 * ArtsGeometry.hash(seed, j + 27), j % 3 == 0 ? HOT : AMBER, a * (0.3 + 0.6 * u) * Math.sin(Math.PI * phase) * PistonPalmForms.near(p, 0.3, 0.8));
                }
            }
        }
    }

    // =============================================================================
    // F7 WAKE — dust and air streaks behind the launched target, built from the
    // positions kept each tick.
    // =============================================================================

    private void wake(int pass, VertexConsumer v, Matrix4f m, ArtsFrame f) {
        // Not drawn at all when `ownView` is true.
        if (f.ownView())
            return; // not drawn from the viewer's own point of view
        final Kept k = kept(f);
        final ArrayDeque<Vec3> path = k.path;
        if (path.isEmpty())
            return;
        final double a = f.presence;
        if (a <= 0.004)
            return;
        final int seed = f.seed();
        // Without a target, defaults of half-height 0.9 and width 0.6 stand in for the body size.
        final double half = f.target != null ? f.targetHeight * 0.5 : 0.9;
        final double width = f.target != null ? f.targetWidth : 0.6;
        final Vec3[] line = LINE;
        // The line starts at the live body centre when there is a target, so the streaks join the
        // body without lagging a tick; otherwise it starts at the newest kept position.
        line[0] = f.target != null ? f.body.add(0, half, 0) : path.peekLast().subtract(f.camera);
        int n = 1;
        // Fills up to nine more slots, newest first, so n is at most 10.
        for (final Iterator<Vec3> it = path.descendingIterator(); it.hasNext() && n < line.length; )
            line[n++] = it.next().subtract(f.camera); // newest first
        final Vec3 heading = f.e.vector().lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : f.e.vector().normalize();
        final Vec3 right = PistonPalmForms.axes(heading)[2];
        switch (pass) {
            case 0 -> {
                // Dust on every other kept position, scattered to either side.
                int i = 0;
                for (final Iterator<Vec3> it = path.descendingIterator(); it.hasNext(); i++) {
                    final Vec3 w = it.next();
                    // Tying parity to pathTick minus the index keeps the same stored positions
                    // selected as newer ones are appended, as long as positions are added on
                    // consecutive ticks.
                    final long tick = k.pathTick - i;
                    if ((tick & 1) != 0)
                        continue;
                    // Age along the wake in kept positions; index 4 with partial 0.5 gives t =
                    // 0.5, and positions from WAKE onwards are skipped.
                    final double t = (i + f.partial) / WAKE;
                    if (t >= 1)
                        continue;
                    // The scatter is keyed by the position's tick, so a puff keeps its side offset
                    // as the path shifts.
                    Vec3 p = w.subtract(f.camera).add(0, -half * 0.5, 0).add(right.scale((ArtsGeometry.hash(seed, (int) (tick & 1023) + 30) - 0.5) * width));
                    final double s = (0.16 + 0.14 * ArtsGeometry.hash(seed, (int) (tick & 1023) + 31)) * (0.7 + 1.3 * t);
                    PistonPalmForms.dust(v, m, p, s, s * 0.8, s, f.age * 0.05 + i, ArtsGeometry.shade(GROUND_DUST, w),
                            0.4 * a * (1 - ArtsGeometry.smooth(t)) * ArtsGeometry.smooth(t * 6));
                }
            }
            case 2, 14 -> {
                // Three air streaks along the path, fading toward the oldest position.
                if (n < 2)
                    break;
                final boolean light = pass == 14;
                for (int j = 0; j < 3; j++) {
                    final double ang = j * 2.39996 + ArtsGeometry.hash(seed, j + 10) * 1.3;
                    // Three streaks set around the body, scaled to its half-height and width.
                    final Vec3 o = PistonPalmForms.UP.scale(Math.cos(ang) * half * 0.7).add(right.scale(Math.sin(ang) * width * 0.75));
                    final double w = 0.035 + 0.03 * ArtsGeometry.hash(seed, j + 12);
                    final double own = a * (0.45 + 0.3 * ArtsGeometry.hash(seed, j + 13));
                    for (int s = 0; s + 1 < n; s++) {
                        final Vec3 p0 = line[s].add(o), p2 = line[s + 1].add(o);
                        // Segments shorter than 0.05 are skipped, such as a target standing still.
                        if (p0.distanceToSqr(p2) < 0.0025)
                            continue;
                        // Alpha falls linearly from the newest point to the oldest.
                        final double t0 = (double) s / (n - 1), t1 = (double) (s + 1) / (n - 1);
                        final double a0 = own * (1 - t0) * PistonPalmForms.near(p0, 0.5, 1), a1 = own * (1 - t1) * PistonPalmForms.near(p2, 0.5, 1);
                        final Vec3 p1 = ArtsGeometry.lerp(p0, p2, 0.5);
                        if (light)
                            PistonPalmForms.strip(v, m, p0, p1, p2, w * (1 - 0.5 * t0), AIR, a0, (a0 + a1) * 0.5, a1);
                        else
                            PistonPalmForms.strip(v, m, p0, p1, p2, w * 1.5, DARK, 0.35 * a0, 0.35 * (a0 + a1) * 0.5, 0.35 * a1);
                    }
                }
            }
        }
    }

    // =============================================================================
    // Sounds, shakes and poses.
    // =============================================================================
    /** Feeds early slide progress to the forms and notes how many entries were added. */
    private static void adopt(ArtsFrame f) {
        // Only runs in the first seven ticks of a slide that is not ending; both `frame` and
        // `tick` call it, so it may run more than once per tick.
        if (f.part() != 2 || f.ending || f.age >= 7.0)
            return;
        final int added = PistonPalmForms.slide(f.e.points(), f.age);
        if (added > 0)
            ArtsClient.note("piston_palm.slid", added);
    }

    /** One-shot shakes, photons and poses per part. */
    @Override
    public void frame(ArtsFrame f) {
        if (f.charging())
            return;
        adopt(f);
        if (f.age < 0)
            return;
        final UUID id = f.e.id();
        final Vec3 world = f.world(f.origin);
        switch (f.part()) {
            case 0 -> {
                // The yank pose plays once the ram has reached its target.
                final List<Vec3> pts = f.e.points();
                // Mode 1 plays the yank pose once the ram has reached its target; the played mark
                // stops repeats.
                if (pts.size() > 1 && (int) pts.get(1).x == 1 && f.age >= 2 && !ArtsPhoton.played(id, "yank")) {
                    ArtsPhoton.mark(id, "yank");
                    ArtsPoses.once(f.owner, YANK);
                }
            }
            // Shake strength grows with the radius up to 4; for example radius 2 gives 0.32.
            case 2 -> once(id, "shake", () -> ArtsShake.add(world, 0.22f + 0.05f * (float) Math.min(4, f.e.radius()), 14, 6));
            case 3 -> {
                final int met = f.e.points().isEmpty() ? 0 : (int) f.e.points().get(0).x;
                if (met == 0)
                    break; // a miss stays quiet
                // For example, met 1 with radius 1 shakes at 0.95; met 2 and 6 at 1.0, met 3 at
                // 0.7, and other hits at 0.35.
                final float base = switch (met) {
                    case 1 -> (float) (0.6 + 0.35 * f.e.radius());
                    case 2, 6 -> 1.0f;
                    case 3 -> 0.7f;
                    default -> 0.35f;
                };
                final float strength = base;
                once(id, "shake", () -> ArtsShake.add(world, strength, 16, 12));
                // Only face and body hits (met 1, 3, 6) spawn the slam photon, scaled by the
                // clamped radius and cut in first person.
                if (met == 1 || met == 3 || met == 6) {
                    final float scale = (float) Math.clamp(f.e.radius(), 0.7, 2.0)
                            * (PistonPalmForms.firstPerson(f.owner) ? 0.7f : 1);
                    ArtsPhoton.once(id, "slam", SLAM, world, ArtsPhoton.along(f.e.vector()), scale);
                }
                
            }
            case 4 -> {
                once(id, "shake", () -> ArtsShake.add(world, 1.2f, 18, 12));
                ArtsPhoton.once(id, "slam", SLAM, world, ArtsPhoton.along(f.e.vector()), 1.2f);
            }
            case 5 -> {
                // The grind sits at the centre of the stopped faces and scales with their spread.
                if (f.e.points().size() < 2)
                    break;
                final Kept k = kept(f);
                halted(k, f); // frame() may run before draw() has built the faces
                final boolean done = f.e.points().get(0).x > 0.5;
                once(id, "shake", () -> ArtsShake.add(world, done ? 0.35f : 0.75f, 16, 10));
                // `front` and `cross` come from the stopped faces, so the photon grows with a
                // wider halt, capped at 2.5.
                ArtsPhoton.once(id, "grind", GRIND, k.front, ArtsPhoton.along(f.e.vector()),
                        (float) (Math.clamp(k.cross, 0.8, 2.5) * (done ? FIRST_PERSON_BURST : 1)));
            }
            case 6 -> {
                // The brace pose is held by id while the brace lasts and released when the effect
                // starts ending.
                if (f.ending)
                    ArtsPoses.release(id);
                else
                    ArtsPoses.hold(f.owner, id, BRACE); // the palm stays raised while the brace lasts
            }
        }
    }

    /** Runs the action once per effect and slot. */
    private static void once(UUID id, String slot, Runnable action) {
        // Played marks are shared with photons, so a slot name must differ from the other marks
        // used for the same id.
        if (ArtsPhoton.played(id, slot))
            return;
        ArtsPhoton.mark(id, slot);
        action.run();
    }

    // =============================================================================
    // World particles and the wake path.
    // =============================================================================
    @Override
    public void tick(ArtsFrame f) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null || f.charging())
            return;
        adopt(f);
        // Nothing is spawned for effects more than 64 away.
        if (f.distance > 64 || f.age < 0)
            return;
        final RandomSource r = level.random;
        final UUID id = f.e.id();
        switch (f.part()) {
            case 3 -> {
                // Impact particles spawn once per effect, marked before the miss check so a miss
                // is not checked again.
                if (ArtsPhoton.played(id, "chips"))
                    break;
                ArtsPhoton.mark(id, "chips");
                final List<Vec3> pts = f.e.points();
                final int met = pts.isEmpty() ? 0 : (int) pts.get(0).x;
                final int state = pts.isEmpty() ? 0 : (int) pts.get(0).z;
                if (met == 0)
                    break;
                final Vec3 at = f.world(f.origin);
                final Vec3 n = f.e.vector();
                // A positive state id gives 14 block particles thrown off the surface; with no
                // state, 8 crits are spawned instead.
                if (state > 0) {
                    final BlockParticleOption option = new BlockParticleOption(ParticleTypes.BLOCK, Block.stateById(state));
                    for (int j = 0; j < 14; j++)
                        level.addParticle(option, at.x + n.x * 0.1, at.y + n.y * 0.1, at.z + n.z * 0.1,
                                n.x * 0.2 + (r.nextDouble() - 0.5) * 0.4, 0.1 + r.nextDouble() * 0.25, n.z * 0.2 + (r.nextDouble() - 0.5) * 0.4);
                } else {
                    for (int j = 0; j < 8; j++)
                        level.addParticle(ParticleTypes.CRIT, at.x, at.y, at.z, (r.nextDouble() - 0.5) * 0.8, r.nextDouble() * 0.5,
                                (r.nextDouble() - 0.5) * 0.8); // no block state: crits instead
                }
            }
            case 4 -> {
                if (ArtsPhoton.played(id, "puff"))
                    break;
                ArtsPhoton.mark(id, "puff");
                final Vec3 at = f.world(f.origin);
                for (int j = 0; j < 8; j++)
                    level.addParticle(ParticleTypes.POOF, at.x, at.y, at.z, (r.nextDouble() - 0.5) * 0.3, r.nextDouble() * 0.15, (r.nextDouble() - 0.5) * 0.3);
                for (int j = 0; j < 10; j++)
                    level.addParticle(ParticleTypes.CRIT, at.x, at.y, at.z, (r.nextDouble() - 0.5) * 0.9, r.nextDouble() * 0.6, (r.nextDouble() - 0.5) * 0.9);
            }
            case 2 -> {
                // Block particles off the leading faces early in the slide.
                if (f.age > 2)
                    break;
                final Kept k = kept(f);
                faces(k, f.e.points(), f.e.vector());
                final Vec3 dir = f.e.vector();
                final int leads = k.lead.size();
                if (leads == 0)
                    break;
                // Uses the same count and `pick` spread as the drawn dust puffs.
                final int n = Math.min(leads, budget(MOVE_DUST, steps(f.e.points()) <= 1 ? 1.0 : LATER_STEPS, 2));
                for (int j = 0; j < n; j++) {
                    final int idx = pick(j, n, leads, f.seed());
                    final BlockState state = Block.stateById(k.leadState.get(idx));
                    // Air states give no block particles.
                    if (state.isAir())
                        continue;
                    final Vec3 face = k.lead.get(idx);
                    level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, state),
                            face.x + (r.nextDouble() - 0.5) * 0.8, face.y + (r.nextDouble() - 0.5) * 0.8, face.z + (r.nextDouble() - 0.5) * 0.8,
                            dir.x * 0.15 + (r.nextDouble() - 0.5) * 0.1, 0.08 + r.nextDouble() * 0.12, dir.z * 0.15 + (r.nextDouble() - 0.5) * 0.1);
                }
            }
            case 7 -> {
                // Keep the target's recent positions for the wake, trimmed as the effect ends.
                final Kept k = kept(f);
                if (f.target != null) {
                    // Stores the body centre in world space and stamps the tick for the dust
                    // parity in `wake`.
                    k.path.addLast(f.body.add(0, f.targetHeight * 0.5, 0).add(f.camera));
                    k.pathTick = (long) f.now;
                }
                // While ending, the wake shortens by 1.5 positions per tick of ending; endAge 4
                // keeps 3, and from endAge 6 on just 1.
                final int keep = f.ending ? Math.max(1, WAKE - (int) (f.endAge * 1.5)) : WAKE;
                while (k.path.size() > keep)
                    k.path.removeFirst();
            }
        }
    }

    /**
     * Value reported to the caller through `fade`; this class itself does not read it.
     */
    @Override
    public int fade() { return 10; }
}
