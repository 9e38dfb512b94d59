package dev.arcana.magic.cosmos.devourer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.realms.MoonContent;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class DevourerTest {
    // Job: a player the Regolith Devourer swallows lands in its stomach, where the acid burns; when the worm dies it
    // spits the player back out into the world it was taken from.
    @Test
    void swallowedPlayerBurnsUntilTheWormDies() {
        Caster prey = Caster.join();
        ServerPlayer p = prey.player;
        RegolithDevourer worm = prey.place(DevourerContent.DEVOURER, 12);
        // The worm is placed without AI, which is turned on before it acts.
        worm.setNoAi(false);
        // swallow must report success and move the player into the stomach dimension.
        assertTrue(DevourerStomach.swallow(worm, p));
        assertEquals(DevourerStomach.STOMACH, p.level().dimension());
        Caster.tick(40);
        assertTrue(p.getHealth() < p.getMaxHealth());
        // A generic kill for Float.MAX_VALUE makes sure the worm dies.
        worm.hurt(worm.damageSources().genericKill(), Float.MAX_VALUE);
        // Waits up to 200 ticks and stops once the player is back in the worm's level.
        for (int i = 0; i < 200 && p.level() != worm.level(); i++) Caster.tick(1);
        assertEquals(worm.level(), p.level());
        // The player must come back within 40 blocks of the worm.
        assertTrue(p.distanceTo(worm) < 40);
    }

    // Job: the Regolith Devourer eats the moon ground it swims through, leaving air behind.
    @Test
    void devourerEatsTheMoonGroundAroundIt() {
        Caster near = Caster.join();
        RegolithDevourer worm = near.place(DevourerContent.DEVOURER, 20);
        ServerLevel level = near.player.serverLevel();
        BlockPos at = worm.blockPosition();
        // A 17 by 11 by 17 box around the worm, filled with moon dust; the same Iterable is walked
        // again below to count air.
        Iterable<BlockPos> box = BlockPos.betweenClosed(at.offset(-8, -2, -8), at.offset(8, 8, 8));
        for (BlockPos pos : box) level.setBlock(pos, MoonContent.DUST.defaultBlockState(), 2);
        worm.setNoAi(false);
        Caster.tick(5);
        int eaten = 0;
        for (BlockPos pos : box) if (level.getBlockState(pos).isAir()) eaten++;
        // More than 20 blocks of the box must have turned to air within 5 ticks.
        assertTrue(eaten > 20, "eaten " + eaten);
        worm.discard();
    }
}
