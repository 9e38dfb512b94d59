/*
 * Drives the sin system through admin chat lines sent by the game's own player, then reads the
 * outcome back from the server-wide SinData store. Each test joins fresh players under random hex
 * names and releases the sin it needs before granting it. A sin left held by another player would
 * make the grant fail, as eachSinHasOneHolder shows with bob. The tests release the sin again at
 * the end. Greed's tests check both experience scaling and the Midas touch on use and on mining.
 */
package dev.arcana.magic.sins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.splitter.SplitterContent;
import host.Game;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class SinTest {
    private static final Game GAME = Game.get();

    /**
     * Joins a new session whose name ends in a random int in hex, so players from different tests
     * are unlikely to share a name.
     */
    private static ServerPlayer fresh() {
        return GAME.join("sins" + Integer.toHexString(ThreadLocalRandom.current().nextInt())).player();
    }

    /**
     * Every admin command in this class is sent as a chat line by the game's own player.
     */
    private static void admin(String line) {
        GAME.player().line(line);
    }

    /**
     * Looks the player up by UUID in the server's SinData; the asserts below expect null when no
     * sin is held.
     */
    private static Sin held(ServerPlayer p) {
        return SinData.get(p.server).held(p.getUUID());
    }

    // Job: an admin grants a sin; each sin has one holder and each holder one sin; take and release free it again.
    @Test
    void eachSinHasOneHolder() {
        ServerPlayer ann = fresh(), bob = fresh();
        // Both sins are released first so that a holder from another test cannot block the grants.
        admin("/arcana sins release greed");
        admin("/arcana sins release envy");
        admin("/arcana sins grant " + ann.getScoreboardName() + " greed");
        assertEquals(Sin.GREED, held(ann));
        // Greed already has a holder, so bob's grant is refused and he holds nothing.
        admin("/arcana sins grant " + bob.getScoreboardName() + " greed");
        assertNull(held(bob));
        // A holder cannot take a second sin: ann stays on greed and envy keeps no holder.
        admin("/arcana sins grant " + ann.getScoreboardName() + " envy");
        assertEquals(Sin.GREED, held(ann));
        assertNull(SinData.get(GAME.server()).holder(Sin.ENVY));
        admin("/arcana sins take " + ann.getScoreboardName());
        assertNull(held(ann));
        // Once take has freed greed, bob can hold it; release then clears it by sin, not by
        // player.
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
        // 10 points plus half again gives 15 (10 + 10 / 2), counted from a fresh player's zero
        // total.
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
        // One point of generic damage is enough to make the holder shed the chestplate into the
        // inventory.
        p.hurt(p.damageSources().generic(), 1F);
        assertTrue(p.getItemBySlot(EquipmentSlot.CHEST).isEmpty());
        assertEquals(1, p.getInventory().countItem(Items.IRON_CHESTPLATE));
        admin("/arcana sins release pride");
    }

    // Job: Greed's Midas touch: what the holder uses in hand turns to as many gold ingots.
    @Test
    void greedTurnsWhatItUsesToGold() {
        // The session handle is kept because the use is driven by its line method.
        Game.Session s = GAME.join("sins" + Integer.toHexString(ThreadLocalRandom.current().nextInt()));
        admin("/arcana sins release greed");
        admin("/arcana sins grant " + s.name() + " greed");
        s.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.APPLE, 3));
        s.line("!use");
        assertTrue(s.player().getMainHandItem().is(Items.GOLD_INGOT));
        // The stack size carries over: three apples become three ingots.
        assertEquals(3, s.player().getMainHandItem().getCount());
        admin("/arcana sins release greed");
    }

    // Job: Greed's Midas touch on mining: a block the holder breaks drops gold in place of itself.
    @Test
    void greedMinesGold() {
        // Caster.join supplies both the player and a session that can send digging actions.
        Caster miner = Caster.join();
        ServerPlayer p = miner.player;
        admin("/arcana sins release greed");
        admin("/arcana sins grant " + p.getScoreboardName() + " greed");
        BlockPos at = p.blockPosition().east();
        // A splitter block is set one block east of the player; flag 3 updates both neighbours and
        // clients.
        p.level().setBlock(at, SplitterContent.BLOCK.defaultBlockState(), 3);
        miner.session.leftClick(at, Direction.UP);
        // Ticks until digging reaches 0.7 of the block, at the block's per-tick destroy progress
        // rounded up; a progress of 0.1 per tick gives ceil(7) = 7 ticks.
        Caster.tick((int) Math.ceil(0.7F / p.level().getBlockState(at).getDestroyProgress(p, p.level(), at)));
        miner.session.stopBreaking(at, Direction.UP);
        // Collects the item entities within one block of the broken position.
        List<ItemEntity> drops = p.level().getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(1));
        assertFalse(drops.isEmpty());
        // Every drop must be gold, whatever count the coin flip yields.
        assertTrue(drops.stream().allMatch(d -> d.getItem().is(Items.GOLD_INGOT)), "gold, and on a coin flip one more (Greed's fortune)");
        admin("/arcana sins release greed");
    }
}
