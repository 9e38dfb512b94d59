package dev.arcana.magic.arts;

import dev.arcana.magic.butterfly.ButterflyAegis;
import dev.arcana.magic.deflectingaura.AuraActivations;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.SpellRays;
import dev.arcana.magic.shield.ShieldTargets;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side simulation of Arts projectiles.
 *
 * <p>Every live shot is stepped once per server tick: it steers, falls, sweeps
 * its path in up to six segments for terrain, shield wards and targets, and
 * strikes the earliest contact. A {@link Trace} can replace the default sweep.
 */
@EventBusSubscriber(modid = "arcana")
public final class ArtsShots {

    /** Internal cap; a runaway spell can't melt the tick. */
    private static final int MAX = 1024;

    /** Fired on every entity strike — the spell's payload. */
    public interface OnHit {
        void hit(ServerPlayer owner, Shot shot, LivingEntity target, Vec3 at);
    }

    /** Fired exactly once, whenever the shot dies. */
    public interface OnEnd {
        void end(@Nullable ServerPlayer owner, Shot shot, Vec3 at, Ending why);
    }

    /**
     * Fired each tick, before flying.
     */
    public interface OnStep {
        void step(ServerPlayer owner, Shot shot);
    }

    /**
     * Replaces the sweep wholesale: given the owner and an overlap predicate,
     * return what this tick's travel struck.
     */
    public interface Trace {
        SpellRays.Contact trace(ServerPlayer owner, Shot shot, Vec3 from, Vec3 to,
                Predicate<LivingEntity> overlaps);
    }

    /**
     * Fired when the shot's surface sweep strikes terrain. Return true to have
     * taken the strike yourself and KEEP FLYING ({@link Shot#pos} already
     * parked at the face, {@code to} the planned end); return false for the
     * ordinary death.
     */
    public interface OnWall {
        boolean wall(ServerPlayer owner, Shot shot, Vec3 from, Vec3 to);
    }

    /** Why a shot stopped living. */
    public enum Ending { TERRAIN, SPENT, EXPIRED, ABSORBED, TRANSMUTED, OWNER_GONE, BLOCKED, SHIELD }

    /**
     * A live shot. Fly-mechanics are public fields the owning spell may
     * adjust mid-flight (speed, direction, gravity, homing, pierce) — the
     * integrator reads them fresh every tick — along with a free-form
     * {@link #data} bag on the factory's fluent surface. Adjustments that
     * change what a client draws require {@link #changed}.
     */
    public static final class Shot {
        public final UUID id = UUID.randomUUID();
        public final String spell;
        public final int style;
        /** Sub-part of the motion row — the client cycles its visual set. */
        public final int part;
        /**
         * Who currently <em>owns</em> the shot — meaning, the side a defense
         * can transfer it to. Equal to {@link #caster} until a defense
         * turns it around.
         */
        public UUID owner;
        /**
         * Who <em>cast</em> it — fixed for life, however many times it
         * changes hands.
         */
        public final UUID caster;
        public final ServerLevel level;
        /** World position. */
        public Vec3 pos;
        /** Blocks per tick (read and written by the integrator). */
        public Vec3 vel;

        /** Added to every segment sweep — the beam / blade hull. */
        public double radius;
        /** Ticks until it dies on its own. */
        public int life;
        /** Strikes before it dies. */
        public int pierce;
        /** Times a defense has turned the shot around. */
        public int reflections;
        /** Downward pull blocks/tick² — arcs and artillery. */
        public double gravity;
        /** Steering: fraction of the way {@link #vel} turns toward its goal each tick. */
        public double turn;
        /** Entity whose center {@link #turn} steers at, while alive. */
        @Nullable public UUID homing;
        /**
         * A shield to steer at instead of an entity. Resolved live each tick;
         * vanishes on its own if the shield does.
         */
        @Nullable public ShieldTargets.Target wall;
        /** Nudge the drawn pass toward mastery / potency readability. */
        public int mastery;
        public int tier;

        /** The owner's hit threat — also the defense-contest ante. */
        public float threat;

        // ── Runtime ────────────────────────────────────────────────────────

