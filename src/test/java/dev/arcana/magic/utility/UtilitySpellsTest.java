/*
 * Tests for utility spells, each driving one joined Caster through learning and casting and then
 * reading the world. Repair is checked against a tool's damage value, the Watering Can and
 * Sprinkler against farmland moisture, and Human Battery against the redstone signal under the
 * player. Where a test can, it first gets a refusal or a zero baseline, then sets up a proper
 * target and casts again, so one test covers both the refused and the accepted case.
 */
package dev.arcana.magic.utility;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.magic.casting.Caster;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import org.junit.jupiter.api.Test;

/** Everyday spells: Repair mends the held tool, the Watering Can wets the aimed farmland, Human Battery powers what the player touches. */
class UtilitySpellsTest {
    /**
     * JUnit makes a new test instance for each test method by default, so every test gets its own
     * freshly joined player.
     */
    private final Caster caster = Caster.join();

    @Test
    void repairMendsTheDamagedToolInHandAndRefusesAWholeOne() {
        caster.learn("arcana:repair");
        ItemStack pick = new ItemStack(Items.IRON_PICKAXE);
        caster.player.setItemInHand(InteractionHand.MAIN_HAND, pick);
        caster.cast("arcana:repair");
        // A new pickaxe has zero damage, so this first cast must be refused with the not_damaged
        // key.
        assertEquals("arcana.utility.refusal.not_damaged", caster.refusal());
        Caster.tick(1);
        // With 100 points of damage there is something to mend; the assertion below asks only for
        // any decrease, not for a full repair.
        pick.setDamageValue(100);
        caster.cast("arcana:repair");
        caster.hold(25);
        assertTrue(pick.getDamageValue() < 100, "damage left: " + pick.getDamageValue());
    }

    @Test
    void theWateringCanWetsDryFarmlandAndRefusesOtherGround() {
        caster.learn("arcana:watering_can").look(33);
        // The target is one block below the feet and two blocks along +Z; while it is not
        // farmland, the cast is refused as not_farmland.
        BlockPos soil = caster.player.blockPosition().below().offset(0, 0, 2);
        caster.cast("arcana:watering_can");
        assertEquals("arcana.utility.refusal.not_farmland", caster.refusal());
        Caster.tick(1);
        // Flag 3 updates neighbours and notifies clients. Fresh farmland has moisture 0, so
        // reading the maximum of 7 afterwards can only come from the spell.
        caster.player.level().setBlock(soil, Blocks.FARMLAND.defaultBlockState(), 3);
        caster.cast("arcana:watering_can");
        caster.hold(25);
        assertEquals(7, caster.player.level().getBlockState(soil).getValue(FarmBlock.MOISTURE));
    }

    @Test
    void humanBatteryPowersTheBlockUnderfootWhileItRuns() {
        caster.learn("arcana:human_battery");
        BlockPos floor = caster.player.blockPosition().below();
        // Baseline: the floor gives no signal upward before the spell runs.
        assertEquals(0, caster.player.level().getSignal(floor, net.minecraft.core.Direction.UP));
        // This spell is started by a spoken line, not by cast().
        caster.line("I call upon Human Battery.");
        Caster.tick(25);
        // While it runs, the spell is listed among the profile's passives; 15 is the highest
        // redstone signal strength.
        assertTrue(caster.profile().passives.contains("arcana:human_battery"));
        assertEquals(15, caster.player.level().getSignal(floor, net.minecraft.core.Direction.UP));
        caster.line("Let my working rest.");
        Caster.tick(1);
        // One tick after the stop line, the signal must be back to 0.
        assertEquals(0, caster.player.level().getSignal(floor, net.minecraft.core.Direction.UP));
    }

    @Test
    void aSprinklerSetOverFarmlandWatersTheFieldAroundItOverTime() {
        caster.learn("arcana:sprinkler").look(33);
        BlockPos aimed = caster.player.blockPosition().below().offset(0, 0, 2);
        // Three farmland blocks: the aimed one and two more at (2,0,0) and (-1,0,2) from it. Only
        // the two others are checked, so the test shows the water reaching beyond the aimed block.
        for (BlockPos soil : java.util.List.of(aimed, aimed.offset(2, 0, 0), aimed.offset(-1, 0, 2)))
            caster.player.level().setBlock(soil, Blocks.FARMLAND.defaultBlockState(), 3);
        caster.cast("arcana:sprinkler");
        caster.hold(25);
        Caster.tick(41);
        assertEquals(7, caster.player.level().getBlockState(aimed.offset(2, 0, 0)).getValue(FarmBlock.MOISTURE));
        assertEquals(7, caster.player.level().getBlockState(aimed.offset(-1, 0, 2)).getValue(FarmBlock.MOISTURE));
    }
}
