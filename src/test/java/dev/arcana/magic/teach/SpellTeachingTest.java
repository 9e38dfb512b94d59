/*
 * Two fresh mages act as teacher and learner through chat commands. Refusals are read back by
 * filtering each session's components down to keys under arcana.teach.refusal, in the order they
 * arrived. Mastery comes from the master helper, and nearness from beside, which puts the learner
 * two blocks east in the teacher's level.
 */
package dev.arcana.magic.teach;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.Mage;
import dev.arcana.text.ArcanaText;
import java.util.List;
import org.junit.jupiter.api.Test;

/** A master teaches a nearby player a spell, who then practises it to mastery. */
class SpellTeachingTest {
    private final Mage teacher = Mage.join();
    private final Mage learner = Mage.join();

    private void master(String spell) {
        // Sets the rank directly on the profile, then learns the spell and ascends it to 2 through
        // build commands.
        teacher.profile().rank = MagicCatalog.Rank.SAINT;
        teacher.line("/arcana build learn " + spell);
        teacher.line("/arcana build ascend " + spell + " 2");
    }

    private void beside() {
        learner.player.teleportTo(teacher.player.serverLevel(), teacher.player.getX() + 2, teacher.player.getY(), teacher.player.getZ(), 0, 0);
    }

    @Test
    void anAcceptedOfferTeachesTheSpellAndPractiseEarnsMastery() {
        master("arcana:fireball");
        beside();
        teacher.line("/arcana teach " + learner.session.name() + " arcana:fireball");
        learner.line("/arcana teach accept");
        assertTrue(learner.profile().spells.contains("arcana:fireball"));
        assertTrue(SpellTeaching.apprenticed(learner.player, "arcana:fireball"));
        // As an apprentice the learner's chant only practises, earning mastery and launching no
        // fireball.
        learner.line("I call upon Fireball.");
        Mage.tick(20);
        assertTrue(learner.profile().mastery.getOrDefault("arcana:fireball", 0) > 0, "a practice repetition earns mastery");
        assertTrue(learner.player.serverLevel().getEntities(learner.player, learner.player.getBoundingBox().inflate(40),
                e -> e instanceof dev.arcana.magic.server.ArcanaFireball).isEmpty(), "practice launches nothing");
        // A third mage is offered the spell straight away; the only refusal the teacher sees in
        // this test is resting.
        teacher.line("/arcana teach " + Mage.join().session.name() + " arcana:fireball");
        assertEquals(List.of("arcana.teach.refusal.resting"), teacher.session.components().stream().map(ArcanaText::keyOf).filter(m -> m != null && m.startsWith("arcana.teach.refusal")).toList());
    }

    @Test
    void offersNeedAMasterOfHighEnoughRankAndALearnerNearby() {
        teacher.line("/arcana build learn arcana:fireball");
        // The spell is learned but not ascended, so the first offer is refused as
        // unmastered.maximum.
        teacher.line("/arcana teach " + learner.session.name() + " arcana:fireball");
        master("arcana:fireball");
        // The learner never moved beside the teacher, so this offer is refused as too_far.
        teacher.line("/arcana teach " + learner.session.name() + " arcana:fireball");
        // No offer stands, so the accept itself is refused with no_offer.
        learner.line("/arcana teach accept");
        assertFalse(learner.profile().spells.contains("arcana:fireball"));
        assertEquals(List.of("arcana.teach.refusal.unmastered.maximum", "arcana.teach.refusal.too_far"),
                teacher.session.components().stream().map(ArcanaText::keyOf).filter(m -> m != null && m.startsWith("arcana.teach.refusal")).toList());
        assertEquals(List.of("arcana.teach.refusal.no_offer"), learner.session.components().stream().map(ArcanaText::keyOf).filter(m -> m != null && m.startsWith("arcana.teach.refusal")).toList());
    }
}
