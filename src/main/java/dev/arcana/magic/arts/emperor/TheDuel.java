package dev.arcana.magic.arts.emperor;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsDefense;
import dev.arcana.magic.arts.ArtsGates;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.DeflectableProjectile;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.deflectingaura.SpellRays;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.playersummon.PlayerSummoning;
import dev.arcana.magic.server.ArcanaTornado;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellVariants;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * The Emperor: The Duel.
 *
 * Seals the caster and one opponent inside a chamber (a cylindrical wall
 * capped by a dome) raised between them. Outsiders' blows, projectiles,
 * spell shots and rays are stopped at the wall and spend its strength;
 * intruders are pushed out; movement spells and summons that would cross
 * it are refused or cancelled.
 *
 * The duel ends when the opponent dies, either duelist dies or strays too
 * far, the chamber breaks, or time runs out. From tier 2, blows between the
 * duelists feed the chamber and a won duel ends in a shockwave against the
 * loser's side.
 */
@EventBusSubscriber(modid = "arcana")
public final class TheDuel {

    public static final String SPELL = "arcana:the_duel";
    public static final int STYLE = 304;

    /** Part ids. */
    public static final int SEAL = 0, RIPPLE = 1, SHOCKWAVE = 2;

    /** Ending phases of the visual. */
    public static final int HOLDING = 0, SANK = 1, SHATTERED = 2, BURST = 3, LIFTED = 4;

    /** Cast range. */
    static final double RANGE = 24.0;

    /** Wall height above the floor. */
    public static final double HEIGHT = 12.0;
    /** How far below the floor the wall surface reaches. */
    public static final double FOOT = 4.0;

    /** Dome rise, as a fraction of the radius: the dome is a CAP — the
     *  upper part of a sphere whose chord is the wall's circle — so the
     *  roof always joins the wall and comes down steeper farther from the
     *  middle. */
    public static final double DOME = 0.45;

    /** Ticks the chamber takes to rise. */
    public static final int RISE = 20;
    /** Ticks after the rise before the duel counts as holding. */
    public static final int CLOSE = 14;

    /** Ripple lifetime. */
    public static final int RIPPLE_TICKS = 16;

    /** The shockwave of a won duel: its length, the run of its front, its reach. */
    public static final int SHOCK_TICKS = 36;
    /**
     * Integer division: 36 * 2 / 5 = 14 ticks for the front to run from the wall to SHOCK_RADIUS;
     * the rest of SHOCK_TICKS is the visual's fade.
     */
    public static final int SHOCK_RUN = SHOCK_TICKS * 2 / 5;
    public static final double SHOCK_RADIUS = 24.0;

    /** Ticks each ending spends closing. */
    static final int SINK_FADE = 40, SHATTER_FADE = 50, BURST_FADE = 44, LIFT_FADE = 36;

    /** How far below the floor the chamber reaches. */
    static final double DEPTH = 8.0;
    /** Beyond this distance past the wall, a duelist has left the duel. */
    static final double STRAYED = 48.0;

    /** Strain and ripple pacing. */
    static final int STRAIN_GAP = 20;
    static final int RIPPLES_PER_TICK = 2;
    static final int RIPPLES_ALIVE = 24;

    /** Message keys. */
    static final String HELD = "arcana.the_duel.held";
    static final String STRAINED = "arcana.the_duel.strained";
    static final String SEALED = "arcana.the_duel.sealed";

