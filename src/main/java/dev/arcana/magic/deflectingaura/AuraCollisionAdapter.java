package dev.arcana.magic.deflectingaura;

import net.minecraft.world.entity.Entity;

/** Projectile collision facts used by the auras. */
public interface AuraCollisionAdapter {
  /**
   * True when the projectile may collide with this target.
   */
  boolean arcanaAuraCanHit(Entity target);

  /**
   * Margin by which a target's box is enlarged for contact tests.
   */
  float arcanaAuraCollisionMargin();
}
