package dev.arcana.magic.arts;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * A rewind buffer: a snapshot of every living, non-spectator player each tick,
 * kept for {@link #TICKS} ticks.
 */
@EventBusSubscriber(modid = "arcana")
public final class ArtsHistory {
    /**
     * 200 ticks, ten seconds at 20 ticks per second.
     */
    public static final int TICKS = 20 * 10;

    public record Moment(
            long tick, ResourceKey<Level> dimension, Vec3 pos, float yaw, float pitch,
            float health, float absorption, int food, float saturation, int fire,
            List<MobEffectInstance> effects) {}

    private static final Map<UUID, ArrayDeque<Moment>> HISTORY = new HashMap<>();

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            // Effects are copied afresh only every 10 ticks or after a dimension
            // change; the moments in between share the last copy.
            ArrayDeque<Moment> list = HISTORY.computeIfAbsent(p.getUUID(), id -> new ArrayDeque<>());
            long now = p.level().getGameTime();
            Moment last = list.peekLast();
            // Copying effects every tick would allocate per player per tick; sharing the last copy
            // means a moment may lag its true effects by up to 9 ticks.
            List<MobEffectInstance> effects = (last == null || now % 10 == 0
                    || last.dimension != p.level().dimension())
                    ? p.getActiveEffects().stream().map(MobEffectInstance::new).toList()
                    : last.effects;
            list.addLast(new Moment(
                    now, p.level().dimension(), p.position(), p.getYRot(), p.getXRot(),
                    p.getHealth(), p.getAbsorptionAmount(), p.getFoodData().getFoodLevel(),
                    p.getFoodData().getSaturationLevel(), p.getRemainingFireTicks(),
                    effects));
            while (list.size() > TICKS + 1) list.removeFirst();
        }
    }

    /**
     * The latest moment at most {@code ticks} ago in the player's current
     * dimension (falling back to the oldest kept there).
     */
    @Nullable
    public static Moment ago(ServerPlayer p, int ticks) {
        ArrayDeque<Moment> list = HISTORY.get(p.getUUID());
        if (list == null || list.isEmpty()) return null;
        long want = p.level().getGameTime() - ticks;
        Moment best = null;
        for (Moment m : list) {
            if (m.dimension != p.level().dimension()) continue;
            // The first moment in the dimension seeds best, so a request older than the buffer
            // gets the oldest one kept there.
            if (best == null || m.tick <= want) best = m;
            // The deque is in tick order, so the scan stops once it reaches or passes the wanted
            // tick.
            if (m.tick >= want) break;
        }
        return best;
    }

    /**
     * The last {@code ticks} of this player's motion in the current dimension,
     * sampled at {@code count} evenly spaced points.
     */
    public static List<Vec3> path(ServerPlayer p, int ticks, int count) {
        ArrayDeque<Moment> list = HISTORY.get(p.getUUID());
        ArrayList<Vec3> out = new ArrayList<>();
        if (list == null) return out;
        long from = p.level().getGameTime() - ticks;
        List<Vec3> all = list.stream().filter(m -> m.tick >= from && m.dimension == p.level().dimension())
                .map(Moment::pos).toList();
        if (all.isEmpty()) return out;
        for (int i = 0; i < count; i++)
            out.add(all.get((int) Math.round((double) (i * (all.size() - 1)) / Math.max(1, count - 1))));
        return out;
    }

    /** Rewinds the player themselves: position, rotation, health, absorption,
     *  hunger, fire, effects. Items and experience are untouched. */
    public static void restore(ServerPlayer p, Moment m, float floor) {
        // Teleports within the player's current level; the moment's dimension is not used here.
        p.teleportTo(p.serverLevel(), m.pos.x, m.pos.y, m.pos.z, m.yaw, m.pitch);
        // Fall distance and velocity are reset so the jump back neither causes fall damage nor
        // carries old momentum; hurtMarked pushes the new motion to the client.
        p.fallDistance = 0;
        p.setDeltaMovement(Vec3.ZERO);
        p.hurtMarked = true;
        // Health is at least floor and the recorded value, then clamped to 1..max so a rewind
        // never kills or overheals.
        p.setHealth(Math.clamp(Math.max(floor, m.health), 1f, p.getMaxHealth()));
        // Absorption is only raised, never lowered, by a rewind.
        if (m.absorption > p.getAbsorptionAmount())
            ArtsStatus.shield(p, m.absorption - p.getAbsorptionAmount(), m.absorption);
        p.getFoodData().setFoodLevel(m.food);
        p.getFoodData().setSaturation(m.saturation);
        p.setRemainingFireTicks(m.fire);
        p.removeAllEffects();
        // Each effect is copied again so the stored moment, which other moments may share, is
        // never changed by the live effect.
        for (MobEffectInstance e : m.effects) p.addEffect(new MobEffectInstance(e));
        // the rewound future is history now — drop it
        ArrayDeque<Moment> list = HISTORY.get(p.getUUID());
        if (list != null) list.removeIf(x -> x.tick > m.tick);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        HISTORY.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        HISTORY.clear();
    }

    private ArtsHistory() {}
}
