package dev.arcana.magic.sins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Game;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class SinTest {
    private static final Game GAME = Game.get();

    private static ServerPlayer fresh() {
        return GAME.join("sins" + Integer.toHexString(ThreadLocalRandom.current().nextInt())).player();
    }

    private static void admin(String line) {
        GAME.player().line(line);
    }

    private static Sin held(ServerPlayer p) {
        return SinData.get(p.server).held(p.getUUID());
    }

    // Job: an admin grants a sin; each sin has one holder and each holder one sin; take and release free it again.
    @Test
    void eachSinHasOneHolder() {
        ServerPlayer ann = fresh(), bob = fresh();
        admin("/arcana sins release greed");
        admin("/arcana sins release envy");
        admin("/arcana sins grant " + ann.getScoreboardName() + " greed");
        assertEquals(Sin.GREED, held(ann));
        admin("/arcana sins grant " + bob.getScoreboardName() + " greed");
        assertNull(held(bob));
        admin("/arcana sins grant " + ann.getScoreboardName() + " envy");
        assertEquals(Sin.GREED, held(ann));
        assertNull(SinData.get(GAME.server()).holder(Sin.ENVY));
        admin("/arcana sins take " + ann.getScoreboardName());
        assertNull(held(ann));
        admin("/arcana sins grant " + bob.getScoreboardName() + " greed");
        admin("/arcana sins release greed");
        assertNull(held(bob));
    }

    // Greed's holder gains half as much again of the experience he is given.
    @Test
    void greedGainsHalfAgainTheExperience() {
        ServerPlayer p = fresh();
        admin("/arcana sins release greed");
        admin("/arcana sins grant " + p.getScoreboardName() + " greed");
        p.giveExperiencePoints(10);
        assertEquals(15, p.totalExperience);
        admin("/arcana sins release greed");
    }

    // Pride wears no armour: struck, the holder's armour goes back to the inventory.
    @Test
    void prideShedsArmourWhenStruck() {
        ServerPlayer p = fresh();
        admin("/arcana sins release pride");
        admin("/arcana sins grant " + p.getScoreboardName() + " pride");
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        p.hurt(p.damageSources().generic(), 1F);
        assertTrue(p.getItemBySlot(EquipmentSlot.CHEST).isEmpty());
        assertEquals(1, p.getInventory().countItem(Items.IRON_CHESTPLATE));
        admin("/arcana sins release pride");
    }
}
