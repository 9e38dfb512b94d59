/*
 * Exercises player progression through Mage, which joins a fresh player and sends requests as the
 * client would. Most tests first make one request that must be refused, tick once, and grant the
 * resources with /arcana build commands. They then repeat the request, so each test checks both
 * the refusal notice and the success. The tick between the two requests matters because the server
 * takes only one of each action per tick.
 */
package dev.arcana.magic.progression;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.network.MagicPackets.Action;
import dev.arcana.magic.server.Mage;
import java.util.List;
import org.junit.jupiter.api.Test;

/** How a player grows: spell books, meditation, ranks and stats. */
class ProgressionTest {
    /**
     * Each test instance joins its own Mage, so no profile carries over between tests.
     */
    private final Mage mage = Mage.join();

    @Test
    void aNewPlayerGetsAStarterSpellInItsFirstSlot() {
        // Slot 0 of a newly joined player holds a spell that is already in the known list.
        String starter = mage.profile().slots[0];
        assertTrue(mage.profile().spells.contains(starter));
        assertEquals(List.of("arcana.magic.starter_spell"), mage.notices("LEARNED"));
    }

    @Test
    void readingASpellBookForEightySecondsTeachesItsSpellAndUsesTheBook() {
        mage.player.getInventory().add(SpellBooks.stack(MagicCatalog.INSTANCE.spell("arcana:fireball")));
        mage.request(Action.READ, SpellBooks.id("arcana:fireball"), 0, "");
        // Nothing is learned after 79 ticks; the two further ticks carry the reading past its end.
        Mage.tick(79);
        assertFalse(mage.profile().spells.contains("arcana:fireball"));
        Mage.tick(2);
        assertTrue(mage.profile().spells.contains("arcana:fireball"));
        assertTrue(mage.profile().books.contains(SpellBooks.id("arcana:fireball")));
        // The book stack is gone from the inventory once it is read.
        assertFalse(mage.player.getInventory().contains(SpellBooks.stack(MagicCatalog.INSTANCE.spell("arcana:fireball"))));
    }

    @Test
    void aBookAboveThePlayersExistenceIsRefused() {
        // Picks the first ADVANCED spell that has a book item, since an empty stack could not be
        // read.
        MagicCatalog.Spell advanced = MagicCatalog.INSTANCE.data().spells().stream()
                .filter(s -> s.rank() == MagicCatalog.Rank.ADVANCED && !SpellBooks.stack(s).isEmpty()).findFirst().orElseThrow();
        mage.player.getInventory().add(SpellBooks.stack(advanced));
        mage.request(Action.READ, SpellBooks.id(advanced.id()), 0, "");
        Mage.tick(90);
        assertFalse(mage.profile().spells.contains(advanced.id()));
        // The single refusal is the requirement notice; no learn notice follows.
        assertEquals(List.of("arcana.study.requirement.ep"), mage.notices("ERROR"));
    }

    @Test
    void aRankIsBoughtWithExistenceAndInsightOneStepAtATime() {
        // ADVANCED skips a rank and is refused; the tick lets the next RANK_UP be taken.
        mage.request(Action.RANK_UP, "ADVANCED", 0, "");
        Mage.tick(1);
        mage.request(Action.RANK_UP, "INTERMEDIATE", 0, "");
        Mage.tick(1);
        mage.line("/arcana build reserve 300");
        mage.line("/arcana build knowledge 300");
        // The third request succeeds once reserve and knowledge are granted; the first two left
        // the not_next and needs_ep refusals checked below.
        mage.request(Action.RANK_UP, "INTERMEDIATE", 0, "");
        assertEquals(MagicCatalog.Rank.INTERMEDIATE, mage.profile().rank);
        // Knowledge drops by exactly the rank's cost from the 300 granted.
        assertEquals(300 - RankProgression.cost(MagicCatalog.Rank.INTERMEDIATE), mage.profile().knowledge);
        assertEquals(List.of("arcana.progression.rank.not_next", "arcana.progression.rank.needs_ep"), mage.notices("ERROR"));
    }

    @Test
    void thirtySecondsOfFocusAwakenMeditationWhichGrowsTheReserve() {
        Mage.tick(2);
        mage.line("/arcana meditate");
        // 20 * 30 + 1 = 601 ticks is thirty seconds at 20 ticks a second plus one, enough for the
        // meditate focus to awaken the skill.
        Mage.tick(20 * 30 + 1);
        assertTrue(mage.profile().skills.contains("arcana:meditation"));
        // Reserve is sampled after awakening so that 200 more ticks of meditation can be compared
        // against it.
        double reserve = mage.profile().growth.reserve;
        Mage.tick(200);
        assertTrue(mage.profile().growth.reserve > reserve);
        mage.player.teleportTo(mage.player.getX() + 2, mage.player.getY(), mage.player.getZ());
        Mage.tick(2);
        assertFalse(SkillTraining.focusing(mage.player), "moving ends the focus");
    }

