package dev.arcana.magic.arts.intermediate;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;
import dev.arcana.text.Refusal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/**
 * The pen a recast slams down around held brands: placement, drags into it, holding bodies inside,
 * releasing them, and its state for reporting.
 */
final class ChallengersBrandPen {

  /** One pen, as the brands see it. */
  static final class Pen {
    final Vec3 center;
    final java.util.UUID visual;
    final long born, impact, until;
    boolean struck, down;
    int dragged, penned, released, touches;

    Pen(Vec3 center, java.util.UUID visual, long born) {
      this.center = center;
      this.visual = visual;
      this.born = born;
      // Impact lands five ticks after the slam and the pen stands 120 ticks past impact, 125 after
      // birth.
      this.impact = born + 5L;
      this.until = impact + 120L;
    }
  }

  /** Distance from the centre a pen drag stops at. */
  static final double INNER = 4.5;

  /** Most footprints painted on the pen. */
  static final int RACERS = 20;

  /** Distance from the centre past which a held brand is released. */
  static final double LOST = 8.0;

  static final String NO_MAGIC = "arcana.challengers_brand.slam_unpaid";

  private ChallengersBrandPen() {}

  /* ============================== THE SLAM ============================== */

  /**
   * The recast: with a tier 2+ challenge holding a non-boss brand and no pen yet, spends mana and
   * slams a pen down at the caster's feet. Returns false when there is nothing to slam.
   */
  static boolean recast(ServerPlayer p) {
    ChallengersBrand.Challenge c = ChallengersBrand.of(p);
    // Only one pen at a time, and only in the level the challenge lives in.
    if (c == null || c.task == null || c.tier < 2 || c.level != p.serverLevel() || c.pen != null) {
      return false;
    }
    long now = c.level.getGameTime();
    boolean holding = false;
    for (ChallengersBrand.Brand b : c.brands) {
      if (b.holds(now) && !b.boss) {
        holding = true;
        break;
      }
    }
    if (!holding) {
      return false;
    }
    if (!ManaPool.spend(p, 12.0)) {
      // A failed spend aborts the recast by throwing, after the brand checks passed, so nothing
      // was slammed.
      throw Refusal.of(ChallengersBrandPen.NO_MAGIC, ArcanaText.num(12L));
    }
    MagicServer.INSTANCE.sync(p, false);
    slam(c, p, now);
    return true;
  }

  /** Places the pen on the ground under the caster, painted with the footprints as they stand now. */
  private static void slam(ChallengersBrand.Challenge c, ServerPlayer p, long now) {
    Vec3 at = ground(c.level, p.position());
    List<Vec3> racers = footprints(c, at);
    java.util.UUID visual = ArtsVisuals.make(c.level, 609)
        .part(5).owner(p).power(c.mastery, c.tier).at(at).vector(p.getLookAngle())
        .radius(6.0).duration(135)
        .seed(c.seed ^ 0x2545f491).points(racers).live().id();
    c.pen = new Pen(at, visual, now);
    ArtsTargets.sound(c.level, at, SoundEvents.BLAZE_SHOOT, 1.2f, 0.45f);
    ArtsTargets.sound(c.level, at, SoundEvents.FIRECHARGE_USE, 1.0f, 0.5f);
  }

  /**
   * The top of the first solid block at or under the point, searching nine blocks down; the point
   * itself if none is found.
   */
  static Vec3 ground(net.minecraft.server.level.ServerLevel level, Vec3 at) {
    net.minecraft.core.BlockPos.MutableBlockPos pos =
        net.minecraft.core.BlockPos.containing(at).mutable();
    for (int i = 0; i < 9; i++) {
      net.minecraft.world.phys.shapes.VoxelShape shape =
          level.getBlockState(pos).getCollisionShape(level, pos);
      if (!shape.isEmpty()) {
        // The pen sits on the top of the block's collision shape, so slabs and similar partial
        // blocks give their real height.
        return new Vec3(at.x, pos.getY() + shape.max(net.minecraft.core.Direction.Axis.Y), at.z);
      }
      pos.move(0, -1, 0);
    }
    return at;
  }

