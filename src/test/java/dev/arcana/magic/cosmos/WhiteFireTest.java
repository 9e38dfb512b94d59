/*
 * Lays a patch of meteorite blocks one layer below the player's feet, 7 wide in x and running from
 * 1 to 8 blocks south. Learns fireball through the build command and casts it while looking 45
 * down. After holding the cast 12 ticks and waiting 20 more, it requires at least one White Fire
 * block within 10 blocks.
 */
package dev.arcana.magic.cosmos;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

class WhiteFireTest {
    // Job: a fireball cast down at meteorite ground leaves White Fire resting on it.
    @Test
    void fireOnMeteoriteBurnsWhite() {
        Caster mage = Caster.join().look(45);
        mage.line("/arcana build learn arcana:fireball");
        ServerLevel level = mage.player.serverLevel();
        BlockPos ground = mage.player.blockPosition().below();
        for (BlockPos pos : BlockPos.betweenClosed(ground.offset(-3, 0, 1), ground.offset(3, 0, 8))) {
            // Flag 2 sends each block change to clients without updating neighbours.
            level.setBlock(pos, MeteorContent.METEORITE.defaultBlockState(), 2);
        }
        mage.cast("arcana:fireball");
        mage.hold(12);
        Caster.tick(20);
        assertTrue(mage.count(MeteorContent.WHITE_FIRE, 10) > 0);
        mage.leave();
    }
}
