/*
 * Runs a toggled shell spell from static maps: shells are keyed by caster UUID, covered allies
 * point back to their coverer, and caught projectiles are keyed by object identity. The Art hooks
 * create a Shell on enable, charge upkeep each second and tear everything down through end. Each
 * server tick, carry moves the projectiles already held. Each shell then watches for incoming
 * projectiles, brakes and stops them, pushes bodies out and refreshes its visual leases. Spell
 * rays and incoming damage arrive through registered callbacks that spend the holder's mana to
 * absorb, halve or pass the hit. Marks stored in projectile persistent data (passes, half marks,
 * saved gravity) carry state the maps don't keep, including across a reload.
 */
package dev.arcana.magic.arts.emperor;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsDefense;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.deflectingaura.DeflectableProjectile;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.deflectingaura.DeflectionStatus;
import dev.arcana.magic.deflectingaura.SpellRays;
import dev.arcana.magic.eyes.NewEyePowers;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.ArcanaTornado;
import dev.arcana.magic.server.PassiveHooks;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.entity.projectile.WitherSkull;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * INFINITY — a toggled shell around the caster. Projectiles that come close are slowed, stopped at the stop edge and
 * held; blows and spell rays that reach the body are absorbed for mana. At tier 1 the shell can be worn over an ally,
 * at tier 2 held projectiles can be thrown back.
 */
@EventBusSubscriber(modid = "arcana")
public final class Infinity {

    /**
     * Spell id; also the key under which mastery, tier and the recast handler are looked up.
     */
    public static final String SPELL = "arcana:infinity";
    /**
     * Style number handed to every ArtsVisuals effect this spell makes.
     */
    public static final int STYLE = 307;

    /**
     * Part indices choosing which piece of the STYLE visual an effect draws: SHELL is the body
     * bubble made on enable, RIPPLE the flash on a hit, LENS the marker on a held projectile, FOLD
     * the vanish of a released one and COLLAPSE the throw burst.
     */
    public static final int SHELL   = 0;
    public static final int RIPPLE  = 1;
    public static final int LENS    = 2;
    public static final int FOLD    = 3;
    public static final int COLLAPSE = 4;
    /** Visual part of the shell worn over an ally. */
    public static final int COVER = 5;

    /** The slow edge — where an incoming projectile starts being braked. */
    public static final double SLOW_EDGE = 5.0;
    /** The stop edge — where a braked projectile is held. */
    public static final double STOP_EDGE = 1.2;
    /** Radius of the shell visual around the body. */
    public static final double BODY_EDGE = 1.2;

    /** Ticks between a collapse and the throw. */
    public static final int COLLAPSE_DELAY = 6;

    /** How far the shell reaches for an ally you point it at. */
    static final double EXTEND_RANGE = 8.0;
    /** Further than this from you and the ally loses the shell. */
    static final double COVER_LEASH = 16.0;
    /** How far the shell pushes bodies off, body to body. */
    static final double BUMP_REACH = 1.0;

    /** A thrown-back projectile flies at this multiple of its incoming speed... */
    static final double RETURN_SPEED = 2.5;
    /** ...but never faster than this. */
    static final double RETURN_MAX = 8.0;
    /** Further than this from the holder and a held projectile is released. */
    static final double HOLD_REACH = 48.0;
    /** Ticks a stopped projectile hangs before it falls. */
    static final int HANG = 12;

    /** Ticks a tier-2 shell holds a projectile, and what each held one costs per second. */
    static final int HOLD = 200;
    /**
     * second() charges HOLD_COST times the number of hostile stopped projectiles on top of upkeep,
     * so three held shots cost 6 more each second.
     */
    static final int HOLD_COST = 2;

    /** Paid stops per second. */
    static final int BURST_LIMIT = 6;
    /** At most this many lens visuals live per holder. */
    static final int LENSES = 24;

    /**
     * extend makes the cover visual with duration LEASE_AGE + LEASE (260, the same span enable
     * gives the body visual). renew rewrites live visuals with a start tick LEASE_AGE back and
     * that same span, so every refresh puts the effect back at the same point of its span.
     */
    static final int LEASE_AGE = 200;
    static final int LEASE = 60;

    /**
     * Feature label handed to Guard.run around each event handler body.
     */
    private static final String FEATURE = "Infinity";
    /**
     * Persistent-data keys on projectiles: PASS lists holder UUIDs whose shells must ignore it,
     * HALF names the holder whose body edge should halve it, HELD stores the gravity, acceleration
     * and holder from before the catch.
     */
    private static final String PASS  = "arcana_infinity_pass";
    private static final String HALF  = "arcana_infinity_half";
    private static final String HELD  = "arcana_infinity_held";
    /**
     * Deflection markers that fling strips before its own deflect; DEFLECTOR is written again,
     * with the holder, when a thrown-back trident keeps its owner.
     */
    private static final String DEFLECTOR = "arcana_deflected_by";
    private static final String DEFLECT_TICK = "arcana_deflection_tick";
    private static final String DEFLECT_DIMENSION = "arcana_deflection_dimension";

    /**
     * Static members only; never instantiated.
     */
    private Infinity() {}

    /** Faster than this and a projectile goes straight through. */
    public static double speedLimit(int mastery) {
        // Blocks per tick, compared against a projectile's motion length: 3.0 at mastery 0, plus
        // 0.3 per level, so mastery 5 gives 4.5.
        return 3.0 + 0.3 * mastery;
    }

    /** Chance a thing from behind slips past. */
    public static double slipChance(int mastery) {
        // Falls linearly from 0.5 at mastery 0 to 0 at mastery 10, e.g. 0.25 at mastery 5; from
        // mastery 10 up, nextDouble() < chance never holds, so nothing slips.
        return 0.5 * (1.0 - mastery / 10.0);
    }

    /** Past this threat the shell only halves the damage. */
    public static double overwhelm(int mastery) {
        // Threat in damage points: 30 at mastery 0, 45 at mastery 5.
        return 30 + 3 * mastery;
    }

    public static double stopCost(double threat, int mastery) {
        // Half the threat, cut 4% per mastery level, never below 2. Threat 12 at mastery 5 costs
        // 12 × 0.5 × 0.8 = 4.8; threat 3 gives 1.2, raised to 2. Callers double it when the
        // shielded player is a covered ally.
        return Math.max(2.0, threat * 0.5 * (1.0 - 0.04 * mastery));
    }

    public static double blowCost(double damage, int mastery) {
        // Melee counterpart with a 0.6 rate and no floor: 10 damage at mastery 5 costs 10 × 0.6 ×
        // 0.8 = 4.8, and a 0-damage blow costs nothing.
        return damage * 0.6 * (1.0 - 0.04 * mastery);
    }

    /**
     * Per-caster state, held in SHELLS from enable until end; the tallies and last are read only
     * by debug.
     */
    static final class Shell {
        /**
         * Id of the body visual made on enable; renewed from the tick handler, rehomed on a
         * dimension change, finished in end.
         */
        final UUID visual;
        /** The world the shell is drawn in; follows the caster across dimensions. */
        ServerLevel home;
        /**
         * Caster's last position in home; end finishes the visual here when the caster stands in
         * another world.
         */
        Vec3 lastAt;
        /**
         * Last known spot of the covered ally, refreshed by coveredAlly; withdraw finishes the
         * cover visual here when the ally can't be found in home.
         */
        @Nullable Vec3 coverAt;
        /**
         * mastery and tier are refreshed each second by second(), so thresholds move with the
         * caster's progress mid-cast.
         */
        int mastery;
        int tier;
        /**
         * Set together with a COVERED entry in extend and cleared together with it in withdraw.
         */
        @Nullable UUID covered;
        @Nullable UUID coverVisual;

        /**
         * Game second (tick / 20) that burst is counted in; starting at -1 makes the first
         * crowded() call reset burst.
         */
        long second = -1;
        /**
         * Tick of the last lease refresh; the tick handler renews visuals once this is 20 ticks
         * old.
         */
        long renewed;
        /**
         * Paid stops, rays and blows in the current second, checked against BURST_LIMIT.
         */
        int burst;
        /**
         * Tick of the last throw sound, so a volley makes one sound per tick.
         */
        long lastThrowSound;
        int stops, blows, rays, halved, returned, fast, slipped, crowded, unpaid, harmless;

        Map<String, Object> last = Map.of();

        /** Entity id → last tick a ripple was shown for it. */
        final Map<Integer, Long> bumped = new HashMap<>();
        /** Last measured gap to each body near the shell. */
        final Map<UUID, Double> gaps = new HashMap<>();
        /** Movement share currently applied to each slowed body. */
        final Map<UUID, Double> slowed = new HashMap<>();
        /** Where the caster stood last tick. */
        @Nullable Vec3 stood;

        /**
         * renewed starts at creation, so the first lease refresh waits 20 ticks.
         */
        Shell(UUID visual, int mastery, int tier, ServerLevel home, Vec3 at, long now) {
            this.visual = visual; this.mastery = mastery; this.tier = tier; this.home = home; this.lastAt = at;
            this.renewed = now;
        }
    }

    /** A projectile held inside the shell. */
    static final class Caught {
        /**
         * The shell owner who pays; shielded is the player protected, the holder herself or the
         * ally she covers.
         */
        final UUID holder;
        final UUID shielded;
        final Vec3 direction; // incoming direction at catch time
        final double speed; // incoming speed at catch time
        /**
         * Saved so hold can zero them and restore can put them back; acceleration is 0 for
         * projectiles that aren't AbstractHurtingProjectile.
         */
        final double acceleration;
        final boolean noGravity;
        /**
         * True when the owner isn't hostile to the shielded player: such stops cost nothing, skip
         * the burst count and are left out of held().
         */
        boolean harmless;

        /** Set once the projectile is stopped; it hangs there. */
        @Nullable Vec3 anchor;
        /**
         * Tick of the stop; hover's sag and the hold length are both measured from it.
         */
        long since;

        /** When a collapsed projectile is thrown back, or -1. */
        long throwAt = -1;
        /**
         * Ticks the stop lasts: 1 for firework rockets, HOLD for hostile shots at tier 2,
         * otherwise HANG.
         */
        int hold;
        /**
         * Id of the live lens visual, or null when none was made or it has been faded.
         */
        @Nullable UUID lens;

        /**
         * Throw velocity chosen by collapse; fling falls back to release when it is null.
         */
        @Nullable Vec3 back;

        Caught(UUID holder, UUID shielded, Vec3 direction, double speed, double acceleration, boolean noGravity) {
            this.holder = holder; this.shielded = shielded; this.direction = direction;
            this.speed = speed; this.acceleration = acceleration; this.noGravity = noGravity;
        }
    }

