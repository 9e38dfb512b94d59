package dev.arcana.magic.arts.intermediate;

import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Forced movement for a brand's target: the {@link Drag} a brand steers its body with, the yank, and
 * the stepping and line checks that pen drags reuse.
 */
final class ChallengersBrandDrag {

  /** One drag as a brand sees it: a goal, the blocks of it left, the pace, and the trip's shape. */
  static final class Drag {
    final Vec3 goal;
    final double speed;
    final boolean flier;
    final boolean player;
    final boolean pen;
    final int maxTicks;
    double left;
    int ticks;

    Drag(Vec3 goal, double left, double speed, boolean flier, boolean player, boolean pen,
        int maxTicks) {
      this.goal = goal;
      this.left = left;
      this.speed = speed;
      this.flier = flier;
      this.player = player;
      this.pen = pen;
      this.maxTicks = maxTicks;
    }
  }

  /** Blocks per tick a yank drag moves its body. */
  static final double YANK_SPEED = 0.75;

  /** Distance from the caster a yank stops short of. */
  static final double YANK_CLEAR = 1.4;

  /** How long the yank visual lasts. */
  static final int YANK_TICKS = 26;

  private ChallengersBrandDrag() {}

  /**
   * Whether the body is dragged in three dimensions rather than along the ground: anything off the
   * ground that flies, floats or paths through the air.
   */
  static boolean flier(LivingEntity e) {
    if (e.onGround()) {
      return false;
    }
    if (e instanceof Player p) {
      return p.getAbilities().flying || p.isFallFlying();
    }
    return e.isNoGravity() || e instanceof FlyingMob || e instanceof FlyingAnimal
        || e instanceof Blaze || e instanceof Vex
        || e instanceof Mob mob && mob.getNavigation() instanceof FlyingPathNavigation;
  }

  /* ============================== YANK ============================== */

  /**
   * THE YANK: burns the branded body (unless fire-immune) and starts a short drag toward the caster,
   * up to three blocks. A yank then waits out a cooldown: three seconds for players, one otherwise.
   */
  static void yank(ChallengersBrand.Brand b, ServerPlayer caster, long now) {
    ChallengersBrand.Challenge c = b.c;
    LivingEntity e = b.e;
    if (b.boss || b.drag != null || now < b.yankReady) {
      return;
    }
    if (!ArtsTargets.enemy(caster, e)) {
      ChallengersBrand.endBrand(b, caster);
      return;
    }
    // Cooldown is counted in ticks at 20 per second: 60 ticks for a player brand, 20 otherwise.
    b.yankReady = now + 20L * (b.player ? 3 : 1);
    boolean fly = flier(e);
    Vec3 from = e.position();
    Vec3 goal = fly
        ? caster.position().add(0, Math.max(0, caster.getBbHeight() - e.getBbHeight()) * 0.5, 0)
        : caster.position();
    Vec3 to = fly ? goal.subtract(from) : new Vec3(goal.x - from.x, 0, goal.z - from.z);
    double dist = to.length();
    // The pull stops YANK_CLEAR short of the caster and never exceeds three blocks: 5.0 away gives
    // 3.0, 2.0 away gives 0.6, under 1.4 gives 0.
    double pull = Math.min(3.0, Math.max(0, dist - YANK_CLEAR));
    if (!e.fireImmune()) {
      // The burn lands before the drag is made, so a body killed by it is not given a drag through
      // the isAlive check.
      ArtsTargets.hit(caster, "arcana:challengers_brand", e, ChallengersBrand.chest(e), 4f, ArtsDamage.FLAME);
    }
    c.yanks++;
    // A body on top of the caster gets a zero direction instead of a division by a near-zero
    // length.
    Vec3 dir = dist < 1e-4 ? Vec3.ZERO : to.scale(1.0 / dist);
    // Pulls of 0.1 or less start no drag, but the visual and sounds still play.
    if (pull > 0.1 && e.isAlive()) {
      b.drag = new Drag(goal, pull, YANK_SPEED, fly, b.player, false, 8);
    }
    Vec3 end = from.add(dir.scale(pull));
    ArtsVisuals.make(c.level, 609)
        .part(4).owner(caster).target(e).power(c.mastery, c.tier).at(from)
        .vector(ChallengersBrand.pullVector(dir, fly))
        .radius(Math.max(0.6, e.getBbWidth())).duration(YANK_TICKS)
        .seed(c.seed ^ (int) (now * 31L) ^ e.getId()).points(List.of(from, end, ChallengersBrand.chest(caster))).send();
    ArtsTargets.sound(c.level, ChallengersBrand.chest(e), SoundEvents.CHAIN_BREAK, 1.1f, 0.6f);
    ArtsTargets.sound(c.level, ChallengersBrand.chest(e), SoundEvents.FIRECHARGE_USE, 1.0f, 0.9f);
    ArtsTargets.sound(c.level, ChallengersBrand.chest(e), SoundEvents.BLAZE_SHOOT, 0.7f, 1.4f);
  }

  /* ============================== THE CONTROL ============================== */

