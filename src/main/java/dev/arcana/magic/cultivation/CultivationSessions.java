package dev.arcana.magic.cultivation;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.magic.progression.SkillTraining;
import dev.arcana.magic.realms.RealmBalance;
import dev.arcana.magic.realms.RealmSpirits;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.race.Vampires;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "arcana")
public final class CultivationSessions {

    /**
     * Each beat flag is its own bit, so they combine in one int per player. OPENED is reused in
     * phases 2 and 5; that is safe because phase() clears the marks in between.
     */
    private static final int PULLED = 1;
    private static final int GONE = 2;
    private static final int OPENED = 4;
    private static final int RISEN = 8;
    private static final int BLOOMED = 16;
    private static final int STOOD = 32;
    private static final int FLARED = 64;
    /**
     * The ages, in ticks since phase 1 opened, at which each heartbeat plays.
     */
    private static final int[] ENTER_BEATS = {14, 30, 42, 51, 58, 63};
    /**
     * The beat flags each player has already played in their current phase.
     * Kept in memory only; cleared whenever a phase opens or a session closes.
     */
    private static final Map<UUID, Integer> BEATS = new LinkedHashMap<>();

    /**
     * Age, in ticks, past which a live bloom effect is re-based so it keeps
     * running for as long as the player stays.
     */
    private static final int RENEW = 36_000;

    private CultivationSessions() {
    }

    static long now(MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    /** The player's open session, if any. */
    static @Nullable CultivationData.Session session(ServerPlayer p) {
        return CultivationData.get(p.server).sessions.get(p.getUUID());
    }

    public static boolean visiting(ServerPlayer p) {
        return session(p) != null;
    }

    /** Refuses while the player has a session open. */
    public static void validate(ServerPlayer p) {
        if (visiting(p)) {
            throw Refusal.of("arcana.cultivation.refusal.visiting");
        }
    }

    public static double growth(ServerPlayer p) {
        CultivationData.Session s = session(p);
        return Cultivation.growth(s == null ? 0 : s.tier);
    }

    private static Vec3 homeSeat(CultivationData.Session s) {
        return new Vec3(s.x, s.y, s.z);
    }

    static void enter(ServerPlayer p, int tier) {
        // Entering from inside the realm, or with a session already open, does nothing and gives
        // no refusal.
        if (visiting(p) || CultivationRealm.is(p.level())) return;
        if (CombatTag.tagged(p)) throw Refusal.of(inCombat(p));
        ServerLevel realm = p.server.getLevel(CultivationRealm.DIMENSION);
        // Checked before the totem is spent, so a missing dimension never costs one.
        if (realm == null) throw Refusal.of("arcana.cultivation.refusal.unreachable");
        if (Vampires.is(p) && !spendTotem(p)) throw Refusal.of("arcana.cultivation.refusal.vampire");
        CultivationData data = CultivationData.get(p.server);
        CultivationData.Session s = new CultivationData.Session();
        s.owner = p.getUUID();
        s.home = p.level().dimension();
        s.x = p.getX();
        s.y = p.getY();
        s.z = p.getZ();
        s.yaw = p.getYRot();
        /* Keep the view close to level. */
        s.pitch = Math.clamp(p.getXRot(), -30F, 30F);
        // Tier is kept within 0 to 2 whatever the caller passes.
        s.tier = Math.clamp(tier, 0, 2);
        s.slot = data.slot(p.getUUID());
        s.seed = p.getRandom().nextInt();
        s.phase = 1;
        s.phaseStart = now(p.server);
        data.sessions.put(s.owner, s);
        data.setDirty();
        // Stale beat flags left from an earlier session for this player are dropped, so the first
        // phase's cues can play.
        BEATS.remove(s.owner);
        CultivationRealm.prepare(realm, s.slot);
        AbilityManager.INSTANCE.cancel(p, ArcanaText.tr("arcana.cultivation.sit_down"));
        MagicServer.INSTANCE.cancelChannel(p, ArcanaText.tr("arcana.cultivation.sit_down"));
        ArtsSpells.cancel(p);
        p.setDeltaMovement(Vec3.ZERO);
        seat(p, s, 1);
        ArtsVisuals.make(p.serverLevel(), 990)
                .part(1).owner(p).target(p).at(homeSeat(s)).duration(72)
                .seed(s.seed).send();
        sound(p.serverLevel(), homeSeat(s), SoundEvents.SCULK_CATALYST_BLOOM, 0.9F, 0.6F);
        scene(p, s, 1, homeSeat(s));
    }

    /** The combat refusal, named with the time left on it. */
    static Component inCombat(ServerPlayer p) {
        return ArcanaText.tr("arcana.cultivation.refusal.in_combat", ArcanaText.num(CombatTag.seconds(p)));
    }

    /* ---- the vampire price --------------------------------------------- */

    /** Whether the player carries a redemption totem, in either hand. */
    static boolean holdsTotem(ServerPlayer p) {
        Item totem = RealmSpirits.REDEMPTION;
        if (totem == null) return false;
        for (InteractionHand hand : InteractionHand.values()) {
            if (p.getItemInHand(hand).is(totem)) return true;
        }
        return false;
    }

    /** Spends one redemption totem from the hand that holds it; false if neither does. */
    private static boolean spendTotem(ServerPlayer p) {
        Item totem = RealmSpirits.REDEMPTION;
        if (totem == null) return false;
        for (InteractionHand hand : InteractionHand.values()) {
            if (!p.getItemInHand(hand).is(totem)) continue;
            p.getItemInHand(hand).shrink(1);
            // The inventory is marked changed so the shrunken stack is sent back to the client.
            p.getInventory().setChanged();
            p.playNotifySound(SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1F, 1.1F);
            MagicServer.notice(p, "INFO", ArcanaText.tr("arcana.cultivation.totem_spent"));
            return true;
        }
        return false;
    }

    /* ---- the schedule -------------------------------------------------- */

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        CultivationData data = CultivationData.get(server);
        // Nothing to do while no one is in a session.
        if (data.sessions.isEmpty()) return;
        long now = now(server);
        // The sessions are copied first because run can close a session and remove it from the map
        // while this loop is still going.
        for (CultivationData.Session s : List.copyOf(data.sessions.values())) {
            ServerPlayer p = server.getPlayerList().getPlayer(s.owner);
            // Skipped sessions keep their phaseStart, so their age keeps growing while the owner
            // is away. Login closes them before they can run again.
            if (p == null) continue; // offline; resolves on login
            Guard.always("Cultivation Chamber", p, () -> run(server, s, p, now));
        }
    }