    /**
     * Caster UUID → shell; the presence of a key is what active() and holderOf test.
     */
    private static final Map<UUID, Shell> SHELLS = new HashMap<>();
    /** ally → the one casting over her. */
    private static final Map<UUID, UUID> COVERED = new HashMap<>();
    /**
     * Identity map, so each projectile object has its own entry whatever its equals does; entries
     * leave through carry, letGo or server stop.
     */
    private static final Map<Projectile, Caught> CAUGHT = new IdentityHashMap<>();

    private record Mark(long tick, UUID attacker) {}

    /**
     * Shielded player → mark left by an overwhelmed ray. The tick handler clears it at the start
     * of every server tick, so a mark can only halve spell damage from the same attacker in the
     * same tick.
     */
    private static final Map<UUID, Mark> HALVED = new HashMap<>();

    /**
     * Cached reflective handle to LivingEntity.lastHurt; once a lookup or read throws,
     * lastHurtBroken stops further attempts.
     */
    private static @Nullable Field lastHurt;
    private static boolean lastHurtBroken;

    /**
     * The toggle's hooks; enable is the only place a Shell is created, and end (from enable or
     * disable) or the server-stop cleanup the only places one is dropped.
     */
    public static final Art ART = Art.toggle(SPELL, STYLE, new PassiveHooks() {
        @Override public void enable(ServerPlayer p, MagicCatalog.Spell spell) {
            // Any earlier shell is ended quietly first, finishing its visual, cover and held
            // projectiles, so a re-enable never leaves two visuals or orphaned catches.
            end(p, 6, true); // nothing lingers from a prior cast
            int mastery = SpellMastery.level(p, SPELL);
            int tier = SpellEvolution.tier(p, SPELL);
            ServerLevel level = p.serverLevel();
            // The body visual lasts 260 ticks, LEASE_AGE + LEASE, and renew keeps it alive while
            // the caster stays in home.
            ArtsVisuals.Effect visual = ArtsVisuals.make(level, STYLE).owner(p).target(p).part(SHELL).power(mastery, tier)
                    .at(p.position()).radius(BODY_EDGE).duration(260).live();
            // mastery and tier here are snapshots at cast time; second() refreshes them.
            SHELLS.put(p.getUUID(), new Shell(visual.id(), mastery, tier, level, p.position(), level.getGameTime()));

            ArtsTargets.sound(p, p.position(), SoundEvents.BEACON_ACTIVATE, 0.6f, 1.9f);
            ArtsTargets.sound(p, p.position(), SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0f, 0.5f);
        }

        @Override public boolean tick(ServerPlayer p) {
            // Reports whether Guard has the feature switched off; the per-tick shell work runs
            // from the server-tick handler, not here.
            return !Guard.off("Infinity");
        }

        /** Crossing a portal lets go of everything held and moves the shell visual into the new world. */
        @Override public void changedDimension(ServerPlayer p) {
            Shell shell = SHELLS.get(p.getUUID());
            // Nothing to do without a shell, or when the caster is already in the shell's world.
            if (shell == null || shell.home == p.level()) return;

            // Cover, held projectiles and slows all belong to the old world, so they are dropped
            // before home is switched.
            withdraw(p, shell, true);
            letGo(p, true);
            loosen(p, shell);
            ArtsVisuals.rehome(shell.visual, p.serverLevel(), p.position());
            shell.home = p.serverLevel();
            shell.lastAt = p.position();
            // stood is cleared so keep doesn't read the jump across worlds as a step toward nearby
            // bodies.
            shell.stood = null;
            shell.renewed = shell.home.getGameTime();
        }

        /** Upkeep, doubled while covering an ally; at tier 2 every held projectile costs extra. */
        @Override public boolean second(ServerPlayer p, MagicCatalog.Spell spell) {
            Shell shell = SHELLS.get(p.getUUID());
            boolean covering = shell != null && shell.covered != null;
            // Upkeep doubles while covering: base 3 costs 6. A failed spend returns false before
            // any state is refreshed.
            if (!ManaPool.spend(p, SpellEvolution.upkeep(p, spell) * (covering ? 2 : 1))) return false;
            if (shell == null) return true;

            shell.mastery = SpellMastery.level(p, SPELL);
            shell.tier = SpellEvolution.tier(p, SPELL);
            // Covering needs tier 1, so falling below it withdraws the cover.
            if (shell.tier < 1 && shell.covered != null) withdraw(p, shell, false);

            int held = held(p.getUUID());
            // At tier 2 each hostile stopped projectile costs HOLD_COST more; if that spend fails,
            // only the stopped ones are let go (all = false) and gliding ones keep coming in.
            if (shell.tier >= 2 && held > 0 && !ManaPool.spend(p, HOLD_COST * held)) letGo(p, false);
            return true;
        }

        @Override public void disable(ServerPlayer p, boolean recoil, boolean quiet) {
            // Quiet endings fade over 8 ticks, others over 18 with a deactivation sound.
            end(p, quiet ? 8 : 18, quiet);
            if (!quiet) ArtsTargets.sound(p, p.position(), SoundEvents.BEACON_DEACTIVATE, 0.6f, 1.7f);
        }

        @Override public Component releasedText(MagicCatalog.Spell spell, boolean recoil) {
            return ArcanaText.tr("arcana.infinity.released");
        }
    });

    static {
        // Wired once at class load: ray defense, the incoming-damage listener and the sneak-recast
        // handler.
        ArtsDefense.register(Infinity::stopRay); // spell rays
        ArtsStatus.listen(Infinity::incoming); // damage reaching the body
        ArtsRecast.register(SPELL, Infinity::recast);
    }

    public static boolean active(LivingEntity e) { return e != null && SHELLS.containsKey(e.getUUID()); }

    /**
     * Removing from SHELLS first means active() and holderOf no longer see this shell while the
     * rest of the teardown runs.
     */
    private static void end(ServerPlayer p, int fade, boolean quiet) {
        Shell shell = SHELLS.remove(p.getUUID());
        if (shell == null) return;

        // Finishes the visual where it is drawn: at the caster if she is still in home, else at
        // lastAt.
        ArtsVisuals.finish(shell.visual, p.level() == shell.home ? p.position() : shell.lastAt, fade);
        withdraw(p, shell, quiet);
        letGo(p, true);
        loosen(p, shell);
    }

    // ---------- the partial shell ----------

    /** Extends a live visual's lease so it doesn't expire while the shell is up. */
    private static void renew(ServerLevel level, @Nullable UUID id, Vec3 at) {
        if (id == null) return;
        ArtsVisuals.Effect e = ArtsVisuals.current(id);
        if (e == null) return;
        long now = level.getGameTime();
        // Visuals younger than 20 ticks are left as made.
        if (now - e.born() < 20) return;
        // Rewrites the effect at the new position with its start put LEASE_AGE back and span
        // LEASE_AGE + LEASE, keeping phase, vector and points.
        ArtsVisuals.update(e.with(e.phase(), at, e.vector(), now - LEASE_AGE, LEASE_AGE + LEASE, e.points()), level);
    }

    // Sneak-recast: cover or uncover the aimed ally, else throw back held projectiles, else withdraw the cover.
    static boolean recast(ServerPlayer p) {
        Shell shell = SHELLS.get(p.getUUID());
        // Only a sneaking caster whose shell is tier 1 or higher gets a recast; otherwise false.
        if (shell == null || !p.isShiftKeyDown() || shell.tier < 1) return false;

        // The aimed entity must be within EXTEND_RANGE (8 blocks).
        LivingEntity aimed = ArtsTargets.aimed(p, EXTEND_RANGE);
        // A visible allied player toggles the cover on her: withdrawn if she is the one covered,
        // extended to her otherwise.
        if (aimed instanceof ServerPlayer ally && ally != p && ArtsTargets.ally(p, ally) && p.hasLineOfSight(ally)) {
            if (ally.getUUID().equals(shell.covered)) withdraw(p, shell, false);
            else extend(p, shell, ally);
            return true;
        }
        // Otherwise a tier 2 shell throws its held projectiles; collapse returns false when none
        // are stopped and unscheduled.
        if (shell.tier >= 2 && collapse(p, shell)) return true;
        // Failing that, a live cover is withdrawn even without aiming at the ally.
        if (shell.covered != null) {
            withdraw(p, shell, false);
            return true;
        }
        // With nothing to act on, the Refusal message points tier 2 casters at throwing and tier 1
        // casters at aiming.
        throw Refusal.of(shell.tier >= 2 ? "arcana.infinity.nothing_to_throw" : "arcana.infinity.look_at_ally");
    }

    private static void extend(ServerPlayer p, Shell shell, ServerPlayer ally) {
        // Refused before any state changes: an ally covered by someone else, or one holding her
        // own shell.
        UUID other = COVERED.get(ally.getUUID());
        if (other != null && !other.equals(p.getUUID())) throw Refusal.of("arcana.infinity.ally_in_another", ally.getName());
        if (SHELLS.containsKey(ally.getUUID())) throw Refusal.of("arcana.infinity.ally_holds_own", ally.getName());

        // Only one ally can be covered; the previous cover is withdrawn quietly.
        withdraw(p, shell, true); // one ally at a time
        shell.covered = ally.getUUID();
        // The reverse link lets holderOf and damage handling find the coverer from the ally.
        COVERED.put(ally.getUUID(), p.getUUID());
        shell.coverAt = ally.position();
        // Made with duration LEASE_AGE + LEASE; the tick handler renews it beside the body visual.
        shell.coverVisual = ArtsVisuals.make(shell.home, STYLE).owner(p).target(ally).part(COVER).power(shell.mastery, shell.tier)
                .at(ally.position()).radius(BODY_EDGE).duration(LEASE_AGE + LEASE).live().id();

        ArtsTargets.sound(p, ally.position(), SoundEvents.AMETHYST_BLOCK_RESONATE, 0.9f, 0.7f);
        ArtsTargets.sound(p, ally.position(), SoundEvents.BEACON_ACTIVATE, 0.4f, 1.8f);

        shell.last = Map.of("kind", "extended", "ally", ArcanaText.english(ally.getName()),
                "tick", p.serverLevel().getGameTime());
    }