        public int age;
        /** Entities already struck; cleared when the shot is reflected. */
        public final Set<UUID> hit = new HashSet<>();
        /** Per-spell payload. */
        public final Map<String, Object> data = new HashMap<>();
        /** Who the shot may strike; enemies by default. Read per strike. */
        private BiPredicate<ServerPlayer, LivingEntity> targets = ArtsTargets::enemy;
        /** Lets the default sweep strike protection shields. Off by default. */
        private boolean protectionShields;
        /**
         * Damage dealt to a struck shield ward; the threat when unset.
         * Scaled by {@link #amplify}.
         */
        @Nullable private ToDoubleFunction<Shot> wallDamage;
        OnHit onHit = (o, s, t, a) -> {};
        OnEnd onEnd = (o, s, a, e) -> {};
        OnStep onStep;
        /** Replaces the sweep wholesale; see {@link Trace}. */
        Trace trace;
        /** The surface hook; see {@link OnWall}. */
        OnWall onWall;
        boolean done;
        /** Set by the factory / handler; broadcast deferred to the tick. */
        boolean dirty;
        /** While set, the shot is not simulated. */
        public boolean held;
        /** Skips the aegis and the defenses that would stop the shot. */
        boolean unstoppable;
        /** Damage factor the aura may raise (reflections amplify). */
        double amplify = 1.0;
        int fade = 10;

        Shot(ServerPlayer owner, String spell, int style, int part, Vec3 pos, Vec3 vel) {
            this.owner = owner.getUUID();
            this.caster = owner.getUUID();
            this.level = owner.serverLevel();
            this.spell = spell;
            this.style = style;
            this.part = part;
            this.pos = pos;
            this.vel = vel;
        }

        public Shot targets(BiPredicate<ServerPlayer, LivingEntity> value) {
            targets = Objects.requireNonNull(value);
            return this;
        }

        public Shot protectionShields() {
            protectionShields = true;
            return this;
        }

        public Shot wallDamage(ToDoubleFunction<Shot> value) {
            wallDamage = value;
            return this;
        }

        /** Steer at a shield, like {@link #homing} steers at an entity. */
        public Shot homingWall(@Nullable ShieldTargets.Target target, double turnPerTick) {
            // A null target leaves any existing homing or wall course unchanged.
            if (target == null) return this;
            this.wall = target;
            this.homing = null;
            this.turn = turnPerTick;
            return this;
        }

        public Shot radius(double v) { this.radius = v; return this; }

        public Shot life(int v) { this.life = v; return this; }

        public Shot pierce(int v) { this.pierce = v; return this; }

        public Shot gravity(double v) { this.gravity = v; return this; }

        public Shot homing(@Nullable LivingEntity target, double turnPerTick) {
            // A null entity clears entity homing but keeps a wall course, so turn then applies to
            // the wall.
            this.homing = target == null ? null : target.getUUID();
            // Lock-on replaces a wall course.
            if (target != null) this.wall = null;
            this.turn = turnPerTick;
            return this;
        }

        public Shot threat(float v) { this.threat = v; return this; }

        public Shot power(int m, int t) { this.mastery = m; this.tier = t; return this; }

        public Shot fade(int ticks) { this.fade = ticks; return this; }

        public Shot onHit(OnHit v) { this.onHit = v; return this; }

        public Shot onEnd(OnEnd v) { this.onEnd = v; return this; }

        public Shot onStep(OnStep v) { this.onStep = v; return this; }

        public Shot trace(Trace v) { this.trace = v; return this; }

        public Shot onWall(OnWall v) { this.onWall = v; return this; }

        public Shot unstoppable(boolean v) { this.unstoppable = v; return this; }

        public Shot put(String key, Object value) { data.put(key, value); return this; }

        /** The per-spell payload, typed by the caller. */
        @SuppressWarnings("unchecked")
        public <T> T get(String key) { return (T) data.get(key); }

        public double speed() { return vel.length(); }

        /** The damage factor reflections raise. */
        public double amplification() { return amplify; }

        /** Re-sync the pose on a later tick (velocity / homing changed). */
        public void changed() { dirty = true; }

        /** Re-sync the pose now — resuming a held shot, where it's stood. */
        public void resend() { dirty = false; broadcast(); }

        /** Whether the shot has ended. */
        public boolean ended() { return done; }

