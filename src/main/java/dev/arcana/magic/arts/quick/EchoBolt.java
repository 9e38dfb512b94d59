/*
 * Fires a fast straight bolt at an aimed or led target; on a hit it damages the creature without
 * knocking it back and records an Echo at the creature's feet. release builds and launches the
 * shot, strike runs on impact and queues the Echo in the shared ECHOES list, and the server tick
 * drains that list, calling replay each time an echo's scheduled game time arrives. An echo is
 * dropped after its last replay, or at once when its owner is offline or in another level, and its
 * live visual is finished at that moment. From tier 2 the tick also slows enemies standing inside
 * each echo on every tick.
 */
package dev.arcana.magic.arts.quick;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsProxies;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.util.Guard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Echo Bolt — a fast bolt that strikes once on impact, then leaves an echo on the struck spot
 * that replays the hit a second later (twice from tier 1). From tier 2 the echo also slows
 * whatever stands inside it.
 */
@EventBusSubscriber(modid = "arcana")
public final class EchoBolt {

   private EchoBolt() {
   }

   public static final String SPELL = "arcana:echo_bolt";
   public static final int STYLE = 808;

   static final String FEATURE = "Arcana Arts: Echo Bolt";

   // PARTS
   public static final int BOLT   = 0;
   /**
    * Part indices passed to part() on shots and visuals: STRIKE for the impact flash, ECHO for the
    * lingering marker, REPLAY for each replay pulse.
    */
   public static final int STRIKE = 1;
   public static final int ECHO   = 2;
   public static final int REPLAY = 3;

   // CASTING
   public static final double REACH = 40.0;
   public static final double RANGE = 40.0;
   public static final double HALF_ANGLE = 60.0;
   // blocks per tick
   static final double SPEED = 3.0;

   // DAMAGE
   static final float DAMAGE_BASE = 6.0F;
   /**
    * Damage comes from cast.scale between DAMAGE_BASE and DAMAGE_FULL; the echo stores that value
    * and its replays reuse it.
    */
   static final float DAMAGE_FULL = 9.0F;
   public static final int ECHO_TICKS = 20; /// one second
   /**
    * Added to half the struck creature's width to give the echo radius: a 0.6-wide creature yields
    * 0.3 + 0.5 = 0.8 blocks.
    */
   static final double ECHO_PAD  = 0.5;
   static final int DRAG_LEVEL = 3; /// slowness amplifier applied inside the echo from tier 2

   // VISUAL (server budget values)
   public static final int STRIKE_SHOWN = 14;

   /**
    * One pending echo. next is the game time of its next replay and left the replays still owed;
    * tick changes both, while the rest is fixed at strike time. look holds the live visual's id,
    * set right after construction, and tick passes it to ArtsVisuals.finish.
    */
   private static final class Echo {
      final ServerLevel level;
      final Vec3 at;
      final Vec3 from;
      final double radius;
      final UUID owner;
      final float damage;
      final int mastery;
      final int tier;
      long next;
      int left;
      UUID look;

      Echo(ServerLevel level, Vec3 at, Vec3 from, double radius, UUID owner,
           float damage, int mastery, int tier,
           long next, int left) {
         this.level = level;
         this.at = at;
         this.from = from;
         this.radius = radius;
         this.owner = owner;
         this.damage = damage;
         this.mastery = mastery;
         this.tier = tier;
         this.next = next;
         this.left = left;
      }
   }

   /**
    * strike appends, tick removes through its iterator, stopped empties it. Being static, it
    * outlives any one server.
    */
   private static final List<Echo> ECHOES = new ArrayList<>();

