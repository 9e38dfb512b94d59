package dev.arcana.magic.clash;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * <b>The struggle rig</b> — two sides that have met and push against each other. The stronger side
 * drives the meeting point toward the weaker, both pay a holding cost every second, and the struggle
 * ends when one side breaks through, runs dry, runs out of time, or disappears.
 */
@EventBusSubscriber(modid = "arcana")
public final class ClashStruggles {

    /** A side of the struggle — the fighters one caster had flying, or a beam, or one of each. */
    public static final class Side {

        /** The living caster behind this side. */
        final LivingEntity caster;
        /** The owning entity of the side's projectiles or beam. */
        final Entity owner;
        /** The player who pays the holding cost; {@code null} if nobody pays. */
        @Nullable
        final ServerPlayer payer;
        final String spell;
        final int colour;

        /** Combined power of everything on this side. */
        double power;
        /** What it costs to hold. */
        double magicule;
        /** Beam width; zero for a side without a beam. */
        double width;
        float damage;
        /** Where the beam is fired from; {@code null} falls back to the caster's hand. */
        @Nullable
        Vec3 source;

        final List<SpellClash.Body> fighters = new ArrayList<>();

        Side(LivingEntity caster, Entity owner, @Nullable ServerPlayer payer, String spell, int colour) {
            this.caster = caster;
            this.owner = owner;
            this.payer = payer;
            this.spell = spell;
            this.colour = colour;
        }

        boolean beam() {
            return width > 0;
        }

        /** The side's reach: half the beam width or its widest fighter, at least 0.15. */
        double radius() {
            double r = beam() ? width * 0.5 : 0;
            for (SpellClash.Body f : fighters) r = Math.max(r, f.radius);
            return Math.max(0.15, r);
        }

        /** The fastest member's speed. */
        double fastest() {
            double v = 0;
            for (SpellClash.Body f : fighters) v = Math.max(v, f.speed);
            return v;
        }

        /** Everything the side's fighters carry, summed. */
        float carried() {
            float c = 0;
            for (SpellClash.Body f : fighters) c += f.carried;
            return c;
        }

        /**
         * Where the side is anchored: a beam at its source, or the caster's hand when it has none;
         * anything else at the centre of the caster's bounding box.
         */
        Vec3 home() {
            // A beam side without its own source falls back to the caster's current hand position,
            // so it follows the caster's look each tick.
            return beam() ? source != null ? source : hand(caster) : caster.getBoundingBox().getCenter();
        }

        /** Whether the entity is this side's caster, owner or payer. */
        boolean holds(Entity e) {
            // This compares by identity, so a different entity object for the same player will not
            // match.
            return caster == e || owner == e || payer == e;
        }
    }

    /** One struggle, from the first contact to its ending. */
    static final class Struggle {

        final UUID id = UUID.randomUUID();
        final ServerLevel level;
        final Side a;
        final Side b;
        /** Where the sides met; the even sway is measured from here. */
        final Vec3 base;
        /** The direction it is fought along, from the first side toward the second. */
        Vec3 met = new Vec3(1, 0, 0);
        Vec3 point;
        /** How far the point moved this tick — every fighter is carried by exactly this much. */
        Vec3 motion = Vec3.ZERO;
        int age;
        int max;
        boolean over;
        String ending = "";
        /** Seed for the sway and the visuals, taken from the id. */
        final int seed;

        Struggle(ServerLevel level, Side a, Side b, Vec3 at) {
            this.level = level;
            this.a = a;
            this.b = b;
            this.base = at;
            this.point = at;
            // The sway and visuals seed is taken from a random UUID, so it differs between
            // struggles.
            this.seed = id.hashCode();
        }

        Side other(Side s) {
            return s == a ? b : a;
        }

        /** The side winning the pull, or {@code null} while it is dead even. */
        @Nullable
        Side stronger() {
            // The tie check in ClashBalance decides evenness, not plain equality, so nearly equal
            // powers still count as even.
            return ClashBalance.tie(a.power, b.power) ? null : a.power > b.power ? a : b;
        }

