/*
 * Turns gameplay events into insight, the whole-number `knowledge` counter on the player's
 * profile. Kills of eligible mobs, once-per-second meditation, spell-mastery gains and ascensions
 * all go through `gain`, which calls `award`. `award` scales the base amount and keeps the
 * sub-integer remainder in the rebirth data's `insightFraction`. It then adds only whole points
 * through `ProgressionCaps` and saves the profile, the rebirth data and the client sync. Two
 * concurrent per-player maps hold debug figures and are emptied when the server stops.
 */
package dev.arcana.magic.rebirth;

import dev.arcana.magic.data.MobExistence;
import dev.arcana.magic.eyes.HeavenEyes;
import dev.arcana.magic.progression.ProgressionCaps;
import dev.arcana.magic.progression.SkillTraining;
import dev.arcana.magic.progression.SpawnerMobs;
import dev.arcana.magic.realms.RealmProgression;
import dev.arcana.magic.realms.RealmSpirit;
import dev.arcana.magic.realms.RealmSpirits;
import dev.arcana.magic.server.ArcanaRules;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.magic.sins.Sins;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.util.Guard;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "arcana")
public final class RebirthInsight {
    public static final String FEATURE = "Rebirth (insight)";
    public static final int MEDITATION_SECONDS = 40;

    /**
     * Per-player sum of whole points actually added since the maps were last cleared, after caps,
     * not the scaled amounts.
     */
    private static final Map<UUID, Double> SESSION = new ConcurrentHashMap<>();
    /**
     * Most recent scaled amount per player, stored before rounding, so it can be fractional or
     * exceed what was really added.
     */
    private static final Map<UUID, Double> LAST = new ConcurrentHashMap<>();

    private RebirthInsight() {
    }

    /**
     * Normal path: on top of the shared multipliers it also applies the karmic balance and the
     * realm multiplier.
     */
    public static int gain(ServerPlayer player, double amount, String source) {
        return award(player, amount, true);
    }

    /**
     * Rebirth reward path.  It skips the karmic balance and the realm
     * multiplier but keeps the other insight multipliers and the ordinary
     * insight caps.
     */
    public static int reward(ServerPlayer player, double amount) {
        return award(player, amount, false);
    }

    /**
     * Returns the whole points added. A null player or a non-finite or non-positive base returns 0
     * at once, and the one-element array lets the guarded lambda pass its count back out.
     */
    private static int award(ServerPlayer player, double base, boolean normal) {
        if (player == null || !Double.isFinite(base) || base <= 0) return 0;
        int[] gained = { 0 };
        Guard.always(FEATURE, player, () -> {
            MagicProfile profile = MagicServer.INSTANCE.profile(player);
            RebirthData rebirth = RebirthState.of(player);
            double amount = base
                    * HeavenEyes.insightMultiplier(player)
                    * ArcanaRules.insightGainMultiplier()
                    * Sins.gain(player);
            if (normal) amount *= RebirthBalance.karmic(rebirth.rebirths) * RealmProgression.insightMultiplier(player);
            // A non-finite product stops here before anything is recorded or saved.
            if (!Double.isFinite(amount)) return;
            LAST.put(player.getUUID(), amount);

            // Carries the remainder across calls, e.g. fraction 0.4 plus amount 2.75 gives buffer
            // 3.15, so 3 points are added and 0.15 is kept. The 1e9 bound keeps the int cast in
            // range.
            double buffer = rebirth.insightFraction + amount;
            int whole = (int) Math.min(1_000_000_000d, Math.floor(buffer));
            rebirth.insightFraction = Math.clamp(buffer - Math.floor(buffer), 0, 1);
            // Progress that is still fractional is saved only in the rebirth data, without
            // touching the profile or syncing the client.
            if (whole <= 0) {
                RebirthState.save(player);
                return;
            }

            int before = profile.knowledge;
            profile.knowledge = ProgressionCaps.addInsight(profile.knowledge, whole);
            // Measured after the cap, so it can be smaller than `whole`, or 0 when the player is
            // already capped.
            gained[0] = profile.knowledge - before;
            SESSION.merge(player.getUUID(), (double) gained[0], Double::sum);

            profile.save(player);
            RebirthState.save(player);
            MagicServer.INSTANCE.sync(player, false);
        });
        return gained[0];
    }