    private static void withdraw(ServerPlayer p, Shell shell, boolean quiet) {
        if (shell.covered == null) return;
        // The two-argument remove drops the entry only if it still points at this caster.
        COVERED.remove(shell.covered, p.getUUID());
        ServerPlayer ally = p.server.getPlayerList().getPlayer(shell.covered);

        // Finishes the cover visual at the ally if she is in the shell's world, else at her last
        // known spot, else with no position.
        if (shell.coverVisual != null) {
            if (ally != null && ally.level() == shell.home) ArtsVisuals.finish(shell.coverVisual, ally.position(), 14);
            else if (shell.coverAt != null) ArtsVisuals.finish(shell.coverVisual, shell.coverAt, 14);
            else ArtsVisuals.finish(shell.coverVisual, 14);
        }
        shell.covered = null;
        shell.coverVisual = null;
        shell.coverAt = null;

        // The deactivation sound plays only for a loud withdraw when the ally is online in the
        // caster's world.
        if (quiet || ally == null || ally.level() != p.level()) return;
        ArtsTargets.sound(p, ally.position(), SoundEvents.BEACON_DEACTIVATE, 0.4f, 1.8f);
    }

    /** The covered ally, if she is still eligible; otherwise the cover is withdrawn. */
    private static @Nullable ServerPlayer coveredAlly(ServerPlayer p, Shell shell) {
        if (shell.covered == null) return null;
        ServerPlayer ally = p.server.getPlayerList().getPlayer(shell.covered);
        // Each check runs every tick: offline, dead, spectating, another world, farther than
        // COVER_LEASH (16 blocks, compared squared), no longer an ally, or holding her own shell
        // all withdraw the cover with a sound.
        if (ally == null || !ally.isAlive() || ally.isSpectator() || ally.level() != p.level()
                || ally.distanceToSqr(p) > COVER_LEASH * COVER_LEASH
                || !ArtsTargets.ally(p, ally)
                || SHELLS.containsKey(ally.getUUID())) {
            withdraw(p, shell, false);
            return null;
        }
        // Keeps coverAt current for withdraw.
        shell.coverAt = ally.position();
        return ally;
    }

    /** Whoever's shell protects this player: the player herself, or the one covering her. */
    private static @Nullable ServerPlayer holderOf(ServerPlayer p) {
        // A caster is her own holder.
        if (SHELLS.containsKey(p.getUUID())) return p;
        UUID id = COVERED.get(p.getUUID());
        if (id == null) return null;
        ServerPlayer holder = p.server.getPlayerList().getPlayer(id);
        // The coverer counts only while online, alive, in the same world, still holding a shell
        // and within COVER_LEASH; unlike coveredAlly this doesn't withdraw anything, it returns
        // null.
        return holder != null && holder.isAlive() && holder.level() == p.level() && SHELLS.containsKey(id)
                && holder.distanceToSqr(p) <= COVER_LEASH * COVER_LEASH ? holder : null;
    }

    // ---------- the throw ----------

    /** Schedules every held projectile to be thrown back at its source. */
    private static boolean collapse(ServerPlayer p, Shell shell) {
        ServerLevel level = p.serverLevel();
        long now = level.getGameTime();
        ArrayList<Vec3> points = new ArrayList<>();
        int thrown = 0;
        for (Map.Entry<Projectile, Caught> entry : CAUGHT.entrySet()) {
            Projectile projectile = entry.getKey();
            Caught c = entry.getValue();
            // Only this holder's stopped projectiles that aren't yet scheduled, are still present
            // and share the caster's world are thrown; gliding ones are skipped.
            if (!c.holder.equals(p.getUUID()) || c.anchor == null || c.throwAt >= 0 || projectile.isRemoved()
                    || projectile.level() != level) continue;

            Vec3 from = projectile.position();
            // Return speed is 2.5× the catch speed, kept within 0.8–8.0: an arrow caught at 2.0
            // goes back at 5.0, one caught at 0.2 at 0.8.
            double speed = Math.clamp(c.speed * RETURN_SPEED, 0.8, RETURN_MAX);
            double gravity = gravity(projectile, c);
            Entity source = DeflectingAura.combatOwner(projectile);
            Vec3 dir;
            // Aims at the combat owner only if that owner is alive, isn't the caster, shares the
            // world and is within 128 blocks (16384 is 128 squared).
            if (source != null && source != p && source.isAlive() && source.level() == level
                    && source.distanceToSqr(from) < 16384.0) {
                // aim at the source, lifted to make up for the drop over the flight
                Vec3 aim = source.getBoundingBox().getCenter();
                // Flight time in ticks at the throw speed.
                double flight = aim.distanceTo(from) / speed;
                // The lift 0.5·g·t·(t+1) equals g + 2g + … + tg, the drop of a per-tick gravity g
                // over t ticks. An arrow (g 0.05) aimed 20 blocks away at 5.0 has t = 4 and gets
                // lifted 0.5 × 0.05 × 4 × 5 = 0.5.
                dir = aim.add(0.0, 0.5 * gravity * flight * (flight + 1.0), 0.0).subtract(from).normalize();
            } else {
                // With no usable source it goes straight back along its incoming direction.
                dir = c.direction.scale(-1.0);
            }
            c.back = dir.scale(speed);
            // carry keeps it hovering until this tick, then flings it.
            c.throwAt = now + COLLAPSE_DELAY;
            Vec3 seen = anchorOf(projectile);
            fadeLens(c, seen, 6);
            // Three points per shot go to the collapse visual: its position, position plus throw
            // velocity, and position plus per-tick gravity.
            points.add(seen);
            points.add(seen.add(c.back));
            points.add(seen.add(0.0, gravity, 0.0));
            thrown++;
        }
        if (thrown == 0) return false;

        Vec3 center = p.getBoundingBox().getCenter();
        // Points are sent in batches of at most 63, that is 21 shots; only the first batch carries
        // the stop-edge radius.
        for (int i = 0; i < points.size(); i += 63) {
            ArtsVisuals.make(level, STYLE).part(COLLAPSE).owner(p).power(shell.mastery, shell.tier).at(center)
                    .radius(i == 0 ? STOP_EDGE : 0.0).points(points.subList(i, Math.min(points.size(), i + 63)))
                    .duration(24).send();
        }
        ArtsTargets.sound(p, center, SoundEvents.BEACON_POWER_SELECT, 0.9f, 0.55f);
        ArtsTargets.sound(p, center, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0f, 1.6f);
        shell.last = Map.of("kind", "collapse", "shots", thrown, "tick", now);
        return true;
    }

    private static double gravity(Projectile projectile, Caught c) {
        // Per-tick drop used only for aiming: 0 if the projectile had no gravity before the catch,
        // 0.05 for arrows, 0.03 for throwables, 0 for the rest.
        if (c.noGravity) return 0.0;
        return projectile instanceof AbstractArrow ? 0.05 : projectile instanceof ThrowableProjectile ? 0.03 : 0.0;
    }

    private static void fling(ServerPlayer holder, Projectile projectile, Caught c) {
        Vec3 motion = c.back;
        // Without a throw velocity the projectile is simply released.
        if (motion == null) {
            release(projectile, c);
            return;
        }
        // Gravity and acceleration are given back before the throw so the return flight behaves
        // normally.
        restore(projectile, c);
        CompoundTag data = projectile.getPersistentData();
        // Old pass, half and deflection marks are cleared so every shell the returning projectile
        // meets judges it afresh.
        data.remove(PASS);
        data.remove(HALF);
        data.remove(DEFLECTOR);
        data.remove(DEFLECT_TICK);
        data.remove(DEFLECT_DIMENSION);

        // a trident that can be picked up keeps its owner
        Entity keeper = projectile.getOwner();
        // keep holds only for a trident with an owner whose pickup isn't DISALLOWED: it stays that
        // owner's, and DEFLECTOR records the holder instead.
        boolean keep = keeper != null && projectile instanceof ThrownTrident trident
                && trident.pickup != AbstractArrow.Pickup.DISALLOWED;
        // pickup is read before deflect and written back after, undoing any change deflect makes
        // to it.
        AbstractArrow.Pickup pickup = projectile instanceof AbstractArrow arrow ? arrow.pickup : null;
        // The deflect callback sets the throw motion; the new owner is the holder, or the original
        // owner for a kept trident.
        projectile.deflect((entity, deflector, random) -> entity.setDeltaMovement(motion), holder, keep ? keeper : holder, false);
        if (keep) data.putUUID(DEFLECTOR, holder.getUUID());
        if (projectile instanceof AbstractArrow arrow && pickup != null) arrow.pickup = pickup;
        // Acceleration is set again after deflect so the throw keeps the projectile's original
        // value.
        if (projectile instanceof AbstractHurtingProjectile hurting) hurting.accelerationPower = c.acceleration;

        projectile.setDeltaMovement(motion);
        // Projectiles with their own deflection hook get the unit throw direction.
        if (projectile instanceof DeflectableProjectile custom) custom.arcanaDeflect(holder, motion.normalize());

        // face along the new motion
        projectile.setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        projectile.setXRot((float) Math.toDegrees(Math.atan2(motion.y, motion.horizontalDistance())));
        projectile.hasImpulse = true;
        projectile.hurtMarked = true;
        // Besides the dirty flags, an explicit motion packet goes to the tracking clients so the
        // turn shows at once.
        holder.serverLevel().getChunkSource().broadcast(projectile, new ClientboundSetEntityMotionPacket(projectile));

        Shell shell = SHELLS.get(holder.getUUID());
        long now = holder.serverLevel().getGameTime();
        if (shell != null) {
            // Counted only while the holder still has a shell; a throw during teardown adds
            // nothing.
            shell.returned++;
            // one sound per tick per holder, not one per projectile
            if (shell.lastThrowSound != now) {
                shell.lastThrowSound = now;
                ArtsTargets.sound(holder, projectile.position(), SoundEvents.WARDEN_SONIC_BOOM, 0.35f, 1.9f);
            }
        }
    }