        /** The direction from side a toward side b as driven by the stronger side; {@link #met} while even. */
        Vec3 axis() {
            Side w = stronger();
            if (w != null) {
                Vec3 d = other(w).home().subtract(point);
                // The axis always points from a to b. When b is stronger, the vector toward a is
                // flipped. If the point already sits on the loser's anchor, the axis falls back to
                // met.
                if (d.lengthSqr() > 1e-6) return w == a ? d.normalize() : d.normalize().scale(-1);
            }
            return met;
        }

        /** Which side an entity belongs to ({@link Side#holds}); {@code null} if neither. */
        Side sideOf(Entity e) {
            return a.holds(e) ? a : b.holds(e) ? b : null;
        }
    }

    /**
     * Not synchronized. It is changed only in the tick handler and in begin and join, so the
     * public queries read it without locking.
     */
    private static final List<Struggle> ACTIVE = new ArrayList<>();
    private static final ArrayDeque<String> ENDINGS = new ArrayDeque<>();
    private static int begun;
    private static int joined;

    private ClashStruggles() {}

    // ---------- sides --------------------------------------------------------------------

    /** A projectile's side — held under its owner's identity. */
    static Side of(SpellClash.Body f) {
        // This throws if SpellClash cannot resolve a living caster for the owner, so a side always
        // has a non-null caster.
        Side s = new Side(Objects.requireNonNull(SpellClash.side(f.owner)), f.owner,
                SpellClash.payer(f.owner), f.t.spell(), f.colour);
        add(s, f);
        return s;
    }

    /** A beam's side. */
    static Side ofBeam(LivingEntity caster, Entity owner, String spell, int colour,
                       double power, double magicule, float damage, double width, @Nullable Vec3 source) {
        Side s = new Side(caster, owner, SpellClash.payer(owner), spell, colour);
        s.power = power;
        s.magicule = magicule;
        s.damage = damage;
        // Width must be positive or beam() would report no beam, so it is floored at 0.1.
        s.width = Math.max(0.1, width);
        s.source = source;
        return s;
    }

    private static void add(Side s, SpellClash.Body f) {
        s.fighters.add(f);
        s.power += SpellClash.power(f);
        s.magicule += f.magicule();
        s.damage += Math.max(0, f.t.damage());
    }

    // ---------- lifecycle ----------------------------------------------------------------

    /** Open a struggle between two sides, met at {@code at}. */
    static Struggle begin(ServerLevel level, Side a, Side b, Vec3 at) {
        Struggle s = new Struggle(level, a, b, at);
        // The line is measured between the first fighters, or between the anchors for a beam-only
        // side, so met points from a toward b.
        Vec3 line = (b.fighters.isEmpty() ? b.home() : b.fighters.getFirst().t.pos())
                .subtract(a.fighters.isEmpty() ? a.home() : a.fighters.getFirst().t.pos());
        if (line.lengthSqr() > 1e-8) s.met = line.normalize();
        // A struggle with a beam in it gets a fixed ceiling; projectiles alone are timed by their size.
        s.max = a.beam() || b.beam()
                ? 300
                : ClashBalance.struggleTicks(a.radius() + b.radius());
        for (Side side : List.of(a, b)) {
            for (SpellClash.Body f : side.fighters) {
                f.struggle = s;
                // Clearing the quarry stops fighters homing on their old target while they are
                // held in the struggle.
                f.quarry = null;
            }
        }
        ACTIVE.add(s);
        begun++;
        // Placing the fighters before the first visual is sent means clients see them already
        // lined up on the point.
        place(s);
        visual(s);
        SpellClash.contact(level, at, a.colour, b.colour, s.axis(),
                a.radius() + b.radius(), s.seed);
        SpellClash.sound(level, at,
                a.beam() || b.beam() ? SoundEvents.GUARDIAN_ATTACK : SoundEvents.ANVIL_LAND,
                a.beam() || b.beam() ? 1.4F : 0.6F, 1.5F);
        SpellClash.sound(level, at, SoundEvents.WIND_CHARGE_BURST.value(), 1.2F, 0.8F);
        SpellClash.record(level, "struggle_begin", Map.of(
                "a", a.owner.getUUID().toString(), "b", b.owner.getUUID().toString(),
                "aSpell", a.spell, "bSpell", b.spell,
                "aPower", a.power, "bPower", b.power,
                "stronger", s.stronger() == null ? "" : s.stronger().owner.getUUID().toString(),
                "max", s.max));
        return s;
    }

