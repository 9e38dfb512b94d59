/*
 * Lobs an arcing glob that damages and irradiates whatever it hits, then leaves a timed puddle on
 * the ground below. release aims and launches the glob, burst handles both creature hits and plain
 * ground landings, and puddle records a Puddle in the shared PUDDLES list. The server tick removes
 * puddles when they expire and, every tenth server tick, re-exposes enemies standing in each one.
 * From tier 2 a burst also lobs up to three droplets at other nearby enemies, which apply the same
 * radiation and FRAIL.
 */
package dev.arcana.magic.arts.quick;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsProxies;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.fire.FireDamage;
import dev.arcana.magic.radiation.RadiationEffects;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Fallout Spit — a lobbed glob of radiation.
 *
 * The glob arcs onto its target, irradiates what it hits and leaves a puddle on the ground that
 * keeps exposing whatever stands in it. From tier 2 the splash also throws droplets at nearby
 * enemies.
 */
@EventBusSubscriber(modid = "arcana")
public final class FalloutSpit {

   private FalloutSpit() {
   }

   public static final String SPELL = "arcana:fallout_spit";
   public static final int STYLE = 805;

   static final String FEATURE = "Arcana Arts: Fallout Spit";

   // PARTS
   public static final int GLOB    = 0;
   /**
    * Part indices for shots and visuals. SPLASH, equal to 1, also serves as the tier threshold in
    * burst.
    */
   public static final int SPLASH  = 1;
   public static final int PUDDLE  = 2;
   public static final int DROPLET = 3;

   // CASTING
   public static final double REACH = 32.0;
   public static final double RANGE = 32.0;
   public static final double HALF_ANGLE = 60.0;
   /** Launch speed of the lobbed glob. */
   static final double PACE = 1.0;
   /**
    * The same value goes to each shot's gravity and to Slingstone.lob, so the launch and the
    * flight use one gravity.
    */
   static final double GRAVITY = 0.04;
   static final double RADIUS = 0.3;

   // DAMAGE
   static final float DAMAGE_BASE = 2.0F;
   static final float DAMAGE_FULL = 3.0F;
   /**
    * Length of exposure and FRAIL from a direct glob or droplet hit; puddle pulses use a shorter
    * 40.
    */
   static final int RADIATION_TICKS = 120;
   /** Second value of the FRAIL status applied alongside the radiation. */
   static final double HEAL_CUT = 0.5;

   // THE PUDDLE
   public static final double PUDDLE_RADIUS = 1.5;
   /**
    * Tier 0 values. From tier 1 puddle uses the MASTER pair instead: 2.5 blocks for 120 ticks
    * rather than 1.5 for 80.
    */
   static final int PUDDLE_TICKS = 80;
   public static final double PUDDLE_RADIUS_MASTER = 2.5;
   static final int PUDDLE_TICKS_MASTER = 120;

   // Droplets thrown from the splash at nearby enemies (tier 2)
   static final int DROPLETS = 3;
   static final double DROPLET_RANGE = 6.0;
   static final float DROPLET_DAMAGE = 1.0F;

   // VISUAL
   public static final int SPLASH_SHOWN = 18;
   public static final int DRY = 20;

   /**
    * One live puddle: until is the game time it expires, look is the id of the live visual
    * finished at that moment, and amplifier is fixed at burst time.
    */
   private record Puddle(ServerLevel level, Vec3 at, double radius, UUID owner,
                         int amplifier, long until, UUID look) {
   }

   /**
    * puddle adds, tick removes through its iterator, stopped clears; being static, it outlives any
    * one server.
    */
   private static final List<Puddle> PUDDLES = new ArrayList<>();

