package dev.arcana.magic.spirit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.ArtsStatus;
import dev.arcana.magic.realms.RealmTravel;
import dev.arcana.magic.server.MagicServer;
import host.Game;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class StormveilSteppeTest {
    private static final Game GAME = Game.get();
    // A row of the spirit realm's 512-block checkerboard far from other tests' players, whose square parity is the
    // origin's: x in [0, 512) is plains, x in [512, 1024) the steppe.
    private static final int Z = 256 - 40 * 512;

    // Job: in the spirit realm's Stormveil Steppe a player of small magicule is poisoned (no healing, then damage once
    // the grace is over) while the realm's plains are safe; and entering the realm above the steppe lands outside it.
    @Test
    void theSteppePoisonsTheWeakAndEntryLandsOutsideIt() {
        ServerPlayer p = GAME.join("steppe" + Integer.toHexString(ThreadLocalRandom.current().nextInt())).player();
        double groundY = p.getY();
        // The test needs a fresh player below the threshold, or the steppe would not poison him.
        assertTrue(MagicServer.INSTANCE.profile(p).maxMagicule() < StormveilSteppe.THRESHOLD);
        ServerLevel spirit = GAME.server().getLevel(RealmTravel.SPIRIT);

        // x 768.5 lies in [512, 1024), the steppe; y -60 is taken as it stands.
        p.teleportTo(spirit, 768.5, -60, Z + 0.5, 0, 0);
        assertTrue(StormveilSteppe.inSteppe(spirit, p.blockPosition()));
        // GRACE ticks pass without damage, and 20 more let the poison hurt.
        GAME.tick(StormveilSteppe.GRACE + 20);
        assertTrue(StormveilSteppe.poisoned(p));
        assertTrue(ArtsStatus.has(p, ArtsStatus.Kind.NO_HEAL));
        assertTrue(p.getHealth() < p.getMaxHealth());

        // x 256.5 lies in [0, 512), the plains, where the poison must lift.
        p.teleportTo(spirit, 256.5, -60, Z + 0.5, 0, 0);
        GAME.tick(20);
        assertFalse(StormveilSteppe.inSteppe(spirit, p.blockPosition()));
        assertFalse(StormveilSteppe.poisoned(p));

        // Back in the overworld above the steppe's x, so a plain entry would land inside it.
        p.teleportTo(GAME.server().overworld(), 768.5, groundY, Z + 0.5, 0, 0);
        assertTrue(RealmTravel.enterSpirit(p));
        assertEquals(RealmTravel.SPIRIT, p.level().dimension());
        // Entry must move the player off the steppe.
        assertFalse(StormveilSteppe.inSteppe(p.level(), p.blockPosition()));
    }
}
