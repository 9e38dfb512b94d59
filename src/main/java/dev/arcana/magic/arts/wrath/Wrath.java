package dev.arcana.magic.arts.wrath;

import com.mojang.authlib.GameProfile;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.party.PartyService;
import dev.arcana.magic.shield.ProtectionShields;
import dev.arcana.magic.shield.ShieldIndex;
import dev.arcana.race.Vampires;
import dev.arcana.text.Refusal;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/** A wave spreading out from the caster's position: it erases the chunks it passes, kills the creatures it
 *  reaches, removes other entities and batters enemy shield domes on its way. */
public final class Wrath {

  public static final String SPELL = "arcana:wrath";
  /** Effect style shared by the beam and the eruption. */
  public static final int STYLE = 441;

  public static final int BEAM = 0;
  public static final int ERUPT = 1;

  public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0.0, Wrath::check, Wrath::release);

  /** Radius of the wave at age zero. */
  public static final double START = 3.0;
  /** Radius reached at the end of the opening burst. */
  public static final double BURST = 24.0;
  /** Ticks of the opening burst. */
  public static final int BURST_TICKS = 20;

  private static int waves;
  private static int creatures;
  private static int things;
  private static int domes;

  /** Reach of the wave: grows with mastery, fixed per evolution tier. */
  public static double reach(int mastery, int tier) {
    if (tier == 2) return 150.0;
    if (tier == 1) return 125.0;
    return 60 + 4 * mastery;
  }

  /** Damage dealt to an enemy shield dome the wave reaches. */
  public static double domeBlow(double reach) {
    return reach * 8.0;
  }

  /** Ticks for the wave to reach its full extent; depends only on the tier. */
  public static int wave(int mastery, int tier) {
    if (tier == 2) return 200;
    if (tier == 1) return 180;
    return 160;
  }

  /** Radius of the wave at {@code age}: a cubic ease-out from START to BURST over the first BURST_TICKS,
   *  then linear growth up to the reach at {@code wave} ticks. */
  public static double radius(double age, int wave, double reach) {
    // Age zero or below, including a negative age, returns the starting radius rather than
    // extrapolating the curve backwards.
    if (age <= 0.0) return START;
    if (age < BURST_TICKS) {
      // Cubic ease-out from START to BURST. At age 10, c = 0.5 and the radius is 3 + 21 × (1 −
      // 0.125) = 21.375. At age 20 the curve meets BURST exactly, so there is no jump where the
      // linear stage begins.
      double c = 1.0 - age / BURST_TICKS;
      return START + (BURST - START) * (1.0 - c * c * c);
    }
    // linear growth, capped at the reach
    return Math.min(reach, BURST + (reach - BURST) * Math.min(1.0, (age - BURST_TICKS) / Math.max(1, wave - BURST_TICKS)));
  }

  static void check(ServerPlayer p, ArtsCast cast) {
    // A caster who is not allowed to build cannot cast. A second cast is also refused while the
    // first wave is still spreading.
    if (!p.mayBuild()) throw Refusal.of("arcana.wrath.refusal.no_build");
    if (ArtsTasks.running(p.getUUID(), SPELL)) throw Refusal.of("arcana.wrath.refusal.spreading");
  }

  static void release(ServerPlayer p, ArtsCast cast) {
    ServerLevel level = p.serverLevel();
    final int mastery = cast.mastery;
    final int tier = cast.tier;
    final int wave = wave(mastery, tier);
    final double reach = reach(mastery, tier);

    Vec3 centre = p.position();
    long now = level.getGameTime();
    var zone = new WrathWorld.Zone(UUID.randomUUID(), p.getUUID(), p.getGameProfile().getName(),
        centre.x, centre.z, reach, now, wave);
    BlockPos footing = WrathWorld.footing(level, p);
    // The block the caster stands on is recorded as spared for this zone.
    if (footing != null) zone.spared.add(footing.asLong());
    var zones = WrathWorld.zones(level);
    zones.zones.add(zone);
    zones.setDirty();
    waves++;

    // Chunks whose centre lies within the outer edge (plus a margin), sorted nearest first.
    double outer = zone.outer;
    // Take outer = 100 as an example: ceil(116 / 16) = 8 chunks on each side of the centre chunk.
    int span = (int) Math.ceil((outer + 16) / 16.0);
    // The shift by 4 floors toward negative infinity, so negative coordinates still map to the
    // correct chunk.
    int cx = Mth.floor(centre.x) >> 4, cz = Mth.floor(centre.z) >> 4;
    var chunks = new ArrayList<long[]>(); // {chunkKey, distance bits}
    for (int x = cx - span; x <= cx + span; x++)
      for (int z = cz - span; z <= cz + span; z++) {
        double dx = (x << 4) + 8 - centre.x, dz = (z << 4) + 8 - centre.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        // A chunk centre lies up to about 11.3 blocks (8√2) from the chunk's corners. The +12
        // margin therefore keeps chunks that only touch the outer edge with a corner.
        if (d <= outer + 12) chunks.add(new long[]{ChunkPos.asLong(x, z), Double.doubleToLongBits(d)});
      }
    // The chunks are sorted by ascending distance. The tick loop depends on this order to stop at
    // the first chunk still beyond the wave.
    chunks.sort(Comparator.comparingDouble(c -> Double.longBitsToDouble(c[1])));
    // This is a one-element array so the tick lambda can advance the index. Captured locals must
    // be effectively final.
    final int[] next = {0}; // index of the next chunk to queue

    // the beam, lasting the wave plus its fade
    var beam = ArtsVisuals.make(level, STYLE).part(BEAM).owner(p)
        .power(mastery, tier).at(centre).vector(new Vec3(wave, 0, 0)).radius(reach)
        .duration(wave + 120).seed(cast.seed()).live();
    // the opening eruption
    ArtsVisuals.make(level, STYLE).part(ERUPT).owner(p).target(p)
        .power(mastery, tier).at(centre).radius(reach).duration(50).seed(cast.seed()).send();
    Vec3 eye = p.getEyePosition();
    sound(level, eye, SoundEvents.WARDEN_SONIC_BOOM, 10, 0.5f);
    sound(level, eye, SoundEvents.END_PORTAL_SPAWN, 10, 0.6f);
    sound(level, eye, SoundEvents.WITHER_SPAWN, 8, 0.5f);
    sound(level, eye, SoundEvents.GENERIC_EXPLODE.value(), 8, 0.4f);

    var battered = new LongOpenHashSet(); // shield cores already battered this cast
    var swept = new IntOpenHashSet();     // entities already swept this cast
    var allowed = new Long2BooleanOpenHashMap(); // per-chunk permission cache

    // The task runs for a few ticks beyond the wave. This leaves room for the tick where t reaches
    // wave, which performs the final pass and returns false.
    var task = ArtsTasks.start(p, SPELL, wave + 6, (s, caster, t) -> {
      double r = radius(t, wave, reach);
      boolean last = t >= wave;

      // shields near the wave, each hit once
      batter(level, zone, last ? outer : r + BURST, battered);

      // Queue the loaded chunks the wave has passed; unloaded ones are skipped.
      double to = last ? outer + 12 : r;
      // The radius only grows, so the cursor only moves forward. Each chunk is considered once,
      // whether or not it was loaded at that moment.
      while (next[0] < chunks.size() && Double.longBitsToDouble(chunks.get(next[0])[1]) <= to) {
        long c = chunks.get(next[0]++)[0];
        if (level.getChunkSource().getChunkNow(ChunkPos.getX(c), ChunkPos.getZ(c)) != null)
          WrathWorld.queue(level, zone, c);
      }

      // sweep entities every other tick, and on the last one
      if (t % 2 == 0 || last) sweep(level, zone, actor(level, zone), r, swept, allowed);
      // Every 24 ticks, starting at age 12: ages 12, 36, 60, and so on.
      if (t % 24 == 12) rumble(level, zone, r);

      // Both this final pass and the early-stop callback check zone.finished. Closing the zone and
      // fading the beam therefore happen only once.
      if (last && !zone.finished) {
        zone.finished = true;
        zones.setDirty();
        ArtsVisuals.finish(beam.id(), 70); // fade the beam out
        sound(level, centre, SoundEvents.BEACON_DEACTIVATE, 10, 0.5f);
        sound(level, centre, SoundEvents.WARDEN_SONIC_BOOM, 6, 0.35f);
      }
      // Returning false after the last tick ends the task.
      return !last;
    }, (s, caster, reason) -> {
      // stopped early: close the zone and fade the beam
      if (!zone.finished) {
        zone.finished = true;
        zones.setDirty();
        ArtsVisuals.finish(beam.id(), 70);
      }
    });
    task.detached = true;
  }

  /**
   * Hits each shield within {@code reach} of the wave once; shields owned by the caster or an ally are left
   * alone, unowned ones are hit.
   */
  private static void batter(ServerLevel level, WrathWorld.Zone zone, double reach, LongOpenHashSet rolled) {
    for (var b : ShieldIndex.of(level).all()) {
      // Every shield in range is recorded before the ownership test. Shields owned by the caster
      // or allies are skipped on later ticks without being tested again.
      if (rolled.contains(b.core())) continue;
      double dx = b.x() - zone.x, dz = b.z() - zone.z;
      double near = Math.sqrt(dx * dx + dz * dz) - b.radius(); // distance to the shield's edge
      if (near > reach || near > zone.outer) continue;
      rolled.add(b.core());
      if (b.owner() != null && (b.owner().equals(zone.caster)
          || PartyService.areAllied(level.getServer(), b.owner(), zone.caster))) continue;
      ProtectionShields.absorb(level, b, domeBlow(zone.radius), new Vec3(zone.x, b.y(), zone.z));
      domes++;
    }
  }

  /** The caster if online in this level, otherwise a fake player with the caster's profile. */
  private static ServerPlayer actor(ServerLevel level, WrathWorld.Zone zone) {
    ServerPlayer online = level.getServer().getPlayerList().getPlayer(zone.caster);
    // An online caster who is in a different level is replaced by the fake player, so damage and
    // permission checks happen in this level.
    return online != null && online.level() == level ? online
        : FakePlayerFactory.get(level, new GameProfile(zone.caster, zone.name));
  }

  /** Kills living entities and removes other entities within {@code r} of the centre, each once per cast. */
  private static void sweep(ServerLevel level, WrathWorld.Zone zone, ServerPlayer actor, double r,
                            IntOpenHashSet swept, Long2BooleanOpenHashMap allowed) {
    double r2 = r * r;
    // Collect first, act afterwards: hurting or discarding changes the entity list.
    var found = new ArrayList<Entity>();
    for (var e : level.getAllEntities())
      if (!e.isRemoved() && !swept.contains(e.getId())) {
        double dx = e.getX() - zone.x, dz = e.getZ() - zone.z;
        if (dx * dx + dz * dz <= r2) found.add(e);
      }

    for (var e : found) {
      // Each entity is marked as swept before the checks run. A spared or sheltered creature is
      // therefore not reconsidered on later ticks.
      swept.add(e.getId());

      if (e instanceof LivingEntity le) {
        if (le.isAlive() && !WrathWorld.spares(actor, le)
            && (!(e instanceof Player player) || ArtsTargets.enemy(actor, player))
            && !ProtectionShields.shelters(le, null, actor)) {
          // The invulnerability window is cleared so the hit is not ignored when the target was
          // damaged recently.
          le.invulnerableTime = 0;
          // The damage amount of 1e6 is meant to kill outright. The counter rises only when hurt
          // reports that damage was applied.
          if ((Boolean) Vampires.during(SPELL, () -> le.hurt(ArtsDamage.of(actor, ArtsDamage.VOID), 1e6f))) creatures++;
        }
      } else if (!(e instanceof EnderDragonPart) && e.getType() != EntityType.MARKER
          && ProtectionShields.permits(level, e.blockPosition(), zone.caster)) {
        long chunk = ChunkPos.asLong(e.getBlockX() >> 4, e.getBlockZ() >> 4);
        // The permission result is cached per chunk for this cast. WrathWorld.allowed runs at most
        // once per chunk, even when a chunk holds many entities.
        if (!allowed.containsKey(chunk)) allowed.put(chunk, WrathWorld.allowed(level, actor, e.getBlockX(), e.getBlockZ()));
        if (!allowed.get(chunk)) continue;
        e.discard(); // no drops
        things++;
      }
    }
  }

  /** Plays a warning drone to every player within 120 blocks of the wave, placed on the wave in their direction. */
  private static void rumble(ServerLevel level, WrathWorld.Zone zone, double r) {
    for (ServerPlayer pl : level.players()) {
      double dx = pl.getX() - zone.x, dz = pl.getZ() - zone.z;
      double d = Math.sqrt(dx * dx + dz * dz);
      // The drone is heard by players within 120 blocks of the ring, whether they are inside it or
      // outside it.
      if (Math.abs(d - r) > 120) continue;
      // A player at the centre gets k = 0, which avoids dividing by zero. For everyone else, k
      // places the sound on the ring along the line from the centre to the player.
      double k = d < 0.001 ? 0 : r / d;
      double x = zone.x + dx * k, z = zone.z + dz * k;
      level.playSound(null, x, pl.getY(), z, SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 5, 0.45f);
      level.playSound(null, x, pl.getY(), z, SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS, 3, 0.5f);
    }
  }

  private static void sound(ServerLevel level, Vec3 at, SoundEvent s, float vol, float pitch) {
    level.playSound(null, at.x, at.y, at.z, s, SoundSource.PLAYERS, vol, pitch);
  }

  /** Debug counters. */
  public static Map<String, Object> debug(ServerPlayer p) {
    var out = new LinkedHashMap<String, Object>();
    out.put("waves", waves);
    out.put("running", ArtsTasks.running(p.getUUID(), SPELL));
    out.put("zones", WrathWorld.zones(p.serverLevel()).zones.size());
    out.put("chunks", WrathWorld.erasedChunks);
    out.put("protectedChunks", WrathWorld.protectedChunks);
    out.put("lazyChunks", WrathWorld.lazyChunks);
    out.put("pending", WrathWorld.pending());
    out.put("blocksKept", WrathWorld.blocksKept);
    out.put("creatures", creatures);
    out.put("things", things);
    out.put("domes", domes);
    // The value is rounded to two decimal places for display.
    out.put("lastMs", Math.round(WrathWorld.lastMs * 100) / 100.0);
    out.put("maxMs", Math.round(WrathWorld.maxMs * 100) / 100.0);
    return out;
  }

  private Wrath() {}
}