    @Test
    void aStatPointCostsInsight() {
        // With 15 insight the first STAT buys a point and leaves 5, so a point costs 10; the
        // second request, a tick later, is refused for cost.
        mage.line("/arcana build knowledge 15");
        mage.request(Action.STAT, "health", 0, "");
        Mage.tick(1);
        mage.request(Action.STAT, "health", 0, "");
        assertEquals(1, mage.profile().stats.get("health"));
        assertEquals(5, mage.profile().knowledge);
        assertEquals(List.of("arcana.stats.refusal.cost"), mage.notices("ERROR"));
    }

    @Test
    void aFullyPractisedSpellAscendsToItsMasterFormWithAScroll() {
        mage.line("/arcana build learn arcana:fireball");
        mage.player.getInventory().add(new net.minecraft.world.item.ItemStack(
                net.minecraft.core.registries.BuiltInRegistries.ITEM.get(dev.arcana.magic.server.MagicContent.id("master_scroll"))));
        // Refused because the spell is not yet practised; the value 1 matches the tier queried
        // below.
        mage.request(Action.ASCEND, "arcana:fireball", 1, "");
        Mage.tick(1);
        mage.line("/arcana build mastery arcana:fireball 10000");
        // After 10000 mastery the second request ascends to tier 1 and uses the only scroll, so
        // the tier-1 scroll count falls to 0.
        mage.request(Action.ASCEND, "arcana:fireball", 1, "");
        assertEquals(1, dev.arcana.magic.server.SpellEvolution.tier(mage.player, "arcana:fireball"));
        assertEquals(0, dev.arcana.magic.server.SpellEvolution.scrollCount(mage.player, 1));
        assertEquals(List.of("arcana.mastery.scroll.practice_first"), mage.notices("ERROR"));
    }

    @Test
    void masteryNotesAreReadIntoALearnedSpellAndSpent() {
        mage.line("/arcana build learn arcana:fireball");
        // Refused with no study notes in the inventory.
        mage.request(Action.MASTERY_BOOK, "arcana:fireball", 0, "");
        Mage.tick(1);
        var notes = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(dev.arcana.magic.server.MagicContent.id(ProgressionContent.STUDY_ITEMS[0]));
        mage.player.getInventory().add(new net.minecraft.world.item.ItemStack(notes));
        mage.request(Action.MASTERY_BOOK, "arcana:fireball", 0, "");
        // Reading STUDY_ITEMS[0] grants MASTERY[0] to the learned spell.
        assertEquals(ProgressionContent.MASTERY[0], mage.profile().mastery.get("arcana:fireball"));
        assertEquals(0, mage.player.getInventory().countItem(notes), "the notes are used up");
        assertEquals(List.of("arcana.progression.mastery.keep_book"), mage.notices("ERROR"));
    }

    @Test
    void aDuplicateBookOfALearnedSpellIsSalvagedForMastery() {
        mage.line("/arcana build learn arcana:fireball");
        mage.player.getInventory().add(SpellBooks.stack(MagicCatalog.INSTANCE.spell("arcana:fireball")));
        // No tick is needed because the spell is already known, so the duplicate book is salvaged
        // at once.
        mage.request(Action.SALVAGE_BOOK, SpellBooks.id("arcana:fireball"), 0, "");
        assertTrue(mage.profile().mastery.getOrDefault("arcana:fireball", 0) > 0);
        assertFalse(mage.player.getInventory().contains(SpellBooks.stack(MagicCatalog.INSTANCE.spell("arcana:fireball"))));
    }

    @Test
    void experienceDistillationIsAwakenedForInsightAndTurnsExperienceIntoReserve() {
        mage.request(Action.AWAKEN, ExperienceDistillation.SKILL, 0, "");
        Mage.tick(1);
        // Knowledge is set to exactly the skill's cost, so the awakening leaves it at 0.
        mage.line("/arcana build knowledge " + SkillTraining.cost(ExperienceDistillation.SKILL));
        mage.request(Action.AWAKEN, ExperienceDistillation.SKILL, 0, "");
        Mage.tick(1);
        assertTrue(mage.profile().skills.contains(ExperienceDistillation.SKILL));
        assertEquals(0, mage.profile().knowledge);
        mage.player.giveExperienceLevels(10);
        double reserve = mage.profile().growth.reserve;
        mage.request(Action.SKILL_USE, ExperienceDistillation.SKILL, 0, "");
        assertEquals(0, mage.player.experienceLevel);
        // All 10 levels are spent: the reserve grows by pointsToReach(10) experience points times
        // PER_POINT.
        assertEquals(reserve + ExperienceDistillation.pointsToReach(10) * ExperienceDistillation.PER_POINT, mage.profile().growth.reserve, 0.01);
        assertEquals(List.of("arcana.progression.awaken.insight"), mage.notices("ERROR"));
    }
}
