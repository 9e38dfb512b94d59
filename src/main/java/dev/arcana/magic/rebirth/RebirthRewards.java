package dev.arcana.magic.rebirth;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicProfile;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * What a completed Reincarnation bestows, and how the uniques a player is owed are put back onto
 * their live profile.
 */
public final class RebirthRewards {

  private RebirthRewards() {}

  /** Bestow every unconditional gift of having been reborn to {@code tier}, once only. */
  public static void grant(ServerPlayer player, RebirthData state, int tier) {
    // Set.add returning true gates the reveal, so repeating grant never shows a gift twice.
    if (state.uniqueSkills.add(RebirthUnique.SOUL_MEMORY)) {
      revealed(player, 0, RebirthUnique.SOUL_MEMORY, tier);
    }

    // The tier is normalised through RebirthBalance before comparing, so only its top tier gets
    // these two gifts.
    if (RebirthBalance.tier(tier) == 2) {
      if (state.uniqueSkills.add(RebirthUnique.SOVEREIGN_SOUL)) {
        revealed(player, 0, RebirthUnique.SOVEREIGN_SOUL, tier);
      }
      if (state.uniqueSpells.add(RebirthUnique.GENESIS)) {
        revealed(player, 1, RebirthUnique.GENESIS, tier);
      }
    }

    roll(player, state, tier);
    // Restore runs last so everything added above, including a rolled win, reaches the live
    // profile in the same call.
    restore(player, state, MagicServer.INSTANCE.profile(player));
  }

  /** Roll one chance at an as-yet-unknown unique aspect; returns the id, or null when none was won. */
  public static String roll(ServerPlayer player, RebirthData state, int tier) {
    String won =
        RebirthUnique.roll(
            player.getUUID(),
            state.rebirths,
            state.uniqueSpells,
            id -> MagicCatalog.INSTANCE.spell(id) != null);
    // A duplicate id returned by the roll counts as no win, so the same aspect is never revealed
    // twice.
    if (won == null || !state.uniqueSpells.add(won)) {
      return null;
    }
    // The reveal shows at least tier 1, even when the balance tier is 0.
    revealed(player, 1, won, Math.max(1, RebirthBalance.tier(tier)));
    return won;
  }

  /**
   * Re-assert every unique the player is owed onto their live profile. A unique the catalog does
   * not know is quietly skipped, never granted.
   */
  public static void restore(ServerPlayer player, RebirthData state, MagicProfile profile) {
    for (String skill : state.uniqueSkills) {
      if (MagicCatalog.INSTANCE.skill(skill) == null) {
        continue;
      }
      // Adding is repeated on every call, so restore is meant to be re-run freely; duplicates rely
      // on these being sets.
      profile.skills.add(skill);
      // A rebirth gift comes enabled.
      profile.enabledSkills.add(skill);
    }
    for (String spell : state.uniqueSpells) {
      if (MagicCatalog.INSTANCE.spell(spell) != null) {
        profile.spells.add(spell);
      }
    }
  }

  /**
   * Grant one specific unique. Returns false if {@code id} is not a unique at all.
   */
  public static boolean grantOne(ServerPlayer player, RebirthData state, String id) {
    boolean added;
    if (RebirthUnique.isUniqueSkill(id)) {
      added = state.uniqueSkills.add(id);
    } else if (RebirthUnique.isUniqueSpell(id)) {
      added = state.uniqueSpells.add(id);
    } else {
      return false;
    }
    // Restore runs even when the id was already held, so grantOne also repairs a profile that lost
    // it.
    restore(player, state, MagicServer.INSTANCE.profile(player));
    if (added) {
      revealed(
          player,
          RebirthUnique.isUniqueSpell(id) ? 1 : 0,
          id,
          RebirthUnique.tierOf(id));
    }
    return true;
  }

  /** Show a newly-won unique: the reveal packet plus a notice line. */
  private static void revealed(ServerPlayer player, int kind, String id, int cycle) {
    RebirthPackets.reveal(player, kind, id, cycle);
    // A skill missing from the catalog is shown by its raw id rather than failing the notice.
    net.minecraft.network.chat.Component name =
        kind == 1
            ? ArcanaText.spell(id)
            : MagicCatalog.INSTANCE.skill(id) == null
                ? Component.literal(id)
                : ArcanaText.skill(MagicCatalog.INSTANCE.skill(id));
    MagicServer.notice(
        player,
        "LEARNED",
        ArcanaText.tr("arcana.rebirth.unique.granted", name));
  }
}