    /** Add a fighter that met the struggle already in progress. */
    static void join(Struggle s, Side side, SpellClash.Body f) {
        add(side, f);
        f.struggle = s;
        f.quarry = null;
        joined++;
        SpellClash.contact(s.level, s.point, side.colour, side.colour, s.axis(),
                f.radius * 2.0, s.seed + joined);
        SpellClash.record(s.level, "struggle_join", Map.of(
                "caster", side.owner.getUUID().toString(), "spell", f.t.spell(),
                "power", side.power));
    }

    /** Add a fired beam to an existing side, adding its numbers and widening its reach. */
    static void joinBeam(Struggle s, Side side, double power, double magicule,
                         float damage, double width, @Nullable Vec3 source) {
        side.power += power;
        side.magicule += magicule;
        side.damage += damage;
        // The first beam added to a projectile-only side sets its width and source. Later beams
        // can only widen it, and the first source is kept.
        if (!side.beam()) {
            side.width = Math.max(0.1, width);
            side.source = source;
        } else {
            side.width = Math.max(side.width, width);
        }
        joined++;
        SpellClash.record(s.level, "struggle_join", Map.of(
                "caster", side.owner.getUUID().toString(), "spell", "beam", "power", side.power));
    }

    static List<Struggle> active(ServerLevel level) {
        if (ACTIVE.isEmpty()) return List.of();
        List<Struggle> out = new ArrayList<>();
        for (Struggle s : ACTIVE) if (!s.over && s.level == level) out.add(s);
        return out;
    }

    /**
     * The struggle's visual size: grows with both sides' radii and, logarithmically, with their
     * combined power, clamped to 0.4–3.5.
     */
    static double knot(Struggle s) {
        return Math.clamp(0.35 + 0.3 * (s.a.radius() + s.b.radius())
                + 0.07 * Math.log1p(Math.max(0, s.a.power + s.b.power)), 0.4, 3.5);
    }

