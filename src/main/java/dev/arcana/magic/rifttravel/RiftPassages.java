package dev.arcana.magic.rifttravel;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.magic.blockmimic.BlockMimicry;
import dev.arcana.magic.combat.CombatTag;
import dev.arcana.magic.prison.PrisonCapture;
import dev.arcana.magic.prison.PrisonRealms;
import dev.arcana.magic.progression.ExplorationAchievements;
import dev.arcana.magic.rebirth.Rebirth;
import dev.arcana.magic.rebirth.RebirthHold;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.WildShape;
import dev.arcana.magic.timestop.TimeStop;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side passages through rift gates: a crawl into the origin gate,
 * the transit to the exit gate, and a crawl back out there.
 *
 * <p>The player is pinned by a {@link RebirthHold} for the whole passage;
 * anything that moves them off the pin ends it. A recovery record is
 * written as the passage starts and advanced at the transit, so an
 * interrupted passage can be settled when the player logs in again.
 */
final class RiftPassages {
    private RiftPassages() {}

    enum Ending { SEIZED, DIED, MOVED }

    /**
     * One passage. Phases: 0 crawling into the origin gate, 1 a short pause
     * at the exit gate right after the transit, 2 crawling out of the exit
     * gate, 4 turning around and crawling back out of the origin gate after
     * an aborted transit. Phase 3 is only sent to clients when a passage is
     * over.
     */
    static final class Passage {
        final UUID player;
        final RiftGates.Pair pair;
        final boolean caster;
        final ResourceKey<Level> dimension;
        final int seed;
        /** The cost charged to the caster; refunded if the passage ends before the transit. */
        final int quote;

        final Vec3 stand;
        final Vec3 crawlInEnd;
        final float crawlYaw;
        RiftSites.Landing landing;
        final double distance;

        int phase = 0;
        long phaseStart;
        long start;
        long lastSent;
        long lastHold;
        /** Where the player is pinned during the current phase. */
        Vec3 anchor;
        boolean transited;

        Passage(ServerPlayer p, RiftGates.Pair pair, boolean caster, int quote, RiftSites.Landing landing,
                long now) {
            this.player = p.getUUID();
            this.pair = pair;
            this.caster = caster;
            this.dimension = p.level().dimension();
            this.seed = p.getRandom().nextInt();
            this.quote = quote;
            this.stand = p.position();
            this.crawlInEnd = pair.origin.crawlInEnd();
            this.crawlYaw = pair.origin.yaw();
            this.landing = landing;
            this.distance = stand.distanceTo(landing.arrival());
            this.phaseStart = now;
            this.start = now;
            this.anchor = stand;
        }
    }

    /** The active passages, keyed by player. */
    private static final Map<UUID, Passage> ACTIVE = new LinkedHashMap<>();
    /** Players whose transit teleport event is being posted right now. */
    private static final Set<UUID> TRANSITING = new HashSet<>();
    /** Aborted followers, player -> game time from which they may follow again. */
    private static final Map<UUID, Long> ENTRY = new HashMap<>();
    /** Players with a recovery record to settle, player -> game time to give up. */
    private static final Map<UUID, Long> PENDING = new HashMap<>();

    private static long now(ServerPlayer p) {
        return p.server.overworld().getGameTime();
    }

    /** True while {@code p} is in a passage. */
    static boolean active(ServerPlayer p) {
        return p != null && ACTIVE.containsKey(p.getUUID());
    }

    /** True while {@code id} is in {@code pair}'s passage. */
    static boolean travelling(UUID id, RiftGates.Pair pair) {
        Passage ps = ACTIVE.get(id);
        return ps != null && ps.pair == pair;
    }

    /**
     * True while a passage of {@code pair} has a body in the origin gate —
     * crawling in (phase 0) or retreating after an abort (phase 4).
     */
    static boolean atOrigin(RiftGates.Pair pair) {
        for (Passage ps : ACTIVE.values()) {
            if (ps.pair == pair && (ps.phase == 0 || ps.phase == 4)) return true;
        }
        return false;
    }

    /** True while the transit teleport event for {@code id} is being posted. */
    static boolean transiting(UUID id) {
        return TRANSITING.contains(id);
    }

