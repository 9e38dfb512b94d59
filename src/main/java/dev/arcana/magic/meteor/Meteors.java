/*
 * Runs a player's meteor spell from charge to impact, allowing one cast per player in a shared
 * static map keyed by the caster's UUID. begin builds a Cast that fixes the aim point and the sky
 * approach point. release stamps the release tick once the charge has elapsed. The server tick
 * handler then spawns meteors on a six-tick schedule and stops the cast when every slot is spent
 * and nothing is still flying. validate repeats the same aiming checks without storing anything.
 * Every exit path goes through stop, which is also reached from logout, dimension change, server
 * shutdown and ability end.
 */
package dev.arcana.magic.meteor;

import dev.arcana.ability.api.AbilityDefinition;
import dev.arcana.ability.api.AbilityState;
import dev.arcana.ability.server.AbilityInstance;
import dev.arcana.dev.control.CombatTrace;
import dev.arcana.magic.combo.ComboContext;
import dev.arcana.magic.server.MagicSounds;
import dev.arcana.magic.server.SpellEvolution;
import dev.arcana.magic.server.SpellMastery;
import dev.arcana.magic.server.SummonAction;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Owns meteor cast lifetime and instance-owned strike scheduling. */
@EventBusSubscriber(modid = "arcana")
public final class Meteors {
  /**
   * Insertion order decides which casts use the shared per-tick spawn budget first, so older casts
   * spawn ahead of newer ones.
   */
  private static final Map<UUID, Cast> ACTIVE = new LinkedHashMap<>();

  /**
   * Holds one cast's settings, fixed at construction, plus mutable progress that only the tick
   * handler and release change.
   */
  private static final class Cast {
    final AbilityInstance ability;
    final ServerPlayer owner;
    final ServerLevel level;
    final boolean shower;
    final int practice;
    final int tier;
    final int chargeTicks;
    final int count;
    final float size, radius, damage;
    final Vec3 target;
    final Vec3 sky;
    final long born;
    /**
     * UUIDs of spawned projectiles; entries whose entity is gone or removed are pruned every tick.
     */
    final Set<UUID> flying = new LinkedHashSet<>();
    /**
     * -1 means the cast is still charging; any other value is the game time of release.
     */
    long released = -1L;
    /**
     * Game time of the last processed tick, so a cast is never advanced twice at the same game
     * time.
     */
    long lastTick = Long.MIN_VALUE;
    /**
     * spawned plus skipped is the index of the next meteor slot, and it drives both the spawn
     * schedule and completion.
     */
    int spawned;
    int skipped;

    Cast(AbilityInstance ability) {
      this.ability = ability;
      this.owner = ability.caster;
      this.level = owner.serverLevel();
      this.shower = "arcana:meteor_shower".equals(ability.ability.definition().id());
      this.practice = SpellMastery.level(owner, spell());
      this.tier = SpellEvolution.tier(owner, spell());
      this.chargeTicks = ComboContext.castTicks(owner, MeteorBalance.chargeTicks(shower, practice));
      this.count = MeteorBalance.count(shower, tier);
      this.size = MeteorBalance.size(shower, practice, tier);
      this.radius = MeteorBalance.radius(shower, practice, tier);
      this.damage = MeteorBalance.damage(shower, practice, tier);
      // aim throws a Refusal when no loaded ground target exists, so construction fails and begin
      // never registers the cast.
      this.target = aim(owner, shower, tier); this.sky = approach(owner, target, shower, practice, tier); this.born = level.getGameTime();
    }

    String spell() { return shower ? "arcana:meteor_shower" : "arcana:giant_meteor"; }
  }

  private Meteors() {}

  /**
   * Refuses a second cast while one is active, and surfaces aim or approach refusals before the
   * ability starts; non-meteor spells pass untouched.
   */
  public static void validate(ServerPlayer owner, String spell) {
    if (!MeteorBalance.isSpell(spell)) return;
    if (ACTIVE.containsKey(owner.getUUID())) throw Refusal.of("arcana.meteor.refusal.active");
    boolean shower = "arcana:meteor_shower".equals(spell);
    int tier = SpellEvolution.tier(owner, spell);
    Vec3 target = aim(owner, shower, tier);
    approach(owner, target, shower, SpellMastery.level(owner, spell), tier);
  }