  /**
   * One tick of a drag. Players are given a velocity; other bodies are moved through the collision
   * solver. Returns true while the drag continues.
   */
  static boolean step(Drag d, LivingEntity e) {
    // The tick counter is raised before the test, so a drag runs at most maxTicks steps; 0.05
    // blocks of budget left counts as done.
    if (++d.ticks > d.maxTicks || d.left <= 0.05 || !e.isAlive()) {
      return false;
    }
    Vec3 pos = e.position();
    Vec3 to = d.flier ? d.goal.subtract(pos) : new Vec3(d.goal.x - pos.x, 0, d.goal.z - pos.z);
    double len = to.length();
    // Within 0.2 blocks of the goal the drag stops even with budget left, so the body never
    // jitters around the goal.
    if (len < 0.2) {
      return false;
    }
    // The step is the smallest of pace, budget left and distance to goal: at pace 0.75 with 0.5
    // left and 2.0 to go, the body moves 0.5.
    double length = Math.min(d.speed, Math.min(d.left, len));
    Vec3 delta = to.scale(length / len);
    d.left -= length;
    if (d.player) {
      // The client moves players, so they get a velocity: a small hop on the first tick unless
      // flying, then a slight downward pull.
      e.setDeltaMovement(delta.x, d.flier ? delta.y : (d.ticks == 1 ? 0.22 : -0.08), delta.z);
      e.hurtMarked = true;
      // A player's drag ends on budget alone, since the client does the moving and the server
      // cannot tell how far it got.
      return d.left > 0.05;
    }
    boolean moved = slide(e, delta, d.flier);
    if (e instanceof net.minecraft.world.entity.Mob mob) {
      // Stop the mob's own pathing so it does not fight the drag.
      mob.getNavigation().stop();
    }
    // Drop horizontal velocity and any upward motion.
    Vec3 v = e.getDeltaMovement();
    e.setDeltaMovement(0, Math.min(0, v.y), 0);
    // A body that covered less than 60% of its step ends the drag, so a wall does not keep it
    // pinned until maxTicks.
    return moved && d.left > 0.05;
  }

  /**
   * Moves the body one step with {@code Entity#move()}. A walker that is blocked tries once more one
   * step up, then is pressed back down if left airborne; fall distance is reset. Returns whether the
   * body covered at least 60% of the step.
   */
  static boolean slide(LivingEntity e, Vec3 delta, boolean flier) {
    net.minecraft.world.level.Level level = e.level();
    Vec3 before = e.position();
    // Bodies without physics are only moved when the whole box fits at the destination; move()
    // would not collide them.
    if (e.noPhysics) {
      if (!level.noCollision(e, e.getBoundingBox().move(delta))) {
        return false;
      }
      e.setPos(before.add(delta));
      return true;
    }
    e.move(net.minecraft.world.entity.MoverType.SELF, delta);
    double wanted = flier ? delta.length() : delta.horizontalDistance();
    Vec3 moved = e.position().subtract(before);
    double got = flier ? moved.length() : moved.horizontalDistance();
    if (!flier && got < wanted * 0.6) {
      // Only the share of the step not yet covered is retried: with 0.75 wanted and 0.3 got, rest
      // is 60% of the horizontal step.
      Vec3 rest = new Vec3(delta.x, 0, delta.z).scale(1 - got / Math.max(1e-6, wanted));
      net.minecraft.world.phys.AABB box = e.getBoundingBox();
      // Both the raised box and the raised box moved by the rest must be free, or the body would
      // be lifted into a block.
      if (level.noCollision(e, box.move(0, 1.05, 0)) && level.noCollision(e, box.move(0, 1.05, 0).move(rest))) {
        e.setPos(e.getX(), e.getY() + 1.05, e.getZ());
        e.move(net.minecraft.world.entity.MoverType.SELF, rest);
        got = e.position().subtract(before).horizontalDistance();
      }
    }
    if (!flier && !e.onGround()) {
      // Press a walker left in the air back down.
      e.move(net.minecraft.world.entity.MoverType.SELF, new Vec3(0, -1.1, 0));
    }
    // Without this, a body pressed down or lifted by the drag would take fall damage on landing.
    e.resetFallDistance();
    return got >= wanted * 0.6;
  }

  /**
   * Whether the body has a clear line of blocks to the centre, checked first from mid-body height and
   * then from eye height.
   */
  static boolean open(net.minecraft.server.level.ServerLevel level, LivingEntity e, Vec3 center) {
    // The lift is capped at 0.9 so tall bodies are tested below their eyes first; eye height is
    // only the fallback.
    double lift = Math.min(e.getBbHeight() * 0.5, 0.9);
    Vec3 from = e.position().add(0, lift, 0);
    Vec3 to = new Vec3(center.x, center.y + lift, center.z);
    if (level.clip(new net.minecraft.world.level.ClipContext(from, to,
        net.minecraft.world.level.ClipContext.Block.COLLIDER,
        net.minecraft.world.level.ClipContext.Fluid.NONE, e)).getType()
        == net.minecraft.world.phys.HitResult.Type.MISS) {
      return true;
    }
    // Fall back to a line at eye height.
    Vec3 eye = e.getEyePosition();
    // The end point is raised by the same eye offset as the start, so the line stays level rather
    // than aiming at the centre's ground.
    Vec3 eyeTo = new Vec3(center.x, center.y + (eye.y - e.getY()), center.z);
    return level.clip(new net.minecraft.world.level.ClipContext(eye, eyeTo,
        net.minecraft.world.level.ClipContext.Block.COLLIDER,
        net.minecraft.world.level.ClipContext.Fluid.NONE, e)).getType()
        == net.minecraft.world.phys.HitResult.Type.MISS;
  }
}
