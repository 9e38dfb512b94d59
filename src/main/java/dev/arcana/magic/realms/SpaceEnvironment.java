/*
 * Treats the space and moon dimensions as a hard vacuum for players who lack protection. There
 * they cannot breathe and lose air slowly, fall damage is cancelled for every living entity, and a
 * per-player exposure count drives freezing and periodic freeze damage. protectedAir is the single
 * test shared by the breathing and exposure handlers. EXPOSURE links ticks: it counts unprotected
 * ticks and, once protection returns, keeps the entry alive until the frost has thawed.
 */
package dev.arcana.magic.realms;

import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.airbubble.AirBubble;
import dev.arcana.magic.cosmos.VoidDiver;
import dev.arcana.magic.deflectingaura.DeflectingAura;
import dev.arcana.magic.server.CreatureWildShapes;
import dev.arcana.magic.shield.ShieldIndex;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Makes space and the moon a hard vacuum for unprotected players. */
@EventBusSubscriber(modid = "arcana")
public final class SpaceEnvironment {
  /**
   * Unprotected players lose one air only on ticks where tickCount is a multiple of this while air
   * is non-negative; once air is negative, one is lost every tick.
   */
  public static final int AIR_INTERVAL = 8;
  /**
   * Consecutive unprotected vacuum ticks per player. The weak keys let discarded player objects be
   * collected. A present key also means frost still has to thaw.
   */
  private static final Map<ServerPlayer, Integer> EXPOSURE = new WeakHashMap<>();

  private SpaceEnvironment() {}

  public static boolean vacuum(ResourceKey<Level> dimension) {
    return dimension.equals(RealmTravel.SPACE) || dimension.equals(RealmTravel.MOON);
  }

  /**
   * Vacuum realms count as permanent day, along with heaven and spirit.
   */
  public static boolean permanentDay(ResourceKey<Level> dimension) {
    return vacuum(dimension)
        || dimension.equals(RealmTravel.HEAVEN)
        || dimension.equals(RealmTravel.SPIRIT);
  }

  /**
   * Creative, spectator and being under a dome always protect. A VoidDiver tear cancels only the
   * ability-based protections that follow.
   */
  public static boolean protectedAir(ServerPlayer player) {
    return player.isCreative()
        || player.isSpectator()
        || underDome(player)
        || (!VoidDiver.torn(player)
            && (DeflectingAura.active(player)
                || AbsorbingAura.active(player)
                || AirBubble.active(player)
                || VoidDiver.helmed(player)
                || CreatureWildShapes.breathesVacuum(player)));
  }

  /**
   * Uses the eye position, so only the head needs to be inside. The index narrows domes by x/z,
   * then each dome gets a full 3D test.
   */
  public static boolean underDome(ServerPlayer player) {
    Vec3 eye = player.getEyePosition();
    for (var dome : ShieldIndex.of(player.level()).near(eye.x, eye.z))
      if (dome.inside(eye.x, eye.y, eye.z)) return true;
    return false;
  }

  /**
   * LOWEST priority runs this after other listeners, so its breathe, refill and consume values are
   * the ones left on the event.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void breathe(LivingBreatheEvent event) {
    if (!(event.getEntity() instanceof Player player)
        || !vacuum(player.level().dimension())) return;
    if (player instanceof ServerPlayer server) {
      boolean protectedAir = protectedAir(server);
      event.setCanBreathe(protectedAir);
      // Protected players refill 4 air per tick, or the bubble's own amount while AirBubble is
      // active. Unprotected players refill nothing.
      event.setRefillAirAmount(
          protectedAir ? (AirBubble.active(server) ? AirBubble.refill(server) : 4) : 0);
      // Example: with air 300, tickCount 16 consumes 1 and tickCount 17 consumes 0. With air -5,
      // every tick consumes 1.
      event.setConsumeAirAmount(
          protectedAir
              ? 0
              : player.getAirSupply() >= 0 && player.tickCount % AIR_INTERVAL != 0
                  ? 0
                  : 1);
    } else {
      // The client-side copy neither breathes, consumes nor refills, leaving air changes to the
      // server branch.
      event.setCanBreathe(false);
      event.setConsumeAirAmount(0);
      event.setRefillAirAmount(0);
    }
  }

  @SubscribeEvent
  public static void fall(LivingFallEvent event) {
    if (vacuum(event.getEntity().level().dimension())) event.setCanceled(true);
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void exposure(PlayerTickEvent.Post event) {
    if (!(event.getEntity() instanceof ServerPlayer p)) return;
    // Recovery path for players who died, left the vacuum or regained protection.
    if (!p.isAlive() || !vacuum(p.level().dimension()) || protectedAir(p)) {
      if (!EXPOSURE.containsKey(p)) return;
      // Thaws 12 frozen ticks per tick. For example, 140 frozen ticks take 12 ticks to reach 0.
      p.setTicksFrozen(Math.max(0, p.getTicksFrozen() - 12));
      // The entry is dropped only when fully thawed or dead. Otherwise the count resets to 0, so
      // renewed exposure starts from 1 again.
      if (p.getTicksFrozen() == 0 || !p.isAlive()) {
        EXPOSURE.remove(p);
      } else {
        EXPOSURE.put(p, 0);
      }
      return;
    }
    int ticks = EXPOSURE.merge(p, 1, Integer::sum);
    // Freezing grows 5 per exposed tick up to the required amount. With a requirement of 140, the
    // player is fully frozen after 28 ticks.
    p.setTicksFrozen(Math.min(p.getTicksRequiredToFreeze(), ticks * 5));
    // Deals 4 freeze damage at exposure ticks 40, 60, 80 and so on.
    if (ticks >= 40 && ticks % 20 == 0)
      p.hurt(p.damageSources().freeze(), 4);
  }
}
