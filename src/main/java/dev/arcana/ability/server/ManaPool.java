/*
 * Keeps each player's magicule pool and ability cooldowns in a compound inside the player's
 * persistent data, timed by overworld game time. The pool is updated lazily. refresh regenerates
 * from the stored tick up to now on each read, and the methods here that write mana call it first.
 * Spending records a decaying drain rate, and paced uses that rate to slow regeneration after
 * sustained spending. When AntiMagic reports the player as an anti-mage, most calls use its
 * separate held pool instead. pay also sets the ability cooldown and notifies training and clash
 * bookkeeping.
 */
package dev.arcana.ability.server;

import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.unique.PastCasting;
import dev.arcana.magic.buffs.BuffEffects;
import dev.arcana.magic.clash.ClashLedger;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.combo.ComboService;
import dev.arcana.magic.eyes.EyePowers;
import dev.arcana.magic.progression.PlayerActivity;
import dev.arcana.magic.progression.SkillTraining;
import dev.arcana.magic.progression.VesselTraining;
import dev.arcana.magic.rebirth.genesis.GenesisDawn;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.shield.ShieldLayers;
import dev.arcana.magic.sins.Sins;
import dev.arcana.magic.stats.PlayerStats;
import dev.arcana.magic.wands.Wands;
import dev.arcana.magic.wizard.WizardArmor;
import dev.arcana.race.RaceEvolutions;
import dev.arcana.race.RaceTraits;
import dev.arcana.util.Guard;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class ManaPool {
    /**
     * Persistent-data key of the compound that holds mana, manaTick, the drain fields and the
     * cooldowns compound.
     */
    public static final String KEY = "arcana_resources";
    public static final double MAX_MANA = 100.0;
    /**
     * Base regeneration per effective tick, before multipliers. For example, 100 undrained ticks
     * with every multiplier at 1 give 10 magicules.
     */
    public static final double REGEN_PER_TICK = 0.10;
    /**
     * A spend within this many ticks of the previous one continues the same run, and paid starts a
     * new run after a longer gap. drainUntil also keeps regeneration slowed until the last spend
     * plus this value.
     */
    public static final long DRAIN_GAP = 25L;
    /**
     * The first and last spend of a run must be at least this many ticks apart before the run
     * slows regeneration at all.
     */
    public static final long DRAIN_RUN = 20L;
    /**
     * Drain in magicules per second at which pace reaches zero and regeneration stops.
     */
    public static final double DRAIN_STOP = 5.0;
    /**
     * Time constant in ticks of the exponential drain decay. Each spend also adds amount divided
     * by this value to the per-tick rate, so 30 magicules add 0.5 per tick, which is 10 per
     * second.
     */
    public static final double DRAIN_SMOOTH = 60.0;

    private ManaPool() {
    }

    /**
     * Creates the compound on first use, so later in-place writes to the returned compound land in
     * persistent data.
     */
    private static CompoundTag data(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.contains(KEY)) persistent.put(KEY, new CompoundTag());
        return persistent.getCompound(KEY);
    }

    /**
     * Uses the overworld clock, so stored ticks stay comparable when the player changes dimension.
     */
    private static long now(ServerPlayer player) {
        return player.server.overworld().getGameTime();
    }

    /**
     * Anti-mages skip regeneration and get their held pool. A missing mana entry starts the player
     * full, and a non-finite one resets to zero. The stored tick is clamped to at most 1000 ticks
     * ago and never in the future, so a long absence regenerates at most 100 base magicules (1000
     * × 0.10).
     */
    public static double refresh(ServerPlayer player) {
        if (AntiMagic.antiMage(player)) return AntiMagic.held(player);
        CompoundTag data = data(player);
        double maximum = maximum(player);
        double value = data.contains("mana") ? data.getDouble("mana") : maximum;
        if (!Double.isFinite(value)) value = 0.0;
        long tick = now(player);
        double elapsed = data.contains("manaTick")
                ? paced(data, Math.clamp(data.getLong("manaTick"), tick - 1000L, tick), tick) : 0.0;
        // Overflow above the maximum (from absorb) gets no regeneration and is only capped at
        // twice the maximum. Otherwise the paced ticks are scaled by every regeneration factor and
        // the result is clamped to zero..maximum.
        value = value > maximum
                ? Math.min(value, maximum * 2.0)
                : Math.clamp(value + elapsed * REGEN_PER_TICK
                * SkillTraining.regenerationMultiplier(MagicServer.INSTANCE.profile(player))
                * GenesisDawn.manaFactor(player) * ArtsStatus.regenFactor(player)
                * EyePowers.regenFactor(player) * RaceTraits.regenFactor(player)
                * ShieldLayers.regenFactor(player) * Sins.manaRegen(player), 0.0, maximum);
        // Saving the tick means the next call regenerates only the span since this one.
        data.putDouble("mana", value);
        data.putLong("manaTick", tick);
        return value;
    }

    /**
     * A run counts as draining only once spentAt − spendFrom reaches DRAIN_RUN. It then lasts
     * until 25 ticks after the last spend; a return of 0 means no slowing. For example, spends
     * from tick 100 to tick 120 give 145.
     */
    private static long drainUntil(CompoundTag data) {
        if (!data.contains("spentAt")) return 0L;
        long last = data.getLong("spentAt");
        return last - data.getLong("spendFrom") >= DRAIN_RUN ? last + DRAIN_GAP : 0L;
    }

    /**
     * Converts the tick span from..to into effective regeneration ticks. Ticks up to the drain end
     * are taken in 5-tick slices. Each slice is weighted by pace of the drain rate, decayed to the
     * slice midpoint and converted to per-second by ×20. Ticks after the drain end count in full.
     */
    private static double paced(CompoundTag data, long from, long to) {
        if (to <= from) return 0.0;
        long until = Math.min(to, drainUntil(data));
        if (until <= from) return to - from;
        double slowed = 0.0;
        double rate = data.getDouble("drainRate");
        long at = data.getLong("drainAt");
        for (long t = from; t < until; t += 5L) {
            long step = Math.min(5L, until - t);
            // For example, a per-tick rate of 0.125 at drainAt decays to about 0.12 at the slice
            // midpoint. That is 2.4 per second, giving pace 0.52, so the 5-tick slice adds about
            // 2.6 effective ticks.
            slowed += step * pace(rate * Math.exp(-Math.max(0.0, t + step / 2.0 - at) / DRAIN_SMOOTH) * 20.0);
        }
        return slowed + (to - until);
    }

    /**
     * Maps drain per second to a regeneration factor: 0 gives 1, 2.5 gives 0.5, and 5 or more
     * gives 0. Negative input counts as 0.
     */
    public static double pace(double drainPerSecond) {
        return Math.clamp(1.0 - Math.max(0.0, drainPerSecond) / DRAIN_STOP, 0.0, 1.0);
    }

    /**
     * True while drainUntil lies in the future, that is, during a sustained spending run and up to
     * 25 ticks after it.
     */
    public static boolean draining(ServerPlayer player) {
        return drainUntil(data(player)) > now(player);
    }

    /**
     * Uses the same decay as paced, evaluated at the current tick. Returns 0 outside a draining
     * run even if a rate is stored.
     */
    public static double drainPerSecond(ServerPlayer player) {
        CompoundTag data = data(player);
        long now = now(player);
        return drainUntil(data) > now
                ? data.getDouble("drainRate")
                * Math.exp(-Math.max(0L, now - data.getLong("drainAt")) / DRAIN_SMOOTH) * 20.0
                : 0.0;
    }

    /**
     * Updates the drain record after mana leaves the pool. A spend more than DRAIN_GAP ticks after
     * the previous one opens a new run and discards the old rate. Otherwise the old rate is
     * decayed to now before amount/DRAIN_SMOOTH is added, so rapid spends accumulate.
     */
    private static void paid(ServerPlayer player, double amount) {
        CompoundTag data = data(player);
        long now = now(player);
        boolean fresh = !data.contains("spentAt") || now - data.getLong("spentAt") > DRAIN_GAP;
        if (fresh) data.putLong("spendFrom", now);
        data.putLong("spentAt", now);
        double rate = fresh ? 0.0
                : data.getDouble("drainRate") * Math.exp(-Math.max(0L, now - data.getLong("drainAt")) / DRAIN_SMOOTH);
        data.putDouble("drainRate", rate + Math.max(0.0, Double.isFinite(amount) ? amount : 0.0) / DRAIN_SMOOTH);
        data.putLong("drainAt", now);
    }

    /**
     * Returns the ticks until the ability's stored expiry, never negative. Abilities prepaid or
     * awaited by a combo report none. A missing cooldowns compound or ability entry reads as
     * expiry 0, which means ready.
     */
    public static long remaining(ServerPlayer player, String ability) {
        if (ComboContext.prepaid(player, ability) || ComboService.awaiting(player, ability)) return 0L;
        return Math.max(0L, data(player).getCompound("cooldowns").getLong(ability) - now(player));
    }

    /**
     * Pulls an active cooldown earlier by the given ticks, but not past now. Expired cooldowns and
     * non-positive tick counts are left alone.
     */
    public static void accelerateCooldown(ServerPlayer player, String ability, int ticks) {
        CompoundTag cooldowns = data(player).getCompound("cooldowns");
        long now = now(player);
        long until = cooldowns.getLong(ability);
        if (until > now && ticks > 0) cooldowns.putLong(ability, Math.max(now, until - ticks));
    }

    /**
     * The maximum comes from the player's magic profile.
     */
    public static double maximum(ServerPlayer player) {
        return MagicServer.INSTANCE.profile(player).maxMagicule();
    }

    /**
     * Quotes the price for a base amount by multiplying every cost factor, including 0.9 when the
     * magicule_control skill is enabled. For example, 20 with all other factors at 1 costs 18.
     * Combo upkeep while a combo is active is free.
     */
    public static double cost(ServerPlayer player, double amount) {
        if (!Double.isFinite(amount) || amount < 0) throw new IllegalArgumentException("Invalid magicule amount");
        if (ComboContext.active(player) && ComboContext.upkeep()) return 0;
        return amount * BuffEffects.manaMultiplier(player)
                * (SkillTraining.enabled(MagicServer.INSTANCE.profile(player), "arcana:magicule_control") ? 0.9 : 1)
                * ArtsStatus.costFactor(player) * WizardArmor.costFactor(player)
                * EyePowers.costFactor(player) * Wands.costFactor(player) * RaceTraits.costFactor(player);
    }

    /**
     * Activation costs nothing during any active combo, upkeep or not.
     */
    public static double activationCost(ServerPlayer player, double amount) {
        return ComboContext.active(player) ? 0 : cost(player, amount);
    }

    /**
     * Deducts nothing, but for normal players refresh still saves the regenerated value and tick.
     */
    public static boolean canAfford(ServerPlayer player, double amount) {
        if (AntiMagic.antiMage(player)) return AntiMagic.held(player) >= cost(player, amount);
        return refresh(player) >= cost(player, amount);
    }

    /**
     * Prices a spell aimed at another entity. It uses the smaller of the two buff multipliers and
     * only the caster's skill, armor, eye and wand factors, with no combo exemption.
     */
    public static double costFor(ServerPlayer player, LivingEntity beneficiary, double amount) {
        if (!Double.isFinite(amount) || amount < 0) throw new IllegalArgumentException("Invalid magicule amount");
        return amount * Math.min(BuffEffects.manaMultiplier(player), BuffEffects.manaMultiplier(beneficiary))
                * (SkillTraining.enabled(MagicServer.INSTANCE.profile(player), "arcana:magicule_control") ? 0.9 : 1)
                * WizardArmor.costFactor(player) * EyePowers.costFactor(player) * Wands.costFactor(player);
    }

    public static boolean spend(ServerPlayer player, double amount) {
        return spendQuoted(player, cost(player, amount));
    }

    /**
     * Charges an already quoted price. When PastCasting supplies a payer, that payer is charged
     * instead of the player.
     */
    public static boolean spendQuoted(ServerPlayer player, double price) {
        if (!Double.isFinite(price) || price < 0) throw new IllegalArgumentException("Invalid magicule price");
        PastCasting.Payer past = PastCasting.payer(player);
        if (past != null) return past.pay(price);
        return spendPersonalQuoted(player, price);
    }

    /**
     * Fails without changing the pool when too little is left. Only positive prices update the
     * drain record, race evolution and vessel training; the training call runs through Guard under
     * its label.
     */
    public static boolean spendPersonalQuoted(ServerPlayer player, double price) {
        if (!Double.isFinite(price) || price < 0) throw new IllegalArgumentException("Invalid magicule price");
        if (AntiMagic.antiMage(player)) return AntiMagic.spend(player, price);
        double value = refresh(player);
        if (value < price) return false;
        data(player).putDouble("mana", value - price);
        if (price > 0) paid(player, price);
        if (price > 0) RaceEvolutions.spent(player);
        if (price > 0) Guard.run("Vessel Training", () -> VesselTraining.spent(player, price));
        return true;
    }

    /**
     * Caps at the maximum, so setting cannot create overflow. A drop from the refreshed value
     * counts as a spend for drain pacing; a rise does not.
     */
    public static double set(ServerPlayer player, double amount) {
        if (!Double.isFinite(amount) || amount < 0) throw new IllegalArgumentException("Invalid magicule amount");
        if (AntiMagic.antiMage(player)) return AntiMagic.held(player);
        double before = refresh(player);
        double value = Math.min(maximum(player), amount);
        data(player).putDouble("mana", value);
        if (value < before) paid(player, before - value);
        return value;
    }

    /**
     * Removes up to the amount and returns what was actually removed, or 0 if the pool is empty.
     * For example, with 7 left and 10 asked, it takes 7. The removal feeds the drain record like a
     * spend.
     */
    public static double take(ServerPlayer player, double amount) {
        if (!Double.isFinite(amount) || amount < 0) throw new IllegalArgumentException("Invalid magicule amount");
        if (AntiMagic.antiMage(player)) {
            double taken = Math.min(AntiMagic.held(player), amount);
            return taken > 0 && AntiMagic.spend(player, taken) ? taken : 0;
        }
        double value = refresh(player);
        double taken = Math.min(Math.max(0, value), amount);
        if (taken <= 0) return 0;
        data(player).putDouble("mana", value - taken);
        paid(player, taken);
        return taken;
    }

    /**
     * Adds only while below the maximum and caps there, so an overflowing pool is left as it is
     * rather than cut down.
     */
    public static double restore(ServerPlayer player, double amount) {
        if (!Double.isFinite(amount) || amount < 0) throw new IllegalArgumentException("Invalid magicule amount");
        if (AntiMagic.antiMage(player)) return AntiMagic.held(player);
        double value = refresh(player);
        if (value < maximum(player)) value = Math.min(maximum(player), value + amount);
        data(player).putDouble("mana", value);
        return value;
    }

    /**
     * Can push the pool past the maximum, up to twice it. refresh then keeps that overflow without
     * regeneration until it is vented or spent.
     */
    public static double absorb(ServerPlayer player, double amount) {
        if (!Double.isFinite(amount) || amount < 0) throw new IllegalArgumentException("Invalid absorbed magicule amount");
        if (AntiMagic.antiMage(player)) return AntiMagic.held(player);
        double value = Math.min(maximum(player) * 2.0, refresh(player) + amount);
        data(player).putDouble("mana", value);
        return value;
    }

    /**
     * Removes up to the amount from the overflow only, never going below the maximum. For example,
     * 150 against a maximum of 100, venting 80, gives 100.
     */
    public static double ventOverflow(ServerPlayer player, double amount) {
        if (!Double.isFinite(amount) || amount < 0) throw new IllegalArgumentException("Invalid overflow amount");
        if (AntiMagic.antiMage(player)) return AntiMagic.held(player);
        double value = refresh(player);
        if (value > maximum(player)) value = Math.max(maximum(player), value - amount);
        data(player).putDouble("mana", value);
        return value;
    }

    /**
     * Abilities prepaid by a combo keep their cooldown untouched.
     */
    public static void clearCooldown(ServerPlayer player, String ability) {
        if (ComboContext.prepaid(player, ability)) return;
        CompoundTag data = data(player);
        if (data.contains("cooldowns")) data.getCompound("cooldowns").remove(ability);
    }

    /**
     * Scales ticks through PlayerStats and never shortens an existing cooldown, because the later
     * expiry wins.
     */
    public static void cooldown(ServerPlayer player, String ability, int ticks) {
        if (ComboContext.prepaid(player, ability)) return;
        CompoundTag data = data(player);
        if (!data.contains("cooldowns")) data.put("cooldowns", new CompoundTag());
        CompoundTag cooldowns = data.getCompound("cooldowns");
        cooldowns.putLong(ability, Math.max(cooldowns.getLong(ability),
                now(player) + PlayerStats.cooldown(player, ticks)));
    }

    /**
     * Like cooldown, but with raw ticks and no combo-prepaid exemption.
     */
    public static void cooldownExactly(ServerPlayer player, String ability, int ticks) {
        CompoundTag data = data(player);
        if (!data.contains("cooldowns")) data.put("cooldowns", new CompoundTag());
        CompoundTag cooldowns = data.getCompound("cooldowns");
        cooldowns.putLong(ability, Math.max(cooldowns.getLong(ability), now(player) + ticks));
    }

    /**
     * Charges and starts the cooldown in one step. A combo-prepaid ability only logs the cast.
     * Otherwise the call fails without charging if the pool is short or the ability is still
     * cooling down. On success the cooldown is overwritten rather than maxed. Drain pacing and
     * race evolution are not updated here, and vessel training is updated only for normal players.
     */
    public static boolean pay(ServerPlayer player, String ability, int mana, int cooldown) {
        if (ComboContext.prepaid(player, ability)) {
            PlayerActivity.cast(player);
            return true;
        }
        double price = cost(player, mana);
        boolean anti = AntiMagic.antiMage(player);
        double available = anti ? AntiMagic.held(player) : refresh(player);
        if (available < price || remaining(player, ability) > 0) return false;
        CompoundTag data = data(player);
        if (anti) AntiMagic.spend(player, price);
        else data.putDouble("mana", available - price);
        if (!data.contains("cooldowns")) data.put("cooldowns", new CompoundTag());
        data.getCompound("cooldowns").putLong(ability, now(player) + PlayerStats.cooldown(player, cooldown));
        if (price > 0 && !anti) Guard.run("Vessel Training", () -> VesselTraining.spent(player, price));
        if (price > 0) Guard.run("Spell Clash", () -> ClashLedger.paid(player, ability, price));
        PlayerActivity.cast(player);
        return true;
    }
}