    /* ---- the beats ------------------------------------------------------ */

    // Marks a one-off cue as played in the current phase; true only the first
    // time, so cues can fire on `age >= mark` without repeating.
    private static boolean beat(CultivationData.Session s, int beat) {
        int done = BEATS.getOrDefault(s.owner, 0);
        if ((done & beat) != 0) return false;
        BEATS.put(s.owner, done | beat);
        return true;
    }

    /** Opens a phase and clears its beat marks. */
    private static void phase(CultivationData.Session s, int phase, long now) {
        s.phase = phase;
        s.phaseStart = now;
        BEATS.remove(s.owner);
    }

    private static void run(MinecraftServer server, CultivationData.Session s, ServerPlayer p, long now) {
        long age = now - s.phaseStart;
        switch (s.phase) {
            case 1 -> { // still in the home world
                /* Leaving the spot or another dimension cancels. */
                if (!p.level().dimension().equals(s.home)
                        || p.distanceToSqr(homeSeat(s)) > 4.0) {
                    cancel(p, s, ArcanaText.tr("arcana.cultivation.cancel.got_up"));
                    return;
                }
                if (CombatTag.tagged(p)) {
                    cancel(p, s, ArcanaText.tr("arcana.cultivation.cancel.combat"));
                    return;
                }
                hold(p, homeSeat(s), s.yaw);
                /* Heartbeats on fixed ticks, each a little louder and higher. */
                for (int i = 0; i < ENTER_BEATS.length; i++) {
                    // The heartbeat cues match age exactly, so a tick skipped at one of these ages
                    // loses that beat. The sixth beat plays at volume 1.10 and pitch 1.05.
                    if (age == ENTER_BEATS[i]) {
                        sound(p.serverLevel(), homeSeat(s), SoundEvents.WARDEN_HEARTBEAT,
                                0.7F + 0.08F * i, 0.8F + 0.05F * i);
                    }
                }
                /* The opening plays in the home world, before the dimension changes. */
                if (age >= 66L && beat(s, PULLED)) {
                    seat(p, s, 2);
                    ArtsVisuals.make(p.serverLevel(), 990)
                            .part(2).owner(p).at(homeSeat(s)).duration(48).seed(s.seed + 1).send();
                    sound(p.serverLevel(), homeSeat(s), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 1.0F, 0.55F);
                    sound(p.serverLevel(), homeSeat(s), SoundEvents.SOUL_ESCAPE.value(), 1.0F, 0.5F);
                }
                if (age >= 80L && beat(s, GONE)) {
                    seat(p, s, 3);
                }
                // This has no beat flag. travelIn moves the session to phase 2, so it runs only
                // once unless the realm is missing, in which case the session is cancelled.
                if (age >= 96L) {
                    travelIn(server, s, p, now);
                }
            }
            case 2 -> { // arrived in the realm
                if (!CultivationRealm.is(p.level())) {
                    abandon(p, s);
                    return;
                }
                Vec3 seat = CultivationRealm.seat(s.slot);
                hold(p, seat, s.yaw);
                /*
                 * Wait for the client to report its arrival, or 120 ticks at most;
                 * the phase then restarts so the cues below count from that moment.
                 */
                if (s.awaiting) {
                    // The player is still held while waiting, but no cue runs until the client
                    // reports or 120 ticks pass.
                    if (age < 120L) return;
                    s.awaiting = false;
                    phase(s, 2, now);
                    age = 0L;
                }
                // This runs on the first tick after the wait ends, and the flag stops it
                // repeating.
                if (beat(s, OPENED)) seat(p, s, 1);
                if (age >= 54L && beat(s, BLOOMED)) {
                    bloom(p, s, seat);
                    sound(p.serverLevel(), seat.add(0, 0.8, 0), SoundEvents.BEACON_POWER_SELECT, 0.8F, 0.55F);
                    sound(p.serverLevel(), seat.add(0, 0.8, 0), SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0F, 0.5F);
                }
                if (age >= 124L) {
                    phase(s, 3, now);
                    scene(p, s, 3, seat);
                    progress(p, s);
                }
            }
            case 3 -> { // cultivating
                if (!CultivationRealm.is(p.level())) {
                    abandon(p, s);
                    return;
                }
                Vec3 seat = CultivationRealm.seat(s.slot);
                hold(p, seat, s.yaw);
                // This runs once every 20 ticks, on ages 19, 39, 59 and so on, so the first second
                // is credited only after a full second in the seat.
                if (age % 20L == 19L) cultivate(p, s, seat);
                /* Keep the bloom alive: re-base it when old, relight it if it is gone. */
                if (s.effect != null && ArtsVisuals.alive(s.effect)) {
                    // With RENEW at 36 000 and a duration of 72 000, the bloom is re-based well
                    // before it runs out.
                    if (p.serverLevel().getGameTime() - ArtsVisuals.current(s.effect).born() > RENEW) {
                        renew(p, s);
                    }
                } else {
                    bloom(p, s, seat);
                }
            }
            case 4 -> { // leaving the realm
                if (!CultivationRealm.is(p.level())) {
                    abandon(p, s);
                    return;
                }
                Vec3 seat = CultivationRealm.seat(s.slot);
                hold(p, seat, s.yaw);
                if (age >= 30L && beat(s, FLARED)) {
                    seat(p, s, 3);
                    sound(p.serverLevel(), seat.add(0, 0.8, 0), SoundEvents.AMETHYST_BLOCK_RESONATE, 1.0F, 0.65F);
                }
                if (age >= 48L) travelHome(server, s, p, now);
            }
            case 5 -> { // back in the home world
                Vec3 home = homeSeat(s);
                if (!p.level().dimension().equals(s.home)) {
                    abandon(p, s);
                    return;
                }
                /* Same wait for the client's arrival as on the way in. */
                if (s.awaiting) {
                    hold(p, home, s.yaw);
                    if (age < 120L) return;
                    s.awaiting = false;
                    phase(s, 5, now);
                    age = 0L;
                }
                // The player is pinned only until age 44, the tick they are stood up by seat state
                // 5. After that they may move while the last cues play out.
                if (age < 44L) hold(p, home, s.yaw);
                if (age >= 8L && beat(s, OPENED)) {
                    seat(p, s, 4);
                    ArtsVisuals.make(p.serverLevel(), 990)
                            .part(3).owner(p).at(home).duration(62).seed(s.seed + 2).send();
                    sound(p.serverLevel(), home, SoundEvents.SOUL_ESCAPE.value(), 1.0F, 0.8F);
                    sound(p.serverLevel(), home, SoundEvents.SCULK_CATALYST_BLOOM, 0.9F, 0.7F);
                }
                if (age >= 40L && beat(s, RISEN)) seat(p, s, 1);
                if (age >= 44L && beat(s, STOOD)) seat(p, s, 5);
                if (age >= 78L) finish(p, s);
            }
            default -> abandon(p, s);
        }
    }

