package dev.arcana.magic.antimagic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.arcana.magic.casting.Caster;
import host.Game;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class AntiMagicTest {
    private static final Game GAME = Game.get();

    private static ServerPlayer fresh() {
        // A random hex suffix gives each player a distinct name, so no soul data is shared between
        // players.
        return GAME.join("anti" + Integer.toHexString(ThreadLocalRandom.current().nextInt())).player();
    }

    // Job: Lucifer's vision offers the pact; answering "power" makes an anti-mage, "more" only marks the soul, and
    // an answer with no bargain open (or a second answer) changes nothing.
    @Test
    void theBargainsAnswerBindsTheSoul() {
        ServerPlayer ann = fresh(), bob = fresh(), cid = fresh();
        // Bargains are opened for ann and bob only; cid answers with none open.
        GAME.player().line("/arcana antimagic " + ann.getScoreboardName() + " bargain");
        GAME.player().line("/arcana antimagic " + bob.getScoreboardName() + " bargain");
        AntiMagicPact.answer(ann, "power");
        AntiMagicPact.answer(bob, "more");
        // Bob's second answer must not turn the mark into anti-magic.
        AntiMagicPact.answer(bob, "power");
        AntiMagicPact.answer(cid, "power");
        assertEquals(AntiMagicData.Bond.ANTI, AntiMagic.bond(ann));
        assertEquals(AntiMagicData.Bond.MARKED, AntiMagic.bond(bob));
        assertEquals(AntiMagicData.Bond.NONE, AntiMagic.bond(cid));
    }

    // Job: an anti-mage's own spells are sealed off; the Silence dome they raise keeps a foe inside from casting.
    @Test
    void antiMageIsSealedAndSilencesFoes() {
        Caster anti = Caster.join().learn("arcana:fireball").learn("arcana:silence");
        GAME.player().line("/arcana antimagic " + anti.player.getScoreboardName() + " become");
        GAME.player().line("/arcana antimagic " + anti.player.getScoreboardName() + " held 100000");
        anti.cast("arcana:fireball");
        // The anti-mage's own cast is refused before the dome is raised.
        assertEquals("arcana.anti_magic.refusal.sealed", anti.refusal());
        Caster.tick(20);
        Caster foe = Caster.join().learn("arcana:fireball");
        // Two blocks off puts the foe inside the dome.
        foe.player.teleportTo(anti.player.getX() + 2, anti.player.getY(), anti.player.getZ());
        anti.cast("arcana:silence");
        anti.hold(30);
        foe.cast("arcana:fireball");
        Caster.tick(20);
        assertEquals("arcana.anti_magic.silence.no_voice", foe.refusal());
    }

    // A soul with no stage or bond but a depth of its own is still written when the world saves.
    @Test
    void aSoulWithOnlyDepthIsSaved() {
        ServerPlayer p = fresh();
        GAME.player().line("/arcana antimagic " + p.getScoreboardName() + " depth 40");
        // Saves into an empty tag and reads back the "souls" compound.
        CompoundTag souls = AntiMagicData.get(p.server).save(new CompoundTag(), p.registryAccess()).getCompound("souls");
        assertEquals(40D, souls.getCompound(p.getUUID().toString()).getDouble("depth"));
    }
}
