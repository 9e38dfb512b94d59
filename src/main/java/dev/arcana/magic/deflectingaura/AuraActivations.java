package dev.arcana.magic.deflectingaura;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.unique.PastCasting;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Activations of the Deflecting and Absorbing Auras: return, amplify, shatterback, siphon, steal and overflow. */
@EventBusSubscriber(modid = "arcana")
public final class AuraActivations {
    private AuraActivations() {}

    public static final String FEATURE = "Aura activations";
    public static final double AMPLIFY = 1.25;
    private static final String AMPLIFIED = "arcana_amplified";

    /** Shatterback: reach around the defender and share of the reflected threat dealt as damage. */
    public static final double SHATTER_RADIUS = 6.0;
    public static final double SHATTER_SHARE = 0.4;

    /** Mana Siphon: share of a deflected SPELL's cost restored to the defender. */
    public static final double SIPHON_SHARE = 0.30;

    /** Spell Overflow: damage multiplier per stored charge, capped. */
    public static final double OVERFLOW_STEP = 0.30;
    public static final int OVERFLOW_MAX = 3;

    /** Spellsteal: ticks the stolen spell stays ready to fire. */
    public static final int STEAL_TICKS = 200;      // ~10s
    public static final int OVERFLOW_HOLD_TICKS = 600;        // charges last ~30s
    public static final int OVERFLOW_WINDOW_TICKS = 10;         // a spent charge lingers for the next hits

    /**
     * until is an overworld game time. A stolen spell can still fire at that exact tick and is
     * lost after it.
     */
    private record Stolen(String spell, int xp, int tier, long until) {}
    private static final Map<UUID, Stolen> STOLEN = new HashMap<>();

    /** Damage factor applied to every hit made while a deflected shot resolves. */
    private static final ThreadLocal<Double> SHOT_FACTOR = new ThreadLocal<>();

    /** Stored overflow charges, and a short window in which the next damaging hits spend them. */
    private static final class Charges {
        int count;
        long until;
        double armed = 1.0;
        /**
         * A far-past time so that no window counts as armed before the first spend.
         */
        long armedUntil = -4611686018427387904L;
    }
    private static final Map<UUID, Charges> CHARGES = new HashMap<>();

    /** Return: sends the deflected attack back toward a living attacker within 64 blocks. */
    public static Vec3 aim(ServerPlayer defender, @Nullable Entity attacker, Vec3 from, Vec3 reflected) {
        if (!AuraAttunement.using(defender, "arcana:deflecting_aura", "return")) return reflected;
        if (!(attacker instanceof LivingEntity body) || !body.isAlive() || body.level() != defender.level()) return reflected;
        // The distance is measured from the reflection point, not from the defender.
        if (body.distanceToSqr(from) > 64.0 * 64.0) return reflected;
        Vec3 way = body.getBoundingBox().getCenter().subtract(from);
        // An attacker centred on the reflection point gives no direction, so the plain reflection
        // is kept.
        return way.lengthSqr() < 1.0e-6 ? reflected : way.normalize();
    }

    /** Damage factor of the Amplify activation. */
    public static double amplify(ServerPlayer defender) {
        return AuraAttunement.using(defender, "arcana:deflecting_aura", "amplify") ? AMPLIFY : 1.0;
    }

    /** Stamps the amplify factor onto a deflected projectile, capped at four times. */
    public static void amplify(ServerPlayer defender, Projectile projectile) {
        double factor = amplify(defender);
        if (factor <= 1.0) return;
        CompoundTag data = projectile.getPersistentData();
        double existing = data.contains(AMPLIFIED) ? data.getDouble(AMPLIFIED) : 1.0;
        // Repeated deflections multiply the stamp. For example, three amplifies give 1.25³ ≈ 1.95,
        // and the result never goes past 4.
        data.putDouble(AMPLIFIED, Math.min(4.0, existing * factor));
    }

    /** Runs the hit with the factor applied to every damage event it causes; restored when the hit returns. */
    public static void during(double factor, Runnable hit) {
        // A factor of 1 or less changes nothing, so the hit runs without touching the
        // thread-local.
        if (factor <= 1.0) { hit.run(); return; }
        Double before = SHOT_FACTOR.get();
        SHOT_FACTOR.set(factor);
        try {
            hit.run();
        } finally {
            // The previous factor is restored rather than cleared, so nested calls unwind
            // correctly.
            if (before == null) SHOT_FACTOR.remove(); else SHOT_FACTOR.set(before);
        }
    }

