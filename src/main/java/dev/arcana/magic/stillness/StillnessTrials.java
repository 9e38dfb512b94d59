/*
 * Drives a vault trial in which a player right-clicks the registered chiseled-tuff core to start a
 * timed attempt, then must stay put until the site's own tick logic completes it. Sites live in
 * per-level StillnessTrialData keyed by the core's packed position; register adds them, interact
 * starts them, and the server tick advances every site each tick. Logout, death, teleport and
 * dimension change all route to interrupt, which fails the player's active sites and raises the
 * alarm. Sites that fail are poisoned, and completed sites pay out either as a dropped tome or
 * through an installed PersonalPolicy. The static enabled flag and personalPolicy are shared by
 * every handler and change how sites are shown, started and rewarded.
 */
package dev.arcana.magic.stillness;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.progression.ExplorationAchievements;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Runs the stillness trial inside the generated vault. The participant must remain present at the
 * core; logging out, dying, teleporting or changing dimension fails the attempt and poisons the
 * chamber. Success yields an Advanced spell tome.
 */
@EventBusSubscriber(modid = "arcana")
public final class StillnessTrials {
    /**
     * Visual state of a trial site sent to clients.
     */
    public record Visual(UUID source, Vec3 position, int phase, long startTick,
                         int duration, int grade) {
    }

    /**
     * Optional hook that replaces the dropped tome with player-personal reward handling.
     */
    public interface PersonalPolicy {
        /**
         * Called before a site is read by visuals, start or the per-level tick, so the policy can
         * adjust the site first.
         */
        void prepareSite(ServerLevel level, StillnessTrialData.Site site);

        void beforeStart(ServerPlayer player, StillnessTrialData.Site site);

        void claim(ServerLevel level, StillnessTrialData.Site site);

        void playerJoined(ServerPlayer player);

        void deliverRewards(MinecraftServer server);
    }

    /**
     * Gates only right-click starts; ticking, interruption and visuals run whether or not enable
     * was called.
     */
    private static boolean enabled;
    private static PersonalPolicy personalPolicy;

    private StillnessTrials() {
    }

    /**
     * The policy can be installed once; a second call throws IllegalStateException, and a null
     * policy throws NullPointerException before anything is stored.
     */
    public static void installPersonalPolicy(PersonalPolicy policy) {
        if (personalPolicy != null) {
            throw new IllegalStateException("A Stillness Vault reward policy is already installed");
        }
        personalPolicy = Objects.requireNonNull(policy);
    }

    public static boolean usesPersonalRewards() {
        return personalPolicy != null;
    }

    public static void enable() {
        enabled = true;
        StillnessStructure.enable();
    }

    /**
     * Sites are keyed by the core block's packed position, so registering the same origin twice
     * keeps the existing site and its state; a new site gets two fresh random UUIDs.
     */
    public static void register(ServerLevel level, BlockPos origin) {
        StillnessTrialData data = StillnessTrialData.get(level);
        long core = origin.offset(StillnessLayout.core()).asLong();
        if (!data.sites.containsKey(core)) {
            data.sites.put(core, new StillnessTrialData.Site(UUID.randomUUID(),
                    UUID.randomUUID(), origin));
            data.setDirty();
        }
    }

    /**
     * Returns visuals only for loaded, intact sites with at least one player within 128 blocks.
     */
    public static List<Visual> visuals(ServerLevel level) {
        List<Visual> visuals = new ArrayList<>();
        for (StillnessTrialData.Site site : StillnessTrialData.get(level).sites.values()) {
            if (personalPolicy != null) {
                personalPolicy.prepareSite(level, site);
            }
            // 128 * 128 is 16384, compared against squared distance, so a player 127 blocks from
            // the core centre keeps the visual and one at 128 does not.
            if (!showsVisual(site) || !loaded(level, site.core())
                    || !level.getBlockState(site.core()).is(Blocks.CHISELED_TUFF)
                    || level.players().stream().noneMatch(player ->
                    player.distanceToSqr(site.core().getCenter()) < 128 * 128)) {
                continue;
            }
            // Onset is the game time the current phase began, clamped at zero; at game time 1000
            // with elapsed 300 it is 700. With a policy, an idle site reports the current time
            // instead.
            long onset = site.phase == 0 && personalPolicy != null
                    ? level.getGameTime()
                    : Math.max(0L, level.getGameTime() - site.elapsed);
            visuals.add(new Visual(site.id, site.core().getCenter().add(0, 0.55, 0),
                    site.phase, onset, StillnessTrialData.duration(site.phase), 0));
        }
        return visuals;
    }