  public static void begin(AbilityInstance ability) {
    if (!MeteorBalance.isSpell(ability.ability.definition().id())) return;
    Cast cast = new Cast(ability); ACTIVE.put(cast.owner.getUUID(), cast); publish(cast);
    trace(cast, "meteor_charge", Map.of("target", point(cast.target), "sky", point(cast.sky),
      "chargeTicks", cast.chargeTicks, "size", cast.size));
  }

  /**
   * Scales elapsed ticks so that finishing the charge lands on the ability's release tick, capped
   * at the timeline duration; with releaseTick 20, chargeTicks 40 and 30 ticks elapsed this
   * returns 15.
   */
  public static float animationTick(AbilityInstance ability, long now, float fallback) {
    Cast cast = ACTIVE.get(ability.caster.getUUID());
    return cast != null && cast.ability == ability
      ? (float) Math.min(ability.ability.timeline().duration(),
          Math.max(0L, now - cast.born) * (double) ability.ability.releaseTick() / cast.chargeTicks)
      : fallback;
  }

  public static void release(AbilityInstance ability, AbilityDefinition.Action action,
      int eventIndex) {
    Cast cast = ACTIVE.get(ability.caster.getUUID());
    if (cast == null || cast.ability != ability || !valid(cast))
      throw Refusal.of("arcana.meteor.refusal.interrupted");
    // A repeated release after the first is ignored rather than refused.
    if (cast.released >= 0L) return;
    // Releasing before chargeTicks have passed since begin is refused.
    if (cast.level.getGameTime() - cast.born < cast.chargeTicks)
      throw Refusal.of("arcana.meteor.refusal.not_ready");
    cast.released = cast.level.getGameTime(); MeteorVisuals.stop(cast.level, ability.id, cast.target);
    MagicSounds.at(cast.owner, "meteor_release");
    trace(cast, "meteor_release", Map.of("count", cast.count,
      "area", cast.shower ? MeteorBalance.area(cast.tier) : 0.0, "target", point(cast.target)));
  }

  /**
   * A cancelled instance, or one ending before release, tears the cast down; after release a
   * normal end leaves the meteors running.
   */
  public static void ended(AbilityInstance ability, AbilityState state) {
    Cast cast = ACTIVE.get(ability.caster.getUUID());
    if (cast != null && cast.ability == ability
        && (state == AbilityState.CANCELLED || cast.released < 0L)) {
      stop(cast, "cancelled");
    }
  }

  public static void cancel(ServerPlayer player) {
    Cast cast = ACTIVE.get(player.getUUID());
    if (cast != null) stop(cast, "cancelled");
  }

  /**
   * Copies the values because stop removes entries from ACTIVE.
   */
  public static void clear() { for (Cast cast : List.copyOf(ACTIVE.values())) stop(cast, "cleared"); }

