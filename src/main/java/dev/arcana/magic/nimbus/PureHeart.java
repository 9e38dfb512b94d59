package dev.arcana.magic.nimbus;

import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.race.Vampires;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/// Pure Heart — one number per player, 0–100, kept in the overworld's saved
/// data.
///
/// - Starts at 100.
/// - At RIDE or more the player counts as pure.
/// - At CHARM or more a wild Nimbus can be charmed.
/// - Lost: striking another player first marks you an aggressor for five
///   minutes; downing or killing a player while marked costs AGGRESSOR_KILL.
/// - Regained: +MEND every MEND_TICKS ticks (two minutes).
@EventBusSubscriber(modid = "arcana")
public final class PureHeart {
    /// Feature name passed to Guard.
    public static final String FEATURE = "Flying Nimbus (Pure Heart)";

    public static final int MAX = 100;
    public static final int RIDE = 50;
    public static final int CHARM = 80;
    /// Heart lost for a kill while marked, and for a kill in Heaven.
    public static final int AGGRESSOR_KILL = 25;
    public static final int HEAVEN_KILL = 20;
    /// Regain: +MEND every MEND_TICKS ticks (2 minutes).
    public static final int MEND = 1;
    public static final int MEND_TICKS = 20 * 60 * 2;
    /// Five minutes: how long striking first marks a player as an aggressor.
    public static final long MARK_MILLIS = 5 * 60 * 1000L;

    /// Message colours.
    private static final int PURE = 0xF2D27A;
    private static final int CLOUDED = 0xC8A0A0;

    private PureHeart() {}

    /**
     * Only values below MAX are stored; a missing entry reads as MAX.
     */
    public static final class Data extends SavedData {
        public static final Factory<Data> FACTORY =
            new Factory<>(Data::new, Data::load);

        private final Map<UUID, Integer> hearts = new HashMap<>();

        public static Data get(MinecraftServer server) {
            // Always kept in the overworld's storage, so every dimension shares one table.
            return server.overworld().getDataStorage()
                .computeIfAbsent(FACTORY, "arcana_pure_heart");
        }

        int of(UUID player) {
            return hearts.getOrDefault(player, MAX);
        }

        void set(UUID player, int value) {
            int clamped = Math.clamp(value, 0, MAX);
            // Only store deviation from MAX — everyone else is the default.
            Integer old = clamped == MAX ? hearts.remove(player) : hearts.put(player, clamped);
            // Marks dirty only on a real change, including removing an entry when a value returns
            // to MAX.
            if (old == null ? clamped != MAX : old != clamped) setDirty();
        }

        static Data load(CompoundTag tag, HolderLookup.Provider provider) {
            Data data = new Data();
            CompoundTag rows = tag.getCompound("hearts");
            for (String key : rows.getAllKeys()) {
                try {
                    // Bad UUID keys are skipped; out-of-range values are clamped back to 0 to MAX.
                    data.hearts.put(UUID.fromString(key),
                        Math.clamp(rows.getInt(key), 0, MAX));
                } catch (IllegalArgumentException ignored) {
                }
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            CompoundTag rows = new CompoundTag();
            hearts.forEach((uuid, value) -> rows.putInt(uuid.toString(), value));
            tag.put("hearts", rows);
            return tag;
        }
    }

    /// Aggressor marks: player UUID to the time (Util.getMillis) the mark ends.
    private static final Map<UUID, Long> AGGRESSORS = new java.util.concurrent.ConcurrentHashMap<>();
    /// Downed but not yet dead victims, keyed killer>victim, with the game
    /// time they went down.
    private static final Map<String, Long> DOWNED = new HashMap<>();

    public static int of(ServerPlayer player) {
        return Data.get(player.server).of(player.getUUID());
    }

    /// Whether the player's Heart is at RIDE or more.
    public static boolean pure(ServerPlayer player) {
        return of(player) >= RIDE;
    }

    public static boolean aggressor(ServerPlayer player) {
        Long until = AGGRESSORS.get(player.getUUID());
        // Wall-clock millis, so marks run out in real time even while the game is paused.
        return until != null && until > net.minecraft.Util.getMillis();
    }

    /// Set the Heart outright.
    public static void set(ServerPlayer player, int value) {
        Data.get(player.server).set(player.getUUID(), value);
    }

    /// Lose Heart and tell the player why; a loss that crosses below RIDE
    /// adds the no-ride line.
    static void lose(ServerPlayer player, int amount, Component why) {
        Data data = Data.get(player.server);
        int before = data.of(player.getUUID());
        // Never drops below 0; a loss that changes nothing sends no message.
        int after = Math.max(0, before - amount);
        if (after == before) return;
        data.set(player.getUUID(), after);
        MutableComponent clouds = ArcanaText.tr("arcana.pure_heart.clouds", ArcanaText.num(after), ArcanaText.num(MAX));
        // Example: 60 minus 25 is 35, crossing RIDE 50, so the no-ride line is added.
        Component line = before >= RIDE && after < RIDE
            ? ArcanaText.join(why, clouds, ArcanaText.tr("arcana.pure_heart.no_ride"))
            : ArcanaText.join(why, clouds);
        player.displayClientMessage(Component.empty().append(line)
            .withStyle(s -> s.withColor(CLOUDED)), false);
    }

