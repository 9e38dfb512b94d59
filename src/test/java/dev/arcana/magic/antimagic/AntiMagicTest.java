package dev.arcana.magic.antimagic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Game;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class AntiMagicTest {
    private static final Game GAME = Game.get();

    private static ServerPlayer fresh() {
        return GAME.join("anti" + Integer.toHexString(ThreadLocalRandom.current().nextInt())).player();
    }

    // Job: Lucifer's vision offers the pact; answering "power" makes an anti-mage, "more" only marks the soul, and
    // an answer with no bargain open (or a second answer) changes nothing.
    @Test
    void theBargainsAnswerBindsTheSoul() {
        ServerPlayer ann = fresh(), bob = fresh(), cid = fresh();
        GAME.player().line("/arcana antimagic " + ann.getScoreboardName() + " bargain");
        GAME.player().line("/arcana antimagic " + bob.getScoreboardName() + " bargain");
        AntiMagicPact.answer(ann, "power");
        AntiMagicPact.answer(bob, "more");
        AntiMagicPact.answer(bob, "power");
        AntiMagicPact.answer(cid, "power");
        assertEquals(AntiMagicData.Bond.ANTI, AntiMagic.bond(ann));
        assertEquals(AntiMagicData.Bond.MARKED, AntiMagic.bond(bob));
        assertEquals(AntiMagicData.Bond.NONE, AntiMagic.bond(cid));
    }
}
