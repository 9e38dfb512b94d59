package dev.arcana.magic.rebirth;

import dev.arcana.magic.antimagic.AntiMagic;
import dev.arcana.magic.progression.SpellBooks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * The uniques granted by Rebirth, and (for the rolled ones) the deterministic per-player,
 * per-cycle roll.
 *
 * <p>Id lists, tier math and the roll itself, pure of Minecraft.
 */
public final class RebirthUnique {

  private RebirthUnique() {
  }

  // --- SKILLS -------
  /** Tier 1. */
  public static final String SOUL_MEMORY = "arcana:soul_memory";
  /** Tier 2. */
  public static final String SOVEREIGN_SOUL = "arcana:sovereign_soul";

  // --- SPELLS -------
  /** Tier 2, granted at the highest rebirth tier. */
  public static final String GENESIS = "arcana:genesis";
  /** The unique aspect pool rolled from on each rebirth. */
  public static final List<String> ROLLED =
      List.of(
          "arcana:heart_unbound",
          "arcana:transposition",
          "arcana:glintblood",
          "arcana:epitaph",
          "arcana:crooked_heaven",
          "arcana:rulewright",
          "arcana:unmaking_cut",
          "arcana:the_one_i_was",
          "arcana:nameless");

  /** The complete granted skill set. */
  public static final List<String> SKILLS = List.of("arcana:soul_memory", "arcana:sovereign_soul");

  /** The complete granted spell set. */
  public static final List<String> SPELLS =
      Stream.concat(Stream.of(GENESIS), ROLLED.stream()).toList();

  private static final Set<String> SKILL_IDS = Set.copyOf(SKILLS);
  private static final Set<String> SPELL_IDS = Set.copyOf(SPELLS);
  private static final Set<String> ROLLED_IDS = Set.copyOf(ROLLED);

  // --- lookups ------------------------------------------------------------------------------

  /** True for a unique skill. */
  public static boolean isUniqueSkill(String id) {
    return id != null && SKILL_IDS.contains(id);
  }

  /** True for a unique spell — granted, rolled, an anti-magic technique, or arcana:call_nimbus. */
  public static boolean isUniqueSpell(String id) {
    // Unique spells also include anti-magic techniques and call_nimbus, which are not in SPELLS
    // and so never roll.
    return id != null
        && (SPELL_IDS.contains(id) || AntiMagic.isTechnique(id) || "arcana:call_nimbus".equals(id));
  }

  /** True for an aspect from the rolled pool. */
  public static boolean isRolled(String id) {
    return id != null && ROLLED_IDS.contains(id);
  }

  /** True for any unique knowledge. */
  public static boolean isUnique(String id) {
    return id != null && (SKILL_IDS.contains(id) || isUniqueSpell(id) || isUniqueTome(id));
  }

  /**
   * A unique spell's tome, by the book id derived from its spell id.
   */
  public static boolean isUniqueTome(String book) {
    if (book == null || !book.startsWith("arcana:spell_book/")) {
      return false;
    }
    for (String spell : SPELLS) {
      // Each candidate book id is worked out from its spell id on every call; nothing is cached.
      if (SpellBooks.id(spell).equals(book)) {
        return true;
      }
    }
    for (String spell : AntiMagic.TECHNIQUES) {
      if (SpellBooks.id(spell).equals(book)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tier a unique belongs to: 1 for Soul Memory and every rolled aspect, 2 for any other unique,
   * 0 for anything else.
   */
  public static int tierOf(String id) {
    if (SOUL_MEMORY.equals(id) || isRolled(id)) {
      return 1;
    }
    return isUnique(id) ? 2 : 0;
  }

  /**
   * Roll an aspect a soul does not yet hold, deterministically in the inputs given. The outcome
   * varies per player and cycle because the inputs differ.
   *
   * @param held the aspects already known
   * @param available an optional extra gate an offered aspect must also pass
   * @return a not-yet-held aspect id, or {@code null} if none is left to be given
   */
  public static String roll(
      UUID soul, int cycle, Collection<String> held, Predicate<String> available) {
    if (soul == null) {
      return null;
    }
    ArrayList<String> left = new ArrayList<>();
    int heldCount = 0;
    // Aspects already held count toward the seed even though they are not offered; ones the gate
    // refuses count toward neither.
    for (String aspect : ROLLED) {
      if (held != null && held.contains(aspect)) {
        heldCount++;
        continue;
      }
      if (available != null && !available.test(aspect)) {
        continue;
      }
      left.add(aspect);
    }
    if (left.isEmpty()) {
      return null;
    }
    // Identical inputs always give the same aspect; adding heldCount changes the seed after each
    // win, even within one cycle.
    long seed =
        soul.getMostSignificantBits() * 31L
            + soul.getLeastSignificantBits()
            + cycle * 7919L
            + heldCount * 104729L;
    return left.get(new Random(seed).nextInt(left.size()));
  }

  /**
   * One bit per rolled aspect held.
   */
  public static int mask(Collection<String> held) {
    int out = 0;
    if (held == null) {
      return 0;
    }
    // The bit position is the index in ROLLED, so reordering that list reassigns bits already
    // stored; only 31 bits are used, which keeps the sign bit clear.
    for (int i = 0; i < ROLLED.size() && i < 31; i++) {
      if (held.contains(ROLLED.get(i))) {
        out |= 1 << i;
      }
    }
    return out;
  }

  /** Read the bit back — any id outside the pool is false. */
  public static boolean inMask(int mask, String aspect) {
    int at = aspect == null ? -1 : ROLLED.indexOf(aspect);
    // Anything outside the pool, or at index 31 or above, reads as false.
    return at >= 0 && at < 31 && (mask & (1 << at)) != 0;
  }
}