   public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, REACH, FalloutSpit::release);

   // ══════════════════════════════════════════════════════
   // RELEASE
   // ══════════════════════════════════════════════════════

   private static void release(ServerPlayer owner, ArtsCast cast) {
      float damage = (float) cast.scale(DAMAGE_BASE, DAMAGE_FULL);
      // Candidates are scored by negated health, so health alone orders them.
      QuickAim.Aim hit = QuickAim.choose(owner, REACH, RANGE, HALF_ANGLE, e -> -e.getHealth());
      LivingEntity target = hit.creature();

      // Starts 0.6 blocks ahead of the eye along the look and 0.1 lower, so the glob doesn't begin
      // inside the caster.
      Vec3 from = owner.getEyePosition().add(owner.getLookAngle().scale(0.6)).add(0, -0.1, 0);
      Vec3 goal, drift = Vec3.ZERO;
      // drift is the target's movement per tick, used as lead by lob; with no creature it stays
      // zero.
      if (target != null) {
         goal = target.getBoundingBox().getCenter();
         // a target standing on the ground gets no vertical lead
         drift = new Vec3(target.getX() - target.xo, target.onGround() ? 0 : target.getY() - target.yo,
                  target.getZ() - target.zo);
      } else {
         goal = hit.wall() != null ? hit.wall().point() : QuickAim.point(owner, REACH);
      }

      // est is a one-element array read back after lob as the flight estimate in ticks; the glob
      // lives that long plus 40, e.g. 25 + 40 = 65 ticks.
      int[] est = new int[1];
      Vec3 vel = Slingstone.lob(from, goal, drift, GRAVITY, PACE, est);

      ArtsShots.Shot glob = ArtsShots.shot(owner, SPELL, STYLE, GLOB, from, vel)
            .radius(RADIUS).gravity(GRAVITY).life(est[0] + 40).homingWall(hit.wall(), 0.0).threat(damage).power(cast.mastery, cast.tier).fade(3);

      glob.onHit((s, shot, struck, at) -> burst(s, shot, struck, at, damage));
      glob.onEnd((s, shot, at, e) -> {
         // Hit nothing and hit the ground: the reply is a puddle
         if (e == ArtsShots.Ending.TERRAIN && s != null) {
            // A null struck skips poison, but the splash, the puddle and any tier 2 droplets still
            // follow.
            burst(s, shot, null, at, damage);
         }
         // Stopped by a shield: only the splash visual and sound, no damage or puddle.
         if (e == ArtsShots.Ending.SHIELD) {
            splash(shot, at);
         }
      });
      glob.launch();
   }

   // ══════════════════════════════════════════════════════
   // THE SPLASH
   // ══════════════════════════════════════════════════════

   private static void splash(ArtsShots.Shot shot, Vec3 at) {
      // Visual and splat sound only: burst without damage, the fizz sound, a puddle or droplets.
      ArtsVisuals.make(shot.level, STYLE).part(SPLASH).owner(shot.owner).power(shot.mastery, shot.tier)
            .at(at).vector(shot.vel).duration(SPLASH_SHOWN).seed(shot.level.random.nextInt()).send();
      ArtsTargets.sound(shot.level, at, SoundEvents.SLIME_SQUISH, 1.0F, 0.7F);
   }

   private static void burst(ServerPlayer owner, ArtsShots.Shot shot, @Nullable LivingEntity struck,
                             Vec3 at, float damage) {
      ServerLevel level = owner.serverLevel();
      // Since SPLASH is 1, tier 1 and up raise the radiation amplifier to 1; tier 0 gets 0.
      int amplifier = shot.tier >= SPLASH ? 1 : 0;

      if (struck != null) {
         poison(owner, struck, at, damage, amplifier);
      }

      // the splash visual plus the splat and fizz sounds
      ArtsVisuals.make(level, STYLE).part(SPLASH).owner(owner).power(shot.mastery, shot.tier)
            .at(at).vector(shot.vel).duration(SPLASH_SHOWN).seed(level.random.nextInt()).send();
      ArtsTargets.sound(level, at, SoundEvents.SLIME_SQUISH, 1.0F, 0.7F);
      ArtsTargets.sound(level, at, SoundEvents.LAVA_EXTINGUISH, 0.35F, 1.6F);

      // A puddle is attempted on every burst, hit or miss; puddle itself gives up when no ground
      // lies below.
      puddle(owner, shot, at, amplifier);

      if (shot.tier >= 2) {
         droplets(owner, shot, struck, at, amplifier);
      }
   }

   // ══════════════════════════════════════════════════════
   // THE SICKNESS
   // ══════════════════════════════════════════════════════

   private static void poison(ServerPlayer owner, LivingEntity e, Vec3 at, float damage, int amplifier) {
      // A refused hit stops here, so no radiation or FRAIL is applied.
      if (!ArtsTargets.hit(owner, SPELL, e, at, damage, FireDamage.key("radiation"))) {
         return;
      }
      if (!e.isAlive()) {
         return; // the hit killed it — nothing left to irradiate
      }
      // A direct hit gives exposure and FRAIL the same 120 ticks.
      RadiationEffects.expose(owner, e, SPELL, amplifier, RADIATION_TICKS);
      fallout(owner, e, RADIATION_TICKS);
   }

   /** Applies the FRAIL status for the given duration, refreshed on each exposure. */
   private static void fallout(ServerPlayer owner, LivingEntity e, int ticks) {
      // The status is applied with a value of 0.0, then value2 is set to HEAL_CUT on the returned
      // object.
      ArtsStatus.Status st = ArtsStatus.apply(e, ArtsStatus.Kind.FRAIL, SPELL, owner.getUUID(), ticks, 0.0);
      st.value2 = HEAL_CUT;
   }

   private static void puddle(ServerPlayer owner, ArtsShots.Shot shot, Vec3 at, int amplifier) {
      ServerLevel level = owner.serverLevel();
      // Raycast down for a surface: no ground below, no puddle.
      BlockHitResult ground = level.clip(new ClipContext(at.add(0, 0.3, 0), at.add(0, -4, 0),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
      // The ray runs from 0.3 above to 4 below the burst point against block colliders. Fluids
      // don't stop it, so over water it finds the bed only within that reach. A burst more than
      // about 4 blocks above ground leaves no puddle.
      if (ground.getType() != HitResult.Type.BLOCK) {
         return;
      }
      // The puddle sits on the hit surface, not at the burst point.
      Vec3 spot = ground.getLocation();
      double radius = shot.tier >= 1 ? PUDDLE_RADIUS_MASTER : PUDDLE_RADIUS;
      int ticks = shot.tier >= 1 ? PUDDLE_TICKS_MASTER : PUDDLE_TICKS;

      // live effect lasts the puddle's lifetime plus slack; the tick finishes it on expiry
      ArtsVisuals.Effect look = ArtsVisuals.make(level, STYLE).part(PUDDLE).owner(owner).power(shot.mastery, shot.tier)
            .at(spot).radius(radius).duration(ticks + 20 + 20).seed(level.random.nextInt()).live();
      // The visual runs ticks + 40, e.g. 80 + 40 = 120 at tier 0, outlasting until, when tick
      // finishes it.
      PUDDLES.add(new Puddle(level, spot, radius, owner.getUUID(), amplifier, level.getGameTime() + ticks, look.id()));
   }

   private static void droplets(ServerPlayer owner, ArtsShots.Shot shot, @Nullable LivingEntity struck,
                                Vec3 at, int amplifier) {
      // made counts launched droplets and stops at DROPLETS; skipped creatures don't count toward
      // it.
      int made = 0;
      for (LivingEntity t : ArtsTargets.enemies(owner, at, DROPLET_RANGE, 16)) {
         if (made >= DROPLETS) {
            break;
         }
         if (t == struck || !t.isAlive()) {
            continue;
         }
         made++;
         Vec3 from = at.add(0, 0.4, 0);
         int[] est = new int[1];
         // Droplets aim at the target's current center with no lead and a slower 0.7 pace, and
         // live for the estimate plus 20 ticks.
         Vec3 vel = Slingstone.lob(from, t.getBoundingBox().getCenter(), Vec3.ZERO, GRAVITY, 0.7, est);
         ArtsShots.Shot drop = ArtsShots.shot(owner, SPELL, STYLE, DROPLET, from, vel)
               .radius(0.18).gravity(GRAVITY).life(est[0] + 20).threat(DROPLET_DAMAGE)
               .power(shot.mastery, shot.tier).fade(3)
               .onHit((s2, droplet, t2, dat) -> {
                  // A droplet deals DROPLET_DAMAGE with the burst's amplifier and applies the same
                  // exposure and FRAIL as the glob.
                  poison(s2, t2, dat, DROPLET_DAMAGE, amplifier);
                  ArtsTargets.sound(s2.serverLevel(), dat, SoundEvents.SLIME_SQUISH_SMALL, 0.8F, 1.2F);
               });
         // the creature the glob struck can't be hit again by its droplets
         if (struck != null) {
            drop.hit.add(struck.getUUID());
         }
         drop.launch();
      }
   }

   // ══════════════════════════════════════════════════════
   // THE PUDDLES
   // ══════════════════════════════════════════════════════

   @SubscribeEvent
   public static void tick(ServerTickEvent.Post event) {
      if (PUDDLES.isEmpty()) {
         return;
      }
      Guard.run(FEATURE, () -> {
         MinecraftServer server = event.getServer();
         // The pulse phase comes from the server tick count, so all puddles pulse on the same
         // ticks whenever they were made.
         boolean pulse = server.getTickCount() % 10 == 0; // puddles expose every 10 ticks
         var it = PUDDLES.iterator();
         while (it.hasNext()) {
            Puddle puddle = it.next();
            // Expiry is checked on every tick before the pulse gate, so removal doesn't wait for a
            // pulse.
            if (puddle.level().getGameTime() >= puddle.until()) {
               ArtsVisuals.finish(puddle.look(), 20); // natural expiry — reclaim the live effect
               it.remove();
               continue;
            }
            if (!pulse) {
               continue;
            }
            ServerPlayer owner = ArtsProxies.player(server, puddle.owner());
            // An absent owner, or one in another level, pauses the puddle instead of removing it;
            // it still expires on schedule.
            if (owner == null || owner.level() != puddle.level()) {
               continue;
            }
            // The query is padded by 0.5 and then narrowed to a cylinder: within radius
            // horizontally and 1.2 blocks vertically of the surface point.
            for (LivingEntity e : ArtsTargets.enemies(owner, puddle.at(), puddle.radius() + 0.5, 16)) {
               double dx = e.getX() - puddle.at().x, dz = e.getZ() - puddle.at().z;
               if (dx * dx + dz * dz > puddle.radius() * puddle.radius() || Math.abs(e.getY() - puddle.at().y) > 1.2) {
                  continue;
               }
               // Each pulse applies 40 ticks of exposure and FRAIL while pulses come every 10, so
               // both keep being reapplied while a creature stands in the puddle and can last up
               // to 40 ticks after it steps out.
               RadiationEffects.expose(owner, e, SPELL, puddle.amplifier(), 40);
               fallout(owner, e, 40);
            }
         }
      });
   }

   @SubscribeEvent
   public static void stopped(ServerStoppedEvent event) {
      // Drops puddles that still hold the stopped server's levels, so they don't carry into the
      // next start.
      PUDDLES.clear();
   }

   /**
    * Counts this player's puddles and the SPELL shots ArtsShots reports for them; droplets share
    * SPELL, so they count among the globs.
    */
   public static Map<String, Object> debug(ServerPlayer p) {
      int puddles = 0;
      for (Puddle puddle : PUDDLES) {
         if (puddle.owner().equals(p.getUUID())) {
            puddles++;
         }
      }
      return Map.of(
            "puddles", puddles,
            "globs", ArtsShots.of(p.getUUID(), SPELL).size());
   }
}
