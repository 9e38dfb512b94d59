/*
 * Defines a combo as a named cooldown plus a timed list of steps, each casting an existing
 * non-combo spell. validate enforces every bound. id hashes the full JSON form, so any change to
 * name, timing or order gives a new id. cooldownKey depends only on the set of spells used.
 */
package dev.arcana.magic.combo;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.text.ArgRefusal;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/** Immutable Combo Creator data. Reordering or duration edits therefore create new spells. */
public record ComboRecipe(String name, int cooldownTicks, List<Step> steps) {
  public static final int MAX_STEPS = 12;
  public static final int MAX_TIME = 2400;
  public static final int MAX_BUFF = 12000;
  public static final int MAX_COOLDOWN = 72000;

  public record Step(
      String spell,
      int startTicks,
      int castTicks,
      int buffTicks,
      int tier,
      String variant,
      boolean self) {
    /** Tick at which the cast of this step completes. */
    public int releaseTick() {
      return startTicks + castTicks;
    }
  }

  public void validate() {
    // The name must be 1 to 40 characters, not blank, and free of control characters and the §
    // formatting sign.
    if (name == null
        || name.isBlank()
        || name.length() > 40
        || name.chars().anyMatch(c -> Character.isISOControl(c) || c == '\u00a7'))
      throw ArgRefusal.of("arcana.combo.name_invalid");
    if (cooldownTicks < 0 || cooldownTicks > MAX_COOLDOWN)
      throw ArgRefusal.of("arcana.combo.cooldown_range");
    if (steps == null || steps.isEmpty() || steps.size() > MAX_STEPS)
      throw ArgRefusal.of("arcana.combo.step_count");
    for (Step step : steps) {
      // Steps may only reference plain namespace:path spell ids; combo ids are rejected, so combos
      // cannot nest.
      if (step == null
          || step.spell == null
          || !step.spell.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
          || isCombo(step.spell))
        throw ArgRefusal.of("arcana.combo.original_only");
      // The release tick is bounded separately. For example, start 2000 with cast 500 passes both
      // single checks but releases at 2500, which is over MAX_TIME.
      if (step.startTicks < 0
          || step.startTicks > MAX_TIME
          || step.castTicks < 0
          || step.castTicks > MAX_TIME
          || step.releaseTick() > MAX_TIME
          || step.buffTicks < 0
          || step.buffTicks > MAX_BUFF
          || step.tier < 0
          || step.tier > 2
          || step.variant == null
          || step.variant.length() > 100)
        throw ArgRefusal.of("arcana.combo.timeline_range");
    }
  }

  public static boolean isCombo(String id) {
    return id != null && id.startsWith("arcana:combo/");
  }

  public String id() {
    return "arcana:combo/"
        + UUID.nameUUIDFromBytes(MagicCatalog.JSON.toJson(this).getBytes(StandardCharsets.UTF_8));
  }

  public String cooldownKey() {
    // Uses distinct, sorted spell ids; for example, b:x, a:y, b:x give a:y|b:x. Reordered or
    // retimed combos over the same spells therefore share one cooldown.
    List<String> spells = steps.stream().map(Step::spell).distinct().sorted().toList();
    return "arcana:combo_cooldown/"
        + UUID.nameUUIDFromBytes(String.join("|", spells).getBytes(StandardCharsets.UTF_8));
  }

  public int length() {
    // Latest release tick over all steps, or 0 if there are none; releases at 40 and 90 give 90.
    return steps.stream().mapToInt(Step::releaseTick).max().orElse(0);
  }
}
