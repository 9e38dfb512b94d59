/*
 * Runs a server-side capture spell in which a caster holds a living target through a timed ritual,
 * hands it to PrisonRealms, and can later summon a stored captive back out. validate() aims and
 * stores a Prepared target for the current tick. begin() turns it into a Ritual indexed in ACTIVE
 * by caster and in HELD by target. The server tick keeps the target pinned, and player targets
 * answer rotating prompts through qte(); release(), ended(), cancel() and invalidate() finish or
 * tear the ritual down through remove(). Summoning runs open(), then request(), then a 60-tick
 * Release driven by tick(). All state sits in static maps, and restrained() drives the event
 * handlers that cancel a held player's actions.
 */
package dev.arcana.magic.prison;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.arts.newspells.SoulConcord;
import dev.arcana.magic.blockmimic.BlockMimicry;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.data.MobExistence;
import dev.arcana.magic.pocket.PocketRifts;
import dev.arcana.magic.progression.ExplorationAchievements;
import dev.arcana.magic.server.EpOutput;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.WildShape;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Authoritative ritual, restraint, release, recovery, and cleanup service.
 */
@EventBusSubscriber(modid = "arcana")
public final class PrisonCapture {
    private PrisonCapture() {
    }

    /**
     * Caster UUID to the target aimed at in validate() and the game tick of that aim. begin() only
     * trusts an entry from the same tick, and tick() purges entries more than two ticks old.
     */
    private static final Map<UUID, Prepared> PREPARED = new HashMap<>();
    /**
     * Caster UUID to that caster's ritual, so a caster has at most one ritual at a time.
     */
    private static final Map<UUID, Ritual> ACTIVE = new HashMap<>();
    /**
     * Reverse index from target UUID to caster UUID. ACTIVE.get(HELD.get(id)) finds the ritual
     * holding a target; for an unheld id the inner get yields null, and HashMap then returns null
     * for the outer lookup.
     */
    private static final Map<UUID, UUID> HELD = new HashMap<>();
    /**
     * Player UUID to the roster session opened by open(). request() rejects any packet whose
     * session differs or that arrives after the expiry tick.
     */
    private static final Map<UUID, Menu> MENUS = new HashMap<>();
    /**
     * Last game tick in which each player's page request was served, so at most one page is sent
     * per tick.
     */
    private static final Map<UUID, Long> REQUESTS = new HashMap<>();
    /**
     * Owner UUID to that owner's single in-progress summoning of a stored captive.
     */
    private static final Map<UUID, Release> RELEASES = new HashMap<>();
    /**
     * Player UUID to the game tick at which post-restraint recovery ends.
     */
    private static final Map<UUID, Long> RECOVERY = new HashMap<>();

    private record Prepared(LivingEntity target, long tick) {
    }

    private record Menu(UUID session, long expires) {
    }

    /**
     * Mutable state of one capture cast, shared by the tick loop, the prompt logic and the
     * teardown paths.
     */
    private static final class Ritual {
        final AbilityInstance cast;
        final LivingEntity target;
        final Vec3 anchor;
        final long started;
        final int duration, tier, required, window;
        final float radius;
        final boolean overwhelmed;
        /**
         * Replaced on every prompt(), so an answer to an older prompt fails the nonce check in
         * qte().
         */
        UUID nonce = PrisonPackets.NONE;
        /**
         * direction is 0 to 3, drawn by nextInt(4). progress counts correct answers since the last
         * miss.
         */
        int direction, progress;
        /**
         * The answer window, in overworld game ticks, inclusive at both ends.
         */
        long opens, deadline;
        /**
         * Starts at Long.MIN_VALUE so the first input can never match the per-tick duplicate
         * check.
         */
        long lastInput = Long.MIN_VALUE;
        /**
         * finished means the outcome is decided. transferring is true only inside release(), and
         * every teardown path skips remove() while it is set.
         */
        boolean finished, transferring;

        Ritual(AbilityInstance cast, LivingEntity target) {
            this.cast = cast;
            this.target = target;
            // Snapshot of where the target stood at the start. Players are teleported back here
            // and other entities are set here each tick.
            anchor = target.position();
            started = now(cast.caster);
            tier = SpellEvolution.tier(cast.caster, "arcana:prison_capture");
            duration = duration(cast.caster);
            // Visual radius from the target's size. A 0.6 by 1.8 body gives max(0.6, 0.99) + 0.6 =
            // 1.59, then a clamp to 1.3 through 16.
            radius = (float) Math.clamp(Math.max(target.getBbWidth(),
                    target.getBbHeight() * .55) + .6D, 1.3D, 16D);
            // Compares maximum mana pools. Non-player targets count as a resistance of 1.
            double caster = ManaPool.maximum(cast.caster);
            double resistance = target instanceof ServerPlayer player
                    ? ManaPool.maximum(player) : 1D;
            // Non-player targets are always overwhelmed. Players are overwhelmed only when
            // PrisonBalance says the caster's pool outweighs theirs.
            overwhelmed = !(target instanceof ServerPlayer)
                    || PrisonBalance.overwhelmed(caster, resistance);
            // An overwhelmed ritual needs no answers and has no window, so no prompt is ever
            // opened for it.
            required = overwhelmed ? 0 : PrisonBalance.required(caster, resistance);
            window = overwhelmed ? 0 : PrisonBalance.window(caster, resistance);
        }
    }

