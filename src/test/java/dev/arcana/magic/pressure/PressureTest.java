/*
 * Each test learns one pressure spell, places a zombie six blocks away and casts at it. Anvil must
 * kill it within 60 ticks, and insane gravity must hold it. Force drop must empty its main hand
 * and leave exactly one stone sword item within eight blocks. Force drop on an empty-handed zombie
 * is refused at once.
 */
package dev.arcana.magic.pressure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class PressureTest {
    @Test
    void anAnvilDroppedOnAZombieKillsIt() {
        Caster mage = Caster.join().learn("arcana:anvil");
        Zombie zombie = mage.target(6);
        mage.cast("arcana:anvil");
        mage.hold(60);
        assertTrue(zombie.isDeadOrDying());
    }

    @Test
    void insaneGravityPinsAZombieDown() {
        Caster mage = Caster.join().learn("arcana:insane_gravity");
        Zombie zombie = mage.target(6);
        mage.cast("arcana:insane_gravity");
        mage.hold(30);
        assertTrue(GravityPressure.held(zombie));
    }

    @Test
    void forceDropKnocksTheSwordOutOfAZombiesHand() {
        Caster mage = Caster.join().learn("arcana:force_drop");
        Zombie zombie = mage.target(6);
        zombie.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STONE_SWORD));
        mage.cast("arcana:force_drop");
        mage.hold(30);
        assertTrue(zombie.getMainHandItem().isEmpty());
        // Exactly one matching item entity shows the sword came out once, neither lost nor
        // doubled.
        assertEquals(1, zombie.level().getEntitiesOfClass(ItemEntity.class, zombie.getBoundingBox().inflate(8),
                item -> item.getItem().is(Items.STONE_SWORD)).size());
    }

    @Test
    void forceDropOnAnEmptyHandedZombieIsRefused() {
        Caster mage = Caster.join().learn("arcana:force_drop");
        mage.target(6);
        mage.cast("arcana:force_drop");
        assertEquals("arcana.pressure.refusal.empty_hands", mage.refusal());
        // After the refusal the caster's ability must be the empty string, so the refused cast
        // left nothing running.
        assertEquals("", mage.ability());
    }
}
