package dev.arcana.magic.deflectingaura;

import java.util.Optional;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Decides whether a projectile reaches a target body before a shield. */
public final class AuraCollisionOrder {
  private AuraCollisionOrder() {}

  /** A target-body contact wins only when it is nearer than the shield entry. */
  public static Optional<Vec3> beforeShield(
      Vec3 from, Vec3 shieldContact, AABB target, double margin) {
    // A negative or non-finite margin would give a broken box, so it is rejected.
    if (!Double.isFinite(margin) || margin < 0) throw new IllegalArgumentException("Invalid projectile contact margin");
    AABB bounds = target.inflate(margin);
    // A start point already inside the enlarged box counts as contact at the start.
    Optional<Vec3> contact = bounds.contains(from)
        ? Optional.of(from)
        : bounds.clip(from, shieldContact);
    // The 1.0e-8 slack makes a tie at the shield point go to the shield.
    return contact.filter(at -> from.distanceToSqr(at) < from.distanceToSqr(shieldContact) - 1.0e-8);
  }
}
