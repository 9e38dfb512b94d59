package dev.arcana.magic.arts.saint;

import dev.arcana.magic.arts.Art;
import dev.arcana.magic.arts.ArtsCast;
import dev.arcana.magic.arts.ArtsDamage;
import dev.arcana.magic.arts.ArtsTargets;
import dev.arcana.magic.arts.ArtsTasks;
import dev.arcana.magic.arts.ArtsVisuals;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

/**
 * Downburst — a wind column raised over the aimed enemy (or the aimed point)
 * that slams down after a short beat: force damage to every enemy under the
 * column, non-boss victims driven to the ground and pinned (no jumping, heavier
 * gravity, no flight), soft blocks in the column shredded. Tier 1 adds
 * Slowness II + Weakness II; tier 2 adds a twister that flings the victims up.
 * Bosses take the damage but are never pinned, debuffed or flung.
 */
public final class Downburst {
  public static final String SPELL = "arcana:downburst";
  public static final int STYLE = 106;
  public static final int STORM = 0;    // the compressed column held aloft
  public static final int TWISTER = 1;  // the spinning twister
  public static final int TWIST = 16;
  public static final int PIN = 60;
  public static final int REBOUND = 30;
  public static final int TWIRL = 50;
  static final double RANGE = 32.0;
  static final double RADIUS = 6.0;   // the column's reach (blocks)
  static final double SKY = 13.0;     // how high the column rises before the fall

  private static final ResourceLocation PINNED = ResourceLocation.parse("arcana:downburst_pin");

  public static final Art ART = Art.active(SPELL, STYLE, Art.Target.POINT, RANGE, Downburst::release);

  private Downburst() {}

  /** 10 × (1+0.04m) × (1+0.20 tier). */
  public static float damage(int mastery, int tier) {
    return (float) (10.0 * (1.0 + 0.04 * mastery) * (1.0 + 0.20 * tier));
  }

  static void release(ServerPlayer p, ArtsCast c) {
    ServerLevel level = p.serverLevel();
    // AIMED point: the mob nearest the crosshair within reach; else the struck
    // ground; else your own ground — the column always has somewhere to stand.
    LivingEntity aim = ArtsTargets.aimed(p, RANGE);
    // An aimed entity that is not an enemy is ignored, so an ally under the crosshair never moves
    // the column onto them.
    Vec3 mark;
    if (aim != null && ArtsTargets.enemy(p, aim)) mark = aim.position();
    else mark = c.point != null ? c.point : p.position();
    Vec3 ground = GlacierFall.ground(level, mark);
    // The column rises by the clear space above the ground, up to SKY, so slam, the hit box and
    // shred all use this rise rather than SKY.
    double rise = GlacierFall.headroom(level, ground, SKY);
    Vec3 sky = ground.add(0.0, rise, 0.0);
    ArtsVisuals.Effect fx = ArtsVisuals.make(level, STYLE).part(STORM).owner(p)
        .power(c.mastery, c.tier).at(sky).radius(RADIUS).duration(REBOUND)
        .seed(c.seed()).points(java.util.List.of(ground)).live();
    ArtsTargets.sound(level, sky, SoundEvents.ELYTRA_FLYING, 2.0f, 0.5f);          // rising whoosh
    ArtsTargets.sound(level, ground, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(),
        1.5f, 0.5f);                                                                 // drawn in

    List<LivingEntity> pinned = new ArrayList<>();
    // The task runs through TWIST + PIN ticks (76), plus TWIRL at tier 2 (126). The two extra
    // ticks of lifetime let the last age run before the task stops itself.
    int falls = TWIST + PIN + (c.tier >= 2 ? TWIRL : 0);
    ArtsTasks.Task t = ArtsTasks.start(p, SPELL, falls + 2, (task, pc, age) -> {
      // The column FALLS a beat after the rise reads.
      if (age == TWIST) slam(pc, c, ground, rise, pinned);
      // Pinned: held down (no jump, no flight) after the slam.
      if (age > TWIST && age <= TWIST + PIN) hold(pinned, age - TWIST);
      // Greater tier: the spinning twister gathers and flings the pinned.
      if (c.tier >= 2 && age == TWIST + REBOUND) twister(pc, c, ground, pinned);
      // The spin window starts one tick after the twister at age 46 and stays below 96, so spin
      // sees ages 1 to 49.
      if (c.tier >= 2 && age > TWIST + REBOUND && age < TWIST + REBOUND + TWIRL) {
        spin(pc, ground, age - TWIST - REBOUND);
      }
      return age < falls;
    }, (task, pc, r) -> {
      // The pin is a pair of transient modifiers, so it runs on every ending path. An entity that
      // was already unpinned is unaffected because removal works by id.
      for (LivingEntity q : pinned) unpin(q); // the pin always releases
      ArtsVisuals.finish(fx.id(), 10);
    });
    // The task is detached, so it keeps running independently of the cast.
    t.detached = true;
  }