    /** Pins the player to {@code seat} at {@code yaw}, unless already there and still. */
    private static void hold(ServerPlayer p, Vec3 seat, float yaw) {
        // The tolerance is 0.05 blocks of distance, since 0.0025 is 0.05 squared, and 0.01 blocks
        // per tick of speed. Inside both, no teleport is sent, which avoids resending the position
        // every tick.
        if (p.position().distanceToSqr(seat) <= 0.0025D && p.getDeltaMovement().lengthSqr() < 1.0E-4D) return;
        p.teleportTo(p.serverLevel(), seat.x, seat.y, seat.z, Set.of(), yaw, p.getXRot());
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
    }

    private static void travelIn(MinecraftServer server, CultivationData.Session s, ServerPlayer p, long now) {
        ServerLevel realm = server.getLevel(CultivationRealm.DIMENSION);
        if (realm == null) {
            cancel(p, s, ArcanaText.tr("arcana.cultivation.refusal.unreachable"));
            return;
        }
        CultivationRealm.prepare(realm, s.slot);
        Vec3 seat = CultivationRealm.seat(s.slot);
        /* The arrival waits on the client, exactly like the way out. */
        phase(s, 2, now);
        s.awaiting = true;
        CultivationData.get(server).setDirty();
        p.teleportTo(realm, seat.x, seat.y, seat.z, Set.of(), s.yaw, s.pitch);
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        seat(p, s, 3);
        scene(p, s, 2, seat);
    }