    /** Cast on an enemy within range. */
    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.ENEMY,
            RANGE, TheDuel::check, TheDuel::release);

    static {
        ArtsGates.register(TheDuel::gate);
        ArtsDefense.register(TheDuel::defend);
    }

    private TheDuel() {}

    public static double radius(int mastery) {
        // Mastery 0 gives a 10-block radius; each mastery level adds half a block, so mastery 4
        // gives 12.
        return 10.0 + 0.5 * mastery;
    }

    public static int lifeTicks(int mastery) {
        // Ticks at 20 per second: mastery 0 lasts 600 ticks (30 s), and each level adds 40 ticks
        // (2 s).
        return 20 * (30 + 2 * mastery);
    }

    /** The strength a duel must exhaust before it breaks. */
    public static double fullStrength(int mastery) {
        return 200 + 30 * mastery;
    }

    /** What an attempted escape costs the chamber. */
    public static double escapeCost(int mastery) {
        // Shrinks with mastery and turns negative past mastery 13. In gate a negative cost passes
        // the strength check and then adds strength.
        return 40 - 3 * mastery;
    }

    /** The blow that rolls out when a won duel breaks. */
    public static float shockDamage(int mastery) {
        return 20 + mastery;
    }

    // --------------------------------------------------------------------------
    // Shape. The cap's chord radius is exactly the wall's radius, so roof
    // and wall join.
    // --------------------------------------------------------------------------

    public static double rise(double radius) {
        return radius * DOME;
    }

    /** The cap's sphere radius. */
    public static double sphere(double radius) {
        double r = rise(radius);
        // Sphere radius from chord half-width a and cap height r: (a² + r²) / 2r. With radius 10,
        // rise 4.5, so (100 + 20.25) / 9 ≈ 13.36.
        return (radius * radius + r * r) / (2.0 * r);
    }

    /** The chamber's ceiling at {@code h} blocks from the centre line
     *  (0 at the core, {@code radius} at the wall), relative to the wall's
     *  top. */
    public static double dome(double radius, double h) {
        double scap = sphere(radius);
        double r = rise(radius);
        double k = Math.min(Math.abs(h), radius);
        // Height of the sphere at distance k, shifted so the core reads r and the wall reads 0.
        // Clamping k to the radius means nothing past the wall drops below the wall's top, and
        // max(0, …) guards the root against rounding.
        return r - scap + Math.sqrt(Math.max(0, scap * scap - k * k));
    }

    // --------------------------------------------------------------------------
    // The duel
    // --------------------------------------------------------------------------

    enum Outcome { WON, LOST, TIMED_OUT, BROKEN, CASTER_LEFT, TARGET_LEFT, ENDED }

    static final class Duel {
        final UUID owner;
        final UUID target;
        final UUID visual = UUID.randomUUID();
        final ServerLevel level;
        /** Ground point under both players' start — the dome's base. */
        final Vec3 center;
        final double radius;
        final double full;
        final int mastery;
        final int tier;
        final int seed;
        final int life;
        final int terrain;
        /** The fallen side of a won duel, decided by who was fought. */
        final boolean targetPlayer;
        final long born;
        /** Where the duelists stood when the chamber rose. */
        final List<Vec3> marks;

        ArtsTasks.Task task;
        DuelTerrain.Plan ground;
        double strength;
        double shown = -1.0;
        double lost;
        double fed;
        long shownAt;
        long rippleTick;
        int ripples;
        int ending = HOLDING;
        @Nullable Outcome outcome;
        boolean blewUp;

        // Pacing state, then counters for the debug snapshot.
        final Map<Integer, Long> touched = new HashMap<>();
        final Map<UUID, Long> strained = new HashMap<>();
        final ArrayDeque<Long> rippling = new ArrayDeque<>();
        int blows;
        int shots;
        int projectiles;
        int rays;
        int pushed;
        int heldIn;
        int escapes;
        int strains;
        int teleports;
        int interrupts;
        int calls;
        int shockHits;

        Duel(ServerPlayer owner, LivingEntity opponent, Vec3 center, int mastery, int tier, int seed, int terrain) {
            this.owner = owner.getUUID();
            this.target = opponent.getUUID();
            this.level = owner.serverLevel();
            this.center = center;
            this.mastery = mastery;
            this.tier = tier;
            this.seed = seed;
            this.terrain = terrain;
            this.radius = radius(mastery);
            this.full = fullStrength(mastery);
            this.strength = full;
            this.life = lifeTicks(mastery);
            this.targetPlayer = opponent instanceof Player;
            this.born = this.level.getGameTime();
            this.marks = List.of(owner.position(), opponent.position());
        }

        // --- Membership -----------------------------------------------------

        boolean duelist(@Nullable Entity entity) {
            return entity != null && duelist(entity.getUUID());
        }

        boolean duelist(@Nullable UUID uuid) {
            // Ids are compared, not entity references, so a duelist who relogs or respawns as a
            // new entity still counts.
            return uuid != null && (uuid.equals(owner) || uuid.equals(target));
        }

        @Nullable
        LivingEntity opponent() {
            // Null when the opponent is unloaded, in another dimension, or no longer living; step
            // treats that as the opponent having left.
            return this.level.getEntity(this.target) instanceof LivingEntity living ? living : null;
        }

        // --- Geometry (floor at center.y) -------------------------------------

        double floor() {
            return this.center.y;
        }

        double top() {
            return this.center.y + HEIGHT;
        }

        /** The dome's ceiling over a horizontal distance from the centre. */
        double ceiling(double horizontal) {
            return top() + TheDuel.dome(this.radius, horizontal);
        }

        double horizontal(Vec3 point) {
            double dx = point.x - this.center.x;
            double dz = point.z - this.center.z;
            return Math.sqrt(dx * dx + dz * dz);
        }

        /** Horizontal unit vector from the centre towards a point. */
        Vec3 outward(Vec3 point) {
            double dx = point.x - this.center.x;
            double dz = point.z - this.center.z;
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            // A point on the centre line has no horizontal direction, so +X is picked so callers
            // never get a zero vector.
            if (horizontal < 1.0E-4) return new Vec3(1, 0, 0);
            return new Vec3(dx / horizontal, 0, dz / horizontal);
        }

        boolean inside(Vec3 point, double margin) {
            double horizontal = horizontal(point);
            // The inclusive test used for crossings. The floor bound is DEPTH below, not FOOT, so
            // bodies dug in under the wall's visible foot still count as inside.
            return horizontal <= this.radius + margin
                    && point.y >= floor() - DEPTH - margin
                    && point.y <= ceiling(horizontal) + margin;
        }

        /** Within a padded box around the chamber. */
        boolean near(Vec3 point, double margin) {
            double horizontal = horizontal(point);
            // A strict, looser pre-filter. It uses the dome's peak, ceiling(0), for every
            // distance, so it can accept points above the roof near the wall. Callers still
            // confirm with inside or crossing.
            return horizontal < this.radius + margin
                    && point.y > floor() - DEPTH - margin
                    && point.y < ceiling(0) + margin;
        }

        /** First crossing of the barrier along a segment, or null. Steps at
         *  most ~0.75 blocks (up to 64 steps), then bisects. */
        @Nullable
        Vec3 crossing(Vec3 from, Vec3 to) {
            boolean startInside = inside(from, 0.0);
            double length = from.distanceTo(to);
            // At least one sample, so a zero-length segment is still tested. At most 64 samples,
            // so a segment longer than 48 blocks is sampled more coarsely and may miss a thin
            // crossing.
            int steps = (int) Math.clamp(Math.ceil(length / 0.75), 1, 64);
            Vec3 before = from;
            for (int i = 1; i <= steps; i++) {
                Vec3 at = from.add(to.subtract(from).scale(i / (double) steps));
                // A segment that leaves and re-enters between two samples shows no change here,
                // and no crossing is reported.
                if (inside(at, 0.0) != startInside) {
                    // Bisect down to the crossing point.
                    Vec3 lo = before;
                    Vec3 hi = at;
                    // Ten halvings shrink the bracket to 1/1024 of a step, under a thousandth of a
                    // block for a 0.75 step.
                    for (int b = 0; b < 10; b++) {
                        Vec3 mid = lo.add(hi).scale(0.5);
                        if (inside(mid, 0.0) == startInside) lo = mid; else hi = mid;
                    }
                    return lo.add(hi).scale(0.5);
                }
                before = at;
            }
            return null;
        }

        /** Closest point on the barrier surface to a point. */
        Vec3 surface(Vec3 outsidePoint) {
            Vec3 out = outward(outsidePoint);
            // At or below the wall's top, the nearest surface point is on the cylinder. Height is
            // clamped to FOOT below the floor, where the wall surface ends.
            if (outsidePoint.y <= top()) {
                return new Vec3(
                        this.center.x + out.x * this.radius,
                        Math.clamp(outsidePoint.y, floor() - FOOT, top()),
                        this.center.z + out.z * this.radius);
            }
            double scap = TheDuel.sphere(this.radius);
            // The cap sphere's centre lies below the wall top, so that its top reaches top() +
            // rise.
            Vec3 scenter = new Vec3(this.center.x, top() + rise(this.radius) - scap, this.center.z);
            Vec3 fromCenter = outsidePoint.subtract(scenter);
            Vec3 dir = fromCenter.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : fromCenter.normalize();
            Vec3 hit = scenter.add(dir.scale(scap));
            // A direction that meets the sphere below the wall's top lies outside the cap, so the
            // rim is used instead.
            if (hit.y < top()) {
                // Below the dome's base: the wall's top rim.
                return new Vec3(this.center.x + out.x * this.radius, top(), this.center.z + out.z * this.radius);
            }
            return hit;
        }

        /** The surface's outward normal at a surface point. */
        Vec3 normal(Vec3 surfacePoint) {
            // The 0.05 slack sends rim points from surface() to the sideways branch, so they never
            // take a sphere normal that tilts the wrong way at the seam.
            if (surfacePoint.y <= top() + 0.05) {
                // Walls, and the rim seam, face sideways.
                return outward(surfacePoint);
            }
            double scap = TheDuel.sphere(this.radius);
            Vec3 scenter = new Vec3(this.center.x, top() + rise(this.radius) - scap, this.center.z);
            Vec3 n = surfacePoint.subtract(scenter);
            return n.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : n.normalize();
        }
    }

    @Nullable
    static Duel duelOf(@Nullable Entity entity) {
        return entity == null ? null : duelOf(entity.getUUID());
    }

    @Nullable
    static Duel duelOf(@Nullable UUID uuid) {
        // DUELS is keyed by caster; this linear scan also finds a duel by its opponent.
        if (uuid == null || DUELS.isEmpty()) return null;
        for (Duel duel : DUELS.values()) {
            if (duel.duelist(uuid)) return duel;
        }
        return null;
    }

    // --------------------------------------------------------------------------
    // Casting
    // --------------------------------------------------------------------------

    static void check(ServerPlayer player, ArtsCast cast) {
        if (duelOf(player) != null) {
            // One duel per entity. duelOf only returns the first match, so a second membership
            // would be ignored elsewhere.
            throw Refusal.of("arcana.the_duel.already_bound");
        }
        LivingEntity target = cast.target(player);
        if (target != null && duelOf(target) != null) {
            throw Refusal.of("arcana.the_duel.opponent_bound");
        }
        if (target instanceof EnderDragon) {
            throw Refusal.of("arcana.the_duel.dragon");
        }
        // The terrain variant is chosen at cast time, from tier 1.
        int terrain = 0;
        if (cast.tier >= 1) {
            MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(SPELL);
            MagicCatalog.Variant chosen = spell == null ? null
                    : SpellVariants.chosen(MagicServer.INSTANCE.profile(player), spell);
            // An unknown variant id gives indexOf -1, which is mapped to terrain 0.
            if (chosen != null) terrain = Math.max(0, DuelTerrain.KINDS.indexOf(chosen.id()));
        }
        cast.data.put("terrain", terrain);
    }

    static void release(ServerPlayer player, ArtsCast cast) {
        ServerLevel level = player.serverLevel();
        LivingEntity target = cast.target(player);
        if (target == null) {
            throw Refusal.of("arcana.the_duel.target_out_of_reach");
        }
        // Checked again at release because another duel may have formed between check and release.
        if (duelOf(player) != null || duelOf(target) != null) {
            throw Refusal.of("arcana.the_duel.one_bound");
        }

        // The ground's height: the spot under the middle of the two starts.
        Vec3 mid = player.position().add(target.position()).scale(0.5);
        // The floor is taken at the midpoint of the two starts, searching from the midpoint's
        // height, so both duelists begin on roughly the same level.
        Vec3 center = new Vec3(mid.x, StarfallGarden.ground(level, mid.x, mid.z, mid.y), mid.z);
        double radius = radius(cast.mastery);

        // Refuse a chamber that would overlap another duel's.
        for (Duel other : DUELS.values()) {
            // Two chambers conflict when the circles come within 2 blocks of each other and their
            // floors differ by less than 28 blocks. That is more than HEIGHT + DEPTH + dome rise
            // for typical radii.
            if (other.level == level
                    && other.horizontal(center) < other.radius + radius + 2.0
                    && Math.abs(other.center.y - center.y) < 28.0) {
                throw Refusal.of("arcana.the_duel.ground_taken");
            }
        }

        // The terrain stored by check is used only when it is an Integer and the tier still allows
        // it; anything else falls back to 0.
        int terrain = cast.tier >= 1 && cast.data.get("terrain") instanceof Integer k ? k : 0;
        Duel duel = new Duel(player, target, center, cast.mastery, cast.tier, cast.seed(), terrain);
        // Plan the terrain from where the duelists stand.
        if (terrain != 0) {
            duel.ground = DuelTerrain.plan(duel, List.of(player.position(), target.position()));
            // Terrain 3 with nothing planned in an ultra-warm dimension gets a message explaining
            // why no ground change appears.
            if (terrain == 3 && duel.ground.todo.isEmpty() && level.dimensionType().ultraWarm()) {
                player.displayClientMessage(ArcanaText.tr("arcana.the_duel.water_heat"), true);
            }
        }
        DUELS.put(player.getUUID(), duel);
        // A stale snapshot from the caster's previous duel is dropped, so debug reports the live
        // duel.
        LAST.remove(player.getUUID());

        // The first record is forced past show's rate gate so clients see the chamber at once.
        show(duel, true);
        ArtsTargets.sound(level, center, SoundEvents.BELL_BLOCK, 4.0f, 0.6f);
        ArtsTargets.sound(level, center, SoundEvents.BEACON_ACTIVATE, 4.0f, 0.7f);
        ArtsTargets.sound(level, center.add(0, 2.0, 0), SoundEvents.AMETHYST_BLOCK_RESONATE, 4.0f, 0.5f);

        // Step returning false ends the task, and end always runs after it. duel.task is set only
        // after start returns, so state() guards against null.
        duel.task = ArtsTasks.start(player, SPELL, duel.life, (task, caster, age) -> step(duel, caster, age), (task, caster, reason) -> end(duel, caster, reason));
    }

    // --------------------------------------------------------------------------
    // The step
    // --------------------------------------------------------------------------

    private static boolean step(Duel duel, ServerPlayer caster, int age) {
        // An outcome set by an event (death, breaking) stops the task on the next tick.
        if (duel.outcome != null) return false;
        LivingEntity target = duel.opponent();
        if (target == null || target.isRemoved() || target.level() != duel.level) {
            // A target creeper that exploded this duel is gone, not fled, so its loss counts as a
            // win.
            duel.outcome = duel.blewUp ? Outcome.WON : Outcome.TARGET_LEFT;
            return false;
        }
        if (!target.isAlive()) {
            duel.outcome = Outcome.WON;
            return false;
        }
        // Strength can reach zero from strike or gate between ticks; the check here turns it into
        // the BROKEN ending.
        if (duel.strength <= 0.0) {
            duel.outcome = Outcome.BROKEN;
            return false;
        }
        if (duel.horizontal(caster.position()) > duel.radius + STRAYED) {
            // Strayed too far from the chamber.
            duel.outcome = Outcome.CASTER_LEFT;
            return false;
        }
        if (duel.horizontal(target.position()) > duel.radius + STRAYED) {
            duel.outcome = Outcome.TARGET_LEFT;
            return false;
        }

        // Terrain first, then the clamps, so bodies are kept inside after the ground has changed
        // this tick.
        if (duel.ground != null) DuelTerrain.step(duel, caster, age);
        keep(duel, caster);
        keep(duel, target);
        expel(duel, caster, target);
        shots(duel);
        interrupt(duel, caster);
        if (target instanceof ServerPlayer other) interrupt(duel, other);
        // Wrapped separately so a failure while cancelling outsiders' summons cannot stop the
        // duel's own step.
        Guard.run("The Duel (calls)", () -> callers(duel));

        if (age == RISE) {
            // The chamber has finished rising.
            ArtsTargets.sound(duel.level, duel.center.add(0, HEIGHT, 0), SoundEvents.BEACON_POWER_SELECT, 4.0f, 0.6f);
            ArtsTargets.sound(duel.level, duel.center.add(0, HEIGHT, 0), SoundEvents.AMETHYST_BLOCK_CHIME, 4.0f, 0.7f);
        }
        if (age % 80 == 40) {
            ArtsTargets.sound(duel.level, duel.center.add(0, 2.0, 0), SoundEvents.BEACON_AMBIENT, 3.0f, 0.7f);
        }
        // Every 200 ticks, ripple cooldown entries older than 40 ticks are dropped, so the map
        // does not grow with each entity that once touched the wall.
        if (age % 200 == 0) duel.touched.values().removeIf(tick -> tick < duel.level.getGameTime() - 40);
        show(duel, false);
        return true;
    }

    // --------------------------------------------------------------------------
    // The walls
    // --------------------------------------------------------------------------

    /** Keeps one body's whole envelope inside the chamber. */
    private static void keep(Duel duel, LivingEntity living) {
        if (!living.isAlive() || living.level() != duel.level) return;
        Entity vehicle = living.getRootVehicle();
        double margin = 0.6;
        // Half the width of the root vehicle's box. A ridden mount is what is moved, so its width
        // is the one that must fit.
        double side = vehicle.getBbWidth() / 2.0f;
        double horizontal = duel.horizontal(vehicle.position());
        Vec3 out = duel.outward(vehicle.position());

        double x = vehicle.getX();
        double y = vehicle.getY();
        double z = vehicle.getZ();
        boolean clamped = false;
        boolean lowered = false;

        double maxHorizontal = duel.radius - margin - side;
        if (horizontal > maxHorizontal) {
            // An extra 0.4 pulls the body in past the limit, so it is not clamped again on the
            // very next tick.
            double keep = Math.max(0.0, maxHorizontal - 0.4);
            x = duel.center.x + out.x * keep;
            z = duel.center.z + out.z * keep;
            clamped = true;
        }
        // Under the dome: test the ceiling at the clamped spot's outer edge.
        double reach = Math.min(duel.radius, Math.hypot(x - duel.center.x, z - duel.center.z) + side);
        double maxFeet = duel.ceiling(reach) - vehicle.getBbHeight() - 0.25;
        if (y > maxFeet) {
            // Never pushed below one block above the chamber's depth, even when the dome is too
            // low for the body.
            y = Math.max(duel.floor() - DEPTH + 1.0, maxFeet);
            clamped = true;
        }
        if (y < duel.floor() - DEPTH) {
            // Sank below the chamber's depth: stand them on the ground here.
            y = StarfallGarden.ground(duel.level, x, z, duel.floor());
            clamped = true;
            lowered = true;
        }
        if (!clamped) return;

        // Never move a body into a solid; with no free spot, leave it.
        Vec3 safe = free(duel, vehicle, x, y, z);
        // With no free spot the body is left where it is this tick; the clamp is tried again next
        // tick.
        if (safe == null) return;

        Vec3 velocity = vehicle.getDeltaMovement();
        double outward = Math.max(0.0, velocity.x * out.x + velocity.z * out.z);
        // True when the move went downward, so upward speed is dropped and the body does not
        // bounce back up.
        boolean settled = safe.y < vehicle.getY() - 0.01;
        relocate(vehicle, safe);

        // Kill outward motion, keep tangential; nothing is launched by a clamp.
        vehicle.setDeltaMovement(
                velocity.x - out.x * outward * 1.5,
                settled ? Math.min(0.0, velocity.y) : velocity.y,
                velocity.z - out.z * outward * 1.5);
        vehicle.hurtMarked = true;
        if (lowered) vehicle.fallDistance = 0.0F;

        duel.heldIn++;
        // Weight 0 gives the smallest ripple. The ripple sits where the body's eye line meets the
        // shell.
        touch(duel, living, duel.surface(living.getEyePosition()), 0.0);
    }

    /** A spot where the envelope fits, stepping further inward each try;
     *  at each step the requested height first, then the ground there. */
    @Nullable
    private static Vec3 free(Duel duel, Entity vehicle, double x, double y, double z) {
        Vec3 out = duel.outward(new Vec3(x, y, z));
        // Offsets move inward from the clamp point, up to 3.5 blocks, before giving up.
        double[] inward = {0.0, 0.8, 2.0, 3.5};
        for (double step : inward) {
            double px = x - out.x * step;
            double pz = z - out.z * step;
            double ground = StarfallGarden.ground(duel.level, px, pz, y);
            // The requested height is tried first, so the clamp does not drop a flier or jumper to
            // the ground unless it must.
            for (double height : new double[]{y, ground}) {
                Vec3 spot = new Vec3(px, height, pz);
                if (duel.level.noCollision(vehicle,
                        vehicle.getBoundingBox().move(spot.subtract(vehicle.position())))) {
                    return spot;
                }
            }
        }
        return null;
    }

    /** Players are moved through their connection so the client follows. */
    static void relocate(Entity entity, Vec3 to) {
        if (entity instanceof ServerPlayer player) {
            // A plain teleportTo on a ServerPlayer would not go through the connection's teleport,
            // so the client would not be synced to the position.
            player.connection.teleport(to.x, to.y, to.z, player.getYRot(), player.getXRot());
        } else {
            entity.teleportTo(to.x, to.y, to.z);
        }
    }

    /** Moves trespassers to a safe spot outside the wall. */
    private static void expel(Duel duel, ServerPlayer caster, LivingEntity target) {
        double look = duel.radius + 2.0;
        AABB scan = new AABB(
                duel.center.x - look, duel.floor() - DEPTH - 1.0, duel.center.z - look,
                duel.center.x + look, duel.ceiling(0) + 2.0, duel.center.z + look);
        for (LivingEntity entity : duel.level.getEntitiesOfClass(LivingEntity.class, scan,
                e -> intruder(e, caster, target))) {
            double half = entity.getBbWidth() / 2.0f;
            double horizontal = duel.horizontal(entity.position());
            // The body is skipped only when entirely outside: beyond the wall by more than half
            // its width, above the ceiling, or below the depth.
            if (horizontal > duel.radius + half
                    || entity.getY() > duel.ceiling(horizontal)
                    || entity.getY() + entity.getBbHeight() < duel.floor() - DEPTH) continue;

            Vec3[] exit = exit(duel, entity, duel.outward(entity.position()), half);
            if (exit == null) continue;
            Vec3 to = exit[0];
            Vec3 out = exit[1];

            relocate(entity, to);
            entity.fallDistance = 0.0F;
            // Push them outward, unless that would send a walker over a drop.
            double beyond = StarfallGarden.ground(duel.level, to.x + out.x * 1.6, to.z + out.z * 1.6, to.y);
            // A walker whose landing spot 1.6 blocks further out is more than 2 blocks lower gets
            // only a small hop, not an outward push over the edge.
            boolean over = !flies(entity) && beyond < to.y - 2.0;
            entity.setDeltaMovement(over ? new Vec3(0.0, 0.1, 0.0) : out.scale(0.4).add(0, 0.20, 0));
            entity.hurtMarked = true;
            duel.pushed++;
            // Weight 5 makes an expulsion ripple a little larger than a held-in one. It sits at
            // mid-body height on the shell.
            touch(duel, entity, duel.surface(to.add(0, entity.getBbHeight() / 2.0f, 0)), 5.0);
        }
    }

    /** A spot past the wall where the body fits, with its direction out.
     *  A walker prefers a spot not far below it; a much lower one is only
     *  the fallback. */
    @Nullable
    private static Vec3[] exit(Duel duel, LivingEntity entity, Vec3 out, double half) {
        boolean flier = flies(entity);
        // Fallback: the first fitting spot well below the body.
        Vec3[] below = null;
        double[] up = {0.0, 1.0, 2.5};
        // Turn the direction alternately to either side, further each time.
        double[] spin = {0.0, 0.3, -0.3, 0.6, -0.6, 1.0, -1.0, 1.5, -1.5, 2.2, -2.2};
        // 0.7 beyond the body's half-width clears the wall, so the body is not counted as inside
        // again next tick.
        double exitRadius = duel.radius + half + 0.7;
        for (double spread : spin) {
            double sin = Math.sin(spread);
            double cos = Math.cos(spread);
            Vec3 direction = new Vec3(out.x * cos - out.z * sin, 0, out.x * sin + out.z * cos);
            double tx = duel.center.x + direction.x * exitRadius;
            double tz = duel.center.z + direction.z * exitRadius;
            double ground = StarfallGarden.ground(duel.level, tx, tz, entity.getY());
            // A flier keeps at least its height.
            double at = flier ? Math.max(ground, entity.getY()) : ground;
            // Skip hazardous spots.
            if (!safe(duel.level, tx, at, tz, flier)) continue;
            for (double step : up) {
                Vec3 to = new Vec3(tx, at + step, tz);
                if (!duel.level.noCollision(entity,
                        entity.getBoundingBox().move(to.subtract(entity.position())))) continue;
                // A spot more than 3 blocks below a walker is kept only as the fallback. The break
                // skips higher steps at that angle, since the first fitting one was found.
                if (flier || to.y >= entity.getY() - 3.0) return new Vec3[]{to, direction};
                if (below == null) below = new Vec3[]{to, direction};
                break;
            }
        }
        return below;
    }

    /** Whether a spot is safe to stand on: no lava, fire or harmful blocks
     *  at the feet and just above; walkers also check the block below. */
    private static boolean safe(ServerLevel level, double x, double y, double z, boolean flier) {
        BlockPos base = BlockPos.containing(x, y + 0.1, z);
        // Fliers are not checked below their feet; walkers are, since they will stand on that
        // block.
        for (int dy = flier ? 0 : -1; dy <= 1; dy++) {
            BlockState state = level.getBlockState(base.above(dy));
            if (state.getFluidState().is(FluidTags.LAVA)
                    || state.is(BlockTags.FIRE)
                    || state.is(BlockTags.CAMPFIRES)
                    || state.is(Blocks.MAGMA_BLOCK)
                    || state.is(Blocks.CACTUS)
                    || state.is(Blocks.SWEET_BERRY_BUSH)
                    || state.is(Blocks.WITHER_ROSE)
                    || state.is(Blocks.POWDER_SNOW)) return false;
        }
        return true;
    }

    private static boolean flies(LivingEntity entity) {
        return entity instanceof FlyingMob || entity instanceof FlyingAnimal || entity.isNoGravity()
                || entity.isFallFlying() || entity instanceof Player player && player.getAbilities().flying;
    }

    private static boolean intruder(LivingEntity entity, ServerPlayer caster, LivingEntity target) {
        if (entity == caster || entity == target || !entity.isAlive()
                || entity.isSpectator() || entity.isPassenger()) return false; // carried, not intruding
        if (ArtsTargets.boss(entity)) return false;
        // Creative players and non-mob living entities, such as armour stands, are never treated
        // as intruders.
        if (entity instanceof Player player ? player.isCreative() : !(entity instanceof Mob)) return false;
        // A mount carrying a duelist is not expelled, because that would drag the duelist out with
        // it.
        return !entity.hasIndirectPassenger(caster) && !entity.hasIndirectPassenger(target);
    }

    // --------------------------------------------------------------------------
    // Ripples
    // --------------------------------------------------------------------------

    private static void touch(Duel duel, Entity entity, Vec3 at, double weight) {
        long now = duel.level.getGameTime();
        long last = duel.touched.getOrDefault(entity.getId(), -100L);
        // One ripple per entity per 10 ticks. The -100 default lets an entity's first touch
        // through.
        if (last > now - 10) return;
        duel.touched.put(entity.getId(), now);
        ripple(duel, at, weight);
    }

    /** Spends strength on a trapped blow and runs its ripple. */
    private static void strike(Duel duel, double cost, Vec3 at) {
        // Strength may go below zero here; step then ends the duel as BROKEN.
        duel.strength -= cost;
        duel.lost += cost;
        ripple(duel, at, cost);
    }

    private static void ripple(Duel duel, Vec3 at, double weight) {
        long now = duel.level.getGameTime();
        if (now != duel.rippleTick) {
            duel.rippleTick = now;
            duel.ripples = 0;
        }
        while (!duel.rippling.isEmpty() && duel.rippling.peekFirst() <= now) duel.rippling.pollFirst();
        // Two limits: at most RIPPLES_PER_TICK new ripples per game tick, and at most
        // RIPPLES_ALIVE still showing. Ripples over either limit are dropped, but strike has
        // already charged the strength.
        if (duel.ripples >= RIPPLES_PER_TICK || duel.rippling.size() >= RIPPLES_ALIVE) return;
        duel.ripples++;
        duel.rippling.addLast(now + RIPPLE_TICKS);

        // The centre and a rim point tell the client the chamber's shape.
        Vec3 rim = new Vec3(duel.center.x + duel.radius, duel.top(), duel.center.z);
        ArtsVisuals.make(duel.level, STYLE).part(RIPPLE).owner(duel.owner)
                .power(duel.mastery, duel.tier)
                .at(at).vector(duel.normal(at))
                .radius(Math.clamp(1.4 + weight * 0.09, 1.4, 4.5))
                .duration(RIPPLE_TICKS).seed(duel.level.random.nextInt())
                .points(List.of(duel.center, rim))
                .send();
        // Only the first ripple of a tick plays a sound, since the per-tick cap is 2.
        if (duel.ripples <= 2) {
            ArtsTargets.sound(duel.level, at, SoundEvents.AMETHYST_BLOCK_HIT, 1.6f,
                    0.55f + duel.level.random.nextFloat() * 0.3f);
        }
    }

    // --------------------------------------------------------------------------
    // Holding the chamber
    // --------------------------------------------------------------------------

    /** Who is behind a hit: a projectile's combat owner, else the source entity. */
    @Nullable
    private static Entity attacker(DamageSource source) {
        if (source.getDirectEntity() instanceof Projectile projectile) {
            // A projectile's combat owner is used first, so a deflected shot counts against the
            // side that now owns it.
            Entity owner = DeflectingAura.combatOwner(projectile);
            if (owner != null) return owner;
        }
        return source.getEntity();
    }

    /**
     * Highest priority so the blow is cancelled before other handlers act on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void incoming(LivingIncomingDamageEvent event) {
        if (DUELS.isEmpty() || event.getEntity().level().isClientSide) return;
        Guard.rule("The Duel (seal)", () -> {
            LivingEntity victim = event.getEntity();
            Duel duel = duelOf(victim);
            if (duel == null || ArtsDamage.untouchable(event.getSource())) return;
            Entity source = attacker(event.getSource());
            // Only outsiders are stopped. Self-harm and blows between the duelists pass, as do
            // hits with no attacker, such as falls or lava.
            if (source == null || source == victim || duel.duelist(source)) return;
            event.setCanceled(true);
            duel.blows++;
            Vec3 from = event.getSource().getSourcePosition() != null
                    ? event.getSource().getSourcePosition() : source.getEyePosition();
            // The wall is placed on the line from the victim's eyes to the source. When the
            // attacker is inside too there is no crossing, and the nearest surface point is used.
            Vec3 seam = duel.crossing(victim.getEyePosition(), from);
            strike(duel, event.getAmount(), seam != null ? seam : duel.surface(from));
        }, () -> {});
    }

    @SubscribeEvent
    public static void dealt(LivingDamageEvent.Post event) {
        if (DUELS.isEmpty() || event.getEntity().level().isClientSide) return;
        Guard.run("The Duel (strength)", () -> {
            LivingEntity victim = event.getEntity();
            Duel duel = duelOf(victim);
            // From tier 2 only. Zero-damage hits and hits after the outcome is set do not feed.
            if (duel == null || duel.tier < 2 || duel.outcome != null || event.getNewDamage() <= 0) return;
            Entity source = attacker(event.getSource());
            if (source == null || source == victim || !duel.duelist(source)) return;
            // Blows between the duelists feed the chamber, up to twice its full strength.
            double before = duel.strength;
            // Capped at twice full strength, which is why show() clamps the fraction to 2.
            duel.strength = Math.min(duel.full * 2.0, duel.strength + event.getNewDamage());
            duel.fed += duel.strength - before;
        });
    }

    /**
     * Lowest priority, so a death cancelled by an earlier handler is skipped once canceled; only
     * the first outcome is kept.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent event) {
        if (DUELS.isEmpty() || event.getEntity().level().isClientSide) return;
        Guard.always("The Duel (outcome)", () -> {
            Duel duel = duelOf(event.getEntity());
            if (duel == null || duel.outcome != null) return;
            // Any member's death other than the owner's, in practice the opponent's, is a win.
            duel.outcome = event.getEntity().getUUID().equals(duel.owner) ? Outcome.LOST : Outcome.WON;
        });
    }

    /**
     * receiveCanceled lets a cancelled creeper explosion still mark the target as blown up, so its
     * removal reads as a win in step.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void exploded(ExplosionEvent.Start event) {
        if (DUELS.isEmpty() || event.getLevel().isClientSide) return;
        Guard.run("The Duel (outcome)", () -> {
            if (!(event.getExplosion().getDirectSourceEntity() instanceof Creeper creeper)) return;
            Duel duel = duelOf(creeper);
            if (duel != null && creeper.getUUID().equals(duel.target)) duel.blewUp = true;
        });
    }

    /** Projectiles cannot pass the shell from outside, and projectiles from
     *  outsiders cannot leave it. A thrown trident bounces off instead of
     *  being removed. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void projectile(EntityTickEvent.Pre event) {
        // ArcanaTornado counts as a Projectile but is left alone here.
        if (DUELS.isEmpty() || !(event.getEntity() instanceof Projectile projectile)
                || projectile.level().isClientSide || projectile.isRemoved()
                || projectile instanceof ArcanaTornado) return;
        Guard.run("The Duel (seal)", () -> {
            Vec3 from = projectile.position();
            Vec3 velocity = projectile.getDeltaMovement();
            for (Duel duel : DUELS.values()) {
                // The margin grows with speed, so a fast projectile is considered one tick before
                // it reaches the wall.
                if (duel.level != projectile.level() || duel.outcome != null
                        || !duel.near(from, velocity.length() + 2.0)) continue;
                Entity owner = DeflectingAura.combatOwner(projectile);
                if (duel.duelist(owner)) continue; // the duelists' own shots pass
                boolean inside = duel.inside(from, 0);
                Vec3 seam;
                if (inside) {
                    // A projectile inside with no owner, or nearly at rest, is let go. Otherwise a
                    // moving outsider's shot inside is stopped where it would leave.
                    if (owner == null || velocity.lengthSqr() < 1.0E-4) continue; // ownerless or at rest
                    seam = duel.surface(from);
                } else {
                    seam = duel.crossing(from, from.add(velocity));
                    // A block in the way before the wall wins; the projectile hits it normally and
                    // costs the chamber nothing.
                    if (seam == null || projectile.level().clip(new ClipContext(from, seam,
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile))
                            .getType() != HitResult.Type.MISS) continue; // solid before the wall: ordinary impact
                    if (DeflectingAura.blockedByEntity(projectile, from, seam)) continue; // an entity is hit first
                }
                if (projectile instanceof ThrownTrident) {
                    // Bounce off along the shell's normal.
                    Vec3 normal = duel.normal(seam);
                    // Set half a block out along the normal so the trident does not cross the wall
                    // again next tick.
                    projectile.setPos(seam.add(normal.scale(0.5)));
                    projectile.setDeltaMovement(normal.scale(Math.max(0.15, velocity.length() * 0.2))
                            .add(0, 0.05, 0));
                    projectile.hurtMarked = true;
                } else {
                    projectile.discard();
                }
                // Cancelling the tick stops this tick's movement. The return stops a projectile
                // from being charged to more than one duel.
                event.setCanceled(true);
                duel.projectiles++;
                strike(duel, threat(projectile, velocity), seam);
                return;
            }
        });
    }

    /** What a projectile costs the chamber when it is stopped. */
    private static double threat(Projectile projectile, Vec3 velocity) {
        if (projectile instanceof DeflectableProjectile custom) return custom.arcanaDeflectionThreat();
        CompoundTag tag = projectile.getPersistentData();
        // A damage value stored by the mod takes precedence over the kind-based defaults below.
        if (tag.contains("arcana_damage")) return tag.getDouble("arcana_damage");
        if (projectile instanceof ThrownTrident) return 8.0;
        if (projectile instanceof AbstractArrow arrow) {
            // Arrow damage scales with speed; at least 4.
            return Math.max(4.0, Math.ceil(arrow.getBaseDamage() * velocity.length()));
        }
        if (projectile instanceof LargeFireball) return 12.0;
        if (projectile instanceof AbstractHurtingProjectile) return 8.0;
        return 4.0;
    }

    /** Tracked spell shots from outsiders that reach the shell are stopped there. */
    private static void shots(Duel duel) {
        // With no tracked shots anywhere, this skips walking every player and spell.
        if (ArtsShots.count() == 0) return;
        for (ServerPlayer shooter : duel.level.players()) {
            for (Art art : ArtsSpells.all()) {
                for (ArtsShots.Shot shot : ArtsShots.of(shooter.getUUID(), art.id())) {
                    if (shot.level != duel.level || duel.duelist(shot.owner)) continue;
                    Vec3 from = shot.pos;
                    Vec3 seam;
                    if (duel.inside(from, 0)) {
                        seam = from; // already inside
                    } else {
                        // The next position is estimated 1.6 ticks ahead, with three ticks of
                        // gravity, so shots are stopped just before they cross.
                        Vec3 to = from.add(shot.vel.scale(1.6)).add(0, -shot.gravity * 3.0, 0);
                        if (!duel.near(from, to.distanceTo(from) + 1.0)) continue;
                        seam = duel.crossing(from, to);
                        if (seam == null || duel.level.clip(new ClipContext(from, seam,
                                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter))
                                .getType() != HitResult.Type.MISS) continue;
                    }
                    // The stopped shot is moved to the seam so its end effect plays at the wall.
                    shot.pos = seam;
                    ArtsShots.stop(shot, ArtsShots.Ending.BLOCKED);
                    duel.shots++;
                    strike(duel, Math.max(4f, shot.threat), seam);
                }
            }
        }
    }

    /** Spell rays at a duelist from an outsider are stopped at the shell. */
    @Nullable
    private static SpellRays.Defense defend(ServerPlayer caster, ServerPlayer target,
            Vec3 aim, Vec3 impact, double strength) {
        if (DUELS.isEmpty()) return null;
        Duel duel = duelOf(target);
        if (duel == null || duel.duelist(caster) || caster.level() != duel.level) return null;
        Vec3 dir = aim.lengthSqr() < 1.0E-8 ? impact.subtract(caster.getEyePosition()) : aim;
        if (dir.lengthSqr() < 1.0E-8) dir = new Vec3(0, -1, 0);
        // The crossing is searched on a 64-block segment ending at the impact, since the ray's
        // real start is not given.
        Vec3 seam = duel.crossing(impact.subtract(dir.normalize().scale(64.0)), impact);
        duel.rays++;
        strike(duel, Math.max(4.0, strength), seam != null ? seam : duel.surface(impact));
        // Returning a defense stops the ray from reaching the target.
        return new SpellRays.Defense(target, null);
    }

    /** A duelist's teleport out of the chamber is cancelled. Command
     *  teleports are left alone. */
    @SubscribeEvent
    public static void teleported(EntityTeleportEvent event) {
        if (DUELS.isEmpty() || event instanceof EntityTeleportEvent.TeleportCommand
                || event instanceof EntityTeleportEvent.SpreadPlayersCommand) return;
        Entity entity = event.getEntity();
        if (entity.level().isClientSide) return;
        Guard.rule("The Duel (teleports)", () -> {
            Duel duel = duelOf(entity);
            if (duel == null || duel.level != entity.level()) return;
            // A margin of -0.6 shrinks the chamber, so the destination must lie clearly inside.
            if (duel.inside(new Vec3(event.getTargetX(), event.getTargetY(), event.getTargetZ()), -0.6)) return;
            duel.teleports++;
            event.setCanceled(true);
        }, () -> {});
    }

    // --------------------------------------------------------------------------
    // Summoning is cut off at the wall — and so are movement spells.
    // --------------------------------------------------------------------------

    /** Refuses a summon calling a duelist, and a duelist's movement spells.
     *  When the movement spell could otherwise be cast, the attempt strains
     *  the chamber, at most once per {@link #STRAIN_GAP} ticks per player;
     *  a strain the chamber cannot pay breaks it. */
    static void gate(ServerPlayer caster, String spell) {
        if (DUELS.isEmpty()) return;
        // Refused only to outsiders. A duelist summoning is a movement spell and goes through the
        // escape path below.
        if ("arcana:summon_player".equals(spell) && duelOf(caster) == null && callsDuellist(caster)) {
            throw Refusal.of("arcana.the_duel.sealed");
        }
        if (!escape(caster, spell)) return;
        Duel duel = duelOf(caster);
        if (duel == null || duel.outcome != null) return;
        duel.escapes++;
        long now = duel.level.getGameTime();
        if (castable(caster, spell)
                && now - duel.strained.getOrDefault(caster.getUUID(), -STRAIN_GAP - 1L) >= STRAIN_GAP) {
            duel.strained.put(caster.getUUID(), now);
            duel.strains++;
            double cost = escapeCost(duel.mastery);
            ripple(duel, duel.surface(caster.getEyePosition()), cost);
            ArtsTargets.sound(duel.level, caster.position(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 1.5f, 0.8f);
            // A cost equal to or above the remaining strength breaks the chamber. Its remaining
            // strength is then counted as lost, and step reports BROKEN.
            if (duel.strength > cost) {
                duel.strength -= cost;
                duel.lost += cost;
                throw Refusal.of("arcana.the_duel.held");
            }
            duel.lost += Math.max(0.0, duel.strength);
            duel.strength = 0;
            throw Refusal.of("arcana.the_duel.strained");
        }
        // A movement spell that could not be cast anyway, or arrives within the gap, is refused
        // without cost.
        throw Refusal.of("arcana.the_duel.held");
    }

    /** Whether a spell is a movement spell the duel holds back. */
    private static boolean escape(ServerPlayer caster, String spell) {
        if (!HeavensNail.MOVEMENT.contains(spell)) return false;
        // Passives and toggles are standing effects, not casts.
        MagicProfile profile = MagicServer.INSTANCE.profile(caster);
        return !profile.passives.contains(spell) && !profile.toggles.contains(spell);
    }

    /** Whether {@code id} could be cast right now: no channel running, the
     *  ability free to start, nothing remaining on its key, and the mana
     *  affordable. */
    private static boolean castable(ServerPlayer caster, String id) {
        try {
            MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(id);
            if (spell == null) return false;
            if (!MagicServer.INSTANCE.channelOf(caster).isEmpty()) return false;
            boolean instant = spell.kind() == MagicCatalog.Kind.PASSIVE
                    || spell.ability() == null || spell.ability().isBlank();
            String key = instant ? spell.id() : spell.ability();
            if (!instant && !AbilityManager.INSTANCE.canStart(caster, key)) return false;
            // A remaining value above zero on the key means it is still waiting, so it is not
            // castable.
            return ManaPool.remaining(caster, key) <= 0L
                    && ManaPool.canAfford(caster, SpellEvolution.mana(caster, spell));
        } catch (RuntimeException unknown) {
            // Any runtime failure reads as not castable, so an attempt is refused without
            // straining the chamber.
            return false; // anything uncertain reads as not castable
        }
    }

    /** Whether a player's summoning is calling a duelist. */
    private static boolean callsDuellist(ServerPlayer caster) {
        if (!PlayerSummoning.busy(caster)) return false;
        Object ids = PlayerSummoning.debug(caster).get("targets");
        if (!(ids instanceof List<?> list)) return false;
        for (Object id : list) {
            try {
                // Entries that are not valid UUIDs are skipped.
                if (duelOf(UUID.fromString(String.valueOf(id))) != null) return true;
            } catch (IllegalArgumentException ignored) {}
        }
        return false;
    }

    /** Cancels outsiders' summons that are calling a duelist. */
    private static void callers(Duel duel) {
        for (ServerPlayer other : duel.level.getServer().getPlayerList().getPlayers()) {
            // A summon already released is left to finish; only summons still charging are
            // cancelled.
            if (duel.duelist(other) || !PlayerSummoning.busy(other)
                    || !"arcana:summon_player".equals(AbilityManager.INSTANCE.abilityOf(other.getUUID()))
                    || AbilityManager.INSTANCE.hasReleased(other.getUUID())
                    || !callsDuellist(other)) continue;
            MagicServer.INSTANCE.cancelChannel(other, ArcanaText.tr("arcana.the_duel.sealed"));
            AbilityManager.INSTANCE.cancel(other, ArcanaText.tr("arcana.the_duel.sealed"));
            duel.calls++;
        }
    }

    /** Cancels a duelist's channel or held ability on a movement spell. */
    private static void interrupt(Duel duel, ServerPlayer player) {
        String channel = MagicServer.INSTANCE.channelOf(player);
        if (!channel.isEmpty() && escape(player, channel)) {
            MagicServer.INSTANCE.cancelChannel(player, ArcanaText.tr("arcana.the_duel.held"));
            duel.interrupts++;
        }
        String ability = AbilityManager.INSTANCE.abilityOf(player.getUUID());
        if (!ability.isEmpty() && !AbilityManager.INSTANCE.hasReleased(player.getUUID())) {
            MagicCatalog.Spell spell = MagicCatalog.INSTANCE.forAbility(ability);
            if (spell != null && escape(player, spell.id())) {
                AbilityManager.INSTANCE.cancel(player, ArcanaText.tr("arcana.the_duel.held"));
                duel.interrupts++;
            }
        }
    }

    // --------------------------------------------------------------------------
    // Wire
    // --------------------------------------------------------------------------

    private static ArtsVisuals.Effect record(Duel duel) {
        return ArtsVisuals.make(duel.level, STYLE)
                .id(duel.visual).seed(duel.seed).part(SEAL).owner(duel.owner)
                .phase(1).power(duel.mastery, duel.tier)
                .at(duel.center)
                // x: strength fraction, y: ending phase, z: terrain kind.
                .vector(new Vec3(Math.clamp(duel.strength / duel.full, 0.0, 2.0),
                        duel.ending, (double) duel.terrain))
                .radius(duel.radius)
                .born(duel.born).duration(duel.life + 60)
                .points(duel.marks)
                .build();
    }

    /** @param now sends regardless of the change and rate gate */
    private static void show(Duel duel, boolean now) {
        double fraction = Math.clamp(duel.strength / duel.full, 0.0, 2.0);
        long tick = duel.level.getGameTime();
        // Unforced updates go out only after the fraction moves by 0.01 and at least 10 ticks have
        // passed since the last send.
        if (!now && (Math.abs(fraction - duel.shown) < 0.01 || tick - duel.shownAt < 10)) return;
        duel.shown = fraction;
        duel.shownAt = tick;
        ArtsVisuals.update(record(duel), duel.level);
    }

    // --------------------------------------------------------------------------
    // Ending
    // --------------------------------------------------------------------------

    private static void end(Duel duel, @Nullable ServerPlayer caster, ArtsTasks.Reason reason) {
        // Removed only if the map still holds this exact duel, so a newer duel for the same caster
        // is not dropped.
        DUELS.remove(duel.owner, duel);
        if (duel.outcome == null) {
            duel.outcome = switch (reason) {
                case EXPIRED -> Outcome.TIMED_OUT;
                // Distinguishes a caster who died from one who logged out or left.
                case CASTER_GONE -> caster != null && caster.isDeadOrDying() ? Outcome.LOST : Outcome.CASTER_LEFT;
                default -> Outcome.ENDED;
            };
        }
        duel.ending = switch (duel.outcome) {
            // Below tier 2 a win has no shockwave, so it closes like a loss.
            case WON -> duel.tier >= 2 ? BURST : LIFTED;
            case LOST -> LIFTED;
            case BROKEN -> SHATTERED;
            default -> SANK;
        };
        show(duel, true);
        // Each ending spends its own time closing.
        int fade = switch (duel.ending) {
            case SHATTERED -> SHATTER_FADE;
            case BURST -> BURST_FADE;
            case LIFTED -> LIFT_FADE;
            default -> SINK_FADE;
        };
        ArtsVisuals.finish(duel.visual, fade);
        // A duel won at tier 2 ends in a shockwave.
        LivingEntity target = duel.opponent();
        if (duel.outcome == Outcome.WON && duel.tier >= 2
                && caster != null && caster.isAlive() && caster.level() == duel.level) {
            shockwave(duel, caster, target);
        }
        // Hand the ground back.
        DuelTerrain.release(duel);
        ServerLevel level = duel.level;
        Vec3 core = duel.center.add(0, HEIGHT / 2.0, 0);
        switch (duel.ending) {
            case SHATTERED -> {
                ArtsTargets.sound(level, core, SoundEvents.GLASS_BREAK, 5.0f, 0.45f);
                ArtsTargets.sound(level, core, SoundEvents.AMETHYST_CLUSTER_BREAK, 5.0f, 0.55f);
                ArtsTargets.sound(level, duel.center, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 4.0f, 0.6f);
            }
            case BURST -> {
                ArtsTargets.sound(level, core, SoundEvents.GLASS_BREAK, 5.0f, 0.6f);
                ArtsTargets.sound(level, duel.center, SoundEvents.BELL_BLOCK, 5.0f, 1.0f);
            }
            case LIFTED -> {
                ArtsTargets.sound(level, duel.center, SoundEvents.BELL_BLOCK, 4.0f, 0.8f);
                ArtsTargets.sound(level, duel.center, SoundEvents.BELL_RESONATE, 3.0f, 0.8f);
                ArtsTargets.sound(level, core, SoundEvents.BEACON_DEACTIVATE, 3.0f, 0.8f);
            }
            default -> {
                ArtsTargets.sound(level, duel.center, SoundEvents.BEACON_DEACTIVATE, 4.0f, 0.55f);
                ArtsTargets.sound(level, core, SoundEvents.AMETHYST_BLOCK_CHIME, 3.0f, 0.5f);
            }
        }
        tell(duel, caster, target);
        // The final snapshot is kept for debug. shock() updates its shockHits later, as delayed
        // waves land.
        LAST.put(duel.owner, state(duel, duel.outcome.name()));
    }

    /** Tells each side the outcome. */
    private static void tell(Duel duel, @Nullable ServerPlayer caster, @Nullable LivingEntity target) {
        String forCaster;
        String forTarget;
        switch (duel.outcome) {
            case WON -> {
                forCaster = "arcana.the_duel.won";
                forTarget = "arcana.the_duel.lost";
            }
            case LOST -> {
                forCaster = "arcana.the_duel.lost";
                forTarget = "arcana.the_duel.won";
            }
            case TIMED_OUT -> forCaster = forTarget = "arcana.the_duel.timed_out";
            case BROKEN -> forCaster = forTarget = "arcana.the_duel.broken";
            case CASTER_LEFT -> {
                // The side that left gets no message.
                forCaster = null;
                forTarget = "arcana.the_duel.opponent_left";
            }
            case TARGET_LEFT -> {
                forCaster = "arcana.the_duel.opponent_left";
                forTarget = null;
            }
            default -> forCaster = forTarget = "arcana.the_duel.faded";
        }
        if (caster != null && forCaster != null) caster.displayClientMessage(ArcanaText.tr(forCaster), true);
        if (target instanceof ServerPlayer other && forTarget != null) {
            other.displayClientMessage(ArcanaText.tr(forTarget), true);
        }
    }

    /** The burst of a won duel: a front rolls out from the wall, striking
     *  the loser's side and throwing it outward. */
    private static void shockwave(Duel duel, ServerPlayer caster, @Nullable LivingEntity loser) {
        ServerLevel level = duel.level;
        ArtsVisuals.make(level, STYLE).part(SHOCKWAVE).owner(caster)
                .power(duel.mastery, duel.tier).at(duel.center).radius(SHOCK_RADIUS)
                .vector(new Vec3(duel.radius, 0, 0))
                .seed(duel.seed + 31).duration(SHOCK_TICKS).send();

        // Each body is struck when the front reaches it.
        TreeMap<Integer, List<LivingEntity>> arrivals = new TreeMap<>();
        // The search box is a little larger than the wave in every direction; the exact radius
        // test follows.
        AABB area = new AABB(duel.center, duel.center).inflate(SHOCK_RADIUS + 2.0, HEIGHT + 2.0, 26.0);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area,
                e -> e != caster && e != loser && e.isAlive())) {
            double horizontal = duel.horizontal(entity.position());
            // Bodies from 1.5 blocks inside the wall out to SHOCK_RADIUS are hit; the caster and
            // loser are excluded above.
            if (horizontal > SHOCK_RADIUS || horizontal < duel.radius - 1.5) continue; // the wave runs outside the chamber
            if (!ArtsTargets.enemy(caster, entity) || !fallenSide(duel, caster, entity)) continue;
            // Fraction of the wave's run from the wall, 0 to 1. Bodies just inside the wall read
            // 0.
            double inward = Math.clamp((horizontal - duel.radius) / (SHOCK_RADIUS - duel.radius), 0.0, 1.0);
            // Invert the front's easing, 1 - (1 - t)^3, to get each body's tick.
            int tick = (int) Math.round(SHOCK_RUN * (1.0 - Math.cbrt(1.0 - inward)));
            arrivals.computeIfAbsent(tick, t -> new ArrayList<>()).add(entity);
        }
        for (Map.Entry<Integer, List<LivingEntity>> bucket : arrivals.entrySet()) {
            List<LivingEntity> struck = bucket.getValue();
            // Bodies the front reaches at once are struck now; the others are struck on later
            // tasks.
            if (bucket.getKey() <= 0) {
                shock(duel, caster, struck);
            } else {
                ArtsTasks.later(caster, SPELL, bucket.getKey(),
                        (task, c, age) -> { shock(duel, c, struck); return false; });
            }
        }

        ArtsTargets.sound(level, duel.center, SoundEvents.GENERIC_EXPLODE.value(), 6.0f, 0.55f);
        ArtsTargets.sound(level, duel.center, SoundEvents.WARDEN_SONIC_BOOM, 4.0f, 0.8f);
        ArtsTargets.sound(level, duel.center.add(0, HEIGHT / 2.0, 0), SoundEvents.BELL_RESONATE, 5.0f, 0.7f);
    }

    /** The blow for the bodies one wave step reaches. */
    private static void shock(Duel duel, ServerPlayer caster, List<LivingEntity> bodies) {
        float amount = shockDamage(duel.mastery);
        for (LivingEntity entity : bodies) {
            // Bodies are checked again when the blow lands, since they may have died, moved away
            // or changed sides since scheduling.
            if (!entity.isAlive() || entity.isRemoved() || entity.level() != duel.level || !ArtsTargets.enemy(caster, entity)) continue;
            double horizontal = duel.horizontal(entity.position());
            if (horizontal > SHOCK_RADIUS + 4.0) continue;
            if (!ArtsTargets.hit(caster, SPELL, entity, duel.center.add(0, 1, 0), amount, ArtsDamage.FORCE)) {
                continue;
            }
            duel.shockHits++;
            if (ArtsTargets.boss(entity)) continue; // bosses take the damage but are not thrown
            Vec3 out = duel.outward(entity.position());
            // The push falls from 1.9 at the wall to 1.1 at the wave's edge.
            double power = 1.9 - 0.8 * Math.clamp((horizontal - duel.radius) / (SHOCK_RADIUS - duel.radius), 0.0, 1.0);
            entity.setDeltaMovement(entity.getDeltaMovement().add(out.scale(power)).add(0, 0.6, 0));
            entity.hurtMarked = true;
        }
        Map<String, Object> snapshot = LAST.get(duel.owner);
        if (snapshot != null) snapshot.put("shockHits", duel.shockHits);
    }

    /** Whether an entity stands with the loser: for a player opponent, what
     *  they or their allies own; otherwise unowned hostiles and mobs
     *  targeting the caster's side. */
    private static boolean fallenSide(Duel duel, ServerPlayer caster, LivingEntity entity) {
        UUID champion = PartyService.ownerId(entity);
        if (duel.targetPlayer) {
            // With a player opponent, only what the opponent or an ally owns is on the fallen
            // side; unowned mobs are spared.
            return champion != null
                    && (champion.equals(duel.target) || PartyService.areAllied(caster.server, duel.target, champion));
        }
        // With a mob opponent, unowned hostiles fall, as do unowned mobs targeting the caster's
        // allies.
        return champion == null && (entity instanceof Enemy
                || entity instanceof Mob mob && mob.getTarget() != null && ArtsTargets.ally(caster, mob.getTarget()));
    }

    /** Clears all duels when the server stops. */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        Guard.always("The Duel (cleanup)", () -> {
            DUELS.clear();
            LAST.clear();
        });
    }

    // --------------------------------------------------------------------------
    // Debug
    // --------------------------------------------------------------------------

    private static final Map<UUID, Duel> DUELS = new HashMap<>();
    private static final Map<UUID, Map<String, Object>> LAST = new HashMap<>();

    private static Map<String, Object> state(Duel duel, String phase) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("phase", phase);
        out.put("age", duel.task == null ? 0 : duel.task.age());
        out.put("life", duel.life);
        out.put("center", List.of(duel.center.x, duel.center.y, duel.center.z));
        out.put("radius", duel.radius);
        out.put("mastery", duel.mastery);
        out.put("tier", duel.tier);
        out.put("terrain", DuelTerrain.KINDS.get(duel.terrain));
        out.put("strength", duel.strength);
        out.put("full", duel.full);
        out.put("lost", duel.lost);
        out.put("fed", duel.fed);
        out.put("ending", duel.ending);
        LivingEntity target = duel.opponent();
        out.put("opponent", target == null ? "gone" : target.getType().toShortString() + (target.isAlive() ? "" : " (dead)"));
        if (target != null) out.put("opponentAt", List.of(target.getX(), target.getY(), target.getZ()));
        out.put("blows", duel.blows);
        out.put("shots", duel.shots);
        out.put("projectiles", duel.projectiles);
        out.put("rays", duel.rays);
        out.put("pushed", duel.pushed);
        out.put("heldIn", duel.heldIn);
        out.put("escapes", duel.escapes);
        out.put("strains", duel.strains);
        out.put("teleports", duel.teleports);
        out.put("interrupts", duel.interrupts);
        out.put("calls", duel.calls);
        out.put("ripplesShowing", duel.rippling.size());
        out.put("shockHits", duel.shockHits);
        if (duel.ground != null) out.put("ground", duel.ground.debug());
        return out;
    }

    public static Map<String, Object> debug(ServerPlayer player) {
        Duel duel = DUELS.get(player.getUUID());
        if (duel == null) {
            Duel joined = duelOf(player);
            // An opponent sees the live duel with its role; the phase is always reported as
            // holding.
            if (joined != null) return Map.of("standing", true, "role", "opponent", "duel", state(joined, "holding"));
            Map<String, Object> last = LAST.get(player.getUUID());
            return last == null ? Map.of("standing", false) : Map.of("standing", false, "last", last);
        }
        int age = duel.task == null ? 0 : duel.task.age();
        // Forming until the chamber has both risen and closed: 20 + 14 = 34 ticks.
        return Map.of("standing", true, "role", "caster", "duel", state(duel, age < CLOSE + RISE ? "forming" : "holding"));
    }
}
