/*
 * Runs a melee-triggered spell that works in two stages. Casting arms the caster for a window that
 * scales with mastery. A lowest-priority incoming-damage handler notes a melee enemy target, and
 * the post-damage handler brands that target on the same tick unless the hit was fully blocked.
 * Branding starts a BorrowedFuseChain task. While any chain runs, other handlers cancel blows and
 * explosions from held bodies, cut claimed lethal hits down to one health, and pass totem use to
 * the chains. The static ARMED, CHAINS, LAST and DOOMED collections are shared server-side state;
 * their tasks are cancelled when the server is stopping and everything is cleared once it has
 * stopped.
 */
package dev.arcana.magic.arts.intermediate;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.radiation.RadiationBalance;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingUseTotemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Arcana Arts: Borrowed Fuse.
 *
 * Arms the caster for a window; the next melee hit that lands on an enemy brands it and starts a fuse chain
 * that holds the body and detonates it.
 */
@EventBusSubscriber(modid = "arcana")
public final class BorrowedFuse {
    public static final String SPELL = "arcana:borrowed_fuse";
    public static final int STYLE = 604;
    /**
     * Part numbers handed to ArtsVisuals; FIST and BRAND are the ones this class sets.
     */
    public static final int FIST = 0;
    public static final int BRAND = 1;
    public static final int BLAST = 2;
    public static final int SCORCH = 3;
    public static final int LENT = 0;
    public static final int CHAINED = 1;
    public static final int CHARGED_CHAIN = 2;
    public static final int FADED = 0;
    public static final int BURST = 1;
    public static final int DEFUSED = 2;
    public static final int CUT = 3;
    static final String FEATURE = "Arcana Arts: Borrowed Fuse";

    /**
     * Each BASE/FULL pair gives the value at mastery 0 and at mastery 10, blended by lerp. For
     * example, the window runs from 120 ticks up to 200.
     */
    public static final int WINDOW_BASE = 120;
    public static final int WINDOW_FULL = 200;
    public static final int FUSE_BASE = 30;
    public static final int FUSE_FULL = 20;
    /**
     * Fuse length used instead of fuse(mastery) when the branded body is a player.
     */
    public static final int PLAYER_FUSE = 50;
    public static final double POWER_BASE = 3.0;
    public static final double POWER_FULL = 4.0;
    public static final double RADIUS_PER_POWER = 2.0;
    public static final double CRATER_PER_POWER = 0.9;

    public static final float DAMAGE_BASE = 14.0f;
    public static final float DAMAGE_FULL = 20.0f;
    public static final double FALLOFF = 0.85;

    public static final int COOLDOWN_BASE = 120;
    public static final int COOLDOWN_FULL = 80;
    public static final int COST = 22;
    public static final int MASTER_COST = 33;
    public static final int MAXIMUM_COST = 48;

    public static final double SCORCH_RADIUS = 3.0;
    public static final int SCORCH_TICKS = 120;
    public static final int SCORCH_LINGER = 40;
    public static final int ASH_TICKS = 40;
    public static final int RADIATION_AMPLIFIER = 1;
    /**
     * Computed once, when the class loads, from the radiation amplifier.
     */
    public static final float RADIATION_DAMAGE = RadiationBalance.damage(RADIATION_AMPLIFIER);

    /**
     * CHAIN_MASTER and CHAIN_MAXIMUM are the counts chains(tier) returns for tier 1 and tier 2 or
     * above.
     */
    public static final int CHAIN_FUSE = 16;
    public static final int CHAIN_GAP_MIN = 4;
    public static final int CHAIN_GAP_MAX = 7;
    public static final int CHAIN_MASTER = 3;
    public static final int CHAIN_MAXIMUM = 5;

    /**
     * Charged multiplier and cap for blastDamage. At mastery 10, 20 × 1.4 = 28 reaches the cap
     * exactly; at mastery 0 it gives 19.6.
     */
    public static final double CHARGED = 1.4;
    public static final float CHARGED_CAP = 28.0f;
    /**
     * Measured in overworld game ticks by headReady and headWait.
     */
    public static final int HEAD_COOLDOWN = 12_000;

    static final double THROW = 1.1;
    static final double LIFT = 0.45;
    public static final int BLAST_TICKS = 100;
    public static final int FIST_TAIL = 20;
    /**
     * Upper bound in ticks on how long a chain task may run.
     */
    static final int CHAIN_LIMIT = 1_200;
    static final int MARK_LEVEL = 9;
    static final int TOTEM_GRACE = 2;
    public static final int GROUND_DEPTH = 4;