    /**
     * With personal rewards a site is always shown. Otherwise it is shown until first completed,
     * plus a short aftermath once the reward has been placed.
     */
    public static boolean showsVisual(StillnessTrialData.Site site) {
        // Since && binds tighter than ||, the aftermath term alone needs phase 3, a placed reward
        // and elapsed under 100, so elapsed 99 still shows and 100 does not.
        return personalPolicy != null
                || !site.everCompleted
                || site.phase == 3 && site.rewarded && site.elapsed < 100;
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.RightClickBlock event) {
        if (!enabled || event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        StillnessTrialData.Site site = StillnessTrialData.get(player.serverLevel())
                .sites.get(event.getPos().asLong());
        if (site == null || !player.level().getBlockState(event.getPos())
                .is(Blocks.CHISELED_TUFF)) {
            return;
        }
        // The event is cancelled before start runs so the block's normal right-click action never
        // happens, whether or not the trial starts.
        event.setCanceled(true);
        try {
            start(player, site);
            event.setCancellationResult(InteractionResult.SUCCESS);
        } catch (IllegalStateException e) {
            MagicServer.notice(player, "ERROR", ArcanaText.of(e));
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    private static void start(ServerPlayer player, StillnessTrialData.Site site) {
        if (personalPolicy != null) {
            personalPolicy.prepareSite(player.serverLevel(), site);
            personalPolicy.beforeStart(player, site);
        }
        // Without a policy a site can be won only once ever; with one, only the current completed
        // flag blocks a new start.
        if (site.completed || (personalPolicy == null && site.everCompleted)) {
            throw Refusal.of("arcana.stillness.refusal.claimed");
        }
        if (site.phase == 2) {
            throw Refusal.of("arcana.stillness.refusal.poisoned");
        }
        if (site.phase != 0) {
            throw Refusal.of("arcana.stillness.refusal.busy");
        }
        if (site.cooldown > 0) {
            // The cooldown in ticks is rounded up to whole seconds: 21 ticks gives (21 + 19) / 20
            // = 2, and 20 ticks gives 1.
            throw Refusal.of(ArcanaText.plural("arcana.stillness.refusal.recovering",
                    (site.cooldown + 19) / 20));
        }
        // 36 is a squared distance, so the player must stand on the ground within 6 blocks of the
        // core centre, not riding anything and not captured by PrisonRealms.
        if (!player.isAlive() || player.isSpectator() || !player.onGround()
                || player.isPassenger() || PrisonRealms.captured(player)
                || player.distanceToSqr(site.core().getCenter()) > 36) {
            throw Refusal.of("arcana.stillness.refusal.stand");
        }
        // A player may run only one active trial across all levels.
        for (ServerLevel level : player.server.getAllLevels()) {
            for (StillnessTrialData.Site other : StillnessTrialData.get(level).sites.values()) {
                if (other.phase == 1 && player.getUUID().equals(other.participant)) {
                    throw Refusal.of("arcana.stillness.refusal.finish_first");
                }
            }
        }
        // An unset site spell is drawn at random from the catalog; a set one is looked up by id
        // and may come back null.
        MagicCatalog.Spell spell = site.spell.isEmpty()
                ? StillnessTrialData.choose(MagicCatalog.INSTANCE.data(), player.getRandom())
                : MagicCatalog.INSTANCE.spell(site.spell);
        // Only Advanced spells can be awarded by the trial.
        if (spell == null || spell.rank() != MagicCatalog.Rank.ADVANCED) {
            throw Refusal.of("arcana.stillness.refusal.no_spell");
        }
        // begin gets the player's current position, presumably the anchor that trialTick later
        // compares against, and its false result becomes a generic failure refusal.
        if (!site.begin(player.getUUID(), player.position(), spell.id(), personalPolicy != null)) {
            throw Refusal.of("arcana.stillness.refusal.failed");
        }
        StillnessTrialData.get(player.serverLevel()).setDirty();
        player.serverLevel().playSound(null, site.core(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.BLOCKS, 2.0F, 0.65F);
        MagicServer.notice(player, "INFO", ArcanaText.tr("arcana.stillness.begin"));
    }

    @SubscribeEvent
    public static void join(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && personalPolicy != null) {
            personalPolicy.playerJoined(player);
        }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Each level is ticked in its own Guard.run call, and policy reward delivery runs once per
        // server tick after all levels.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            Guard.run("Stillness trial", () -> tick(level));
        }
        if (personalPolicy != null) {
            Guard.run("Stillness reward delivery", () -> personalPolicy.deliverRewards(event.getServer()));
        }
    }

    private static void tick(ServerLevel level) {
        StillnessTrialData data = StillnessTrialData.get(level);
        for (StillnessTrialData.Site site : data.sites.values()) {
            if (personalPolicy != null) {
                personalPolicy.prepareSite(level, site);
            }
            // Idle sites with no cooldown left are skipped entirely, so they are not marked dirty
            // each tick.
            if (site.phase == 0 && site.cooldown <= 0) {
                continue;
            }
            if (site.phase == 1) {
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(site.participant);
                // Readiness requires the participant to be online, alive, not spectating, in this
                // level and not riding, and the core chunk to be loaded with the tuff block still
                // in place.
                boolean ready = player != null && player.isAlive() && !player.isSpectator()
                        && player.serverLevel() == level && !player.isPassenger()
                        && loaded(level, site.core()) && level.getBlockState(site.core())
                        .is(Blocks.CHISELED_TUFF);
                // The phase before trialTick is kept so the alarm fires only on the tick a running
                // trial turns into phase 2, not on every tick it stays there.
                int before = site.phase;
                // A true result from trialTick marks completion; with a policy the claim happens
                // at once, otherwise the phase-3 branch places the tome on a later tick.
                if (site.trialTick(ready, player == null ? null : player.position())) {
                    if (personalPolicy != null) {
                        personalPolicy.claim(level, site);
                        site.rewarded = true;
                    }
                    ExplorationAchievements.award(player, "stillness_trial");
                    level.playSound(null, site.core(), SoundEvents.PLAYER_LEVELUP,
                            SoundSource.BLOCKS, 2.0F, 0.65F);
                }
                if (before == 1 && site.phase == 2) {
                    alarm(level, site, player);
                }
            } else {
                // The modulo ties poisoning to the level's game time, so a poisoned site reapplies
                // its effects every 20 ticks; the 65-tick poison therefore never runs out while
                // the site stays in phase 2.
                if (site.phase == 2 && level.getGameTime() % 20L == 0) {
                    poison(level, site);
                }
                // reward can return without setting rewarded, for example when the chunk is
                // unloaded or the tome fails to spawn, so it is retried on each tick until it
                // succeeds.
                if (site.phase == 3 && !site.rewarded) {
                    if (personalPolicy != null) {
                        personalPolicy.claim(level, site);
                        site.rewarded = true;
                    } else {
                        reward(level, site);
                    }
                }
                site.passiveTick(personalPolicy != null);
            }
            // Every site that was not skipped is marked dirty each tick, since its counters may
            // have moved.
            data.setDirty();
        }
    }

    private static void alarm(ServerLevel level, StillnessTrialData.Site site,
                              ServerPlayer player) {
        if (loaded(level, site.core())) {
            level.playSound(null, site.core(), SoundEvents.SCULK_SHRIEKER_SHRIEK,
                    SoundSource.BLOCKS, 2.0F, 0.7F);
            // The alarm applies one round of poison immediately, before the 20-tick cadence in the
            // per-level tick takes over.
            poison(level, site);
        }
        if (player != null) {
            MagicServer.notice(player, "ERROR", ArcanaText.tr("arcana.stillness.alarm"));
        }
    }

    private static void poison(ServerLevel level, StillnessTrialData.Site site) {
        if (!loaded(level, site.core())) {
            return;
        }
        BoundingBox chamber = StillnessLayout.chamber(site.origin);
        // The chamber box holds inclusive block coordinates, so each maximum is raised by one to
        // make the AABB cover the last block fully; a box from 0 to 9 becomes 0.0 to 10.0.
        AABB area = new AABB(chamber.minX(), chamber.minY(), chamber.minZ(),
                chamber.maxX() + 1, chamber.maxY() + 1, chamber.maxZ() + 1);
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area,
                living -> living.isAlive() && !living.isSpectator())) {
            entity.addEffect(new MobEffectInstance(MobEffects.POISON, 65, 0,
                    false, false, true));
            entity.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0,
                    false, false, true));
        }
    }

    private static void reward(ServerLevel level, StillnessTrialData.Site site) {
        if (!loaded(level, site.core())) {
            return;
        }
        MagicCatalog.Spell spell = MagicCatalog.INSTANCE.spell(site.spell);
        if (spell == null || spell.rank() != MagicCatalog.Rank.ADVANCED) {
            return;
        }
        // The tome carries the site's fixed rewardEntity UUID, so if it already exists in the
        // level nothing is spawned again and only the bookkeeping below runs.
        if (level.getEntity(site.rewardEntity) == null) {
            ItemStack tome = SpellBooks.stack(spell);
            if (tome.isEmpty()) {
                return;
            }
            ItemEntity entity = new ItemEntity(level, site.core().getX() + 0.5,
                    site.core().getY() + 1.3, site.core().getZ() + 0.5, tome);
            entity.setUUID(site.rewardEntity);
            entity.setInvulnerable(true);
            entity.setDeltaMovement(0, 0.1, 0);
            entity.setDefaultPickUpDelay();
            // Invulnerability and extended lifetime keep the dropped tome from being destroyed or
            // despawning before someone picks it up.
            entity.setExtendedLifetime();
            entity.getPersistentData().putUUID("arcana_stillness_trial", site.id);
            // If the level refuses the entity, rewarded stays false and the next tick tries again.
            if (!level.addFreshEntity(entity)) {
                return;
            }
        }
        site.rewarded = true;
        ServerPlayer participant = site.participant == null ? null
                : level.getServer().getPlayerList().getPlayer(site.participant);
        if (participant != null) {
            ExplorationAchievements.award(participant, "stillness_trial");
            MagicServer.notice(participant, "LEARNED",
                    ArcanaText.tr("arcana.stillness.reward"));
        }
    }

    private static void interrupt(ServerPlayer player) {
        for (ServerLevel level : player.server.getAllLevels()) {
            StillnessTrialData data = StillnessTrialData.get(level);
            for (StillnessTrialData.Site site : data.sites.values()) {
                // fail() decides whether this site was actually failed by the call; only then is
                // the data marked dirty and the alarm raised, so a player with no site in progress
                // is left alone.
                if (player.getUUID().equals(site.participant) && site.fail()) {
                    data.setDirty();
                    alarm(level, site, player);
                }
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            interrupt(player);
        }
    }

    /**
     * LOWEST priority runs this after other handlers, and since it does not ask to receive
     * cancelled events, a death, teleport or dimension change that another handler cancels does
     * not fail the trial.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            interrupt(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void teleport(EntityTeleportEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            interrupt(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void dimension(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            interrupt(player);
        }
    }

    private static boolean loaded(ServerLevel level, BlockPos pos) {
        // The shift turns block coordinates into chunk coordinates, e.g. x 33 gives chunk 2 and x
        // -1 gives chunk -1; getChunkNow returns null instead of loading the chunk, so this check
        // never forces chunk generation.
        return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }
}