    /** The number of active passages. */
    static int count() {
        return ACTIVE.size();
    }

    /** May {@code f} follow through a gate right now? */
    static boolean mayFollow(ServerPlayer f, long now) {
        return f.isAlive() && !f.isRemoved() && !f.hasDisconnected() && !f.isSpectator()
                && !f.isPassenger() && !f.isSleeping()
                && f.onGround() && !f.isInWater() && !f.isInLava()
                && !ACTIVE.containsKey(f.getUUID())
                && ENTRY.getOrDefault(f.getUUID(), Long.MIN_VALUE) <= now
                && !RiftTravel.planning(f)
                && !RebirthHold.held(f) && !Rebirth.ceremonial(f) && !TimeStop.frozen(f)
                && !PrisonCapture.restrained(f) && !PrisonRealms.captured(f)
                && !WildShape.shaped(f) && !BlockMimicry.active(f) && !CombatTag.tagged(f);
    }

    /** Bodies a landing has to avoid: other passages' arrivals plus players near {@code around}. */
    static List<AABB> occupied(ServerLevel level, Vec3 around, UUID self) {
        ArrayList<AABB> boxes = new ArrayList<>();
        for (Passage ps : ACTIVE.values()) {
            if (ps.player.equals(self)) continue;
            if (ps.dimension != level.dimension() || ps.landing == null || ps.phase == 4) continue;
            boxes.add(RiftSites.body(ps.landing.arrival()));
        }
        if (around != null) {
            for (ServerPlayer other : level.getEntitiesOfClass(ServerPlayer.class,
                    new AABB(around, around).inflate(4.0),
                    q -> !q.getUUID().equals(self) && !q.isSpectator())) {
                boxes.add(other.getBoundingBox());
            }
        }
        return boxes;
    }

    // ---------------------------------------------------------------
    // Starting passages
    // ---------------------------------------------------------------

    /** Begin the caster's passage of {@code pair}, arriving at the paired gate. */
    static void startCaster(ServerPlayer p, RiftGates.Pair pair, int quote, long now) {
        begin(p, new Passage(p, pair, true, quote, pair.landing, now), now);
    }

    /** Begin a follower's passage of an already-open {@code pair}. */
    static void startFollower(ServerPlayer f, RiftGates.Pair pair, RiftSites.Landing landing, long now) {
        // Cancel any channelled spell or ability before the passage takes over.
        MagicServer.INSTANCE.cancelChannel(f, ArcanaText.tr("arcana.rift_travel.carried_off"));
        AbilityManager.INSTANCE.cancel(f, ArcanaText.tr("arcana.rift_travel.carried_off"));
        f.closeContainer();

        Passage ps = new Passage(f, pair, false, 0, landing, now);
        // Turn in place to face the crawl direction.
        f.connection.teleport(ps.stand.x, ps.stand.y, ps.stand.z, ps.crawlYaw, f.getXRot());
        begin(f, ps, now);
        RiftTravel.sound(f.serverLevel(), ps.stand, "rift_travel_enter", 0.8F, 1.05F);
    }

    private static void begin(ServerPlayer p, Passage ps, long now) {
        PENDING.remove(p.getUUID());
        ACTIVE.put(p.getUUID(), ps);
        ps.pair.inFlight.add(p.getUUID());
        // Pin the player at the stand point; the tick moves and renews the hold.
        RebirthHold.hold(p, ps.stand, 200, false);
        ps.lastHold = now;
        record(p, ps.stand, 0, ps.start);
        send(p, ps, now);
    }

    // ---------------------------------------------------------------
    // Ticking
    // ---------------------------------------------------------------