    private static void travelHome(MinecraftServer server, CultivationData.Session s, ServerPlayer p, long now) {
        ServerLevel home = server.getLevel(s.home);
        // A home dimension that no longer loads falls back to the overworld, still at the saved
        // coordinates.
        if (home == null) home = server.overworld();
        // The light unravels in the room it was lit in.
        if (s.effect != null) {
            ArtsVisuals.finish(s.effect, 20);
            s.effect = null;
        }
        // Phase 5 must be set before the teleport: leaving the realm fires changedDimension, which
        // abandons any session not in phase 5.
        phase(s, 5, now);
        s.awaiting = true;
        CultivationData.get(server).setDirty();
        Vec3 at = homeSeat(s);
        p.teleportTo(home, at.x, at.y, at.z, Set.of(), s.yaw, s.pitch);
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
        seat(p, s, 3);
        scene(p, s, 5, at);
    }

    /* ---- requests from the client -------------------------------------- */

    static void request(ServerPlayer p, CultivationPackets.Request r) {
        CultivationData.Session s = session(p);
        if (s == null) return;
        long now = now(p.server);

        // Action 2: the client has arrived after a teleport.
        if (r.action() == 2
                && r.phase() == s.phase
                && s.awaiting
                && (s.phase == 2 || s.phase == 5)) {
            s.awaiting = false;
            // Restarting the phase at the report makes age 0 the moment the client arrived.
            phase(s, s.phase, now); // the wait must not count toward the cues
        }
        // Action 1: the player asks to leave.
        if (r.action() == 1 && s.phase == 3) {
            leave(p, s, now);
        }
    }