  /**
   * The pen's painted points: each live non-boss brand's trail from the last 90 ticks within 22 blocks
   * of the centre, newest first, interleaved across brands up to {@link #RACERS}.
   */
  static List<Vec3> footprints(ChallengersBrand.Challenge c, Vec3 center) {
    long now = c.level.getGameTime();
    ArrayList<List<Vec3>> lists = new ArrayList<>();
    for (ChallengersBrand.Brand b : c.brands) {
      if (b.ended || b.boss) {
        continue;
      }
      ArrayList<Vec3> l = new ArrayList<>(b.trail.size());
      java.util.Iterator<ChallengersBrand.Print> it = b.trail.descendingIterator();
      while (it.hasNext()) {
        ChallengersBrand.Print print = it.next();
        // The trail is walked newest first, so the first print older than 90 ticks ends the walk
        // for that brand.
        if (now - print.born() > 90L) {
          break;
        }
        if (print.at().distanceToSqr(center) <= 22.0 * 22.0) {
          l.add(print.at());
        }
      }
      if (!l.isEmpty()) {
        lists.add(l);
      }
    }
    ArrayList<Vec3> out = new ArrayList<>();
    // Points are taken round-robin by age rank: with brands of 3 and 1 prints, the order is A0,
    // B0, A1, A2, capped at RACERS.
    for (int k = 0; out.size() < RACERS; k++) {
      boolean any = false;
      for (List<Vec3> l : lists) {
        if (k < l.size()) {
          any = true;
          out.add(l.get(k));
          if (out.size() >= RACERS) {
            break;
          }
        }
      }
      if (!any) {
        break;
      }
    }
    return out;
  }

  /* ============================== IN FORCE ============================== */

  static void tick(ChallengersBrand.Challenge c, ServerPlayer caster, long now) {
    Pen pen = c.pen;
    if (!pen.struck) {
      // Before impact the pen only waits; no holding, sounds or time-out run during the windup.
      if (now >= pen.impact) {
        strike(c, caster, now);
      }
      return;
    }
    // A struck pen comes down at until; down(c, false) marks it so later ticks do nothing.
    if (now >= pen.until) {
      down(c, false);
      return;
    }
    // Ambient fire sounds while the pen stands.
    long t = now - pen.impact;
    net.minecraft.server.level.ServerLevel level = c.level;
    if (t % 16L == 0L) {
      ArtsTargets.sound(level, pen.center.add(0, 2.0, 0), SoundEvents.FIRE_AMBIENT, 2.5f, 0.6f);
    }
    if (t % 40L == 12L) {
      ArtsTargets.sound(level, pen.center.add(0, 3.0, 0), SoundEvents.BLAZE_BURN, 1.2f, 0.5f);
    }
  }

  /** The slam lands: every held non-boss brand in reach is penned, dragged in first if far out. */
  private static void strike(ChallengersBrand.Challenge c, ServerPlayer caster, long now) {
    Pen pen = c.pen;
    pen.struck = true;
    Vec3 center = pen.center;
    for (ChallengersBrand.Brand b : c.brands) {
      if (b.ended || b.boss || !b.holds(now)) {
        continue;
      }
      LivingEntity e = b.e;
      if (!ArtsTargets.enemy(caster, e)) {
        // No longer an enemy: the brand ends.
        ChallengersBrand.endBrand(b, caster);
        continue;
      }
      // Only bodies within reach and with a clear line to the centre are penned.
      double dx = e.getX() - center.x;
      double dz = e.getZ() - center.z;
      double d = Math.sqrt(dx * dx + dz * dz);
      if (d > 16.0
          || Math.abs(e.getY() - center.y) > 8.0
          || !ChallengersBrandDrag.open(c.level, e, center)) {
        continue;
      }
      // A body exactly on the centre is given an arbitrary outward direction so the division by d
      // is avoided.
      Vec3 out = d < 1e-3 ? new Vec3(1, 0, 0) : new Vec3(dx / d, 0, dz / d);
      int dragTicks = 0;
      if (d > 5.0) {
        boolean fly = ChallengersBrandDrag.flier(e);
        // A flier keeps its height but is capped one block plus its height under the roof at
        // centre+8, so it lands inside.
        double y = fly ? Math.min(e.getY(), center.y + 8.0 - e.getBbHeight() - 1.0)
            : center.y;
        Vec3 goal = new Vec3(center.x + out.x * INNER, y, center.z + out.z * INNER);
        // Pen drags run at twice yank pace, stop INNER from the centre, and are cut off after 30
        // ticks.
        b.drag = new ChallengersBrandDrag.Drag(goal, d - INNER, ChallengersBrandDrag.YANK_SPEED * 2, fly, b.player, true, 30);
        // dragTicks estimates arrival: 11.5 blocks out, 7 to cover at 1.5 per tick, gives 5 ticks.
        dragTicks = (int) Math.ceil((d - INNER) / (ChallengersBrandDrag.YANK_SPEED * 2));
        c.drags++;
        pen.dragged++;
        dragged(c, caster, b, goal, out, fly, dragTicks, pen.dragged);
      }
      // The first wall burn waits until the drag should have arrived.
      b.touchReady = now + dragTicks;
      b.penInside = false;
      // Players are given a short grace to arrive, and are held for at most 20 ticks past the drag.
      b.penGrace = now + dragTicks + 6L;
      b.penUntil = b.player ? Math.min(pen.until, now + dragTicks + 20L) : pen.until;
      // Bodies already close are settled at once; dragged non-players are settled or released by
      // arrived() when the drag ends.
      if (dragTicks == 0 && inside(pen, e)) {
        settle(c, b);
      }
      pen.penned++;
    }
    ServerLevel level = c.level;
    ArtsTargets.sound(level, center, SoundEvents.GENERIC_EXPLODE.value(), 1.8f, 0.6f);
    ArtsTargets.sound(level, center, SoundEvents.ANVIL_LAND, 1.0f, 0.5f);
    ArtsTargets.sound(level, center, SoundEvents.FIRECHARGE_USE, 2.0f, 0.55f);
    ArtsTargets.sound(level, center.add(0, 3.0, 0), SoundEvents.BLAZE_SHOOT, 2.0f, 0.45f);
  }