    /**
     * LOWEST priority makes this listener run after higher-priority handlers of the same death.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void killed(LivingDeathEvent event) {
        Guard.run(FEATURE, () -> {
            if (!(event.getEntity() instanceof Mob target) || target.level().isClientSide()) return;
            // Ineligible realm spirits, owned summons, pets and spawner mobs
            // give no insight.
            if (target instanceof RealmSpirit rs
                    && !RealmSpirits.progressionEligible(rs)) return;
            if (SummonAction.owned(target)
                    || (target instanceof OwnableEntity pet && pet.getOwnerUUID() != null)) return;
            if (SpawnerMobs.is(target)) return;
            // The damage source's entity is tried first, then the mob's own kill credit. Both go
            // through `credit`, so summons and pets can pass credit to their player.
            ServerPlayer killer = credit(event.getSource().getEntity());
            if (killer == null) killer = credit(target.getKillCredit());
            if (killer == null || killer.isSpectator()) return;
            MagicProfile profile = MagicServer.INSTANCE.profile(killer);
            String key = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString();
            // A positive value stored on the mob itself overrides the default for its type.
            int ep = target.getPersistentData().getInt("arcana_mob_ep");
            if (ep <= 0) ep = MobExistence.INSTANCE.ep(target.getType());
            // Harvest depends on the mob's ep and on how many of this entity type the killer's
            // profile has already counted, looked up by registry key.
            double amount = RebirthBalance.harvest(
                    ep,
                    profile.growth.kills.getOrDefault(key, 0));
            gain(killer, amount, "harvest");
        });
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Runs every 20th server tick, which is once per second at the normal tick rate, and
        // grants three quarters of the realm's meditation value.
        if (event.getServer().getTickCount() % 20 != 0) return;
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) Guard.run(FEATURE, player, () -> {
            if (!player.isAlive() || player.isSpectator() || !SkillTraining.focusing(player)
                    || TimeStop.frozen(player)) return;
            gain(player, RealmProgression.meditationInsight(player) * 0.75, "meditation");
        });
    }

    public static void mastery(ServerPlayer player, String spell, int before, int after) {
        // A negative `before` is treated as 0 and drops never subtract, e.g. 120 to 150 gives
        // delta 30 and thus 0.3 insight.
        int delta = Math.max(0, after - Math.max(0, before));
        if (delta > 0) gain(player, delta / 100.0, "practice");
    }

    /**
     * Tier 1 gives 40, tier 2 and above give 100, and any other tier gives nothing.
     */
    public static void ascended(ServerPlayer player, String spell, int tier) {
        if (tier == 1) gain(player, 40, "ascension");
        else if (tier >= 2) gain(player, 100, "ascension");
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SESSION.clear();
        LAST.clear();
        SovereignSoul.clear();
    }

    /**
     * Resolves the player to credit, or null when none qualifies.
     */
    private static ServerPlayer credit(Entity source) {
        if (source instanceof ServerPlayer player) return player;
        // A summon credits its owner only while the owner still has it registered.
        if (source instanceof Mob minion && SummonAction.owned(minion)
                && minion.getServer() != null) {
            // The owner is found through the UUID stored under `arcana_owner`. An owner who is
            // offline, or who no longer has this summon registered, gets nothing.
            ServerPlayer owner = minion.getServer().getPlayerList()
                    .getPlayer(minion.getPersistentData().getUUID("arcana_owner"));
            return owner != null && SummonAction.registered(owner, minion) ? owner : null;
        }
        // A tamed animal credits its owner only while that owner is a server player.
        if (source instanceof OwnableEntity pet
                && pet.getOwner() instanceof ServerPlayer player) return player;
        return null;
    }

    /**
     * The linked map keeps its keys in insertion order for display.
     */
    public static Map<String, Object> debug(ServerPlayer player) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        RebirthData rebirth = RebirthState.of(player);
        out.put("karmic", RebirthBalance.karmic(rebirth.rebirths));
        out.put("fraction", rebirth.insightFraction);
        out.put("session", SESSION.getOrDefault(player.getUUID(), 0.0));
        out.put("lastGain", LAST.getOrDefault(player.getUUID(), 0.0));
        out.put("meditating", SkillTraining.focusing(player));
        return out;
    }
}