    static void tick(MinecraftServer server, long now) {
        // Iterates a copy because step, end, rescue and arrive all remove entries from ACTIVE
        // during the loop; iterating the map itself would throw a concurrent modification error.
        for (Passage ps : List.copyOf(ACTIVE.values())) {
            // Skips a passage that an earlier iteration in this same sweep already replaced or
            // removed, so a stale snapshot entry is never stepped twice or after it ended.
            if (ACTIVE.get(ps.player) != ps) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(ps.player);
            // A step that throws is not allowed to leave the player pinned: rescue puts them back
            // at the stand or arrival and refunds a caster who has not transited.
            if (!Guard.always("Rift Travel (passage)", p, () -> step(p, ps, now))) {
                rescue(p, ps, now);
            }
        }
        // Follower waits expire here, so ENTRY only keeps entries whose wait is still running;
        // mayFollow treats a missing entry as no wait at all.
        ENTRY.values().removeIf(until -> until <= now);
    }

    private static void step(ServerPlayer p, Passage ps, long now) {
        if (p == null) {
            // The player is offline: drop the passage; the recovery record
            // is settled when they log in again.
            ACTIVE.remove(ps.player, ps);
            RiftGates.left(ps.pair, ps.player);
            return;
        }
        if (!p.isAlive() || p.isRemoved()) {
            end(p, ps, Ending.DIED, now);
            return;
        }
        if (p.level().dimension() != ps.dimension) {
            // Moved to another dimension mid-passage.
            end(p, ps, Ending.MOVED, now);
            return;
        }
        // Anything that moved the hold off the passage's pin ends the passage.
        Vec3 held = RebirthHold.anchor(p);
        // The hold anchor is compared almost exactly (squared distance 1e-12) because only place
        // and transit move it; any other writer, such as a capture or another hold, counts as a
        // seizure.
        if (held == null || held.distanceToSqr(ps.anchor) > 1e-12) {
            end(p, ps, Ending.SEIZED, now);
            return;
        }
        // While frozen, both phaseStart and start move forward one tick per tick, so the crawl
        // progress, the immunity window and the client animation all stand still instead of
        // skipping ahead when time resumes.
        if (TimeStop.frozen(p)) {
            // Frozen: shift the timeline forward so the passage pauses.
            ps.phaseStart++;
            ps.start++;
            refresh(p, ps, now);
            // Sends every 10 ticks while frozen, twice as often as in normal phases, so viewers
            // keep the shifted phaseStart close to the server's.
            if (now - ps.lastSent >= 10L) send(p, ps, now);
            return;
        }
        long age = now - ps.phaseStart;
        switch (ps.phase) {
            case 0 -> {
                // Phase 0 lasts 20 ticks; the transit itself runs on the tick where age reaches
                // 20, and the crawl-in position is placed by transit at exactly the threshold.
                if (age >= 20L) {
                    transit(p, ps, now);
                    return;
                }
                place(p, ps, RiftGeometry.along(
                        ps.stand, ps.crawlInEnd, age / 20.0));
            }
            case 1 -> {
                // A short pause at the exit gate, then crawl out.
                if (age >= 10L) {
                    ps.phase = 2;
                    ps.phaseStart = now;
                    send(p, ps, now);
                }
                place(p, ps, ps.landing.crawlOutStart());
            }
            case 2 -> {
                // Phase 2 lasts 24 ticks, from crawlOutStart to arrival at age/24 of the way;
                // arrive places the player at the exact arrival point.
                if (age >= 24L) {
                    arrive(p, ps, now);
                    return;
                }
                place(p, ps, RiftGeometry.along(ps.landing.crawlOutStart(), ps.landing.arrival(),
                        age / 24.0));
            }
            case 4 -> {
                // Aborted at the threshold: crawl back out of the origin gate.
                if (age >= 24L) {
                    retreated(p, ps, now);
                    return;
                }
                place(p, ps, RiftGeometry.along(
                        ps.crawlInEnd, ps.stand, age / 24.0));
            }
            // Phase 3 is only ever sent to clients and never stored, so any other phase value
            // means a broken passage and is rescued.
            default -> {
                rescue(p, ps, now);
                return;
            }
        }
        refresh(p, ps, now);
        // Outside a freeze the state is resent every 20 ticks; phase changes send at once, so this
        // only refreshes viewers that may have drifted.
        if (now - ps.lastSent >= 20L) send(p, ps, now);
    }

    /** Pin the player at {@code at} and keep them within the hold. */
    private static void place(ServerPlayer p, Passage ps, Vec3 at) {
        ps.anchor = at;
        RebirthHold.move(p, at);
        // The anchor has to be set before the hold is moved so the seizure check on the next tick
        // compares against the same point.
        RebirthHold.constrain(p);
    }

