package dev.arcana.magic.rebirth;

import dev.arcana.util.Guard;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Bus glue: keeps each player's rebirth record in memory, writes it to their persistent data, and
 * lands any ceremony in progress on login, logout, death, dimension change and server stop.
 *
 * <p>Every entry point is individually guarded.
 */
@EventBusSubscriber(modid = "arcana")
public final class RebirthState {

  public static final String FEATURE = "Rebirth";

  private static final Map<UUID, RebirthData> RECORDS = new ConcurrentHashMap<>();

  private RebirthState() {
  }

  /**
   * The live record, read from the player's persistent data on first use. A null player yields a
   * fresh stand-in, never a null.
   */
  public static RebirthData of(ServerPlayer player) {
    if (player == null) {
      return new RebirthData();
    }
    // Loaded lazily once per UUID; later calls return the same cached object until it is forgotten
    // or cleared.
    return RECORDS.computeIfAbsent(
        player.getUUID(),
        id -> RebirthData.read(player.getPersistentData().getCompound("arcana_rebirth")));
  }

  /** Write the record to where it survives — the player's own persistent data. */
  public static void save(ServerPlayer player) {
    if (player == null) {
      return;
    }
    player.getPersistentData().put("arcana_rebirth", of(player).write());
  }

  public static void forget(UUID player) {
    if (player != null) {
      RECORDS.remove(player);
    }
  }

  public static void clear() {
    RECORDS.clear();
  }

  // --- life cycle ---

  @SubscribeEvent
  public static void login(PlayerEvent.PlayerLoggedInEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) return;
    Guard.always(FEATURE, player, () -> {
      // Re-read rather than trust what is cached.
      RECORDS.remove(player.getUUID());
      RebirthData data = of(player);

      // A soul that logged away mid-ceremony must not return suspended; it is landed first.
      if (data.ceremonyTier != 0) {
        RebirthCeremony.recover(player);
      }
      RebirthPackets.halo(player);
    });
  }

  @SubscribeEvent
  public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) return;
    Guard.always(FEATURE, () -> {
      // Land the soul with its body before the record is written.
      if (of(player).ceremonyTier != 0) {
        RebirthCeremony.recover(player);
      }
      // Save must precede forget, or the record is dropped before being written.
      save(player);
      forget(player.getUUID());
    });
  }

  /**
   * Lowest priority lets other Clone handlers run first, so this copy of the record is applied
   * last.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void cloned(PlayerEvent.Clone event) {
    if (!(event.getOriginal() instanceof ServerPlayer old)
        || !(event.getEntity() instanceof ServerPlayer player)) return;
    Guard.always(FEATURE, () -> {
      try {
        // The finally keeps the copy from the old player even if removing the cached entry throws;
        // the cache must be emptied so of() then reads the copied data.
        RECORDS.remove(player.getUUID());
      } finally {
        // Carry the saved record from the old player onto the new one.
        player.getPersistentData().put("arcana_rebirth",
            old.getPersistentData().getCompound("arcana_rebirth").copy());
      }
      if (of(player).ceremonyTier != 0) {
        RebirthCeremony.recover(player);
      }
    });
  }

  @SubscribeEvent
  public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) return;
    Guard.always(FEATURE, () -> {
      // Leaving the ceremony's dimension returns the soul home before the halo is resent.
      if (of(player).ceremonyTier != 0) {
        RebirthCeremony.recover(player);
      }
      RebirthPackets.halo(player);
    });
  }

  @SubscribeEvent
  public static void tracking(PlayerEvent.StartTracking event) {
    if (!(event.getEntity() instanceof ServerPlayer watcher)
        || !(event.getTarget() instanceof ServerPlayer subject)) return;
    // Guard.run is used here where the other handlers use Guard.always.
    Guard.run(FEATURE, () -> {
      // Players with no rebirths send watchers no halo.
      if (of(subject).rebirths > 0) {
        RebirthPackets.halo(watcher, subject);
      }
    });
  }

  // --- world rim ---

  @SubscribeEvent
  public static void started(ServerStartedEvent event) {
    Guard.always(FEATURE, RebirthState::clear);
  }

  @SubscribeEvent
  public static void stopping(ServerStoppingEvent event) {
    Guard.always(FEATURE, () -> {
      for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
        Guard.always(FEATURE, player, () -> {
          // Land every soul before its record is saved.
          if (of(player).ceremonyTier != 0) {
            RebirthCeremony.recover(player);
          }
          save(player);
        });
      }
      // Clear comes after every player is saved, since save reads through the cache.
      clear();
    });
  }

  // --- announcing ---

  /** Once a second, let Rebirth announce for every online player. */
  @SubscribeEvent
  public static void notices(ServerTickEvent.Post event) {
    // The tick count is divided by 20, the server's ticks per second, so announcements go out once
    // a second.
    if (event.getServer().getTickCount() % 20 != 0) {
      return;
    }
    for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
      Guard.run(FEATURE, player, () -> Rebirth.announce(player));
    }
  }
}