    // ---------- the tick -----------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void tick(ServerTickEvent.Pre e) {
        if (ACTIVE.isEmpty()) return;
        Guard.run("Spell Clash", () -> {
            // The loop runs over a copy because an ending, or a new struggle started from a
            // callback, may change ACTIVE while it is being walked.
            for (Struggle s : List.copyOf(ACTIVE)) {
                if (s.over) continue;
                // A step that throws ends its struggle with both sides beaten, so a faulty
                // struggle cannot throw again every tick.
                if (!Guard.run("Spell Clash", () -> step(s))) vanish(s, null, "fault");
            }
            // Finished struggles are removed only here, after the loop, so anything that ended
            // this tick stays listed but is filtered out by its over flag.
            ACTIVE.removeIf(g -> g.over);
        });
    }

    private static void step(Struggle s) {
        // Whoever vanished is who is lost, whatever the numbers say.
        boolean goneA = gone(s.a, s.level);
        boolean goneB = gone(s.b, s.level);
        if (goneA || goneB) {
            // If both sides vanish, null is passed so both are beaten.
            vanish(s, goneA && goneB ? null : goneA ? s.a : s.b, "gone");
            return;
        }

        // Drop dead fighters; a side without a beam and without fighters is spent.
        for (Side side : List.of(s.a, s.b)) side.fighters.removeIf(f -> !f.t.alive());
        if (!s.a.beam() && s.a.fighters.isEmpty()) {
            vanish(s, s.a, "spent");
            return;
        }
        if (!s.b.beam() && s.b.fighters.isEmpty()) {
            vanish(s, s.b, "spent");
            return;
        }

        s.age++;
        Side w = s.stronger();
        if (w != null) {
            Side l = s.other(w);
            Vec3 toward = l.home().subtract(s.point);
            double d = toward.length();
            double speed = ClashBalance.push(w.power, l.power, w.fastest());
            // The winner breaks through once the point would reach the loser's reach plus 0.9
            // within this tick's step. This also keeps the division by d below from being by zero.
            if (d <= 0.9 + l.radius() + speed) {
                win(s, w, "through");
                return;
            }
            // The step is scaled to exactly speed blocks per tick toward the loser's anchor.
            s.motion = toward.scale(speed / d);
            s.point = s.point.add(s.motion);
        } else {
            // Dead even: nothing pushes, so the point sways gently around where the sides met.
            double sway = 0.3 * Math.sin(s.age * 0.19 + (s.seed & 63))
                    + 0.15 * Math.sin(s.age * 0.43 + ((s.seed >> 6) & 63));
            Vec3 target = s.base.add(s.axis().scale(sway));
            s.motion = target.subtract(s.point);
            s.point = target;
        }
        place(s);

        // Every second both sides pay to hold; a side that cannot pay runs dry.
        if (s.age % 20 == 0) {
            boolean dryA = !pay(s.a);
            boolean dryB = !pay(s.b);
            if (dryA && dryB) {
                // When both run dry, the side already pushing wins; only an even struggle
                // annihilates.
                if (w != null) win(s, w, "dry");
                else annihilate(s);
                return;
            }
            if (dryA) { win(s, s.b, "dry"); return; }
            if (dryB) { win(s, s.a, "dry"); return; }
        }

        // The time check comes after payment, so on a tick where both happen, running dry decides
        // the ending.
        if (s.age >= s.max) {
            // Out of time: the stronger side wins, or both annihilate when even.
            if (w != null) win(s, w, "time");
            else annihilate(s);
            return;
        }

        if (s.age % 2 == 0) visual(s);
        if (s.age % 10 == 0) {
            SpellClash.sound(s.level, s.point, SoundEvents.BEACON_AMBIENT, 1.4F, 1.7F);
        }
        // The grinding pitch steps through a small cycle as the struggle ages.
        if (s.age % 6 == 3) {
            SpellClash.sound(s.level, s.point, SoundEvents.AMETHYST_CLUSTER_HIT, 0.9F,
                    1.3F + ((s.age * 7) % 5) * 0.1F);
        }
    }

    /** Carry every fighter to its place on the line — each behind the point by its own radius. */
    private static void place(Struggle s) {
        Vec3 axis = s.axis();
        for (SpellClash.Body f : s.a.fighters) {
            // The extra 0.05 keeps the two sides' fighters from overlapping at the point. Side a
            // sits behind the point, side b in front of it.
            f.t.hold(s.point.subtract(axis.scale(f.radius + 0.05)), s.motion);
        }
        for (SpellClash.Body f : s.b.fighters) {
            f.t.hold(s.point.add(axis.scale(f.radius + 0.05)), s.motion);
        }
    }

    /** Pay a side's holding cost for a second. Sides without a payer never run dry. */
    private static boolean pay(Side side) {
        ServerPlayer p = side.payer;
        if (p == null) return true;
        // A dead or disconnected payer cannot pay, and that counts as running dry.
        if (!p.isAlive() || p.hasDisconnected()) return false;
        boolean paid = ManaPool.spendQuoted(p, ManaPool.cost(p,
                ClashBalance.drain(side.magicule)));
        MagicServer.INSTANCE.sync(p, false);
        return paid;
    }

    private static boolean gone(Side side, ServerLevel level) {
        LivingEntity c = side.caster;
        // A caster that changed dimension counts as gone, just as a dead or removed one does.
        return !c.isAlive() || c.isRemoved() || c.level() != level
                || (side.payer != null && side.payer.hasDisconnected());
    }

    // ---------- endings ------------------------------------------------------------------

    private static void win(Struggle s, Side w, String why) {
        s.over = true;
        s.ending = "won:" + why + ":" + w.owner.getUUID();
        Side l = s.other(w);
        long now = s.level.getGameTime();
        long seed = s.id.getLeastSignificantBits();

        // The losing side's fighters are beaten; their damage is added to what the winner strikes with.
        float beaten = l.damage + l.carried();
        Vec3 lostWay = heading(l.home().subtract(s.point), s.axis());
        for (SpellClash.Body f : l.fighters) SpellClash.beaten(f);

        // The loser's caster is the quarry if still alive, in this level and within 128 blocks.
        LivingEntity quarry = l.caster.isAlive() && l.caster.level() == s.level
                && l.caster.distanceToSqr(s.point) <= 16384 ? l.caster : null;

        if (w.beam()) {
            if (quarry != null) {
                SpellClash.strike(s.level, strikerOf(w), s.point, quarry,
                        w.width, w.damage + beaten, w.colour, l.colour, seed);
                for (SpellClash.Body f : w.fighters) {
                    SpellClash.turnOn(f, quarry, f.carried, now);
                }
            } else {
                for (SpellClash.Body f : w.fighters) SpellClash.letGo(f);
            }
        } else {
            // The first fighter carries the beaten side's damage; the rest keep their own.
            boolean first = true;
            for (SpellClash.Body f : w.fighters) {
                if (quarry == null) {
                    SpellClash.letGo(f);
                    continue;
                }
                SpellClash.turnOn(f, quarry,
                        first ? ClashBalance.carry(f.carried, f.t.damage(), beaten) : f.carried, now);
                first = false;
            }
        }

        ArtsVisuals.make(s.level, 960).id(s.id).part(2).phase(3).at(s.point)
                .duration(6).send();
        // With a beam on either side, an extra effect shows both colours and both sides' anchors.
        if (w.beam() || l.beam()) {
            // Bit 1 means the winner has a beam, bit 2 means the loser has one.
            int flags = (w.beam() ? 1 : 0) | (l.beam() ? 2 : 0);
            ArtsVisuals.make(s.level, 960).part(3)
                    .owner(w.caster).target(l.caster).at(s.point)
                    .radius(knot(s)).duration(30).seed((int) seed)
                    .points(List.of(
                            SpellClash.colourVector(w.colour), SpellClash.colourVector(l.colour),
                            w.home(), l.caster.getBoundingBox().getCenter(),
                            l.home(), new Vec3(w.width, l.width, flags)))
                    .send();
        }

        // The shatter effect plays only when the loser had projectiles to break.
        if (!l.fighters.isEmpty()) {
            SpellClash.shatter(s.level, s.point, w.colour, l.colour, lostWay,
                    heading(quarry == null ? lostWay
                            : quarry.getBoundingBox().getCenter().subtract(s.point), lostWay),
                    w.radius(), l.radius(), (int) seed);
        }
        SpellClash.sound(s.level, s.point, SoundEvents.GENERIC_EXPLODE.value(), 1.1F, 1.3F);
        SpellClash.sound(s.level, s.point, SoundEvents.TRIDENT_THUNDER.value(), 0.8F, 1.6F);
        end(s);
    }

    /** Dead even at the end: both sides are beaten and the shockwave runs both ways. */
    private static void annihilate(Struggle s) {
        s.over = true;
        s.ending = "even";
        for (Side side : List.of(s.a, s.b)) {
            for (SpellClash.Body f : side.fighters) SpellClash.beaten(f);
        }
        ArtsVisuals.make(s.level, 960).id(s.id).part(2).phase(3).at(s.point).duration(8).send();
        Vec3 axis = s.axis();
        SpellClash.annihilation(s.level, s.point, s.a.colour, s.b.colour,
                axis, axis.scale(-1), s.a.radius(), s.b.radius(), s.seed);
        SpellClash.sound(s.level, s.point, SoundEvents.GENERIC_EXPLODE.value(), 1.4F, 1.1F);
        end(s);
    }

    /** The struggle ends without a winner: the lost side (or both, when {@code gone} is
     *  {@code null}) is beaten, the other side's fighters are let go. */
    private static void vanish(Struggle s, @Nullable Side gone, String why) {
        s.over = true;
        s.ending = why;
        for (Side side : List.of(s.a, s.b)) {
            boolean lost = gone == null || side == gone;
            for (SpellClash.Body f : side.fighters) {
                if (lost) SpellClash.beaten(f);
                else SpellClash.letGo(f);
            }
        }
        ArtsVisuals.make(s.level, 960).id(s.id).part(2).phase(3).at(s.point).duration(14).send();
        end(s);
    }

    private static void end(Struggle s) {
        // Locked because debug() may read the ring from another thread. It keeps only the last 16
        // endings.
        synchronized (ENDINGS) {
            ENDINGS.addLast(s.ending);
            while (ENDINGS.size() > 16) ENDINGS.removeFirst();
        }
        SpellClash.record(s.level, "struggle_end", Map.of(
                "ending", s.ending, "age", s.age,
                "point", List.of(s.point.x, s.point.y, s.point.z)));
    }

    private static LivingEntity strikerOf(Side w) {
        // A player owner strikes as itself; otherwise the strike comes from the side's caster.
        return w.owner instanceof ServerPlayer sp ? sp : w.caster;
    }

    private static Vec3 heading(Vec3 v, Vec3 fallback) {
        return v.lengthSqr() < 1e-8 ? fallback : v.normalize();
    }

    /** Approximate hand position: a little below the eyes, scaled by height, and forward along the
     *  look direction by at least half a block. */
    static Vec3 hand(LivingEntity e) {
        Vec3 look = e.getLookAngle();
        // The 0.3 drop is scaled to a player's 1.8 height, so a 1.8-tall entity's hand sits 0.3
        // below its eyes.
        return e.getEyePosition().add(0, -0.3 * e.getBbHeight() / 1.8, 0)
                .add(look.scale(Math.max(0.5, e.getBbWidth() * 0.9)));
    }

    // ---------- the picture --------------------------------------------------------------

    /**
     * Sends the ongoing struggle's visual: both colours, beam widths and the stronger side, both
     * sides' anchors, and which sides fire from a beam source along with the age.
     */
    private static void visual(Struggle s) {
        Side a = s.a;
        Side b = s.b;
        Side stronger = s.stronger();
        ArtsVisuals.make(s.level, 960).id(s.id).part(2).phase(1)
                .owner(a.caster).target(b.caster)
                .at(s.point).vector(s.motion).radius(knot(s)).duration(40).seed(s.seed)
                .points(List.of(
                        SpellClash.colourVector(a.colour), SpellClash.colourVector(b.colour),
                        // X/Y: each side's beam width (0 without a beam).
                        new Vec3(a.beam() ? a.width : 0, b.beam() ? b.width : 0,
                                // Z: the stronger side (+1 for a, -1 for b, 0 dead even).
                                stronger == a ? 1 : stronger == b ? -1 : 0),
                        a.home(), b.home(),
                        // X/Y: whether each side is a beam with its own source; Z: the age.
                        new Vec3(a.beam() && a.source != null ? 1 : 0,
                                b.beam() && b.source != null ? 1 : 0, s.age)))
                .send();
    }

    // ---------- the standard -------------------------------------------------------------

    /** Refuse the cast while the caster holds a beam in a struggle. */
    public static void require(ServerPlayer p) {
        // This blocks a new cast while the player feeds a beam, for as long as any unfinished
        // struggle counts them on a beam side.
        if (holdingBeam(p)) throw Refusal.of("arcana.spell_clash.refusal.held");
    }

    public static boolean holdingBeam(Entity e) {
        for (Struggle s : ACTIVE)
            if (!s.over && (s.a.beam() && s.a.holds(e) || s.b.beam() && s.b.holds(e))) return true;
        return false;
    }

    // ---------- retrieval ----------------------------------------------------------------

    /** Whether the entity is part of any running struggle. */
    public static boolean engaged(@Nullable Entity e) {
        if (e == null) return false;
        for (Struggle s : ACTIVE) {
            if (!s.over && (s.a.holds(e) || s.b.holds(e))) return true;
        }
        return false;
    }

    /** The point of the first running struggle the entity is part of, or {@code null}. */
    @Nullable
    public static Vec3 meeting(Entity e) {
        for (Struggle s : ACTIVE) {
            // The order of ACTIVE decides which struggle's point is returned when the entity is
            // part of several.
            if (!s.over && (s.a.holds(e) || s.b.holds(e))) return s.point;
        }
        return null;
    }

    // ---------- introspection ------------------------------------------------------------

    static Map<String, Object> debug() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("begun", begun);
        out.put("joined", joined);
        out.put("active", ACTIVE.stream().filter(s -> !s.over)
                .map(s -> Map.of(
                        "age", s.age,
                        "point", List.of(s.point.x, s.point.y, s.point.z),
                        "a", s.a.spell + "/" + s.a.fighters.size() + (s.a.beam() ? "+beam" : ""),
                        "b", s.b.spell + "/" + s.b.fighters.size() + (s.b.beam() ? "+beam" : ""),
                        "stronger", s.stronger() == null ? ""
                                : s.stronger().owner.getUUID().toString()))
                .toList());
        synchronized (ENDINGS) {
            out.put("endings", List.copyOf(ENDINGS));
        }
        return out;
    }

    static void clear() {
        ACTIVE.clear();
        synchronized (ENDINGS) {
            ENDINGS.clear();
        }
        begun = joined = 0;
    }
}
