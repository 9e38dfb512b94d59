package dev.arcana.magic.arts;

import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.eyes.NewEyePowers;
import dev.arcana.magic.network.MagicPackets;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side timed statuses on living entities — wards, controls and
 * bonuses, each a {@link Status} keyed to the entity it rides. Behaviour that
 * is more than data hooks in through {@link #DAMAGE}, {@link #DEATH} and
 * {@link #DEALT}.
 */
@EventBusSubscriber(modid = "arcana")
public final class ArtsStatus {
    private ArtsStatus() {}

    public enum Kind {
        /** Fraction removed from every hit taken. */
        WARD_ALL,
        /** Fraction removed from spell damage. */
        WARD_SPELL,
        /** Fraction removed from non-spell damage. */
        WARD_PHYSICAL,
        /** Damage swallowed before it wounds; value is the pool left. */
        ABSORB,
        /** Returns value × damage to melee attackers. */
        THORNS,
        /** Heals the attacker by value of the damage dealt; spells only unless value2 is at least 1. */
        LIFESTEAL,
        /** Keeps the bearer above lethal damage; value2 tallies what was refused. */
        DEATHLESS,
        IMMUNE,
        SPELL_IMMUNE,
        SILENCE,
        ROOT,
        STUN,
        /** Fraction removed from the bearer's blows; value2 cuts its healing. */
        FRAIL,
        /** Extra fraction of damage taken. */
        MARK,
        NO_HEAL,
        NO_TELEPORT,
        /** value shortens casts; value2 is extra cooldown ticks cleared per tick. */
        HASTE,
        /** Extra fraction of spell damage dealt. */
        POWER,
        /** Moves a share of damage taken onto the source entity. */
        TETHER,
        CAST_LOCK,
        COST,
        /** Harmful effects refused. */
        PURE,
        /** Silence, root and stun refused. */
        STEADFAST,
        REGEN,
        QUICKSHOT
    }

    /**
     * Negative REGEN can take the factor to zero but not below.
     */
    public static double regenFactor(LivingEntity e) { return Math.max(0.0, 1.0 + total(e, Kind.REGEN)); }

    private static boolean control(Kind k) { return k == Kind.SILENCE || k == Kind.ROOT || k == Kind.STUN; }

    /**
     * HASTE can cut casts at most to a quarter; negative haste never lengthens them past 1.
     */
    public static double castFactor(LivingEntity e) { return Math.clamp(1.0 - total(e, Kind.HASTE), 0.25, 1.0); }

    /**
     * COST can lower costs to a tenth at least, and positive totals raise them without bound.
     */
    public static double costFactor(LivingEntity e) { return Math.max(0.1, 1.0 + total(e, Kind.COST)); }

    public static final class Status {
        public final Kind kind;
        public final String spell;
        public final UUID source;
        public long expires;
        public double value;
        public double value2;
        /** Visual finished when the status ends. */
        public UUID visual;
        /** Where a ROOT or STUN holds the bearer. */
        public Vec3 anchor;
        /** Set when the status was refused and never bound. */
        public boolean refused;

        Status(Kind kind, String spell, UUID source, long expires, double value) {
            this.kind = kind;
            this.spell = spell;
            this.source = source;
            this.expires = expires;
            this.value = value;
        }
    }

    public interface DamageListener {
        /** Returns the amount to carry on with; at or below zero cancels the hit. */
        float incoming(LivingIncomingDamageEvent e, LivingEntity target, @Nullable LivingEntity attacker, boolean spell, float amount);
    }

    public interface DeathListener {
        boolean refuse(LivingDeathEvent e, LivingEntity dying);
    }

    public interface DealtListener {
        void dealt(LivingDamageEvent.Post e, LivingEntity target, LivingEntity attacker, boolean spell, float amount);
    }

    // Each entity's statuses are bound to the level they were applied in.
    private record StatusHolder(ServerLevel level, List<Status> list) {}
    private static final Map<UUID, StatusHolder> STATUS = new HashMap<>();
    private static final List<DamageListener> DAMAGE = new ArrayList<>();
    private static final List<DeathListener> DEATH = new ArrayList<>();
    private static final List<DealtListener> DEALT = new ArrayList<>();
    private static final ResourceLocation ROOT_SPEED = ResourceLocation.fromNamespaceAndPath("arcana", "arts_root_speed");
    private static final ResourceLocation ROOT_JUMP = ResourceLocation.fromNamespaceAndPath("arcana", "arts_root_jump");
    private static final ResourceLocation ROOT_FLY = ResourceLocation.fromNamespaceAndPath("arcana", "arts_root_fly");
    /** Fractional cooldown ticks carried between calls, per player. */
    private static final Map<UUID, Double> COOLING = new HashMap<>();

    public static void listen(DamageListener l) { if (!DAMAGE.contains(l)) DAMAGE.add(l); }
    public static void listen(DeathListener l) { if (!DEATH.contains(l)) DEATH.add(l); }
    public static void listen(DealtListener l) { if (!DEALT.contains(l)) DEALT.add(l); }

    /**
     * Bind a status. Re-binding the same kind, spell and source refreshes it
     * instead, keeping the later expiry and taking the new value.
     */
    public static Status apply(LivingEntity e, Kind kind, String spell, @Nullable UUID source, int ticks, double value) {
        if (!(e.level() instanceof ServerLevel level)) throw new IllegalStateException("Statuses are server-side");
        // Refused statuses are returned unbound with refused set, so callers must check that flag
        // instead of assuming the status holds.
        if (control(kind) && has(e, Kind.STEADFAST)) {
            Status blocked = new Status(kind, spell, source, level.getGameTime(), value);
            blocked.refused = true;
            return blocked;
        }
        if (AntiMagic.blessing(kind) && AntiMagic.refuses(e, source) && AntiMagic.unmakeable(spell)) {
            Status blocked = new Status(kind, spell, source, level.getGameTime(), value);
            blocked.refused = true;
            return blocked;
        }
        // Steadfastness clears the controls already on the bearer.
        if (kind == Kind.STEADFAST) for (Kind d : List.of(Kind.SILENCE, Kind.ROOT, Kind.STUN)) remove(e, d, null);
        var holder = STATUS.computeIfAbsent(e.getUUID(), id -> new StatusHolder(level, new ArrayList<>()));
        // A holder from an older level is moved onto this level's clock first, so the expiry
        // compared below means the same thing.
        if (holder.level != level) { rehome(e); holder = STATUS.get(e.getUUID()); }
        // A duration under one tick still lasts one, so a status is never born already expired.
        long expires = level.getGameTime() + Math.max(1, ticks);
        for (Status s : holder.list) if (s.kind == kind && s.spell.equals(spell) && Objects.equals(s.source, source)) {
            // A refresh never shortens: the later expiry wins while the value is replaced. The
            // anchor and refused flag of the existing status stay as they were.
            s.expires = Math.max(s.expires, expires);
            s.value = value;
            return s;
        }
        Status status = new Status(kind, spell, source, expires, value);
        // Roots and stuns hold the bearer at the place they landed.
        if (kind == Kind.ROOT || kind == Kind.STUN) {
            status.anchor = e.position();
        }
        holder.list.add(status);
        if (kind == Kind.ROOT || kind == Kind.STUN) root(e, true);
        return status;
    }

    public static boolean has(LivingEntity e, Kind kind) { return get(e, kind) != null; }

    @Nullable public static Status get(LivingEntity e, Kind kind) {
        if (e == null) return null;
        var holder = STATUS.get(e.getUUID());
        // A holder left on another level reads as empty until rehome moves it, because its
        // expiries count on that level's clock.
        if (holder == null || holder.level != e.level()) return null;
        long now = holder.level.getGameTime();
        for (Status s : holder.list) if (s.kind == kind && s.expires > now) return s;
        return null;
    }

    @Nullable public static Status get(LivingEntity e, Kind kind, String spell) {
        if (e == null) return null;
        var holder = STATUS.get(e.getUUID());
        if (holder == null || holder.level != e.level()) return null;
        long now = holder.level.getGameTime();
        for (Status s : holder.list) if (s.kind == kind && s.spell.equals(spell) && s.expires > now) return s;
        return null;
    }

    /** The summed live value; wards and FRAIL combine multiplicatively. */
    public static double total(LivingEntity e, Kind kind) {
        if (e == null) return 0.0;
        var holder = STATUS.get(e.getUUID());
        if (holder == null || holder.level != e.level()) return 0;
        long now = holder.level.getGameTime();
        boolean scaled = kind == Kind.WARD_ALL || kind == Kind.WARD_SPELL || kind == Kind.WARD_PHYSICAL || kind == Kind.FRAIL;
        double kept = 1, sum = 0;
        for (Status s : holder.list) if (s.kind == kind && s.expires > now) {
            // Scaled kinds stack as kept fractions, each clamped to 0..1: wards of 0.3 and 0.5
            // give 1 − 0.7 × 0.5 = 0.65, never above 1.
            if (scaled) kept *= 1 - Math.clamp(s.value, 0, 1);
            else sum += s.value;
        }
        // Other kinds are summed raw, so they may exceed 1 or go negative; the factor helpers
        // clamp them.
        return scaled ? 1 - kept : sum;
    }

    /** The combined fraction from {@code value2} of the live statuses of a kind. */
    public static double second(LivingEntity e, Kind kind) {
        if (e == null) return 0.0;
        var holder = STATUS.get(e.getUUID());
        if (holder == null || holder.level != e.level()) return 0;
        long now = holder.level.getGameTime();
        double kept = 1;
        for (Status s : holder.list) if (s.kind == kind && s.expires > now) kept *= 1 - Math.clamp(s.value2, 0, 1);
        return 1 - kept;
    }

    public static List<Status> of(LivingEntity e) {
        var holder = e == null ? null : STATUS.get(e.getUUID());
        // A copy, so callers may not change the bound list; unlike get, expired entries and
        // entries held for another level are included.
        return holder == null ? List.of() : List.copyOf(holder.list);
    }

    public static void remove(LivingEntity e, Kind kind, @Nullable String spell) {
        var holder = e == null ? null : STATUS.get(e.getUUID());
        if (holder == null) return;
        Iterator<Status> it = holder.list.iterator();
        while (it.hasNext()) {
            Status s = it.next();
            if (s.kind == kind && (spell == null || s.spell.equals(spell))) {
                it.remove();
                // Each removal calls ended at once, so removing one of two roots keeps the entity
                // held until the last one goes.
                ended(e, s);
            }
        }
        // An emptied holder is dropped from the map, so has and total go back to their empty
        // answers.
        tidy(e.getUUID(), holder);
    }

    public static void removeSpell(LivingEntity e, String spell) {
        var holder = e == null ? null : STATUS.get(e.getUUID());
        if (holder == null) return;
        Iterator<Status> it = holder.list.iterator();
        while (it.hasNext()) {
            Status s = it.next();
            if (s.spell.equals(spell)) {
                it.remove();
                ended(e, s);
            }
        }
        tidy(e.getUUID(), holder);
    }

    public static void cleanseControl(LivingEntity e) {
        for (Kind d : List.of(Kind.SILENCE, Kind.ROOT, Kind.STUN, Kind.FRAIL, Kind.MARK, Kind.NO_HEAL,
                Kind.NO_TELEPORT)) remove(e, d, null);
    }

    private static void ended(LivingEntity e, Status s) {
        if (s.visual != null) ArtsVisuals.finish(s.visual, 12);
        if (s.kind == Kind.ROOT || s.kind == Kind.STUN) {
            // The root modifiers come off only when no root or stun is left live.
            if (!has(e, Kind.ROOT) && !has(e, Kind.STUN)) root(e, false);
        }
    }

    private static void tidy(UUID id, StatusHolder holder) {
        if (holder.list.isEmpty()) STATUS.remove(id);
    }

    // ── absorption ─────────────────────────────────────────────────────────

    /** Modifier that raises max absorption to make room for a shield. */
    private static final ResourceLocation SHIELD_MAX = ResourceLocation.fromNamespaceAndPath("arcana", "arts_shield_max");
    /** Ticks a shield stands past its last grant. */
    private static final int SHIELD_TICKS = 1200;

    private record Shielded(ServerLevel level, long until) {}
    /** Every shielded bearer and when its shield room lapses. */
    private static final Map<UUID, Shielded> SHIELDS = new HashMap<>();

    /**
     * Adds absorption up to {@code cap}, never lowering what already stands.
     * Max absorption is raised by exactly the gap needed and taken back once
     * the shield is gone or lapses.
     */
    public static void shield(LivingEntity e, float amount, float cap) {
        if (!(e.level() instanceof ServerLevel level) || amount <= 0 || !e.isAlive()) return;
        float current = Math.max(e.getAbsorptionAmount(), 0);
        // When current already exceeds cap, next equals current and nothing is taken away; with
        // current 4, amount 6 and cap 8, next is 8.
        float next = Math.min(current + amount, Math.max(cap, current));
        // Nothing to add; only refresh the timer.
        if (next <= current) {
            // Only a shield already tracked is refreshed; computeIfPresent adds nothing new.
            SHIELDS.computeIfPresent(e.getUUID(), (id, s) -> new Shielded(level, level.getGameTime() + SHIELD_TICKS));
            return;
        }
        var max = e.getAttribute(Attributes.MAX_ABSORPTION);
        if (max != null) {
            // Other modifiers keep their room — only the missing gap is added.
            var old = max.getModifier(SHIELD_MAX);
            // The room others gives is the attribute value without this modifier: with max 4 from
            // other sources and next 10, the modifier is set to 6.
            double others = max.getValue() - (old == null ? 0 : old.amount());
            if (others < next) max.addOrUpdateTransientModifier(new AttributeModifier(
                    SHIELD_MAX, next - others, AttributeModifier.Operation.ADD_VALUE));
            SHIELDS.put(e.getUUID(), new Shielded(level, level.getGameTime() + SHIELD_TICKS));
        }
        e.setAbsorptionAmount(next);
    }

    /**
     * Drops the shield room of bearers that are gone, dead, out of absorption
     * or past their time. Players leaving the End are skipped until they land.
     */
    private static void shields() {
        Iterator<Map.Entry<UUID, Shielded>> it = SHIELDS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            var s = entry.getValue();
            ServerPlayer gone = s.level.getServer().getPlayerList().getPlayer(entry.getKey());
            // A player leaving the End is not resolvable in the old level; skipping keeps the
            // shield until respawn rehomes it.
            if (gone != null && gone.wonGame) continue;
            var resolved = s.level.getEntity(entry.getKey());
            LivingEntity e = resolved instanceof LivingEntity l ? l : null;
            // An entity no longer found in the stored level is dropped, but its modifier can't be
            // reached, so it stays on the entity.
            if (e == null || !e.isAlive() || e.getAbsorptionAmount() <= 0 || s.level.getGameTime() >= s.until) {
                if (e != null) {
                    var max = e.getAttribute(Attributes.MAX_ABSORPTION);
                    if (max != null) max.removeModifier(SHIELD_MAX);
                }
                it.remove();
            }
        }
    }

    /** Drops every status on the entity, finishing visuals and loosing roots. */
    public static void clear(LivingEntity e) {
        var holder = STATUS.remove(e.getUUID());
        if (holder != null) for (Status s : holder.list) if (s.visual != null) ArtsVisuals.finish(s.visual, 12);
        // The root modifiers live on the entity, so they are removed either way.
        root(e, false);
    }

    /** Moves an entity's statuses and shield to the level it now stands in,
     * shifting expiries onto that level's clock. */
    private static void rehome(LivingEntity e) {
        if (!(e.level() instanceof ServerLevel level)) return;
        var holder = STATUS.get(e.getUUID());
        if (holder != null && holder.level != level) {
            // Expiries are moved by the gap between the two clocks, so the ticks left stay the
            // same: 100 left before the move means 100 left after.
            long shift = level.getGameTime() - holder.level.getGameTime();
            for (Status s : holder.list) {
                s.expires += shift;
                // Roots re-anchor at the arrival spot, or the hold would pull the player back to
                // coordinates in the old level.
                if (s.anchor != null) s.anchor = e.position();
                if (s.visual != null) ArtsVisuals.rehome(s.visual, level, e.position());
            }
            STATUS.put(e.getUUID(), new StatusHolder(level, holder.list));
        }
        SHIELDS.computeIfPresent(e.getUUID(), (id, s) -> new Shielded(level,
                s.until + level.getGameTime() - s.level.getGameTime()));
    }

    private static void root(LivingEntity e, boolean on) {
        modifier(e, Attributes.MOVEMENT_SPEED, ROOT_SPEED, on);
        modifier(e, Attributes.JUMP_STRENGTH, ROOT_JUMP, on);
        modifier(e, Attributes.FLYING_SPEED, ROOT_FLY, on);
        if (on && e instanceof Mob m) m.getNavigation().stop();
    }

    private static void modifier(LivingEntity e, Holder<Attribute> attribute, ResourceLocation id, boolean on) {
        var instance = e.getAttribute(attribute);
        if (instance == null) return;
        // A −1 ADD_MULTIPLIED_TOTAL multiplies the final value by zero, stopping speed, jump and
        // flight whatever other modifiers exist.
        if (on) instance.addOrUpdateTransientModifier(new AttributeModifier(id, -1,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        else instance.removeModifier(id);
    }

    // ── casting ────────────────────────────────────────────────────────────

    /**
     * Throws a refusal if the player may not cast {@code spell}: stunned,
     * silenced, or locked to a different spell.
     */
    public static void validate(ServerPlayer p, String spell) {
        NewEyePowers.validate(p, spell);
        if (has(p, Kind.STUN)) throw Refusal.of("arcana.arts.refusal.stunned");
        if (has(p, Kind.SILENCE)) throw Refusal.of("arcana.arts.refusal.silenced");
        Status lock = get(p, Kind.CAST_LOCK);
        if (lock != null && !lock.spell.equals(spell)) throw Refusal.of("arcana.arts.refusal.cast_locked");
    }

    /** Whether a stun blocks the given packet action; letting go and syncing always pass. */
    public static boolean blocks(ServerPlayer p, MagicPackets.Action action) {
        if (!has(p, Kind.STUN)) return false;
        return switch (action) {
            // Actions that only let go, stop or sync stay allowed, so a stunned player can still
            // end a cast or channel.
            case SYNC, CANCEL, CAST_END, STOP_READING, PASSIVE_OFF, RELEASE_INCANTATION, SELECT_SLOT -> false;
            default -> true;
        };
    }

    // ── the fold ───────────────────────────────────────────────────────────

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void incoming(LivingIncomingDamageEvent e) {
        LivingEntity target = e.getEntity();
        if (target.level().isClientSide) return;
        DamageSource source = e.getSource();
        if (ArtsDamage.untouchable(source)) return;
        boolean spell = ArtsDamage.isSpell(source);
        LivingEntity attacker = source.getEntity() instanceof LivingEntity l ? l : null;
        // A stunned attacker's own blows do nothing, but its projectiles and other indirect damage
        // still land, since the direct entity then differs from the attacker.
        if (attacker != null && source.getDirectEntity() == attacker && has(attacker, Kind.STUN)) {
            e.setCanceled(true); return;
        }
        if (has(target, Kind.IMMUNE) || (spell && has(target, Kind.SPELL_IMMUNE))) { e.setCanceled(true); return; }
        float amount = e.getAmount();
        // The attacker's own statuses first: frailty weakens, power sharpens spells.
        if (attacker != null) {
            // The attacker's multipliers come before the target's: frail 0.5 with power 0.2 turns
            // a 10 spell hit into 10 × 0.5 × 1.2 = 6 before mark and wards.
            amount *= (float) (1 - total(attacker, Kind.FRAIL));
            if (spell) amount *= (float) (1 + total(attacker, Kind.POWER));
        }
        amount *= (float) (1 + total(target, Kind.MARK));
        amount *= (float) (1 - total(target, Kind.WARD_ALL));
        // A hit meets either the spell ward or the physical ward, never both; WARD_ALL applies on
        // top. Wards of 0.5 and 0.5 leave a quarter: 10 becomes 2.5.
        amount *= (float) (1 - total(target, spell ? Kind.WARD_SPELL : Kind.WARD_PHYSICAL));
        // Listeners run over a snapshot and may cancel or zero the hit.
        for (DamageListener l : List.copyOf(DAMAGE)) {
            amount = l.incoming(e, target, attacker, spell, amount);
            if (e.isCanceled()) return;
            if (amount <= 0) { e.setCanceled(true); return; }
        }
        // Absorb pools soak before the tether share is taken, so a tether only moves what got past
        // every pool.
        amount = ArtsStatus.absorb(target, amount);
        // A small epsilon stands in for zero so float leftovers from the multiplications don't
        // pass through as tiny hits.
        if (amount <= 0.0001f) { e.setCanceled(true); return; }
        amount = ArtsStatus.carry(target, amount);
        if (amount <= 0.0001f) { e.setCanceled(true); return; }
        e.setAmount(amount);
        if (attacker != null && ArtsDamage.melee(source)) {
            double thorns = total(target, Kind.THORNS);
            // Thorns repay the damage after absorb and tether, not the raw hit; the attacker !=
            // target check keeps self-inflicted melee from reflecting on itself.
            if (thorns > 0 && attacker != target) attacker.hurt(target.damageSources().thorns(target), (float) (amount * thorns));
        }
    }

    /**
     * Soaks damage into the target's ABSORB pools; an emptied pool expires.
     */
    private static float absorb(LivingEntity target, float amount) {
        var holder = STATUS.get(target.getUUID());
        if (holder == null) return amount;
        long now = holder.level.getGameTime();
        for (Status s : holder.list) {
            if (s.kind != Kind.ABSORB || s.expires <= now || s.value <= 0) continue;
            double soaked = Math.min(s.value, amount);
            s.value -= soaked;
            amount -= (float) soaked;
            if (s.value <= 0) s.expires = now;
            if (amount <= 0) break;
        }
        return amount;
    }

    /**
     * Moves a share ({@code value}) of the damage off a tethered target; the
     * tether's source takes {@code value2} of that share as magic damage if
     * alive and within 48 blocks.
     */
    private static float carry(LivingEntity target, float amount) {
        Status tether = ArtsStatus.get(target, Kind.TETHER);
        // CARRYING stops a hit passed to the caster from being carried on again when the caster is
        // itself tethered, which could otherwise recurse without end.
        if (tether == null || tether.source == null || CARRYING.get()) return amount;
        var holder = STATUS.get(target.getUUID());
        if (holder == null) return amount;
        if (!(holder.level.getEntity(tether.source) instanceof LivingEntity caster) || !caster.isAlive()
                || caster.distanceToSqr(target) > 48 * 48) return amount;
        // With value 0.4 and value2 0.5, a 10 hit leaves 6 on the target and the caster takes 2;
        // the other 2 is dropped.
        float borne = (float) (amount * Math.clamp(tether.value, 0, 1));
        CARRYING.set(true);
        // The flag is cleared in finally so an exception thrown by hurt cannot leave carrying
        // switched off for the rest of the thread.
        try { caster.hurt(caster.damageSources().magic(),
                (float) (borne * Math.clamp(tether.value2, 0, 1))); }
        finally { CARRYING.set(false); }
        return amount - borne;
    }

    /** Set while tethered damage is being passed on, so it is not carried again. */
    private static final ThreadLocal<Boolean> CARRYING = ThreadLocal.withInitial(() -> false);

    /**
     * Keeps a DEATHLESS bearer at one health at least; the damage refused is
     * added to the status's {@code value2}.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void lethal(LivingDamageEvent.Pre e) {
        LivingEntity target = e.getEntity();
        if (target.level().isClientSide || ArtsDamage.untouchable(e.getSource())) return;
        Status second = get(target, Kind.DEATHLESS);
        if (second == null) return;
        float health = target.getHealth();
        if (e.getNewDamage() >= health) {
            // The new damage is cut to health minus one, so the bearer keeps at least one health;
            // at health 5 a hit of 12 becomes 4 and value2 gains 8. Below one health, ground is 0.
            float ground = Math.max(0F, health - 1F);
            second.value2 += e.getNewDamage() - ground;
            e.setNewDamage(ground);
        }
    }

    @SubscribeEvent
    public static void dealt(LivingDamageEvent.Post e) {
        LivingEntity target = e.getEntity();
        if (target.level().isClientSide || !(e.getSource().getEntity() instanceof LivingEntity source) || source == target) return;
        boolean spell = ArtsDamage.isSpell(e.getSource());
        float amount = e.getNewDamage();
        if (amount <= 0) return;
        Status hunger = get(source, Kind.LIFESTEAL);
        if (hunger != null && (spell || hunger.value2 >= 1)) {
            // The heal uses the summed value of every live LIFESTEAL, while the spells-only gate
            // reads just the first status found.
            source.heal((float) (amount * total(source, Kind.LIFESTEAL)));
        }
        for (DealtListener l : List.copyOf(DEALT)) l.dealt(e, target, source, spell, amount);
    }

    public static void death(LivingDeathEvent e) {
        LivingEntity dying = e.getEntity();
        if (dying.level().isClientSide || ArtsDamage.untouchable(e.getSource())) return;
        for (DeathListener l : List.copyOf(DEATH)) {
            if (l.refuse(e, dying)) {
                e.setCanceled(true);
                // If health already reached zero, it is set to one so a refused death does not
                // leave the entity at zero health.
                if (dying.getHealth() <= 0) dying.setHealth(1);
                return;
            }
        }
    }

    /** A death that goes through clears every status on the entity. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void died(LivingDeathEvent e) {
        if (!e.isCanceled() && !e.getEntity().level().isClientSide) clear(e.getEntity());
    }

    // ── heal ───────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void heal(LivingHealEvent e) {
        LivingEntity target = e.getEntity();
        if (target.level().isClientSide) return;
        if (has(target, Kind.NO_HEAL)) { e.setCanceled(true); return; }
        double frailty = second(target, Kind.FRAIL);
        if (frailty > 0) e.setAmount((float) (e.getAmount() * (1 - frailty)));
    }

    // ── harmful effects ────────────────────────────────────────────────────

    @SubscribeEvent
    public static void effect(MobEffectEvent.Applicable e) {
        LivingEntity target = e.getEntity();
        if (target.level().isClientSide) return;
        if (e.getEffectInstance().getEffect().value().getCategory() != MobEffectCategory.HARMFUL) return;
        if (has(target, Kind.IMMUNE) || has(target, Kind.SPELL_IMMUNE) || has(target, Kind.PURE)) {
            e.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    // ── travel ─────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void teleport(EntityTeleportEvent e) {
        if (!(e.getEntity() instanceof LivingEntity target) || target.level().isClientSide) return;
        // Only pearls, chorus fruit and enderman-style teleports are blocked.
        if (!(e instanceof EntityTeleportEvent.EnderPearl || e instanceof EntityTeleportEvent.ChorusFruit
                || e instanceof EntityTeleportEvent.EnderEntity)) return;
        if (has(target, Kind.NO_TELEPORT) || has(target, Kind.ROOT) || has(target, Kind.STUN)) {
            e.setCanceled(true);
        }
    }

    // ── stunned players ────────────────────────────────────────────────────

    @SubscribeEvent
    public static void attack(AttackEntityEvent e) {
        if (e.getEntity().level().isClientSide) return;
        if (has(e.getEntity(), Kind.STUN)) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void useItem(PlayerInteractEvent.RightClickItem e) {
        if (e.getLevel().isClientSide) return;
        if (has(e.getEntity(), Kind.STUN)) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void useBlock(PlayerInteractEvent.RightClickBlock e) {
        if (e.getLevel().isClientSide) return;
        if (has(e.getEntity(), Kind.STUN)) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        clear(e.getEntity());
    }

    @SubscribeEvent
    public static void changed(PlayerEvent.PlayerChangedDimensionEvent e) { rehome(e.getEntity()); }

    @SubscribeEvent
    public static void respawned(PlayerEvent.PlayerRespawnEvent e) {
        if (e.isEndConquered()) rehome(e.getEntity());
    }

    // ── tick ───────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        // Shield room is checked every tenth server tick, not every tick.
        if (!SHIELDS.isEmpty() && e.getServer().getTickCount() % 10 == 0) shields();
        if (STATUS.isEmpty()) return;
        Iterator<Map.Entry<UUID, StatusHolder>> it = STATUS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            var holder = entry.getValue();
            // Players leaving the End are left alone until they land.
            ServerPlayer traveller = e.getServer().getPlayerList().getPlayer(entry.getKey());
            if (traveller != null && traveller.wonGame) continue;
            long now = holder.level.getGameTime();
            var resolved = holder.level.getEntity(entry.getKey());
            LivingEntity entity = resolved instanceof LivingEntity l ? l : null;
            boolean rooted = false;
            var s = holder.list.iterator();
            while (s.hasNext()) {
                Status status = s.next();
                // An entity that is gone or dead drops all its statuses; with no entity, only
                // visuals are finished and the root modifiers stay.
                if (status.expires <= now || entity == null || !entity.isAlive()) {
                    s.remove();
                    if (entity != null) ended(entity, status);
                    else if (status.visual != null) ArtsVisuals.finish(status.visual, 12);
                } else if ((status.kind == Kind.ROOT || status.kind == Kind.STUN) && !rooted) {
                    // One hold per tick is enough, whatever the number of roots.
                    rooted = true;
                    hold(entity, status);
                }
            }
            if (entity instanceof ServerPlayer harmonized) {
                double extra = 0;
                // Cooldown reduction from HASTE is summed per tick, not combined like wards;
                // negative value2 counts as zero.
                for (Status haste : holder.list) if (haste.kind == Kind.HASTE && haste.expires > now) extra += Math.max(0, haste.value2);
                if (extra > 0) cool(harmonized, extra);
            }
            if (holder.list.isEmpty()) it.remove();
        }
    }

    /** Stops the entity in place; a player drifting off the anchor is put back. */
    private static void hold(LivingEntity e, Status s) {
        Vec3 v = e.getDeltaMovement();
        // Horizontal motion is zeroed and only downward motion kept, so a held bearer can fall but
        // not jump or rise.
        e.setDeltaMovement(0.0, Math.min(0.0, v.y), 0.0);
        if (e instanceof Mob m) m.getNavigation().stop();
        if (e instanceof ServerPlayer p && s.anchor != null) {
            double dx = p.getX() - s.anchor.x;
            double dz = p.getZ() - s.anchor.z;
            // A player more than 0.3 blocks off the anchor horizontally (0.3² = 0.09) or more than
            // 0.6 above it is put back, keeping a lower height.
            if (dx * dx + dz * dz > 0.09 || p.getY() > s.anchor.y + 0.6) {
                p.connection.teleport(s.anchor.x, Math.min(p.getY(), s.anchor.y + 0.6), s.anchor.z, p.getYRot(),
                        p.getXRot());
            }
            // Fall distance is reset so being put back and falling while held do not build up fall
            // damage.
            p.fallDistance = 0.0F;
        }
    }

    /** Fractional accrual of cooldown reduction — a clock that truncated
     * each share would never move. */
    private static void cool(ServerPlayer p, double extra) {
        double carried = COOLING.getOrDefault(p.getUUID(), 0.0) + extra;
        // Fractions carry over: 0.4 a tick clears nothing for two ticks, then one on the third
        // with 0.2 left.
        int whole = (int) carried;
        COOLING.put(p.getUUID(), carried - whole);
        if (whole <= 0) return;
        var data = p.getPersistentData().getCompound("arcana_resources");
        if (!data.contains("cooldowns")) return;
        var cooldowns = data.getCompound("cooldowns");
        // Cooldowns are read against the overworld clock whatever level the player is in; none is
        // pushed below now.
        long now = p.server.overworld().getGameTime();
        for (String key : List.copyOf(cooldowns.getAllKeys())) {
            long until = cooldowns.getLong(key);
            if (until > now) cooldowns.putLong(key, Math.max(now, until - whole));
        }
    }

    // ── diagnostic ─────────────────────────────────────────────────────────

    public static Map<String, Object> debug(LivingEntity e) {
        var out = new LinkedHashMap<String, Object>();
        for (Status s : of(e)) out.put(s.kind + ":" + s.spell,
                Map.of("value", s.value, "value2", s.value2, "expires", s.expires));
        return out;
    }

    public static int count() { return STATUS.size(); }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Static maps outlive a server in the same process, so stopping clears them to keep stale
        // UUIDs and levels from the next world.
        STATUS.clear();
        SHIELDS.clear();
    }

}
