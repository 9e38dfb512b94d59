/*
 * Tracks which players have the Scouter running and, every 20 ticks or on request, builds a list
 * of nearby readable players, strong mobs and an invasion sighting, which it sends only to the
 * wearer. Power state (0 off, 1 on, 2 resealing) goes to the wearer and to everyone tracking them.
 * That state is repeated every 40 ticks and sent directly to each new viewer that starts tracking.
 * Two static maps hold the shared state: running sessions, and the tick at which an overloaded
 * Scouter may be turned on again. The per-tick handler drops entries whose player left, took the
 * Scouter off, died or became a spectator, and both maps are emptied on logout and on server stop.
 */
package dev.arcana.magic.scouter;

import dev.arcana.ability.server.AbilityManager;
import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.arts.disguise.Disguise;
import dev.arcana.magic.data.MobExistence;
import dev.arcana.magic.lucifer.LuciferInvasion;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.progression.ExplorationAchievements;
import dev.arcana.magic.progression.SkillTraining;
import dev.arcana.magic.rebirth.RebirthData;
import dev.arcana.magic.rebirth.RebirthState;
import dev.arcana.magic.server.EpOutput;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.WindFlight;
import dev.arcana.magic.shield.ShieldLayers;
import dev.arcana.magic.titles.PlayerTitles;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side Scouter sessions. Scans are made for the wearer on the server, filtered by distance and
 * concealment, and a session ends as soon as the Scouter is no longer worn.
 */
@EventBusSubscriber(modid = "arcana")
public final class ScouterService {
    /**
     * Scan results keep at most this many players, nearest first.
     */
    private static final int MAX_PLAYERS = 48;
    /**
     * Scan results keep at most this many mobs, those with the highest existence value first.
     */
    private static final int MAX_CREATURES = 16;
    private static final int REFRESH = 40;
    /**
     * Running sessions keyed by wearer UUID; a key is present exactly while the Scouter is on,
     * which is what active tests.
     */
    private static final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Wearer UUID to the server tick at which the reseal ends; while a key is present, start
     * refuses to open a session and overload does nothing.
     */
    private static final Map<UUID, Long> resealing = new HashMap<>();

    /**
     * Per-wearer bookkeeping: the tick the session opened, the last scan tick, the last manual
     * request tick, and counters read by debug.
     */
    private static final class Session {
        long since;
        /**
         * Starting far in the past makes the first now - scanned check pass at once; half of
         * Long.MIN_VALUE keeps that subtraction from overflowing, e.g. now 0 gives 2^62, where
         * Long.MIN_VALUE itself would wrap to a negative number.
         */
        long scanned = Long.MIN_VALUE / 2;
        long requested = Long.MIN_VALUE / 2;
        int scans, signals;
    }

    private ScouterService() {
    }

    /**
     * True while a session exists, whether or not the Scouter is still worn; the tick handler
     * closes sessions whose Scouter came off.
     */
    public static boolean active(ServerPlayer p) {
        return sessions.containsKey(p.getUUID());
    }

    /**
     * Dispatches a request: 0 toggles on or off, 1 asks for an immediate scan, 2 tries an
     * overload, 3 only turns the Scouter on; other kinds are ignored.
     */
    static void action(ServerPlayer p, int kind) {
        long now = p.server.getTickCount();
        switch (kind) {
            case 0 -> {
                if (active(p)) stop(p, true);
                else start(p);
            }
            case 1 -> {
                Session session = sessions.get(p.getUUID());
                // Manual scans are throttled to one per 5 ticks per wearer; because requested
                // starts far in the past, the first request always goes through.
                if (session != null && now - session.requested >= 5) {
                    session.requested = now;
                    scan(p, session);
                }
            }
            case 2 -> overload(p);
            case 3 -> {
                if (!active(p)) start(p);
            }
            default -> {
            }
        }
    }

