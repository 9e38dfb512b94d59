/*
 * Keeps, for each player and each of the two auras, an attunement XP total and an energy pool that
 * refills lazily when read. Combat code asks admit for a verdict on an incoming attack, then calls
 * stopped once a spell is stopped, which drains the pool and awards throttled XP. shatter empties
 * the pool, ends the passive and starts a cooldown. Pools live only in memory, keyed by player
 * UUID and then aura id, and are created on first access. XP and the chosen activation live in
 * MagicProfile and are saved after each change, usually followed by a sync to the client.
 */
package dev.arcana.magic.deflectingaura;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicCommandTargets;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.ArgRefusal;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Attunement for the two auras: each aura levels on its own XP, earned
 * when it stops a spell from a living attacker, and the level unlocks
 * activations and enlarges the aura's energy pool. The pool drains on
 * each stopped spell and refills over time while the aura is down.
 * Rules live in {@link AuraRules}; visuals in {@link DeflectingAuraVisuals}.
 */
@EventBusSubscriber(modid = "arcana")
public final class AuraAttunement {
    /** Label used when guarding aura work. */
    public static final String FEATURE = "Aura attunement";

    /**
     * Order here sets the order of snapshot entries and of the command's suggestions.
     */
    public static final List<String> AURAS = List.of(
            "arcana:deflecting_aura", "arcana:absorbing_aura");

    /** Ticks between counted XP awards per aura. */
    public static final int XP_GAP_TICKS = 10;

    /**
     * Per-aura energy pool, refilled lazily from the tick of the last
     * read. A NaN value means fresh (starts full).
     */
    private static final class Pool {
        /**
         * On the first read pool() sees NaN and sets the value to the current maximum, so a new
         * pool starts full.
         */
        double value = Double.NaN;
        /**
         * Overworld game time of the last read or change; refill is measured from here.
         */
        long tick;
        /**
         * Starts far in the past so the first award passes the gap check, and small enough that
         * now minus it cannot overflow a long.
         */
        long xpTick = Long.MIN_VALUE / 2; // per-pool XP throttle
    }

    /**
     * Nothing here is written to disk, so pools start full again after a logout, a server stop or
     * the attunement command.
     */
    private static final Map<UUID, Map<String, Pool>> POOLS = new HashMap<>();

    private AuraAttunement() {}

    /* ------------------------------------------------------------------
     * Reads
     * ------------------------------------------------------------------ */

    public static int xp(MagicProfile profile, String aura) {
        // A missing entry counts as 0 and a negative stored value is raised to 0.
        return Math.max(0, profile.auraXp.getOrDefault(aura, 0));
    }

    public static int level(MagicProfile profile, String aura) {
        // Worked example: 80 XP reaches thresholds 0, 25 and 75 but not 150, so the level is 3.
        return AuraRules.level(xp(profile, aura));
    }

    public static int level(ServerPlayer player, String aura) {
        return level(MagicServer.INSTANCE.profile(player), aura);
    }

