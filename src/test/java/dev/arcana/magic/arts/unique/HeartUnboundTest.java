package dev.arcana.magic.arts.unique;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.Casters;
import dev.arcana.magic.server.MagicServer;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class HeartUnboundTest {
    // The bearer plants a Heartroot on the aimed ground; while it stands a lethal blow is saved,
    // and breaking it kills the bearer.
    @Test
    void thePlantedHeartSavesTheBearerUntilItIsBroken() {
        ServerPlayer p = Casters.join("Hearted", -11000, HeartUnbound.SPELL);
        p.setXRot(60);
        MagicServer.INSTANCE.beginArtsSpell(p, HeartUnbound.SPELL);
        Game.get().tick(20);
        // The downward look puts the heart one block ahead of the caster, in the ground at y -60.
        BlockPos heart = new BlockPos(-11000, -60, 1);
        assertTrue(p.level().getBlockState(heart).is(HeartUnboundContent.HEARTROOT));
        // A 100-point blow would be lethal. The standing heart saves the bearer and counts one
        // save.
        p.hurt(p.damageSources().generic(), 100);
        assertTrue(p.isAlive());
        assertEquals(1, HeartUnbound.debug(p).get("saves"));
        // Removing the block, with no drops, kills the bearer at once.
        p.level().removeBlock(heart, false);
        assertFalse(p.isAlive());
    }
}
