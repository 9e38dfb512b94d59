package dev.arcana.magic.arts.saint;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsBlast;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsShots;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;
import dev.arcana.magic.server.MagicServer;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Exodus Flame — a sun held in the caster's hand that charges while [use] is
 * held (up to HOLD ticks), then is fired as a slow heavy shot. On a hit, or
 * when it hits terrain, expires or is spent, it detonates once: a blast scaled
 * by the charge that sets enemies on fire, scorches the ground and lays fire.
 * Tier 1 leaves a burning core; tier 2 adds three smaller follow-up blasts.
 */
public final class ExodusFlame {
  public static final String SPELL = "arcana:exodus_flame";
  public static final int STYLE = 101;
  public static final int SUN = 0;   // the held sun
  public static final int ORB = 1;   // the fired star
  public static final int BLAST = 2; // the central detonation + ash scorch
  public static final int CORE = 3;  // the burning core (tier 1+)

  public static final int HOLD = 40;   // ticks to full charge
  static final double SPEED = 1.7;     // slow, heavy, legible
  static final int LIFE = 70;
  static final int CORE_TICKS = 100;

  public static final Art ART = Art.active(SPELL, STYLE, Art.Target.NONE, 0, ExodusFlame::release);

  private ExodusFlame() {}

  /** 0→1 hold charge over the HOLD window. */
  static double charge(int held) {
    // Math.clamp keeps the charge within 0 to 1, even if held goes negative or runs past HOLD.
    return Math.clamp(held / (double) HOLD, 0.0, 1.0);
  }

  /** Blast radius over hold charge, plus 0.75 per tier. */
  public static float radius(double charge, int tier) {
    // The radius runs from 3.5 blocks with no charge to 6.5 at full charge. Tier 2 at full charge
    // gives 8.0.
    return (float) (3.5 + 3.0 * charge + 0.75 * tier);
  }

  /** 8/20 × (1+0.04m) × (1+0.20 tier) over hold charge. */
  public static float damage(double charge, int mastery, int tier) {
    // The base runs from 8 at no charge to 20 at full charge. Half a charge at mastery 0, tier 0
    // gives 14.
    return (float) ((8.0 + 12.0 * charge) * (1.0 + 0.04 * mastery) * (1.0 + 0.20 * tier));
  }

  static void release(ServerPlayer p, ArtsCast c) {
    ServerLevel level = p.serverLevel();
    ArtsVisuals.Effect sun = ArtsVisuals.make(level, STYLE).part(SUN).owner(p)
        .target(p).power(c.mastery, c.tier).at(p.position()).radius(1.0)
        .duration(LIFE).live();
    ArtsTargets.sound(p, p.getEyePosition(), SoundEvents.FIRECHARGE_USE, 1.0f, 0.6f);
    // Charges while [use] is held; letting go (or reaching HOLD) throws at the current charge.
    ArtsTasks.start(p, SPELL, HOLD + 2, (task, tc, age) -> {
      if (age % 5 == 0) {
        ArtsTargets.sound(tc, tc.getEyePosition(), SoundEvents.FIRE_AMBIENT,
            1.2f, 0.6f + 0.5f * (float) charge(age));
      }
      // age > 0 skips the first tick, so a tap fires at a charge of at least 1/HOLD instead of
      // zero.
      if (age > 0 && (age >= HOLD || !MagicServer.INSTANCE.holding(tc, SPELL))) {
        // The "thrown" flag tells the end callback whether the sun effect was already closed by
        // the throw.
        task.put("thrown", true);
        ArtsVisuals.finish(sun.id(), 3);
        launch(tc, c, charge(age));
        return false;
      }
      return true;
    }, (task, tc, r) -> {
      if (task.get("thrown") == null) ArtsVisuals.finish(sun.id(), 12); // ended before the throw
    });
  }

  /** Fire the star DOWNRANGE carrying the charged payload. */
  static void launch(ServerPlayer p, ArtsCast c, double charge) {
    Vec3 look = p.getLookAngle();
    // The shot spawns 1.1 blocks ahead of the eyes and slightly lower, so it starts clear of the
    // caster.
    Vec3 from = p.getEyePosition().add(look.scale(1.1)).add(0, -0.25, 0);
    float dmg = damage(charge, c.mastery, c.tier);
    float rad = radius(charge, c.tier);
    ArtsShots.shot(p, SPELL, STYLE, ORB, from, look.scale(SPEED))
      .radius(0.45 + 0.35 * charge).life(LIFE).power(c.mastery, c.tier)
      .threat(dmg).put("charge", charge).fade(4)
      // a direct hit detonates — flag the shot so onEnd doesn't double-burst.
      .onHit((pl, s, e, at) -> { s.put("burst", true); detonate(pl, s, at); })
      // terrain / expiry / spent detonate once, unless a hit already burst it.
      .onEnd((pl, s, at, end) -> {
        // If the owner is null there is no one to credit with the blast, so ending this way does
        // not detonate.
        if (s.get("burst") != null || pl == null) return;
        if (end == ArtsShots.Ending.TERRAIN || end == ArtsShots.Ending.EXPIRED
            || end == ArtsShots.Ending.SPENT) detonate(pl, s, at);
      }).launch();
    ArtsTargets.sound(p, from, SoundEvents.BLAZE_SHOOT, 1.4f, 0.55f);
    ArtsTargets.sound(p, from, SoundEvents.GHAST_SHOOT, 0.9f, 0.7f);
  }