    /** The way out begins: the bloom closes and the scene turns to leaving. */
    static void leave(ServerPlayer p, CultivationData.Session s, long now) {
        phase(s, 4, now);
        if (s.effect != null) {
            ArtsVisuals.finish(s.effect, 30);
            s.effect = null;
        }
        sound(p.serverLevel(), CultivationRealm.seat(s.slot).add(0, 0.8, 0), SoundEvents.BEACON_DEACTIVATE, 0.7F, 0.8F);
        scene(p, s, 4, CultivationRealm.seat(s.slot));
    }

    /** The growth field, lit around the seat while the player stays in it. */
    private static void bloom(ServerPlayer p, CultivationData.Session s, Vec3 seat) {
        s.effect = ArtsVisuals.make(p.serverLevel(), 990)
                .part(4).owner(p).target(p).at(seat).duration(72_000)
                .seed(s.seed + 6).live().id();
    }

    /** Re-bases the bloom near the present moment, in place, so it reads unbroken. */
    private static void renew(ServerPlayer p, CultivationData.Session s) {
        ArtsVisuals.Effect e = ArtsVisuals.current(s.effect);
        // If the effect has already gone, nothing is renewed. The phase 3 tick then relights a
        // fresh bloom.
        if (e == null) return;
        ArtsVisuals.update(
                e.with(e.phase(), e.origin(), e.vector(), p.serverLevel().getGameTime() - 1_200L, 72_000, e.points()),
                p.serverLevel());
    }

    /**
     * One second of meditation at the seat. Tallies the reserve and insight it
     * gained, awards mastery every ten seconds and marks the data dirty every
     * thirty.
     */
    private static void cultivate(ServerPlayer p, CultivationData.Session s, Vec3 seat) {
        MagicProfile profile = MagicServer.INSTANCE.profile(p);
        // Reserve and knowledge are read before the meditation second so the gain can be measured
        // as a difference afterwards.
        double reserve = profile.growth.reserve;
        int insight = profile.knowledge;
        SkillTraining.meditateSecond(p, seat, false);
        s.seconds++;
        if (s.seconds % 10 == 0) {
            SpellMastery.award(p, "arcana:cultivation_chamber", 10);
        }
        // The gains are floored at zero, so a drop during the second never reduces the session
        // tally.
        s.reserve += Math.max(0D, profile.growth.reserve - reserve);
        s.insight += Math.max(0, profile.knowledge - insight);
        // The seconds count is persisted only every 30 seconds, so a crash can lose up to 29
        // seconds of the tally.
        if (s.seconds % 30 == 0) CultivationData.get(p.server).setDirty();
        progress(p, s);
    }

    private static void progress(ServerPlayer p, CultivationData.Session s) {
        int tier = RealmBalance.tier(
                MagicServer.INSTANCE.profile(p).growth.celestialAttunement);
        PacketDistributor.sendToPlayer(p,
                new CultivationPackets.Progress(s.seconds, s.reserve, s.insight, tier));
    }

    /* ---- the close paths ----------------------------------------------- */

    private static void finish(ServerPlayer p, CultivationData.Session s) {
        // close runs first, so the session is out of the map and the bloom finished before the
        // player is released and shown the summary.
        close(p, s);
        seat(p, s, 0);
        scene(p, s, 6, homeSeat(s));
        p.sendSystemMessage(summary(s));
    }

    private static void cancel(ServerPlayer p, CultivationData.Session s, Component why) {
        close(p, s);
        seat(p, s, 0);
        scene(p, s, 7, homeSeat(s));
        MagicServer.notice(p, "INFO", why);
    }

    /**
     * Closes a session the player has already left; they stay where they
     * stand. The summary is shown if any time was cultivated.
     */
    private static void abandon(ServerPlayer p, CultivationData.Session s) {
        close(p, s);
        seat(p, s, 0);
        // The scene is sent at the player's current position, since they have already left the
        // seat and are not moved.
        scene(p, s, 7, p.position());
        // A session abandoned before the first cultivated second ends with no summary.
        if (s.seconds > 0) {
            p.sendSystemMessage(summary(s));
        }
    }