        /** Bypasses the defenses — see {@link #unstoppable}. */
        public boolean isUnstoppable() { return unstoppable; }

        /**
         * Adds the shot to the live simulation and broadcasts its born pose.
         * Ignored once the cap is reached.
         */
        public Shot launch() {
            // At the cap the shot is never added or broadcast, yet it is still returned as if
            // launched.
            if (SHOTS.size() >= MAX) return this;
            // Zero or negative values mean unset: a launched shot always strikes at least once and
            // lives at least one tick.
            if (pierce <= 0) pierce = 1;
            if (life <= 0) life = 40;
            // Quickshot speeds the shot up and shortens its life by the same factor.
            ServerPlayer shooter = ArtsProxies.player(level.getServer(), owner);
            double quick = shooter == null ? 0
                    : ArtsStatus.total(shooter,
                    ArtsStatus.Kind.QUICKSHOT);
            if (quick > 0) {
                vel = vel.scale(1 + quick);
                // Life is rounded up so the range stays about the same, e.g. quick 0.5 and life 40
                // give 1.5x speed and 27 ticks.
                life = (int) Math.ceil(life / (1 + quick));
            }
            SHOTS.add(this);
            // Quickshot is applied before the first broadcast, so clients never see the unscaled
            // velocity.
            broadcast();
            return this;
        }

        /** Sends the shot's current pose to clients. */
        void broadcast() {
            ArtsVisuals.update(ArtsVisuals.make(level, style).id(id).owner(owner)
                    .target(homing).part(part).power(mastery, tier).phase(1)
                    .at(pos).vector(vel).radius(radius).duration(life + 2)
                    // Gravity is carried to the client as the per-tick pull.
                    .points(java.util.List.of(new Vec3(0, -gravity, 0))).seed(id.hashCode()).build(), level);
        }
    }

    private static final List<Shot> SHOTS = new ArrayList<>();