  /** The drag visual for a body pulled into the pen; the first four drags also get sounds. */
  private static void dragged(ChallengersBrand.Challenge c, ServerPlayer caster, ChallengersBrand.Brand b, Vec3 goal, Vec3 out,
      boolean fly, int dragTicks, int nth) {
    LivingEntity e = b.e;
    Vec3 from = e.position();
    Vec3 center = c.pen.center;
    Vec3 contact = new Vec3(center.x + out.x * 6.0, center.y, center.z + out.z * 6.0);
    Vec3 dir = goal.subtract(from);
    ArtsVisuals.make(c.level, 609)
        .part(8).owner(caster).target(e).power(c.mastery, c.tier).at(from)
        .vector(ChallengersBrand.pullVector(fly ? dir : new Vec3(dir.x, 0, dir.z).normalize(), fly))
        .radius(Math.max(0.6, e.getBbWidth())).duration(dragTicks + 28)
        .seed(c.seed ^ e.getId() * 0x27d4eb2f).points(List.of(from, goal, contact)).send();
    if (nth <= 4) {
      ArtsTargets.sound(c.level, ChallengersBrand.chest(e), SoundEvents.CHAIN_BREAK, 0.9f, 0.55f + 0.08f * nth);
      ArtsTargets.sound(c.level, ChallengersBrand.chest(e), SoundEvents.FIRECHARGE_USE, 0.8f, 0.8f + 0.06f * nth);
    }
  }

  /** Inside the wall, between roof and floor. */
  static boolean inside(Pen pen, LivingEntity e) {
    Vec3 center = pen.center;
    if (e.getY() > center.y + 8.0
        || e.getY() + e.getBbHeight() < center.y - 3.0) {
      return false;
    }
    double dx = e.getX() - center.x;
    double dz = e.getZ() - center.z;
    // The wall distance for this body's width, with a little slack.
    double wall = 6.0 - e.getBbWidth() / 2f - 0.15;
    return dx * dx + dz * dz <= (wall + 0.25) * (wall + 0.25);
  }

  /** Marks the brand as inside and extends it to its pen time. */
  private static void settle(ChallengersBrand.Challenge c, ChallengersBrand.Brand b) {
    b.penInside = true;
    extend(c, b, b.penUntil);
  }

  /** Lets the brand out of the pen and counts the release. */
  private static void release(ChallengersBrand.Brand b, long now) {
    b.penUntil = now;
    b.penInside = false;
    if (b.c.pen != null) {
      b.c.pen.released++;
    }
  }

  /** When a non-player's drag ends: settled if inside, released otherwise. */
  static void arrived(ChallengersBrand.Challenge c, ChallengersBrand.Brand b, long now) {
    Pen pen = c.pen;
    if (pen == null || pen.down || !pen.struck || b.player || b.penInside) {
      return;
    }
    if (inside(pen, b.e)) {
      settle(c, b);
    } else {
      release(b, now);
    }
  }

  /** Extends the brand, and its visual, to {@code until}; never shortens it. */
  private static void extend(ChallengersBrand.Challenge c, ChallengersBrand.Brand b, long until) {
    // Only lengthens, so an earlier pen time never cuts short a longer brand.
    if (until <= b.until) {
      return;
    }
    b.until = until;
    ArtsVisuals.Effect current = ArtsVisuals.current(b.visual);
    if (current != null) {
      ArtsVisuals.update(current.with(1, current.origin(), current.vector(), current.born(),
          (int) Math.min(72000L, until - current.born() + 20), current.points()), c.level);
    }
  }

