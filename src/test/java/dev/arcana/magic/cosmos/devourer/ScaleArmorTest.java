package dev.arcana.magic.cosmos.devourer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.arcana.magic.casting.Caster;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ScaleArmorTest {
    /**
     * Waits 11 ticks first, so the invulnerability left by the last hit has worn off and every
     * blow lands in full.
     */
    private static float hurt(ServerPlayer p, net.minecraft.world.damagesource.DamageSource source, float amount) {
        Caster.tick(11);
        float before = p.getHealth();
        p.hurt(source, amount);
        return before - p.getHealth();
    }

    // Job: the whole Devourer Scale set makes its wearer unmovable by knockback and takes a quarter off a creature's
    // blow (an 8 from a zombie lands like a 6 of plain harm); one piece off, the full resistance is gone.
    @Test
    void fullScaleSetResistsKnockbackAndCreatureBlows() {
        Caster wearer = Caster.join();
        ServerPlayer p = wearer.player;
        p.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ScaleArmor.HELMET));
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ScaleArmor.CHESTPLATE));
        p.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ScaleArmor.LEGGINGS));
        p.setItemSlot(EquipmentSlot.FEET, new ItemStack(ScaleArmor.BOOTS));
        Caster.tick(1);
        // The full set gives a knockback resistance of exactly 1.0.
        assertEquals(1.0, p.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 1e-6);
        float fromZombie = hurt(p, p.damageSources().mobAttack(wearer.target(2)), 8F);
        float plain = hurt(p, p.damageSources().generic(), 6F);
        // A quarter off the zombie's 8 leaves 6, so it must do the same harm as a plain 6.
        assertEquals(plain, fromZombie, 1e-4);
        p.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
        Caster.tick(1);
        // With the boots off, 0.3 knockback resistance remains.
        assertEquals(0.3, p.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 1e-6);
    }
}
