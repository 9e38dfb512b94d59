/*
 * Moves players between the overworld or moon and the space dimension, and from space back down.
 * travelTick checks height thresholds to lift players into orbit. In space it stores each player's
 * last position in PREVIOUS and tests the segment moved since then against the Earth and moon
 * spheres, each widened by ARRIVAL_SHELL. enterOrbit saves an overworld x/z in persistent data,
 * and landEarth reads it back. PREVIOUS is cleared on dimension change, logout and server stop, so
 * a stale position never forms a segment.
 */
package dev.arcana.magic.realms;

import dev.arcana.text.ArcanaText;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "arcana")
public final class SpaceTravel {
  /**
   * Centres of the Earth and moon spheres in space-dimension coordinates.
   */
  public static final Vec3 EARTH = new Vec3(0, 128, 0);
  public static final Vec3 MOON = new Vec3(16000, 520, 2200);
  public static final double EARTH_RADIUS = 900;
  public static final double MOON_RADIUS = 260;
  /**
   * Extra margin added to each radius when testing for a landing.
   */
  public static final double ARRIVAL_SHELL = 40;
  /**
   * Height in the overworld, and on the moon (ORBIT_HEIGHT), at which a player is lifted into
   * space.
   */
  public static final int OVERWORLD_ORBIT_HEIGHT = 1500;
  public static final int ORBIT_HEIGHT = 700;
  /**
   * Persistent-data keys holding the overworld x/z where the player last left for space.
   */
  private static final String HOME_X = "arcana_space_earth_x";
  private static final String HOME_Z = "arcana_space_earth_z";
  private static final Map<UUID, Vec3> PREVIOUS = new HashMap<>();

  private SpaceTravel() {}

  /**
   * Returns true when the orbit branch was taken or a landing transport succeeded.
   */
  public static boolean travelTick(ServerPlayer player) {
    var dimension = player.level().dimension();
    if ((dimension.equals(Level.OVERWORLD) && player.getY() >= OVERWORLD_ORBIT_HEIGHT)
        || (dimension.equals(RealmTravel.MOON)
            && player.getY() >= ORBIT_HEIGHT)) {
      enterOrbit(player, dimension.equals(RealmTravel.MOON));
      return true;
    }
    // Outside space the stored position is forgotten, so re-entering never tests a segment
    // spanning dimensions.
    if (!dimension.equals(RealmTravel.SPACE)) {
      PREVIOUS.remove(player.getUUID());
      return false;
    }
    // put stores the current position and returns the previous one.
    var previous = PREVIOUS.put(player.getUUID(), player.position());
    // On the first tick, or after a jump longer than 256 blocks (300 blocks gives 90000 > 65536),
    // the segment collapses to the current point.
    if (previous == null
        || previous.distanceToSqr(player.position()) > 256 * 256)
      previous = player.position();
    // Earth is tested before the moon, so a segment touching both lands on Earth.
    if (crosses(previous, player.position(), EARTH,
        EARTH_RADIUS + ARRIVAL_SHELL)) return landEarth(player);
    if (crosses(previous, player.position(), MOON,
        MOON_RADIUS + ARRIVAL_SHELL)) return landMoon(player);
    return false;
  }

  /** Whether the segment from {@code from} to {@code to} passes within
   * {@code radius} of {@code center}. */
  public static boolean crosses(Vec3 from, Vec3 to, Vec3 center,
      double radius) {
    // t projects the centre onto the segment, clamped to its ends; a zero-length segment uses
    // from. Example: from (0,0,0) to (10,0,0), centre (5,3,0), radius 4 gives t 0.5 and closest
    // point (5,0,0). Its squared distance 9 ≤ 16, so the result is true.
    var line = to.subtract(from);
    var t = line.lengthSqr() < 1.0E-9 ? 0
        : Math.clamp(center.subtract(from).dot(line) / line.lengthSqr(), 0, 1);
    return from.add(line.scale(t)).distanceToSqr(center)
        <= radius * radius;
  }

  /**
   * Aims at the side of the body that faces the other body, 200 blocks beyond its landing shell.
   * For Earth that is 1140 from the centre, so the arrival point does not immediately count as a
   * landing.
   */
  public static Vec3 orbitArrival(boolean moon) {
    var side = (moon ? EARTH.subtract(MOON) : MOON.subtract(EARTH))
        .normalize();
    var center = moon ? MOON : EARTH;
    return center.add(side.scale((moon ? MOON_RADIUS : EARTH_RADIUS)
        + ARRIVAL_SHELL + 200));
  }

