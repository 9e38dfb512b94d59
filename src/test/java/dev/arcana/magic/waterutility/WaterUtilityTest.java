package dev.arcana.magic.waterutility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class WaterUtilityTest {
    // Water from `from` to `to` blocks above the player's feet (negative: below).
    private static void water(Caster mage, int from, int to) {
        BlockPos feet = mage.player.blockPosition();
        // Both bounds are inclusive and fill a 3 by 3 column centred on the feet.
        for (int dy = from; dy <= to; dy++)
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    mage.player.level().setBlockAndUpdate(feet.offset(dx, dy, dz), Blocks.WATER.defaultBlockState());
    }

    // Job: Water Walk (cast looking down) holds its caster on the water's surface instead of sinking.
    @Test
    void waterWalkKeepsTheCasterOnTheSurface() {
        Caster mage = Caster.join().learn(WaterUtility.WALK).look(80);
        mage.cast(WaterUtility.WALK);
        mage.hold(25);
        // The water goes under the caster only after the cast, filling one to three blocks below
        // the feet.
        water(mage, -3, -1);
        double feet = mage.player.getY();
        // A one-block push down must lower the caster by less than 0.2.
        mage.player.move(MoverType.SELF, new Vec3(0, -1, 0));
        assertTrue(mage.player.getY() > feet - 0.2);
    }

    // Job: Water Breathing keeps a submerged caster's air full.
    @Test
    void waterBreathingKeepsTheAirFull() {
        Caster mage = Caster.join().learn(WaterUtility.BREATHING).look(80);
        mage.cast(WaterUtility.BREATHING);
        mage.hold(25);
        // Water from the feet to two blocks above covers the head, so air would normally drain.
        water(mage, 0, 2);
        Caster.tick(40);
        // After 40 submerged ticks the air must still be at its maximum.
        assertEquals(mage.player.getMaxAirSupply(), mage.player.getAirSupply());
    }
}