    /**
     * Keys in entity persistent data: the tick a head was last taken, and a mob's saved no-AI
     * flag.
     */
    static final String HEAD_KEY = "arcana_borrowed_fuse_head";
    static final String HELD_KEY = "arcana_borrowed_fuse_held";

    /**
     * An untargeted active art with no fixed cost here; release is its cast handler.
     */
    public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0, BorrowedFuse::release);

    /**
     * ARMED holds at most one entry per caster. LAST keeps each caster's final chain state for
     * debug, and DOOMED queues mobs to kill on the next server tick.
     */
    private static final Map<UUID, Armed> ARMED = new HashMap<>();
    static final List<BorrowedFuseChain> CHAINS = new ArrayList<>();
    private static final Map<UUID, Map<String, Object>> LAST = new HashMap<>();
    private static final List<LivingEntity> DOOMED = new ArrayList<>();

    static {
        // Registers refuse as a death backstop with ArtsStatus.
        ArtsStatus.listen(BorrowedFuse::refuse);
    }

    private BorrowedFuse() {
    }

    /**
     * Mastery outside 0..10 is clamped, so mastery 15 scales like 10 and negative mastery like 0.
     */
    private static int practice(int mastery) {
        return Math.clamp(mastery, 0, 10);
    }

    /**
     * Linear blend by practice out of ten. For the window at mastery 5: 120 + 80 × 5 / 10 = 160.
     */
    private static double lerp(double base, double full, int mastery) {
        return base + (full - base) * practice(mastery) / 10.0;
    }

    public static int window(int mastery) {
        return (int) Math.round(lerp(WINDOW_BASE, WINDOW_FULL, mastery));
    }

    /**
     * Falls as mastery rises. At mastery 3: 30 − 10 × 0.3 = 27 ticks.
     */
    public static int fuse(int mastery) {
        return (int) Math.round(lerp(FUSE_BASE, FUSE_FULL, mastery));
    }

    public static double power(int mastery) {
        return lerp(POWER_BASE, POWER_FULL, mastery);
    }

    /**
     * Power 3 gives a radius of 6 and a crater of 2.7.
     */
    public static double radius(double power) {
        return RADIUS_PER_POWER * power;
    }

    public static float crater(double power) {
        return (float) (CRATER_PER_POWER * power);
    }

    public static float damage(int mastery) {
        return (float) lerp(DAMAGE_BASE, DAMAGE_FULL, mastery);
    }

    public static float blastDamage(int mastery, boolean charged) {
        float d = damage(mastery);
        return charged ? Math.min(CHARGED_CAP, (float) (d * CHARGED)) : d;
    }

    /**
     * Falls from 120 to 80 ticks, so mastery 5 gives 100.
     */
    public static int cooldown(int mastery) {
        return (int) Math.round(lerp(COOLDOWN_BASE, COOLDOWN_FULL, mastery));
    }

    /**
     * Tier 0 or below gives 0, tier 1 gives 3, and tier 2 or higher gives 5.
     */
    public static int chains(int tier) {
        return tier >= 2 ? CHAIN_MAXIMUM : tier >= 1 ? CHAIN_MASTER : 0;
    }

    /**
     * One armed window per cast. level and last track the caster as they move. candidate and
     * candidateTick link the two damage events of a single hit. used marks the spark as spent, and
     * replaced marks an entry superseded by a newer cast.
     */
    static final class Armed {
        final UUID caster;
        ServerLevel level;
        final int mastery, tier, seed, window;
        ArtsTasks.Task task;
        UUID visual;
        @Nullable LivingEntity candidate;
        long candidateTick = -1L;
        boolean used;
        boolean replaced;
        Vec3 struck = Vec3.ZERO;
        Vec3 last;

        /**
         * Mastery, tier, seed and window are fixed from the cast when it is created.
         */
        Armed(ServerPlayer p, ArtsCast cast) {
            this.caster = p.getUUID();
            this.level = p.serverLevel();
            this.mastery = cast.mastery;
            this.tier = cast.tier;
            this.seed = cast.seed();
            this.window = BorrowedFuse.window(cast.mastery);
            this.last = p.position();
        }
    }

    static void release(ServerPlayer p, ArtsCast cast) {
        ServerLevel level = p.serverLevel();
        // replaced is set before the cancel so that disarm, when it runs for the old entry, uses
        // the short fade and plays no extinguish sounds.
        Armed old = ARMED.get(p.getUUID());
        if (old != null) {
            old.replaced = true;
            ArtsTasks.cancel(old.task);
        }
        // A paid cast restarts the cooldown with the time since the cast began already taken off.
        if (cast.paid > 0) {
            ManaPool.clearCooldown(p, SPELL);
            // The remaining cooldown is cut by the ticks since the cast began, with a floor of
            // one. For example, a cooldown of 100 with 30 ticks elapsed gives 70.
            ManaPool.cooldown(p, SPELL, Math.max(1, cooldown(cast.mastery) - (int) (level.getGameTime() - cast.started)));
        }

        Armed a = new Armed(p, cast);
        a.visual = ArtsVisuals.make(level, STYLE).part(FIST).owner(p).target(p).power(cast.mastery, cast.tier)
                .at(p.position()).radius(1).duration(a.window + 20).seed(cast.seed()).live().id();
        // This overwrites any older entry. disarm's two-argument remove then leaves the new entry
        // in place.
        ARMED.put(p.getUUID(), a);

        // Each tick the caster's position is recorded, and the callback reports whether the spark
        // is still unspent; the end callback hands off to disarm.
        a.task = ArtsTasks.start(p, SPELL, a.window, (t, c, age) -> {
            a.last = c.position();
            return !a.used;
        }, (t, c, reason) -> disarm(a, reason))
                .followsCaster(c -> {
                    ArtsVisuals.rehome(a.visual, c.serverLevel(), c.position());
                    a.level = c.serverLevel();
                    a.last = c.position();
                    a.candidate = null;
                });

        Vec3 at = p.getEyePosition();
        ArtsTargets.sound(level, at, SoundEvents.FLINTANDSTEEL_USE, 1.1f, 0.8f);
        ArtsTargets.sound(level, at, SoundEvents.FIRECHARGE_USE, 0.45f, 1.7f);
        ArtsTargets.sound(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, 0.55f);
    }

    private static void disarm(Armed a, ArtsTasks.Reason reason) {
        // Removes the entry only if it still maps to this Armed, so a newer cast is never
        // unregistered.
        ARMED.remove(a.caster, a);
        if (a.used) {
            // The spark was already spent on a body; keep that strike connected to the body it hit.
            ArtsVisuals.Effect e = ArtsVisuals.current(a.visual);
            if (e != null) {
                ServerPlayer p = a.level.getServer().getPlayerList().getPlayer(a.caster);
                // The link is drawn from the caster if they are in the same level, otherwise from
                // the effect's origin. A 100-block offset is scaled down to 64, and a near-zero
                // offset is given a small upward length.
                Vec3 from = p != null && p.level() == a.level ? p.position() : e.origin();
                Vec3 offset = a.struck.subtract(from);
                if (offset.lengthSqr() > 64 * 64) offset = offset.normalize().scale(64);
                if (offset.lengthSqr() < 1.0E-4) offset = new Vec3(0, 0.02, 0);
                ArtsVisuals.update(e.with(BRAND, from, offset, e.born(), e.duration(), e.points()), a.level);
            }
            ArtsVisuals.finish(a.visual, 6);
            return;
        }
        // An unspent window fades over 16 ticks, or 6 when replaced. A replaced window returns
        // before the sounds.
        ArtsVisuals.finish(a.visual, a.last, a.replaced ? 6 : 16);
        if (a.replaced) return;
        ServerPlayer p = a.level.getServer().getPlayerList().getPlayer(a.caster);
        if (p != null && p.level() == a.level) {
            ArtsTargets.sound(a.level, p.getEyePosition(), SoundEvents.FIRE_EXTINGUISH, 0.5f, 1.5f);
            ArtsTargets.sound(a.level, p.getEyePosition(), SoundEvents.CANDLE_EXTINGUISH, 1.0f, 0.8f);
        }
    }

    // -- the brand and the strike ----------------------------------------------

    /** Runs last and only notes the melee target; the brand itself waits for the damage to land. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void incoming(LivingIncomingDamageEvent event) {
        // Cheap exit while nobody is armed, since this runs on every incoming hit.
        if (ARMED.isEmpty()) return;
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide || !(event.getSource().getEntity() instanceof ServerPlayer p)) return;
        Armed a = ARMED.get(p.getUUID());
        // The attacker must be armed, with the spark unspent, and still in the level their window
        // recorded.
        if (a == null || a.used || a.level != p.serverLevel()) return;
        Guard.run(FEATURE, p, () -> {
            // Only a melee hit on an enemy other than the caster is noted. The tick stamp lets
            // dealt insist on the very same hit.
            if (ArtsDamage.melee(event.getSource()) && target != p && ArtsTargets.enemy(p, target)) {
                a.candidate = target;
                a.candidateTick = p.serverLevel().getGameTime();
            }
        });
    }

    @SubscribeEvent
    public static void dealt(LivingDamageEvent.Post event) {
        if (ARMED.isEmpty()) return;
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide || !(event.getSource().getEntity() instanceof ServerPlayer p)) return;
        Armed a = ARMED.get(p.getUUID());
        // The candidate is compared by identity, so damage to any other body is ignored.
        if (a == null || a.used || a.candidate != target) return;
        Guard.run(FEATURE, p, () -> {
            // A hit landing on a later tick than it was noted, or one that is not melee, does not
            // brand.
            if (a.candidateTick != p.serverLevel().getGameTime() || !ArtsDamage.melee(event.getSource()))
                return;
            // A hit that was blocked in full does not brand.
            if (event.getBlockedDamage() > 0 && event.getBlockedDamage() >= event.getOriginalDamage() - 1.0E-4f)
                return;
            brand(p, a, target);
        });
    }

    /** A body held by a chain deals no damage. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void heldBlow(LivingIncomingDamageEvent event) {
        // Runs first and cancels any damage whose source entity is a living body some chain holds.
        if (CHAINS.isEmpty() || event.getEntity().level().isClientSide) return;
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        Guard.run(FEATURE, () -> {
            if (held(attacker)) event.setCanceled(true);
        });
    }

    // A body held by a chain cannot set off its own explosions.
    @SubscribeEvent
    public static void heldExplosion(ExplosionEvent.Start event) {
        // Only explosions whose direct source entity is a living body are checked.
        if (CHAINS.isEmpty() || event.getLevel().isClientSide()
                || !(event.getExplosion().getDirectSourceEntity() instanceof LivingEntity source)) return;
        Guard.run(FEATURE, () -> {
            if (held(source)) event.setCanceled(true);
        });
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void totem(LivingUseTotemEvent event) {
        if (CHAINS.isEmpty() || event.getEntity().level().isClientSide) return;
        Guard.run(FEATURE, () -> {
            // Every running chain is told about the totem use and decides for itself whether the
            // body is one of its own.
            for (BorrowedFuseChain c : CHAINS) c.saved(event.getEntity());
        });
    }

    static boolean held(LivingEntity e) {
        // Linear scan over all running chains.
        for (BorrowedFuseChain c : CHAINS) if (c.holds(e)) return true;
        return false;
    }

    static boolean marking(LivingEntity e, BorrowedFuseChain.Bomb except) {
        // true if any chain reports the body as marked; except is passed through to each chain.
        for (BorrowedFuseChain c : CHAINS) if (c.marking(e, except)) return true;
        return false;
    }

    private static void brand(ServerPlayer p, Armed a, LivingEntity target) {
        // used is set first so that further damage events this tick cannot brand a second body.
        a.used = true;
        a.candidate = null;
        // The strike point sits at 55% of the body's height and is later used by disarm to draw
        // the link.
        a.struck = target.position().add(0, target.getBbHeight() * 0.55, 0);
        BorrowedFuseChain chain = new BorrowedFuseChain(p, a.mastery, a.tier, a.seed);
        int fuse = target instanceof Player ? PLAYER_FUSE : fuse(a.mastery);
        // The chain joins CHAINS before its task starts and before it brands, so the held and
        // lethal handlers see it at once.
        CHAINS.add(chain);
        // The chain steps every tick for up to CHAIN_LIMIT ticks and ends through ended.
        chain.task = ArtsTasks.start(p, SPELL, CHAIN_LIMIT, (t, c, age) -> chain.step(c),
                (t, c, reason) -> ended(chain, c, reason));
        chain.brand(p, target, fuse);
        // The armed window ends once the brand is placed.
        ArtsTasks.cancel(a.task);
    }

    /**
     * Unregisters the chain, lets it clean up, and stores its final state keyed by the end
     * reason's name.
     */
    private static void ended(BorrowedFuseChain chain, @Nullable ServerPlayer caster, ArtsTasks.Reason reason) {
        CHAINS.remove(chain);
        chain.end(caster, reason);
        LAST.put(chain.caster, chain.state(reason.name()));
    }

    // -- lethal damage -------------------------------------------------------------

    /** A lethal hit on a body claimed by a chain is cut down so that it leaves one point of health. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void lethal(LivingDamageEvent.Pre event) {
        if (CHAINS.isEmpty() || !(event.getEntity().level() instanceof ServerLevel)) return;
        LivingEntity dying = event.getEntity();
        // Health plus absorption, so a hit for 10 on a body with 5 health and 2 absorption is cut
        // to 6, leaving one point.
        float left = dying.getHealth() + dying.getAbsorptionAmount();
        if (event.getNewDamage() < left) return;
        Guard.run(FEATURE, () -> {
            // When less than one point remains, the damage is set to zero rather than going
            // negative.
            if (claim(event.getSource(), dying)) event.setNewDamage(Math.max(0, left - 1));
        });
    }

    /** Backstop for damage sources that do not pass a Pre damage gate. */
    private static boolean refuse(LivingDeathEvent event, LivingEntity dying) {
        if (CHAINS.isEmpty() || !(dying.level() instanceof ServerLevel)) return false;
        // A one-element array lets the guarded lambda hand back its result; it stays false unless
        // claim returns true.
        boolean[] held = {false};
        Guard.run(FEATURE, () -> held[0] = claim(event.getSource(), dying));
        return held[0];
    }

    private static boolean claim(DamageSource source, LivingEntity dying) {
        // The body being released, and any body a chain carries, dies normally.
        if (dying == BorrowedFuseChain.releasing) return false;
        for (BorrowedFuseChain c : CHAINS) if (c.carries(dying)) return false;
        // Players and bosses are never claimed.
        if (dying instanceof Player || ArtsTargets.boss(dying)) return false;

        BorrowedFuseChain.Blasting blasting = BorrowedFuseChain.blasting;
        if (blasting != null) {
            // During a blast only the caster's kills are claimed, never the bomb itself or a boss bomb's.
            if (source.getEntity() != blasting.caster() || dying == blasting.bomb().entity || blasting.bomb().boss)
                return false;
            return blasting.chain().claim(blasting.caster(), dying, source, blasting.bomb().charged);
        }
        // A radiation kill is claimed only by the caster's live chain that exposed this body.
        if (source.is(BorrowedFuseChain.RADIATION) && source.getEntity() instanceof ServerPlayer caster) {
            // EXPOSED is keyed by entity id. The chain must belong to the killer and still be
            // running.
            BorrowedFuseChain chain = BorrowedFuseChain.EXPOSED.get(dying.getId());
            return chain != null
                    && chain.caster.equals(caster.getUUID())
                    && CHAINS.contains(chain)
                    && chain.claim(caster, dying, source, false);
        }
        return false;
    }

    // -- heads ---------------------------------------------------------------------

    @Nullable
    static ItemStack head(LivingEntity e) {
        EntityType<?> type = e.getType();
        // Wither skeletons are excluded before the generic skeleton check. Every unlisted type
        // also gets no head.
        if (type == EntityType.WITHER_SKELETON) return null;
        if (type == EntityType.ZOMBIE || type == EntityType.HUSK || type == EntityType.DROWNED
                || type == EntityType.ZOMBIE_VILLAGER) return new ItemStack(Items.ZOMBIE_HEAD);
        if (type == EntityType.SKELETON || type == EntityType.STRAY || type == EntityType.BOGGED)
            return new ItemStack(Items.SKELETON_SKULL);
        if (type == EntityType.CREEPER) return new ItemStack(Items.CREEPER_HEAD);
        if (type == EntityType.PIGLIN || type == EntityType.PIGLIN_BRUTE) return new ItemStack(Items.PIGLIN_HEAD);
        return null;
    }

    static boolean headReady(ServerPlayer p) {
        CompoundTag data = p.getPersistentData();
        // Ready if no head was ever taken, or if 12000 overworld ticks have passed. Using the
        // overworld keeps a single clock across dimensions.
        return !data.contains(HEAD_KEY) || p.server.overworld().getGameTime() - data.getLong(HEAD_KEY) >= HEAD_COOLDOWN;
    }

    static void takeHead(ServerPlayer p) {
        p.getPersistentData().putLong(HEAD_KEY, p.server.overworld().getGameTime());
    }

    static long headWait(ServerPlayer p) {
        CompoundTag data = p.getPersistentData();
        // Taken at tick 1000 and checked at 5000, this gives 12000 − 4000 = 8000. It never goes
        // below zero.
        return data.contains(HEAD_KEY) ? Math.max(0, HEAD_COOLDOWN - (p.server.overworld().getGameTime() - data.getLong(HEAD_KEY))) : 0;
    }

    @SubscribeEvent
    public static void cloned(PlayerEvent.Clone event) {
        Guard.always(FEATURE, () -> {
            CompoundTag old = event.getOriginal().getPersistentData();
            // Copies the head timestamp to the new player entity, so the cooldown survives
            // respawning.
            if (old.contains(HEAD_KEY))
                event.getEntity().getPersistentData().putLong(HEAD_KEY, old.getLong(HEAD_KEY));
        });
    }

    // -- lifecycle ------------------------------------------------------------------

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        Guard.always(FEATURE, () -> {
            // Iterates copies, because the end callbacks (ended and disarm) remove entries from
            // these collections while cancellation runs.
            for (BorrowedFuseChain c : List.copyOf(CHAINS)) ArtsTasks.cancel(c.task);
            for (Armed a : List.copyOf(ARMED.values())) ArtsTasks.cancel(a.task);
        });
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the debug record is dropped on logout; running chains are left as they are.
        Guard.always(FEATURE, () -> LAST.remove(event.getEntity().getUUID()));
    }

    // A mob that was saved while held by a chain but is no longer held gets its AI flag back
    // and is killed on the next server tick.
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Only no-AI mobs in a server level can carry the held flag.
        if (!(event.getEntity() instanceof Mob mob) || !mob.isNoAi() || !(event.getLevel() instanceof ServerLevel)) return;
        Guard.always(FEATURE, () -> {
            CompoundTag data = mob.getPersistentData();
            if (!data.contains(HELD_KEY) || held(mob)) return;
            // The saved value restores the mob's own no-AI setting from before it was held.
            mob.setNoAi(data.getBoolean(HELD_KEY));
            data.remove(HELD_KEY);
            DOOMED.add(mob);
        });
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        if (DOOMED.isEmpty()) return;
        Guard.always(FEATURE, () -> {
            // Copy and clear first, so deaths that queue new bodies do not touch the list being drained.
            List<LivingEntity> doomed = List.copyOf(DOOMED);
            DOOMED.clear();
            // Bodies already removed or dead by this tick are skipped.
            for (LivingEntity e : doomed) if (!e.isRemoved() && e.isAlive()) e.kill();
        });
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        Guard.always(FEATURE, () -> {
            ARMED.clear();
            CHAINS.clear();
            LAST.clear();
            DOOMED.clear();
            // The chain's static fields are reset too, so no stale blast or release carries into
            // the next server.
            BorrowedFuseChain.EXPOSED.clear();
            BorrowedFuseChain.blasting = null;
            BorrowedFuseChain.releasing = null;
        });
    }

    // -- debug -----------------------------------------------------------------------

    public static Map<String, Object> debug(ServerPlayer p) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        int m = SpellMastery.level(p, SPELL);
        // Figures come from the player's current mastery. chargedRadius uses at least POWER_FULL,
        // so mastery 0 still reports 8.
        out.put("numbers", Map.of("practice", m, "window", window(m), "fuse", fuse(m),
                "power", power(m), "radius", radius(power(m)), "crater", crater(power(m)),
                "damage", damage(m), "charged", blastDamage(m, true),
                "chargedRadius", radius(Math.max(power(m), POWER_FULL)), "cooldown", cooldown(m)));
        Armed a = ARMED.get(p.getUUID());
        if (a != null)
            out.put("armed", Map.of("age", a.task == null ? 0 : a.task.age(), "window", a.window,
                    "tier", a.tier, "used", a.used));
        ArrayList<Map<String, Object>> chains = new ArrayList<>();
        // Only this player's running chains are listed; LAST adds the most recent finished one.
        for (BorrowedFuseChain c : CHAINS) if (c.caster.equals(p.getUUID())) chains.add(c.state("running"));
        out.put("chains", chains);
        out.put("headWait", headWait(p));
        Map<String, Object> last = LAST.get(p.getUUID());
        if (last != null) out.put("last", last);
        return out;
    }
}
