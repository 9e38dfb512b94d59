package dev.arcana.magic.earthdrill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class EarthDrillTest {
    @Test
    void theHeldDrillBoresDownAndCatchesTheDirt() {
        Caster mage = Caster.join().learn("arcana:earth_drill").look(70);
        mage.cast("arcana:earth_drill");
        mage.hold(80);
        assertTrue(mage.player.getInventory().items.stream().anyMatch(stack -> stack.is(Blocks.DIRT.asItem())));
    }
}
