/*
 * Sets titles through TITLE requests and checks that only an earned journey is stored. The chosen
 * title must then show in brackets in the tab list name and in chat.
 */
package dev.arcana.magic.titles;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.magic.network.MagicPackets.Action;
import dev.arcana.magic.server.Mage;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Journey advancements earned in play become titles shown before the player's name. */
class PlayerTitlesTest {
    private final Mage mage = Mage.join();

    @Test
    void anEarnedJourneyBecomesTheTitleAndAnUnearnedOneIsRefused() {
        // After these ticks first_spell must count as earned, while heaven stays unearned and is
        // refused.
        Mage.tick(21);
        mage.request(Action.TITLE, "arcana:journey/heaven", 0, "");
        Mage.tick(1);
        // No tick follows, so the title is expected to be set right away.
        mage.request(Action.TITLE, "arcana:journey/first_spell", 0, "");
        assertEquals("arcana:journey/first_spell", mage.profile().title);
        assertTrue(mage.player.getTabListDisplayName().getString().contains("[" + PlayerTitles.selected(mage.player).name() + "] "),
                "the title is shown in the tab list: " + mage.player.getTabListDisplayName().getString());
        assertEquals(List.of("arcana.titles.refusal.unearned"), mage.notices("ERROR"));
    }

    // Job: a player's chat line shows its rank before its name, and its chosen title too.
    @Test
    void chatShowsTheRankAndTheChosenTitle() {
        Mage.tick(21);
        mage.line("hello");
        Mage.tick(1);
        // With no title chosen, the chat line is the rank's text and the name in angle brackets,
        // then the message.
        assertEquals("<" + TitleStyle.rank(mage.profile().rank).getString() + " " + mage.session.name() + "> hello",
                mage.session.messages().getLast());
        mage.request(Action.TITLE, "arcana:journey/first_spell", 0, "");
        Mage.tick(1);
        mage.line("hello");
        Mage.tick(1);
        assertTrue(mage.session.messages().getLast().contains("[" + PlayerTitles.selected(mage.player).name() + "] "),
                mage.session.messages().getLast());
    }
}