   public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, REACH, EchoBolt::release);

   // ══════════════════════════════════════════════════════
   // RELEASE
   // ══════════════════════════════════════════════════════

   private static void release(ServerPlayer p, ArtsCast cast) {
      // Computed once per cast and captured by the onHit lambda, so the strike and every replay
      // from this bolt use the same value.
      float damage = (float) cast.scale(DAMAGE_BASE, DAMAGE_FULL);
      // The score weights FrostDart.moving by 1000 and squared distance by only 0.001; at 40
      // blocks distance adds at most 1.6, so it only separates candidates that tie on movement.
      QuickAim.Aim chosen = QuickAim.choose(p, REACH, RANGE, HALF_ANGLE,
            c -> FrostDart.moving(c) * 1000.0 + c.distanceToSqr(p) * 0.001);
      LivingEntity target = chosen.creature();

      // Lead the shot: aim where the target will be when the bolt arrives. distance/SPEED is the
      // flight time in ticks, and x - xo is the target's horizontal movement per tick.
      Vec3 eye = p.getEyePosition();
      Vec3 aim;
      if (target != null) {
         Vec3 c = target.getBoundingBox().getCenter();
         Vec3 drift = new Vec3(target.getX() - target.xo, 0, target.getZ() - target.zo);
         // Example: a target 30 blocks away gives 30 / 3 = 10 ticks of flight; moving 0.2 blocks
         // per tick east, the aim shifts 2 blocks east. Vertical movement is not led.
         aim = c.add(drift.scale(c.distanceTo(eye) / SPEED));
      } else {
         aim = chosen.wall() != null ? chosen.wall().point() : QuickAim.point(p, REACH);
      }
      Vec3 dir = aim.subtract(eye);
      // A near-zero vector can't be normalized, so when the aim point sits on the eye the look
      // direction is used instead.
      dir = dir.lengthSqr() < 1.0E-6 ? p.getLookAngle() : dir.normalize();
      // spawn a little ahead of and below the eye so the shot doesn't start inside its caster
      Vec3 from = eye.add(dir.scale(0.6)).add(0, -0.12, 0);
      // Lifetime is ceil(40 / 3) + 2 = 16 ticks, just past the time needed to cover REACH at
      // SPEED. onEnd flashes only for terrain or shield endings; any other ending shows nothing
      // here.
      ArtsShots.Shot nail = ArtsShots.shot(p, SPELL, STYLE, BOLT,
                  from, dir.scale(SPEED)).radius(0.2).life((int) Math.ceil(REACH / SPEED) + 2)
                  .homingWall(chosen.wall(), 0.0).threat(damage)
                  .power(cast.mastery, cast.tier).fade(3)
                  .onHit((s, shot, hit, at) -> strike(s, shot, hit, at, damage))
                  .onEnd((s, shot, at, e) -> {
                     if (e == ArtsShots.Ending.TERRAIN || e == ArtsShots.Ending.SHIELD) {
                        flash(shot.level, shot.owner, shot, at, STRIKE);
                     }
                  });
      nail.launch();
   }

   // ══════════════════════════════════════════════════════
   // THE STRIKE, AND THE WAITING
   // ══════════════════════════════════════════════════════

   private static void strike(ServerPlayer owner, ArtsShots.Shot s, LivingEntity e,
                              Vec3 at, float damage) {
      ServerLevel level = owner.serverLevel();
      // If the hit is refused, no flash, sound or echo follows.
      if (!still(owner, e, at, damage)) {
         return;
      }
      flash(level, owner.getUUID(), s, at, STRIKE);
      ArtsTargets.sound(level, at, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F, 1.4F);

      // the echo stays on the ground where the creature stood when struck
      Vec3 spot = e.position();

      // from points six blocks back along the bolt's flight from where it struck, giving the
      // visuals a direction. The first replay is due ECHO_TICKS from now; tier 0 gets one replay,
      // tier 1 and up two.
      var echo = new Echo(level, spot, s.pos.subtract(s.vel.normalize().scale(6.0)),
            e.getBbWidth() * 0.5 + ECHO_PAD,
            owner.getUUID(), damage, s.mastery, s.tier, level.getGameTime() + ECHO_TICKS, s.tier >= 1 ? 2 : 1);
      // live effect marking the echo for as long as its replays last
      echo.look = ArtsVisuals.make(level, STYLE).part(ECHO).owner(owner).power(s.mastery, s.tier)
                  .at(spot).vector(echo.from.subtract(spot)).radius(echo.radius)
                  .duration(ECHO_TICKS * echo.left + 20).seed(level.random.nextInt()).live().id();
      // Queued only once look is set, since tick hands look to ArtsVisuals.finish. The visual
      // lasts 20 × left + 20 ticks, 60 for two replays, outlasting the last replay at +40.
      ECHOES.add(echo);
   }

   /** Hits the target without knocking it back. */
   private static boolean still(ServerPlayer owner, LivingEntity e, Vec3 at, float damage) {
      // Velocity is saved before the hit and restored after, cancelling whatever knockback the hit
      // applied; a refused hit leaves it untouched.
      Vec3 before = e.getDeltaMovement();
      if (!ArtsTargets.hit(owner, SPELL, e, at, damage, ArtsDamage.STAR)) {
         return false;
      }
      e.setDeltaMovement(before);
      if (e instanceof ServerPlayer sp) {
         // Clearing hurtMarked keeps the server from pushing the hit's velocity change to that
         // player's client, which would show knockback the server has undone.
         sp.hurtMarked = false;
      }
      return true;
   }

   /**
    * One-shot visual lasting STRIKE_SHOWN ticks and pointed along the shot's velocity; unlike the
    * echo marker it is not tracked or finished.
    */
   private static void flash(ServerLevel level, UUID owner, ArtsShots.Shot s, Vec3 at, int part) {
      ArtsVisuals.make(level, STYLE).part(part).owner(owner).power(s.mastery, s.tier)
            .at(at).vector(s.vel).duration(STRIKE_SHOWN).seed(level.random.nextInt()).send();
   }

   private static void replay(Echo e, ServerPlayer owner) {
      // the replay visual and sound show whether anything was actually hit
      boolean hit = false;
      // The query is padded by 1.5 and then narrowed to a cylinder: within radius horizontally and
      // 1.5 blocks vertically of the echo's ground point.
      for (LivingEntity le : ArtsTargets.enemies(owner, e.at, e.radius + 1.5, 8)) {
         double dx = le.getX() - e.at.x, dz = le.getZ() - e.at.z;
         if (dx * dx + dz * dz > e.radius * e.radius || Math.abs(le.getY() - e.at.y) > 1.5) {
            continue;
         }
         // Damage is placed one block above the ground point; every creature in the cylinder can
         // be hit, and hit records whether any landed.
         if (still(owner, le, e.at.add(0, 1, 0), e.damage)) {
            hit = true;
         }
      }
      ArtsVisuals.make(e.level, STYLE).part(REPLAY).owner(owner).power(e.mastery, e.tier)
            .at(e.at).vector(e.from.subtract(e.at)).radius(hit ? 1.0 : 0.5).duration(STRIKE_SHOWN)
            .seed(e.level.random.nextInt()).send();
      // A hit gives a lower chime (pitch 1.1) than a miss (1.6).
      ArtsTargets.sound(e.level, e.at, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F, hit ? 1.1F : 1.6F);
      ArtsTargets.sound(e.level, e.at, SoundEvents.BELL_RESONATE, 0.3F, 1.8F);
   }

   // ══════════════════════════════════════════════════════
   // THE CLOCK
   // ══════════════════════════════════════════════════════

   @SubscribeEvent
   public static void tick(ServerTickEvent.Post event) {
      if (ECHOES.isEmpty()) {
         return;
      }
      Guard.run(FEATURE, () -> {
         MinecraftServer server = event.getServer();
         var it = ECHOES.iterator();
         while (it.hasNext()) {
            var e = it.next();
            ServerPlayer owner = ArtsProxies.player(server, e.owner);
            // Time comes from the echo's own level, the clock its next was set against.
            long now = e.level.getGameTime();
            // An offline owner, or one in another level, ends the echo at once and drops its
            // remaining replays.
            if (owner == null || owner.level() != e.level) {
               ArtsVisuals.finish(e.look, 8);
               it.remove();
               continue;
            }
            // from tier 2 the echo holds whatever stands in it with heavy slowness
            if (e.tier >= 2) {
               for (LivingEntity le : ArtsTargets.enemies(owner, e.at, e.radius + 1.0, 8)) {
                  double dx = le.getX() - e.at.x, dz = le.getZ() - e.at.z;
                  if (dx * dx + dz * dz > e.radius * e.radius || Math.abs(le.getY() - e.at.y) > 1.5) {
                     continue;
                  }
                  // Five ticks at amplifier 3, reapplied every tick, so the slowness holds while
                  // the creature stays inside and runs out about five ticks after it leaves. This
                  // runs before the replay check, so it covers the whole wait before the first
                  // replay.
                  le.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 5, DRAG_LEVEL,
                        false, false, true), owner);
               }
            }
            if (now < e.next) {
               continue;
            }
            replay(e, owner);
            // For a tier 1 strike at game time T, replays fall at T + 20 and T + 40, then the echo
            // is removed. Rescheduling from now keeps the 20-tick spacing after a late tick.
            if (--e.left <= 0) {
               ArtsVisuals.finish(e.look, 8); // last replay done — end the live effect
               it.remove();
            } else {
               e.next = now + ECHO_TICKS;
            }
         }
      });
   }

   @SubscribeEvent
   public static void stopped(ServerStoppedEvent event) {
      // Drops echoes that still hold the stopped server's levels, which the static list would
      // otherwise carry into the next server start.
      ECHOES.clear();
   }

   /**
    * Counts this player's queued echoes and the SPELL shots ArtsShots reports for them.
    */
   public static Map<String, Object> debug(ServerPlayer p) {
      int echoes = 0;
      for (Echo e : ECHOES) {
         if (e.owner.equals(p.getUUID())) {
            echoes++;
         }
      }
      return Map.of(
            "echoes", echoes,
            "bolts", ArtsShots.of(p.getUUID(), SPELL).size());
   }
}