    /** Shatterback: strikes up to 12 nearby enemies with a share of the deflected threat. */
    public static void shatterback(ServerPlayer defender, Vec3 at, double threat) {
        if (!AuraAttunement.using(defender, "arcana:deflecting_aura", "shatterback")) return;
        Guard.run(FEATURE, defender, () -> {
            ServerLevel level = defender.serverLevel();
            // For example, a threat of 10 deals 4. A small threat still deals at least 2, and
            // damage never goes past 24.
            float damage = (float) Math.clamp(threat * SHATTER_SHARE, 2.0, 24.0);
            int struck = 0;
            // Each target gets a distinct visual seed, spaced by the prime 104729, which varies
            // per defender and per tick.
            long seed = defender.getUUID().getMostSignificantBits() ^ level.getGameTime();
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(defender.blockPosition()).inflate(SHATTER_RADIUS),
                    entity -> entity != defender && entity.isAlive()
                            && entity.distanceToSqr(defender) <= SHATTER_RADIUS * SHATTER_RADIUS
                            && SaintTargets.enemy(defender, entity))) {
                Vec3 way = e.getBoundingBox().getCenter().subtract(at);
                Vec3 dir = way.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : way.normalize();
                DeflectingAuraVisuals.hit(defender, e.getBoundingBox().getCenter(), dir, seed + struck * 104729L, false);
                e.hurt(level.damageSources().indirectMagic(defender, defender), damage);
                // Stops after 12 targets. Which 12 are hit depends on the order returned by the
                // entity query.
                if (++struck >= 12) break;
            }
            if (struck > 0) MagicSounds.at(level, at, "deflecting_aura_hit", 1.0f, 0.75f);
        });
    }

    /** The Absorbing Aura activations, triggered by an absorbed attack: Mana Siphon, Spellsteal and Spell Overflow. */
    public static void absorbed(ServerPlayer defender, AuraAttack attack, @Nullable Entity attacker) {
        String picked = AuraAttunement.activation(defender, "arcana:absorbing_aura");
        if (picked.isEmpty()) return;
        Guard.run(FEATURE, defender, () -> {
            MagicCatalog.Spell cast = attack.spell() == null ? null : MagicCatalog.INSTANCE.spell(attack.spell());
            switch (picked) {
            case "siphon" -> {
                if (cast != null && cast.manaCost() > 0)
                    ManaPool.restore(defender, cast.manaCost() * SIPHON_SHARE);
            }
            case "steal" -> steal(defender, cast, attacker);
            case "overflow" -> charge(defender);
            default -> {}
            }
        });
    }

    private static void steal(ServerPlayer defender, @Nullable MagicCatalog.Spell cast, @Nullable Entity attacker) {
        // Only active, non-aura spells from the catalog can be stolen. Anything else leaves any
        // earlier steal untouched.
        if (cast == null || cast.kind() != MagicCatalog.Kind.ACTIVE || AuraRules.isAura(cast.id())) return;
        int xp = 0;
        int tier = 0;
        if (attacker instanceof ServerPlayer shooter) {
            // The caster's own mastery and tier carry over to the stolen spell.
            xp = MagicServer.INSTANCE.profile(shooter).mastery.getOrDefault(cast.id(), 0);
            tier = SpellEvolution.tier(shooter, cast.id());
        }
        // A new steal replaces any spell still held.
        STOLEN.put(defender.getUUID(), new Stolen(cast.id(), xp, tier, now(defender) + STEAL_TICKS));
        MagicServer.notice(defender, "INFO", ArcanaText.tr("arcana.aura.steal.held", ArcanaText.spell(cast)));
    }

    /** Release a held spellsteal on the defender's own key. */
    public static boolean fireStolen(ServerPlayer player) {
        // The held spell is removed before the time check, so a late press also discards it.
        Stolen held = STOLEN.remove(player.getUUID());
        if (held == null) return false;
        if (now(player) > held.until()) {
            MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.aura.steal.slipped"));
            return false;
        }
        MagicCatalog.Spell cast = MagicCatalog.INSTANCE.spell(held.spell());
        Vec3 look = player.pick(48.0, 0f, false).getLocation();
        try {
            PastCasting.begin(player, held.spell(), held.xp(), held.tier(), null, null, null,
                    look, PastCasting.Aim.POINT, 1.0);
            MagicServer.notice(player, "INFO", cast == null
                    ? ArcanaText.tr("arcana.aura.steal.fired_unknown")
                    : ArcanaText.tr("arcana.aura.steal.fired", ArcanaText.spell(cast)));
        } catch (IllegalStateException | IllegalArgumentException refused) {
            MagicServer.notice(player, "ERROR", cast == null
                    ? ArcanaText.tr("arcana.aura.steal.refused_unknown", ArcanaText.of(refused))
                    : ArcanaText.tr("arcana.aura.steal.refused",
                            ArcanaText.spell(cast), ArcanaText.of(refused)));
        }
        // Syncs after both success and refusal, because the held spell is gone either way.
        MagicServer.INSTANCE.sync(player, false);
        return true;
    }

    private static void charge(ServerPlayer defender) {
        Charges charges = CHARGES.computeIfAbsent(defender.getUUID(), k -> new Charges());
        long now = now(defender);
        // Charges that have expired start again from zero before this one is added.
        if (now > charges.until) charges.count = 0;
        charges.count = Math.min(OVERFLOW_MAX, charges.count + 1);
        // Each new charge restarts the 600-tick hold for all stored charges.
        charges.until = now + OVERFLOW_HOLD_TICKS;
        MagicServer.notice(defender, "INFO", ArcanaText.plural("arcana.aura.overflow.charged",
                charges.count, ArcanaText.num(Math.round(charges.count * OVERFLOW_STEP * 100))));
    }

    /** Scales incoming damage by amplified projectiles, the current shot factor and the attacker's overflow charges. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void damage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide) return;
        DamageSource source = event.getSource();
        Guard.run(FEATURE, () -> {
            double factor = 1.0;
            if (source.getDirectEntity() instanceof Projectile projectile && projectile.getPersistentData().contains(AMPLIFIED))
                factor *= Math.clamp(projectile.getPersistentData().getDouble(AMPLIFIED), 1.0, 4.0);
            Double shot = SHOT_FACTOR.get();
            // Factors multiply. An amplified arrow at 4 fired during a shot at 4 deals 16 times.
            if (shot != null) factor *= Math.clamp(shot, 1.0, 4.0);
            if (source.getEntity() instanceof ServerPlayer player && spell(source))
                factor *= overflow(player);
            if (factor > 1.0) event.setAmount((float) (event.getAmount() * factor));
        });
    }

    /** Whether the damage came from a spell: not melee, not invulnerability-bypassing, and no plain arrow or trident. */
    private static boolean spell(DamageSource source) {
        if (source.is(DamageTypes.PLAYER_ATTACK)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        boolean bowOrTrident = source.is(DamageTypes.ARROW)
                || source.is(DamageTypes.TRIDENT);
        // Arrow and trident damage counts as a spell only when it comes from a custom deflectable
        // projectile.
        return !bowOrTrident || source.getDirectEntity() instanceof DeflectableProjectile;
    }

    private static double overflow(ServerPlayer player) {
        Charges charges = CHARGES.get(player.getUUID());
        if (charges == null) return 1.0;
        long now = now(player);
        // Within the armed window every hit reuses the same factor, so one spend covers several
        // hits from a single cast.
        if (now <= charges.armedUntil) return charges.armed;
        if (charges.count > 0 && now <= charges.until) {
            // All stored charges are spent together. For example, 3 charges give a factor of 1.9.
            charges.armed = 1.0 + OVERFLOW_STEP * charges.count;
            charges.armedUntil = now + OVERFLOW_WINDOW_TICKS;
            charges.count = 0;
            return charges.armed;
        }
        return 1.0;
    }

    /** Grimoire meters: the pending spellsteal and the stored charges. */
    public static Map<String, Object> snapshot(ServerPlayer player) {
        HashMap<String, Object> out = new HashMap<>();
        Stolen held = STOLEN.get(player.getUUID());
        if (held != null && now(player) <= held.until()) out.put("stolen", held.spell());
        Charges charges = CHARGES.get(player.getUUID());
        if (charges != null && charges.count > 0 && now(player) <= charges.until)
            out.put("charges", charges.count);
        return out;
    }

    /** The pending spellsteal, if it is still in time. */
    public static @Nullable String stolen(ServerPlayer player) {
        Stolen held = STOLEN.get(player.getUUID());
        return held != null && now(player) <= held.until() ? held.spell() : null;
    }

    private static long now(ServerPlayer player) {
        // Uses overworld time so deadlines hold across dimension changes.
        return player.server.overworld().getGameTime();
    }

    @SubscribeEvent
    public static void left(PlayerEvent.PlayerLoggedOutEvent event) {
        STOLEN.remove(event.getEntity().getUUID());
        CHARGES.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // Stored charges and a held spellsteal must not carry over into the next world.
        STOLEN.clear();
        CHARGES.clear();
    }
}