  /**
   * Keeps a penned brand in: releases it if it is out of the pen or past {@link #LOST}, burns and
   * knocks it back in when it reaches the wall, and pushes it back inside.
   */
  static void hold(ChallengersBrand.Challenge c, ChallengersBrand.Brand b, ServerPlayer caster, long now) {
    Pen pen = c.pen;
    if (pen == null || !pen.struck || pen.down) {
      return;
    }
    LivingEntity e = b.e;
    Vec3 center = pen.center;
    if (!b.penInside) {
      if (!inside(pen, e)) {
        // Players keep their grace period before being released.
        if (!b.player || now > b.penGrace) {
          release(b, now);
        }
        return;
      }
      settle(c, b);
    }
    // Above the roof or below the floor no wall is applied; the brand is kept but left alone this
    // tick.
    if (e.getY() > center.y + 8.0
        || e.getY() + e.getBbHeight() < center.y - 3.0) {
      return;
    }
    double dx = e.getX() - center.x;
    double dz = e.getZ() - center.z;
    double d = Math.sqrt(dx * dx + dz * dz);
    if (d > LOST) {
      release(b, now);
      return;
    }
    // The wall distance for this body's width.
    double wall = 6.0 - e.getBbWidth() / 2f - 0.15;
    // Bodies more than 0.35 inside the wall are left alone; only those near or past it are burned
    // and pushed.
    if (d < wall - 0.35) {
      return;
    }
    Vec3 in = d < 1e-3 ? new Vec3(-1, 0, 0) : new Vec3(-dx / d, 0, -dz / d);
    // Wall burns are at most one per 20 ticks per brand; the push-back below runs every tick
    // regardless.
    if (now >= b.touchReady) {
      b.touchReady = now + 20L;
      Vec3 contact = new Vec3(center.x - in.x * 6.0, e.getY(), center.z - in.z * 6.0);
      if (!e.fireImmune()) {
        ArtsTargets.hit(caster, "arcana:challengers_brand", e, contact, 3.0f, ArtsDamage.FLAME);
      }
      if (e.isAlive()) {
        e.setDeltaMovement(in.x * 0.8, 0.42, in.z * 0.8);
        e.hurtMarked = true;
      }
      c.touches++;
      pen.touches++;
      ArtsVisuals.make(c.level, 609)
          .part(7).owner(caster).target(e).power(c.mastery, c.tier).at(contact)
          .vector(in).radius(Math.max(0.6, e.getBbWidth())).duration(18)
          .seed(c.seed ^ (int) (now * 131L) ^ e.getId()).send();
      ArtsTargets.sound(c.level, contact, SoundEvents.FIRECHARGE_USE, 1.0f, 1.15f);
      ArtsTargets.sound(c.level, contact, SoundEvents.PLAYER_HURT_ON_FIRE, 0.8f, 0.8f);
    }
    if (!b.player && d > wall) {
      // Non-players are moved straight back to the wall distance; players only get a velocity, and
      // only once past 6.0.
      e.move(MoverType.SELF, new Vec3(in.x * (d - wall), 0, in.z * (d - wall)));
    } else if (b.player && d > 6.0) {
      e.setDeltaMovement(in.x * 0.5, 0.2, in.z * 0.5);
      e.hurtMarked = true;
    }
  }

  /* ============================== SETTLING ============================== */

  /**
   * The pen comes down: every brand's pen time ends now, pen drags are dropped, and a struck pen
   * leaves its after-effect and a hiss.
   */
  static void down(ChallengersBrand.Challenge c, boolean ending) {
    Pen pen = c.pen;
    if (pen == null || pen.down) {
      return;
    }
    pen.down = true;
    long now = c.level.getGameTime();
    for (ChallengersBrand.Brand b : c.brands) {
      // Every brand's pen time is cut to now, including ones not penned, but never lengthened.
      if (b.penUntil > now) {
        b.penUntil = now;
      }
      // Only pen drags are dropped; a yank in progress keeps running.
      if (b.drag != null && b.drag.pen) {
        b.drag = null;
      }
    }
    // A pen that comes down in its windup leaves no after-effect and fades faster.
    if (!pen.struck) {
      ArtsVisuals.finish(pen.visual, 10);
      return;
    }
    ArtsVisuals.finish(pen.visual, 30);
    ArtsVisuals.make(c.level, 609)
        .part(6).owner(c.owner).power(c.mastery, c.tier).at(pen.center).radius(6.0)
        .duration(420).seed(c.seed ^ 0x68e31da4).send();
    ArtsTargets.sound(c.level, pen.center.add(0, 1.0, 0), SoundEvents.FIRE_EXTINGUISH, ending ? 0.8f : 1.4f, 0.6f);
  }

  /** The pen's state as a map: centre, phase, ticks left and its counters. */
  static Map<String, Object> state(Pen pen, long now) {
    LinkedHashMap<String, Object> out = new LinkedHashMap<>();
    out.put("center", List.of(pen.center.x, pen.center.y, pen.center.z));
    out.put("phase", pen.down ? "down" : !pen.struck ? "windup" : "standing");
    out.put("left", Math.max(0, pen.until - now));
    out.put("dragged", pen.dragged);
    out.put("penned", pen.penned);
    out.put("released", pen.released);
    out.put("touches", pen.touches);
    return out;
  }
}