    private static void close(ServerPlayer p, CultivationData.Session s) {
        // Closing removes the session, its beat flags and its bloom together, so visiting() is
        // false from here on.
        CultivationData data = CultivationData.get(p.server);
        data.sessions.remove(s.owner);
        data.setDirty();
        BEATS.remove(s.owner);
        /* The growth dies with the session that lit it. */
        if (s.effect != null) {
            ArtsVisuals.finish(s.effect, 20);
            s.effect = null;
        }
    }

    /**
     * The end-of-session summary: time and reserve, plus insight only when
     * some was gained.
     */
    private static Component summary(CultivationData.Session s) {
        // 0 insight selects the shorter message.
        return (s.insight > 0
                ? ArcanaText.tr("arcana.cultivation.summary.insight",
                clock(s.seconds), ArcanaText.dec(s.reserve, 1), ArcanaText.num(s.insight))
                : ArcanaText.tr("arcana.cultivation.summary",
                clock(s.seconds), ArcanaText.dec(s.reserve, 1)))
                .withStyle(ChatFormatting.DARK_AQUA);
    }

    /** Hours, minutes, seconds; the hours drop off under an hour. */
    static String clock(int seconds) {
        int h = seconds / 3600;
        int m = seconds / 60 % 60;
        int sec = seconds % 60;
        return h > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.ROOT, "%d:%02d", m, sec);
    }

    /* ---- packets out ---------------------------------------------------- */

    private static void scene(ServerPlayer p, CultivationData.Session s, int phase, Vec3 at) {
        PacketDistributor.sendToPlayer(p,
                new CultivationPackets.Scene(phase, at.x, at.y, at.z, s.yaw, s.pitch, s.seed));
    }

    private static void seat(ServerPlayer p, CultivationData.Session s, int state) {
        // The seat state is stored on the session so players who start tracking later can be sent
        // it. State 0 means no seat and is not resent.
        s.seat = state;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                new CultivationPackets.Seat(p.getUUID(), state));
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof ServerPlayer target)
                || !(event.getEntity() instanceof ServerPlayer viewer)) return;
        CultivationData.Session s = session(target);
        // Only players with a session and a nonzero seat state are synced to new viewers.
        if (s != null && s.seat != 0) {
            PacketDistributor.sendToPlayer(viewer, new CultivationPackets.Seat(target.getUUID(), s.seat));
        }
    }

    /* ---- the seams ------------------------------------------------------- */

    /**
     * Being struck while entering cancels the session; being struck on the way
     * home finishes it at once. Other phases ignore damage.
     */
    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post event) {
        // Hits that deal no damage after reduction are ignored.
        if (!(event.getEntity() instanceof ServerPlayer p) || event.getNewDamage() <= 0.0F) return;
        CultivationData.Session s = session(p);
        if (s == null) return;
        Guard.always("Cultivation Chamber", p, () -> {
            if (s.phase == 1) {
                cancel(p, s, ArcanaText.tr("arcana.cultivation.cancel.struck"));
            } else if (s.phase == 5) {
                // The player is stood up first if the standing cue had not played yet, so finish
                // never releases them still seated.
                if (s.seat != 5) seat(p, s, 5);
                finish(p, s);
            }
        });
    }

    /* ---- the seated player holds still ----------------------------------- */
    //
    // Interactions are refused outright while a session is open.

    private static void refuse(PlayerEvent event) {
        // Only cancellable events are stopped. Any other event passed here is left alone.
        if (event.getEntity() instanceof ServerPlayer p
                && visiting(p)
                && event instanceof ICancellableEvent cancellable) {
            cancellable.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void useBlock(PlayerInteractEvent.RightClickBlock event) {
        refuse(event);
    }

    @SubscribeEvent
    public static void useItem(PlayerInteractEvent.RightClickItem event) {
        refuse(event);
    }

    @SubscribeEvent
    public static void hitBlock(PlayerInteractEvent.LeftClickBlock event) {
        refuse(event);
    }

    @SubscribeEvent
    public static void useEntity(PlayerInteractEvent.EntityInteract event) {
        refuse(event);
    }

    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        refuse(event);
    }

    /**
     * No block breaking during a session, nor anywhere in the realm outside
     * creative mode.
     */
    @SubscribeEvent
    public static void breaking(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer p)) return;
        // && binds tighter than ||, so creative mode exempts only the realm rule, never an open
        // session.
        if (visiting(p) || CultivationRealm.is(p.level()) && !p.isCreative()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        CultivationData.Session s = session(p);
        if (s == null) return;
        Guard.always("Cultivation Chamber", p, () -> {
            // The player is sent home before close, because close drops the session that holds the
            // saved position.
            if (CultivationRealm.is(p.level())) sendHome(p, s);
            close(p, s);
        });
    }

    /**
     * A session still open at login is closed, sending the player home if they
     * are in the realm. Anyone else logging in inside the realm, outside
     * creative or spectator, is sent to their respawn point.
     */
    @SubscribeEvent
    public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Guard.always("Cultivation Chamber", p, () -> {
            CultivationData.Session s = session(p);
            if (s != null) {
                // A session left open across a restart is closed at login, since its beat flags
                // and live effect did not survive.
                if (CultivationRealm.is(p.level())) sendHome(p, s);
                close(p, s);
            } else if (CultivationRealm.is(p.level()) && !p.isCreative() && !p.isSpectator()) {
                sendOut(p);
            }
        });
    }

    /**
     * Leaving the realm other than on the way home abandons the session.
     *
     * <p>Arriving in the realm without a session, outside creative or
     * spectator, sends the player to their respawn point.
     */
    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Guard.always("Cultivation Chamber", p, () -> {
            CultivationData.Session s = session(p);
            // Only leaving the realm counts; phase 5 is the way home and must not be abandoned by
            // its own teleport.
            if (event.getFrom().equals(CultivationRealm.DIMENSION)
                    && s != null && s.phase != 5) {
                abandon(p, s);
            }
            // This runs after the abandon check, but it uses the session read before it, so a
            // player just abandoned on the way out is not treated as arriving without one.
            if (event.getTo().equals(CultivationRealm.DIMENSION)
                    && s == null && !p.isCreative() && !p.isSpectator()) {
                sendOut(p);
            }
        });
    }

    private static void sendHome(ServerPlayer p, CultivationData.Session s) {
        ServerLevel home = p.server.getLevel(s.home);
        if (home == null) home = p.server.overworld();
        p.teleportTo(home, s.x, s.y, s.z, Set.of(), s.yaw, s.pitch);
        p.resetFallDistance();
    }

    private static void sendOut(ServerPlayer p) {
        // true asks the respawn lookup to use the spawn block, as an ordinary respawn would.
        DimensionTransition target = p.findRespawnPositionAndUseSpawnBlock(true, DimensionTransition.DO_NOTHING);
        Vec3 at = target.pos();
        p.teleportTo(target.newLevel(), at.x, at.y, at.z, Set.of(), p.getYRot(), p.getXRot());
        p.resetFallDistance();
    }

    /* ---- the development sidecar ----------------------------------------- */

    /** Enters the chamber by command, on the same path as any other entry. */
    static void devEnter(ServerPlayer p, int tier) {
        enter(p, tier);
    }

    /** Starts leaving by command; only while cultivating. */
    static boolean devLeave(ServerPlayer p) {
        CultivationData.Session s = session(p);
        // Leaving is only accepted while cultivating, the same rule the client request follows.
        if (s == null || s.phase != 3) return false;
        leave(p, s, now(p.server));
        return true;
    }

    /** A snapshot of the player's session state. */
    public static Map<String, Object> debug(ServerPlayer p) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        CultivationData.Session s = session(p);
        out.put("visiting", s != null);
        out.put("inRealm", CultivationRealm.is(p.level()));
        if (s == null) return out;
        out.put("phase", Cultivation.phaseName(s.phase));
        // The age is counted from the current phase's start, not from entry.
        out.put("age", now(p.server) - s.phaseStart);
        out.put("awaiting", s.awaiting);
        out.put("slot", s.slot);
        out.put("tier", s.tier);
        out.put("growth", growth(p));
        out.put("seat", s.seat);
        out.put("seconds", s.seconds);
        out.put("reserve", s.reserve);
        out.put("insight", s.insight);
        out.put("effect", s.effect != null && ArtsVisuals.alive(s.effect));
        return out;
    }
}
