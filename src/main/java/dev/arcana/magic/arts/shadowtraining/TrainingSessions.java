package dev.arcana.magic.arts.shadowtraining;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.arts.ArtsDefense;
import dev.arcana.magic.arts.ArtsProxies;
import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.ether.EtherBrew;
import dev.arcana.magic.rebirth.Rebirth;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Starts, runs and wakes shadow-training sessions. The player's original
 * state is restored only in {@link #wake}, which does nothing for a session
 * that is already ending.
 */
@EventBusSubscriber(modid = "arcana")
public final class TrainingSessions {

    /** What makes the shadow withdraw. */
    public enum Reason {
        TIME, DEFEATED, BODY, LEFT, LOGOUT, QUIT, STALE
    }

    /**
     * A wake that was requested but has not been carried out yet, with the
     * blow that caused it and how hard that blow landed. Wakes requested from
     * inside damage or death handlers are settled on the next server tick.
     */
    private record Pending(Reason reason, @Nullable DamageSource hit, float amount) {}

    /** Wake requests settled on the next tick. */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /** One blow waiting to land, and the tick it is due on. */
    private record Blow(UUID player, DamageSource hit, float amount, long due) {}

    /** Blows that struck a meditating body, delivered to its owner after waking. */
    private static final List<Blow> BLOWS = new ArrayList<>();

    /**
     * Players found in the realm who have no session; they are sent out on
     * the next tick.
     */
    private static final List<UUID> STRAYS = new ArrayList<>();

    /** Most of one kill's worth that hits on a single shadow can earn. */
    static final double HIT_SHARE = 0.5;
    /** Mastery awarded for every stretch of {@link #PRACTICE_TICKS} held. */
    static final int PRACTICE = 10;
    static final int PRACTICE_TICKS = 200;
    /** Mastery awarded for a defeated shadow. */
    static final int KILL_PRACTICE = 5;

    private TrainingSessions() {}

    // ── Wiring ────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        // The body's defence hook is registered through enqueueWork, so it runs on the main thread
        // after common setup.
        event.enqueueWork(() -> ArtsDefense.registerBody(TrainingShadow::defend));
    }

    static long now(MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    /** The round this player is currently in, if any; an ending one does not count. */
    static @Nullable TrainingData.Session session(ServerPlayer p) {
        TrainingData.Session s = TrainingData.get(p.server).sessions.get(p.getUUID());
        return s == null || s.ending ? null : s;
    }

    /** How long until this player may start another round, in ticks. */
    static long cooldownLeft(ServerPlayer p) {
        return Math.max(0, TrainingData.get(p.server).ready.getOrDefault(p.getUUID(), 0L) - now(p.server));
    }

    // ── Entering ──────────────────────────────────────────────────────────

    /** Build the realm slot, seat the body, and move the player inside. */
    static void start(ServerPlayer p, int mastery, int tier) {
        MinecraftServer server = p.server;
        ServerLevel realm = server.getLevel(ShadowRealm.DIMENSION);
        if (realm == null) {
            throw Refusal.of("arcana.shadow_training.unreachable");
        }

        TrainingData data = TrainingData.get(server);
        long now = now(server);

        TrainingData.Session s = new TrainingData.Session();
        s.owner = p.getUUID();
        s.name = p.getGameProfile().getName();
        s.home = p.level().dimension();
        s.x = p.getX();
        s.y = p.getY();
        s.z = p.getZ();
        s.yaw = p.getYRot();
        s.pitch = p.getXRot();
        s.health = p.getHealth();
        // Tier is held to 0 through 2, the only tiers cooldown and kill worth are asked about.
        s.tier = Math.clamp(tier, 0, 2);
        s.mastery = mastery;
        s.slot = data.slot(p.getUUID());
        s.started = now;
        // A round lasts 6000 ticks, five minutes, and the first resident appears 50 ticks in.
        s.ends = now + 6000L;
        s.baseEp = MagicServer.INSTANCE.profile(p).existence();
        s.nextShadow = now + 50L;

        // Build the room before anyone can see it missing.
        ShadowRealm.prepare(realm, s.slot);

        // Seat the body where they stand.
        MeditatingBody body = MeditatingBody.sit(p);
        // Without a seated body there is nothing to return to, so the start is refused before the
        // session is stored.
        if (body == null) {
            throw Refusal.of("arcana.shadow_training.no_seat");
        }
        s.body = body.getUUID();

        data.sessions.put(s.owner, s);

        // Record this start for the fatigue rules.
        var rate = ShadowTraining.rate();
        // Earlier starts inside the fatigue window are kept on the session so kill worth can
        // shrink with repeated rounds.
        s.earlier = data.started(s.owner, TrainingData.clock(), rate.fatigueMillis(), rate.fatigueSessions());
        data.setDirty();

        ArtsVisuals.make(p.serverLevel(), 122)
                .part(1).owner(p).target(body).at(body.position())
                .power(mastery, tier).duration(40).send();

        AbilityManager.INSTANCE.cancel(p, ArcanaText.tr("arcana.shadow_training.sink"));
        MagicServer.INSTANCE.cancelChannel(p, ArcanaText.tr("arcana.shadow_training.sink"));

            Vec3 entry = ShadowRealm.entry(s.slot);
            p.teleportTo(realm, entry.x, entry.y, entry.z, Set.of(), 0f, 0f);
            p.setDeltaMovement(Vec3.ZERO);
            p.resetFallDistance();
            ArtsVisuals.make(realm, 122).part(4)
                    .owner(p).target(p).at(entry).duration(40).send();
            realm.playSound(null, entry.x, entry.y, entry.z,
                    SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.PLAYERS, 0.5f, 0.5f);
            p.sendSystemMessage(ArcanaText.tr("arcana.shadow_training.arrived")
                    .withStyle(ChatFormatting.DARK_PURPLE));
    }

    // ── Ticking ───────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Deferred wakes, strays and blows are handled first, each batch guarded.
        if (!PENDING.isEmpty() || !STRAYS.isEmpty()) {
            Guard.always("Shadow Training", () -> settle(server));
        }
        if (!BLOWS.isEmpty()) {
            Guard.always("Shadow Training", () -> land(server));
        }
        TrainingData data = TrainingData.get(server);
        if (data.sessions.isEmpty()) return;
        long now = now(server);

        // Iterate a copy: a session can end (and be removed) under us.
        for (TrainingData.Session s : List.copyOf(data.sessions.values())) {
            ServerPlayer owner = server.getPlayerList().getPlayer(s.owner);
            if (owner == null || s.ending) continue;
            Guard.run("Shadow Training", owner, () -> run(server, s, owner, now));
        }
    }

    /**
     * Carry out every wake that was asked for since the last tick, then send
     * out players who are in the realm without a session.
     */
    private static void settle(MinecraftServer server) {
        TrainingData data = TrainingData.get(server);
        // Each entry is removed before its wake runs so a wake that throws is not retried every
        // tick.
        for (var entry : List.copyOf(PENDING.entrySet())) {
            PENDING.remove(entry.getKey());
            TrainingData.Session s = data.sessions.get(entry.getKey());
            if (s != null) wake(server, s, entry.getValue().reason(), entry.getValue().hit(), entry.getValue().amount());
        }
        for (UUID id : List.copyOf(STRAYS)) {
            STRAYS.remove(id);
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            // The stray is rechecked when handled: a player who left, started a session or turned
            // creative or spectator since being queued is left alone.
            if (p == null || !ShadowRealm.is(p.level()) || session(p) != null
                    || p.isCreative() || p.isSpectator()) continue;
            sendOut(p);
        }
    }

    /** Deliver due blows, and drop the ones whose player is gone or that are long overdue. */
    private static void land(MinecraftServer server) {
        long now = now(server);
        for (Blow blow : List.copyOf(BLOWS)) {
            ServerPlayer p = server.getPlayerList().getPlayer(blow.player());
            // Blows for players who are offline, or more than 100 ticks past due, are dropped
            // rather than kept forever.
            if (p == null || now > blow.due() + 100L) {
                BLOWS.remove(blow);
                continue;
            }
            // Wait until the blow is due and any dimension change has finished.
            if (now < blow.due() || p.isChangingDimension()) continue;
            BLOWS.remove(blow);
            // Clearing the invulnerability window makes sure the carried blow is not ignored as
            // part of an earlier hit's cooldown.
            p.invulnerableTime = 0;
            p.hurt(blow.hit(), blow.amount());
        }
    }

    private static void run(MinecraftServer server, TrainingData.Session s, ServerPlayer owner, long now) {
        if (!ShadowRealm.is(owner.level())) {
            // Left the realm after the first couple of seconds.
            if (now - s.started > 40) wake(server, s, Reason.LEFT, null, 0f);
            return;
        }

        if (now >= s.ends) {
            wake(server, s, Reason.TIME, null, 0f);
            return;
        }

        // No walking off: inside the walls, or back to the entry point.
        if (!ShadowRealm.inside(s.slot, owner.position())) {
            Vec3 entry = ShadowRealm.entry(s.slot);
            owner.teleportTo(owner.serverLevel(), entry.x, entry.y, entry.z, Set.of(), 0f, 0f);
            owner.setDeltaMovement(Vec3.ZERO);
            owner.resetFallDistance();
            owner.displayClientMessage(ArcanaText.tr("arcana.shadow_training.drawn_back")
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
        }

        // The resident: if it is gone, raise another after a pause.
        TrainingShadow shadow = shadow(server, s);
        if (shadow == null && s.shadow != null) {
            s.shadow = null;
            // Taking the later of the two times keeps a pause already scheduled by shadowDefeated,
            // and gives a resident that vanished some other way the same 60 tick wait.
            s.nextShadow = Math.max(s.nextShadow, now + 60L);
        }
        // A resident that fails to spawn leaves s.shadow null, so another attempt is made on every
        // following tick.
        if (shadow == null && now >= s.nextShadow) raise(s, owner);

        // Head-up feedback, once a second.
        if (now % 20 == 0) hud(owner, s, now, 0);

        // A small mastery award for every stretch held, skipped on the starting tick.
        if (now > s.started && (now - s.started) % PRACTICE_TICKS == 0L)
            SpellMastery.award(owner, "arcana:shadow_training", PRACTICE);

        // A nudge each time the intensity climbs.
        if (now > s.started && (now - s.started) % 1200L == 0L)
            owner.sendSystemMessage(ArcanaText.tr("arcana.shadow_training.stronger",
                    ArcanaText.num(intensity(s, now))).withStyle(ChatFormatting.DARK_PURPLE));
    }

    private static void raise(TrainingData.Session s, ServerPlayer owner) {
        ServerLevel level = owner.serverLevel();
        // Spawn across from the player, facing them.
        Vec3 at = ShadowRealm.across(s.slot, owner.position());
        TrainingShadow shadow = (TrainingShadow) ShadowTrainingContent.SHADOW.create(level);
        if (shadow == null) return;
        // Yaw from atan2 of the negated x offset and the z offset points the shadow at the player
        // in Minecraft's rotation convention, where zero yaw faces positive z.
        float yaw = (float) Math.toDegrees(Math.atan2(-(owner.getX() - at.x), owner.getZ() - at.z));
        shadow.moveTo(at.x, at.y, at.z, yaw, 0f);
        shadow.yHeadRot = yaw;
        shadow.yBodyRot = yaw;
        shadow.setup(owner, s.slot, TrainingShadow.moves(owner));
        shadow.intensify(intensity(s, now(owner.server)));
        // The UUID is only tracked once the entity is actually in the level, so a rejected spawn
        // is retried later.
        if (!level.addFreshEntity(shadow)) return;
        s.shadow = shadow.getUUID();
        ArtsVisuals.make(level, 122).part(5)
                .target(shadow).at(at).duration(60).send();
        level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_EMERGE, SoundSource.HOSTILE, 0.7f, 1.4f);
    }

    /** This session's living resident, or null. */
    static @Nullable TrainingShadow shadow(MinecraftServer server, TrainingData.Session s) {
        if (s.shadow == null) return null;
        ServerLevel realm = server.getLevel(ShadowRealm.DIMENSION);
        if (!((realm == null ? null : realm.getEntity(s.shadow)) instanceof TrainingShadow shadow))
            return null;
        return shadow.isAlive() && !shadow.fading() ? shadow : null;
    }

    /**
     * The trainee a resident is fighting: only while it is still the tracked
     * resident of a running session, and the trainee is alive in the same level.
     */
    static @Nullable ServerPlayer traineeOf(TrainingShadow shadow) {
        UUID id = shadow.trainee();
        if (id == null || shadow.getServer() == null) return null;
        TrainingData.Session s = TrainingData.get(shadow.getServer()).sessions.get(id);
        if (s == null || s.ending || !shadow.getUUID().equals(s.shadow)) return null;
        // Only the tracked resident of a running session counts; a leftover shadow whose session
        // moved on to a new one, or ended, fights nobody.
        ServerPlayer p = shadow.getServer().getPlayerList().getPlayer(id);
        return p == null || !p.isAlive() || p.level() != shadow.level() ? null : p;
    }

    /** Whether this body is still the seated body of a running session. */
    static boolean holds(MeditatingBody body) {
        UUID id = body.trainee();
        if (id == null || body.getServer() == null) return false;
        TrainingData.Session s = TrainingData.get(body.getServer()).sessions.get(id);
        return s != null && !s.ending && body.getUUID().equals(s.body);
    }

    // ── Damage: blade cuts, body cuts, death ──────────────────────────────

    /** The current intensity: one step per minute held. */
    static int intensity(TrainingData.Session s, long now) {
        // One step per 1200 ticks, one minute: 3000 ticks held gives intensity 2. age() raises
        // this by moving started back.
        return (int) Math.max(0, (now - s.started) / 1200L);
    }

    static int intensity(TrainingShadow shadow) {
        UUID id = shadow.trainee();
        if (id == null || shadow.getServer() == null) return 0;
        TrainingData.Session s = TrainingData.get(shadow.getServer()).sessions.get(id);
        return s == null ? 0 : intensity(s, now(shadow.getServer()));
    }

    /**
     * Damage dealt to a player by a training shadow, directly or through a
     * proxy, is scaled by the shadow's damage factor.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void harder(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        Entity cause = event.getSource().getEntity();
        // Damage from a proxy is traced back to the body that owns it, so a shadow's summons are
        // scaled like the shadow itself.
        LivingEntity body = cause instanceof TrainingShadow shadow ? shadow : ArtsProxies.body(cause);
        if (!(body instanceof TrainingShadow trainingShadow)) return;
        Guard.run("Shadow Training", () -> event.setAmount(
                (float) (event.getAmount() * trainingShadow.damageFactor())));
    }

    /** A trainee who would die in the realm is kept at one health and woken instead. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void died(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!ShadowRealm.is(p.level()) || session(p) == null) return;
        // Cancelling the death and setting one health keeps the player alive until the deferred
        // wake restores the health they entered with.
        event.setCanceled(true);
        p.setHealth(1f);
        // Wakes from damage and death handlers are queued instead of run here, since teleporting
        // and healing inside those events would act on an entity mid-damage.
        PENDING.putIfAbsent(p.getUUID(), new Pending(Reason.DEFEATED, null, 0f));
    }

    /**
     * The session's resident was defeated: schedule the next one, reset the
     * hit ledger and pay the trainee a full kill's worth.
     */
    static void shadowDefeated(TrainingShadow shadow) {
        MinecraftServer server = shadow.getServer();
        UUID id = shadow.trainee();
        if (server == null || id == null) return;
        TrainingData.Session s = TrainingData.get(server).sessions.get(id);
        if (s == null || s.ending || !shadow.getUUID().equals(s.shadow)) return;
        long now = now(server);
        s.shadow = null;
        s.nextShadow = now + 60L;
        // The hit-share ledger starts the next shadow from zero.
        int n = s.kills++;
        // Resetting the paid share lets hits on the next resident earn up to HIT_SHARE again.
        s.hitPaid = 0;
        TrainingData.get(server).setDirty();
        ServerPlayer owner = server.getPlayerList().getPlayer(id);
        if (owner == null) return;
        int gained = reward(owner, s, 1.0, n);
        s.ep += gained;
        SpellMastery.award(owner, "arcana:shadow_training", KILL_PRACTICE);
        owner.sendSystemMessage(ArcanaText.tr("arcana.shadow_training.defeated",
                ArcanaText.num(gained), ArcanaText.num(Math.round(s.ep)))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        hud(owner, s, now, gained);
        owner.serverLevel().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 0.6f);
    }

    /**
     * The trainee hit the resident. Only hits caused by the trainee earn,
     * scaled by the damage dealt and capped per shadow (see {@link #payHit}).
     */
    static void shadowHit(TrainingShadow shadow, DamageSource source, float dealt) {
        MinecraftServer server = shadow.getServer();
        UUID id = shadow.trainee();
        // Only damage whose causing entity is the trainee pays, so a hit from anyone else, or from
        // a source with no entity, earns nothing.
        if (server == null || id == null || source.getEntity() == null
                || !id.equals(source.getEntity().getUUID())) return;
        TrainingData.Session s = TrainingData.get(server).sessions.get(id);
        if (s == null || s.ending || !shadow.getUUID().equals(s.shadow)) return;
        ServerPlayer owner = server.getPlayerList().getPlayer(id);
        if (owner == null) return;
        double part = payHit(s, dealt, shadow.getMaxHealth());
        if (!(part > 0)) return;
        TrainingData.get(server).setDirty();
        // Hits are priced at the current kill index, the same n the next kill will be paid with.
        int gained = reward(owner, s, part, s.kills);
        s.ep += gained;
        hud(owner, s, now(server), gained);
    }

    /**
     * The share of a kill paid for one hit: proportional to the damage dealt
     * against the shadow's maximum health, capped so all hits on one shadow
     * never earn more than {@link #HIT_SHARE}. Returns the share paid this
     * call, or zero.
     */
    static double payHit(TrainingData.Session s, float dealt, float maxHealth) {
        // With HIT_SHARE 0.5 and a 40 health shadow, a 10 damage hit pays 0.125 of a kill; once
        // 0.5 has been paid in total, further hits pay zero. Negative damage counts as zero and
        // max health below one counts as one.
        double part = Math.min(
                HIT_SHARE - s.hitPaid,
                HIT_SHARE
                        * Math.min(1f, Math.max(0f, dealt) / Math.max(1f, maxHealth)));
        // This also rejects NaN, since NaN is not greater than zero.
        if (!(part > 0)) return 0;
        s.hitPaid += part;
        return part;
    }

    // ── Feedback ──────────────────────────────────────────────────────────

    /** The head-up line: time left, intensity, kills and growth so far; shows a fresh gain. */
    static void hud(ServerPlayer owner, TrainingData.Session s, long now, int gained) {
        long left = Math.max(0, s.ends - now) / 20L;
        int level = intensity(s, now);
        // Ticks left are turned into whole seconds, then shown as minutes and seconds: 2450 ticks
        // is 122 seconds, shown as 2:02.
        String timeLeft = String.format(Locale.ROOT, "%d:%02d", left / 60, left % 60);
        String line = gained > 0 ? "arcana.shadow_training.hud.gained" : "arcana.shadow_training.hud";
        owner.displayClientMessage(ArcanaText.tr(line, timeLeft,
                ArcanaText.num(level), ArcanaText.num(s.kills), ArcanaText.num(Math.round(s.ep)),
                ArcanaText.num(gained)).withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    // ── Rewards ───────────────────────────────────────────────────────────

    /**
     * Grant {@code part} of a kill's worth (see {@link ShadowTraining#killWorth})
     * as growth, and return the displayed existence gained.
     */
    static int reward(ServerPlayer p, TrainingData.Session s, double part, int n) {
        MagicProfile profile = MagicServer.INSTANCE.profile(p);
        int before = profile.existence();
        // A session whose recorded base existence is zero or less takes the current value on its
        // first reward.
        if (s.baseEp <= 0) {
            s.baseEp = before;
            TrainingData.get(p.server).setDirty();
        }
        double worth = part * ShadowTraining.killWorth(s.tier, s.baseEp, n, s.earlier,
                Rebirth.epGain(p) * EtherBrew.multiplier(p));
        // A zero, negative or NaN worth grants nothing and skips the save and sync.
        if (!(worth > 0)) return 0;
        // The kill worth is fed to growth at a quarter of its value; the displayed gain is
        // whatever existence rises by as a result.
        profile.growth.grow(worth / 4.0);
        int after = profile.existence();
        profile.save(p);
        MagicServer.INSTANCE.sync(p, false);
        MagicServer.INSTANCE.presence(p);
        // The returned gain never goes below zero, even if existence fell between the two reads.
        return Math.max(0, after - before);
    }

    // ── Waking ────────────────────────────────────────────────────────────

    /**
     * End the session and return the trainee to where the body sat, with
     * their former health and without harmful effects. Does nothing for a
     * session that is already ending. If the owner is offline, only the
     * resident is dismissed and the session stays.
     */
    static void wake(MinecraftServer server, TrainingData.Session s, Reason reason,
                     @Nullable DamageSource hit, float amount) {
        // This guard makes waking idempotent: the ending flag is set before the session is
        // removed, so a second request in the same tick, from a handler or the pending queue,
        // changes nothing.
        if (s.ending) return;
        ServerPlayer owner = server.getPlayerList().getPlayer(s.owner);
        TrainingData data = TrainingData.get(server);

        // Dismiss the resident first.
        TrainingShadow shadow = shadow(server, s);
        if (shadow != null) shadow.fade();

        // The owner may be gone; the session is ended when they log back in.
        if (owner == null) {
            s.shadow = null;
            return;
        }

        // Marking ending before anything else means session(), holds() and traineeOf() all stop
        // treating this round as live even if a later step throws.
        s.ending = true;
        data.sessions.remove(s.owner);
        // The cooldown is measured in overworld game time, the same clock cooldownLeft() compares
        // against.
        data.ready.put(s.owner, now(server) + ShadowTraining.cooldown(s.tier));
        data.setDirty();

        ServerLevel home = server.getLevel(s.home);
        if (home == null) home = server.overworld();

        // Stop anything still being cast or channelled.
        AbilityManager.INSTANCE.cancel(owner, ArcanaText.tr("arcana.shadow_training.woke"));
        MagicServer.INSTANCE.cancelChannel(owner, ArcanaText.tr("arcana.shadow_training.woke"));
        ArtsSpells.cancel(owner);

            // Back to where they sat down.
            owner.teleportTo(home, s.x, s.y, s.z, Set.of(), s.yaw, s.pitch);
            owner.setDeltaMovement(Vec3.ZERO);
            owner.resetFallDistance();
            owner.clearFire();
            // The health they went down with, at least one and at most full.
            owner.setHealth(Math.clamp(s.health, 1f, owner.getMaxHealth()));
            // Strip every harmful effect.
            for (MobEffectInstance effect : List.copyOf(owner.getActiveEffects()))
                if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL)
                    owner.removeEffect(effect.getEffect());

        // Stand up the meditating body, in the body's dimension.
        Entity body = s.body == null ? null : home.getEntity(s.body);
        // The body is looked up in the home level, falling back to the overworld, since it was
        // seated in the dimension the player started from.
        if (body instanceof MeditatingBody seated) seated.wake();

        home.playSound(null, s.x, s.y, s.z, SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.PLAYERS, 1.0f, 0.8f);

        String line = switch (reason) {
            case TIME -> "arcana.shadow_training.wake.time";
            case DEFEATED -> "arcana.shadow_training.wake.defeated";
            case BODY -> "arcana.shadow_training.wake.body";
            case LEFT -> "arcana.shadow_training.wake.left";
            case LOGOUT, STALE -> "arcana.shadow_training.wake.home";
            case QUIT -> "arcana.shadow_training.wake.quit";
        };
        owner.sendSystemMessage(ArcanaText.join(
                ArcanaText.tr(line),
                ArcanaText.tr("arcana.shadow_training.wake.summary",
                        ArcanaText.num(s.kills), ArcanaText.num(Math.round(s.ep)),
                        ShadowTraining.minutes(ShadowTraining.cooldown(s.tier)))
        ).copy().withStyle(ChatFormatting.DARK_PURPLE));

        // Woken by a blow to the body: that blow lands on them shortly after they return.
        if (reason == Reason.BODY && hit != null && amount > 0f)
            BLOWS.add(new Blow(owner.getUUID(), hit, amount, now(server) + 2L));
    }

    /**
     * The seated body was struck: wake its trainee on the next tick and let
     * the blow land on them afterwards.
     */
    static void bodyStruck(MeditatingBody body, DamageSource source, float amount) {
        if (!holds(body)) return;
        PENDING.putIfAbsent(body.trainee(), new Pending(Reason.BODY, source, amount));
    }

    // ── Disconnect and dimension changes ──────────────────────────────────

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Pending wakes are dropped on logout because the logout wake below, or the login wake
        // later, replaces them.
        PENDING.remove(p.getUUID());
        TrainingData.Session s = session(p);
        if (s == null) return;
        Guard.always("Shadow Training", p, () -> wake(p.server, s, Reason.LOGOUT, null, 0f));
    }

    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // A session left over from before the login is ended now; a player in
        // the realm without one is sent out on the next tick.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Guard.always("Shadow Training", p, () -> {
            TrainingData.Session s = TrainingData.get(p.server).sessions.get(p.getUUID());
            if (s != null) {
                // Clear the flag so the wake is not skipped.
                s.ending = false;
                wake(p.server, s, Reason.STALE, null, 0f);
            } else if (ShadowRealm.is(p.level())
                    && !p.isCreative() && !p.isSpectator()) {
                STRAYS.add(p.getUUID());
            }
        });
    }

    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Leaving the realm mid-session wakes the trainee; arriving without a
        // session marks a stray. Both are handled on the next tick.
        Guard.always("Shadow Training", p, () -> {
            TrainingData.Session s = session(p);
            // A player who leaves the realm while a session is running is woken with LEFT, and one
            // who arrives without a session is sent out, both on the next tick.
            if (event.getFrom().equals(ShadowRealm.DIMENSION) && s != null)
                PENDING.putIfAbsent(p.getUUID(), new Pending(Reason.LEFT, null, 0f));
            if (event.getTo().equals(ShadowRealm.DIMENSION) && s == null
                    && !p.isCreative() && !p.isSpectator()) STRAYS.add(p.getUUID());
        });
    }

    /** Send a player who is in the realm without a session to their respawn position. */
    private static void sendOut(ServerPlayer p) {
        DimensionTransition to = p.findRespawnPositionAndUseSpawnBlock(
                true, DimensionTransition.DO_NOTHING);
        // The respawn transition is only used for its target level and position; the player is
        // moved by teleport, keeping their current facing.
        Vec3 at = to.pos();
        p.teleportTo(to.newLevel(), at.x, at.y, at.z, Set.of(), p.getYRot(), p.getXRot());
        p.resetFallDistance();
    }

    // ── Lethal damage and projectiles ─────────────────────────────────────

    /**
     * Last: a trainee who would die to this hit takes no damage and is woken instead.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damaged(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!ShadowRealm.is(p.level())) return;
        TrainingData.Session s = session(p);
        // Only a blow that would take the trainee to zero or below is turned aside, so with 6
        // health a 5 damage hit lands and a 6 damage hit does not.
        if (s == null || event.getNewDamage() < p.getHealth()) return;
        event.setNewDamage(0f);
        // A full second of invulnerability stops further hits in the same tick from reaching the
        // death handler before the wake is settled.
        p.invulnerableTime = 20;
        // putIfAbsent keeps the first reason given in a tick, so a lethal hit after a body strike
        // still wakes with BODY and its blow.
        PENDING.putIfAbsent(p.getUUID(), new Pending(Reason.DEFEATED, null, 0f));
    }

    /**
     * A player's projectile meeting the resident may be warded off, in which
     * case the impact is cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void projectile(ProjectileImpactEvent event) {
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !(hit.getEntity() instanceof TrainingShadow shadow)
                || shadow.level().isClientSide) return;
        if (!(DeflectingAura.combatOwner(event.getProjectile()) instanceof ServerPlayer attacker)) return;
        Guard.run("Shadow Training", () -> {
            if (shadow.wardProjectile(attacker, event.getProjectile(), hit.getLocation()))
                event.setCanceled(true);
        });
    }

    // ── Administration ────────────────────────────────────────────────────

    /** Clear this player's cooldown. */
    static void clearCooldown(ServerPlayer p) {
        TrainingData data = TrainingData.get(p.server);
        data.ready.remove(p.getUUID());
        data.setDirty();
    }

    /** Bring this player's round end forward, if they are in one. */
    static boolean shorten(ServerPlayer p, int ticks) {
        TrainingData.Session s = session(p);
        if (s == null) return false;
        // At least one tick is left so the round ends on the next tick rather than at a time
        // already passed.
        s.ends = now(p.server) + Math.max(1, ticks);
        return true;
    }

    /**
     * Age this round as if it had run for {@code minutes} longer, by moving
     * only {@link TrainingData.Session#started}.
     */
    static boolean age(ServerPlayer p, int minutes) {
        TrainingData.Session s = session(p);
        if (s == null) return false;
        // Only the start time moves, so intensity and the practice timing change while the end
        // time stays the same; ten minutes moves it back 12000 ticks.
        s.started -= minutes * 20L * 60L;
        return true;
    }
}