  /* ── the detonation (+ core, + follow-up bursts) ── */

  static void detonate(ServerPlayer owner, ArtsShots.Shot shot, Vec3 at) {
    // Shots without a stored charge detonate at half charge.
    double charge = shot.get("charge") instanceof Double dc ? dc : 0.5;
    int tier = shot.tier, mastery = shot.mastery;
    float rad = radius(charge, tier);
    float dmg = damage(charge, mastery, tier);
    blast(owner, at, rad, dmg, mastery, tier, shot.id.hashCode(), true);
    if (tier >= 1) core(owner, at, rad, mastery, tier);                       // the burning core
    // The follow-up blasts are placed using the shot's id hash, so the same shot always produces
    // the same layout.
    if (tier >= 2) followUps(owner, at, rad, dmg, mastery, shot.id.hashCode()); // greater: 3 follow-up blasts
  }

  /** One detonation: ArtsBlast.blast + ignition of the enemies caught + ash
   *  scorch + lingering fire. */
  static void blast(ServerPlayer owner, Vec3 at, float rad, float dmg, int mastery,
                    int tier, int seed, boolean loud) {
    ServerLevel level = owner.serverLevel();
    ArtsBlast.blast(owner, at, dmg, rad, tier, SPELL);
    // ignite the enemies caught in the blast.
    for (LivingEntity e : ArtsBlast.near(owner, at, rad)) e.igniteForSeconds(5 + tier * 2);
    // ash scorch around the impact + lingering fire.
    ArtsBlast.scorch(owner, at, rad + 2.5, seed);
    ArtsBlast.ignite(owner, at, rad + 1.5, 0.3, seed + 7);
    ArtsVisuals.make(level, STYLE).part(BLAST).owner(owner).power(mastery, tier)
        .at(at).radius(rad).duration(90).seed(seed).send();
    ArtsTargets.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), loud ? 5.0f : 3.0f, 0.55f);
    ArtsTargets.sound(level, at, SoundEvents.DRAGON_FIREBALL_EXPLODE, loud ? 3.0f : 2.0f, 0.75f);
    if (loud) {
      ArtsTargets.sound(level, at, SoundEvents.LIGHTNING_BOLT_THUNDER, 2.0f, 1.6f); // a sunlit crack, not a strike
      // A second, deeper explosion plays 7 ticks later, only on loud blasts, which keeps the
      // follow-ups quieter.
      ArtsTasks.later(owner, SPELL, 7, (t, o, a) -> {
        ArtsTargets.sound(level, at, SoundEvents.GENERIC_EXPLODE.value(), 3.0f, 0.4f);
        return false;
      });
    }
  }

  /** The burning core — a 5 s pool of heat within 0.55× the blast that hurts
   *  and ignites enemies every 10 ticks. */
  static void core(ServerPlayer owner, Vec3 at, float rad, int mastery, int tier) {
    ServerLevel level = owner.serverLevel();
    float coreRad = rad * 0.55f;
    ArtsVisuals.Effect fx = ArtsVisuals.make(level, STYLE).part(CORE).owner(owner)
        .power(mastery, tier).at(at).radius(coreRad).duration(CORE_TICKS + 20).live();
    // Hit damage is 2 + 0.1 per mastery level, applied every 10 ticks across 100 ticks, which
    // comes to 10 pulses.
    ArtsTasks.Task task = ArtsTasks.start(owner, SPELL, CORE_TICKS, (t, o, age) -> {
      if (age % 10 == 0) for (LivingEntity e : ArtsBlast.near(o, at, coreRad)) {
        ArtsTargets.hit(o, SPELL, e, at, 2.0f + mastery * 0.1f, ArtsDamage.FLAME);
        e.igniteForSeconds(3.0f);
      }
      if (age % 20 == 0) ArtsTargets.sound(level, at, SoundEvents.LAVA_AMBIENT, 1.5f, 0.7f);
      return true;
    }, (t, o, r) -> ArtsVisuals.finish(fx.id(), 30));
    // The core task is detached, so it continues on its own after the shot ends.
    task.detached = true;
  }

  /** GREATER: 3 follow-up blasts spread around the impact at 0.95× the radius,
   *  each 0.55× radius and 0.45× damage, 6/12/18 ticks later. */
  static void followUps(ServerPlayer owner, Vec3 at, float rad, float dmg,
                        int mastery, int seed) {
    for (int i = 0; i < 3; i++) {
      // Three spots are spaced 120° apart, each turned by a hash-based offset times 0.8.
      double ang = i * Math.PI * 2 / 3 + ArtsBlast.hash(seed, i) * 0.8;
      Vec3 spot = at.add(Math.cos(ang) * rad * 0.95, 0, Math.sin(ang) * rad * 0.95);
      final int idx = i;
      ArtsTasks.later(owner, SPELL, 6 + 6 * i, (t, o, a) -> {
        // The follow-ups always pass tier 2. Passing loud = false keeps them from queueing a
        // delayed explosion sound of their own.
        blast(o, spot, rad * 0.55f, dmg * 0.45f, mastery, 2, seed + 31 * (idx + 1), false);
        return false;
      });
    }
  }

  /** Visual effect ids of the four parts. */
  public static List<String> effects() {
    // The order of these ids matches the part indices SUN, ORB, BLAST and CORE.
    return List.of("saint_exodus_sun", "saint_exodus_orb", "saint_exodus_blast", "saint_exodus_core");
  }
}
