package dev.arcana.magic.candy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.server.MagicContent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class CandyCrittersTest {
    // Job: a player in the Candy realm soon has a herd of candy critters wandering nearby.
    @Test
    void herdsWanderNearPlayersInTheCandyRealm() {
        ServerPlayer p = Caster.join().player;
        // A second player runs the command that sends the first into the Candy realm.
        Caster.join().line("/arcana dimension candy " + p.getScoreboardName());
        // Two EVERY periods plus ten ticks of slack give the herd at least one chance to appear.
        Caster.tick(CandyCritters.EVERY * 2 + 10);
        AABB near = p.getBoundingBox().inflate(CandyCritters.NEAR);
        assertFalse(p.level().getEntitiesOfClass(CandyCritter.class, near).isEmpty());
    }

    // Job: a struck peppermint snail hides in its shell, which quarters the next blow.
    @Test
    void struckSnailHidesInItsShell() {
        ServerPlayer p = Caster.join().player;
        PeppermintSnail snail = CandyCritters.spawn(p.serverLevel(), CandyCritters.PEPPERMINT_SNAIL,
                p.blockPosition().offset(2, 0, 0));
        snail.hurt(p.damageSources().playerAttack(p), 4F);
        assertTrue(snail.inShell());
        // The first blow lands whole, since the snail hides only after it.
        assertEquals(snail.getMaxHealth() - 4F, snail.getHealth());
        Caster.tick(11);
        snail.hurt(p.damageSources().playerAttack(p), 4F);
        // The second 4-point blow, quartered by the shell, costs one point, making 5 in all.
        assertEquals(snail.getMaxHealth() - 5F, snail.getHealth());
    }

    // Job: a gummy bear spawn egg used on the top of a block spawns a gummy bear there and is used up.
    @Test
    void aSpawnEggUsedOnABlockSpawnsItsCritter() {
        Caster c = Caster.join();
        c.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(MagicContent.id("gummy_bear_spawn_egg")), 2));
        BlockPos ground = c.player.blockPosition().offset(0, -1, 2);
        // The egg is used on the top face of the block below and two ahead, so the bear appears in
        // the block above it.
        c.session.useOn(ground, Direction.UP);
        Caster.tick(1);
        assertEquals(1, c.player.level().getEntitiesOfClass(GummyBear.class, new AABB(ground.above())).size());
        // The stack of two drops to one.
        assertEquals(1, c.player.getMainHandItem().getCount());
    }
}