  public static boolean enterOrbit(ServerPlayer player, boolean moon) {
    var level = player.server.getLevel(RealmTravel.SPACE);
    if (level == null) return false;
    var target = RealmTravel.safeNear(level, player, orbitArrival(moon), true);
    if (target == null) return false;
    // Origin, x/z and speed are captured before transport, which changes them.
    var from = player.level().dimension();
    var x = player.getX();
    var z = player.getZ();
    // Keeps the player's speed, clamped to 0.12..4, and points it straight away from the body's
    // centre.
    var speed = Math.clamp(player.getKnownMovement().length(), 0.12, 4);
    if (!RealmTravel.transport(player, level, target)) return false;
    player.setDeltaMovement(target.subtract(moon ? MOON : EARTH).normalize()
        .scale(speed));
    // Flags the changed velocity for sending to the client.
    player.hurtMarked = true;
    // Heaven x/z are scaled by 10 into overworld terms. Leaving from the moon keeps the earlier
    // home.
    if (from.equals(RealmTravel.HEAVEN) || from.equals(Level.OVERWORLD)) {
      double scale = from.equals(RealmTravel.HEAVEN)
          ? 10.0 : 1.0;
      player.getPersistentData().putDouble(HOME_X, x * scale);
      player.getPersistentData().putDouble(HOME_Z, z * scale);
    }
    player.displayClientMessage(ArcanaText.tr("arcana.space.entered"),
        true);
    return true;
  }

  static boolean landMoon(ServerPlayer player) {
    var moon = player.server.getLevel(RealmTravel.MOON);
    if (moon == null) return false;
    // Maps the direction from the moon's centre to u in -2048..2048 and v in -1024..1024. Example:
    // direction (0,0,1) gives atan2 = π/2, so u = 1024 and v = 0.
    var dir = player.position().subtract(MOON).normalize();
    var u = Math.atan2(dir.z, dir.x) * 2048.0 / Math.PI;
    var v = Math.asin(Math.clamp(dir.y, -1, 1)) * 2048.0
        / Math.PI;
    var target = RealmTravel.surfaceArrival(moon, player, u, v, false);
    return target != null && RealmTravel.transport(player, moon, target);
  }

  static boolean landEarth(ServerPlayer player) {
    var level = player.server.overworld();
    var data = player.getPersistentData();
    // Falls back to the centre of the world spawn block when no home is stored.
    var x = data.contains(HOME_X) ? data.getDouble(HOME_X)
        : level.getSharedSpawnPos().getX() + .5;
    var z = data.contains(HOME_Z) ? data.getDouble(HOME_Z)
        : level.getSharedSpawnPos().getZ() + .5;
    // Keeps the landing at least 32 blocks inside the world border.
    x = Math.clamp(x, level.getWorldBorder().getMinX() + 32,
        level.getWorldBorder().getMaxX() - 32);
    z = Math.clamp(z, level.getWorldBorder().getMinZ() + 32,
        level.getWorldBorder().getMaxZ() - 32);
    // The heightmap is read in chunk-local coordinates, hence & 15.
    var column = BlockPos.containing(x, 0, z);
    var surface = level.getChunkAt(column).getHeight(
        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
        column.getX() & 15, column.getZ() & 15);
    // Starts at 8 above the surface, but never below y 300, before safeNear picks the final spot.
    var target = RealmTravel.safeNear(level, player,
        new Vec3(x, Math.max(300, surface + 8), z),
        true);
    if (target == null || !RealmTravel.transport(player, level, target))
      return false;
    // After landing, sets the heaven-descent flag and gives 100 ticks of slow falling.
    player.getPersistentData().putBoolean("arcana_heaven_descent", true);
    player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING,
        100, 0, false, true));
    return true;
  }

  @SubscribeEvent
  public static void dimension(
      PlayerEvent.PlayerChangedDimensionEvent event) {
    PREVIOUS.remove(event.getEntity().getUUID());
  }

  @SubscribeEvent
  public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
    PREVIOUS.remove(event.getEntity().getUUID());
  }

  @SubscribeEvent
  public static void stopped(ServerStoppedEvent event) {
    PREVIOUS.clear();
  }
}