    /**
     * One summoning of a stored captive. id is a fresh random UUID used as the visual session for
     * this release.
     */
    private static final class Release {
        final UUID id = UUID.randomUUID(), owner, target;
        final ResourceKey<Level> dimension;
        final Vec3 origin, center;
        final long started;
        final int tier, color;
        /**
         * transferred flips once PrisonRealms.release has been called at tick 40. entity and
         * arrival stay null if that call returned no entity.
         */
        boolean transferred;
        LivingEntity entity;
        Vec3 arrival;

        /**
         * Snapshots the owner's dimension, eye position, spell tier and soul colour when the
         * request is admitted.
         */
        Release(ServerPlayer owner, UUID target, Vec3 center) {
            this.owner = owner.getUUID();
            this.target = target;
            dimension = owner.level().dimension();
            origin = owner.getEyePosition();
            this.center = center;
            started = now(owner);
            tier = SpellEvolution.tier(owner, "arcana:prison_capture");
            color = MagicServer.INSTANCE.profile(owner).soulColor;
        }
    }

    /**
     * Every timestamp in this class uses overworld game time, so values compare correctly whatever
     * dimension the player is in.
     */
    private static long now(ServerPlayer player) {
        return player.server.overworld().getGameTime();
    }

    /**
     * Base length comes from PrisonBalance using mastery level and evolution tier, and
     * ComboContext.castTicks then adjusts it.
     */
    public static int duration(ServerPlayer player) {
        return ComboContext.castTicks(player, PrisonBalance.duration(
                SpellMastery.level(player, "arcana:prison_capture"),
                SpellEvolution.tier(player, "arcana:prison_capture")));
    }

    /**
     * Scales against a 240-tick reference. A 120-tick duration gives 2.0 and a 480-tick duration
     * gives 0.5.
     */
    public static float speed(ServerPlayer player) {
        return 240f / duration(player);
    }

    /**
     * Only players get a recovery window, lasting 120 ticks from now. A null or non-player target
     * is ignored.
     */
    static void recover(LivingEntity target) {
        if (target instanceof ServerPlayer player) {
            RECOVERY.put(player.getUUID(), now(player) + 120L);
        }
    }

    /**
     * Remaining recovery ticks, never negative. If recovery ends at 1120 and now is 1100, this
     * gives 20. A player with no entry gets max(0, 0 - now), which is 0.
     */
    public static long recoveryTicks(LivingEntity target) {
        return target instanceof ServerPlayer player
                ? Math.max(0L, RECOVERY.getOrDefault(player.getUUID(), 0L) - now(player)) : 0;
    }

    /**
     * The two-argument remove only succeeds while this exact release is still mapped, so a second
     * call does nothing. Recovery is applied only after a transfer; a null entity is ignored by
     * recover().
     */
    private static void finishRelease(Release release) {
        if (!RELEASES.remove(release.owner, release) || !release.transferred) {
            return;
        }
        recover(release.entity);
    }

    /**
     * Server-side only. Held covers both a target in a running ritual and a summoned entity still
     * pinned at its arrival point during a transferred release, matched by identity.
     */
    public static boolean restrained(Entity entity) {
        if (entity == null || entity.level().isClientSide || !entity.isAlive()
                || entity.isRemoved()) {
            return false;
        }
        if (HELD.containsKey(entity.getUUID())) {
            return true;
        }
        for (Release release : RELEASES.values()) {
            if (release.transferred && release.entity == entity) {
                return true;
            }
        }
        return false;
    }

    /**
     * Caster preconditions shared by casting, opening the roster and roster requests. Each failed
     * check throws a Refusal with its own message key.
     */
    private static void ready(ServerPlayer player) {
        PrisonRealms.validateSpell(player, "arcana:prison_capture");
        if (restrained(player) || TimeStop.frozen(player)) {
            throw Refusal.of("arcana.prison.refusal.restrained");
        }
        if (!player.isAlive() || player.hasDisconnected() || player.isSpectator()
                || player.isSleeping() || player.isPassenger()) {
            throw Refusal.of("arcana.prison.refusal.state");
        }
        if (BlockMimicry.active(player) || WildShape.shaped(player)) {
            throw Refusal.of("arcana.prison.refusal.own_form");
        }
        if (!MagicServer.INSTANCE.profile(player).spells.contains("arcana:prison_capture")) {
            throw Refusal.of("arcana.prison.refusal.unstudied");
        }
        if (PocketRifts.isInside(player)) {
            throw Refusal.of("arcana.prison.refusal.pocket");
        }
    }

    /**
     * Runs for every spell. A restrained player may cast nothing, but only prison capture goes on
     * to aim and stores the chosen target for begin() in this same tick.
     */
    public static void validate(ServerPlayer player, String spellId) {
        PrisonRealms.validateSpell(player, spellId);
        if (restrained(player)) {
            throw Refusal.of("arcana.prison.refusal.break_grasp");
        }
        if (!"arcana:prison_capture".equals(spellId)) {
            return;
        }
        ready(player);
        if (RELEASES.containsKey(player.getUUID())) {
            throw Refusal.of("arcana.prison.refusal.emerging");
        }
        LivingEntity target = aim(player);
        PrisonRealms.validateTarget(player, target);
        if (restrained(target)) {
            throw Refusal.of("arcana.prison.refusal.already_held");
        }
        PREPARED.put(player.getUUID(), new Prepared(target, now(player)));
    }