    public static Shot shot(ServerPlayer owner, String spell, int style, int part, Vec3 from, Vec3 velocity) {
        return new Shot(owner, spell, style, part, from, velocity);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (SHOTS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        // Iterates a copy because hooks may launch new shots mid-tick; those join SHOTS now but
        // are first stepped on the next tick.
        for (Shot s : List.copyOf(SHOTS)) {
            if (s.done || s.held) continue;
            boolean ok = Guard.run("Arcana Arts shots (" + s.spell + ")", () -> step(server, s));
            // A step that throws still ends the shot, so onEnd fires and the client visual is
            // finished instead of freezing in place.
            if (!ok) end(server, s, s.pos, Ending.EXPIRED);
        }
        // Shots ended during the pass stay in SHOTS until here, so live() and of() filter on done
        // rather than relying on removal.
        SHOTS.removeIf(s -> s.done);
    }

    private static void step(MinecraftServer server, Shot s) {
        ServerPlayer p = ArtsProxies.player(server, s.owner);
        if (p == null || !p.isAlive() || p.serverLevel() != s.level) {
            end(server, s, s.pos, Ending.OWNER_GONE);
            return;
        }
        s.age++;

        // Steering — entity first, then the wall line.
        if (s.homing != null && s.turn > 0) {
            Entity e = s.level.getEntity(s.homing);
            // A homing target that is dead, missing or no longer a valid target is ignored without
            // clearing homing, so steering resumes if it becomes valid again.
            if (e instanceof LivingEntity le && le.isAlive() && s.targets.test(p, le)) {
                steer(s, le.getBoundingBox().getCenter());
            }
        } else if (s.wall != null) {
            Vec3 point = ShieldTargets.point(s.level, s.wall);
            // A fallen shield clears the wall course for good, so the shot flies straight even if
            // a new shield appears later.
            if (point == null) s.wall = null;   // the shield fell — free flight
            else if (s.turn > 0) steer(s, point);
        }
        if (s.gravity != 0) s.vel = s.vel.add(0, -s.gravity, 0);
        if (s.onStep != null) {
            s.onStep.step(p, s);
            // onStep runs after steering and gravity, so a hook that adjusts vel overrides them
            // for this tick.
            if (s.done) return;
        }

        Vec3 step = s.vel;
        Vec3 end = s.pos.add(step);
        Vec3 cursor = s.pos;
        // Up to six segments per tick; after a strike or a wall hook the sweep
        // continues from where it stopped.
        for (int n = 0; n < 6 && cursor.distanceToSqr(end) > 1.0E-6; n++) {
            Vec3 from = cursor;
            // Tell the barriers this segment's threat.
            ArtsBarriers.threat(s.threat);
            SpellRays.Contact h = s.trace == null
                    ? SpellRays.traceTargets(p, from, end, s.radius,
                            e -> s.targets.test(p, e) && !s.hit.contains(e.getUUID()), s.protectionShields)
                    : s.trace.trace(p, s, from, end,
                            e -> s.targets.test(p, e) && !s.hit.contains(e.getUUID()));
            // Shield wards on the way take the shot before anything else.
            if (struckWard(server, s, p, from, h.at())) return;
            // The aegis may transmute the shot before it reaches the contact.
            // Unstoppable shots ignore it.
            Vec3 toward = s.unstoppable ? null : ButterflyAegis.travel(p, from, h.at(), s.radius);
            if (toward != null) {
                end(server, s, toward, Ending.TRANSMUTED);
                return;
            }
            SpellRays.Defense defense = s.unstoppable ? null : SpellRays.defend(p, h.target(), step, h.at(), s.threat, AuraAttack.shot(s.spell));
            if (defense != null) {
                // After four reflections the defense absorbs instead, which keeps two defenders
                // from bouncing a shot forever.
                if (defense.outgoing() != null && s.reflections < 4) {
                    // Reflected: the defender takes ownership and a homing
                    // shot homes back on the previous owner.
                    UUID prev = s.owner;
                    s.owner = defense.owner().getUUID();
                    s.reflections++;
                    // Amplification compounds per reflection but is capped at 4.0, e.g. factors
                    // 1.5, 1.5, 2.0 give 4.5, held at 4.0.
                    s.amplify = Math.min(4.0, s.amplify * defense.amplify());
                    // The new owner's side may strike entities the previous owner already hit, so
                    // the strike memory restarts.
                    s.hit.clear();
                    // Starting 0.1 past the contact along the new heading keeps the next sweep
                    // from re-striking the defender at once.
                    s.pos = h.at().add(defense.outgoing().normalize().scale(0.1));
                    s.vel = defense.outgoing().normalize().scale(s.speed());
                    // Only a shot that was steering homes back on the previous owner; a straight
                    // shot stays unguided after reflection.
                    if (s.homing != null || s.wall != null) s.homing = prev;
                    s.wall = null;
                    s.broadcast();
                    // Returning skips the life countdown and pose re-sync for this tick; the
                    // broadcast above already sent the new pose.
                    return;
                }
                end(server, s, h.at(), Ending.ABSORBED);
                return;
            }
            if (h.target() == null) {
                s.pos = h.at();
                // A surface stops a bolt — unless its spell says otherwise.
                // The hook runs after the defense chain.
                if (h.terrain()) {
                    if (s.onWall != null && s.onWall.wall(p, s, h.at(), end)) {
                        if (s.done) return;   // the hook ended it
                        // The hook may also have moved pos; the sweep resumes from the contact
                        // point toward the original end regardless.
                        cursor = h.at();
                        continue;
                    }
                    end(server, s, s.pos, Ending.TERRAIN);
                    return;
                }
                // No contact means the sweep reached end; pos is set to the contact, and the check
                // after the loop snaps it to end.
                break;   // nothing in the way
            }
            s.hit.add(h.target().getUUID());
            s.pos = h.at();
            final ServerPlayer shooter = p;
            AuraActivations.during(s.amplify,
                    () -> s.onHit.hit(shooter, s, h.target(), h.at()));
            if (s.done) return;   // the hook ended it
            // A shot launched with pierce 3 survives two strikes and ends as SPENT on the third.
            if (--s.pierce <= 0) {
                end(server, s, s.pos, Ending.SPENT);
                return;
            }
            // Carry on; nudge past the face so the exit can't re-strike it.
            cursor = h.at().add(step.normalize().scale(0.05));
        }
        // When the loop stopped on its six-segment cap, pos stays at the last contact instead of
        // jumping ahead.
        if (cursor.distanceToSqr(end) <= 1.0E-6) s.pos = end;
        if (--s.life <= 0) {
            end(server, s, s.pos, Ending.EXPIRED);
            return;
        }
        // Dirty poses are re-sent only every third tick of age, so steering changes reach clients
        // with up to two ticks' delay.
        if (s.dirty && s.age % 3 == 0) {
            s.dirty = false;
            s.broadcast();
        }
    }

    /**
     * Tests a swept segment against shield wards. A struck ward takes the
     * shot's wall damage and the shot ends on it, unless the aegis transmutes
     * the shot first. Returns true when the flight ended here.
     */
    private static boolean struckWard(MinecraftServer server, Shot s, ServerPlayer p, Vec3 from, Vec3 end) {
        if (!ShieldTargets.wards(s.level)) return false;
        Vec3 d = end.subtract(from);
        // A zero-length segment falls back to the velocity for the direction, and a motionless
        // shot skips the ward check entirely.
        if (d.lengthSqr() < 1.0E-10) d = s.vel;
        if (d.lengthSqr() < 1.0E-10) return false;
        d = d.normalize();
        // Reach slightly past the end so a ward right at the contact counts.
        ShieldTargets.Target t = ShieldTargets.between(p, from, end.add(d.scale(0.05)));
        if (t == null) return false;
        Vec3 toward = s.unstoppable ? null : ButterflyAegis.travel(p, from, t.point(), s.radius);
        if (toward != null) {
            end(server, s, toward, Ending.TRANSMUTED);
            return true;
        }
        s.pos = t.point();
        // Ward damage is the wallDamage function or the threat, times amplify, e.g. threat 6 after
        // a 2x reflection deals 12.
        double strike = (s.wallDamage != null ? s.wallDamage.applyAsDouble(s) : s.threat) * s.amplify;
        // The strike source sits one block back from the ward point along the travel direction.
        ShieldTargets.strike(s.level, t.barrier(), strike, t.point().subtract(d), p, s.spell);
        end(server, s, s.pos, Ending.SHIELD);
        return true;
    }

    private static void steer(Shot s, Vec3 goal) {
        // Steering only turns the velocity; its speed is kept, so homing never speeds up or slows
        // a shot.
        Vec3 desired = goal.subtract(s.pos).normalize().scale(s.speed());
        // Turn is clamped to 0..1: 1 points straight at the goal this tick, 0.25 covers a quarter
        // of the difference.
        Vec3 next = s.vel.add(desired.subtract(s.vel).scale(Math.clamp(s.turn, 0, 1)));
        if (next.lengthSqr() > 1.0E-6) next = next.normalize().scale(s.speed());
        // Changes below a 0.01 velocity distance are applied silently, so small turns don't mark
        // the pose for re-sync.
        if (next.distanceToSqr(s.vel) > 1.0E-4) {
            s.vel = next;
            s.dirty = true;
        }
    }

    /** Stop a shot from outside. */
    public static void stop(Shot s, Ending why) {
        if (!s.done) end(s.level.getServer(), s, s.pos, why);
    }

    private static void end(MinecraftServer server, Shot s, Vec3 at, Ending why) {
        // Ending is idempotent, so onEnd fires once even when stop() and the tick both end the
        // same shot.
        if (s.done) return;
        s.done = true;
        s.pos = at;
        ArtsVisuals.finish(s.id, at, s.fade);
        // The owner passed to onEnd may be null when that player is offline or gone.
        ServerPlayer owner = ArtsProxies.player(server, s.owner);
        Guard.always("Arcana Arts shots (" + s.spell + ") ending",
                () -> s.onEnd.end(owner, s, at, why));
    }

    /**
     * Snapshot of the shots currently in flight.
     */
    public static List<Shot> live() {
        List<Shot> out = new ArrayList<>(SHOTS.size());
        for (Shot s : SHOTS) if (!s.done) out.add(s);
        return out;
    }

    /** Snapshot of a caster's in-flight shots of one spell. */
    public static List<Shot> of(UUID owner, String spell) {
        List<Shot> out = new ArrayList<>();
        for (Shot s : SHOTS) if (!s.done && s.caster.equals(owner) && s.spell.equals(spell)) out.add(s);
        return out;
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        SHOTS.clear();
    }

    public static int count() {
        return SHOTS.size();
    }

    private ArtsShots() {}
}