    /**
     * Opens a session only when the Scouter is worn, the player is alive and not a spectator, and
     * no reseal is pending.
     */
    private static void start(ServerPlayer p) {
        if (!Scouter.worn(p)) {
            hint(p, ArcanaText.tr("arcana.scouter.not_worn"));
            return;
        }
        if (p.isSpectator() || !p.isAlive()) return;
        Long until = resealing.get(p.getUUID());
        if (until != null) {
            // Remaining ticks are shown as whole seconds rounded up, at least 1: 45 ticks left
            // gives (45 + 19) / 20 = 3 seconds.
            int left = (int) Math.max(0, until - p.server.getTickCount());
            hint(p, ArcanaText.tr("arcana.scouter.resealing", ArcanaText.num(Math.max(1, (left + 19) / 20))));
            // The refusal state goes only to the requester, unlike publish, which also reaches
            // players tracking them.
            PacketDistributor.sendToPlayer(p, state(p, 2, 2, false, left));
            return;
        }
        Session s = new Session();
        s.since = p.server.getTickCount();
        sessions.put(p.getUUID(), s);
        // State 1 from prior 0, marked fresh, so viewers see a transition rather than a periodic
        // refresh.
        publish(p, 1, 0, true, 0);
        play(p, ScouterContent.CLICK);
        play(p, ScouterContent.POWER_ON);
        // Scans at once instead of waiting for the tick handler's 20-tick cadence.
        scan(p, s);
    }

    /**
     * Does nothing when no session exists, so repeated stops send no packets or sounds; announce
     * only adds the click.
     */
    private static void stop(ServerPlayer p, boolean announce) {
        if (sessions.remove(p.getUUID()) == null) return;
        publish(p, 0, 1, true, 0);
        if (announce) play(p, ScouterContent.CLICK);
        play(p, ScouterContent.POWER_OFF);
    }

    /**
     * Needs a running session, no pending reseal and an overwhelming presence nearby; it then ends
     * the session without going through stop, so no power-off sound plays, and locks the Scouter
     * for 200 ticks.
     */
    private static void overload(ServerPlayer p) {
        if (!active(p) || resealing.containsKey(p.getUUID()) || !overwhelmingNear(p)) return;
        sessions.remove(p.getUUID());
        // The stored value is an absolute server tick, read by the tick handler, start, tracking,
        // respawned and debug.
        resealing.put(p.getUUID(), p.server.getTickCount() + 200L);
        publish(p, 2, 1, true, 200);
        play(p, ScouterContent.POP);
        play(p, ScouterContent.SHATTER);
        play(p, ScouterContent.FIZZ);
        ExplorationAchievements.award(p, "scouter_overload");
    }

    /**
     * Reports whether any other living, non-spectator, unveiled player, or any living mob, within
     * reach overwhelms the wearer's own existence value as judged by Scouter.overwhelms.
     */
    static boolean overwhelmingNear(ServerPlayer p) {
        // Compared with squared distance, so this is a radius of 10,000 blocks.
        double reach = 1E08;
        int own = MagicServer.INSTANCE.profile(p).existence();
        for (ServerPlayer other : p.serverLevel().players()) {
            if (other != p && other.isAlive() && !other.isSpectator() && other.distanceToSqr(p) <= reach
                    && Scouter.overwhelms(EpOutput.shown(other), own) && !ShieldLayers.veiled(other)) return true;
        }
        // Walks every entity in the level; unlike players, mobs are not filtered by veiling.
        for (Entity entity : p.serverLevel().getAllEntities()) {
            if (entity instanceof Mob mob && mob.isAlive() && mob.distanceToSqr(p) <= reach
                    && Scouter.overwhelms(MobExistence.INSTANCE.ep(mob), own)) return true;
        }
        return false;
    }

    private static void hint(ServerPlayer p, Component text) {
        p.displayClientMessage(text, true);
    }

    private static void play(ServerPlayer p, Holder<SoundEvent> sound) {
        // A null player argument makes the sound audible to the wearer as well as to players
        // nearby.
        p.level().playSound(null, p.getX(), p.getEyeY(), p.getZ(), sound.value(), SoundSource.PLAYERS, 1f, 1f);
    }