    /**
     * Ray-casts up to the tier's range, cut short at the first solid block. It then picks the
     * living, pickable entity whose box, inflated by 0.25, is hit nearest the eye.
     */
    private static LivingEntity aim(ServerPlayer player) {
        double range = PrisonBalance.range(SpellEvolution.tier(player, "arcana:prison_capture"));
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(range));
        BlockHitResult block = player.level().clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (block.getType() != HitResult.Type.MISS) {
            end = block.getLocation();
        }
        LivingEntity target = null;
        // Starting best at the ray's end rules out any entity lying beyond the block that stopped
        // the ray.
        double best = eye.distanceToSqr(end);
        for (Entity candidate : player.level().getEntities(player,
                player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1D),
                entity -> entity instanceof LivingEntity && entity.isAlive()
                        && !entity.isSpectator() && entity.isPickable())) {
            Optional<Vec3> clip = candidate.getBoundingBox().inflate(.25D).clip(eye, end);
            // An entity whose box contains the eye wins at distance zero. A box the ray misses
            // gets Double.MAX_VALUE and can never win.
            double distance = candidate.getBoundingBox().contains(eye)
                    ? 0D : clip.isPresent() ? eye.distanceToSqr(clip.get()) : Double.MAX_VALUE;
            if (distance < best) {
                best = distance;
                target = (LivingEntity) candidate;
            }
        }
        if (target == null) {
            // The refusal shows the range truncated to whole blocks.
            throw Refusal.of("arcana.prison.refusal.aim", ArcanaText.num((int) range));
        }
        return target;
    }

    /**
     * Called when an ability starts and ignores every spell except prison capture. It settles the
     * target, interrupts a player victim, then creates and indexes the ritual.
     */
    public static void begin(AbilityInstance cast) {
        if (!"arcana:prison_capture".equals(cast.ability.definition().id())) {
            return;
        }
        ServerPlayer player = cast.caster;
        Prepared prepared = PREPARED.remove(player.getUUID());
        // Reuses validate()'s pick only if it was made this tick, so the target checked there is
        // the one captured. Otherwise it aims again.
        LivingEntity target = prepared != null && prepared.tick == now(player)
                ? prepared.target : aim(player);
        // A player in an active soul concord is redirected to the concord's body before
        // validation.
        if (target instanceof ServerPlayer linked && SoulConcord.active(linked)) {
            target = SoulConcord.body(linked);
        }
        PrisonRealms.validateTarget(player, target);
        if (restrained(target)) {
            throw Refusal.of("arcana.prison.refusal.already_held");
        }
        if (target instanceof ServerPlayer victim) {
            MagicServer.INSTANCE.cancelChannel(victim, ArcanaText.tr("arcana.prison.grasp.interrupted"));
            AbilityManager.INSTANCE.cancel(victim, ArcanaText.tr("arcana.prison.grasp.interrupted"));
            victim.stopUsingItem();
            victim.closeContainer();
            if (victim.isSleeping()) {
                victim.stopSleepInBed(true, true);
            }
        }
        target.stopRiding();
        // A player in an active soul concord keeps their passengers; every other target has them
        // ejected.
        if (!(target instanceof ServerPlayer rider && SoulConcord.active(rider))) {
            target.ejectPassengers();
        }
        Ritual ritual = new Ritual(cast, target);
        // Both indexes are written together. remove() and the capture path each clear HELD with
        // the caster as the expected value.
        ACTIVE.put(player.getUUID(), ritual);
        HELD.put(target.getUUID(), player.getUUID());
        target.setDeltaMovement(Vec3.ZERO);
        target.fallDistance = 0F;
        // Phase 0 with zero elapsed starts the ritual visual for nearby viewers.
        publish(ritual, 0, 0);
        sound(player.serverLevel(), ritual.anchor, SoundEvents.SCULK_SHRIEKER_SHRIEK, 1.4F, .65F);
        // Only player targets receive challenges: an overwhelmed one gets status 4 once, and any
        // other gets its first prompt 30 ticks from now.
        if (target instanceof ServerPlayer) {
            if (ritual.overwhelmed) {
                challenge(ritual, 4);
            } else {
                prompt(ritual, 30);
            }
        }
    }

    /**
     * Replaces the ability's animation clock with ritual progress. It also breaks the cast if the
     * ritual is no longer valid, and returns the fallback when no matching unfinished ritual
     * exists.
     */
    public static float animationTick(AbilityInstance cast, long tick, float fallback) {
        if (!"arcana:prison_capture".equals(cast.ability.definition().id())) {
            return fallback;
        }
        Ritual ritual = ACTIVE.get(cast.caster.getUUID());
        if (ritual == null || ritual.cast != cast || ritual.finished) {
            return fallback;
        }
        if (!valid(ritual)) {
            AbilityManager.INSTANCE.cancel(cast.caster,
                    ArcanaText.tr("arcana.prison.grasp.broken"));
            remove(ritual, true);
            return cast.animationTick;
        }
        // With a start at 1000, now 1060, a duration of 120 and a release tick of 20, this gives
        // 60 / 120 * 20 = 10. It is capped at the release tick.
        return Math.min(cast.ability.releaseTick(), (float) (now(cast.caster) - ritual.started)
                / ritual.duration * cast.ability.releaseTick());
    }

    /**
     * The caster and target must still be alive and present in the cast's dimension, and a player
     * target must not be creative. The pair must stay within range plus 4 blocks (range 12 allows
     * 16 blocks, squared 256), and the target must not already be captured.
     */
    private static boolean valid(Ritual ritual) {
        ServerPlayer player = ritual.cast.caster;
        LivingEntity target = ritual.target;
        return player.isAlive() && !player.hasDisconnected() && !player.isSpectator()
                && player.level().dimension() == ritual.cast.dimension
                && !TimeStop.frozen(player) && target.isAlive() && !target.isRemoved()
                && !target.isSpectator() && target.level() == player.level()
                && (!(target instanceof ServerPlayer body)
                        || !body.hasDisconnected() && !body.isCreative())
                && player.position().distanceToSqr(target.position()) <= Math.pow(
                        PrisonBalance.range(ritual.tier) + 4D, 2)
                && !PrisonRealms.captured(target);
    }

    /**
     * Sets up a fresh prompt. With now at 500, a delay of 30 and a window of 10, answers are
     * accepted from tick 530 through 540.
     */
    private static void prompt(Ritual ritual, int delay) {
        ritual.nonce = UUID.randomUUID();
        ritual.direction = ritual.cast.caster.getRandom().nextInt(4);
        ritual.opens = now(ritual.cast.caster) + delay;
        ritual.deadline = ritual.opens + ritual.window;
        challenge(ritual, 0);
    }

    /**
     * Sends only to a connected player target. Status values used in this class are 0 for a new
     * prompt, 1 for escape, 2 for capture, 3 for cancellation and 4 for an overwhelmed target.
     */
    private static void challenge(Ritual ritual, int status) {
        if (!(ritual.target instanceof ServerPlayer resistor) || resistor.hasDisconnected()) {
            return;
        }
        // Time until the window opens is clamped to 0 to 240 ticks. Remaining ritual time is
        // clamped to 0 to 1200 ticks.
        PacketDistributor.sendToPlayer(resistor, new PrisonPackets.Challenge(
                ritual.cast.id, ritual.nonce, ritual.cast.caster.getGameProfile().getName(),
                ritual.direction, ritual.progress, ritual.required,
                Math.clamp(ritual.opens - now(resistor), 0, 240), ritual.window,
                Math.clamp(ritual.duration - (now(resistor) - ritual.started), 0, 1200),
                status));
    }

    /**
     * Handles one answer from a held player. The ritual is found through HELD, and a wrong
     * session, a stale nonce, an overwhelmed or finished ritual, or an invalid ritual all drop the
     * packet silently.
     */
    public static void qte(ServerPlayer resistor, PrisonPackets.Qte packet) {
        Ritual ritual = ACTIVE.get(HELD.get(resistor.getUUID()));
        if (ritual == null || ritual.target != resistor || ritual.finished
                || ritual.overwhelmed || !ritual.cast.id.equals(packet.session())
                || !ritual.nonce.equals(packet.nonce()) || !valid(ritual)) {
            return;
        }
        long tick = now(resistor);
        // Accepts at most one answer per tick, so several packets in one tick cannot add progress
        // more than once.
        if (tick == ritual.lastInput) {
            return;
        }
        ritual.lastInput = tick;
        // An early, late or wrong answer resets progress and opens a new prompt 8 ticks later.
        // With required at 3, a miss after two hits starts over from zero.
        if (tick < ritual.opens || tick > ritual.deadline || packet.direction() != ritual.direction) {
            ritual.progress = 0;
            prompt(ritual, 8);
            return;
        }
        ritual.progress++;
        if (ritual.progress >= ritual.required) {
            challenge(ritual, 1);
            publish(ritual, 4, 0);
            MagicServer.notice(resistor, "INFO", ArcanaText.tr("arcana.prison.grasp.shattered"));
            ExplorationAchievements.award(resistor, "unbound");
            MagicServer.notice(ritual.cast.caster, "INFO", ArcanaText.tr(
                    "arcana.prison.grasp.escaped", resistor.getName()));
            // Marked finished before the caster's ability is cancelled, so a teardown through
            // ended() or cancel() sends no cancel status on top of the escape.
            ritual.finished = true;
            AbilityManager.INSTANCE.cancel(ritual.cast.caster,
                    ArcanaText.tr("arcana.prison.grasp.target_escaped"));
            remove(ritual, false);
        } else {
            // A correct answer that falls short of the requirement opens the next prompt 3 ticks
            // later.
            prompt(ritual, 3);
        }
    }

    /**
     * Runs at the ability's release action and throws a refusal unless the caster's own ritual is
     * still unfinished and valid. Non-player targets first roll against a capture chance; player
     * targets skip the roll.
     */
    public static void release(AbilityInstance cast, AbilityDefinition.Action action, int slot) {
        Ritual ritual = ACTIVE.get(cast.caster.getUUID());
        if (ritual == null || ritual.cast != cast || ritual.finished || !valid(ritual)) {
            throw Refusal.of("arcana.prison.grasp.broken");
        }
        if (!(ritual.target instanceof ServerPlayer)) {
            double targetEp = MobExistence.INSTANCE.ep(ritual.target);
            double chance = PrisonBalance.captureChance(EpOutput.shown(cast.caster), targetEp);
            // Fails when the roll exceeds the chance. With a chance of 0.7, a roll of 0.8 fails
            // and frees the target from HELD, leaving the ACTIVE entry for ended() to clear.
            if (cast.caster.getRandom().nextDouble() > chance) {
                ritual.finished = true;
                publish(ritual, 4, 0);
                HELD.remove(ritual.target.getUUID(), cast.caster.getUUID());
                MagicServer.notice(cast.caster, "INFO",
                        ArcanaText.tr("arcana.prison.grasp.overpowered"));
                return;
            }
        }
        // While set, ended(), cancel(), invalidate() and the tick loop leave this ritual alone.
        // The finally resets it even when a refusal is thrown.
        ritual.transferring = true;
        try {
            // The concord's members are copied before split() runs, so every half is still known
            // after the split.
            List<LivingEntity> captives = ritual.target instanceof ServerPlayer player
                    && SoulConcord.active(player)
                            ? new ArrayList<>(SoulConcord.members(player))
                            : List.of(ritual.target);
            if (captives.size() > 1) {
                SoulConcord.split(SoulConcord.session((ServerPlayer) ritual.target),
                        false, ArcanaText.tr("arcana.prison.grasp.torn_apart"));
            }
            // The main target is captured first, and a failure aborts before the ritual is marked
            // finished.
            if (!PrisonRealms.capture(cast.caster, ritual.target)) {
                throw Refusal.of("arcana.prison.refusal.not_received");
            }
            // Bind the remaining halves of a split soul concord as well.
            for (LivingEntity other : captives) {
                // A half is skipped if it is the main target, dead, already captured, or marked as
                // anti-magic by AntiMagic.antiMage.
                if (other != ritual.target && other.isAlive()
                        && !PrisonRealms.captured(other) && !AntiMagic.antiMage(other)) {
                    PrisonRealms.capture(cast.caster, other);
                }
            }
            ritual.finished = true;
            HELD.remove(ritual.target.getUUID(), cast.caster.getUUID());
            challenge(ritual, 2);
            publish(ritual, 1, 0);
            // A successful capture grants 8 mastery.
            SpellMastery.award(cast.caster, "arcana:prison_capture", 8);
            sound(cast.caster.serverLevel(), ritual.anchor,
                    SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 1.6F, .65F);
            MagicServer.notice(cast.caster, "INFO", ArcanaText.tr(
                    "arcana.prison.grasp.bound", ritual.target.getName()));
        } finally {
            ritual.transferring = false;
        }
    }

    /**
     * Called when the caster's ability ends. A ritual still unfinished at that point counts as
     * cancelled and shows the cancel status; one in mid-transfer is left alone.
     */
    public static void ended(AbilityInstance cast, AbilityState state) {
        Ritual ritual = ACTIVE.get(cast.caster.getUUID());
        if (ritual != null && ritual.cast == cast && !ritual.transferring) {
            remove(ritual, !ritual.finished);
        }
        PREPARED.remove(cast.caster.getUUID());
    }

    /**
     * Drops every pending piece of the player's own state as caster: the prepared aim, the open
     * roster and any ritual not in mid-transfer.
     */
    public static void cancel(ServerPlayer player) {
        PREPARED.remove(player.getUUID());
        MENUS.remove(player.getUUID());
        Ritual ritual = ACTIVE.get(player.getUUID());
        if (ritual != null && !ritual.transferring) {
            remove(ritual, !ritual.finished);
        }
    }

    /**
     * The two-argument remove makes this run once per ritual whichever path calls it first. It
     * clears HELD and gives an uncaptured target recovery, and a player target also puts the
     * caster on cooldown.
     */
    private static void remove(Ritual ritual, boolean clientCancel) {
        if (!ACTIVE.remove(ritual.cast.caster.getUUID(), ritual)) {
            return;
        }
        HELD.remove(ritual.target.getUUID(), ritual.cast.caster.getUUID());
        if (!PrisonRealms.captured(ritual.target)) {
            recover(ritual.target);
        }
        if (ritual.target instanceof ServerPlayer) {
            rest(ritual.cast.caster);
        }
        // The cancel status and visual go out only when asked, so an escape or capture keeps its
        // own final visual.
        if (clientCancel) {
            challenge(ritual, 3);
            publish(ritual, 3, 0);
        }
        ritual.target.fallDistance = 0F;
    }

    /**
     * Puts a 600-tick cooldown on the caster and resyncs them if still connected. Guard.run keeps
     * a failure here from escaping into the caller's teardown.
     */
    private static void rest(ServerPlayer caster) {
        Guard.run("Prison Capture", () -> {
            ManaPool.cooldownExactly(caster, "arcana:prison_capture", 600);
            if (!caster.hasDisconnected()) {
                MagicServer.INSTANCE.sync(caster, false);
            }
        });
    }

    /**
     * Opens the captive roster if the player is free: no ritual, release, active ability or
     * channel. The session lasts 2400 ticks and the first page is sent at once.
     */
    public static void open(ServerPlayer player) {
        ready(player);
        if (ACTIVE.containsKey(player.getUUID()) || RELEASES.containsKey(player.getUUID())
                || AbilityManager.INSTANCE.isActive(player.getUUID())
                || MagicServer.INSTANCE.channelling(player)) {
            throw Refusal.of("arcana.prison.refusal.busy");
        }
        Menu menu = new Menu(UUID.randomUUID(), now(player) + 2400L);
        MENUS.put(player.getUUID(), menu);
        roster(player, menu, 0, true);
    }

    /**
     * Sends one page of eight captives. With 17 entries the last page is (17 - 1) / 8 = 2, so a
     * request for page 5 becomes page 2 with one row. With no entries (0 - 1) / 8 truncates to 0.
     */
    private static void roster(ServerPlayer player, Menu menu, int page, boolean open) {
        List<PrisonRealms.Entry> all = PrisonRealms.entries(player);
        page = Math.clamp(page, 0, Math.max(0, (all.size() - 1) / 8));
        List<PrisonPackets.Captive> rows = all.stream()
                .skip(page * 8L)
                .limit(8L)
                .map(e -> new PrisonPackets.Captive(e.uuid(), e.typeId(), rowName(e), Math.max(0L, e.ep()), e.player(), e.online()))
                .toList();
        PacketDistributor.sendToPlayer(player, new PrisonPackets.Roster(
                menu.session, open, page, all.size(), rows));
    }

    /**
     * Cuts text to at most max characters.
     */
    private static String shorten(String text, int max) {
        return text.length() > max ? text.substring(0, max) : text;
    }

    /**
     * Keeps the styled name if its English rendering is at most 128 characters, otherwise falls
     * back to the plain name cut to 128.
     */
    private static Component rowName(PrisonRealms.Entry entry) {
        return entry.nameText() != null && ArcanaText.english(entry.nameText()).length() <= 128
                ? entry.nameText()
                : Component.literal(shorten(entry.name(), 128));
    }

    /**
     * Handles roster packets for close, page and summon. IllegalArgumentException and
     * IllegalStateException become an error notice to the player; anything else is passed to
     * Guard.caught.
     */
    public static void request(ServerPlayer player, PrisonPackets.Request packet) {
        try {
            Menu menu = MENUS.get(player.getUUID());
            if (menu == null || !menu.session.equals(packet.session())
                    || now(player) > menu.expires) {
                throw Refusal.of("arcana.prison.refusal.roster_expired");
            }
            // Closing needs only a valid session, so a restrained player can still close the
            // roster.
            if (packet.action().equals("close")) {
                MENUS.remove(player.getUUID());
                return;
            }
            ready(player);
            // Page turns keep the session open and are limited to one per tick.
            if (packet.action().equals("page")) {
                long tick = now(player);
                if (REQUESTS.getOrDefault(player.getUUID(), Long.MIN_VALUE) == tick) {
                    return;
                }
                REQUESTS.put(player.getUUID(), tick);
                roster(player, menu, packet.page(), false);
                return;
            }
            if (RELEASES.containsKey(player.getUUID()) || AbilityManager.INSTANCE.isActive(player.getUUID())
                    || MagicServer.INSTANCE.channelling(player)) {
                throw Refusal.of("arcana.prison.refusal.busy");
            }
            // The target must be among the player's current captives at request time.
            if (!PrisonRealms.entries(player).stream().anyMatch(e -> e.uuid().equals(packet.target()))) {
                throw Refusal.of("arcana.prison.refusal.not_held");
            }
            Vec3 eye = player.getEyePosition();
            Vec3 hand = eye.add(player.getLookAngle().scale(8D));
            BlockHitResult block = player.level().clip(new ClipContext(eye, hand,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // Against a block, the centre sits 0.75 out from the hit face; a wall hit at x 10
            // facing west gives x 9.25. With no hit it is 4 blocks ahead on the horizontal plane.
            Vec3 center = block.getType() == HitResult.Type.BLOCK
                    ? block.getLocation().add(Vec3.atLowerCornerOf(block.getDirection().getNormal()).scale(.75D))
                    : player.position().add(player.getLookAngle()
                            .multiply(1D, 0D, 1D).normalize().scale(4D));
            Release release = new Release(player, packet.target(), center);
            RELEASES.put(player.getUUID(), release);
            // Everything up to here can throw, so the session stays usable until the release is
            // recorded.
            MENUS.remove(player.getUUID()); // Consume the session only after admission is certain.
            publish(player.server, release, 0, 2);
            sound(player.serverLevel(), player.position(), SoundEvents.EVOKER_PREPARE_SUMMON, 1.2F, .65F);
        } catch (IllegalArgumentException | IllegalStateException e) {
            MagicServer.notice(player, "ERROR", ArcanaText.of(e));
        } catch (Throwable t) {
            Guard.caught("Prison Capture", t, player);
        }
    }

    /**
     * Pins a player target, using the ritual anchor while one is unfinished, otherwise the arrival
     * point of a transferred release. It teleports only when the player has drifted more than
     * 0.001 blocks, then clears motion, fall distance and movement input.
     */
    public static void constrain(ServerPlayer player) {
        Vec3 anchor = null;
        Ritual ritual = ACTIVE.get(HELD.get(player.getUUID()));
        if (ritual != null && !ritual.finished) {
            anchor = ritual.anchor;
        }
        if (anchor == null) {
            for (Release release : RELEASES.values()) {
                if (release.entity == player && release.transferred) {
                    anchor = release.arrival;
                }
            }
        }
        if (anchor == null) {
            return;
        }
        if (player.position().distanceToSqr(anchor) > 1.0E-6D) {
            player.connection.teleport(anchor.x, anchor.y, anchor.z,
                    player.getYRot(), player.getXRot());
        }
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0F;
        player.setPlayerInput(0F, 0F, false, false);
    }

    /** Pins restrained non-player entities in place and cancels their tick. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void heldTick(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        if (!restrained(entity) || entity instanceof ServerPlayer) {
            return;
        }
        Ritual ritual = ACTIVE.get(HELD.get(entity.getUUID()));
        if (ritual != null) {
            // Ritual targets go back to the anchor. Summoned entities go to their recorded arrival
            // point if one exists.
            entity.setPos(ritual.anchor);
        } else {
            for (Release release : RELEASES.values()) {
                if (release.entity == entity && release.arrival != null) {
                    entity.setPos(release.arrival);
                }
            }
        }
        entity.setDeltaMovement(Vec3.ZERO);
        entity.fallDistance = 0F;
        // Decremented so the cancelled tick does not add to the entity's age.
        entity.tickCount--;
        event.setCanceled(true);
    }

    /**
     * Runs before each server tick. It purges stale aims, expired menus and finished recovery
     * windows, then advances every ritual and every release.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tick(ServerTickEvent.Pre event) {
        MinecraftServer server = event.getServer();
        long tick = server.overworld().getGameTime();
        PREPARED.entrySet().removeIf(e -> e.getValue().tick < tick - 2);
        MENUS.entrySet().removeIf(e -> e.getValue().expires < tick);
        RECOVERY.values().removeIf(end -> end <= tick);

        // Iterates a copy because remove() changes ACTIVE. Each ritual runs in Guard.run so one
        // failure does not stop the others.
        for (Ritual ritual : List.copyOf(ACTIVE.values())) {
            Guard.run("Prison Capture", () -> {
                if (ritual.finished || ritual.transferring) {
                    return;
                }
                if (!valid(ritual)) {
                    AbilityManager.INSTANCE.cancel(ritual.cast.caster,
                            ArcanaText.tr("arcana.prison.grasp.broken"));
                    remove(ritual, true);
                    return;
                }
                if (ritual.target instanceof ServerPlayer player) {
                    constrain(player);
                    // A player who lets the window pass loses progress and gets a new prompt 6
                    // ticks later. Overwhelmed rituals have no window to miss.
                    if (!ritual.overwhelmed && tick > ritual.deadline) {
                        ritual.progress = 0;
                        prompt(ritual, 6);
                    }
                } else {
                    ritual.target.setPos(ritual.anchor);
                    ritual.target.setDeltaMovement(Vec3.ZERO);
                    ritual.target.fallDistance = 0F;
                    if (ritual.target instanceof Mob mob) {
                        mob.getNavigation().stop();
                    }
                }
                // Visuals refresh every 5 ticks with elapsed capped at the duration. A sound plays
                // every 30 ticks, its pitch rising from 0.55 at the start to 1.0 at the full
                // duration.
                if (tick % 5L == 0L) {
                    publish(ritual, 0, (int) Math.clamp(tick - ritual.started, 0, ritual.duration));
                }
                if (tick % 30L == 0L) {
                    sound(ritual.cast.caster.serverLevel(), ritual.anchor, SoundEvents.SCULK_CATALYST_BLOOM,
                            .65F, (float) (.55D + .45D * (tick - ritual.started) / ritual.duration));
                }
            });
        }

        // Iterates a copy because finishRelease() changes RELEASES. elapsed is clamped to 0 to 60
        // ticks.
        for (Release release : List.copyOf(RELEASES.values())) {
            ServerPlayer owner = server.getPlayerList().getPlayer(release.owner);
            int elapsed = (int) Math.clamp(tick - release.started, 0, 60);
            // Aborts with phase 3 if the owner is gone, dead, spectating, out of the dimension or
            // captured. Being restrained or time-frozen aborts only before the transfer.
            if (owner == null || !owner.isAlive() || owner.hasDisconnected() || owner.isSpectator()
                    || owner.level().dimension() != release.dimension
                    || PrisonRealms.captured(owner)
                    || !release.transferred && (restrained(owner) || TimeStop.frozen(owner))) {
                publish(server, release, elapsed, 3);
                finishRelease(release);
                continue;
            }
            try {
                // The captive is brought out once, at 40 ticks. A null result is recorded as a
                // pending release with no arrival point.
                if (elapsed >= 40 && !release.transferred) {
                    release.entity = PrisonRealms.release(owner, release.target,
                            owner.serverLevel(), release.center, owner.getYRot());
                    release.arrival = release.entity == null ? null : release.entity.position();
                    release.transferred = true;
                    sound(owner.serverLevel(), release.center,
                            SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 1.5F, 1.25F);
                    MagicServer.notice(owner, "INFO", ArcanaText.tr(
                            release.entity == null ? "arcana.prison.release.pending"
                                    : "arcana.prison.release.unleashed"));
                }
                if (release.entity instanceof ServerPlayer player) {
                    constrain(player);
                }
                // The release completes at 60 ticks. Before that, visuals refresh every 5 ticks.
                if (elapsed >= 60) {
                    publish(server, release, elapsed, 2);
                    finishRelease(release);
                } else if (tick % 5L == 0L) {
                    publish(server, release, elapsed, 2);
                }
            } catch (IllegalStateException | IllegalArgumentException failure) {
                // Any failure ends the release, applying recovery if the transfer happened, and
                // shows phase 3.
                finishRelease(release);
                publish(server, release, elapsed, 3);
                MagicServer.notice(owner, "ERROR", ArcanaText.of(failure));
            } catch (Throwable failure) {
                finishRelease(release);
                publish(server, release, elapsed, 3);
                Guard.caught("Prison Capture", failure, owner);
            }
        }
    }

    /**
     * Phase 0 measures progress against the ritual's duration. Every other phase uses a fixed
     * 30-tick total, and elapsed is capped at that total.
     */
    private static void publish(Ritual ritual, int phase, int elapsed) {
        ServerPlayer caster = ritual.cast.caster;
        int total = phase == 0 ? ritual.duration : 30;
        PrisonPackets.Visual visual = new PrisonPackets.Visual(ritual.cast.id,
                ritual.cast.dimension.location(), caster.getUUID(), ritual.target.getUUID(),
                caster.getEyePosition(), ritual.anchor, ritual.radius, ritual.tier,
                Math.min(elapsed, total), total, phase,
                MagicServer.INSTANCE.profile(caster).soulColor);
        broadcast(caster.server, visual);
    }

    private static void publish(MinecraftServer server, Release release, int elapsed, int phase) {
        // Uses the ritual's radius formula on the summoned entity, or 2.2 while no entity exists.
        // The centre follows the entity once it is out.
        float radius = release.entity == null ? 2.2F
                : (float) Math.clamp(Math.max(release.entity.getBbWidth(),
                        release.entity.getBbHeight() * .55D) + .6D, 1.3D, 16D);
        Vec3 center = release.entity == null ? release.center : release.entity.position();
        broadcast(server, new PrisonPackets.Visual(release.id,
                release.dimension.location(), release.owner, release.target, release.origin,
                center, radius, release.tier, elapsed, 60, phase, release.color));
    }

    /**
     * Sends only to players in the visual's dimension within 160 blocks of its centre, tested as
     * squared distance below 25600.
     */
    private static void broadcast(MinecraftServer server, PrisonPackets.Visual visual) {
        for (ServerPlayer viewer : server.getPlayerList().getPlayers()) {
            if (viewer.level().dimension().location().equals(visual.dimension())
                    && viewer.position().distanceToSqr(visual.center()) < 160D * 160D) {
                PacketDistributor.sendToPlayer(viewer, visual);
            }
        }
    }

    private static void sound(ServerLevel level, Vec3 position, SoundEvent sound,
            float volume, float pitch) {
        level.playSound(null, position.x, position.y, position.z, sound,
                SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Tears down everything tied to an entity that died, logged out or changed dimension. This
     * covers a ritual it casts, a ritual holding it (the caster's ability is cancelled too), and
     * its per-player entries.
     */
    private static void invalidate(Entity entity) {
        Ritual carrying = ACTIVE.get(entity.getUUID());
        if (carrying != null && !carrying.transferring) {
            remove(carrying, !carrying.finished);
        }
        Ritual held = ACTIVE.get(HELD.get(entity.getUUID()));
        if (held != null && !held.transferring) {
            AbilityManager.INSTANCE.cancel(held.cast.caster,
                    ArcanaText.tr("arcana.prison.grasp.target_left"));
            remove(held, true);
        }
        PREPARED.remove(entity.getUUID());
        MENUS.remove(entity.getUUID());
        REQUESTS.remove(entity.getUUID());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        invalidate(event.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        invalidate(event.getEntity());
    }

    /**
     * Fires for every living entity, so a held mob dying ends the ritual holding it.
     */
    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        invalidate(event.getEntity());
    }

    /**
     * This and the next four handlers cancel attacks, block breaking, item use, block use and
     * entity interaction by a restrained player.
     */
    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        if (restrained(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void mine(PlayerInteractEvent.LeftClickBlock event) {
        if (restrained(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void item(PlayerInteractEvent.RightClickItem event) {
        if (restrained(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void block(PlayerInteractEvent.RightClickBlock event) {
        if (restrained(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (restrained(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Each ritual is removed first so targets get recovery and clients get cancel visuals, then
     * every map is wiped, including the recovery entries just added.
     */
    public static void clear() {
        for (Ritual ritual : List.copyOf(ACTIVE.values())) {
            remove(ritual, !ritual.finished);
        }
        PREPARED.clear();
        ACTIVE.clear();
        HELD.clear();
        MENUS.clear();
        REQUESTS.clear();
        RELEASES.clear();
        RECOVERY.clear();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppingEvent event) {
        clear();
    }

    /**
     * Builds an ordered diagnostic snapshot. The ritual shown is the one the player casts, or else
     * the one holding them.
     */
    public static Map<String, Object> debug(ServerPlayer player) {
        LinkedHashMap<String, Object> root = new LinkedHashMap<>();
        root.put("restrained", restrained(player));
        root.put("captured", PrisonRealms.captured(player));
        root.put("recoveryTicks", recoveryTicks(player));
        root.put("prisoners", PrisonRealms.entries(player).stream().map(e -> Map.of(
                "id", e.uuid().toString(), "name", e.name(), "type", e.typeId(),
                "ep", e.ep(), "player", e.player(), "online", e.online())).toList());
        Ritual ritual = ACTIVE.get(player.getUUID());
        if (ritual == null) {
            ritual = ACTIVE.get(HELD.get(player.getUUID()));
        }
        if (ritual != null) {
            LinkedHashMap<String, Object> value = new LinkedHashMap<>();
            value.put("session", ritual.cast.id.toString());
            value.put("target", ritual.target.getUUID().toString());
            value.put("elapsed", now(player) - ritual.started);
            value.put("duration", ritual.duration);
            value.put("required", ritual.required);
            value.put("progress", ritual.progress);
            value.put("overwhelmed", ritual.overwhelmed);
            value.put("finished", ritual.finished);
            value.put("window", ritual.window);
            root.put("ritual", value);
        }
        Menu menu = MENUS.get(player.getUUID());
        if (menu != null) {
            root.put("menuSession", menu.session.toString());
        }
        root.put("releasing", RELEASES.containsKey(player.getUUID()));
        Release release = RELEASES.get(player.getUUID());
        if (release != null) {
            root.put("release", Map.of("target", release.target.toString(),
                    "elapsed", now(player) - release.started,
                    "transferred", release.transferred));
        }
        return root;
    }
}