    /** Renew the hold so a long phase never lets it expire. */
    private static void refresh(ServerPlayer p, Passage ps, long now) {
        // Renews at most every 20 ticks with a 100-tick hold, so the hold always has at least 80
        // ticks left while the passage runs.
        if (now - ps.lastHold < 20L) return;
        RebirthHold.hold(p, ps.anchor, 100, false);
        ps.lastHold = now;
    }

    /**
     * The transit. Re-checks the landing (searching for another if it no
     * longer fits), posts a teleport event that others may refuse or
     * redirect, then moves the player to the exit gate.
     */
    private static void transit(ServerPlayer p, Passage ps, long now) {
        ServerLevel level = p.serverLevel();
        RiftGates.Pair pair = ps.pair;

        // Exactly the threshold.
        place(p, ps, ps.crawlInEnd);

        // Keep the planned landing if it is still valid, otherwise look for another.
        RiftSites.Landing landing = ps.landing;
        List<AABB> occupied = occupied(level, landing.arrival(), p.getUUID());
        // The caster's own origin gate footprint is counted as occupied, so a re-resolved landing
        // never puts them back on the gate they are leaving.
        if (ps.caster) occupied.addAll(RiftSites.footprint(pair.origin));
        if (!RiftSites.still(level, p, landing, occupied, pair.owner)) {
            // A caster may search for a new site near the planned arrival; a follower can only be
            // placed near the pair's current landing.
            landing = ps.caster
                    ? RiftSites.resolve(level, p, landing.arrival(), false, landing.yaw(),
                            pair.level, pair.tier, occupied, pair.owner)
                    : RiftSites.follower(level, p, pair.landing, occupied);
            if (landing == null) {
                abort(p, ps, now, false);
                return;
            }
        }

        // Let others cancel or redirect the teleport; either aborts the passage.
        Vec3 start = landing.crawlOutStart();
        // TRANSITING is set only while the event is posted, so listeners can tell this passage's
        // own teleport from any other; finally clears it even when a listener throws.
        TRANSITING.add(p.getUUID());
        boolean refused;
        try {
            EntityTeleportEvent event = NeoForge.EVENT_BUS.post(
                    new EntityTeleportEvent(p, start.x, start.y, start.z));
            // A listener that moves the target more than 0.01 blocks (squared 1.0E-4) counts as a
            // redirect and aborts; the passage never follows a changed target.
            refused = event.isCanceled() || event.getTarget().distanceToSqr(start) > 1.0E-4;
        } finally {
            TRANSITING.remove(p.getUUID());
        }
        if (refused) {
            abort(p, ps, now, RiftSites.shielded(level, p, ps.crawlInEnd, start));
            return;
        }
        // The exit gate is moved only when the caster's landing changed; a follower's new landing
        // never moves the gate.
        if (ps.caster && landing != ps.landing) {
            RiftGates.moveExit(level, pair, landing, now);
        }
        ps.landing = landing;

        // Committed: move the player and advance the recovery record to the arrival.
        ps.phase = 1;
        ps.phaseStart = now;
        ps.transited = true;
        // Anchor and hold move before teleportTo so the next tick's seizure check sees the new pin
        // and not the threshold.
        ps.anchor = start;
        RebirthHold.move(p, start);
        p.teleportTo(level, start.x, start.y, start.z, Set.of(), landing.yaw(), 0.0F);
        // Update chunk tracking for the new position.
        level.getChunkSource().move(p);
        p.ejectPassengers();
        p.clearFire();
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0.0F;
        // The recovery record now points at the arrival with phase 1, so a player who logs out
        // after this point is settled at the exit side.
        record(p, landing.arrival(), 1, ps.start);
        RiftGates.transited(pair, p, ps.caster, now);
        send(p, ps, now);

        cue(p, level, landing);
    }

