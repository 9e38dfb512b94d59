package dev.arcana.magic.arts.intermediate;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsRecast;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.blockmimic.BlockMimicAggro;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.Refusal;
import dev.arcana.util.Guard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

// Arcana Arts: Challengers Brand — #609. A ring races out from the caster and
// brands every seen foe it reaches; branded mobs are taunted onto the caster,
// deal reduced damage to the caster, and at tier 1+ are yanked when they strike
// the caster's allies. Visual parts:
//   part 0 — the summoning ring;
//   part 1 — the brand on each target;
//   part 2 — the chest mark over the caster;
//   part 3 — the burn on a branded attacker.
@EventBusSubscriber(modid = "arcana")
public final class ChallengersBrand {
   public static final String SPELL = "arcana:challengers_brand";
   public static final int STYLE = 609;
   static final String FEATURE = "Arcana Arts: Challengers Brand";

   // Visual parts.
   public static final int RING = 0;
   public static final int BRAND = 1;
   public static final int CHEST = 2;
   public static final int BURN = 3;
   public static final int YANK = 4;
   public static final int SLAM = 5;
   public static final int SCORCH = 6;
   public static final int THROW = 7;
   public static final int DRAG = 8;

   public static final int COST_BASE = 18;
   public static final int COST_FULL = 15;
   public static final int MASTER_COST = 24;
   public static final int SLAM_COST = 12;
   public static final int COOLDOWN_SECONDS = 12;

   public static final double RADIUS_BASE = 16.0;
   public static final double RADIUS_FULL = 22.0;
   public static final int BRANDS_BASE = 12;
   public static final int BRANDS_FULL = 18;
   public static final int SECONDS_BASE = 8;
   public static final int SECONDS_FULL = 12;
   public static final double REDUCTION_BASE = 0.25;
   public static final double REDUCTION_FULL = 0.35;
   public static final float BURN_DAMAGE = 2.0F;

   // Shorter brands on bosses and players.
   public static final int BOSS_SECONDS = 2;
   public static final int PLAYER_SECONDS = 4;
   public static final double PLAYER_REDUCTION = 0.30;

   public static final int GUTTER_SECONDS = 3;

   // The yank.
   public static final double YANK_BLOCKS = 3.0;
   public static final float YANK_DAMAGE = 4.0F;
   public static final int YANK_SECONDS = 1;
   public static final int PLAYER_YANK_SECONDS = 3;

   // The pen.
   public static final double PEN_RADIUS = 6.0;
   public static final double PEN_HEIGHT = 8.0;
   public static final double DRAG_REACH = 16.0;
   public static final int PEN_SECONDS = 6;
   public static final int PLAYER_PEN_SECONDS = 1;

   public static final int TOUCH_SECONDS = 1;
   public static final int SCORCH_SECONDS = 20;
   public static final float TOUCH_DAMAGE = 3.0F;

   // Tick timings.
   public static final int RING_TICKS = 22;
   public static final int RING_LINGER = 44;
   public static final int SNAP_TICKS = 8;
   public static final int GUTTER_TICKS = 60;
   public static final int SLAM_DELAY = 5;
   public static final int RACE_TICKS = 10;
   public static final int RISE_TICKS = 10;
   public static final int RING_GUTTER = 30;
   public static final int SCORCH_TICKS = 400;
   public static final int PEN_TICKS = 120;
   public static final double DRAG_SPEED = 1.5;
   public static final double STEP = 0.8;

   // Footprints: a new print every STEP blocks walked on the ground, capped.
   static final int TRAIL = 24;
   static final int TRAIL_FRESH = 90;

   // Extra reach for the cast-time check, so it only refuses a cast with no foe in sight.
   static final double CHECK_SLACK = 3.0;

   static final String NONE_SEEN = "arcana.challengers_brand.none_seen";

