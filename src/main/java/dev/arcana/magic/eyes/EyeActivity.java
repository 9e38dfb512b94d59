/*
 * Tracks when eye owners were last online on a dedicated server and takes their eyes away after a
 * game-rule number of real-time days of absence. State is kept in overworld saved data: last-seen
 * times per owner, owners with a pending expiry notice, a paused flag and the days value in force.
 * tick calls refresh at most once a second. refresh first expires loose eyes in both registries.
 * Then, only when the rule is enabled on a dedicated server, it resets the timers if needed and
 * calls update, which stamps online owners and frees the eyes of owners absent past the timeout.
 */
package dev.arcana.magic.eyes;

import dev.arcana.text.ArcanaText;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

@EventBusSubscriber(modid = "arcana")
public final class EyeActivity extends SavedData {
    /**
     * DEFAULT_DAYS seeds the game rule. LEGACY_DAYS is assumed for saves written before format
     * version 3, which stored no days value.
     */
    public static final int DEFAULT_DAYS = 2;
    public static final int LEGACY_DAYS = 3;
    static final long DAY_MILLIS = Duration.ofDays(1).toMillis();
    /**
     * Changing either rule calls refresh at once, so a new setting takes effect without waiting
     * for the next sweep.
     */
    public static final GameRules.Key<GameRules.BooleanValue> ENABLED = GameRules.register(
            "arcanaEyeInactivity", GameRules.Category.PLAYER,
            GameRules.BooleanValue.create(true, (server, value) -> refresh(server)));
    public static final GameRules.Key<GameRules.IntegerValue> DAYS = GameRules.register(
            "arcanaEyeInactivityDays", GameRules.Category.PLAYER,
            GameRules.IntegerValue.create(DEFAULT_DAYS, (server, value) -> refresh(server)));
    static final String DATA_ID = "arcana_eye_activity";
    private static final SavedData.Factory<EyeActivity> FACTORY =
            new SavedData.Factory<>(EyeActivity::new, EyeActivity::load);
    private final Map<UUID, Long> lastSeen = new HashMap<>();
    private final Set<UUID> expired = new HashSet<>();
    private long lastSweep;
    private boolean paused;
    private int days;

    /**
     * Integrated servers never count as enabled, whatever the rule says.
     */
    static boolean enabled(MinecraftServer server) {
        return server.isDedicatedServer() && server.getGameRules().getBoolean(ENABLED);
    }
    public static int days(MinecraftServer server) {
        // Values below 1 become 1, so a rule of 0 or less still means one day.
        return Math.max(1, server.getGameRules().getInt(DAYS));
    }
    public static String span(MinecraftServer server) {
        return ArcanaText.english(spanText(server));
    }
    public static Component spanText(MinecraftServer server) {
        return ArcanaText.plural("arcana.eye.activity.span", days(server));
    }
    static EyeActivity get(MinecraftServer server) {
        // Stored in the overworld's data storage, giving one instance per server, created empty on
        // first access.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_ID);
    }