    /** The transit sound for the player, then the emerge sound at the exit gate. */
    private static void cue(ServerPlayer p, ServerLevel level, RiftSites.Landing landing) {
        SoundEvent between = MagicSounds.sound("rift_travel_between");
        if (between != null) {
            p.playNotifySound(between, SoundSource.PLAYERS, 0.9F, 1.0F);
        }
        RiftTravel.sound(level, landing.gate().add(0.0, landing.height() * 0.4, 0.0),
                "rift_travel_emerge", 1.0F, 0.95F + level.random.nextFloat() * 0.1F);
    }

    /**
     * Abort before the transit: refund the caster or give a follower a short
     * wait before following again, then turn the player around to crawl back
     * out of the origin gate (phase 4).
     */
    private static void abort(ServerPlayer p, Passage ps, long now, boolean shield) {
        if (ps.caster) {
            RiftTravel.refund(p, ps.quote);
            MagicServer.notice(p, "ERROR", ArcanaText.tr(shield
                    ? "arcana.rift_travel.abort.shield_refunded"
                    : "arcana.rift_travel.abort.closed_refunded"));
        } else {
            // A follower who aborts has to wait 40 ticks before mayFollow lets them try again.
            ENTRY.put(p.getUUID(), now + 40L);
            p.displayClientMessage(ArcanaText.tr(shield
                    ? "arcana.rift_travel.abort.shield"
                    : "arcana.rift_travel.abort.closed"), true);
        }
        // The gate is told before the phase changes, for casters and followers alike.
        RiftGates.aborted(ps.pair, ps.caster, now);
        ps.phase = 4;
        ps.phaseStart = now;
        // Only rotates the player to face back out; ps.anchor stays at the threshold, which is
        // where the retreat begins.
        p.connection.teleport(ps.anchor.x, ps.anchor.y, ps.anchor.z,
                Mth.wrapDegrees(ps.crawlYaw + 180.0F), p.getXRot());
        send(p, ps, now);
    }

    /** Aborts a passage that is still crawling in; returns whether it did. */
    static boolean abortNow(ServerPlayer p) {
        Passage ps = ACTIVE.get(p.getUUID());
        // Only a passage still crawling in can be aborted; once transited or already turned
        // around, this returns false and nothing changes.
        if (ps == null || ps.transited || ps.phase != 0) return false;
        long now = now(p);
        // Pins the player at their current crawl position first, so the retreat starts from where
        // they are and the seizure check still matches.
        place(p, ps, RiftGeometry.along(
                ps.stand, ps.crawlInEnd, (now - ps.phaseStart) / 20.0));
        abort(p, ps, now, false);
        return true;
    }

    /** Arrival: release the hold, clear the record and award progress. */
    private static void arrive(ServerPlayer p, Passage ps, long now) {
        place(p, ps, ps.landing.arrival());
        // The two-argument remove only drops this passage, never a newer one for the same player.
        ACTIVE.remove(ps.player, ps);
        RiftGates.arrived(ps.pair, ps.player, now);
        RebirthHold.release(p);
        clearRecord(p);
        done(p, ps, ps.landing.arrival(), now);
        ExplorationAchievements.award(p, "rift_traveler");

        if (ps.caster) {
            SpellMastery.award(p, "arcana:rift_travel", RiftTravelBalance.practice(ps.distance));
        } else {
            ServerPlayer owner = p.server.getPlayerList().getPlayer(ps.pair.owner);
            // An owner who is offline gets neither the point nor the notice.
            if (owner != null) {
                // A follower's arrival gives the gate's owner one point of mastery.
                SpellMastery.award(owner, "arcana:rift_travel", 1);
                MagicServer.notice(owner, "INFO",
                        ArcanaText.tr("arcana.rift_travel.followed_you", p.getName()));
            }
        }
    }

    /** The turned-around player is back at the stand point: free again, no refund here. */
    private static void retreated(ServerPlayer p, Passage ps, long now) {
        place(p, ps, ps.stand);
        ACTIVE.remove(ps.player, ps);
        RiftGates.left(ps.pair, ps.player);
        RebirthHold.release(p);
        clearRecord(p);
        done(p, ps, ps.stand, now);
    }

