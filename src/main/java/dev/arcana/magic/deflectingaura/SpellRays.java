/*
 * Casts server-side spell rays and resolves what stops them and what happens next. traceTargets
 * finds the nearest contact along a segment among terrain, living entities, their part entities,
 * optional protection shields and arts barriers. defend asks ArtsDefense, then absorption, then
 * deflection, and then the Soul Concord partner in the same order, whether a struck body stops or
 * redirects the ray. fire chains trace and defend, relaunching from each deflection point with the
 * defender as the new owner, reporting each drawn Segment and at most one final Impact. A
 * thread-local holds the AuraAttack while ArtsDefense runs, and attack() exposes it.
 */
package dev.arcana.magic.deflectingaura;

import dev.arcana.magic.absorbingaura.AbsorbingAura;
import dev.arcana.magic.arts.ArtsBarriers;
import dev.arcana.magic.arts.ArtsDefense;
import dev.arcana.magic.arts.newspells.SoulConcord;
import dev.arcana.magic.butterfly.ButterflyAegis;
import dev.arcana.magic.clash.SpellClash;
import dev.arcana.magic.eyes.NewEyePowers;
import dev.arcana.magic.fire.FireWorld;
import dev.arcana.magic.saint.SaintTargets;
import dev.arcana.magic.shield.ProtectionShields;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/** Shared server-side ray geometry and visible deflection-aura interception. */
public final class SpellRays {
  /**
   * fire runs bounces 0 through 4, so a ray draws at most five segments and ends silently if the
   * fifth is deflected too.
   */
  public static final int MAX_REFLECTIONS = 4;

  /**
   * terrain is true when a block, shield or barrier stopped the ray; target is null whenever no
   * body was reached.
   */
  public record Contact(Vec3 at, LivingEntity target, boolean terrain) {}

  /** A null {@code outgoing} means absorbed. */
  public record Defense(ServerPlayer owner, Vec3 outgoing, double amplify) {
    public Defense(ServerPlayer owner, Vec3 outgoing) {
      this(owner, outgoing, 1.0);
    }
  }

  public record Segment(ServerPlayer owner, Vec3 from, Vec3 to) {}

  public record Impact(ServerPlayer owner, Vec3 from, Contact contact) {}

  /**
   * Set only around ArtsDefense.defend and then restored to the value found on entry, so a nested
   * defend on the same thread sees its own attack and the outer one is put back afterwards.
   */
  private static final ThreadLocal<AuraAttack> ATTACK = new ThreadLocal<>();

  /** The attack being defended on this thread, or UNKNOWN outside a defense check. */
  public static AuraAttack attack() {
    var current = ATTACK.get();
    return current == null ? AuraAttack.UNKNOWN : current;
  }

  private SpellRays() {}

  /** Traces against enemies of the owner that also pass the filter. */
  public static Contact trace(
      ServerPlayer owner,
      Vec3 from,
      Vec3 to,
      double width,
      Predicate<LivingEntity> filter) {
    // Never checks protection shields, because it passes false.
    return traceTargets(owner, from, to, width, target -> SaintTargets.enemy(owner, target) && filter.test(target), false);
  }