  @SubscribeEvent
  public static void tick(ServerTickEvent.Post event) {
    // At most this many meteors are spawned per server tick across all casts.
    int budget = 4;
    // Iterates a copy so that stop can remove casts during the loop.
    for (Cast cast : List.copyOf(ACTIVE.values())) {
      try {
        // A failed Guard.enter or an invalid owner ends the cast as interrupted.
        if (!Guard.enter("Meteor magic") || !valid(cast)) {stop(cast, "interrupted"); continue;}
        long now = cast.level.getGameTime(); if (cast.lastTick == now) continue; cast.lastTick = now;
        // Hard deadline of charge plus six ticks per meteor plus 260; with chargeTicks 40 and
        // count 5 the cast expires 330 ticks after begin.
        if (now - cast.born > cast.chargeTicks + cast.count * 6 + 220 + 40) {
          stop(cast, "expired"); continue;
        }
        // Each live meteor gets a tickOutsideSimulation call from here, once per game time, before
        // the list is pruned.
        for (UUID id : List.copyOf(cast.flying)) {
          Entity entity = cast.level.getEntity(id);
          if (entity instanceof MeteorProjectile meteor) meteor.tickOutsideSimulation();
        }
        // Keeps only ids that still resolve to a MeteorProjectile that has not been removed.
        cast.flying.removeIf(id -> !(cast.level.getEntity(id) instanceof MeteorProjectile meteor
          && !meteor.isRemoved()));
        if (cast.released < 0L) {
          // While charging, the cast gives up 40 ticks after the charge could have been released,
          // and otherwise republishes the charge visuals every 20 game ticks.
          if (now - cast.born > cast.chargeTicks + 40) {stop(cast, "interrupted"); continue;}
          if (now % 20 == 0) publish(cast); continue;
        }
        // Slot n becomes due at released + 6n ticks, and each cast spawns at most once per tick
        // within the shared budget of four.
        if (cast.spawned + cast.skipped < cast.count
            && now - cast.released >= (cast.spawned + cast.skipped) * 6L && budget > 0) {
          budget--; spawn(cast);
        }
        // Completion needs every slot spawned or skipped and no meteor still in flight.
        if (cast.spawned + cast.skipped >= cast.count && cast.flying.isEmpty()) stop(cast, "completed");
      } catch (Throwable failure) {
        Guard.caught("Meteor magic", failure, cast.owner);
        try {stop(cast, "error");} catch (Throwable again) {
          Guard.recovered("Meteor magic cleanup", again, cast.owner);
        }
      }
    }
  }

  /**
   * The player-list check requires the UUID to still map to this exact player object, so a
   * replaced player object ends the cast.
   */
  private static boolean valid(Cast cast) {
    return cast.owner.isAlive() && !cast.owner.isRemoved() && !cast.owner.hasDisconnected()
      && !cast.owner.isSpectator()
      && cast.owner.serverLevel() == cast.level
      && cast.owner.server.getPlayerList().getPlayer(cast.owner.getUUID()) == cast.owner;
  }

  /**
   * Progress is clamped into 0..chargeTicks for the visuals.
   */
  private static void publish(Cast cast) {
    MeteorVisuals.charge(cast.owner, cast.ability.id, cast.target, cast.sky, cast.size,
      cast.chargeTicks, Math.clamp(cast.level.getGameTime() - cast.born, 0, cast.chargeTicks),
      cast.tier, cast.shower);
  }

  /**
   * Makes up to 24 attempts to find a loaded landing point; if all fail, or the entity is
   * rejected, the slot counts as skipped so the schedule still advances.
   */
  private static void spawn(Cast cast) {
    for (int attempt = 0; attempt < 24; attempt++) {
      double x = cast.target.x, z = cast.target.z;
      // Shower meteors after the first scatter over a disc of MeteorBalance.area; the square root
      // spreads them evenly by area instead of bunching them at the centre.
      if (cast.shower && cast.spawned + cast.skipped > 0) {
        double angle = cast.level.random.nextDouble() * Math.PI * 2;
        double distance = Math.sqrt(cast.level.random.nextDouble()) * MeteorBalance.area(cast.tier);
        x += Math.cos(angle) * distance; z += Math.sin(angle) * distance;
      }
      // The first slot lands exactly on the aimed target, which may be an entity hit point rather
      // than the ground.
      Vec3 ground = cast.spawned + cast.skipped == 0 ? cast.target : ground(cast.level, x, z);
      if (ground == null || !loaded(cast.level,
          new AABB(ground, ground).inflate(cast.radius + 10))) continue;
      // Horizontal direction from the target toward the sky point, so each meteor arrives from the
      // cast's chosen side.
      Vec3 heading = new Vec3(cast.sky.x - cast.target.x, 0, cast.sky.z - cast.target.z).normalize();
      // Later shower meteors rotate that heading by up to 15 degrees either way, a total spread of
      // pi/6.
      double fan = cast.shower && cast.spawned + cast.skipped > 0
        ? (cast.level.random.nextDouble() - 0.5) * Math.PI / 6.0 : 0;
      // Standard two-dimensional rotation of heading by fan in the x-z plane.
      Vec3 side = new Vec3(heading.x * Math.cos(fan) - heading.z * Math.sin(fan), 0,
        heading.x * Math.sin(fan) + heading.z * Math.cos(fan));
      Vec3 origin = MeteorGeometry.approach(ground, side, MeteorBalance.approachDistance(cast.tier),
        MeteorBalance.altitude(cast.tier), cast.size, bounds -> loaded(cast.level, bounds));
      MeteorProjectile meteor = new MeteorProjectile(MeteorContent.PROJECTILE, cast.level);
      meteor.initialize(cast.owner, cast.ability.id, cast.shower, cast.practice, cast.tier, origin, ground);
      // A rejected entity uses up the slot with no further attempts.
      if (!cast.level.addFreshEntity(meteor)) {cast.skipped++; return;}
      MeteorVisuals.flight(cast.level, cast.ability.id, meteor, 0); cast.spawned++;
      cast.flying.add(meteor.getUUID());
      trace(cast, "meteor_spawn", Map.of("projectile", meteor.getUUID().toString(),
        "origin", point(origin), "target", point(ground), "size", cast.size,
        "radius", cast.radius, "damage", cast.damage, "sequence", cast.spawned,
        "velocity", point(meteor.getDeltaMovement()))); return;
    }
    cast.skipped++;
  }

