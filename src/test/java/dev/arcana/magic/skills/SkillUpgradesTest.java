/*
 * Sends SKILL_UPGRADE requests one tick apart and walks through each refusal in turn. The sequence
 * covers an unlearned skill, no crystal, a skill without an upgrade, and a repeat. It then checks
 * the stored upgrade level, the crystals left and the order of the error notices.
 */
package dev.arcana.magic.skills;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.magic.network.MagicPackets.Action;
import dev.arcana.magic.server.Mage;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A skill upgrader crystal upgrades a learned skill that has an upgrade, once. */
class SkillUpgradesTest {
    private final Mage mage = Mage.join();

    /**
     * The single tick lets the server handle the request before the next step.
     */
    private void upgrade(String skill) {
        mage.request(Action.SKILL_UPGRADE, skill, 0, "");
        Mage.tick(1);
    }

    @Test
    void aCrystalUpgradesALearnedSkillOnceAndOnlyOneThatHasAnUpgrade() {
        // Sent before the skill is learned, so this yields not_learned.
        upgrade("arcana:magicule_sense");
        mage.line("/arcana build skill arcana:magicule_sense");
        mage.line("/arcana build skill arcana:aura_sight");
        // Learned now, but no crystal is held yet: no_crystal.
        upgrade("arcana:magicule_sense");
        // Two crystals are given; only one should be spent.
        mage.player.getInventory().add(new ItemStack(BuiltInRegistries.ITEM.get(SkillUpgrades.ITEM), 2));
        // aura_sight has no upgrade: none.
        upgrade("arcana:aura_sight");
        upgrade("arcana:magicule_sense");
        // The repeat upgrade is refused as already; the crystal is kept, so one remains.
        upgrade("arcana:magicule_sense");
        assertEquals(1, mage.profile().skillUpgrades.get("arcana:magicule_sense"));
        assertEquals(1, SkillUpgrades.count(mage.player));
        assertEquals(List.of("arcana.skill_upgrade.refusal.not_learned", "arcana.skill_upgrade.refusal.no_crystal",
                "arcana.skill_upgrade.refusal.none", "arcana.skill_upgrade.refusal.already"), mage.notices("ERROR"));
    }
}