  public static Contact traceTargets(
      ServerPlayer owner,
      Vec3 from,
      Vec3 to,
      double width,
      Predicate<LivingEntity> eligible,
      boolean protectionShields) {
    var direction = to.subtract(from);
    // A squared length under 1e-10 means a segment shorter than 1e-5, which yields a contact at
    // from with no body and no terrain.
    if (direction.lengthSqr() < 1e-10) return new Contact(from, null, false);
    var level = owner.serverLevel();
    // The aim is capped at 256 blocks before the block clip, and end starts at that clip's
    // location.
    var loaded =
        FireWorld.loadedAim(level, from, direction.normalize(), Math.min(256, direction.length()));
    var terrain =
        level.clip(
            new ClipContext(from, loaded, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
    var end = terrain.getLocation();
    double nearest = from.distanceToSqr(end);
    LivingEntity body = null;
    // Candidates are gathered in a box around from to the block end, inflated by width + 1; each
    // closer box hit shortens end, so later candidates must be nearer still, and a start inside a
    // box counts as distance zero.
    for (var target :
        level.getEntitiesOfClass(
            LivingEntity.class, new AABB(from, end).inflate(width + 1), eligible)) {
      // Players whose aura can intercept this ray get a slightly padded hitbox.
      var padded =
          width
              + (target instanceof ServerPlayer partner
                      && (DeflectingAura.canDeflect(partner, owner)
                              || AbsorbingAura.canAbsorb(partner, owner)
                              || SoulConcord.partnerAura(partner))
                  ? 0.12
                  : 0.0);
      var box = target.getBoundingBox().inflate(padded);
      var hit = box.contains(from) ? Optional.of(from) : box.clip(from, end);
      if (hit.isPresent() && from.distanceToSqr(hit.get()) < nearest) {
        nearest = from.distanceToSqr(hit.get());
        end = hit.get();
        body = target;
      }
    }
    // Parts are searched with the possibly shortened end and are not padded; a part hit is
    // credited to its living parent, which must itself pass eligible.
    for (var part :
        level.getEntities(
            (Entity) null,
            new AABB(from, end).inflate(width + 1),
            entity ->
                entity instanceof PartEntity<?> piece
                    && piece.getParent() instanceof LivingEntity living
                    && eligible.test(living))) {
      var box = part.getBoundingBox().inflate(width);
      var hit = box.contains(from) ? Optional.of(from) : box.clip(from, end);
      if (hit.isPresent() && from.distanceToSqr(hit.get()) < nearest) {
        nearest = from.distanceToSqr(hit.get());
        end = hit.get();
        body = (LivingEntity) ((PartEntity<?>) part).getParent();
      }
    }
    boolean shield = false;
    if (protectionShields) {
      var contact = ProtectionShields.clip(level, from, end, owner);
      if (contact != null) {
        // Shields stop the ray; bodies behind them are unreachable.
        end = contact.at();
        body = null;
        shield = true;
      }
    }
    // Barriers are checked last over the final segment and override any body or shield, giving a
    // contact with no body and terrain set.
    var block = ArtsBarriers.blocks(level, owner, from, end);
    if (block != null) return new Contact(block, null, true);
    // For example, a ray that reaches a body standing before a wall reports terrain false, because
    // body is set.
    return new Contact(end, body, shield || body == null && terrain.getType() == HitResult.Type.BLOCK);
  }

  /** Primary body wins; Soul Concord forwards only when that body's own defenses fail. */
  public static Defense defend(
      ServerPlayer owner, LivingEntity target, Vec3 incoming, Vec3 at, double threat) {
    // Uses AuraAttack.UNKNOWN as the attack.
    return defend(owner, target, incoming, at, threat, AuraAttack.UNKNOWN);
  }

  /**
   * Returns null when nothing stops the ray; otherwise a Defense whose owner is the body that
   * stopped it, with a null outgoing when the ray was absorbed.
   */
  public static Defense defend(
      ServerPlayer owner,
      LivingEntity target,
      Vec3 incoming,
      Vec3 at,
      double threat,
      AuraAttack attack) {
    // Runs for every call, including the accurate-caster bypass on the next line.
    NewEyePowers.rayHit(owner, target, attack);
    // Accurate casters' non-field rays ignore every defense.
    if (attack.kind() != AuraAttack.Kind.FIELD && NewEyePowers.accurate(owner)) return null;
    // The entry value is saved so it can be restored in both finally blocks.
    var outerAttack = ATTACK.get();
    ATTACK.set(attack);
    Defense defense;
    try {
      defense = ArtsDefense.defend(owner, target, incoming, at, threat);
    } finally {
      if (outerAttack == null) ATTACK.remove();
      else ATTACK.set(outerAttack);
    }
    if (defense != null) return defense;
    // Bodies that are not players, and a null target, get no aura or concord checks.
    if (!(target instanceof ServerPlayer defender)) return null;
    // Absorption is checked before deflection, so a body that could do both absorbs.
    if (AbsorbingAura.absorbRay(defender, owner, incoming, at, threat, attack)) {
      return new Defense(defender, null);
    }
    var outgoing = DeflectingAura.deflectRay(defender, owner, incoming, at, threat, attack);
    if (outgoing != null) return new Defense(defender, outgoing, AuraActivations.amplify(defender));
    if (!SoulConcord.active(defender)) return null;
    var partner = SoulConcord.session(defender).other(defender);
    // The concord partner runs the same full defense pipeline as the primary body.
    ATTACK.set(attack);
    try {
      defense = ArtsDefense.defend(owner, partner, incoming, at, threat);
    } finally {
      if (outerAttack == null) ATTACK.remove();
      else ATTACK.set(outerAttack);
    }
    if (defense != null) return defense;
    if (AbsorbingAura.absorbRay(partner, owner, incoming, at, threat, attack)) {
      return new Defense(partner, null);
    }
    outgoing = DeflectingAura.deflectRay(partner, owner, incoming, at, threat, attack);
    return outgoing == null ? null : new Defense(partner, outgoing, AuraActivations.amplify(partner));
  }

  public static void fire(
      ServerPlayer owner,
      Vec3 from,
      Vec3 to,
      double width,
      float damage,
      Consumer<Segment> visuals,
      Consumer<Impact> hit) {
    // Accepts every target and uses the default beam attack.
    fire(owner, from, to, width, damage, target -> true, visuals, hit);
  }

  public static void fire(
      ServerPlayer owner,
      Vec3 from,
      Vec3 to,
      double width,
      float damage,
      Consumer<Segment> visuals,
      Consumer<Impact> hit,
      AuraAttack attack) {
    // Accepts every target.
    fire(owner, from, to, width, damage, target -> true, visuals, hit, attack);
  }

  public static void fire(
      ServerPlayer owner,
      Vec3 from,
      Vec3 to,
      double width,
      float damage,
      Predicate<LivingEntity> filter,
      Consumer<Segment> visuals,
      Consumer<Impact> hit) {
    // Defaults to AuraAttack.beam(null).
    fire(owner, from, to, width, damage, filter, visuals, hit, AuraAttack.beam(null));
  }

  /** The declared intent is retained through a bounded deflection chain. */
  public static void fire(
      ServerPlayer owner,
      Vec3 from,
      Vec3 to,
      double width,
      float damage,
      Predicate<LivingEntity> filter,
      Consumer<Segment> visuals,
      Consumer<Impact> hit,
      AuraAttack attack) {
    var direction = to.subtract(from).normalize();
    // Total travel is capped at 256 blocks; each segment's length and a further 0.08 per bounce
    // are charged against it, and the loop stops once 0.01 or less remains.
    double remaining = Math.min(256, from.distanceTo(to));
    for (int bounce = 0; bounce <= MAX_REFLECTIONS && remaining > 1e-2; remaining -= 0.08, bounce++) {
      var contact = trace(owner, from, from.add(direction.scale(remaining)), width, filter);
      // A non-null point ends the ray there with a visual segment but no Impact and no defense
      // check.
      var transmuted = ButterflyAegis.travel(owner, from, contact.at(), width);
      if (transmuted != null) {
        visuals.accept(new Segment(owner, from, transmuted));
        return;
      }
      if (bounce == 0) {
        // Only the unreflected first segment can clash.
        var clash = SpellClash.beam(owner, null, from, contact.at(), width * 2, damage);
        if (clash != null) {
          visuals.accept(new Segment(owner, from, clash));
          return;
        }
      }
      visuals.accept(new Segment(owner, from, contact.at()));
      // For example, a 10-block ray deflected at 6 blocks leaves 4, then 3.92 after the loop's
      // 0.08, for the next segment.
      remaining -= from.distanceTo(contact.at());
      // After a deflection owner is the deflector, so enemy filtering and defenses in later
      // segments are judged from that player's side.
      var defense = defend(owner, contact.target(), direction, contact.at(), damage, attack);
      if (defense == null) {
        // Also reached when the segment hit nothing or only terrain, since a null target yields no
        // defense.
        hit.accept(new Impact(owner, from, contact));
        return;
      }
      // Absorption, or a deflection on the last allowed bounce, ends the ray with no Impact.
      if (defense.outgoing() == null || bounce == MAX_REFLECTIONS) return;
      owner = defense.owner();
      direction = defense.outgoing();
      // The next segment starts 0.08 past the contact point along the new direction, the same 0.08
      // the loop update charges against remaining.
      from = contact.at().add(direction.scale(0.08));
    }
  }
}
