/*
 * Plays a looping meditation animation on every player the server reports as meditating. Presence
 * packets stamp a player with the current local tick. The tick handler drops stamps older than
 * IDLE ticks, cancels clips of players no longer meditating or no longer present, and starts a
 * clip for each remaining player whose clip is absent or has stopped. A player whose clip fails to
 * start is skipped until they stop meditating or the animation service's generation changes. All
 * state is static, tied to one client level, and wiped on a level change or logout.
 */
package dev.arcana.magic.client;

import dev.arcana.animation.api.AnimationOptions;
import dev.arcana.animation.api.PlaybackHandle;
import dev.arcana.animation.pal.PalAnimationService;
import dev.arcana.magic.network.MagicPackets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "arcana", value = Dist.CLIENT)
public final class MeditationClient {
    private static final long IDLE = 80L;
    private static final Map<UUID, Long> focusing = new HashMap<>();
    private static final Map<UUID, PlaybackHandle> clips = new HashMap<>();
    private static final Set<UUID> failed = new HashSet<>();
    private static ClientLevel level;
    private static long tick;
    /**
     * Starts at -1 so the first tick syncs with the service's generation unless the service itself
     * reports -1.
     */
    private static int generation = -1;

    private MeditationClient() {
    }

    private static void clear() {
        clips.values().forEach(PalAnimationService.INSTANCE::cancel);
        clips.clear();
        focusing.clear();
        failed.clear();
        level = null;
        tick = 0L;
    }

    /**
     * Any level change, including to null, cancels every clip and clears all tracking before the
     * new level is stored.
     */
    private static void current() {
        var current = net.minecraft.client.Minecraft.getInstance().level;
        if (level == current) return;
        clear();
        level = current;
    }

    public static void presence(MagicPackets.Presence value) {
        current();
        // Meditation is a lease: the server must keep sending presence within IDLE ticks or the
        // player ages out.
        if (value.meditating()) focusing.put(value.player(), tick);
        else {
            focusing.remove(value.player());
            failed.remove(value.player());
            end(value.player());
        }
    }

    private static void end(UUID player) {
        var clip = clips.remove(player);
        if (clip != null) PalAnimationService.INSTANCE.cancel(clip);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        dev.arcana.util.Guard.run("Meditation animation", () -> {
            current();
            // While paused the counter does not advance, so meditating players do not time out.
            if (level == null || net.minecraft.client.Minecraft.getInstance().isPaused()) return;
            tick++;
            var animations = PalAnimationService.INSTANCE;
            // A new service generation may make the animation available again, so earlier failures
            // are retried.
            if (generation != animations.generation()) {
                generation = animations.generation();
                failed.clear();
            }
            // Example: a stamp from tick 100 survives tick 180 (gap 80) and is dropped at tick 181
            // (gap 81 > 80).
            focusing.values().removeIf(seen -> tick - seen > IDLE);
            failed.removeIf(uuid -> !focusing.containsKey(uuid));
            // Iterates a copy because end() removes entries from clips.
            for (var id : Set.copyOf(clips.keySet())) {
                var player = level.getPlayerByUUID(id);
                if (!focusing.containsKey(id) || player == null || !player.isAlive() || player.isRemoved()) end(id);
            }
            for (var id : focusing.keySet()) {
                var player = level.getPlayerByUUID(id);
                if (player == null || !player.isAlive() || player.isRemoved()
                        || failed.contains(id)) continue;
                var clip = clips.get(id);
                // A clip that exists and is still playing is kept; a finished or cancelled one is
                // replaced by a fresh play.
                if (clip != null && animations.isPlaying(clip)) continue;
                try {
                    clips.put(id, animations.play(player, "arcana:meditate",
                            AnimationOptions.builder().layer("arcana:meditation").priority(650)
                                    .loop(true).blendIn(8).blendOut(6).build()));
                } catch (IllegalArgumentException | IllegalStateException exception) {
                    // Marked failed so the start is not retried, and the warning not logged, every
                    // tick.
                    failed.add(id);
                    com.mojang.logging.LogUtils.getLogger().warn("[Arcana] Meditation animation unavailable", exception);
                }
            }
        });
    }

    /**
     * Snapshot for inspection: ids of meditating players, the status of each clip the service
     * still reports, and the number of failed players.
     */
    public static Map<String, Object> debug() {
        return Map.of("focusing", focusing.keySet().stream().map(UUID::toString).toList(), "clips",
                clips.values().stream().map(PalAnimationService.INSTANCE::status).flatMap(Optional::stream)
                        .toList(), "failed", failed.size());
    }
}