    /** The chosen activation if it is unlocked at the current level, else "". */
    public static String activation(ServerPlayer player, String aura) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        String id = profile.auraActivations.getOrDefault(aura, "");
        // A saved choice that the current level no longer unlocks, for example after the command
        // lowered XP, reads as "" but stays in the profile.
        return AuraRules.unlocked(aura, id, level(profile, aura)) ? id : "";
    }

    public static boolean using(ServerPlayer player, String aura, String id) {
        return id.equals(activation(player, aura));
    }

    /** Picks (or clears) the activation from the level-gated set. */
    public static void choose(ServerPlayer player, String aura, @Nullable String id) {
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        // Refuses unless the id is one of the two auras and the player has learned it.
        if (!AuraRules.isAura(aura) || !profile.spells.contains(aura)) {
            throw Refusal.of("arcana.aura.refusal.learn_first");
        }
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(aura);
        // Fall back to a generic label when the aura is missing from the catalog.
        Component name = spell == null ? ArcanaText.tr("arcana.aura.unnamed") : ArcanaText.spell(spell);
        // A null or blank id clears the saved choice instead of picking one.
        if (id == null || id.isBlank()) {
            profile.auraActivations.remove(aura);
            profile.save(player);
            MagicServer.notice(player, "INFO",
                    ArcanaText.tr("arcana.aura.choose.none", name));
            MagicServer.INSTANCE.sync(player, false);
            return;
        }
        AuraRules.Activation activation = AuraRules.activation(id);
        // Unknown ids and ids belonging to the other aura get the same refusal.
        if (activation == null || !activation.aura().equals(aura)) {
            throw ArgRefusal.of("arcana.aura.refusal.other_aura", name);
        }
        // For example "amplify" needs deflecting attunement 6, so a level-5 player is refused and
        // told the needed level.
        if (!AuraRules.unlocked(aura, id, level(profile, aura))) {
            throw Refusal.of("arcana.aura.refusal.locked",
                    activation.nameText(), ArcanaText.num(activation.level()));
        }
        profile.auraActivations.put(aura, id);
        profile.save(player);
        MagicServer.notice(player, "INFO",
                ArcanaText.tr("arcana.aura.choose.picked", name, activation.nameText()));
        MagicServer.INSTANCE.sync(player, false);
    }

    public static double max(ServerPlayer player, String aura) {
        // Worked example: evolution form 1 at level 3 gives 140 * (1 + 0.1 * 2) = 168.
        return AuraRules.poolMax(SpellEvolution.tier(player, aura), level(player, aura));
    }

    /** Current pool value; the refill is applied on read. */
    public static double pool(ServerPlayer player, String aura) {
        Pool state = state(player, aura);
        long now = now(player);
        double max = max(player, aura);
        boolean tuned = MagicServer.INSTANCE.profile(player).passives.contains(aura);
        // A game time earlier than the last read also resets the pool to full.
        if (Double.isNaN(state.value) || now < state.tick) {
            state.value = max; // fresh
        } else if (tuned) {
            // While the aura is raised the pool does not refill.
            state.value = Math.min(max, state.value);
        } else {
            // Refill is a share of max per second, with 20 ticks to the second: max 100 over 50
            // ticks gives 100 * 0.08 * 50 / 20 = 20, capped at max.
            state.value = Math.min(max, state.value
                    + max * AuraRules.REFILL * (now - state.tick) / 20.0);
        }
        // The tick moves forward on every read, including while the aura is raised, so raised time
        // is never refilled later.
        state.tick = now;
        return state.value;
    }

    /** An aura whose pool is empty no longer stops attacks for free. */
    public static boolean weakened(ServerPlayer player, String aura) {
        // Goes through pool(), so the refill is applied before the check.
        return pool(player, aura) <= 0;
    }

    /* ------------------------------------------------------------------
     * Combat hooks
     * ------------------------------------------------------------------ */

    /**
     * Decides whether the aura stops the attack. A dry aura may still
     * stop it by paying a share of the defender's maximum mana; if that
     * fails, or the attack outranks the aura, the aura shatters.
     */
    public static boolean admit(ServerPlayer defender, String aura, AuraAttack attack) {
        // The verdict depends on which aura this is, its evolution tier and the attack's rank and
        // kind.
        AuraRules.Verdict verdict = AuraRules.verdict(
                aura.equals("arcana:deflecting_aura"), SpellEvolution.tier(defender, aura), attack);
        if (verdict == AuraRules.Verdict.STOP) {
            // A pool with energy left stops the attack at no mana cost; the pool is drained later
            // in stopped.
            if (!weakened(defender, aura)) return true;
            // Dry aura: stopping the attack costs a share of maximum mana.
            double price = ManaPool.maximum(defender) * AuraRules.WEAK_SHARE;
            if (ManaPool.spendQuoted(defender, price)) {
                MagicServer.INSTANCE.sync(defender, false);
                return true;
            }
            shatter(defender, aura, ArcanaText.tr(absorbing(aura)
                    ? "arcana.aura.absorbing.weak_unpaid"
                    : "arcana.aura.deflecting.weak_unpaid"));
            return false;
        }
        if (verdict == AuraRules.Verdict.BREAK) {
            MagicCatalog.Spell granted = attack.spell() == null
                    ? null : MagicCatalog.INSTANCE.spell(attack.spell());
            // When the attack's spell is in the catalog, the message names that spell and its
            // rank; otherwise a generic broken message is used.
            shatter(defender, aura, granted == null
                    ? ArcanaText.tr(absorbing(aura)
                    ? "arcana.aura.absorbing.broken" : "arcana.aura.deflecting.broken")
                    : ArcanaText.tr(absorbing(aura)
                    ? "arcana.aura.absorbing.broken_by" : "arcana.aura.deflecting.broken_by",
                    ArcanaText.spell(granted), ArcanaText.rank(granted.rank())));
        }
        // PASS reaches here without shattering; BREAK reaches here after shattering. Both let the
        // attack through.
        return false;
    }

    /** A spell was stopped: the pool pays, then XP is awarded. */
    public static void stopped(ServerPlayer defender, String aura, AuraAttack attack,
                               double power, @Nullable Entity attacker) {
        Guard.run(FEATURE, defender, () -> {
            Pool state = state(defender, aura);
            // Reading through pool() applies any pending refill before the cost is taken, and
            // state is the same object it updates.
            double before = pool(defender, aura);
            // The cost is at least 1, and a NaN or infinite power counts as 1: power 0.3 costs 1,
            // power 12 costs 12.
            double next = before - Math.max(1.0, Double.isFinite(power) ? power : 1.0);
            // The stored value is floored at 0, while next keeps its unfloored value for the check
            // below.
            state.value = Math.max(0.0, next);
            award(defender, aura, attack, attacker);
            // Fires only on the step from positive to zero or below, so the message and sound come
            // once per draining.
            if (before > 0 && next <= 0) {
                // The pool just ran dry.
                MagicServer.notice(defender, "ERROR", ArcanaText.tr(absorbing(aura)
                        ? "arcana.aura.absorbing.integrity_gone"
                        : "arcana.aura.deflecting.integrity_gone"));
                MagicSounds.at(defender.serverLevel(), defender.position().add(0.0, 1.0, 0.0),
                        aura.equals("arcana:absorbing_aura")
                                ? "absorbing_aura_hit" : "deflecting_aura_hit", 0.8F, 0.55F);
            }
        });
    }

    private static void award(ServerPlayer player, String aura, AuraAttack attack,
                              @Nullable Entity attacker) {
        // Only living attackers other than the defender give XP.
        if (!(attacker instanceof LivingEntity) || attacker == player) return;
        Pool state = state(player, aura);
        long now = now(player);
        // Within 10 ticks of the last award nothing is given: with the last award at 100, a stop
        // at 105 gives nothing and one at 110 counts. A last-award tick in the future, after a
        // clock jump back, does not block.
        if (now >= state.xpTick && now - state.xpTick < XP_GAP_TICKS) return;
        int gain = AuraRules.xp(attack.rank());
        // Emperor-rank and higher attacks score 0, so they neither add XP nor restart the
        // throttle.
        if (gain <= 0) return;
        state.xpTick = now;
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        int before = xp(profile, aura);
        // The sum is done in long and capped at Integer.MAX_VALUE so large totals cannot wrap
        // negative.
        int after = (int) Math.min(Integer.MAX_VALUE, (long) before + gain);
        profile.auraXp.put(aura, after);
        profile.save(player);
        int was = AuraRules.level(before);
        int is = AuraRules.level(after);
        // Without a level-up no notice or sync is sent; the new XP is only saved.
        if (is <= was) return;
        MagicServer.notice(player, "LEARNED", ArcanaText.tr(absorbing(aura)
                ? "arcana.aura.absorbing.attunement"
                : "arcana.aura.deflecting.attunement", ArcanaText.num(is)));
        for (AuraRules.Activation activation : AuraRules.ACTIVATIONS) {
            // Announces every activation whose level lies above the old level and at or below the
            // new one: going from 2 to 3 announces only that aura's level-3 activation.
            if (activation.aura().equals(aura) && activation.level() > was && activation.level() <= is) {
                MagicServer.notice(player, "LEARNED", ArcanaText.tr(absorbing(aura)
                        ? "arcana.aura.absorbing.unlocked"
                        : "arcana.aura.deflecting.unlocked", activation.nameText()));
            }
        }
        MagicServer.INSTANCE.sync(player, false);
    }

    /**
     * Breaks the aura: empties its pool, plays the shatter effects,
     * ends the passive and puts the aura on cooldown.
     */
    public static void shatter(ServerPlayer player, String aura, Component message) {
        Pool state = state(player, aura);
        state.value = 0.0;
        // Resetting the tick makes refill start from the moment of the shatter.
        state.tick = now(player);
        boolean absorbing = aura.equals("arcana:absorbing_aura");
        ServerLevel level = player.serverLevel();
        // The seed comes from the player's UUID bits and the game time, so the shard layout is the
        // same for a given player and tick.
        long seed = player.getUUID().getLeastSignificantBits() ^ level.getGameTime();
        java.util.Random random = new java.util.Random(seed);
        for (int i = 0; i < 9; i++) {
            // Nine shards spaced evenly around the player, each turned by up to 0.5 radians more.
            double angle = i * 2.0 * Math.PI / 9 + random.nextDouble() * 0.5;
            double height = 0.2 + random.nextDouble() * 1.5;
            // The vertical part ranges from -0.2 to 0.4 before normalizing, so shards fly mostly
            // outward.
            Vec3 out = new Vec3(Math.cos(angle), random.nextDouble() * 0.6 - 0.2, Math.sin(angle)).normalize();
            Vec3 at = player.position().add(out.x * 0.55, height, out.z * 0.55);
            // Each shard gets its own seed, offset by i * 7919.
            DeflectingAuraVisuals.hit(player, at, out, seed + i * 7919L, absorbing);
        }
        level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.9F, 1.25F);
        MagicSounds.at(level, player.position().add(0.0, 1.0, 0.0),
                absorbing ? "absorbing_aura_hit" : "deflecting_aura_hit", 0.9F, 0.6F);
        MagicServer.INSTANCE.endPassiveWith(player, aura, true, message);
        // The shattered aura is on cooldown for AuraRules.SHATTER_TICKS, 200 ticks.
        ManaPool.cooldown(player, aura, AuraRules.SHATTER_TICKS);
        dev.arcana.dev.control.CombatTrace.record(java.util.Map.of(
                "kind", "aura_shatter", "defender", player.getUUID().toString(),
                "aura", aura, "tick", level.getGameTime()));
    }

    /* ------------------------------------------------------------------
     * Snapshot
     * ------------------------------------------------------------------ */

    public static Map<String, Object> snapshot(ServerPlayer player) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        MagicProfile profile = MagicServer.INSTANCE.profile(player);
        for (String aura : AURAS) {
            // Auras the player has not learned are left out of the snapshot.
            if (!profile.spells.contains(aura)) continue;
            int xp = xp(profile, aura);
            LinkedHashMap<String, Object> entry = new LinkedHashMap<>();
            entry.put("xp", xp);
            entry.put("level", AuraRules.level(xp));
            entry.put("next", AuraRules.nextLevelXp(xp));
            // Pool is rounded down and max to the nearest whole number, so a pool just above 0
            // shows as 0 while weak is still false.
            entry.put("pool", (int) Math.floor(pool(player, aura)));
            entry.put("weak", weakened(player, aura));
            entry.put("max", (int) Math.round(max(player, aura)));
            entry.put("cap", AuraRules.cap(SpellEvolution.tier(player, aura)).label());
            entry.put("activation", activation(player, aura));
            if (aura.equals("arcana:absorbing_aura")) {
                // Extra absorbing-aura entries are merged into the same map and would replace any
                // entry with the same key.
                entry.putAll(AuraActivations.snapshot(player));
            }
            out.put(aura, entry);
        }
        return out;
    }

    /* ------------------------------------------------------------------
     * State
     * ------------------------------------------------------------------ */

    private static Pool state(ServerPlayer player, String aura) {
        // Creates the per-player map and the pool on first access, so every caller gets a pool
        // object, a fresh one if none existed.
        return POOLS.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>())
                .computeIfAbsent(aura, ignored -> new Pool());
    }

    private static long now(ServerPlayer player) {
        // Uses the overworld clock, so pools and throttles run on one clock whatever dimension the
        // player is in.
        return player.server.overworld().getGameTime();
    }

    private static boolean absorbing(String aura) {
        return aura.equals("arcana:absorbing_aura");
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Registers build attunement <aura> <xp>, needing permission level 2, with xp limited to
        // 0..1,000,000.
        MagicCommandTargets.registerBuild(event, Commands.literal("build")
                .then(Commands.literal("attunement").requires(source -> source.hasPermission(2))
                .then(Commands.argument("aura", net.minecraft.commands.arguments.ResourceLocationArgument.id())
                .suggests((ctx, builder) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                        AURAS, builder))
                .then(Commands.argument("xp", com.mojang.brigadier.arguments.IntegerArgumentType.integer(0, 1_000_000))
                .executes(ctx -> {
                    ServerPlayer player = MagicCommandTargets.player(ctx);
                    String aura = net.minecraft.commands.arguments.ResourceLocationArgument
                            .getId(ctx, "aura").toString();
                    // The suggested ids are only hints; any other resource location typed in is
                    // refused here.
                    if (!AuraRules.isAura(aura)) {
                        ctx.getSource().sendFailure(Component.literal("Not an aura: " + aura));
                        return 0;
                    }
                    int xp = com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "xp");
                    MagicProfile profile = MagicServer.INSTANCE.profile(player);
                    // Zero removes the entry rather than storing 0.
                    if (xp == 0) profile.auraXp.remove(aura);
                    else profile.auraXp.put(aura, xp);
                    profile.save(player);
                    // Dropping the player's pools makes them start full and resets the XP
                    // throttle.
                    forget(player.getUUID());
                    MagicServer.INSTANCE.sync(player, false);
                    ctx.getSource().sendSuccess(() -> Component.literal(player.getGameProfile().getName()
                            + ": " + aura + " attunement " + AuraRules.level(xp) + " (" + xp + " XP)."), true);
                    return 1;
                })))));
    }

    /** Drops all cached pools of the player. */
    static void forget(UUID player) {
        // The next read of any aura then starts from a fresh, full pool.
        POOLS.remove(player);
    }

    /** Moves a pool's accounting tick into the past. */
    static void rewind(UUID player, String aura, long ticks) {
        Map<String, Pool> pools = POOLS.get(player);
        Pool pool = pools == null ? null : pools.get(aura);
        // The next pool() read then refills as if that many more ticks had passed; a pool not yet
        // created is left alone.
        if (pool != null) pool.tick -= ticks;
    }

    @SubscribeEvent
    public static void left(PlayerEvent.PlayerLoggedOutEvent event) {
        // Cached pools are dropped on logout, so a returning player starts with full pools.
        POOLS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void serverStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        // Clears every player's pools when the server stops.
        POOLS.clear();
    }
}
