/*
 * Checks character stats on a fresh mage. Health is bought with insight through a STAT request,
 * while defense and damage are set through build commands. Insight is passed to a second mage with
 * GIVE_INSIGHT. Expected numbers come from StatBalance and InsightGifts, so the tests follow their
 * formulas, not fixed values.
 */
package dev.arcana.magic.stats;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.magic.network.MagicPackets.Action;
import dev.arcana.magic.server.Mage;
import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** Character stats bought with insight: Health and Defense on the attributes, Damage on spell hits; and insight given away. */
class PlayerStatsTest {
    private final Mage mage = Mage.join();

    private Zombie zombie() {
        // A spawned zombie with AI off, so it stays put and does not strike back.
        Zombie zombie = EntityType.ZOMBIE.create(mage.player.serverLevel());
        zombie.setNoAi(true);
        zombie.moveTo(mage.player.getX(), mage.player.getY(), mage.player.getZ() + 3);
        mage.player.serverLevel().addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void healthAndDefenseLevelsGoOntoTheAttributes() {
        // Baselines are read before any stat is bought.
        double health = mage.player.getMaxHealth(), armor = mage.player.getAttributeValue(Attributes.ARMOR);
        // The 100 insight pays for the health level bought next.
        mage.line("/arcana build knowledge 100");
        mage.request(Action.STAT, "health", 0, "");
        Mage.tick(1);
        mage.line("/arcana build stat defense 10");
        // One health level and ten defense levels each add their StatBalance amount to the base.
        assertEquals(health + StatBalance.health(1), mage.player.getMaxHealth(), 0.001);
        assertEquals(armor + StatBalance.armor(10), mage.player.getAttributeValue(Attributes.ARMOR), 0.001);
    }

    @Test
    void spellDamageDealtToOthersIsRaisedByTheCastersDamageLevel() {
        Zombie zombie = zombie();
        mage.line("/arcana build stat damage 10");
        // Indirect magic damage from the mage is scaled, so 4 points at damage level 10 remove 4 *
        // StatBalance.damage(10) health.
        zombie.hurt(mage.player.damageSources().indirectMagic(mage.player, mage.player), 4);
        // Clears the hurt cooldown; the next hit would otherwise be ignored.
        zombie.invulnerableTime = 0;
        assertEquals(zombie.getMaxHealth() - 4 * StatBalance.damage(10), zombie.getHealth(), 0.01);
        zombie.hurt(mage.player.damageSources().playerAttack(mage.player), 2);
        assertEquals(zombie.getMaxHealth() - 4 * StatBalance.damage(10) - 2, zombie.getHealth(), 0.1, "a plain blow is not raised (the zombie's armour takes a little)");
    }

    @Test
    void insightGivenToANearbyPlayerArrivesLessTheFee() {
        Mage other = Mage.join();
        mage.line("/arcana build knowledge 100");
        // The other mage is still far off, so this gift is refused as too_far and the 100 insight
        // stay.
        mage.request(Action.GIVE_INSIGHT, other.player.getStringUUID(), 0, "100");
        Mage.tick(1);
        other.player.teleportTo(mage.player.getX() + 2, mage.player.getY(), mage.player.getZ());
        // Two blocks away now, the second gift is expected to land with no tick after it.
        mage.request(Action.GIVE_INSIGHT, other.player.getStringUUID(), 0, "100");
        assertEquals(0, mage.profile().knowledge);
        // The receiver gets the amount less the fee, as computed by InsightGifts.delivered.
        assertEquals(InsightGifts.delivered(100), other.profile().knowledge);
        assertEquals(List.of("arcana.insight_gift.refusal.too_far"), mage.notices("ERROR"));
    }
}