    // ---------- frame ----------

    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        // Skips the Guard wrapper entirely when no shell, catch or mark exists.
        if (CAUGHT.isEmpty() && SHELLS.isEmpty() && HALVED.isEmpty()) return;
        Guard.run(FEATURE, () -> {
            MinecraftServer server = event.getServer();
            HALVED.clear(); // marks only count within the tick they were set
            // Held projectiles are moved before shells look for new ones, so a projectile caught
            // this tick in watch is first advanced by carry on the next tick.
            if (!CAUGHT.isEmpty()) carry(server);

            // Iterates a snapshot of the entries, so the loop isn't tied to SHELLS staying
            // unchanged while it runs.
            for (Map.Entry<UUID, Shell> w : List.copyOf(SHELLS.entrySet())) {
                ServerPlayer p = server.getPlayerList().getPlayer(w.getKey());
                // An offline caster keeps her shell but nothing is done for it.
                if (p == null) continue;
                Shell shell = w.getValue();

                boolean home = p.level() == shell.home;
                if (home) shell.lastAt = p.position();
                if (p.isAlive() && !p.isSpectator()) {
                    // The caster's own body is watched even outside home; keep runs only in home,
                    // and elsewhere leftover slows and gaps are dropped.
                    watch(p, shell, p);
                    if (home) {
                        keep(p, shell);
                    } else if (!shell.slowed.isEmpty() || !shell.gaps.isEmpty()) {
                        loosen(p, shell);
                    }
                    ServerPlayer ally = coveredAlly(p, shell);
                    if (ally != null) watch(p, shell, ally);

                    // Allies are nudged every other player tick.
                    if (p.tickCount % 2 == 0) bump(p, shell);

                    long now = shell.home.getGameTime();
                    // Leases are refreshed every 20 ticks, and only while the caster stands in
                    // home.
                    if (home && now - shell.renewed >= 20) {
                        shell.renewed = now;
                        renew(shell.home, shell.visual, p.position());
                        if (ally != null) renew(shell.home, shell.coverVisual, ally.position());
                    }
                }
            }
        });
    }

    /** Looks for projectiles headed at the shielded player and catches them. */
    private static void watch(ServerPlayer holder, Shell shell, ServerPlayer shielded) {
        AABB box = shielded.getBoundingBox();
        ServerLevel level = shielded.serverLevel();
        UUID id = holder.getUUID();

        // The search box covers the slow edge, one tick of travel at the fastest catchable speed,
        // and 1 more: 5 + 3 + 1 = 9 at mastery 0.
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, box.inflate(SLOW_EDGE + speedLimit(shell.mastery) + 1.0))) {
            // Skips removed projectiles, ones already held, ignored kinds, ones this holder has
            // passed, and ones NewEyePowers marks accurate.
            if (projectile.isRemoved() || CAUGHT.containsKey(projectile) || ignored(projectile)) continue;
            if (passed(projectile, id)) continue;
            if (NewEyePowers.accurate(projectile)) continue;

            // already judged too strong for this shell: it is left to the body edge
            CompoundTag data = projectile.getPersistentData();
            if (data.hasUUID(HALF) && id.equals(data.getUUID(HALF))) continue;

            Entity owner = DeflectingAura.combatOwner(projectile);
            // Shots by the shielded player or the holder are never caught; from tier 1, allies'
            // shots aren't either.
            if (owner == shielded || owner == holder || allowed(holder, shell, owner)) continue;

            Vec3 velocity = projectile.getDeltaMovement();
            double speed = velocity.length();
            // Near-still or non-finite motion is skipped; this also guards the division into dir
            // below.
            if (speed < 1e-3 || !Double.isFinite(speed)) continue;

            Vec3 at = projectile.position();
            double distance = Math.sqrt(box.distanceToSqr(at));
            // Must be within the slow edge plus one tick of its own travel.
            if (distance > SLOW_EDGE + speed) continue;

            Vec3 dir = velocity.scale(1.0 / speed);
            // reaches returns null when the heading misses the body.
            Vec3 edge = reaches(box, at, dir, distance);
            if (edge == null) continue;
            // When the crossing point lies ahead, a block or entity between the projectile and
            // that point means the shell isn't reached.
            if (edge.distanceToSqr(at) > 1e-6) {
                BlockHitResult wall = level.clip(new ClipContext(at, edge, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
                if (wall.getType() != HitResult.Type.MISS || DeflectingAura.blockedByEntity(projectile, at, edge)) continue;
            }

            boolean harmless = !DeflectingAura.hostile(shielded, owner);

            // Too fast to brake: marked passed for good, so this shell never tests it again.
            if (speed > speedLimit(shell.mastery)) {
                pass(projectile, id);
                shell.fast++;
                continue;
            }
            // From the rear half it slips through with slipChance; the pass mark makes that one
            // roll final.
            if (behind(shielded, at) && holder.getRandom().nextDouble() < slipChance(shell.mastery)) {
                pass(projectile, id);
                shell.slipped++;
                continue;
            }
            // Only hostile shots above the overwhelm threat are marked HALF; harmless ones are
            // caught at any threat.
            if (!harmless && threat(projectile, speed) > overwhelm(shell.mastery)) {
                // too much to hold: marked so the body edge halves it instead
                data.putUUID(HALF, id);
                continue;
            }

            Caught c = new Caught(id, shielded.getUUID(), dir, speed,
                    projectile instanceof AbstractHurtingProjectile hurting ? hurting.accelerationPower : 0.0,
                    projectile.isNoGravity());
            c.harmless = harmless;
            hold(projectile, c);
            // More than 0.1 outside the stop edge it is braked and carry brings it in; otherwise
            // it is stopped now, and a failed stop (crowded or unpaid) undoes the hold, sends it
            // on at its old speed and marks it passed.
            if (distance - STOP_EDGE > 0.1) glide(projectile, c, distance);
            else if (!stop(holder, shell, shielded, projectile, c)) {
                CAUGHT.remove(projectile);
                free(projectile, c);
                pass(projectile, id);
            }
        }
    }

    /** Freezes a projectile, keeping its gravity and acceleration in its data so they survive a reload. */
    private static void hold(Projectile projectile, Caught c) {
        // The entry goes into CAUGHT; the HELD tag lets joined restore the flags if the projectile
        // is saved while held, since CAUGHT isn't saved.
        CAUGHT.put(projectile, c);
        CompoundTag held = new CompoundTag();
        held.putBoolean("noGravity", c.noGravity);
        held.putDouble("acceleration", c.acceleration);
        held.putUUID("holder", c.holder);
        projectile.getPersistentData().put(HELD, held);
        // With gravity and acceleration off, only glide and hover move it.
        projectile.setNoGravity(true);
        if (projectile instanceof AbstractHurtingProjectile hurting) hurting.accelerationPower = 0;
    }

    /** Where the projectile crosses the stop edge, or null if it isn't headed for the body. */
    private static @Nullable Vec3 reaches(AABB box, Vec3 from, Vec3 dir, double distance) {
        // A ray of length distance + 4 must hit the body box grown by 0.6, unless it starts inside
        // that box.
        AABB target = box.inflate(0.6);
        Vec3 end = from.add(dir.scale(distance + 4.0));
        if (!target.contains(from) && target.clip(from, end).isEmpty()) return null;
        // Returns where the ray enters the box grown by STOP_EDGE, or the start when already
        // inside or the clip finds no entry.
        AABB edge = box.inflate(STOP_EDGE);
        return edge.contains(from) ? from : edge.clip(from, end).orElse(from);
    }

    /** Fishing hooks, tornadoes and anything that refuses deflection are left alone. */
    private static boolean ignored(Projectile projectile) {
        // Checked both in watch and on every carry tick, so a held projectile that starts refusing
        // deflection is handed back.
        return projectile instanceof FishingHook
                || projectile instanceof ArcanaTornado
                || projectile instanceof DeflectionStatus status && !status.arcanaCanDeflect();
    }

    /** Marks a projectile so this holder's shell ignores it from now on. */
    private static void pass(Projectile projectile, UUID holder) {
        CompoundTag data = projectile.getPersistentData();
        // The list holds UUIDs written by NbtUtils.createUUID.
        ListTag list = data.getList(PASS, 11);
        // At most 16 holders are recorded per projectile; a holder already listed isn't added
        // again.
        if (passed(list, holder) || list.size() >= 16) return;
        list.add(NbtUtils.createUUID(holder));
        // Writing the list back stores it even when getList handed out a fresh, unattached list.
        data.put(PASS, list);
    }

    private static boolean passed(Projectile projectile, UUID holder) {
        CompoundTag data = projectile.getPersistentData();
        // The contains check avoids reading a list that was never written.
        return data.contains(PASS, 9) && passed(data.getList(PASS, 11), holder);
    }

    private static boolean passed(ListTag list, UUID holder) {
        for (Tag tag : list) if (holder.equals(NbtUtils.loadUUID(tag))) return true;
        return false;
    }

    /** Where a projectile is held from: an arrow's own position, otherwise its box centre. */
    static Vec3 anchorOf(Projectile projectile) { return projectile instanceof AbstractArrow ? projectile.position() : projectile.getBoundingBox().getCenter(); }

    // ---------- threats ----------

    private static boolean allowed(ServerPlayer holder, Shell shell, @Nullable Entity who) {
        // A null owner is never allowed; the holder and her allies are let through only from tier
        // 1, so below it even allies' shots are stopped.
        return who != null && shell.tier >= 1 && (who == holder || SaintTargets.ally(holder, who));
    }

    /** In the rear hemisphere of the shielded player's view. */
    static boolean behind(LivingEntity shielded, Vec3 from) {
        Vec3 look = shielded.getLookAngle();
        double lx = look.x, lz = look.z;
        double dx = from.x - shielded.getX(), dz = from.z - shielded.getZ();
        // Only horizontal parts count; a look or offset with no horizontal length is never behind.
        if (lx * lx + lz * lz < 1e-6 || dx * dx + dz * dz < 1e-6) return false; // straight up or down has no side
        // Behind means the offset points against the look direction. Looking along +z, a shot from
        // 3 blocks at -z gives a dot of -3, behind.
        return lx * dx + lz * dz < 0;
    }

    /** Estimated damage of a projectile. */
    static double threat(Projectile projectile, double speed) {
        double value;
        // Order of sources: the projectile's own threat, a stored arcana_damage value, then fixed
        // values by type. Arrows use ceil(base damage × speed): base 2 at speed 3 gives 6.
        if (projectile instanceof DeflectableProjectile custom) value = custom.arcanaDeflectionThreat();
        else if (projectile.getPersistentData().contains("arcana_damage")) value = projectile.getPersistentData().getDouble("arcana_damage");
        else if (projectile instanceof ThrownTrident) value = 8.0;
        else if (projectile instanceof AbstractArrow arrow) value = Math.ceil(arrow.getBaseDamage() * speed);
        else if (projectile instanceof LargeFireball) value = 12.0;
        else if (projectile instanceof WitherSkull) value = 8.0;
        else value = 4.0;
        // A non-finite value counts as 40; finite ones are clamped to 0–1000.
        return Double.isFinite(value) ? Math.clamp(value, 0.0, 1000.0) : 40.0;
    }

    // ---------- the wait in the shell ----------

    private static void carry(MinecraftServer server) {
        Iterator<Map.Entry<Projectile, Caught>> it = CAUGHT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Projectile, Caught> entry = it.next();
            Projectile projectile = entry.getKey();
            Caught c = entry.getValue();
            // Gone projectiles just lose their entry and lens.
            if (projectile.isRemoved()) {
                it.remove();
                fadeLens(c, anchorOf(projectile), 6);
                continue;
            }
            // Handed back, with its flags restored, when it is now ignored, deflected by something
            // else this tick, or still gliding but moving against its catch direction.
            if (ignored(projectile) || DeflectingAura.wasDeflectedThisTick(projectile)
                    || c.anchor == null && projectile.getDeltaMovement().dot(c.direction) < 0) {
                // turned away by something else: hand it back as it was
                it.remove();
                fadeLens(c, anchorOf(projectile), 6);
                restore(projectile, c);
                continue;
            }

            ServerPlayer holder = server.getPlayerList().getPlayer(c.holder);
            // shell is null when the holder is offline or her shell has ended.
            Shell shell = holder == null ? null : SHELLS.get(c.holder);
            long now = projectile.level().getGameTime();
            if (c.anchor == null) {
                ServerPlayer shielded = server.getPlayerList().getPlayer(c.shielded);
                // guarded only while the shell still covers the person it caught for: the holder
                // herself, or the ally still named in shell.covered.
                boolean guarded = shell != null && shielded != null && shielded.isAlive()
                        && shielded.level() == projectile.level()
                        && (shielded == holder || c.shielded.equals(shell.covered));
                double distance = guarded
                        ? Math.sqrt(shielded.getBoundingBox().distanceToSqr(projectile.position()))
                        : Double.MAX_VALUE;
                // Unguarded catches get MAX_VALUE and are freed; guarded ones farther than 6.5
                // (slow edge plus 1.5) are freed at full speed too.
                if (distance > 6.5) {
                    it.remove();
                    free(projectile, c);
                    continue;
                }
                // Same braking and stopping rule as in watch.
                if (distance - STOP_EDGE > 0.1) {
                    glide(projectile, c, distance);
                    continue;
                }
                if (!stop(holder, shell, shielded, projectile, c)) {
                    it.remove();
                    free(projectile, c);
                    pass(projectile, c.holder);
                }
                continue;
            }
            // A scheduled throw hovers until throwAt, then is flung if the holder is alive in the
            // same world, otherwise released.
            if (c.throwAt >= 0) {
                if (now < c.throwAt) {
                    hover(projectile, c, now - c.since);
                    continue;
                }
                it.remove();
                if (holder != null && holder.isAlive() && holder.level() == projectile.level()) fling(holder, projectile, c);
                else release(projectile, c);
                continue;
            }
            // A stopped, unscheduled projectile keeps hovering while the shell exists, the holder
            // shares its world, the hold time isn't used up and she is within HOLD_REACH (48
            // blocks).
            if (shell != null && holder.level() == projectile.level() && now - c.since < c.hold
                    && !(holder.distanceToSqr(projectile) > HOLD_REACH * HOLD_REACH)) {
                hover(projectile, c, now - c.since);
                continue;
            }
            // Any other case ends the hold.
            it.remove();
            release(projectile, c);
        }
    }

    /** Slows a projectile as it nears the stop edge. */
    private static void glide(Projectile projectile, Caught c, double distance) {
        // room is the distance outside the stop edge; 3.8 is the span between the slow edge (5.0)
        // and the stop edge (1.2).
        double room = distance - STOP_EDGE;
        double stretch = Math.pow(Math.clamp(room / 3.8, 0.0, 1.0), 1.5);
        // Speed = max(0.003, min(catch speed × max(0.04, (room/3.8)^1.5), room × 0.45)). Caught at
        // 2.0, at distance 3.1: room 1.9, stretch 0.5^1.5 ≈ 0.354, 2.0 × 0.354 ≈ 0.71, cap 1.9 ×
        // 0.45 ≈ 0.86, so ≈ 0.71 per tick. The cap keeps one step from going past the stop edge.
        double speed = Math.max(0.003, Math.min(c.speed * Math.max(0.04, stretch), room * 0.45));
        projectile.setDeltaMovement(c.direction.scale(speed));
        // Flags the change so the new motion is sent to clients.
        projectile.hurtMarked = true;
    }

    /** Stops a projectile at the stop edge; false if the shell can't afford it. */
    private static boolean stop(ServerPlayer holder, Shell shell, ServerPlayer shielded, Projectile projectile, Caught c) {
        long now = holder.serverLevel().getGameTime();
        double threat = threat(projectile, c.speed);
        double cost = 0.0;
        // Harmless stops are free and don't count toward the burst limit.
        if (c.harmless) {
            shell.harmless++;
        } else {
            if (crowded(shell, now)) {
                shell.crowded++;
                note(shell, "crowded", threat, 0.0, now);
                return false;
            }
            // Covering doubles the price, as with upkeep.
            cost = stopCost(threat, shell.mastery) * (shielded == holder ? 1 : 2);
            if (!ManaPool.spend(holder, cost)) {
                shell.unpaid++;
                note(shell, "unpaid", threat, cost, now);
                return false;
            }
            shell.burst++;
            shell.stops++;
            SpellMastery.combat(holder, SPELL);
        }
        // The stop point becomes the anchor hover pins it to.
        c.anchor = projectile.position();
        c.since = now;
        // Harmless stops at tier 2 still get only HANG ticks, and fireworks a single tick.
        c.hold = projectile instanceof FireworkRocketEntity ? 1 : shell.tier >= 2 && !c.harmless ? HOLD : HANG;
        // Age 0: only the forward creep, no sag yet.
        hover(projectile, c, 0L);
        // Ripple size grows with threat: threat 12 gives 0.5 + 0.5 = 1.0.
        ripple(shielded, projectile.position(), 0.5 + threat / 24.0, false);
        lens(holder, shell, projectile, c);
        note(shell, c.harmless ? "harmless" : "shot", threat, cost, now);
        return true;
    }

    /** True once this second's paid stops reach the burst limit. */
    private static boolean crowded(Shell shell, long now) {
        // Burst resets when the game second (tick / 20) changes: ticks 40–59 share second 2.
        long second = now / 20;
        if (second != shell.second) {
            shell.second = second;
            shell.burst = 0;
        }
        // Callers bump burst only after paying, so with BURST_LIMIT 6 the seventh paid stop in one
        // second is refused.
        return shell.burst >= BURST_LIMIT;
    }

    /** Keeps a stopped projectile in place; short holds sag slowly. */
    private static void hover(Projectile projectile, Caught c, long age) {
        // Target motion is a 0.002 creep along the incoming direction.
        Vec3 want = c.direction.scale(0.002);
        // Short holds (HANG or less) not scheduled to be thrown also sag 0.0022 per tick of age:
        // after 12 ticks, −0.0264.
        if (c.hold <= HANG && c.throwAt < 0) want = want.add(0.0, -0.0022 * age, 0.0);
        // Motion is rewritten only when it differs, so clients aren't sent the same value every
        // tick.
        if (projectile.getDeltaMovement().distanceToSqr(want) > 1e-6) {
            projectile.setDeltaMovement(want);
            projectile.hurtMarked = true;
        }
        // Snaps back to the anchor once it has drifted more than 0.6 blocks (0.36 squared).
        if (c.anchor != null && projectile.position().distanceToSqr(c.anchor) > 0.36) {
            projectile.setPos(c.anchor);
            projectile.hasImpulse = true;
            projectile.hurtMarked = true;
        }
    }

    private static void restore(Projectile projectile, Caught c) {
        // Undoes what hold changed and removes HELD, so a later reload doesn't restore anything.
        projectile.setNoGravity(c.noGravity);
        if (projectile instanceof AbstractHurtingProjectile hurting) hurting.accelerationPower = c.acceleration;
        projectile.getPersistentData().remove(HELD);
    }

    /** Lets a projectile continue at its original velocity. */
    private static void free(Projectile projectile, Caught c) {
        fadeLens(c, anchorOf(projectile), 6);
        restore(projectile, c);
        // Continues at its catch-time velocity, whatever speed glide had cut it to.
        projectile.setDeltaMovement(c.direction.scale(c.speed));
        projectile.hasImpulse = true;
        projectile.hurtMarked = true;
    }

    /** Ends a hold: arrows drop, everything else folds away. */
    private static void release(Projectile projectile, Caught c) {
        fadeLens(c, anchorOf(projectile), 10);
        restore(projectile, c);
        // Marked passed so this shell doesn't catch it again as it drops.
        pass(projectile, c.holder);
        if (projectile instanceof AbstractArrow) {
            // Arrows drop: a slight forward drift and a downward push.
            projectile.setDeltaMovement(c.direction.scale(0.03).add(0.0, -0.08, 0.0));
            projectile.hurtMarked = true;
        } else {
            fold(projectile);
        }
    }

    private static void fold(Projectile projectile) {
        // Only a server level gets the fold visual and sound; the projectile is discarded in
        // either case.
        if (projectile.level() instanceof ServerLevel level) {
            ArtsVisuals.make(level, STYLE).part(FOLD).at(anchorOf(projectile)).radius(0.35 + projectile.getBbWidth())
                    .duration(16).send();
            ArtsTargets.sound(level, projectile.position(), SoundEvents.AMETHYST_CLUSTER_BREAK, 0.5f,
                    1.5f + level.random.nextFloat() * 0.3f);
        }
        projectile.discard();
    }

    /** Lets go of this holder's projectiles: all of them, or only the stopped ones. */
    private static void letGo(ServerPlayer holder, boolean all) {
        Iterator<Map.Entry<Projectile, Caught>> it = CAUGHT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Projectile, Caught> entry = it.next();
            Caught c = entry.getValue();
            // With all false, gliding projectiles (no anchor yet) are skipped and stay held.
            if (!c.holder.equals(holder.getUUID()) || !all && c.anchor == null) continue;
            it.remove();
            Projectile projectile = entry.getKey();
            if (projectile.isRemoved()) {
                fadeLens(c, anchorOf(projectile), 6);
                continue;
            }
            if (c.anchor == null) {
                free(projectile, c);
                continue;
            }
            // A throw already scheduled is carried out early when the holder is alive in the same
            // world, instead of being dropped.
            if (c.throwAt >= 0 && holder.isAlive() && holder.level() == projectile.level()) {
                fling(holder, projectile, c);
                continue;
            }
            release(projectile, c);
        }
    }

    /** Hostile projectiles this holder is paying to hold. */
    private static int held(UUID holder) {
        int n = 0;
        for (Caught c : CAUGHT.values()) {
            // Excludes gliding, harmless and scheduled projectiles, matching what second() charges
            // for.
            if (c.anchor != null && c.throwAt < 0 && !c.harmless && c.holder.equals(holder)) n++;
        }
        return n;
    }

    /** A projectile saved while held comes back with its own gravity and acceleration. */
    @SubscribeEvent public static void joined(EntityJoinLevelEvent event) {
        // Only entities loaded from disk on the server that carry HELD; CAUGHT isn't saved, so the
        // flags are restored and the former holder passed so her shell doesn't catch it again.
        if (event.loadedFromDisk() && !event.getLevel().isClientSide() && event.getEntity() instanceof Projectile projectile) {
            if (!projectile.getPersistentData().contains(HELD)) return;
            Guard.run(FEATURE, () -> {
                CompoundTag held = projectile.getPersistentData().getCompound(HELD);
                projectile.setNoGravity(held.getBoolean("noGravity"));
                if (projectile instanceof AbstractHurtingProjectile hurting) hurting.accelerationPower = held.getDouble("acceleration");
                projectile.getPersistentData().remove(HELD);
                if (held.hasUUID("holder")) pass(projectile, held.getUUID("holder"));
            });
        }
    }

    /** A caught projectile never hits its holder or the shielded player, and a stopped one hits nothing. */
    @SubscribeEvent(priority = EventPriority.HIGH) public static void impact(ProjectileImpactEvent event) {
        // Runs at HIGH priority, ahead of normal-priority listeners; only entity hits are
        // considered.
        if (!CAUGHT.isEmpty() && event.getRayTraceResult() instanceof EntityHitResult hit) {
            Guard.run(FEATURE, () -> {
                Caught c = CAUGHT.get(event.getProjectile());
                if (c == null) return;
                UUID struck = hit.getEntity().getUUID();
                // A gliding projectile may still hit bystanders; a stopped one is cancelled
                // against everything.
                if (c.anchor != null || struck.equals(c.shielded) || struck.equals(c.holder)) event.setCanceled(true);
            });
        }
    }

    // ---------- visuals ----------

    private static void lens(ServerPlayer holder, Shell shell, Projectile projectile, Caught c) {
        int lenses = 0;
        for (Caught other : CAUGHT.values()) {
            // Counts this holder's live lenses; at LENSES (24) the projectile is held without one.
            if (other.lens != null && other.holder.equals(holder.getUUID())) lenses++;
        }
        if (lenses >= LENSES) return;
        // Scales with width: 0.5 wide gives 0.5 × 1.2 + 0.28 = 0.88, kept within 0.35–1.2.
        double size = Math.clamp(projectile.getBbWidth() * 1.2 + 0.28, 0.35, 1.2);
        // Lasts the hold plus 20 ticks and follows the projectile as its target.
        c.lens = ArtsVisuals.make(holder.serverLevel(), STYLE).part(LENS).owner(holder).target(projectile)
                .power(shell.mastery, shell.tier).at(anchorOf(projectile)).vector(c.direction).radius(size)
                .duration(c.hold + 20).live().id();
    }

    private static void fadeLens(Caught c, Vec3 at, int ticks) {
        // Fading twice is harmless: the id is cleared after the first finish.
        if (c.lens == null) return;
        ArtsVisuals.finish(c.lens, at, ticks);
        c.lens = null;
    }

    private static void ripple(ServerPlayer shielded, Vec3 from, double size, boolean strained) {
        Vec3 center = shielded.getBoundingBox().getCenter();
        Vec3 dir = from.subtract(center);
        // A source at the exact centre falls back to the look direction.
        if (dir.lengthSqr() < 1e-6) dir = shielded.getLookAngle();
        dir = dir.normalize();
        ServerLevel level = shielded.serverLevel();
        // Placed 1.5 blocks from the centre toward the source; a strained ripple also carries the
        // source point, lasts longer and sounds like breaking.
        ArtsVisuals.make(level, STYLE).part(RIPPLE).owner(shielded).target(shielded).at(center.add(dir.scale(1.5))).vector(dir)
                .radius(Math.clamp(size, 0.35, 1.8)).points(strained ? List.of(from) : List.of())
                .duration(strained ? 30 : 24).send();
        ArtsTargets.sound(level, center, strained ? SoundEvents.AMETHYST_BLOCK_BREAK : SoundEvents.AMETHYST_BLOCK_CHIME,
                strained ? 0.9f : 0.7f, (strained ? 0.6f : 0.5f) + level.random.nextFloat() * 0.25f);
    }

    private static void note(Shell shell, String kind, double threat, double cost, long now) {
        // Threat and cost are rounded to one decimal for debug output.
        shell.last = Map.of("kind", kind, "threat", Math.round(threat * 10.0) / 10.0,
                "cost", Math.round(cost * 10.0) / 10.0, "tick", now);
    }

    // ---------- bodies ----------

    /** Below tier 1 allies are nudged off the shell too. */
    private static void bump(ServerPlayer p, Shell shell) {
        AABB box = p.getBoundingBox();
        long now = p.serverLevel().getGameTime();
        for (LivingEntity e : p.serverLevel().getEntitiesOfClass(LivingEntity.class, box.inflate(BUMP_REACH),
                x -> x != p && x.isAlive() && !x.isSpectator() && !(x instanceof ArmorStand) && !ArtsTargets.boss(x)
                        && x.getVehicle() != p && p.getVehicle() != x && !x.isPassengerOfSameVehicle(p))) {
            // Only allies are handled here, and only while tier is below 1; non-allies are kept
            // out by keep.
            if (!ArtsTargets.ally(p, e) || shell.tier >= 1) continue;
            Vec3 away = new Vec3(e.getX() - p.getX(), 0.0, e.getZ() - p.getZ());
            // A body exactly on the caster uses its entity id as an angle, giving a fixed
            // direction per entity.
            away = away.lengthSqr() < 0.0001 ? new Vec3(Math.cos(e.getId()), 0.0, Math.sin(e.getId())) : away.normalize();
            // A small horizontal shove of 0.14 with a 0.015 lift.
            e.push(away.x * 0.14, 0.015, away.z * 0.14);
            e.hurtMarked = true;
            // One ripple per body per 20 ticks.
            if (now - shell.bumped.getOrDefault(e.getId(), -100L) >= 20) {
                shell.bumped.put(e.getId(), now);
                ripple(p, e.getBoundingBox().getCenter(), 0.45, false);
            }
        }
        // Prunes entries older than 100 ticks once per 200; the two-tick window lets the
        // every-other-tick call still land in it.
        if (now % 200 < 2) shell.bumped.values().removeIf(t -> t < now - 100);
    }

    /** Keeps non-allied bodies out of the shell: mobs are moved out, players are slowed and shoved. */
    private static void keep(ServerPlayer p, Shell shell) {
        ServerLevel level = p.serverLevel();
        AABB box = p.getBoundingBox();
        Vec3 center = box.getCenter();
        long now = level.getGameTime();
        ResourceLocation slowing = slowing(p);
        HashSet<UUID> seen = new HashSet<>();
        HashSet<UUID> steered = new HashSet<>();
        // How far the caster moved since last tick; zero on the first call after stood is cleared.
        Vec3 step = shell.stood == null ? Vec3.ZERO : p.position().subtract(shell.stood);
        shell.stood = p.position();
        Vec3 back = Vec3.ZERO;
        // The caster's own vehicle stack is left out.
        Entity mine = p.getRootVehicle();
        // Roots only (passengers are judged through their stack), alive, and carrying at least one
        // non-allied body.
        for (Entity e : level.getEntitiesOfClass(Entity.class, box.inflate(6.0),
                x -> x != mine && !x.isPassenger() && x.isAlive() && held(p, x))) {
            AABB bulk = bulk(e);
            // Gap is measured to the whole stack's box; farther than the slow edge is ignored.
            double gap = gap(box, bulk);
            if (gap > SLOW_EDGE) continue;
            seen.add(e.getUUID());
            Double last = shell.gaps.get(e.getUUID());
            Vec3 from = bulk.getCenter().subtract(center);
            // Floating bodies are pushed in 3D, others only horizontally; airborne bodies with
            // feet near the caster's head height count as floating.
            boolean floats = e.isNoGravity() || e instanceof FlyingMob || e instanceof FlyingAnimal
                    || !e.onGround() && e.getY() > box.maxY - 0.2;
            Vec3 away = floats ? from : new Vec3(from.x, 0.0, from.z);
            away = away.lengthSqr() < 1e-6 ? new Vec3(Math.cos(e.getId()), 0.0, Math.sin(e.getId())) : away.normalize();
            // Bodies with no player in control are moved directly; players and player-ridden
            // stacks are slowed and shoved instead.
            if (!(e instanceof ServerPlayer) && !(e.getControllingPassenger() instanceof ServerPlayer)) {
                // only part of the approach since last tick is allowed, less the deeper it comes
                double target = gap;
                // Only part of the approach is allowed, scaled by through(last)^1.5. From last gap
                // 3.1 (through 0.5) to 2.5: target = 3.1 − 0.6 × 0.354 ≈ 2.89, so it is moved back
                // out about 0.39.
                if (last != null && gap < last) target = last - (last - gap) * Math.pow(through(last), 1.5);
                // Inside the stop edge the target becomes at least 0.35 beyond the deeper of
                // target and gap, capped at STOP_EDGE: gap 0.5 gives 0.85, so deep bodies leave in
                // steps of 0.35.
                if (target < STOP_EDGE) target = Math.min(STOP_EDGE, Math.max(target, gap) + 0.35);
                double out = target - gap;
                if (out > 0.001) {
                    Vec3 was = e.position();
                    // move respects collisions, so the body may go less far than out.
                    e.move(MoverType.SELF, away.scale(out));
                    Vec3 v = e.getDeltaMovement();
                    double inward = -v.dot(away);
                    // Cancels any inward velocity and adds 0.4 × out outward.
                    e.setDeltaMovement(v.add(away.scale(Math.max(0.0, inward) + out * 0.4)));
                    e.hurtMarked = true;
                    if (out > 0.04) rippleFor(p, shell, e, now);
                    // The gap is recomputed from the actual displacement for the pinned test and
                    // next tick's last gap.
                    gap = gap(box, bulk.move(e.position().subtract(was)));
                }
            } else {
                if (e instanceof LivingEntity body) {
                    // Movement share runs from 0.12 at the stop edge to 1.0 at the slow edge, by
                    // through(gap)^1.3.
                    slow(slowing, shell, body, 0.12 + 0.88 * Math.pow(through(gap), 1.3));
                    steered.add(e.getUUID());
                }
                double closing = last == null ? 0.0 : Math.max(0.0, last - gap);
                // A player closer than 0.85 is teleported out when clear finds a collision-free
                // shift.
                if (gap < 0.85 && e instanceof ServerPlayer other) {
                    Vec3 shift = clear(level, e, box, bulk, away);
                    if (shift != null) {
                        other.teleportTo(e.getX() + shift.x, e.getY() + shift.y, e.getZ() + shift.z);
                        bulk = bulk.move(shift);
                        gap = gap(box, bulk);
                    }
                }
                if (gap < 1.5) {
                    // Shove grows with depth and closing speed, capped at 0.9: gap 1.0 closing at
                    // 0.2 gives 0.3 + 0.26 + 0.1 = 0.66.
                    double shove = Math.min(0.9, (1.5 - gap) * 0.6 + closing * 1.3 + 0.1);
                    // Non-floating bodies get no upward push; only downward vertical motion is
                    // kept.
                    e.setDeltaMovement(away.x * shove, floats ? away.y * shove : Math.min(0.0, e.getDeltaMovement().y),
                            away.z * shove);
                    e.hurtMarked = true;
                    if (gap < STOP_EDGE) rippleFor(p, shell, e, now);
                }
            }
            // a body that can't be pushed further pushes the caster back instead
            double toward = Math.max(0.0, step.dot(away));
            // A pinned body pushes back when inside the stop edge, or within 1.5 when the caster
            // stepped toward it by more than 0.02; pushes from several bodies add up.
            if ((gap < STOP_EDGE || toward > 0.02 && gap < 1.5) && pinned(level, e, away)) {
                back = back.subtract(away.scale(Math.min(0.6, (1.5 - gap) * 0.6 + toward * 1.3 + 0.1)));
            }
            shell.gaps.put(e.getUUID(), gap);
        }
        if (back.lengthSqr() > 1e-6) {
            Vec3 flat = new Vec3(back.x, 0.0, back.z);
            // The push back is capped at 0.6 horizontally (0.36 squared); only downward vertical
            // motion is kept.
            if (flat.lengthSqr() > 0.36) flat = flat.normalize().scale(0.6);
            p.setDeltaMovement(flat.x, Math.min(0.0, p.getDeltaMovement().y), flat.z);
            p.hurtMarked = true;
        }
        // Gaps are trimmed to bodies seen this tick, so one that returns later starts with no last
        // gap.
        shell.gaps.keySet().retainAll(seen);
        // Slows are lifted from anyone not steered this tick.
        Iterator<UUID> it = shell.slowed.keySet().iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            if (steered.contains(id)) continue;
            it.remove();
            unslow(slowing, find(p.server, shell, id));
        }
    }

    /** True for a stack that carries a body the shell keeps out. */
    private static boolean held(ServerPlayer p, Entity x) {
        if (body(p, x)) return true;
        // A stack counts when any rider is a kept-out body, even if the root is not.
        for (Entity rider : x.getIndirectPassengers()) if (body(p, rider)) return true;
        return false;
    }

    private static boolean body(ServerPlayer p, Entity x) {
        // Living, not spectating, not an armour stand or ender dragon, and not an ally of the
        // caster.
        return x instanceof LivingEntity && !x.isSpectator() && !(x instanceof ArmorStand)
                && !(x instanceof EnderDragon) && !ArtsTargets.ally(p, x);
    }

    /** A shift that puts the body outside the stop edge without colliding, or null. */
    private static @Nullable Vec3 clear(ServerLevel level, Entity e, AABB holder, AABB bulk, Vec3 away) {
        // Starts with the shift reaching 0.15 beyond the stop edge, then up to four times enlarges
        // it by 1.5× the shortfall still left.
        double step = STOP_EDGE + 0.15 - gap(holder, bulk);
        for (int i = 0; i < 4; i++) {
            double reached = gap(holder, bulk.move(away.scale(step)));
            if (reached >= STOP_EDGE) break;
            step += (STOP_EDGE + 0.15 - reached) * 1.5;
        }
        Vec3 shift = away.scale(step);
        Vec3 moved = Entity.collideBoundingBox(e, shift, e.getBoundingBox(), level, List.of());
        // Accepted only if collision doesn't change the shift by more than 0.01 (0.0001 squared).
        return moved.distanceToSqr(shift) < 0.0001 ? shift : null;
    }

    private static boolean pinned(ServerLevel level, Entity e, Vec3 away) {
        Vec3 push = away.scale(0.3);
        // Pinned when collision lets through less than half of a 0.3 push (length squared under a
        // quarter).
        return Entity.collideBoundingBox(e, push, e.getBoundingBox(), level, List.of()).lengthSqr() < push.lengthSqr() * 0.25;
    }

    private static AABB bulk(Entity stack) {
        AABB bulk = stack.getBoundingBox();
        // Grows the root's box over every indirect passenger.
        for (Entity rider : stack.getIndirectPassengers()) bulk = bulk.minmax(rider.getBoundingBox());
        return bulk;
    }

    /** 0 at the stop edge, 1 at the slow edge. */
    private static double through(double gap) {
        // Gap 3.1 gives (3.1 − 1.2) / 3.8 = 0.5.
        return Math.clamp((gap - STOP_EDGE) / 3.8, 0.0, 1.0);
    }

    static double gap(AABB a, AABB b) {
        // Per-axis separation, 0 where the boxes overlap on that axis; overlapping boxes have gap
        // 0.
        double dx = Math.max(0.0, Math.max(a.minX - b.maxX, b.minX - a.maxX));
        double dy = Math.max(0.0, Math.max(a.minY - b.maxY, b.minY - a.maxY));
        double dz = Math.max(0.0, Math.max(a.minZ - b.maxZ, b.minZ - a.maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static ResourceLocation slowing(ServerPlayer holder) {
        // One modifier id per holder, so slows from different shells don't overwrite one another
        // and each removes only its own.
        return ResourceLocation.fromNamespaceAndPath("arcana", "infinity_slow/" + holder.getUUID());
    }

    private static void slow(ResourceLocation id, Shell shell, LivingEntity body, double share) {
        // Rounded to steps of 0.05: 0.437 becomes 0.45.
        double stepped = Math.round(Math.clamp(share, 0.0, 1.0) * 20.0) / 20.0;
        Double before = shell.slowed.put(body.getUUID(), stepped);
        // An unchanged share needs no attribute update; the map is updated even when the body has
        // no speed attribute.
        if (before != null && before == stepped) return;
        AttributeInstance speed = body.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        // A share of 0.45 becomes −0.55 with ADD_MULTIPLIED_TOTAL, leaving 45% of the speed; a
        // full share removes the modifier.
        if (stepped >= 1.0) speed.removeModifier(id);
        else speed.addOrUpdateTransientModifier(new AttributeModifier(id, stepped - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void unslow(ResourceLocation id, @Nullable LivingEntity body) {
        AttributeInstance speed = body == null ? null : body.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(id);
    }

    private static @Nullable LivingEntity find(MinecraftServer server, Shell shell, UUID id) {
        // Looks in the shell's world first, then among online players.
        return shell.home.getEntity(id) instanceof LivingEntity body ? body : server.getPlayerList().getPlayer(id);
    }

    /** Drops every slow and gap the shell has applied. */
    private static void loosen(ServerPlayer p, Shell shell) {
        ResourceLocation slowing = slowing(p);
        // Lifts every slow this shell applied, then forgets gaps and the last stand point.
        for (UUID id : shell.slowed.keySet()) unslow(slowing, find(p.server, shell, id));
        shell.slowed.clear();
        shell.gaps.clear();
        shell.stood = null;
    }

    private static void rippleFor(ServerPlayer p, Shell shell, Entity e, long now) {
        // Shares the bumped timestamps with bump, so a body gets at most one ripple per 20 ticks
        // from either.
        if (now - shell.bumped.getOrDefault(e.getId(), -100L) < 20) return;
        shell.bumped.put(e.getId(), now);
        ripple(p, e.getBoundingBox().getCenter(), Math.clamp(e.getBbWidth(), 0.45, 1.4), false);
    }

    /** Below tier 1 the shell keeps items out as well. */
    @SubscribeEvent public static void pickup(ItemEntityPickupEvent.Pre event) {
        if (!SHELLS.isEmpty() && event.getPlayer() instanceof ServerPlayer p) {
            Shell shell = SHELLS.get(p.getUUID());
            // Below tier 1 the shell's owner can't pick items up.
            if (shell != null && shell.tier < 1) Guard.run(FEATURE, () -> event.setCanPickup(TriState.FALSE));
        }
    }

    // ---------- rays and blows ----------

    private static @Nullable SpellRays.Defense stopRay(ServerPlayer attacker, ServerPlayer defender, Vec3 incoming, Vec3 at, double threat) {
        if (SHELLS.isEmpty()) return null;
        ServerPlayer holder = holderOf(defender);
        // Rays cast by the holder herself aren't stopped.
        if (holder == null || attacker == holder) return null;
        Shell shell = SHELLS.get(holder.getUUID());
        SpellRays.Defense[] out = {null};
        // The result comes out of Guard.run through a one-element array, since a lambda can't
        // assign a local variable.
        Guard.run(FEATURE, holder, () -> out[0] = ray(holder, shell, defender, attacker, incoming, threat));
        return out[0];
    }

    private static @Nullable SpellRays.Defense ray(ServerPlayer holder, Shell shell, ServerPlayer shielded, ServerPlayer attacker,
            Vec3 incoming, double threat) {
        if (allowed(holder, shell, attacker)) return null;
        Vec3 back = incoming.lengthSqr() < 1e-8 ? shielded.getLookAngle() : incoming.normalize().scale(-1.0);
        // A point 3 blocks back along the ray stands in for the source in the side test and
        // ripple.
        Vec3 from = shielded.getBoundingBox().getCenter().add(back.scale(3.0));
        if (behind(shielded, from) && holder.getRandom().nextDouble() < slipChance(shell.mastery)) {
            shell.slipped++;
            return null;
        }
        long now = holder.serverLevel().getGameTime();
        if (crowded(shell, now)) {
            shell.crowded++;
            note(shell, "crowded", threat, 0.0, now);
            return null;
        }
        // Overwhelming rays that an absorbing or deflecting aura can take are left to it at no
        // cost.
        boolean overwhelming = threat > overwhelm(shell.mastery);
        // an aura that can take it whole is left to do so
        if (overwhelming && (AbsorbingAura.canAbsorb(shielded, attacker) || DeflectingAura.canDeflect(shielded, attacker))) {
            note(shell, "ray to aura", threat, 0.0, now);
            return null;
        }
        // Same price rule as a stopped projectile, doubled for a covered ally.
        double cost = stopCost(threat, shell.mastery) * (shielded == holder ? 1 : 2);
        if (!ManaPool.spend(holder, cost)) {
            shell.unpaid++;
            note(shell, "unpaid", threat, cost, now);
            return null;
        }
        shell.burst++;
        if (overwhelming) {
            // the ray goes through; its damage this tick is halved in strike()
            HALVED.put(shielded.getUUID(), new Mark(now, attacker.getUUID()));
            shell.halved++;
            ripple(shielded, from, 1.6, true);
            note(shell, "ray overwhelmed", threat, cost, now);
            return null;
        }
        shell.rays++;
        ripple(shielded, from, 0.6 + threat / 20.0, false);
        SpellMastery.combat(holder, SPELL);
        note(shell, "ray", threat, cost, now);
        // Returning a Defense naming the shielded player stops the ray; null in every other branch
        // lets it through.
        return new SpellRays.Defense(shielded, null);
    }

    private static float incoming(LivingIncomingDamageEvent event, LivingEntity target, @Nullable LivingEntity attacker,
            boolean spell, float amount) {
        // Damage to anything but a player under a shell passes unchanged.
        if (SHELLS.isEmpty() || !(target instanceof ServerPlayer shielded)) return amount;
        ServerPlayer holder = holderOf(shielded);
        if (holder == null) return amount;
        Shell shell = SHELLS.get(holder.getUUID());
        float[] left = {amount};
        Guard.run(FEATURE, holder, () -> left[0] = strike(event, holder, shell, shielded, attacker, spell, amount));
        return left[0];
    }

    private static float strike(LivingIncomingDamageEvent event, ServerPlayer holder, Shell shell, ServerPlayer shielded,
            @Nullable LivingEntity attacker, boolean spell, float amount) {
        // Self-inflicted damage, from holder or shielded, passes.
        if (attacker == holder || attacker == shielded) return amount;
        DamageSource source = event.getSource();
        if (NewEyePowers.accurateDamage(source, shielded)) return amount;
        // a hit that won't land through the invulnerability window costs nothing
        if (shielded.invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN) && amount <= lastHurt(shielded)) return amount;

        long now = holder.serverLevel().getGameTime();
        // Cost multiplier: double when protecting a covered ally.
        double share = shielded == holder ? 1.0 : 2.0;
        // Explosions are always halved, free and without touching the burst count.
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            shell.halved++;
            return amount * 0.5f;
        }
        Entity direct = source.getDirectEntity();
        // A projectile hit, not a melee blow where the direct entity is the attacker.
        if (direct instanceof Projectile projectile && direct != attacker) {
            CompoundTag data = projectile.getPersistentData();
            if (data.hasUUID(HALF) && data.getUUID(HALF).equals(holder.getUUID())) {
                // The HALF mark is consumed on the first hit, paid or not.
                data.remove(HALF);
                if (crowded(shell, now)) {
                    shell.crowded++;
                    note(shell, "crowded", amount, 0.0, now);
                    return amount;
                }
                double cost = stopCost(amount, shell.mastery) * share;
                if (!ManaPool.spend(holder, cost)) {
                    shell.unpaid++;
                    note(shell, "unpaid", amount, cost, now);
                    return amount;
                }
                shell.burst++;
                shell.halved++;
                ripple(shielded, projectile.position(), 1.6, true);
                note(shell, "shot overwhelmed", amount, cost, now);
                // A paid overwhelming shot only loses half.
                return amount * 0.5f;
            }
            // Passed, already held or removed projectiles are outside the shell's reach here.
            if (passed(projectile, holder.getUUID()) || CAUGHT.containsKey(projectile) || projectile.isRemoved()) return amount;
            // Only a projectile within 2 + its speed of the body is treated as having reached it.
            if (!shielded.getBoundingBox().inflate(2.0 + projectile.getDeltaMovement().length()).contains(projectile.position())) return amount;
            if (allowed(holder, shell, DeflectingAura.combatOwner(projectile))) return amount;
            if (projectile.getDeltaMovement().length() > speedLimit(shell.mastery)) {
                shell.fast++;
                return amount;
            }
            if (behind(shielded, projectile.position()) && holder.getRandom().nextDouble() < slipChance(shell.mastery)) {
                shell.slipped++;
                return amount;
            }
            // Otherwise absorbed at the projectile price.
            return skin(event, holder, shell, shielded, projectile.position(), amount,
                    stopCost(amount, shell.mastery) * share, projectile);
        }
        // Melee blows use blowCost and the attacker's eye position for the side test.
        if (attacker != null && ArtsDamage.melee(source)) {
            if (allowed(holder, shell, attacker)) return amount;
            if (behind(shielded, attacker.getEyePosition()) && holder.getRandom().nextDouble() < slipChance(shell.mastery)) {
                shell.slipped++;
                return amount;
            }
            return skin(event, holder, shell, shielded, attacker.getEyePosition(), amount,
                    blowCost(amount, shell.mastery) * share, null);
        }
        Mark mark = HALVED.get(shielded.getUUID());
        // Halves spell damage once when the tick and attacker match the ray mark.
        if (spell && mark != null && mark.tick() == now && attacker != null && mark.attacker().equals(attacker.getUUID())) {
            HALVED.remove(shielded.getUUID());
            return amount * 0.5f;
        }
        return amount;
    }

    /** LivingEntity.lastHurt, read reflectively; 0 if unavailable. */
    private static float lastHurt(LivingEntity e) {
        // After any failure 0 is returned, so the invulnerability check in strike passes only
        // amounts of 0 or less.
        if (lastHurtBroken) return 0f;
        try {
            if (lastHurt == null) {
                // Reads LivingEntity.lastHurt by name through reflection; the Field is looked up
                // once and cached.
                Field field = LivingEntity.class.getDeclaredField("lastHurt");
                field.setAccessible(true);
                lastHurt = field;
            }
            return lastHurt.getFloat(e);
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            lastHurtBroken = true;
            return 0f;
        }
    }

    /** Absorbs a blow or shot at the body for mana; an overwhelming one is only halved. */
    private static float skin(LivingIncomingDamageEvent event, ServerPlayer holder, Shell shell, ServerPlayer shielded,
            Vec3 from, float amount, double cost, @Nullable Projectile projectile) {
        long now = holder.serverLevel().getGameTime();
        if (crowded(shell, now)) {
            shell.crowded++;
            note(shell, "crowded", amount, 0.0, now);
            return amount;
        }
        if (!ManaPool.spend(holder, cost)) {
            shell.unpaid++;
            note(shell, "unpaid", amount, cost, now);
            return amount;
        }
        shell.burst++;
        // An overwhelming hit is still paid for but only halved.
        if (amount > overwhelm(shell.mastery)) {
            shell.halved++;
            ripple(shielded, from, 1.6, true);
            note(shell, projectile == null ? "blow overwhelmed" : "shot overwhelmed", amount, cost, now);
            return amount * 0.5f;
        }
        if (projectile == null) shell.blows++;
        else shell.stops++;
        ripple(shielded, from, 0.5 + amount / 20.0f, false);
        SpellMastery.combat(holder, SPELL);
        note(shell, projectile == null ? "blow" : "shot", amount, cost, now);
        // Tridents that land are marked passed rather than held.
        if (projectile instanceof ThrownTrident) {
            pass(projectile, holder.getUUID());
        } else if (projectile != null) {
            // hold the projectile where it struck
            Vec3 velocity = projectile.getDeltaMovement();
            // A still projectile takes the direction from the strike point to the body centre.
            Vec3 dir = velocity.lengthSqr() > 1e-8 ? velocity.normalize()
                    : shielded.getBoundingBox().getCenter().subtract(from).normalize();
            // Speed is at least 0.3, which sets a minimum throw-back speed later; harmless stays
            // false, so it counts in held() and costs HOLD_COST at tier 2.
            Caught c = new Caught(holder.getUUID(), shielded.getUUID(), dir, Math.max(0.3, velocity.length()),
                    projectile instanceof AbstractHurtingProjectile hurting ? hurting.accelerationPower : 0.0,
                    projectile.isNoGravity());
            hold(projectile, c);
            // Anchored where it struck, skipping the glide.
            c.anchor = projectile.position();
            c.since = now;
            c.hold = projectile instanceof FireworkRocketEntity ? 1 : shell.tier >= 2 ? HOLD : HANG;
            lens(holder, shell, projectile, c);
        }
        // A fully absorbed hit is cancelled outright as well as reduced to 0.
        event.setCanceled(true);
        return 0f;
    }

    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        Guard.always("Infinity (cleanup)", () -> {
            // Only the maps are cleared; no visual is finished and no projectile restored.
            SHELLS.clear();
            COVERED.clear();
            CAUGHT.clear();
            HALVED.clear();
        });
    }

    public static Map<String, Object> debug(ServerPlayer p) {
        Shell shell = SHELLS.get(p.getUUID());
        // A non-holder reports whether someone covers her.
        if (shell == null) return Map.of("active", false, "coveredBy", String.valueOf(COVERED.get(p.getUUID())));

        int gliding = 0, hanging = 0, throwing = 0, lenses = 0;
        for (Caught c : CAUGHT.values()) {
            if (!c.holder.equals(p.getUUID())) continue;
            // Gliding means no anchor yet, throwing means a throw is scheduled, hanging means
            // stopped and waiting.
            if (c.anchor == null) gliding++;
            else if (c.throwAt >= 0) throwing++;
            else hanging++;
            if (c.lens != null) lenses++;
        }
        ServerPlayer ally = shell.covered == null ? null : p.server.getPlayerList().getPlayer(shell.covered);
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("active", true);
        out.put("mastery", shell.mastery);
        out.put("tier", shell.tier);
        out.put("covered", ally == null ? "" : ArcanaText.english(ally.getName()));
        // Rounded to one decimal; −1 when no ally is covered or she is offline.
        out.put("coverDistance", ally == null ? -1.0 : Math.round(ally.distanceTo(p) * 10.0f) / 10.0);
        out.put("gliding", gliding);
        out.put("hanging", hanging);
        out.put("throwing", throwing);
        out.put("lenses", lenses);
        out.put("stops", shell.stops);
        out.put("blows", shell.blows);
        out.put("rays", shell.rays);
        out.put("halved", shell.halved);
        out.put("returned", shell.returned);
        out.put("harmless", shell.harmless);
        out.put("passed", Map.of("fast", shell.fast, "behind", shell.slipped, "crowded", shell.crowded, "unpaid", shell.unpaid));
        out.put("thisSecond", shell.burst);
        out.put("limits", Map.of("speed", speedLimit(shell.mastery), "slip", slipChance(shell.mastery),
                "overwhelm", overwhelm(shell.mastery)));
        out.put("last", shell.last);
        // ManaPool.refresh's result, rounded to a whole number.
        out.put("magicule", Math.round(ManaPool.refresh(p)));
        return out;
    }
}