    /**
     * Builds the power-state packet for p; remaining is clamped to 0..200, so a negative value for
     * an already expired reseal arrives as 0.
     */
    private static ScouterPackets.State state(ServerPlayer p, int state, int prior, boolean fresh, int remaining) {
        return new ScouterPackets.State(p.getUUID(), p.getId(), state, prior, fresh,
                Math.clamp(remaining, 0, 200));
    }

    private static void publish(ServerPlayer p, int state, int prior, boolean fresh, int remaining) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, state(p, state, prior, fresh, remaining));
    }

    /**
     * Builds one scan and sends it only to the wearer; scanned is updated here, so manual and
     * automatic scans share the 20-tick timer in tick.
     */
    private static void scan(ServerPlayer p, Session session) {
        long now = p.server.getTickCount();
        session.scanned = now;
        session.scans++;
        ServerLevel level = p.serverLevel();
        Vec3 origin = p.position();
        // A squared distance, like reach in overwhelmingNear, so the radius is again 10,000
        // blocks.
        double range = 1E08;
        List<ScouterPackets.Signal> signals = new ArrayList<>();
        List<ServerPlayer> others = new ArrayList<>();
        for (ServerPlayer other : level.players()) {
            if (other != p && other.isAlive() && !other.isSpectator() && other.distanceToSqr(origin) <= range
                    && !ShieldLayers.veiled(other)) others.add(other);
        }
        // Nearest players first; only the closest MAX_PLAYERS are sent.
        others.sort(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(origin)));
        for (int i = 0; i < Math.min(MAX_PLAYERS, others.size()); i++) signals.add(player(p, others.get(i)));
        List<Mob> strong = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            // Only mobs with an existence value of at least 5,000 are listed.
            if (entity instanceof Mob mob && mob.isAlive() && MobExistence.INSTANCE.ep(mob) >= 5_000
                    && mob.distanceToSqr(origin) <= range) strong.add(mob);
        }
        // Sorts by descending existence by negating the value, so the strongest 16 survive the
        // cap.
        strong.sort(Comparator.comparingInt(candidate -> -MobExistence.INSTANCE.ep(candidate)));
        for (int i = 0; i < Math.min(MAX_CREATURES, strong.size()); i++) signals.add(creature(strong.get(i)));
        // Adds the invasion sighting as an extra creature signal with a fixed type id when it is
        // in range and no mob that passed the filter already has its id, so it is not listed
        // twice.
        LuciferInvasion.Sighting far = LuciferInvasion.sighting(level);
        if (far != null && strong.stream().noneMatch(candidate -> candidate.getUUID().equals(far.id()))
                && origin.distanceToSqr(far.x(), far.y(), far.z()) <= range) {
            signals.add(new ScouterPackets.Signal(1, far.id(), -1, "",
                    "arcana:lucifer", far.x(), far.y(), far.z(), far.ep(), far.soulColor(), far.health(),
                    far.maxHealth(), 0, 0, "", "", "", 0, 0, 0, "", List.of()));
        }
        // Stored only for debug.
        session.signals = signals.size();
        PacketDistributor.sendToPlayer(p, new ScouterPackets.Scan(now, signals));
    }

    /**
     * Builds the signal the viewer sees for player o; only the allied bit depends on the viewer.
     */
    public static ScouterPackets.Signal player(ServerPlayer viewer, ServerPlayer o) {
        MagicProfile profile = MagicServer.INSTANCE.profile(o);
        List<ScouterPackets.Slot> slots = new ArrayList<>();
        // Empty slots are skipped, so each listed slot keeps its original index.
        for (int i = 0; i < profile.slots.length; i++) {
            String id = profile.slots[i];
            if (id == null || id.isBlank()) continue;
            boolean on = profile.passives.contains(id) || profile.toggles.contains(id)
                    || profile.arrowEnchantments.contains(id);
            // Slot flags: bit 0 selected, bit 1 active as passive, toggle or arrow enchantment,
            // bits 2-3 evolution tier clamped to 0..3; a selected, active tier-2 slot gives 1 | 2
            // | 8 = 11.
            int flags = (i == profile.selected ? 1 : 0) | (on ? 2 : 0)
                    | (Math.clamp(SpellEvolution.tier(o, id), 0, 3) << 2);
            slots.add(new ScouterPackets.Slot(i, cut(id, 96), flags));
        }
        String casting = MagicServer.INSTANCE.channelOf(o);
        String ability = AbilityManager.INSTANCE.abilityOf(o.getUUID());
        // A blank channel falls back to the ability id, so either one marks the player as casting.
        if (casting.isBlank()) casting = ability;
        // Bits: 1 casting, 2 wind flight, 4 focusing, 8 allied with the viewer, 16 creative, 32
        // using the magicule charge ability.
        int flags = (casting.isBlank() ? 0 : 1) | (WindFlight.active(o) ? 2 : 0)
                | (SkillTraining.focusing(o) ? 4 : 0)
                | (PartyService.areAllied(o.server, viewer.getUUID(), o.getUUID()) ? 8 : 0)
                | (o.isCreative() ? 16 : 0) | ("arcana:magicule_charge".equals(ability) ? 32 : 0);
        RebirthData rebirth = RebirthState.of(o);
        PlayerTitles.Entry title = PlayerTitles.selected(o);
        // Anti-magic replaces readable fields with placeholders and a fixed colour, but keeps
        // health, title and rebirth counts; only bit 0 is cleared, so the other flags still show.
        if (AntiMagic.unreadable(o)) {
            // Unreadable players show no power, mana, rank, soul name, casting or slots.
            return new ScouterPackets.Signal(0, o.getUUID(), o.getId(),
                    cut(Disguise.shownName(o), 64), "", o.getX(), o.getY(), o.getZ(), 0, 0x6E0A12,
                    o.getHealth(), o.getMaxHealth(), 0, 0, "∅", title == null ? "" : cut(title.name(), 64),
                    "∅", Math.max(0, rebirth.rebirths), Math.max(0, rebirth.transcendences),
                    flags & ~1, "", List.of());
        }
        // Existence and mana are floored at 0, mana is truncated to int, and the soul colour is
        // masked to its low 24 bits.
        return new ScouterPackets.Signal(0, o.getUUID(), o.getId(),
                cut(Disguise.shownName(o), 64), "", o.getX(), o.getY(), o.getZ(), Math.max(0, EpOutput.shown(profile)),
                profile.soulColor & 0xFFFFFF, o.getHealth(), o.getMaxHealth(), (int) Math.max(0, ManaPool.refresh(o)),
                profile.maxMagicule(), cut(profile.rank.label(), 32),
                title == null ? "" : cut(title.name(), 64),
                cut(profile.soulName(), 32), Math.max(0, rebirth.rebirths), Math.max(0, rebirth.transcendences), flags,
                cut(casting, 96), slots);
    }

    /**
     * Builds a mob's signal; fields that only apply to players stay zero or empty.
     */
    public static ScouterPackets.Signal creature(Mob mob) {
        // A mob without the tag reads as 0, which is black.
        int color = mob.getPersistentData().getInt("arcana_soul_color") & 0xFFFFFF;
        // Reuses bit 32 for a Wither that Scouter.charging reports as charging.
        int flags = mob instanceof WitherBoss wither && Scouter.charging(wither) ? 32 : 0;
        return new ScouterPackets.Signal(1, mob.getUUID(), mob.getId(),
                mob.hasCustomName() ? mob.getCustomName() : Component.empty(),
                BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString(), mob.getX(), mob.getY(), mob.getZ(),
                MobExistence.INSTANCE.ep(mob), color, mob.getHealth(), mob.getMaxHealth(), 0, 0, "", "", "", 0, 0,
                flags, "", List.of());
    }

    /**
     * Null becomes empty; longer strings are truncated to max UTF-16 units, so a 100-character
     * spell id is cut to 96.
     */
    private static String cut(String value, int max) {
        return value == null ? "" : value.length() <= max ? value : value.substring(0, max);
    }

    /**
     * Runs after every server tick; both loops use iterators so entries can be removed while the
     * maps are being walked.
     */
    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Skips the Guard wrapper entirely when nothing is running or resealing.
        if (sessions.isEmpty() && resealing.isEmpty()) return;
        Guard.run("Scouter", () -> {
            MinecraftServer server = event.getServer();
            long now = server.getTickCount();
            var it = sessions.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
                // A player no longer in the player list is dropped silently, since no packet can
                // reach them.
                if (p == null) {
                    it.remove();
                    continue;
                }
                // Ends the session when the Scouter came off or the wearer died or turned
                // spectator; the power-off sound plays only for a living wearer.
                if (!Scouter.worn(p) || !p.isAlive() || p.isSpectator()) {
                    it.remove();
                    publish(p, 0, 1, true, 0);
                    if (p.isAlive()) play(p, ScouterContent.POWER_OFF);
                    continue;
                }
                Session s = entry.getValue();
                // Automatic scan once 20 ticks have passed since the last scan of either kind.
                if (now - s.scanned >= 20L) scan(p, s);
                // Repeats the on state every 40 ticks counted from start, at 39, 79, 119 and so
                // on, not fresh, so trackers that missed the transition catch up.
                if ((now - s.since) % 40L == 39L) publish(p, 1, 1, false, 0);
            }
            var resealIt = resealing.entrySet().iterator();
            while (resealIt.hasNext()) {
                var entry = resealIt.next();
                ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
                if (p == null) {
                    resealIt.remove();
                    continue;
                }
                // An expired reseal publishes state 0 from prior 2, marking the Scouter usable
                // again.
                long left = entry.getValue() - now;
                if (left <= 0) {
                    resealIt.remove();
                    publish(p, 0, 2, true, 0);
                } else if (left % 40L == 0) {
                    publish(p, 2, 2, false, (int) left);
                }
            }
        });
    }

    /**
     * When a viewer starts tracking a player, sends the target's current state to that viewer
     * directly, since earlier publishes never reached them.
     */
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer) || !(event.getTarget() instanceof ServerPlayer target))
            return;
        Guard.run("Scouter", () -> {
            // Both checks run independently; the viewer receives whichever states apply.
            if (active(target))
                PacketDistributor.sendToPlayer(viewer, state(target, 1, 1, false, 0));
            Long until = resealing.get(target.getUUID());
            if (until != null) PacketDistributor.sendToPlayer(viewer,
                    state(target, 2, 2, false,
                            (int) (until - target.server.getTickCount())));
        });
    }

    /**
     * The session survives a dimension change; the on state is re-sent and a scan is made at once,
     * because scan reads the player's current level.
     */
    @SubscribeEvent
    public static void changedWorld(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Guard.run("Scouter", () -> {
            Session session = sessions.get(p.getUUID());
            if (session != null) {
                publish(p, 1, 1, false, 0);
                scan(p, session);
            }
        });
    }

    /**
     * Re-sends the reseal state after respawn; remaining can be negative before the tick handler
     * clears the entry, and state clamps it to 0.
     */
    @SubscribeEvent
    public static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Guard.run("Scouter", () -> {
            Long until = resealing.get(p.getUUID());
            if (until != null) publish(p, 2, 2, false,
                    (int) (until - p.server.getTickCount()));
        });
    }

    /**
     * Drops both entries without packets, so a returning player starts with no session and no
     * reseal.
     */
    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        sessions.remove(event.getEntity().getUUID());
        resealing.remove(event.getEntity().getUUID());
    }

    /**
     * The maps are static, so they are cleared to keep entries from outliving the server that
     * created them.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        sessions.clear();
        resealing.clear();
    }

    /**
     * Reports the player's state in insertion order; session counters appear only while a session
     * runs, and overwhelmingNear is computed anew, walking every entity in the level.
     */
    public static Map<String, Object> debug(ServerPlayer p) {
        Map<String, Object> result = new LinkedHashMap<>();
        Session session = sessions.get(p.getUUID());
        Long until = resealing.get(p.getUUID());
        result.put("worn", Scouter.worn(p));
        result.put("active", session != null);
        result.put("resealing", until == null ? 0L : Math.max(0L, until - p.server.getTickCount()));
        if (session != null) {
            result.put("scans", session.scans);
            result.put("signals", session.signals);
            result.put("lastScan", session.scanned);
        }
        result.put("overwhelmingNear", overwhelmingNear(p));
        return result;
    }
}
