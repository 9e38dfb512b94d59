/*
 * Pure static tuning functions for the air-slash spell, with no stored state. Each function clamps
 * its inputs before using them: level to 0..10, and rank to a tier of 0..2. It then maps them
 * through small tier tables or linear level formulas to produce cast interval, width, speed,
 * pierce, block-cutting budget, hardness limit and throw pitch. The caster's UUID
 * deterministically picks one of four swing variants and a per-caster roll jitter, and animation()
 * swaps in a matching cast animation.
 */
package dev.arcana.magic.airslash;

import dev.arcana.animation.api.AnimationDefinition;

import java.util.List;
import java.util.UUID;

public final class AirSlashBalance {
  private AirSlashBalance() {}

  public static final String SPELL = "arcana:air_slashes";
  public static final String FEATURE = "Air Slashes";
  public static final String EFFECTS = FEATURE + " (effects)";

  public static final double BASE_DAMAGE = 3.0;
  public static final double RANGE = 40.0;
  public static final double MAX_MOTION_SQR = 64.0;
  public static final int RELEASE_TICK = 1;
  public static final int FASTEST = 3;
  public static final int LIFETIME = 40;
  // Client-side visual lifetime, longer than the server's LIFETIME.
  public static final int CLIENT_LIFETIME = 60;
  public static final float BASE_HALF_WIDTH = 1.2F;

  public static final List<String> SOUNDS =
      List.of("air_slash_throw", "air_slash_heavy", "air_slash_hit", "air_slash_cut");

  /**
   * Every level-based formula goes through this, so level 15 behaves exactly like level 10 and
   * negative levels like 0.
   */
  public static int level(int level) {
    return Math.clamp(level, 0, 10);
  }

  public static int tier(int rank) {
    return Math.clamp(rank, 0, 2);
  }

  /**
   * Only tier 0 depends on level: level 0 gives 30 and level 10 gives 20. Tiers 1 and 2 are fixed
   * at 8 and 3.
   */
  public static int interval(int level, int rank) {
    return switch (tier(rank)) {
      case 1 -> 8;
      case 2 -> 3;
      default -> 30 - AirSlashBalance.level(level);
    };
  }

  /**
   * Subtracts one from the interval unless it is already at or below FASTEST (3). Tier 2 therefore
   * gets 0, and tier 0 at level 10 gets 20 - 1 = 19.
   */
  public static int cooldownExtension(int level, int rank) {
    var max = interval(level, rank);
    return max > FASTEST ? max - 1 : 0;
  }

  public static double tierScale(int rank) {
    return switch (tier(rank)) {
      case 1 -> 1.3;
      case 2 -> 2.0;
      default -> 1.0;
    };
  }

  /**
   * Level and tier scale multiply. Level 5 at tier 1 gives 1.2 * 1.3 * 1.3 = 2.028.
   */
  public static float halfWidth(int level, int rank) {
    return (float) (BASE_HALF_WIDTH * (1.0 + 0.06 * level(level)) * tierScale(rank));
  }

  /**
   * Level 10 at tier 2 gives 1.5 * 1.6 * 1.25 = 3.0.
   */
  public static double speed(int level, int rank) {
    var levels = 1.5 * (1.0 + 0.06 * level(level));
    return levels
        * switch (tier(rank)) {
          case 1 -> 1.1;
          case 2 -> 1.25;
          default -> 1.0;
        };
  }

  public static int pierce(int rank) {
    return switch (tier(rank)) {
      case 1 -> 4;
      case 2 -> 6;
      default -> 2;
    };
  }

  public static int cutBudget(int rank) {
    return switch (tier(rank)) {
      case 1 -> 20;
      case 2 -> 48;
      default -> 0;
    };
  }

  /**
   * Tier 0 returns -1.0, the only negative value, matching its cut budget of 0.
   */
  public static float maxHardness(int rank) {
    return switch (tier(rank)) {
      case 1 -> 3.0F;
      case 2 -> 5.0F;
      default -> -1.0F;
    };
  }

  public static float throwPitch(int rank) {
    return switch (tier(rank)) {
      case 1 -> 1.1F;
      case 2 -> 0.85F;
      default -> 1.0F;
    };
  }

  // Roll angles of the swing variants.
  private static final double[] SWING_ROLL = {
    0.0, Math.PI / 2.0, -Math.PI / 4.0, Math.PI / 4.0
  };

  public static int variant(UUID caster) {
    // floorMod keeps the index in 0..3 even when hashCode is negative.
    return Math.floorMod(caster.hashCode(), SWING_ROLL.length);
  }

  // Roll jitter of ±12° derived from the UUID's high bits, so it is stable per caster.
  public static float roll(UUID caster) {
    // The unsigned shift makes the value non-negative, so % 1000 lies in 0..999. Dividing by 999
    // and subtracting 0.5 gives -0.5..0.5, which times 24° spans ±12°; a remainder of 999 yields
    // exactly +12°.
    var jitter =
        ((caster.getMostSignificantBits() >>> 11) % 1000L / 999.0 - 0.5) * Math.toRadians(24.0);
    return (float) (SWING_ROLL[variant(caster)] + jitter);
  }

  public static AnimationDefinition animation(String ability, AnimationDefinition base, UUID caster) {
    // Other abilities, or a null base, pass through untouched.
    if (!SPELL.equals(ability) || base == null) {
      return base;
    }
    var variant = variant(caster);
    if (variant == 0) {
      return base;
    }
    // For variant 2 the id becomes "arcana:air_slashes_cast_v2", with "_fp" and "_tp" appended for
    // the other two ids.
    var id = SPELL + "_cast_v" + variant;
    return new AnimationDefinition(id, id + "_fp", id + "_tp");
  }

  public static double finite(double value, double min, double max, double fallback) {
    // NaN and infinities yield the fallback instead of being clamped. Math.clamp throws if min
    // exceeds max.
    return Double.isFinite(value) ? Math.clamp(value, min, max) : fallback;
  }
}