   public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0,
         ChallengersBrand::check, ChallengersBrand::release);

   // One live challenge per caster; a recast cancels the old one.
   private static final Map<UUID, Challenge> CHALLENGES = new HashMap<>();
   // Final state of each online caster's last challenge, for debug output.
   private static final Map<UUID, Map<String, Object>> LAST = new HashMap<>();

   static {
      ArtsStatus.listen(ChallengersBrand::incoming);
      ArtsRecast.register(SPELL, ChallengersBrandPen::recast);
   }

   private ChallengersBrand() {
   }

   static double practice(int mastery) {
      // Mastery is clamped to 0..10 and scaled to 0..1. All per-mastery values interpolate
      // linearly between their BASE and FULL values.
      return Math.clamp((double) mastery, 0.0, 10.0) / 10.0;
   }

   public static double radius(int mastery) {
      return RADIUS_BASE + (RADIUS_FULL - RADIUS_BASE) * practice(mastery);
   }

   public static int brands(int mastery) {
      // Rounded to a whole count. At mastery 5 this gives 12 + 6 * 0.5 = 15 brands.
      return (int) Math.round(BRANDS_BASE + (BRANDS_FULL - BRANDS_BASE) * practice(mastery));
   }

   public static int brandTicks(int mastery) {
      double seconds = SECONDS_BASE + (SECONDS_FULL - SECONDS_BASE) * practice(mastery);
      // Seconds converted to ticks at 20 per second. At mastery 5 this gives 10 s = 200 ticks.
      return (int) Math.round(seconds * 20.0);
   }

   public static double reduction(int mastery) {
      return REDUCTION_BASE + (REDUCTION_FULL - REDUCTION_BASE) * practice(mastery);
   }

   public static double cost(int mastery) {
      // Falls from 18 at mastery 0 to 15 at mastery 10. At mastery 5 it is 16.5.
      return COST_BASE + (COST_FULL - COST_BASE) * practice(mastery);
   }

   // Where the ring's front stands `t` ticks after the cast — eased out cubically.
   public static double front(double t, double radius) {
      // Worked example: at t = 11, u = 0.5, so the front stands at radius * (1 - 0.125) = 0.875 *
      // radius. From t = 22 on it stays at the full radius.
      double u = 1.0 - Math.clamp(t / RING_TICKS, 0.0, 1.0);
      return radius * (1.0 - u * u * u);
   }

   // The tick the front reaches a target at a given distance — the inverse of front().
   public static int arrival(double distance, double radius) {
      // The floor on radius avoids dividing by zero. Distances beyond the radius clamp to the last
      // ring tick.
      double y = Math.clamp(distance / Math.max(0.001, radius), 0.0, 1.0);
      // Inverts front(): y = 1 - (1 - t/RING_TICKS)^3 gives t = RING_TICKS * (1 - cbrt(1 - y)). At
      // distance 0.875 * radius this is 22 * 0.5 = 11. ceil ensures the brand never lands before
      // the front has visibly passed.
      return (int) Math.ceil(RING_TICKS * (1.0 - Math.cbrt(1.0 - y)));
   }

   static final class Challenge {
      final UUID owner;
      final ServerLevel level;
      final int mastery;
      final int tier;
      final int seed;
      final int count;
      final int brandTicks;
      final double radius;
      final double reduction;
      final Vec3 center; // the cast point
      // Targets not yet reached by the ring — fixed at the cast.
      final List<Pending> pending = new ArrayList<>();
      final List<Brand> brands = new ArrayList<>();
      ArtsTasks.Task task;
      UUID chest;
      // The caster's chest position, refreshed every tick the task runs.
      Vec3 chestAt;
      ChallengersBrandPen.Pen pen;
      long lastSnapSound;
      // Debug tallies.
      int branded;
      int burned;
      int reduced;
      int yanks;
      int drags;
      int touches;
      int snapped;

      Challenge(ServerPlayer caster, ArtsCast cast) {
         this.owner = caster.getUUID();
         this.level = caster.serverLevel();
         this.mastery = cast.mastery;
         this.tier = cast.tier;
         this.seed = cast.seed();
         this.radius = ChallengersBrand.radius(cast.mastery);
         this.count = ChallengersBrand.brands(cast.mastery);
         this.brandTicks = ChallengersBrand.brandTicks(cast.mastery);
         this.reduction = ChallengersBrand.reduction(cast.mastery);
         this.center = caster.position();
         this.chestAt = ChallengersBrand.chest(caster);
      }

      @Nullable
      ServerPlayer caster() {
         var player = level.getServer().getPlayerList().getPlayer(owner);
         return player != null && player.isAlive() && player.serverLevel() == level ? player : null;
      }
   }

   // A target the ring will reach at tick `at`; it is re-checked on arrival, so a
   // mob that died or left the level never gets the brand.
   record Pending(LivingEntity e, int at) {
   }

   // One footprint on a branded one's trail.
   record Print(Vec3 at, long born) {
   }

   // One branded entity, keyed by its UUID in BRANDED.
   static final class Brand {
      final Challenge c;
      final LivingEntity e;
      final UUID visual;
      final boolean boss;
      final boolean player;
      final long born;
      long until;
      final ArrayDeque<Print> trail = new ArrayDeque<>();
      long yankReady;
      long touchReady;
      /**
       * Starts far in the past, so the first burn always shows its visual.
       */
      long lastBurn = -100L;
      /**
       * A value of -1 means never penned, since game time is never below it.
       */
      long penUntil = -1L;
      boolean penInside;
      long penGrace;
      ChallengersBrandDrag.Drag drag;
      boolean ended;

      Brand(Challenge c, LivingEntity e, UUID visual, long born, long until) {
         this.c = c;
         this.e = e;
         this.visual = visual;
         this.born = born;
         this.until = until;
         this.boss = ArtsTargets.boss(e);
         // Branded players are never forced to target the caster.
         this.player = e instanceof Player;
      }

      boolean penned(long now) {
         return c.pen != null && !c.pen.down && now < penUntil;
      }

      // True while the brand still binds: inside its life, held in a live pen,
      // or being dragged.
      boolean holds(long now) {
         return !ended && (now < until || penned(now) || drag != null);
      }
   }

   @Nullable
   static Challenge of(ServerPlayer caster) {
      return CHALLENGES.get(caster.getUUID());
   }

   // Chest height of an entity, shared by every effect origin.
   static Vec3 chest(LivingEntity e) {
      return e.position().add(0.0, e.getBbHeight() * 0.7, 0.0);
   }

   // Flyers get a fixed pull of two blocks (straight up if there is no direction).
   static Vec3 pullVector(Vec3 dir, boolean flier) {
      if (!flier) return dir;
      return dir.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 2.0, 0.0) : dir.normalize().scale(2.0);
   }

   // Refuses the cast when no enemy in reach is in line of sight.
   static void check(ServerPlayer caster, ArtsCast cast) {
      var center = caster.position().add(0.0, 1.0, 0.0);
      // Reaches CHECK_SLACK further and scans up to 48 candidates. The cast is then only refused
      // when release() would surely find nobody in sight.
      for (var e : ArtsTargets.enemies(caster, center, radius(cast.mastery) + CHECK_SLACK, 48)) {
         if (caster.hasLineOfSight(e)) return;
      }
      throw Refusal.of(NONE_SEEN);
   }

   static void release(ServerPlayer caster, ArtsCast cast) {
      double radius = radius(cast.mastery);
      int count = brands(cast.mastery);
      var center = caster.position();
      var found = new ArrayList<LivingEntity>();
      for (var e : ArtsTargets.enemies(caster, center.add(0.0, 1.0, 0.0), radius, 96)) {
         // At most `count` targets are taken, in the order ArtsTargets.enemies returns them.
         // Targets out of sight are skipped without using up a slot.
         if (found.size() >= count) break;
         if (caster.hasLineOfSight(e)) found.add(e);
      }
      if (found.isEmpty()) throw Refusal.of(NONE_SEEN);
      // Refund the mastery discount on the base cost.
      if (cast.paid > 0 && cast.tier == 0) {
         // Worked example: paid 18 at mastery 10 costs 15, so 18 * (1 - 15/18) = 3 mana comes
         // back. Only tier 0 casts get the refund.
         double refund = cast.paid * (1.0 - cost(cast.mastery) / (double) COST_BASE);
         if (refund > 1.0E-6) {
            ManaPool.restore(caster, refund);
            MagicServer.INSTANCE.sync(caster, false);
         }
      }
      var old = CHALLENGES.get(caster.getUUID());
      // Only the old task is cancelled here. Its end() callback ends the old brands, while
      // CHALLENGES is overwritten below.
      if (old != null && old.task != null) ArtsTasks.cancel(old.task);

      var c = new Challenge(caster, cast);
      var level = c.level;
      var marked = new ArrayList<Vec3>();
      for (var e : found) {
         double dx = e.getX() - c.center.x;
         double dz = e.getZ() - c.center.z;
         // Arrival uses only horizontal distance from the cast point, so height never delays a
         // brand.
         c.pending.add(new Pending(e, arrival(Math.sqrt(dx * dx + dz * dz), c.radius)));
         marked.add(e.position());
      }

      // The task lives long enough for the ring, the brands, the slam delay and the pen.
      int life = RING_TICKS + c.brandTicks + SLAM_DELAY + PEN_TICKS + 40;
      c.task = ArtsTasks.start(caster, SPELL, life, (task, p, age) -> step(c, p, age),
            (task, p, reason) -> end(c, reason));
      CHALLENGES.put(caster.getUUID(), c);

      // part 0 — the summoning ring, with a point at each target.
      ArtsVisuals.make(level, STYLE).part(RING).owner(caster).power(c.mastery, c.tier).at(c.center)
            .vector(caster.getLookAngle()).radius(c.radius).duration(RING_TICKS + RING_LINGER)
            .seed(c.seed).points(marked).send();
      // part 2 — the chest mark over the caster, live for the whole task.
      c.chest = ArtsVisuals.make(level, STYLE).part(CHEST).owner(caster).target(caster)
            .power(c.mastery, c.tier).at(caster.position()).radius(1.0)
            .duration(life).seed(c.seed ^ 0x5BD1E995).live().id();

      ArtsTargets.sound(level, c.chestAt, SoundEvents.ANVIL_LAND, 0.55f, 0.55f);
      ArtsTargets.sound(level, c.chestAt, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.2f, 0.6f);
      ArtsTargets.sound(level, c.center, SoundEvents.FIRECHARGE_USE, 1.6f, 0.7f);
      ArtsTargets.sound(level, c.center, SoundEvents.BLAZE_SHOOT, 1.4f, 0.5f);
      ArtsTargets.sound(level, c.center, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.5f);
   }

   private static boolean step(Challenge c, ServerPlayer caster, int age) {
      long now = c.level.getGameTime();
      c.chestAt = chest(caster);

      // Brand every pending target the ring's front has reached.
      var it = c.pending.iterator();
      while (it.hasNext()) {
         var pending = it.next();
         // Pending targets are not in arrival order, so the whole list is scanned and only reached
         // ones are removed.
         if (pending.at() > age) continue;
         it.remove();
         apply(c, caster, pending.e(), now);
      }

      // Game ticks since the task started, so the enemy re-check runs every 20 ticks.
      boolean gutter = age % 20 == 0;
      // Iterates a snapshot so that brand or pen code changing c.brands mid-loop cannot break
      // iteration. Ended brands are swept out after the loop.
      for (var b : List.copyOf(c.brands)) {
         if (b.ended) continue;
         var e = b.e;
         if (!e.isAlive() || e.isRemoved() || e.level() != c.level) {
            endBrand(b, caster);
            continue;
         }
         if (!b.holds(now)) {
            endBrand(b, caster);
            continue;
         }
         // Once a second, drop brands on anything that is no longer an enemy.
         if (gutter && !ArtsTargets.enemy(caster, e)) {
            endBrand(b, caster);
            continue;
         }
         // The taunt, renewed every tick.
         if (!b.player && e instanceof Mob mob) {
            force(mob, caster);
         }
         footprint(b, now);

         // A drag in progress takes precedence over holding the brand in the pen.
         if (b.drag != null) {
            var drag = b.drag;
            if (!ChallengersBrandDrag.step(drag, e)) {
               b.drag = null;
               // A finished drag toward the pen lands the brand in it.
               if (drag.pen) ChallengersBrandPen.arrived(c, b, now);
            }
         } else if (b.penned(now)) {
            ChallengersBrandPen.hold(c, b, caster, now);
         }
      }
      c.brands.removeIf(b -> b.ended);
      if (c.pen != null && !c.pen.down) ChallengersBrandPen.tick(c, caster, now);
      // The return value keeps the task alive. It runs while targets are still waiting for the
      // ring, any brand is live, or a pen is still up.
      return !c.pending.isEmpty() || !c.brands.isEmpty() || (c.pen != null && !c.pen.down);
   }

   // The front reached this one.
   private static void apply(Challenge c, ServerPlayer caster, LivingEntity e, long now) {
      if (!e.isAlive() || e.isRemoved() || e.level() != c.level) return;
      // Only enemies are branded.
      if (!ArtsTargets.enemy(caster, e)) return;

      // The newest brand replaces any older one on the same entity.
      var old = BRANDED.get(e.getUUID());
      // The old challenge's caster may be offline or dead, so this can pass null. endBrand then
      // falls back to that challenge's last chest position.
      if (old != null) endBrand(old, old.c.caster());

      boolean boss = ArtsTargets.boss(e);
      boolean player = e instanceof Player;
      // Bosses take precedence over players, and both ignore the mastery-based length. For
      // example, a boss always gets 40 ticks.
      int ticks = boss ? BOSS_SECONDS * 20 : player ? PLAYER_SECONDS * 20 : c.brandTicks;
      var visual = ArtsVisuals.make(c.level, STYLE).part(BRAND).owner(caster).target(e)
            .power(c.mastery, c.tier).at(e.position()).points(List.of(c.chestAt))
            .radius(Math.max(0.6, e.getBbWidth())).duration(ticks + 20)
            .seed(c.seed ^ (e.getId() * 0x9E3779B9)).live().id();
      var b = new Brand(c, e, visual, now, now + ticks);
      b.trail.add(new Print(e.position(), now));
      c.brands.add(b);
      BRANDED.put(e.getUUID(), b);
      c.branded++;

      // The taunt itself.
      if (!player && e instanceof Mob mob) force(mob, caster);

      // Sound on the first five brands, then on every third.
      if (c.branded <= 5 || c.branded % 3 == 0) {
         ArtsTargets.sound(c.level, chest(e), SoundEvents.FIRECHARGE_USE,
               0.7f, 1.3f + 0.1f * (c.branded % 4));
      }
   }

   // Points a mob's target, attack memory and anger at the caster.
   static void force(Mob mob, ServerPlayer caster) {
      // Dead, creative, spectating or hidden casters are not forced on anyone.
      if (!caster.isAlive() || caster.isCreative() || caster.isSpectator()
            || BlockMimicAggro.hidden(caster)) {
         return;
      }
      // Only writes when the value differs. This avoids re-firing target changes every tick, since
      // force runs once per tick per brand.
      if (mob.getTarget() != caster) mob.setTarget(caster);
      var brain = mob.getBrain();
      if (brain.checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED)
            && brain.getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null) != caster) {
         brain.setMemory(MemoryModuleType.ATTACK_TARGET, caster);
      }
      if (mob instanceof NeutralMob neutral
            && !caster.getUUID().equals(neutral.getPersistentAngerTarget())) {
         neutral.setPersistentAngerTarget(caster.getUUID());
         neutral.startPersistentAngerTimer();
      }
   }

   // Adds a footprint for every STEP blocks walked on the ground, capped at TRAIL.
   private static void footprint(Brand b, long now) {
      var e = b.e;
      if (!e.onGround()) return;
      var last = b.trail.peekLast();
      if (last != null) {
         double dx = e.getX() - last.at().x;
         double dz = e.getZ() - last.at().z;
         if (dx * dx + dz * dz < STEP * STEP) return;
      }
      b.trail.addLast(new Print(e.position(), now));
      while (b.trail.size() > TRAIL) b.trail.pollFirst();
   }

   // Ends a brand: the brand visual is pointed back to the caster's chest (or the
   // last known chest position) and finished, with a throttled snap sound.
   static void endBrand(Brand b, @Nullable ServerPlayer caster) {
      if (b.ended) return;
      b.ended = true;
      b.drag = null;
      // Two-argument remove only clears the entry while it still maps to this brand. A newer brand
      // on the same entity stays registered when an older one ends.
      BRANDED.remove(b.e.getUUID(), b);
      var c = b.c;
      // The visual snaps home to the live caster's chest only if the caster is alive in the same
      // level. Otherwise it uses the chest position from the last tick.
      boolean rejoin = caster != null && caster.isAlive() && caster.level() == c.level;
      var home = rejoin ? chest(caster) : c.chestAt;
      var current = ArtsVisuals.current(b.visual);
      if (current != null) {
         ArtsVisuals.update(current.with(BRAND, current.origin(), current.vector(),
               current.born(), current.duration(), List.of(home)), c.level);
      }
      ArtsVisuals.finish(b.visual, b.e.position(), GUTTER_TICKS);
      c.snapped++;
      long now = c.level.getGameTime();
      // At most one snap sound per 4 ticks, so a burst of ending brands does not stack sounds.
      if (now - c.lastSnapSound >= 4) {
         c.lastSnapSound = now;
         ArtsTargets.sound(c.level, home, SoundEvents.FIRE_EXTINGUISH, 0.35f, 1.7f);
      }
   }

   private static void end(Challenge c, ArtsTasks.Reason reason) {
      // Two-argument remove, so ending an old challenge after a recast does not unregister the
      // caster's new one.
      CHALLENGES.remove(c.owner, c);
      var caster = c.caster();
      // Every remaining brand ends with the challenge, whatever the cause.
      for (var b : List.copyOf(c.brands)) endBrand(b, caster);
      c.brands.clear();
      c.pending.clear();
      if (c.pen != null) ChallengersBrandPen.down(c, true);
      if (c.chest != null) ArtsVisuals.finish(c.chest, 20);
      if (c.level.getServer().getPlayerList().getPlayer(c.owner) != null) {
         // A snapshot is kept only while the owner is online. loggedOut drops it later.
         LAST.put(c.owner, state(c, reason.name()));
      } else {
         LAST.remove(c.owner); // no state is kept for players who are offline
      }
   }

   // ─── the Rule ────────────────────────────────────────────────────────────

   // A branded attacker's blow landed: hitting the caster burns it, hitting an
   // ally, villager or iron golem yanks it (tier 1+).
   @SubscribeEvent
   public static void landed(LivingDamageEvent.Post event) {
      // The empty-map check exits early for the common case where nothing is branded anywhere.
      if (BRANDED.isEmpty() || event.getEntity().level().isClientSide) return;
      if (!(event.getSource().getEntity() instanceof LivingEntity attacker)
            || attacker == event.getEntity()) return;
      // Blocked damage, or no damage left after absorption, is not a hit.
      if (event.getBlockedDamage() > 0.0f) return;
      // A blow fully soaked by absorption still counts as a hit. Only zero damage with nothing
      // absorbed is ignored.
      if (event.getNewDamage() <= 0.0f
            && event.getReduction(DamageContainer.Reduction.ABSORPTION) <= 0.0f) return;
      var b = BRANDED.get(attacker.getUUID());
      if (b == null) return;
      Guard.run(FEATURE, () -> struck(b, attacker, event.getEntity()));
   }

   private static void struck(Brand b, LivingEntity attacker, LivingEntity struck) {
      var c = b.c;
      long now = c.level.getGameTime();
      // Identity, not presence: the brand must belong to this exact entity.
      if (b.e != attacker || !b.holds(now)) return;
      var caster = c.caster();
      if (caster == null) return;

      if (struck == caster) {
         // Branded mobs that hit the caster are burned.
         if (!b.player) burn(b, caster, now);
         return;
      }
      // At tier 1+, striking a defended target, a villager or an iron golem yanks the attacker.
      if (c.tier >= 1 && (defended(caster, struck)
            || struck instanceof AbstractVillager || struck instanceof IronGolem)) {
         ChallengersBrandDrag.yank(b, caster, now);
      }
   }

   // Whether the struck entity counts as the caster's ally — checked per hit, nothing cached.
   private static boolean defended(ServerPlayer caster, LivingEntity struck) {
      if (ArtsTargets.ally(caster, struck)) return true;
      return !struck.isAlive() && !struck.isSpectator()
            && struck.level() == caster.level()
            && SaintTargets.ally(caster, struck);
   }

   // Flame damage on the branded attacker; the visual and sound are throttled to
   // once every 5 ticks.
   private static void burn(Brand b, ServerPlayer caster, long now) {
      var e = b.e;
      if (e.fireImmune()) return;
      if (!ArtsTargets.hit(caster, SPELL, e, chest(e), BURN_DAMAGE, ArtsDamage.FLAME)) return;
      b.c.burned++;
      // The hit and the tally count on every blow. Only the visual and the sound are limited to
      // once per 5 ticks.
      if (now - b.lastBurn < 5) return;
      b.lastBurn = now;
      ArtsVisuals.make(b.c.level, STYLE).part(BURN).owner(caster).target(e)
            .power(b.c.mastery, b.c.tier).at(e.position())
            .radius(Math.max(0.6, e.getBbWidth())).duration(16)
            .seed(b.c.seed ^ (int) now).send();
      ArtsTargets.sound(b.c.level, chest(e), SoundEvents.FIRECHARGE_USE, 0.6f, 1.6f);
   }

   // ─── diagnostics ──────────────────────────────────────────────────────────

   private static Map<String, Object> state(Challenge c, String phase) {
      var out = new LinkedHashMap<String, Object>();
      long now = c.level.getGameTime();
      out.put("phase", phase);
      out.put("age", c.task == null ? 0 : c.task.age());
      out.put("mastery", c.mastery);
      out.put("tier", c.tier);
      out.put("radius", c.radius);
      out.put("count", c.count);
      out.put("brandTicks", c.brandTicks);
      out.put("reduction", c.reduction);
      out.put("pending", c.pending.size());
      out.put("branded", c.branded);
      out.put("burned", c.burned);
      out.put("reduced", c.reduced);
      out.put("yanks", c.yanks);
      out.put("drags", c.drags);
      out.put("touches", c.touches);
      out.put("snapped", c.snapped);
      var brands = new ArrayList<Map<String, Object>>();
      for (var b : c.brands) {
         // The debug output lists at most 24 brands.
         if (brands.size() >= 24) break;
         var m = new LinkedHashMap<String, Object>();
         m.put("entity", BuiltInRegistries.ENTITY_TYPE.getKey(b.e.getType()).toString());
         m.put("id", b.e.getId());
         m.put("left", b.until - now);
         m.put("boss", b.boss);
         m.put("player", b.player);
         m.put("targetIsCaster", b.e instanceof Mob mob && mob.getTarget() != null
               && mob.getTarget().getUUID().equals(c.owner));
         m.put("trail", b.trail.size());
         m.put("penned", b.penned(now));
         m.put("penInside", b.penInside);
         m.put("dragging", b.drag != null);
         brands.add(m);
      }
      out.put("brands", brands);
      if (c.pen != null) out.put("pen", ChallengersBrandPen.state(c.pen, now));
      return out;
   }

   public static Map<String, Object> debug(ServerPlayer player) {
      var c = CHALLENGES.get(player.getUUID());
      var out = new LinkedHashMap<String, Object>();
      out.put("active", c != null);
      out.put("brandedWorld", BRANDED.size());
      if (c != null) out.put("challenge", state(c, "live"));
      var last = LAST.get(player.getUUID());
      if (last != null) out.put("last", last);
      return out;
   }

   static final Map<UUID, Brand> BRANDED = new HashMap<>();

   @SubscribeEvent
   public static void stopped(ServerStoppedEvent event) {
      Guard.always(FEATURE + " (cleanup)", () -> {
         CHALLENGES.clear();
         BRANDED.clear();
         LAST.clear();
      });
   }

   @SubscribeEvent
   public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
      // Skips the cleanup call when no snapshots exist.
      if (LAST.isEmpty()) return;
      Guard.always(FEATURE + " (cleanup)", () -> LAST.remove(event.getEntity().getUUID()));
   }

   // The caster's death cancels their challenge.
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void died(LivingDeathEvent event) {
      // Runs at the lowest priority, after the other handlers of this event.
      if (CHALLENGES.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) return;
      Guard.always(FEATURE + " (cleanup)", () -> {
         var c = CHALLENGES.get(player.getUUID());
         if (c != null && c.task != null) ArtsTasks.cancel(c.task);
      });
   }

   // Branded mobs that pick a new target are redirected onto the caster.
   @SubscribeEvent
   public static void retarget(LivingChangeTargetEvent event) {
      if (BRANDED.isEmpty() || event.getNewAboutToBeSetTarget() == null) return;
      if (!(event.getEntity().level() instanceof ServerLevel level)) return;
      Guard.run(FEATURE, () -> {
         var b = BRANDED.get(event.getEntity().getUUID());
         if (b == null || b.player || b.e != event.getEntity() || !b.holds(level.getGameTime())) return;
         var caster = b.c.caster();
         if (caster == null || caster.isCreative() || caster.isSpectator()
               || BlockMimicAggro.hidden(caster)) {
            return;
         }
         // Setting the same target again is skipped, so the event is left untouched when the
         // caster is already chosen.
         if (event.getNewAboutToBeSetTarget() != caster) {
            event.setNewAboutToBeSetTarget(caster);
         }
      });
   }

   // Incoming damage from a branded attacker is reduced before it is applied.
   private static float incoming(LivingIncomingDamageEvent event, LivingEntity victim,
         @Nullable LivingEntity attacker, boolean direct, float amount) {
      if (attacker == null || attacker == victim || BRANDED.isEmpty()) return amount;
      // A one-element array lets the lambda write the result back, since captured locals must be
      // effectively final.
      float[] left = {amount};
      Guard.run(FEATURE, () -> left[0] = reduce(victim, attacker, left[0]));
      return left[0];
   }

   private static float reduce(LivingEntity victim, LivingEntity attacker, float amount) {
      var b = BRANDED.get(attacker.getUUID());
      if (b == null || b.e != attacker || !b.holds(b.c.level.getGameTime())) return amount;
      // Compares the owner's UUID, so the check also holds while the caster object is unavailable.
      boolean toBrand = victim.getUUID().equals(b.c.owner);
      if (b.player) {
         // Branded players deal reduced damage to everyone but the caster.
         return toBrand ? amount : (float) (amount * (1.0 - PLAYER_REDUCTION));
      }
      if (!toBrand) return amount;
      b.c.reduced++;
      // Worked example: 10 damage at mastery 10 becomes 10 * (1 - 0.35) = 6.5.
      return (float) (amount * (1.0 - b.c.reduction));
   }
}