    static void tick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        EyeActivity data = get(server);
        // Sweep at most once per second, unless the clock went backwards.
        if (now < data.lastSweep || now - data.lastSweep >= 1_000) refresh(server, null, now);
    }

    static void refresh(MinecraftServer server) {
        refresh(server, null, System.currentTimeMillis());
    }

    static void arriving(ServerPlayer player) {
        refresh(player.server, player.getUUID(), System.currentTimeMillis());
    }

    /**
     * The arriving player is left out of the online set. Their stored time is therefore checked
     * against the timeout on this join, and an overdue owner loses their eyes instead of being
     * restamped.
     */
    private static void refresh(MinecraftServer server, UUID arriving, long now) {
        EyeActivity data = get(server);
        // lastSweep is updated even on integrated servers, so tick's one-second throttle holds
        // there too.
        data.lastSweep = now;
        EyeRegistry.get(server).expireLoose(now);
        HeavenEyeData.get(server).expireLoose(now);
        if (!server.isDedicatedServer()) return;
        if (!enabled(server)) {
            // When disabled, the pause flag is set and all times are cleared once; later sweeps
            // find nothing to change and don't mark the data dirty.
            if (!data.paused || !data.lastSeen.isEmpty()) {
                data.paused = true;
                data.lastSeen.clear();
                data.setDirty();
            }
            return;
        }
        int days = days(server);
        // Resuming or changing the days value clears every timestamp, so all absences count from
        // now. For example, raising days from 2 to 5 restarts the timers rather than extending
        // them.
        if (data.paused || data.days != days) {
            data.paused = false;
            data.days = days;
            data.lastSeen.clear();
            data.setDirty();
        }
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!player.getUUID().equals(arriving)) online.add(player.getUUID());
        }
        data.update(true, now, days * DAY_MILLIS, online, EyeRegistry.get(server), HeavenEyeData.get(server));
    }

    /**
     * Records the current time for an eye owner. A player who owns no eye in either registry has
     * any stale entry dropped instead.
     */
    static void seen(ServerPlayer player) {
        if (!enabled(player.server)) return;
        UUID id = player.getUUID();
        EyeActivity data = get(player.server);
        if (EyeRegistry.get(player.server).ownedBy(id).isEmpty()
                && HeavenEyeData.get(player.server).ownedBy(id).isEmpty()) {
            if (data.lastSeen.remove(id) != null) data.setDirty();
            return;
        }
        data.lastSeen.put(id, System.currentTimeMillis());
        data.setDirty();
    }

    void update(boolean dedicated, long now, long timeout, Set<UUID> online,
                EyeRegistry demon, HeavenEyeData heaven) {
        if (!dedicated) return;
        // Owners are every heaven-eye owner plus the owner of each demon eye entry marked OWNED.
        // retainAll then drops times for anyone no longer owning an eye.
        Set<UUID> owners = new HashSet<>(heaven.owners());
        for (EyeRegistry.Entry entry : demon.all().values()) {
            if (entry.where() == EyeRegistry.Where.OWNED) owners.add(entry.owner());
        }
        if (lastSeen.keySet().retainAll(owners)) setDirty();
        for (UUID owner : owners) {
            Long previous = lastSeen.get(owner);
            // The time is stamped when an owner is new, online, or the clock has gone backwards.
            // If the stored time already equals now, the write and dirty mark are skipped.
            if (previous == null || online.contains(owner) || now < previous) {
                if (previous != null && previous == now) continue;
                lastSeen.put(owner, now);
                setDirty();
                continue;
            }
            // The boundary counts as expired. With 2 days the timeout is 172,800,000 ms, so an
            // owner last seen exactly that long ago loses their eyes on this sweep.
            if (now - previous >= timeout) {
                for (String eye : demon.ownedBy(owner)) demon.free(eye);
                for (String eye : heaven.ownedBy(owner)) heaven.remove(owner, eye);
                lastSeen.remove(owner);
                // The owner is queued in expired so consumeNotice can report the loss to them
                // once.
                expired.add(owner);
                setDirty();
            }
        }
    }

    /**
     * Returns true at most once per expiry, removing the notice as it reads it.
     */
    boolean consumeNotice(UUID player) {
        boolean result = expired.remove(player);
        if (result) setDirty();
        return result;
    }

    /**
     * Refreshing at start and at stop brings online owners' times up to date at both ends of a
     * session.
     */
    @SubscribeEvent public static void started(ServerStartedEvent event) {
        refresh(event.getServer());
    }
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) {
        refresh(event.getServer());
    }
    public static EyeActivity load(CompoundTag tag, HolderLookup.Provider registries) {
        EyeActivity data = new EyeActivity();
        data.paused = tag.getBoolean("paused");
        // Saves older than version 3 get LEGACY_DAYS (3). That differs from the default rule of 2,
        // so the first refresh after loading clears all timers.
        data.days = tag.getInt("version") >= 3 ? tag.getInt("days") : LEGACY_DAYS;
        CompoundTag seen = tag.getCompound("lastSeen");
        for (String key : seen.getAllKeys()) {
            try {
                // Non-positive timestamps and keys that are not valid UUIDs are skipped without
                // failing the load.
                if (seen.getLong(key) > 0) {
                    data.lastSeen.put(UUID.fromString(key), seen.getLong(key));
                }
            } catch (IllegalArgumentException ignored) {}
        }
        // Tag type 8 selects a list of strings; notices with unparseable UUIDs are dropped.
        ListTag notices = tag.getList("expired", 8);
        for (int i = 0; i < notices.size(); i++) {
            try { data.expired.add(UUID.fromString(notices.getString(i))); }
            catch (IllegalArgumentException ignored) {}
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag seen = new CompoundTag();
        lastSeen.forEach((id, time) -> seen.putLong(id.toString(), time));
        tag.put("lastSeen", seen);
        ListTag notices = new ListTag();
        for (UUID id : expired) notices.add(StringTag.valueOf(id.toString()));
        tag.put("expired", notices);
        tag.putBoolean("paused", paused);
        tag.putInt("days", days);
        // Writing version 3 makes load read the stored days instead of falling back to
        // LEGACY_DAYS.
        tag.putInt("version", 3);
        return tag;
    }
}