  /**
   * Walks the look ray in one-block steps while the area stays loaded, clips it against block
   * colliders, then lets the nearest pickable, non-friendly living entity along the ray override
   * the block hit.
   */
  private static Vec3 aim(ServerPlayer owner, boolean shower, int tier) {
    ServerLevel level = owner.serverLevel(); Vec3 eye = owner.getEyePosition();
    Vec3 look = owner.getLookAngle().normalize(); double range = MeteorBalance.range(shower, tier);
    Vec3 end = eye;
    for (double distance = 1; distance <= range; distance++) {
      Vec3 next = eye.add(look.scale(distance));
      if (!loaded(level, new AABB(next, next).inflate(.01))) break;
      end = next;
    }
    BlockHitResult block = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
      ClipContext.Fluid.NONE, owner));
    Vec3 target = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : end;
    double nearest = eye.distanceToSqr(target); boolean selected = block.getType() == HitResult.Type.BLOCK;
    for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
        new AABB(eye, target).inflate(1), living -> living.isAlive() && !living.isSpectator()
          && living.isPickable() && !SummonAction.friendly(owner, living))) {
      Optional<Vec3> hit = entity.getBoundingBox().inflate(entity.getPickRadius()).clip(eye, target);
      if (hit.isPresent() && eye.distanceToSqr(hit.get()) < nearest) {
        target = hit.get(); nearest = eye.distanceToSqr(target); selected = true;
      }
    }
    // Nothing was hit and the end lies within four blocks horizontally (16 is squared), for
    // example when looking straight up into open sky, so the target moves up to 32 blocks ahead
    // along the facing.
    if (!selected && target.subtract(eye).horizontalDistanceSqr() < 16) {
      double yaw = Math.toRadians(owner.getYRot());
      // In Minecraft yaw, the horizontal forward direction is (-sin yaw, cos yaw).
      target = eye.add(-Math.sin(yaw) * Math.min(range, 32), 0, Math.cos(yaw) * Math.min(range, 32));
    }
    // Entity and block hits are kept as they are; a fallback point is dropped to the ground below
    // it.
    Vec3 ground = selected ? target : ground(level, target.x, target.z);
    float radius = MeteorBalance.radius(shower,
      SpellMastery.level(owner, shower ? "arcana:meteor_shower" : "arcana:giant_meteor"), tier);
    if (ground == null || !loaded(level, new AABB(ground, ground).inflate(radius + 10)))
      throw Refusal.of("arcana.meteor.refusal.no_aim");
    return ground;
  }

  /**
   * Finds the first free position above the top motion-blocking, non-leaf block, using only chunks
   * that are already loaded, because getChunkNow does not load chunks.
   */
  private static Vec3 ground(ServerLevel level, double x, double z) {
    BlockPos pos = BlockPos.containing(x, 0, z);
    if (!level.getWorldBorder().isWithinBounds(pos)) return null;
    LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
    if (chunk == null) return null;
    int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
      pos.getX() & 15, pos.getZ() & 15) + 1;
    // A height at or below the minimum build height means the column has no blocks, so there is no
    // ground.
    return y <= level.getMinBuildHeight() ? null : new Vec3(x, y + 0.05, z);
  }

  /**
   * Picks a horizontal vector perpendicular to the caster's facing, whose sign flips with the
   * parity of the UUID's low bits XOR the current game time.
   */
  private static Vec3 approach(ServerPlayer owner, Vec3 target, boolean shower, int practice, int tier) {
    double yaw = Math.toRadians(owner.getYRot());
    double preferred = ((owner.getUUID().getLeastSignificantBits()
      ^ owner.level().getGameTime()) & 1) == 0 ? 1 : -1;
    Vec3 right = new Vec3(-Math.cos(yaw) * preferred, 0, -Math.sin(yaw) * preferred);
    float size = MeteorBalance.size(shower, practice, tier);
    return MeteorGeometry.approach(target, right, MeteorBalance.approachDistance(tier),
      MeteorBalance.altitude(tier), size, bounds -> loaded(owner.serverLevel(), bounds));
  }

  /**
   * Checks the world border, then checks that every chunk overlapping the box is loaded; flooring
   * before the shift maps negative coordinates correctly, so -0.5 gives chunk -1.
   */
  static boolean loaded(ServerLevel level, AABB bounds) {
    if (!level.getWorldBorder().isWithinBounds(bounds)) return false;
    int minChunkX = (int) Math.floor(bounds.minX) >> 4, maxChunkX = (int) Math.floor(bounds.maxX) >> 4;
    int minChunkZ = (int) Math.floor(bounds.minZ) >> 4, maxChunkZ = (int) Math.floor(bounds.maxZ) >> 4;
    for (int cx = minChunkX; cx <= maxChunkX; cx++) for (int cz = minChunkZ; cz <= maxChunkZ; cz++)
      if (level.getChunkSource().getChunkNow(cx, cz) == null) return false;
    return true;
  }

  private static void stop(Cast cast, String reason) {
    // Removing only when the mapped value is this exact cast makes stop idempotent and leaves any
    // newer cast alone.
    if (!ACTIVE.remove(cast.owner.getUUID(), cast)) return;
    for (UUID id : cast.flying)
      if (cast.level.getEntity(id) instanceof MeteorProjectile meteor) meteor.discard();
    MeteorVisuals.stop(cast.level, cast.ability.id, cast.target);
    trace(cast, "meteor_end", Map.of("reason", reason, "spawned", cast.spawned, "skipped", cast.skipped));
  }

  @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) cancel(player);
  }
  @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
    if (event.getEntity() instanceof ServerPlayer player) cancel(player);
  }
  @SubscribeEvent public static void stopped(ServerStoppedEvent event) { clear(); }

  /**
   * Turns a vector into a list of three coordinates for trace data.
   */
  static List<Double> point(Vec3 at) { return List.of(at.x, at.y, at.z); }

  /**
   * Common fields go in first and detail is added last, so a detail key with the same name
   * overrides them.
   */
  private static void trace(Cast cast, String kind, Map<String, Object> detail) {
    LinkedHashMap<String, Object> data = new LinkedHashMap<>(); data.put("kind", kind);
    data.put("spell", cast.spell()); data.put("caster", cast.owner.getUUID().toString());
    data.put("instance", cast.ability.id.toString()); data.put("tick", cast.level.getGameTime());
    data.put("tier", cast.tier); data.put("level", cast.practice); data.putAll(detail);
    CombatTrace.record(data);
  }
}