    /**
     * Ends a passage early: releases the hold unless it was seized, clears
     * the recovery record, refunds a caster who has not transited unless
     * they died, tells the gate, and tells trackers the passage is over.
     */
    static void end(ServerPlayer p, Passage ps, Ending how, long now) {
        ACTIVE.remove(ps.player, ps);
        RiftGates.left(ps.pair, ps.player);
        // Each step runs on its own so one failure doesn't skip the rest.
        if (how != Ending.SEIZED) quietly(p, () -> RebirthHold.release(p));
        quietly(p, () -> clearRecord(p));

        // A caster who died before transiting gets no refund; one seized or moved does, unless an
        // abort already refunded them.
        if (ps.caster && !ps.transited && ps.phase != 4 && how != Ending.DIED) quietly(p, () -> RiftTravel.refund(p, ps.quote));

        if (ps.caster && !ps.transited && ps.phase != 4) quietly(p, () -> RiftGates.aborted(ps.pair, true, now));

        quietly(p, () -> done(p, ps, p.position(), now));
    }

    static void end(ServerPlayer p, Ending how) {
        Passage ps = ACTIVE.get(p.getUUID());
        if (ps != null) end(p, ps, how, now(p));
    }

    /** Settles a passage at once, putting the player at the arrival or back at the stand point. */
    static void settle(ServerPlayer p) {
        // Removes first, so a step failing further down cannot leave the passage active or ticking
        // again.
        Passage ps = ACTIVE.remove(p.getUUID());
        PENDING.remove(p.getUUID());
        if (ps == null) return;
        long now = now(p);
        // Each step guarded separately so one failure doesn't skip the rest.
        quietly(p, () -> RiftGates.left(ps.pair, ps.player));
        Vec3 at = ps.transited ? ps.landing.arrival() : ps.stand;
        quietly(p, () -> RebirthHold.release(p));
        quietly(p, () -> {
            // The player is only put back in the passage's own dimension; in another dimension
            // they stay where they are.
            if (p.level().dimension() == ps.dimension) {
                p.teleportTo(p.serverLevel(), at.x, at.y, at.z, Set.of(), p.getYRot(), p.getXRot());
            }
        });
        quietly(p, () -> clearRecord(p));
        // No refund here; the gate is only told the caster's passage was aborted.
        if (ps.caster && !ps.transited) quietly(p, () -> RiftGates.aborted(ps.pair, true, now));
        quietly(p, () -> done(p, ps, at, now));
    }

    /** Ends a passage whose step failed: put the player back and refund a caster who has not transited. */
    private static void rescue(ServerPlayer p, Passage ps, long now) {
        ACTIVE.remove(ps.player, ps);
        quietly(p, () -> RiftGates.left(ps.pair, ps.player));
        // An offline player keeps the recovery record, which is settled on their next login.
        if (p == null) return;
        Vec3 at = ps.transited ? ps.landing.arrival() : ps.stand;
        quietly(p, () -> RebirthHold.release(p));
        quietly(p, () -> {
            // A dead player is not teleported; their record is still cleared.
            if (p.isAlive() && p.level().dimension() == ps.dimension) {
                p.teleportTo(p.serverLevel(), at.x, at.y, at.z, Set.of(), p.getYRot(), p.getXRot());
                p.serverLevel().getChunkSource().move(p);
            }
        });
        quietly(p, () -> clearRecord(p));
        if (ps.caster && !ps.transited && ps.phase != 4) {
            quietly(p, () -> RiftTravel.refund(p, ps.quote));
            quietly(p, () -> RiftGates.aborted(ps.pair, true, now));
        }
        quietly(p, () -> done(p, ps, at, now));
        quietly(p, () -> MagicServer.notice(p, "ERROR", ArcanaText.tr("arcana.rift_travel.faltered")));
    }

    /** Runs one step, reporting but never propagating a failure. */
    private static void quietly(ServerPlayer p, Runnable step) {
        try {
            step.run();
        } catch (Throwable failure) {
            // The report is guarded as well, so a failing reporter cannot stop the remaining
            // cleanup steps.
            try {
                Guard.recovered("Rift Travel (passage)", failure, p);
            } catch (Throwable ignored) {
                // The report itself failed; carry on with the next step.
            }
        }
    }

