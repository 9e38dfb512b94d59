package dev.arcana.magic.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.arcana.magic.network.MagicPackets.Action;
import org.junit.jupiter.api.Test;

class ResearchTest {
    // Job: with its tome read, a Research Desk project that costs insight takes it, rises a level and widens the
    // player's maximum magicule by the project's magicule per level.
    @Test
    void researchTakesInsightAndWidensTheMagiculeCapacity() {
        Mage mage = Mage.join();
        mage.line("/arcana build tome arcana:theory");
        // Ten insight is the project's whole price, so knowledge must end at zero.
        mage.line("/arcana build knowledge 10");
        int capacity = mage.profile().maxMagicule();
        mage.request(Action.RESEARCH, "arcana:magicule_theory", 0, "");
        // The request is handled on the next tick, not when it is sent.
        Mage.tick(1);
        assertEquals(1, mage.profile().research.get("arcana:magicule_theory"));
        assertEquals(0, mage.profile().knowledge);
        // 25 is the magicule this project adds for each level.
        assertEquals(capacity + 25, mage.profile().maxMagicule());
    }
}