    /// Charges the Heaven-kill cost.
    public static void heavenKill(ServerPlayer player) {
        Guard.run(FEATURE, player, () -> lose(player, HEAVEN_KILL,
            ArcanaText.tr("arcana.pure_heart.heaven_kill")));
    }

    /// The player a damage source ultimately belongs to — direct and via owner.
    @Nullable
    static ServerPlayer culprit(net.minecraft.server.MinecraftServer server,
                                net.minecraft.world.damagesource.DamageSource source) {
        // Prefers the responsible entity, such as an arrow's shooter, over the projectile itself.
        var entity = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        if (entity == null) return null;
        if (entity instanceof ServerPlayer player) return player;
        // Owned entities blame their owner, but only if the owner is online.
        UUID owner = SaintTargets.owner(entity);
        return owner == null ? null : server.getPlayerList().getPlayer(owner);
    }

    private static boolean fighting(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator() && !player.isCreative();
    }

    /// Striking another player marks the attacker as an aggressor for
    /// MARK_MILLIS; the attacker is told only when the mark is new.
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void struck(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        // LOW priority and skipping canceled hits means damage blocked by earlier handlers never
        // marks.
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        if (event.getAmount() <= 0) return;
        // Combat-log damage never marks.
        if (event.getSource().is(dev.arcana.magic.combat.CombatTag.COMBAT_LOG)) return;
        Guard.run(FEATURE, victim, () -> {
            ServerPlayer attacker = culprit(victim.server, event.getSource());
            if (attacker == null || attacker == victim) return;
            if (!fighting(victim) || !fighting(attacker)) return;
            // Hits on a combat-tagged victim don't mark.
            if (dev.arcana.magic.combat.CombatTag.tagged(victim)) return;
            // Nor do hits while the shield turret spell is landing.
            if ("arcana:shield_turret".equals(Vampires.spellLanding())) return;
            boolean fresh = !aggressor(attacker);
            // Every qualifying hit pushes the mark's end five minutes past now.
            AGGRESSORS.put(attacker.getUUID(), net.minecraft.Util.getMillis()
                + MARK_MILLIS);
            if (fresh) attacker.displayClientMessage(ArcanaText.tr("arcana.pure_heart.struck_first")
                .withStyle(s -> s.withColor(CLOUDED)), true);
        });
    }

    /// Downing or killing a player while marked as an aggressor costs
    /// AGGRESSOR_KILL. A downed victim finished within 6000 ticks is not
    /// charged a second time.
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = true)
    public static void died(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        // A canceled death only counts when the victim was knocked down.
        if (event.isCanceled() && !dev.arcana.magic.realms.HeavenRevival.knocked(victim)) return;
        Guard.run(FEATURE, victim, () -> {
            ServerPlayer killer = culprit(victim.server, event.getSource());
            if (killer == null || killer == victim) return;
            if (!aggressor(killer)) return;
            String kept = killer.getUUID() + ">" + victim.getUUID();
            long now = victim.server.overworld().getGameTime();
            // Entries older than 6000 ticks (five minutes) are purged, so a late finish is charged
            // again.
            DOWNED.values().removeIf(t -> now - t > 20 * 60 * 5);
            if (event.isCanceled()) DOWNED.put(kept, now);
            else if (DOWNED.remove(kept) != null) return;
            lose(killer, AGGRESSOR_KILL, ArcanaText.tr(event.isCanceled() ? "arcana.pure_heart.struck_down" : "arcana.pure_heart.killed",
                victim.getName()));
        });
    }

    /// Every MEND_TICKS, online players regain MEND Heart, up to MAX.
    @SubscribeEvent
    public static void mend(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server.getTickCount() % MEND_TICKS != 0) return;
        Guard.run(FEATURE, () -> {
            Data data = Data.get(server);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                int before = data.of(player.getUUID());
                // Stored values are clamped to MAX, so this skips anyone already full.
                if (before >= MAX) continue;
                data.set(player.getUUID(), before + MEND);
                // Tells the player only on the one step that lifts them from below RIDE to RIDE.
                if (before < RIDE && before + MEND >= RIDE) {
                    player.displayClientMessage(ArcanaText.tr("arcana.pure_heart.cleared",
                        ArcanaText.num(before + MEND), ArcanaText.num(MAX))
                        .withStyle(s -> s.withColor(PURE)), false);
                }
            }
        });
    }

    @SubscribeEvent
    public static void stopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        // Grudges are server-scoped: a new world opens with clean hands.
        AGGRESSORS.clear();
        // DOWNED uses game time, which doesn't carry over between worlds, so it is cleared too.
        DOWNED.clear();
    }
}