    // ---------------------------------------------------------------
    // Damage immunity
    // ---------------------------------------------------------------

    /**
     * Immunity to all damage but the bypass tag for a short window from
     * the start of the passage.
     */
    static boolean immune(ServerPlayer p, DamageSource source) {
        // Damage tagged to bypass invulnerability always gets through, in the passage and
        // afterwards.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        Passage ps = ACTIVE.get(p.getUUID());
        // Covers 94 ticks from start, longer than the 20 + 10 + 24 ticks a full passage takes, so
        // a player who just arrived is still covered for a while; a freeze shifts start and so
        // stretches the window.
        return ps != null && now(p) - ps.start <= 94L;
    }

    /**
     * The same window, measured from the time stored in the player's
     * recovery record.
     */
    static boolean recentRecord(ServerPlayer p, DamageSource source) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        CompoundTag tag = p.getPersistentData()
                .getCompound("arcana_rift_travel").getCompound("recovery");
        if (!tag.contains("at")) return false;
        // Uses the start stored in the record, so the window still holds after a relog; a time
        // earlier than the record is rejected by the lower bound.
        long since = now(p) - tag.getLong("at");
        return since >= 0L && since <= 94L;
    }

    // ---------------------------------------------------------------
    // Persistence
    // ---------------------------------------------------------------

    private static void record(ServerPlayer p, Vec3 at, int phase, long start) {
        RiftTravelData data = RiftTravelData.of(p);
        data.recovery(new RiftTravelData.Recovery(
                p.level().dimension().location().toString(), at.x, at.y, at.z, phase, start));
        RiftTravelData.save(p, data);
    }

    /** Saves only when there was a record to clear. */
    private static void clearRecord(ServerPlayer p) {
        RiftTravelData data = RiftTravelData.of(p);
        if (data.recovery() == null) return;
        data.recovery(null);
        RiftTravelData.save(p, data);
    }

    // ---------------------------------------------------------------
    // Sync to trackers
    // ---------------------------------------------------------------

    private static RiftTravelPackets.Passage packet(ServerPlayer p, Passage ps) {
        // The phase's endpoints, facing and gate, so viewers can animate it.
        Vec3 from;
        Vec3 to;
        float yaw;
        RiftGate gate;
        switch (ps.phase) {
            case 0 -> {
                from = ps.stand;
                to = ps.crawlInEnd;
                yaw = ps.crawlYaw;
                gate = ps.pair.originGate;
            }
            case 1 -> {
                from = ps.crawlInEnd;
                to = ps.landing.crawlOutStart();
                yaw = ps.landing.yaw();
                gate = ps.pair.exitGate;
            }
            case 2 -> {
                from = ps.landing.crawlOutStart();
                to = ps.landing.arrival();
                yaw = ps.landing.yaw();
                gate = ps.pair.exitGate;
            }
            case 4 -> {
                from = ps.crawlInEnd;
                to = ps.stand;
                yaw = Mth.wrapDegrees(ps.crawlYaw + 180.0F);
                gate = ps.pair.originGate;
            }
            default -> {
                from = p.position();
                to = from;
                yaw = p.getYRot();
                gate = null;
            }
        }
        return new RiftTravelPackets.Passage(
                p.getUUID(), p.getId(), ps.dimension.location(), ps.phase,
                Math.max(0L, ps.phaseStart), from, to, yaw,
                RiftGates.alive(gate) ? gate.getId() : -1, ps.seed);
    }

    private static void send(ServerPlayer p, Passage ps, long now) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, packet(p, ps));
        ps.lastSent = now;
    }

    private static void done(ServerPlayer p, Passage ps, Vec3 at, long now) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, new RiftTravelPackets.Passage(
                p.getUUID(), p.getId(), ps.dimension.location(), 3,
                Math.max(0L, now), at, at, Mth.wrapDegrees(p.getYRot()),
                -1, ps.seed));
    }

    /** A viewer starts tracking someone mid-passage: send them the current phase. */
    static void tracking(ServerPlayer viewer, Entity target) {
        if (!(target instanceof ServerPlayer subject)) return;
        Passage ps = ACTIVE.get(subject.getUUID());
        if (ps == null) return;
        PacketDistributor.sendToPlayer(viewer, packet(subject, ps));
    }

    // ---------------------------------------------------------------
    // Login recovery
    // ---------------------------------------------------------------

    /** Queue recovery for a player who logged in with a recovery record. */
    static void login(ServerPlayer p) {
        if (RiftTravelData.of(p).recovery() != null) {
            // Keep trying for 100 ticks before giving up.
            PENDING.put(p.getUUID(), now(p) + 100L);
        }
    }

    /** Try to settle each pending recovery. */
    static void recoverPending(MinecraftServer server, long now) {
        for (Map.Entry<UUID, Long> entry : List.copyOf(PENDING.entrySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
            if (p == null) { PENDING.remove(entry.getKey()); continue; }
            if (!Guard.always("Rift Travel (passage)", p, () -> recover(p, entry.getValue(), now))) {
                // The recovery itself failed: drop the record so the player
                // is not stuck on one that keeps failing.
                PENDING.remove(entry.getKey());
                quietly(p, () -> clearRecord(p));
            }
        }
    }

    private static void recover(ServerPlayer p, long giveUp, long now) {
        RiftTravelData.Recovery record = RiftTravelData.of(p).recovery();
        // A player with no record, or already in a new passage, has nothing to settle.
        if (record == null || ACTIVE.containsKey(p.getUUID())) {
            PENDING.remove(p.getUUID());
            return;
        }
        if (!record.dimension().equals(p.level().dimension().location().toString())) {
            // In another dimension now: drop the record.
            clearRecord(p);
            PENDING.remove(p.getUUID());
            return;
        }
        ServerLevel level = p.serverLevel();
        Vec3 spot = RiftSites.settle(level, p, new Vec3(record.x(), record.y(), record.z()));
        // A null spot means no place fits yet; the record stays and is tried again on the next
        // sweep until the give-up time.
        if (spot != null) {
            p.teleportTo(level, spot.x, spot.y, spot.z, Set.of(), p.getYRot(), p.getXRot());
            level.getChunkSource().move(p);
            p.setDeltaMovement(Vec3.ZERO);
            p.fallDistance = 0.0F;
            clearRecord(p);
            PENDING.remove(p.getUUID());
            MagicServer.notice(p, "INFO", ArcanaText.tr("arcana.rift_travel.recovered"));
            return;
        }
        if (now >= giveUp) {
            // Out of time with no place to settle: drop the record.
            clearRecord(p);
            PENDING.remove(p.getUUID());
        }
        // Otherwise retry on the next sweep.
    }

    // ---------------------------------------------------------------
    // Housekeeping
    // ---------------------------------------------------------------

    static void clear() {
        ACTIVE.clear();
        TRANSITING.clear();
        ENTRY.clear();
        PENDING.clear();
    }

    static List<UUID> travellers() {
        return List.copyOf(ACTIVE.keySet());
    }

    static Map<String, Object> debug(ServerPlayer p, long now) {
        Passage ps = ACTIVE.get(p.getUUID());
        if (ps == null) return null;
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        String phase = switch (ps.phase) {
            case 0 -> "CRAWL_IN";
            case 1 -> "TRANSIT";
            case 2 -> "CRAWL_OUT";
            case 4 -> "ABORTED";
            default -> "DONE";
        };
        out.put("phase", phase);
        out.put("age", now - ps.phaseStart);
        out.put("role", ps.caster ? "caster" : "follower");
        out.put("anchor", List.of(ps.anchor.x, ps.anchor.y, ps.anchor.z));
        out.put("transited", ps.transited);
        RiftGate gate = ps.phase == 0 || ps.phase == 4 ? ps.pair.originGate : ps.pair.exitGate;
        out.put("gate", RiftGates.alive(gate) ? gate.getId() : -1);
        out.put("arrival", List.of(
                ps.landing.arrival().x, ps.landing.arrival().y, ps.landing.arrival().z));
        // Matches the 94-tick window in immune and never goes below zero.
        out.put("immuneLeft", Math.max(0L, 94L - (now - ps.start)));
        return out;
    }
}
