/*
 * Runs a clash system for spells on the server. Each server tick it tracks this mod's projectiles
 * and enchanted arrows, live ArtsShots shots, and travelers that other features report, then finds
 * pairs from opposing sides whose paths touch within that tick. A meeting either hands both sides
 * to ClashStruggles when both can be pinned, or settles at once by comparing power. After an
 * instant settle, the winner may be turned on the loser's side, carrying damage that it delivers
 * on its hit. Hitscan beams come in through beam(), which checks them against struggles, flying
 * bodies and other recent beams. Per-level maps plus the HELD and CARRIERS sets are shared with
 * the entity-tick and incoming-damage handlers.
 */
package dev.arcana.magic.clash;

import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.airslash.AirSlash;
import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.arrows.ArrowLightProjectile;
import dev.arcana.magic.arrows.ArrowSpells;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsProxies;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.arts.whistle.WhistlingArrow;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.AuraAttack;
import dev.arcana.magic.deflectingaura.DeflectableProjectile;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.deflectingaura.SpellRays;
import dev.arcana.magic.explosionshot.ExplosionShotProjectile;
import dev.arcana.magic.firegun.FireGunShot;
import dev.arcana.magic.flameemperor.FlameEmperor;
import dev.arcana.magic.liftground.LiftGround;
import dev.arcana.magic.meteor.MeteorProjectile;
import dev.arcana.magic.mobspells.MobSpellAttacks;
import dev.arcana.magic.mobspells.MobSpellcasting;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.pressure.AnvilSpellProjectile;
import dev.arcana.magic.progression.SpellTypes;
import dev.arcana.magic.saint.SaintCombat;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.ArcanaFireball;
import dev.arcana.magic.server.ArcanaHomingLight;
import dev.arcana.magic.server.ArcanaTornado;
import dev.arcana.magic.server.ArcanaWitherSkull;
import dev.arcana.magic.server.EpOutput;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.magic.watershot.WaterShotProjectile;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Spells that meet in flight clash: projectiles, shots, beams and other
 * travelers from opposing sides either lock into a struggle or resolve at
 * once, and the winner may be turned back on the loser's caster carrying
 * part of the beaten spell's damage.
 */
@EventBusSubscriber(modid = "arcana")
public final class SpellClash {
    /**
     * Label passed to every Guard.run call in this class.
     */
    public static final String FEATURE = "Spell Clash";

    /** Particle style used by this feature's visuals. */
    public static final int STYLE = 960;
    /** The burst when two spells trade; {@code points[4].x} carries the winner's
     * size, {@code .y} the loser's, {@code .z} the mode (shatter, annihilate, contact). */
    public static final int BURST = 0;
    /** The turned trail; its points are the winner's colour, then the loser's. */
    public static final int TURNED = 1;
    /** A running struggle. */
    public static final int STRUGGLE = 2;
    /** Its end. */
    public static final int STRUGGLE_END = 3;

    /**
     * Burst modes. burst writes the chosen one into the z component of the fifth point, so the
     * three values must stay distinct.
     */
    public static final int SHATTER = 0;
    public static final int ANNIHILATE = 1;
    public static final int CONTACT = 2;

    // ---- travelers ----------------------------------------------------------

    /**
     * One thing in motion that can clash.
     */
    public interface Traveler {
        /** Map key for the tracked body. */
        Object key();

        /**
         * Spell id. It can be the empty string when nothing matches, and it drives the rank and
         * colour lookups and the fallback magicule.
         */
        String spell();

        /**
         * When this turns false, step retracts the body and runs finished on it.
         */
        boolean alive();

        Vec3 pos();

        /** Blocks per tick. */
        Vec3 vel();

        /** Collision radius. */
        double radius();

        /**
         * Raw damage of the traveler. It is the beaten damage added to a winner's carry, and it
         * feeds the fallback magicule.
         */
        float damage();

        /** Resolved fresh on each call; null when there is no owner. */
        @Nullable
        Entity owner();

        /** Blast radius, 0 for none. */
        default double blast() {
            return 0.0;
        }

        /** Still moving. */
        default boolean flying() {
            // Any speed above 0.001 blocks per tick counts as moving, because the squared
            // threshold is 1.0E-6.
            return vel().lengthSqr() > 1.0E-6;
        }

        default double speed() {
            return vel().length();
        }

        /** Removes the traveler; {@code at} is where it was beaten. */
        void lose(Vec3 at);

        /** Sends the traveler from {@code at} toward {@code quarry}. */
        void turn(Vec3 at, LivingEntity quarry);

        /** Course correction while a turned traveler hunts its quarry; none by default. */
        default void steer(LivingEntity quarry) {
        }

        /** Whether the traveler has already hit {@code quarry}. */
        default boolean struck(LivingEntity quarry) {
            // The default never reports a hit, so finished and hunt never deliver carried damage
            // for such a traveler.
            return false;
        }

        /**
         * Pins the traveler at {@code at} with {@code motion}. Returns false if it
         * cannot be held, in which case the clash resolves at once.
         */
        default boolean hold(Vec3 at, Vec3 motion) {
            // Because the default refuses, a traveler that does not override hold never enters a
            // struggle, and its meetings always go through instant resolution.
            return false;
        }

        /** Hand it back to flight. */
        default void release() {
        }
    }

    /**
     * A tracked traveler and its clash state.
     */
    static final class Body {
        /**
         * Same object used as the BODIES key and in step's seen set: the entity UUID for
         * projectiles and the shot id for shots.
         */
        final Object key;
        /**
         * Not final, because step swaps in a fresh view each tick for travelers that other
         * features hand over.
         */
        Traveler t;
        final ServerLevel level;
        @Nullable
        ClashLedger.Entry entry;
        /**
         * Looked up once in add from the spell's school and reused by every burst this body draws.
         */
        int colour;
        /** Damage the body carries on to its quarry after winning. */
        float carried;
        @Nullable
        UUID quarry;
        /** Owner at the moment of the turn; a different owner later drops the carry. */
        @Nullable
        UUID turnOwner;
        /**
         * Game time of the latest turn. hunt abandons the chase more than 120 ticks after it.
         */
        long turnedAt;
        /** The carried damage has been dealt. */
        boolean delivered;
        /** Direction of the turn, used for knockback. */
        Vec3 heading = Vec3.ZERO;
        /**
         * Incremented on each turnOn, so it counts how many clashes this body has won by being
         * turned.
         */
        int wins;
        /** Set while this body is part of a struggle. */
        @Nullable
        ClashStruggles.Struggle struggle;
        /** Snapshot refreshed by {@link SpellClash#detect}. */
        Entity owner;
        /**
         * Position, velocity, radius and speed are snapshots written by detect or grip. The
         * pairwise tests read these instead of calling the traveler again.
         */
        Vec3 pos = Vec3.ZERO;
        Vec3 vel = Vec3.ZERO;
        double radius;
        double speed;

        Body(Object key, Traveler t, ServerLevel level) {
            this.key = key;
            this.t = t;
            this.level = level;
        }

        /**
         * Prefers the ledger share. Without a stamp, an unpriced spell with damage 6 gives 2 + 1.5
         * × 6 = 11.
         */
        double magicule() {
            return entry != null ? entry.share() : fallback(t.spell(), t.damage());
        }
    }

    /** A beam drawn this tick, kept briefly so a later beam can meet it. */
    record LiveBeam(LivingEntity caster, Entity owner, String spell, double power, double magicule, float damage,
                    double width, Vec3 from, Vec3 to, long born, int colour,
                    @Nullable Vec3 source) {
    }

    /**
     * Candidate projectiles collected on join, in insertion order. step prunes removed ones and
     * ones that changed level, and re-filters the rest with spellProjectile.
     */
    private static final Map<ServerLevel, Set<Projectile>> PROJECTILES = new HashMap<>();
    /**
     * Per-level map from traveler key to Body. A key is registered once and keeps its Body until
     * it stops being seen or dies.
     */
    private static final Map<ServerLevel, Map<Object, Body>> BODIES = new HashMap<>();
    /**
     * Unchallenged beams per level. step drops them once they are more than 10 ticks old or their
     * caster died or left the level.
     */
    private static final Map<ServerLevel, List<LiveBeam>> BEAMS = new HashMap<>();
    /**
     * Projectile UUID to a turned Body that still carries positive damage. The hurt handler finds
     * the body here from the damage's direct entity.
     */
    private static final Map<UUID, Body> CARRIERS = new HashMap<>();
    /** Projectiles pinned in a struggle; their own ticking is skipped. */
    private static final Set<UUID> HELD = new HashSet<>();

    /** Spell id to rank; empty for spells without one. */
    private static final Map<String, Optional<MagicCatalog.Rank>> RANKS = new HashMap<>();
    /**
     * Spell id to display colour. A null spell is cached under the empty string.
     */
    private static final Map<String, Integer> COLOURS = new HashMap<>();

    /**
     * While true on the current thread, the public beam() returns null immediately. strike sets it
     * around its own ray and hit so nothing checked during the strike is clashed again.
     */
    private static final ThreadLocal<Boolean> QUIET = ThreadLocal.withInitial(() -> false);

    /**
     * Counters reported by debug and zeroed by clear.
     */
    private static int clashes;
    private static int instant;
    private static int beamMeets;
    private static int carriedHits;

    private SpellClash() {
    }