  /** The fall: force damage to every enemy under the column, non-bosses driven
   *  down and pinned, then the soft blocks in the column shredded. */
  static void slam(ServerPlayer p, ArtsCast c, Vec3 ground, double rise, List<LivingEntity> pinned) {
    ServerLevel level = p.serverLevel();
    float dmg = damage(c.mastery, c.tier);
    // The box reaches 2 blocks below the ground and 2 blocks above the top of the column. The
    // horizontal distance check below trims its square footprint to a circle.
    AABB box = new AABB(ground.x - RADIUS, ground.y - 2, ground.z - RADIUS,
      ground.x + RADIUS, ground.y + rise + 2, ground.z + RADIUS);
    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
        q -> q.isAlive() && ArtsTargets.enemy(p, q))) {
      double dx = e.getX() - ground.x, dz = e.getZ() - ground.z;
      if (dx * dx + dz * dz > RADIUS * RADIUS) continue;
      // "Force-damaged" is every enemy; PIN/DEBUFF are boss-skipped.
      if (!ArtsTargets.hit(p, SPELL, e, ground.add(0, rise, 0), dmg, ArtsDamage.FORCE)) continue;
      Vec3 m = e.getDeltaMovement();
      // Sideways speed is cut to 20% and the vertical speed is replaced with a fixed 2.5 downward.
      e.setDeltaMovement(m.multiply(0.2, 0.0, 0.2).add(0.0, -2.5, 0.0)); // driven to the ground
      // hurtMarked pushes the new velocity to the client. Without it, a player's own motion would
      // override it.
      e.hurtMarked = true;
      if (ArtsTargets.boss(e)) continue; // never pinned, never held, never debuffed
      pin(e);                       // jumps and flight denied while pinned
      // Entities are only added to this list once they are pinned, so every entry is later
      // unpinned by hold, twister or the end callback.
      pinned.add(e);
      if (c.tier >= 1) { // standard: slow + weakness
        // Amplifier 1 is level II, and both effects last 60 ticks (3 s).
        e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1), p);
        e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 1), p);
      }
    }
    shred(p, ground, rise); // the column shreds the soft shell
    ArtsTargets.sound(level, ground, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 3.0f, 0.4f);
    ArtsTargets.sound(level, ground, SoundEvents.GENERIC_EXPLODE.value(), 2.0f, 0.5f); // landing
    ArtsTargets.sound(level, ground, SoundEvents.WITHER_SHOOT, 1.2f, 0.5f);
  }

  /** Pinned: zero jump strength + quadrupled gravity (a transient modifier pair). */
  static void pin(LivingEntity e) {
    AttributeInstance jump = e.getAttribute(Attributes.JUMP_STRENGTH);
    if (jump != null) jump.addOrUpdateTransientModifier(new AttributeModifier(PINNED, -1.0,
        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    AttributeInstance grav = e.getAttribute(Attributes.GRAVITY);
    if (grav != null) grav.addOrUpdateTransientModifier(new AttributeModifier(PINNED, 3.0,
        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
  }

  static void unpin(LivingEntity e) {
    AttributeInstance jump = e.getAttribute(Attributes.JUMP_STRENGTH);
    if (jump != null) jump.removeModifier(PINNED);
    AttributeInstance grav = e.getAttribute(Attributes.GRAVITY);
    if (grav != null) grav.removeModifier(PINNED);
  }

  /** Hold: deny upward movement + flight the whole pin window. */
  static void hold(List<LivingEntity> pinned, int age) {
    for (LivingEntity e : pinned) {
      if (!e.isAlive()) continue;
      // Flight is taken away on every tick, because a player could otherwise turn it back on
      // during the pin.
      if (e instanceof ServerPlayer sp) {
        if (sp.getAbilities().flying) { sp.getAbilities().flying = false; sp.onUpdateAbilities(); }
        if (sp.isFallFlying()) sp.stopFallFlying(); // no elytra dodge
      }
      Vec3 m = e.getDeltaMovement();
      // Only upward speed in the air is zeroed. Horizontal movement and falling are left alone.
      if (m.y > 0 && !e.onGround()) {
        e.setDeltaMovement(m.multiply(1, 0, 1));
        e.hurtMarked = true;
      }
    }
    // When age reaches PIN, the modifiers come off. The list stays filled, so the end callback
    // runs unpin again.
    if (age == PIN) for (LivingEntity e : pinned) unpin(e); // the pin lifts
  }

  /** The spinning twister around the column: releases the pin, damages and flings enemies up. */
  static void twister(ServerPlayer p, ArtsCast c, Vec3 ground, List<LivingEntity> pinned) {
    ServerLevel level = p.serverLevel();
    // The pin is lifted and the list cleared before the fling. Otherwise the quadrupled gravity
    // would cut the launch short, and hold would keep cancelling the upward speed.
    for (LivingEntity e : pinned) unpin(e);
    pinned.clear();
    ArtsVisuals.make(level, STYLE).part(TWISTER).owner(p).power(c.mastery, c.tier)
        .at(ground).radius(RADIUS).duration(TWIRL).seed(c.seed() + 1).live();
    // The twister box reaches only 6 blocks above the ground, much lower than the column.
    AABB box = new AABB(ground.x - RADIUS, ground.y - 2, ground.z - RADIUS,
      ground.x + RADIUS, ground.y + 6, ground.z + RADIUS);
    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
        q -> q.isAlive() && ArtsTargets.enemy(p, q))) {
      double dx = e.getX() - ground.x, dz = e.getZ() - ground.z;
      if (dx * dx + dz * dz > RADIUS * RADIUS) continue;
      ArtsTargets.hit(p, SPELL, e, ground, damage(c.mastery, c.tier) * 0.60f, ArtsDamage.FORCE);
      if (ArtsTargets.boss(e)) continue;
      // The gathered victim is HURTLED up and sideways around the column.
      Vec3 tangent = new Vec3(-dz, 0, dx);
      // A victim standing almost exactly at the centre has no defined tangent, so it is only
      // thrown straight up.
      tangent = tangent.lengthSqr() < 1.0E-4 ? Vec3.ZERO : tangent.normalize().scale(0.45);
      e.setDeltaMovement(tangent.x, 1.65, tangent.z);
      e.hurtMarked = true;
    }
    ArtsTargets.sound(level, ground, SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 3.0f, 0.7f);
    ArtsTargets.sound(level, ground, SoundEvents.ELYTRA_FLYING, 2.5f, 0.7f);
  }

  /** Spinning twister: the whirl keeps sounding, rising in pitch. */
  static void spin(ServerPlayer p, Vec3 ground, int age) {
    if (age % 10 == 0) {
      ServerLevel level = p.serverLevel();
      // Pitch rises by 0.01 per tick. At age 40 it plays at 1.0.
      ArtsTargets.sound(level, ground.add(0, 4.0, 0), SoundEvents.ELYTRA_FLYING, 1.5f, 0.6f + age * 0.01f);
    }
  }

  /** Breaks up to 600 shreddable, safe blocks in the column (no drops). */
  static void shred(ServerPlayer p, Vec3 ground, double rise) {
    ServerLevel level = p.serverLevel();
    BlockPos center = BlockPos.containing(ground);
    int r = (int) Math.ceil(RADIUS);
    int top = (int) Math.ceil(rise);
    int done = 0;
    // All three loops stop once 600 blocks are broken, which caps the work done in one tick.
    for (int dy = -2; dy <= top && done < 600; dy++)
      for (int dx = -r; dx <= r && done < 600; dx++)
        for (int dz = -r; dz <= r && done < 600; dz++) {
          if (dx * dx + dz * dz > RADIUS * RADIUS) continue;
          BlockPos bp = center.offset(dx, dy, dz);
          // Unloaded positions are skipped so the shred never loads chunks.
          if (!level.isLoaded(bp)) continue;
          BlockState s = level.getBlockState(bp);
          if (!shreddable(s) || !ArtsTargets.safeBlock(p, bp)) continue;
          level.destroyBlock(bp, false, p); // shreds, never drops
          done++;
        }
  }

  /** The shred set stays proper to leaves, plants, snow, and glass. */
  static boolean shreddable(BlockState s) {
    // Blocks with a block entity are excluded, so containers and similar blocks are never
    // destroyed.
    if (s.isAir() || s.hasBlockEntity()) return false;
    return s.is(BlockTags.LEAVES)
      || s.is(BlockTags.FLOWERS)
      || s.is(BlockTags.REPLACEABLE_BY_TREES)
      || s.is(Blocks.SNOW)
      || s.is(Tags.Blocks.GLASS_BLOCKS)
      || s.is(Tags.Blocks.GLASS_PANES)
      || s.is(Blocks.SHORT_GRASS)
      || s.is(Blocks.TALL_GRASS)
      || s.is(Blocks.FERN)
      || s.is(Blocks.LARGE_FERN)
      || s.is(Blocks.DEAD_BUSH);
  }
}