    // ---- collection --------------------------------------------------------

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent e) {
        // Server-side only. Arrows are kept even without enchantment data, because step re-checks
        // spellProjectile on every tick before making a body.
        if (e.getLevel() instanceof ServerLevel level && e.getEntity() instanceof Projectile p && candidate(p)) {
            PROJECTILES.computeIfAbsent(level, k -> new LinkedHashSet<>()).add(p);
        }
    }

    /**
     * Anything this mod fired, and any arrow, is a candidate for tracking.
     */
    static boolean candidate(Projectile p) {
        // Tornado projectiles never take part, even though their class matches the package prefix
        // below.
        if (p instanceof ArcanaTornado) {
            return false;
        }
        // Matches by class name prefix, so any projectile class under this mod's package
        // qualifies.
        return p.getClass().getName().startsWith("dev.arcana.")
                || p instanceof AbstractArrow;
    }

    /**
     * Only this mod's projectiles and arrows carrying arrow enchantments clash.
     */
    static boolean spellProjectile(Projectile p) {
        if (p instanceof ArcanaTornado) {
            return false;
        }
        if (p.getClass().getName().startsWith("dev.arcana.")) {
            return true;
        }
        // A plain arrow qualifies only while its persistent data holds the arrow-enchantment
        // compound.
        return p instanceof AbstractArrow && p.getPersistentData().contains("arcana_arrow_enchantments");
    }

    // ---- the clamp --------------------------------------------------------

    /**
     * Held projectiles skip their own tick and stay where the struggle put them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void heldTick(EntityTickEvent.Pre e) {
        // Cheap exit for the common case of no struggle holding anything.
        if (HELD.isEmpty()) {
            return;
        }
        Entity entity = e.getEntity();
        // Only server-side entities in HELD are clamped.
        if (entity.level().isClientSide || !HELD.contains(entity.getUUID())) {
            return;
        }
        // Steps tickCount back so a pinned projectile's age stays put while its tick is cancelled.
        entity.tickCount--;
        // Setting the previous and old positions to the current one removes any apparent movement
        // between frames while the projectile is pinned.
        entity.xo = entity.getX();
        entity.yo = entity.getY();
        entity.zo = entity.getZ();
        entity.xOld = entity.getX();
        entity.yOld = entity.getY();
        entity.zOld = entity.getZ();
        // Cancelling skips the projectile's own tick, so its motion, collisions and lifetime do
        // not run while it is held.
        e.setCanceled(true);
    }

    // ---- detection ----------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void tick(ServerTickEvent.Pre e) {
        // All levels are stepped inside one guarded call, so a failure stops the rest of this
        // tick's levels.
        Guard.run(FEATURE, () -> {
            for (ServerLevel level : e.getServer().getAllLevels()) {
                step(level);
            }
        });
    }

    private static void step(ServerLevel level) {
        // now is the level's game time. It is shared by expiry, ledger stamps and turn timers in
        // this step.
        long now = level.getGameTime();
        List<LiveBeam> beams = BEAMS.get(level);
        if (beams != null) {
            // A beam older than 10 ticks can no longer be met. Beams whose caster died or changed
            // level are dropped too.
            beams.removeIf(lb -> now - lb.born() > 10
                    || !lb.caster().isAlive() || lb.caster().level() != level);
        }

        // Travelers that other features track themselves, gathered fresh each tick.
        List<Traveler> others = new ArrayList<>();
        // Each of these features pushes its current travelers through the consumer. The list is
        // rebuilt every tick, so a traveler it no longer reports is retracted below.
        SaintCombat.clashTravelers(level, others::add);
        MobSpellAttacks.clashTravelers(level, others::add);
        LiftGround.clashTravelers(level, others::add);
        WhistlingArrow.clashTravelers(level, others::add);
        FlameEmperor.clashTravelers(level, others::add);

        Map<Object, Body> bodies = BODIES.get(level);
        Set<Projectile> projectiles = PROJECTILES.get(level);
        // Skips the level entirely when there is nothing tracked, nothing new and no external
        // traveler.
        if ((bodies == null || bodies.isEmpty())
                && (projectiles == null || projectiles.isEmpty())
                && ArtsShots.count() == 0 && others.isEmpty()) {
            return;
        }
        if (bodies == null) {
            // The map is created lazily, only for levels that have ever had something to track.
            BODIES.put(level, bodies = new HashMap<>());
        }

        // register pass
        HashSet<Object> seen = new HashSet<>();
        if (projectiles != null) {
            // Drops projectiles that were removed or moved to another level before they are
            // iterated.
            projectiles.removeIf(p -> p.isRemoved() || p.level() != level);
            for (Projectile p : projectiles) {
                if (!spellProjectile(p)) {
                    continue;
                }
                // seen.add doubles as a duplicate guard, and containsKey keeps an already tracked
                // projectile from getting a new Body.
                if (seen.add(p.getUUID()) && !bodies.containsKey(p.getUUID())) {
                    add(bodies, p.getUUID(), new EntityTraveler(p), level, now);
                }
            }
        }
        if (ArtsShots.count() > 0) {
            for (ArtsShots.Shot s : ArtsShots.live()) {
                // The shot list covers every level, so only shots of this level are taken.
                if (s.level == level && seen.add(s.id) && !bodies.containsKey(s.id)) {
                    add(bodies, s.id, new ShotTraveler(s), level, now);
                }
            }
        }
        for (Traveler t : others) {
            // External travelers are always marked seen. A known key keeps its Body state and only
            // swaps in the new view.
            seen.add(t.key());
            Body b = bodies.get(t.key());
            if (b == null) {
                add(bodies, t.key(), t, level, now);
            } else {
                b.t = t; // a fresh view of the same body
            }
        }

        // retract bodies that vanished
        Iterator<Body> it = bodies.values().iterator();
        while (it.hasNext()) {
            Body b = it.next();
            // A body survives only if it was reported this tick and its traveler still says alive.
            if (seen.contains(b.key) && b.t.alive()) {
                continue;
            }
            it.remove();
            // finished runs after removal, so a body that vanished on hitting its quarry still
            // delivers its carried damage.
            finished(level, b);
        }
        if (bodies.isEmpty()) {
            return;
        }

        // turned bodies hunt their quarry before new meetings are looked for
        for (Body b : List.copyOf(bodies.values())) {
            if (b.quarry != null && b.struggle == null) {
                hunt(level, b, now);
            }
        }

        // Pairs are searched only after registration, retraction and hunting, so they use this
        // tick's set of bodies.
        detect(level, bodies.values(), now);
    }

    /**
     * Registers a body. When the traveler has an owner, the ledger is stamped with the owner,
     * spell and time, and the fallback magicule is given as the default amount.
     */
    private static void add(Map<Object, Body> bodies, Object key, Traveler t, ServerLevel level, long now) {
        Body b = new Body(key, t, level);
        Entity owner = t.owner();
        if (owner != null) {
            b.entry = ClashLedger.stamp(owner.getUUID(), t.spell(), now,
                    fallback(t.spell(), t.damage()));
        }
        b.colour = colour(t.spell());
        bodies.put(key, b);
    }

    // ---- the meeting -------------------------------------------------------

    private static void detect(ServerLevel level, Collection<Body> all, long now) {
        // Only bodies that are free, moving, owned by an entity with a side, and have sane motion
        // take part this tick.
        ArrayList<Body> live = new ArrayList<>();
        for (Body b : all) {
            if (b.struggle != null || !b.t.flying()) {
                continue;
            }
            Entity owner = b.t.owner();
            if (owner == null || side(owner) == null) {
                continue;
            }
            b.owner = owner;
            b.pos = b.t.pos();
            b.vel = b.t.vel();
            // Radius has a floor of 0.12, so thin projectiles still have a usable contact sphere.
            b.radius = Math.max(0.12, b.t.radius());
            // Rejects NaN or infinite values and any speed above 64 blocks per tick, which would
            // make the swept tests meaningless.
            if (!finite(b.pos) || !finite(b.vel) || b.vel.lengthSqr() > 64 * 64) {
                continue;
            }
            live.add(b);
        }
        if (live.isEmpty()) {
            return;
        }

        // A body reaching a running struggle joins its caster's side of it.
        List<ClashStruggles.Struggle> struggles = ClashStruggles.active(level);
        // The first pass lets a body join a running struggle that it reaches on its caster's side.
        // Bodies that join leave the list before pair matching.
        if (!struggles.isEmpty()) {
            for (Iterator<Body> it = live.iterator(); it.hasNext();) {
                Body b = it.next();
                for (ClashStruggles.Struggle s : struggles) {
                    ClashStruggles.Side side = s.sideOf(b.owner);
                    if (side == null) {
                        continue;
                    }
                    // Both ends of the second segment are the struggle point, so this gives the
                    // fraction along the body's path closest to it.
                    double[] st = ClashBalance.closest(b.pos, b.pos.add(b.vel),
                            s.point, s.point);
                    Vec3 at = b.pos.lerp(b.pos.add(b.vel), st[0]);
                    // The body must pass within the struggle's knot radius plus its own radius,
                    // with no block wall between its position and that point.
                    if (at.distanceTo(s.point) > ClashStruggles.knot(s) + b.radius
                            || blocked(level, b.pos, at)) {
                        continue;
                    }
                    // A body that cannot be gripped stays free. The break still stops it from
                    // trying other struggles this tick.
                    if (grip(b, at)) {
                        ClashStruggles.join(s, side, b);
                        it.remove();
                    }
                    break;
                }
            }
        }

        // Pair matching needs at least two free bodies.
        int n = live.size();
        if (n < 2) {
            return;
        }
        List<Meet> meets = null;
        // Checks every unordered pair once. The box test near and the same-side test are cheap
        // filters before the exact contact time.
        for (int i = 0; i < n; i++) {
            Body a = live.get(i);
            for (int j = i + 1; j < n; j++) {
                Body c = live.get(j);
                if (!near(a, c) || sameSide(a.owner, c.owner)) {
                    continue;
                }
                // Contact time, as a fraction of this tick's motion, when the two spheres first
                // touch. It is negative when they do not touch this tick.
                double t = ClashBalance.contact(a.pos, a.vel, a.radius,
                        c.pos, c.vel, c.radius);
                if (t < 0) {
                    continue;
                }
                if (meets == null) {
                    meets = new ArrayList<>();
                }
                meets.add(new Meet(t, a, c));
            }
        }
        if (meets == null) {
            return;
        }
        // Earliest contacts are settled first, so a body that takes part in several meetings is
        // decided by the one it reaches first.
        meets.sort(Comparator.comparingDouble(Meet::t));

        HashSet<Body> settled = new HashSet<>();
        for (Meet m : meets) {
            // Skips pairs with a member already settled or removed by an earlier meeting. The
            // stricter enemies test runs only here, after sorting.
            if (settled.contains(m.a()) || settled.contains(m.b())
                    || !m.a().t.alive() || !m.b().t.alive()
                    || !enemies(m.a().owner, m.b().owner)) {
                continue;
            }
            // Each body's centre at the moment of contact, found by scaling its velocity by the
            // contact fraction.
            Vec3 ca = m.a().pos.add(m.a().vel.scale(m.t()));
            Vec3 cb = m.b().pos.add(m.b().vel.scale(m.t()));
            // A meeting behind a wall for either side, from its current position to its contact
            // point, is ignored.
            if (blocked(level, m.a().pos, ca) || blocked(level, m.b().pos, cb)) {
                continue;
            }
            // Both bodies are marked settled only when Guard.run reports that meet finished. A
            // failed meet leaves them free for other pairs.
            if (Guard.run(FEATURE, () -> meet(level, m.a(), m.b(), ca, cb, now))) {
                settled.add(m.a());
                settled.add(m.b());
            }
        }
    }

    /**
     * Broad-phase test. The boxes around each swept segment, widened by the combined radius, must
     * overlap on all three axes. For example, radii 0.5 and 0.5 allow a gap of up to 1 block.
     */
    private static boolean near(Body a, Body c) {
        double r = a.radius + c.radius;
        Vec3 a1 = a.pos, a2 = a.pos.add(a.vel);
        Vec3 c1 = c.pos, c2 = c.pos.add(c.vel);
        return Math.min(a1.x, a2.x) - r <= Math.max(c1.x, c2.x)
                && Math.max(a1.x, a2.x) + r >= Math.min(c1.x, c2.x)
                && Math.min(a1.y, a2.y) - r <= Math.max(c1.y, c2.y)
                && Math.max(a1.y, a2.y) + r >= Math.min(c1.y, c2.y)
                && Math.min(a1.z, a2.z) - r <= Math.max(c1.z, c2.z)
                && Math.max(a1.z, a2.z) + r >= Math.min(c1.z, c2.z);
    }

    private static void meet(ServerLevel level, Body a, Body b, Vec3 ca, Vec3 cb, long now) {
        // The meeting point lies on the line between the contact centres, weighted by radius. With
        // radii 0.5 and 1.5 it sits a quarter of the way from a toward b, on a's surface.
        Vec3 at = ca.add(cb.subtract(ca).scale(a.radius / Math.max(1.0E-6, a.radius + b.radius)));

        // Anti-magic swallowing is tried in both directions before any struggle or instant settle.
        if (swallow(level, a, b, at) || swallow(level, b, a, at)) {
            return;
        }

        // Bodies that can both be held start a struggle; otherwise it resolves at once.
        if (!grip(a, ca)) {
            instant(level, a, b, ca, cb, now);
            return;
        }
        // If a was pinned but b cannot be held, a is released back to its stored flight before the
        // instant settle.
        if (!grip(b, cb)) {
            letGo(a);
            instant(level, a, b, ca, cb, now);
            return;
        }
        // Both are pinned at their contact points, and the struggle is centred on the weighted
        // meeting point.
        ClashStruggles.begin(level, ClashStruggles.of(a), ClashStruggles.of(b), at);
        clashes++;
    }

    /**
     * An anti-magic bearer's spell swallows a non-anti-magic one it matches in
     * power, size and output.
     */
    private static boolean swallow(ServerLevel level, Body anti, Body other, Vec3 at) {
        // Only a player who bears anti-magic swallows, and never a spell whose owner also bears
        // it.
        if (!(anti.owner instanceof ServerPlayer p) || !AntiMagic.antiMage(p) || AntiMagic.antiMage(other.owner)) {
            return false;
        }
        // Power, size and output must each be at least equal. Losing on any one of them leaves the
        // meeting to the normal rules.
        double pa = power(anti);
        double po = power(other);
        double sa = ClashBalance.size(Math.max(0.12, anti.t.radius()), anti.t.blast(),
                ClashBalance.rankWeight(rank(anti.t.spell())));
        double so = ClashBalance.size(Math.max(0.12, other.t.radius()), other.t.blast(),
                ClashBalance.rankWeight(rank(other.t.spell())));
        double ea = EpOutput.of(p);
        // Output is 0 when the other owner is not a living entity.
        double eo = other.owner instanceof LivingEntity l ? EpOutput.of(l) : 0;
        if (pa < po || sa < so || ea < eo) {
            return false;
        }
        // The prey vanishes at the meeting point, and its magicule goes to AntiMagic.
        other.t.lose(at);
        AntiMagic.swallowed(p, other.magicule(), at, other.t.spell());
        clashes++;
        trace(level, "clash_swallowed", anti, other, pa, po, at, null);
        return true;
    }

    // ---- shared rules -------------------------------------------------------

    /**
     * Whether an anti-magic bearer's spell outweighs {@code prey} in power, size
     * and output. Has no side effects.
     */
    public static boolean outweighs(ServerPlayer anti, String spell, double magicule, double radius,
                                    double blast, Object prey) {
        // The prey is wrapped in the same traveler view that tracking would use. Any other type
        // cannot be outweighed.
        Traveler t = prey instanceof ArtsShots.Shot s ? new ShotTraveler(s)
                : prey instanceof Projectile p ? new EntityTraveler(p) : null;
        if (t == null) {
            return false;
        }
        Entity owner = t.owner();
        if (AntiMagic.antiMage(owner)) {
            return false;
        }
        // A tracked prey uses its stamped magicule. An untracked one uses the fallback price or
        // damage estimate.
        Map<Object, Body> bodies = BODIES.get(anti.serverLevel());
        Body tracked = bodies == null ? null : bodies.get(t.key());
        double theirs = tracked != null ? tracked.magicule() : fallback(t.spell(), t.damage());

        // These are the same three comparisons as swallow, but the anti-magic side's magicule,
        // radius and blast are supplied by the caller.
        double wa = ClashBalance.rankWeight(rank(spell));
        double wo = ClashBalance.rankWeight(rank(t.spell()));
        double ra = Math.max(0.12, radius), ro = Math.max(0.12, t.radius());
        double ea = EpOutput.of(anti);
        double eo = owner instanceof LivingEntity l ? EpOutput.of(l) : 0;

        return ClashBalance.power(magicule, ra, blast, wa) >= ClashBalance.power(theirs, ro, t.blast(), wo)
                && ClashBalance.size(ra, blast, wa) >= ClashBalance.size(ro, t.blast(), wo)
                && ea >= eo;
    }

    /**
     * Pins a body at {@code at} for a struggle; false if it has no owner or
     * cannot be held.
     */
    static boolean grip(Body b, Vec3 at) {
        // Refreshes radius and speed, with floors of 0.12 and 0.05, and fills in the owner if
        // detect had not.
        b.radius = Math.max(0.12, b.t.radius());
        b.speed = Math.max(0.05, b.t.speed());
        if (b.owner == null) {
            b.owner = b.t.owner();
        }
        // A body with no owner is never held. For entity travelers, HELD membership lets heldTick
        // freeze them.
        if (b.owner != null && b.t.hold(at, Vec3.ZERO)) {
            if (b.t instanceof EntityTraveler et) {
                HELD.add(et.p.getUUID());
            }
            // A pinned body stops hunting any earlier quarry.
            b.quarry = null;
            return true;
        }
        return false;
    }

    /** Hands a held body back to its flight. */
    static void letGo(Body b) {
        // Clears the struggle link and HELD membership before release restores the stored flight.
        b.struggle = null;
        if (b.t instanceof EntityTraveler et) {
            HELD.remove(et.p.getUUID());
        }
        b.t.release();
    }

    /** Loses a meeting outright and vanishes where it stands. */
    static void beaten(Body b) {
        // Carry and quarry are cleared before lose, so a later finished call finds nothing to
        // deliver.
        b.struggle = null;
        if (b.t instanceof EntityTraveler et) {
            HELD.remove(et.p.getUUID());
            CARRIERS.remove(et.p.getUUID());
        }
        b.carried = 0;
        b.quarry = null;
        b.t.lose(b.t.pos());
    }

    /** Points a body at {@code quarry} from where it is now, carrying {@code carried} damage. */
    static void turnOn(Body b, LivingEntity quarry, float carried, long now) {
        // Clears the struggle link and HELD membership, so the turned body flies on its next tick.
        b.struggle = null;
        if (b.t instanceof EntityTraveler et) {
            HELD.remove(et.p.getUUID());
        }
        Vec3 at = b.t.pos();
        Entity flier = b.t.owner();
        b.carried = carried;
        b.quarry = quarry.getUUID();
        // The owner at the moment of the turn. hunt and hurt drop the carry if the traveler later
        // reports a different owner.
        b.turnOwner = flier == null ? null : flier.getUUID();
        b.turnedAt = now;
        b.delivered = false;
        b.wins++;
        b.t.turn(at, quarry);
        // The heading runs from the turn point to the quarry's centre, and the carried hit's
        // knockback uses it.
        b.heading = heading(quarry.getBoundingBox().getCenter().subtract(at));
        // Only entity travelers with a positive carry are registered for the hurt handler, which
        // finds them by the damage's direct entity.
        if (b.t instanceof EntityTraveler carrier && carried > 0) {
            CARRIERS.put(carrier.p.getUUID(), b);
        }
    }

    // ---- instant resolution --------------------------------------------------

    private static void instant(ServerLevel level, Body a, Body b, Vec3 ca, Vec3 cb, long now) {
        // Same radius-weighted meeting point as meet.
        Vec3 at = ca.add(cb.subtract(ca).scale(a.radius / Math.max(1.0E-6, a.radius + b.radius)));
        double pa = power(a), pb = power(b);
        // Seed for the burst visuals, mixed from both keys and the game time.
        long seed = a.key.hashCode() * 31L ^ b.key.hashCode() ^ now;
        // An even clash removes both bodies and nothing is turned.
        if (ClashBalance.tie(pa, pb)) {
            // Headings are taken before beaten runs, because lose may discard the entity.
            Vec3 ha = heading(a.vel), hb = heading(b.vel);
            beaten(a);
            beaten(b);
            annihilation(level, at, a.colour, b.colour, ha, hb, a.radius, b.radius, (int) seed);
            instant++;
            trace(level, "clash_even", a, b, pa, pb, at, null);
            return;
        }
        // The body with more power wins. Ties were handled above.
        Body w = pa > pb ? a : b, l = w == a ? b : a;
        Vec3 loserHeading = heading(l.vel); // kept before it is lost
        Vec3 before = heading(w.vel);
        // The loser's own damage plus whatever it was carrying. A loser with damage 8 that carried
        // 4 adds 12 to the winner's carry.
        float beaten = Math.max(0, l.t.damage()) + l.carried;
        beaten(l);
        Vec3 after = before;
        // The turn targets the loser owner's side body. It happens only if that body is alive, in
        // this level and within 128 blocks of the winner's contact point.
        LivingEntity quarry = side(l.owner);
        Vec3 cw = w == a ? ca : cb;
        if (quarry != null && quarry.isAlive() && quarry.level() == level
                && quarry.distanceToSqr(cw) <= 128 * 128) {
            turnOn(w, quarry, ClashBalance.carry(w.carried, w.t.damage(), beaten), now);
            // The burst shows the winner's new heading when it was turned, and its old one
            // otherwise.
            after = w.heading;
        }
        shatter(level, at, w.colour, l.colour, loserHeading, after,
                w.radius, l.radius, (int) seed);
        instant++;
        // Traced after the turn, so the log records the winner's new carry and its quarry.
        trace(level, "clash_instant", w, l, power(w), power(l), at, quarry);
    }

    // ---- settlement ----------------------------------------------------------

    private static void hunt(ServerLevel level, Body b, long now) {
        // The quarry is looked up again by UUID each tick. A missing or non-living entity ends the
        // chase.
        LivingEntity quarry = b.quarry == null ? null
                : level.getEntity(b.quarry) instanceof LivingEntity l ? l : null;
        // A body whose owner changed since the turn no longer carries the counter.
        Entity flier = b.t.owner();
        // The carry is void when the traveler now has no owner or a different one than at the
        // turn.
        boolean taken = flier == null || !flier.getUUID().equals(b.turnOwner);
        // The chase ends once the carry was delivered, the owner changed, the quarry is gone or
        // dead, or 120 ticks have passed since the turn.
        if (b.delivered || taken || quarry == null || !quarry.isAlive() || now - b.turnedAt > 120) {
            b.quarry = null;
            b.carried = 0;
            if (b.t instanceof EntityTraveler et) {
                CARRIERS.remove(et.p.getUUID());
            }
            return;
        }
        // A recorded hit on the quarry delivers the carry. Otherwise the traveler corrects its
        // course.
        if (b.t.struck(quarry)) {
            deliver(level, b, quarry);
            return;
        }
        b.t.steer(quarry);
    }

    /**
     * A body that vanished after hitting its live quarry still delivers its
     * carried damage.
     */
    private static void finished(ServerLevel level, Body b) {
        // A retracted entity traveler must leave both sets, or heldTick and hurt would keep acting
        // on its UUID.
        if (b.t instanceof EntityTraveler et) {
            CARRIERS.remove(et.p.getUUID());
            HELD.remove(et.p.getUUID());
        }
        // Nothing is owed when no turn is pending, the carry was already paid or nothing is
        // carried.
        if (b.quarry == null || b.delivered || b.carried <= 0) {
            return;
        }
        LivingEntity quarry = level.getEntity(b.quarry) instanceof LivingEntity l ? l : null;
        // Pays only when the traveler itself reports a hit on the still-living quarry.
        if (quarry != null && quarry.isAlive() && b.t.struck(quarry)) {
            deliver(level, b, quarry);
        }
    }

    /**
     * Pays the carry as a separate hit. The delivered flag is set first, so the hurt handler and
     * later calls cannot pay it twice.
     */
    private static void deliver(ServerLevel level, Body b, LivingEntity quarry) {
        if (b.delivered) {
            return;
        }
        b.delivered = true;
        if (b.t instanceof EntityTraveler et) {
            CARRIERS.remove(et.p.getUUID());
        }
        float amount = b.carried;
        b.carried = 0;
        if (amount <= 0) {
            return;
        }
        // Resetting invulnerableTime lets this hit land even right after the projectile's own hit,
        // which would otherwise fall inside the victim's hurt cooldown.
        quarry.invulnerableTime = 0;
        quarry.hurt(source(level, b.t.owner()), amount);
        knock(quarry, b.heading, amount, b.key.hashCode());
        carriedHits++;
        record(level, "clash_carried", Map.of("victim", quarry.getUUID().toString(), "amount", amount));
    }

    /** Adds a turned projectile's carried damage to its own hit on the quarry. */
    @SubscribeEvent
    public static void hurt(LivingIncomingDamageEvent e) {
        // The check is cheap when nothing is carrying. Client-side events are ignored.
        if (CARRIERS.isEmpty() || e.getEntity().level().isClientSide) {
            return;
        }
        Entity direct = e.getSource().getDirectEntity();
        if (direct == null) {
            return;
        }
        // Only a hit whose direct entity is a registered carrier on its own quarry qualifies.
        Body b = CARRIERS.get(direct.getUUID());
        if (b == null || b.delivered || b.carried <= 0
                || !e.getEntity().getUUID().equals(b.quarry)) {
            return;
        }
        Entity flier = b.t.owner();
        // A carrier taken over by another owner since the turn does not add its carry.
        if (flier == null || !flier.getUUID().equals(b.turnOwner)) {
            return;
        }
        Guard.run(FEATURE, () -> {
            b.delivered = true;
            CARRIERS.remove(direct.getUUID());
            float amount = b.carried;
            b.carried = 0;
            // Here the carry is added to the projectile's own incoming hit instead of dealt as a
            // separate hurt call. The riding flag in the record marks this path.
            e.setAmount(e.getAmount() + amount);
            knock(e.getEntity(), b.heading, amount, b.key.hashCode());
            carriedHits++;
            record(b.level, "clash_carried",
                    Map.of("victim", e.getEntity().getUUID().toString(), "amount", amount,
                            "riding", true));
        });
    }

    /** Knockback along {@code heading}, scaled by the victim's knockback resistance. */
    static void knock(LivingEntity victim, Vec3 heading, double damage, long seed) {
        // With no heading, the push goes opposite to where the victim is looking.
        Vec3 push = ClashBalance.knock(heading.lengthSqr() < 1.0E-8
                ? victim.getLookAngle().scale(-1) : heading, damage, seed);
        double resist = victim.getAttributes().hasAttribute(Attributes.KNOCKBACK_RESISTANCE)
                ? victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) : 0;
        // Resistance 0.6 leaves 40% of the push. Resistance of 1 or more, or a missing attribute
        // treated as 0, gives none or the full push.
        push = push.scale(Math.clamp(1 - resist, 0, 1));
        // Pushes too small to matter are skipped entirely.
        if (push.lengthSqr() < 1.0E-6) {
            return;
        }
        victim.push(push.x, push.y, push.z);
        // Marks the victim so the changed velocity is sent to clients.
        victim.hurtMarked = true;
    }

    static DamageSource source(ServerLevel level, @Nullable Entity owner) {
        // Players go through this mod's own magic source. An ownerless hit is plain magic, and any
        // other owner is indirect magic with the owner as both entities.
        if (owner instanceof ServerPlayer p) {
            return ArtsDamage.magic(p);
        }
        return owner == null ? level.damageSources().magic()
                : level.damageSources().indirectMagic(owner, owner);
    }

    /**
     * Checks a hitscan beam against struggles, flying bodies and other beams —
     * returns where it stopped, null if it ran its whole line unchallenged.
     *
     * <p>{@code spell} null reads the spell from the caster's latest ledger entry.
     */
    @Nullable
    public static Vec3 beam(@Nullable LivingEntity caster, @Nullable String spell,
                            Vec3 from, Vec3 to, double width, float damage) {
        // Returns null without checking when there is no caster, during a strike, on the client,
        // or when an endpoint is not finite.
        if (caster == null || QUIET.get() || !(caster.level() instanceof ServerLevel level)
                || !finite(from) || !finite(to)) {
            return null;
        }
        Vec3[] stop = {null};
        // Width has a floor of 0.1 and damage of 0. The one-slot array carries the result out of
        // the guarded lambda.
        Guard.run(FEATURE, () -> stop[0] = beam(level, caster, spell, from, to,
                Math.max(0.1, width), Math.max(0, damage)));
        return stop[0];
    }

    private static Vec3 beam(ServerLevel level, LivingEntity caster, @Nullable String spell,
                             Vec3 from, Vec3 to, double width, float damage) {
        // A beam shorter than a thousandth of a block, or one whose caster has no side, is never
        // checked.
        double length = from.distanceTo(to);
        if (length < 1.0E-3) {
            return null;
        }
        LivingEntity body = side(caster);
        if (body == null) {
            return null;
        }
        long now = level.getGameTime();
        // The caster's latest ledger entry supplies the spell and magicule when available.
        ClashLedger.Entry latest = ClashLedger.latest(caster.getUUID(), now);
        String id;
        double magicule;
        // With no spell given, the latest entry's spell and amount are used. With no entry either,
        // the id is empty and the magicule is the damage estimate.
        if (spell == null) {
            id = latest == null ? "" : latest.spell;
            magicule = latest == null ? fallback("", damage) : latest.amount;
        } else {
            id = spell;
            // A named spell uses the ledger amount only when the latest entry is for the same
            // spell.
            magicule = latest != null && latest.spell.equals(id)
                    ? latest.amount : fallback(id, damage);
        }
        // A beam counts as a body whose radius is half its width and which has no blast.
        double power = ClashBalance.power(magicule, width * 0.5, 0, ClashBalance.rankWeight(rank(id)));
        int colour = colour(id);
        // A beam starting away from the caster's eyes keeps its own source point.
        boolean held = from.distanceTo(caster.getEyePosition()) <= 4.5;
        Vec3 source = held ? null : from;

        // best is the distance along the beam to the nearest challenger so far. It starts at the
        // full length.
        double best = length;
        ClashStruggles.Struggle joins = null;
        // A running struggle on the caster's side along the line.
        for (ClashStruggles.Struggle s : ClashStruggles.active(level)) {
            // Only struggles where the caster already has a side can be joined. The beam must pass
            // within the knot radius plus half its width.
            if (s.sideOf(caster) == null) {
                continue;
            }
            double[] st = ClashBalance.closest(from, to, s.point, s.point);
            Vec3 on = from.lerp(to, st[0]);
            if (on.distanceTo(s.point) > ClashStruggles.knot(s) + width * 0.5) {
                continue;
            }
            double along = st[0] * length;
            if (along < best) {
                best = along;
                joins = s;
            }
        }
        Body shot = null;
        Vec3 crossing = null;
        Map<Object, Body> bodies = BODIES.get(level);
        if (bodies != null) {
            for (Body b : bodies.values()) {
                // Candidate bodies must be free, alive and moving, with an owner that has a side
                // and is not on the caster's side.
                if (b.struggle != null || !b.t.alive() || !b.t.flying()) {
                    continue;
                }
                Entity owner = b.t.owner();
                if (owner == null || side(owner) == null || sameSide(owner, caster)) {
                    continue;
                }
                Vec3 p = b.t.pos(), v = b.t.vel();
                // Closest points between the beam and the body's path this tick. They may be up to
                // the body radius plus half the width plus 0.25 apart.
                double[] st = ClashBalance.closest(from, to, p, p.add(v));
                Vec3 onBeam = from.lerp(to, st[0]);
                Vec3 onShot = p.lerp(p.add(v), st[1]);
                if (onBeam.distanceTo(onShot) > Math.max(0.12, b.t.radius()) + width * 0.5 + 0.25) {
                    continue;
                }
                double along = st[0] * length;
                // Only a strictly nearer enemy body takes over. At equal distance an earlier
                // struggle wins, and a body it replaces cancels a planned join.
                if (!(along >= best) && enemies(caster, owner)) {
                    best = along;
                    shot = b;
                    crossing = onShot;
                    joins = null;
                    b.owner = owner;
                }
            }
        }

        // Another beam drawn this tick that crosses this one.
        LiveBeam met = null;
        Vec3 meeting = null;
        List<LiveBeam> live = BEAMS.get(level);
        if (live != null) {
            for (LiveBeam lb : live) {
                // Skips the caster's own beams, beams from its side and beams whose caster has
                // died.
                if (lb.caster() == body || sameSide(lb.owner(), caster) || !lb.caster().isAlive()) {
                    continue;
                }
                double[] at = ClashBalance.meeting(from, to, lb.from(), lb.to());
                Vec3 mine = from.lerp(to, at[0]);
                Vec3 theirs = lb.from().lerp(lb.to(), at[1]);
                // Crossing tolerance is half of each width plus 0.6. The meeting point is halfway
                // between the two closest points.
                if (mine.distanceTo(theirs) > (width + lb.width()) * 0.5 + 0.6) {
                    continue;
                }
                double along = at[0] * length;
                // As with bodies, only a strictly nearer enemy beam wins. It clears any chosen
                // body or struggle, so at equal distance the earlier checks keep priority.
                if (!(along >= best) && enemies(caster, lb.owner())) {
                    best = along;
                    met = lb;
                    meeting = mine.lerp(theirs, 0.5);
                    shot = null;
                    joins = null;
                }
            }
        }

        // Joining adds the beam's power to the caster's side, and the beam stops at the struggle
        // point.
        if (joins != null) {
            ClashStruggles.Side side = joins.sideOf(caster);
            ClashStruggles.joinBeam(joins, side, power, magicule, damage, width, source);
            beamMeets++;
            return joins.point;
        }
        if (met != null) {
            // The stored beam becomes side a and the new beam side b. It is removed so no third
            // beam can meet it again.
            ClashStruggles.begin(level,
                    ClashStruggles.ofBeam(met.caster(), met.owner(), met.spell(),
                            met.colour(), met.power(), met.magicule(), met.damage(),
                            met.width(), met.source()),
                    ClashStruggles.ofBeam(body, caster, id, colour, power, magicule, damage,
                            width, source),
                    meeting);
            live.remove(met);
            beamMeets++;
            return meeting;
        }
        if (shot != null) {
            Vec3 hitAt = crossing;
            // If the body can be pinned at the crossing, the beam and the body struggle there.
            // Otherwise the meeting settles at once.
            if (grip(shot, hitAt)) {
                ClashStruggles.begin(level,
                        ClashStruggles.ofBeam(body, caster, id, colour, power, magicule, damage,
                                width, source),
                        ClashStruggles.of(shot), hitAt);
            } else {
                instantBeam(level, caster, id, colour, power, damage, width, from, to,
                        shot, hitAt, now);
            }
            beamMeets++;
            return hitAt;
        }
        // Unchallenged: remembered briefly so a crossing beam can meet it.
        BEAMS.computeIfAbsent(level, k -> new ArrayList<>()).add(new LiveBeam(body, caster, id,
                power, magicule, damage, width, from, to, now, colour, source));
        return null;
    }

    /** A beam that met a shot it could not hold, settled at once. */
    private static void instantBeam(ServerLevel level, LivingEntity caster, String id, int colour,
                                    double power, float damage, double width, Vec3 from, Vec3 to,
                                    Body shot, Vec3 at, long now) {
        // The beam has no body, so only the shot can be beaten or turned.
        double other = power(shot);
        Vec3 beamHeading = heading(to.subtract(from));
        Vec3 shotHeading = heading(shot.t.vel());
        long seed = shot.key.hashCode() ^ caster.getUUID().hashCode() ^ now;
        // On a tie only the shot is removed. The beam itself just stops at the crossing.
        if (ClashBalance.tie(power, other)) {
            beaten(shot);
            annihilation(level, at, colour, shot.colour, shotHeading, beamHeading,
                    width * 0.5, shot.radius, (int) seed);
        } else if (power > other) {
            // Beam wins: its carry is its own damage plus the shot's damage and carry. For beam 5
            // against shot damage 6 carrying 2, carry receives 0, 5 and 8.
            float carried = ClashBalance.carry(0, damage, Math.max(0, shot.t.damage()) + shot.carried);
            // The shot owner's side is read before beaten discards the shot.
            LivingEntity quarry = side(shot.t.owner());
            beaten(shot);
            shatter(level, at, colour, shot.colour, shotHeading,
                    quarry == null ? beamHeading : heading(quarry.getBoundingBox().getCenter().subtract(at)),
                    width * 0.5, shot.radius, (int) seed);
            if (quarry != null && quarry.isAlive()
                    && quarry.level() == level && quarry.distanceToSqr(at) <= 128 * 128) {
                // The winning beam continues from the crossing to the shot owner, with the same
                // 128-block and same-level limits that instant uses.
                strike(level, caster, at, quarry, width, damage + carried, colour, shot.colour, seed);
            }
        } else {
            // Shot wins: it is turned on the beam caster's side, carrying the beam's damage. No
            // range check is made here.
            LivingEntity quarry = side(caster);
            shatter(level, at, shot.colour, colour, beamHeading,
                    quarry == null ? shotHeading : heading(quarry.getBoundingBox().getCenter().subtract(at)),
                    shot.radius, width * 0.5, (int) seed);
            if (quarry != null && quarry.isAlive()) {
                turnOn(shot, quarry, ClashBalance.carry(shot.carried, shot.t.damage(), damage), now);
            }
        }
        instant++;
        record(level, "beam_instant", Map.of("caster", caster.getUUID().toString(),
                "beam", power, "shot", other));
    }

    /**
     * A winning beam continues from {@code from} to strike {@code quarry}. Players
     * fire through {@link SpellRays}; otherwise walls, absorbing and deflecting
     * auras and shields are checked here before the hit lands.
     */
    static void strike(ServerLevel level, LivingEntity caster, Vec3 from, LivingEntity quarry,
                       double width, float damage, int colour, int loser, long seed) {
        // Aims at the quarry's centre, and uses the caster's look when the start already sits on
        // that centre.
        Vec3 aim = quarry.getBoundingBox().getCenter();
        Vec3 direction = heading(aim.subtract(from));
        if (direction.lengthSqr() < 1.0E-8) {
            direction = heading(caster.getLookAngle());
        }
        // The ray ends 1.5 blocks past the centre so it crosses the whole target.
        Vec3 end = aim.add(direction.scale(1.5));
        // A start within 0.1 blocks of the aim is pulled back half a block along the direction, so
        // the ray has length.
        Vec3 from0 = from.distanceToSqr(aim) < 0.01 ? aim.subtract(direction.scale(0.5)) : from;
        Vec3 way = direction;
        QUIET.set(true);
        try {
            // Players fire through SpellRays, whose callbacks draw each segment and hurt each
            // target it reports.
            if (caster instanceof ServerPlayer p) {
                SpellRays.fire(p, from0, end, Math.max(0.2, width * 0.5), damage,
                        seg -> turned(level, seg.from(), seg.to(), colour, loser, width, seed),
                        impact -> {
                            LivingEntity target = impact.contact().target();
                            if (target == null) {
                                return;
                            }
                            target.invulnerableTime = 0;
                            target.hurt(source(level, impact.owner()), damage);
                            knock(target, way, damage, seed);
                        });
                return;
            }

            // For others, a solid block between the start and the quarry ends the strike at the
            // wall with no damage.
            BlockHitResult wall = level.clip(new ClipContext(from0, aim,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            if (wall.getType() == HitResult.Type.BLOCK) {
                turned(level, from0, wall.getLocation(), colour, loser, width, seed);
                return;
            }
            // The contact point is where the ray enters the quarry's box widened by 0.2. If the
            // ray misses, the centre is used.
            Vec3 contact = quarry.getBoundingBox().inflate(0.2)
                    .clip(from0, end).orElse(aim);
            if (quarry instanceof ServerPlayer defender) {
                // A defending player's absorbing aura takes the whole hit.
                if (AbsorbingAura.absorbRay(defender, caster, direction, contact, damage,
                        AuraAttack.beam(null))) {
                    turned(level, from0, contact, colour, loser, width, seed);
                    return;
                }
                // A deflecting aura sends the beam back out of the contact point along the
                // returned direction, re-fired from the defender for 24 blocks with the same
                // damage.
                Vec3 outgoing = DeflectingAura.deflectRay(defender, caster, direction, contact,
                        damage, AuraAttack.beam(null));
                if (outgoing != null) {
                    turned(level, from0, contact, colour, loser, width, seed);
                    Vec3 start = contact.add(outgoing.scale(0.08));
                    SpellRays.fire(defender, start, start.add(outgoing.scale(24)),
                            Math.max(0.2, width * 0.5), damage,
                            seg -> turned(level, seg.from(), seg.to(), colour, loser, width, seed),
                            impact -> {
                                LivingEntity target = impact.contact().target();
                                if (target == null) {
                                    return;
                                }
                                target.invulnerableTime = 0;
                                target.hurt(source(level, impact.owner()), damage);
                                knock(target, outgoing, damage, seed);
                            });
                    return;
                }
            }
            turned(level, from0, contact, colour, loser, width, seed);

            // A sheltering shield stops the hit.
            if (ProtectionShields.shelters(quarry, from0, caster)) {
                return;
            }
            // As in deliver, the hurt cooldown is cleared so this hit always lands.
            quarry.invulnerableTime = 0;
            quarry.hurt(source(level, caster), damage);
            knock(quarry, direction, damage, seed);
        } finally {
            // The flag is removed in finally, so an exception inside a strike cannot leave beam
            // checks switched off on this thread.
            QUIET.remove();
        }
    }

    // ---- sides ---------------------------------------------------------------------

    static boolean enemies(@Nullable Entity a, @Nullable Entity b) {
        // Order matters. Same side never counts as enemies, and when a player is involved
        // SaintTargets alone decides, either way round.
        if (a == null || b == null || sameSide(a, b)) {
            return false;
        }
        LivingEntity la = side(a), lb = side(b);
        if (la == null || lb == null) {
            return false;
        }
        if (a instanceof ServerPlayer pa && SaintTargets.enemy(pa, lb)) {
            return true;
        }
        if (b instanceof ServerPlayer pb && SaintTargets.enemy(pb, la)) {
            return true;
        }
        // A player not flagged by SaintTargets against the other side is never an enemy here. Only
        // non-player pairs go on to mob and party rules.
        if (a instanceof ServerPlayer || b instanceof ServerPlayer) {
            return false;
        }
        // Mobs friendly in either direction are not enemies.
        if (MobSpellcasting.friendly(la, lb) || MobSpellcasting.friendly(lb, la)) {
            return false;
        }
        MinecraftServer server = la.getServer();
        if (server == null) {
            return false;
        }
        // A party member's enemies are its online keeper's.
        UUID ka = PartyService.ownerId(la);
        UUID kb = PartyService.ownerId(lb);
        ServerPlayer keeperA = ka == null ? null : server.getPlayerList().getPlayer(ka);
        ServerPlayer keeperB = kb == null ? null : server.getPlayerList().getPlayer(kb);
        // When both belong to online party keepers, the keepers' relation decides, and the same
        // keeper means allies.
        if (keeperA != null && keeperB != null) {
            return keeperA != keeperB && SaintTargets.enemy(keeperA, keeperB);
        }
        // If only one has an online keeper, that keeper's view of the other decides.
        if (keeperA != null) {
            return SaintTargets.enemy(keeperA, lb);
        }
        if (keeperB != null) {
            return SaintTargets.enemy(keeperB, la);
        }
        // Two unaffiliated mobs are enemies only when one is currently targeting the other. Two
        // hostile mobs that ignore each other do not clash.
        return (la instanceof Mob ma && ma.getTarget() == lb)
                || (lb instanceof Mob mb && mb.getTarget() == la);
    }

    static boolean sameSide(Entity a, Entity b) {
        // The same instance or UUID is always one side. Otherwise both must resolve to the same
        // side body.
        if (a == b || a.getUUID().equals(b.getUUID())) {
            return true;
        }
        LivingEntity la = side(a), lb = side(b);
        return la != null && la == lb;
    }

    @Nullable
    static LivingEntity side(@Nullable Entity caster) {
        if (caster == null) {
            return null;
        }
        // A proxy body stands in for its controller. Otherwise a living entity is its own side,
        // and anything else has none.
        LivingEntity boss = ArtsProxies.body(caster);
        return boss != null ? boss : caster instanceof LivingEntity l ? l : null;
    }

    /** The caster as a real online player without a proxy body, else null. */
    @Nullable
    static ServerPlayer payer(@Nullable Entity caster) {
        // Requires no proxy body and that the player list's current instance for this UUID is this
        // exact object.
        return caster instanceof ServerPlayer p
                && ArtsProxies.body(p) == null
                && p.server.getPlayerList().getPlayer(p.getUUID()) == p ? p : null;
    }

    /**
     * Power combines magicule, radius with its 0.12 floor, blast, and the rank weight.
     */
    static double power(Body b) {
        return ClashBalance.power(b.magicule(), Math.max(0.12, b.t.radius()),
                b.t.blast(), ClashBalance.rankWeight(rank(b.t.spell())));
    }

    /** The magicule of an unstamped cast: the spell's listed price when it has one,
     * else an estimate from its damage. */
    static double fallback(String spell, float damage) {
        // A listed price above zero wins. Otherwise, for example, damage 4 gives 2 + 1.5 × 4 = 8,
        // and negative damage counts as 0.
        double price = ClashLedger.price(spell);
        return price > 0 ? price : 2.0 + 1.5 * Math.max(0.0F, damage);
    }

    @Nullable
    static MagicCatalog.Rank rank(String spell) {
        // A missing or empty spell has no rank and is not cached.
        if (spell == null || spell.isEmpty()) {
            return null;
        }
        // Stores an Optional, so misses are cached too. The catalog entry is tried first, then the
        // UNLISTED table.
        return RANKS.computeIfAbsent(spell, id -> Optional.ofNullable(ClashLedger.spell(id))
                .map(MagicCatalog.Spell::rank)
                .or(() -> Optional.ofNullable(UNLISTED.get(id))))
                .orElse(null);
    }

    /** Ranks for spells that have no catalog entry. */
    private static final Map<String, MagicCatalog.Rank> UNLISTED = Map.of(
            "arcana:wraith_cero", MagicCatalog.Rank.KING);

    /** Display colour of a spell, by its school. */
    static int colour(String spell) {
        // A spell missing from the catalog is treated as Arcane. Any school not listed falls to
        // the default colour.
        return COLOURS.computeIfAbsent(spell == null ? "" : spell, id -> {
            MagicCatalog.Spell s = ClashLedger.spell(id);
            return switch (s == null ? "Arcane" : SpellTypes.of(s)) {
                case "Fire" -> 0xFF7A2E;
                case "Water" -> 0x4FB8FF;
                case "Wind" -> 0xCBF6E8;
                case "Earth" -> 0xD2A86E;
                case "Lightning" -> 0x8FA6FF;
                case "Healing" -> 0x8CFFB4;
                case "Protection" -> 0xA8C8FF;
                case "Space" -> 0x7F9CFF;
                case "Time" -> 0xF2D98F;
                case "Enhancement" -> 0xFFD47A;
                case "Transformation" -> 0xFF9AD5;
                case "Summoning" -> 0xD9A6FF;
                case "Nature" -> 0x9BE36D;
                case "Light" -> 0xFFF0A8;
                case "Radiation" -> 0xB8FF4A;
                case "Shadow" -> 0xA070FF;
                default -> 0xC0A2FF; // arcane and unknown schools
            };
        });
    }

    // ----- geometry -----------------------------------------------------------

    private static boolean blocked(ServerLevel level, Vec3 from, Vec3 to) {
        // A zero-length check is never blocked. Only block colliders count, and fluids are
        // ignored.
        if (from.distanceToSqr(to) < 1.0E-6) {
            return false;
        }
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty())).getType() == HitResult.Type.BLOCK;
    }

    private static Vec3 heading(Vec3 v) {
        // Near-zero vectors give a zero heading instead of dividing by a tiny length.
        return v.lengthSqr() < 1.0E-10 ? Vec3.ZERO : v.normalize();
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    /**
     * Splits a packed 0xRRGGBB colour into channels scaled to 0..1. For example, 0x00FF00 becomes
     * (0, 1, 0).
     */
    private static Vec3 rgb(int colour) {
        return new Vec3((colour >> 16 & 255) / 255.0, (colour >> 8 & 255) / 255.0,
                (colour & 255) / 255.0);
    }

    /** A colour as an RGB vector in 0..1. */
    static Vec3 colourVector(int colour) {
        return rgb(colour);
    }

    private static void burst(ServerLevel level, Vec3 at, int winner, int loser, Vec3 loserHeading,
                              Vec3 before, Vec3 after, double winnerSize, double loserSize, int mode, int seed) {
        // The burst radius is the combined size times 1.3, clamped to 0.9..6. Two bodies of size
        // 0.5 give 1.3.
        double size = Math.clamp((winnerSize + loserSize) * 1.3, 0.9, 6.0);
        // Points layout: winner colour, loser colour, heading before, heading after, then sizes
        // and mode packed into one vector.
        ArtsVisuals.make(level, STYLE).part(BURST).at(at).vector(loserHeading)
                .radius(size).duration(CLASH_FRAMES).seed(seed)
                .points(List.of(rgb(winner), rgb(loser), before, after,
                        new Vec3(Math.clamp(winnerSize, 0.1, 6), Math.clamp(loserSize, 0.1, 6), mode)))
                .send();
    }

    /** Duration of a clash burst, in ticks. */
    static final int CLASH_FRAMES = 34;

    /**
     * One spell beats another: the burst shows the loser's heading and the
     * winner's way on.
     */
    static void shatter(ServerLevel level, Vec3 at, int winner, int loser,
                        Vec3 loserWay, Vec3 winnerWay, double winnerSize, double loserSize, int seed) {
        // Both heading slots carry the winner's way, and the loser's heading is the main vector.
        burst(level, at, winner, loser, loserWay, winnerWay, winnerWay,
                winnerSize, loserSize, SHATTER, seed);
        sound(level, at, SoundEvents.WIND_CHARGE_BURST.value(), 1.2F, 1.25F);
        sound(level, at, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0F, 1.7F);
        // An extra explosion sound plays when the two sizes add up to more than 2.
        if (winnerSize + loserSize > 2) {
            sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 0.7F, 1.5F);
        }
    }

    /** Two spells of equal power cancel where they met. */
    static void annihilation(ServerLevel level, Vec3 at, int a, int b, Vec3 wayA, Vec3 wayB,
                             double sizeA, double sizeB, int seed) {
        // Side b's heading is the main vector and side a's fills both heading slots.
        burst(level, at, a, b, wayB, wayA, wayA, sizeA, sizeB, ANNIHILATE, seed);
        sound(level, at, SoundEvents.WIND_CHARGE_BURST.value(), 1.2F, 0.9F);
        sound(level, at, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0F, 1.2F);
    }

    /** The burst at a point where two spells press against each other. */
    static void contact(ServerLevel level, Vec3 at, int a, int b, Vec3 axis, double sizes, int seed) {
        // Both sizes are half the given total, with a floor of 0.2, and the burst runs both ways
        // along the axis.
        burst(level, at, a, b, axis, axis.scale(-1), axis.scale(-1),
                Math.max(0.2, sizes * 0.5), Math.max(0.2, sizes * 0.5), CONTACT, seed);
    }

    private static void turned(ServerLevel level, Vec3 from, Vec3 to, int colour, int loser,
                               double width, long seed) {
        // A trail from one point to the other, with radius clamped to 0.2..4 and an 18-tick life,
        // coloured winner then loser.
        ArtsVisuals.make(level, STYLE).part(TURNED).at(from).vector(to.subtract(from))
                .radius(Math.clamp(width, 0.2, 4)).duration(18).seed((int) seed)
                .points(List.of(rgb(colour), rgb(loser))).send();
        sound(level, from, SoundEvents.TRIDENT_RIPTIDE_1.value(), 1.0F, 1.4F);
        sound(level, to, SoundEvents.AMETHYST_BLOCK_BREAK, 1.0F, 1.2F);
    }

    static void sound(ServerLevel level, Vec3 at, SoundEvent sound,
                      float volume, float pitch) {
        // With no excluded player, everyone near the point hears it.
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    // ---- observability ---------------------------------------------------------

    private static final ArrayDeque<Map<String, Object>> LOG = new ArrayDeque<>();

    /**
     * Builds the standard clash record: both spells, powers and owners, the winner's carry, any
     * turn target and the meeting point.
     */
    private static void trace(ServerLevel level, String kind, Body w, Body l,
                              double pw, double pl, Vec3 at, @Nullable LivingEntity quarry) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("winner", w.t.spell());
        out.put("loser", l.t.spell());
        out.put("winnerPower", pw);
        out.put("loserPower", pl);
        out.put("winnerOwner", w.owner == null ? "" : w.owner.getUUID().toString());
        out.put("loserOwner", l.owner == null ? "" : l.owner.getUUID().toString());
        out.put("carried", w.carried);
        out.put("turnedOn", quarry == null ? "" : quarry.getUUID().toString());
        out.put("at", List.of(at.x, at.y, at.z));
        record(level, kind, out);
    }

    /**
     * Adds kind and tick, keeps only the newest 64 records under the lock, and forwards each one
     * to CombatTrace.
     */
    static void record(ServerLevel level, String kind, Map<String, Object> data) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>(data);
        out.put("kind", kind);
        out.put("tick", level.getGameTime());
        synchronized (LOG) {
            LOG.addLast(out);
            while (LOG.size() > 64) {
                LOG.removeFirst();
            }
        }
        CombatTrace.record(out);
    }

    /**
     * Returns a copy taken under the lock.
     */
    public static List<Map<String, Object>> log() {
        synchronized (LOG) {
            return List.copyOf(LOG);
        }
    }

    /**
     * Counters since the last clear, plus ClashStruggles' own snapshot under now.
     */
    public static Map<String, Object> debug() {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("tracked", BODIES.values().stream().mapToInt(Map::size).sum());
        out.put("liveBeams", BEAMS.values().stream().mapToInt(List::size).sum());
        out.put("held", HELD.size());
        out.put("carrying", CARRIERS.size());
        out.put("struggles", clashes);
        out.put("instant", instant);
        out.put("beamMeets", beamMeets);
        out.put("carriedHits", carriedHits);
        out.put("now", ClashStruggles.debug());
        return out;
    }

    /**
     * One line per tracked body across all levels, for inspection.
     */
    public static List<String> bodies() {
        ArrayList<String> out = new ArrayList<>();
        for (Map.Entry<ServerLevel, Map<Object, Body>> e : BODIES.entrySet()) {
            for (Body b : e.getValue().values()) {
                Vec3 p = b.t.pos(), v = b.t.vel();
                Entity o = b.t.owner();
                out.add(String.format(Locale.ROOT, "%s %s at %.1f %.1f %.1f v%.2f r%.2f fly=%s held=%s owner=%s",
                        b.t.getClass().getSimpleName(), b.t.spell(), p.x, p.y, p.z, v.length(),
                        b.t.radius(), b.t.flying(), b.struggle != null,
                        o == null ? "-" : ArcanaText.english(o.getName())));
            }
        }
        return out;
    }

    /** Drops all tracked state, the log and the counters. */
    public static void clear() {
        PROJECTILES.clear();
        BODIES.clear();
        BEAMS.clear();
        CARRIERS.clear();
        HELD.clear();
        synchronized (LOG) {
            LOG.clear();
        }
        carriedHits = 0;
        beamMeets = 0;
        instant = 0;
        clashes = 0;
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        clear();
        RANKS.clear();
        COLOURS.clear();
        ClashStruggles.clear();
        ClashLedger.clear();
    }

    // ---- the traveller shapes -----------------------------------------------------------------

    private record Meet(double t, Body a, Body b) {
    }

    /** A projectile entity, keyed by its uuid. */
    static final class EntityTraveler implements Traveler {
        /**
         * The wrapped projectile. Its UUID keys HELD, CARRIERS and BODIES.
         */
        final Projectile p;
        /** The projectile's velocity before it was held. */
        private Vec3 flight = Vec3.ZERO;

        EntityTraveler(Projectile p) {
            this.p = p;
        }

        @Override
        public Object key() {
            return p.getUUID();
        }

        /**
         * Known projectile classes map to fixed spell ids, and meteors report their own.
         */
        @Override
        public String spell() {
            if (p instanceof ArcanaFireball) {
                return "arcana:fireball";
            }
            if (p instanceof FireGunShot) {
                return "arcana:fire_gun";
            }
            if (p instanceof ExplosionShotProjectile) {
                return "arcana:explosion_shot";
            }
            if (p instanceof WaterShotProjectile) {
                return "arcana:water_shot";
            }
            if (p instanceof AirSlash) {
                return "arcana:air_slashes";
            }
            if (p instanceof ArcanaHomingLight) {
                return "arcana:homing_light";
            }
            if (p instanceof MeteorProjectile m) {
                return m.spell();
            }
            if (p instanceof AnvilSpellProjectile) {
                return "arcana:anvil";
            }
            if (p instanceof ArrowLightProjectile) {
                return "arcana:light_arrow";
            }
            // For arrows, the highest set bit of the mask picks the spell. A mask of 0b101 returns
            // ArrowSpells.ORDER entry 2.
            if (p instanceof AbstractArrow) {
                // The highest set bit of the enchantment mask picks the spell.
                int mask = p.getPersistentData().getCompound("arcana_arrow_enchantments").getInt("mask");
                for (int i = ArrowSpells.ORDER.size() - 1; i >= 0; i--) {
                    if ((mask & 1 << i) != 0) {
                        return ArrowSpells.ORDER.get(i);
                    }
                }
            }
            // No match gives the empty id, which has no rank and the default colour.
            return "";
        }

        @Override
        public boolean alive() {
            return !p.isRemoved();
        }

        @Override
        public Vec3 pos() {
            // Uses the box centre, not the entity's feet position.
            return p.getBoundingBox().getCenter();
        }

        @Override
        public Vec3 vel() {
            return p.getDeltaMovement();
        }

        @Override
        public double radius() {
            // Sized by the visual where the projectile has one.
            if (p instanceof FireGunShot fireGun) {
                return fireGun.visualSize() * 0.5;
            }
            if (p instanceof ExplosionShotProjectile explosion) {
                return explosion.visualSize() * 0.5;
            }
            if (p instanceof WaterShotProjectile water) {
                return water.visualSize() * 0.5;
            }
            if (p instanceof AirSlash slash) {
                return Math.max(0.3, slash.halfWidth());
            }
            if (p instanceof ArcanaHomingLight light) {
                return light.size();
            }
            if (p instanceof MeteorProjectile meteor) {
                return meteor.size() * 0.5;
            }
            // Anything else uses half of its larger bounding box dimension.
            return Math.max(p.getBbWidth(), p.getBbHeight()) * 0.5;
        }

        @Override
        public double blast() {
            // Explosion shots and meteors report their blast. Others read a persistent tag, with
            // negatives treated as 0.
            if (p instanceof ExplosionShotProjectile s) {
                return s.blastRadius();
            }
            if (p instanceof MeteorProjectile meteor) {
                return meteor.blastRadius();
            }
            CompoundTag data = p.getPersistentData();
            return data.contains("arcana_explosion") ? Math.max(0, data.getDouble("arcana_explosion")) : 0.0;
        }

        @Override
        public float damage() {
            // Deflectable projectiles report their threat. Arrows use base damage times current
            // speed, so base 2 at 3 blocks per tick gives 6. Others read a tag. The result is
            // clamped to 0..1000, and non-finite values become 0.
            double v = p instanceof DeflectableProjectile d ? d.arcanaDeflectionThreat()
                    : p instanceof AbstractArrow a ? a.getBaseDamage() * p.getDeltaMovement().length()
                    : p.getPersistentData().getDouble("arcana_damage");
            return (float) (Double.isFinite(v) ? Math.clamp(v, 0, 1000) : 0);
        }

        @Override
        public Entity owner() {
            // The owner is whatever DeflectingAura names as the combat owner.
            return DeflectingAura.combatOwner(p);
        }

        @Override
        public boolean flying() {
            if (p.isRemoved()) {
                return false;
            }
            // A homing light still waiting to launch, or a projectile frozen by time stop, counts
            // as not flying.
            if (p instanceof ArcanaHomingLight light && light.waiting(0.0F)) {
                return false;
            }
            return p.getDeltaMovement().lengthSqr() > 1.0E-6 && !TimeStop.frozen(p);
        }

        @Override
        public double speed() {
            // While held the live velocity is zero; the stored flight stands in.
            return HELD.contains(p.getUUID()) ? flight.length() : p.getDeltaMovement().length();
        }

        @Override
        public void lose(Vec3 at) {
            // Leaves HELD first, so heldTick stops treating the discarded UUID as pinned.
            HELD.remove(p.getUUID());
            p.discard();
        }

        @Override
        public boolean hold(Vec3 at, Vec3 motion) {
            // Later holds during the same struggle pass zero motion and must not overwrite the
            // saved flight.
            if (!HELD.contains(p.getUUID())) {
                flight = p.getDeltaMovement();
            }
            // Centre the bounding box on the contact point.
            p.setPos(at.x, at.y - p.getBbHeight() * 0.5, at.z);
            p.setDeltaMovement(motion);
            // hasImpulse pushes the new position and motion to clients.
            p.hasImpulse = true;
            return true;
        }

        @Override
        public void release() {
            // A projectile that was never moving keeps whatever motion it has now.
            HELD.remove(p.getUUID());
            if (flight.lengthSqr() > 1.0E-8) {
                p.setDeltaMovement(flight);
                p.hasImpulse = true;
                p.hurtMarked = true;
            }
        }

        @Override
        public void turn(Vec3 at, LivingEntity quarry) {
            // Leaves HELD so the projectile flies on its next tick.
            HELD.remove(p.getUUID());
            Vec3 heading = quarry.getBoundingBox().getCenter().subtract(at);
            // Already on the quarry: fall back to reversing the stored flight.
            heading = heading.lengthSqr() < 1.0E-8 ? flight.scale(-1) : heading;
            if (heading.lengthSqr() < 1.0E-8) {
                return;
            }
            // The new speed is the faster of the stored and current speeds, with a floor of 0.6
            // blocks per tick.
            double speed = Math.max(0.6, Math.max(flight.length(), p.getDeltaMovement().length()));
            Vec3 motion = heading.normalize().scale(speed);
            p.setPos(at.x, at.y - p.getBbHeight() * 0.5, at.z);
            p.setDeltaMovement(motion);
            if (p instanceof DeflectableProjectile d) {
                d.arcanaClashTurn(quarry);
            }
            CompoundTag data = p.getPersistentData();
            // Resets the travel distance tag when present, so the turned flight starts counting
            // again.
            if (data.contains("arcana_travel")) {
                data.putDouble("arcana_travel", 0);
            }
            // Fireball and wither skull ages are capped at 40 ticks, giving their new leg the rest
            // of their life.
            if (p instanceof ArcanaFireball || p instanceof ArcanaWitherSkull) {
                p.tickCount = Math.min(p.tickCount, 40);
            }
            // Yaw and pitch follow the new motion so the projectile faces its quarry.
            p.setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
            p.setXRot((float) Math.toDegrees(Math.atan2(motion.y, motion.horizontalDistance())));
            p.hasImpulse = true;
            p.hurtMarked = true;
            if (p.level() instanceof ServerLevel level) {
                // Sends the new motion to clients tracking the projectile at once.
                level.getChunkSource().broadcast(p, new ClientboundSetEntityMotionPacket(p));
            }
        }

        @Override
        public void steer(LivingEntity quarry) {
            // Homing lights already steer themselves, so no correction is applied.
            if (p instanceof ArcanaHomingLight) {
                return;
            }
            // Bends toward the quarry at the current speed.
            Vec3 v = p.getDeltaMovement();
            double speed = Math.max(0.6, v.length());
            Vec3 want = quarry.getBoundingBox().getCenter().subtract(pos());
            if (want.lengthSqr() < 1.0E-6) {
                return;
            }
            want = want.normalize().scale(speed);
            // Moves 35% of the way from the current velocity toward the wanted one, then rescales
            // to the same speed. Each tick bends the path by part of the remaining angle.
            Vec3 turned = v.add(want.subtract(v).scale(0.35));
            turned = turned.lengthSqr() < 1.0E-6 ? want : turned.normalize().scale(speed);
            // Tiny changes are skipped so the entity is not marked for a needless update.
            if (turned.distanceToSqr(v) < 1.0E-5) {
                return;
            }
            p.setDeltaMovement(turned);
            p.hasImpulse = true;
        }
    }

    /**
     * An {@link ArtsShots.Shot}; a turned shot homes on its quarry.
     */
    static final class ShotTraveler implements Traveler {
        /**
         * The wrapped shot. Its id is the body key.
         */
        final ArtsShots.Shot s;
        /** The shot's gravity before it was held. */
        private double gravity;
        /** The shot's velocity before it was held. */
        private Vec3 flight = Vec3.ZERO;
        /**
         * Countdown between resends of an unchanged held shot.
         */
        private int shown;

        ShotTraveler(ArtsShots.Shot s) {
            this.s = s;
        }

        @Override
        public Object key() {
            return s.id;
        }

        @Override
        public String spell() {
            return s.spell;
        }

        @Override
        public boolean alive() {
            return !s.ended();
        }

        @Override
        public Vec3 pos() {
            return s.pos;
        }

        @Override
        public Vec3 vel() {
            return s.vel;
        }

        @Override
        public double radius() {
            return s.radius;
        }

        @Override
        public double blast() {
            // Blast comes from the shot's data map when it is a number. Negatives count as 0.
            return s.data.get("blast") instanceof Number n ? Math.max(0, n.doubleValue()) : 0;
        }

        @Override
        public float damage() {
            // A non-finite threat counts as 0, and negatives are raised to 0.
            return Float.isFinite(s.threat) ? Math.max(0.0F, s.threat) : 0.0F;
        }

        @Override
        public Entity owner() {
            // The owner is resolved fresh from the stored owner id through ArtsProxies.
            return ArtsProxies.player(s.level.getServer(), s.owner);
        }

        @Override
        public double speed() {
            // While held the velocity is zero; the stored flight stands in.
            return s.held ? flight.length() : s.speed();
        }

        @Override
        public void lose(Vec3 at) {
            // Gravity is put back before the shot is stopped as absorbed at the given point.
            if (s.held) {
                s.held = false;
                s.gravity = gravity;
            }
            s.pos = at;
            ArtsShots.stop(s, ArtsShots.Ending.ABSORBED);
        }

        @Override
        public boolean hold(Vec3 at, Vec3 motion) {
            // Only the first hold saves gravity and flight and resets the countdown, so a repeat
            // hold keeps the original values.
            if (!s.held) {
                gravity = s.gravity;
                flight = s.vel;
                shown = 0;
            }
            // turned is true when the requested motion differs from the current velocity.
            boolean turned = s.vel.subtract(motion).lengthSqr() > 1.0E-4;
            s.held = true;
            s.gravity = 0;
            s.pos = at;
            s.vel = motion;
            // Resend when the motion changes, and otherwise every few ticks.
            if (turned || shown-- <= 0) {
                shown = 6;
                s.resend();
            }
            return true;
        }

        @Override
        public void release() {
            // Releasing a shot that is not held does nothing.
            if (!s.held) {
                return;
            }
            s.held = false;
            s.gravity = gravity;
            if (flight.lengthSqr() > 1.0E-8) {
                s.vel = flight;
            }
            s.resend();
        }

        @Override
        public void turn(Vec3 at, LivingEntity quarry) {
            // A held shot gets its gravity back before it is turned.
            if (s.held) {
                s.held = false;
                s.gravity = gravity;
            }
            Vec3 aim = quarry.getBoundingBox().getCenter();
            Vec3 heading = aim.subtract(at);
            if (heading.lengthSqr() < 1.0E-8) {
                return;
            }
            // The speed is the faster of the saved and current speeds, with a floor of 0.5. The
            // shot then homes on the quarry with a turn rate of at least 0.3.
            double speed = Math.max(0.5, Math.max(flight.length(), s.speed()));
            s.pos = at;
            s.vel = heading.normalize().scale(speed);
            s.homing(quarry, Math.max(s.turn, 0.3));
            // Life is raised to at least the straight-line travel time plus 20 ticks. At 10 blocks
            // and speed 0.5 that is 40.
            s.life = Math.max(s.life, (int) Math.ceil(heading.length() / speed) + 20);
            // Make sure the turned shot can still hit the quarry.
            s.pierce = Math.max(1, s.pierce);
            s.hit.remove(quarry.getUUID());
            s.resend();
        }

        @Override
        public boolean struck(LivingEntity quarry) {
            // The shot's hit set serves as proof that it struck the quarry.
            return s.hit.contains(quarry.getUUID());
        }

    }
}
