package dev.arcana.magic.desert;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.casting.Caster;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class TremorsTest {
    /** A fresh player, 20000 blocks off the line the other tests' players stand on (its sand stays behind). */
    private static ServerPlayer away() {
        ServerPlayer p = Caster.join().player;
        // Only z moves, and the .5 puts the player at a block's centre.
        p.teleportTo(p.getX(), p.getY(), 20000.5);
        return p;
    }

    /** Turns the ground under the player into a sea of sand and sets a sand worm lurking 20 blocks off. */
    private static SandWorm wormNear(ServerPlayer p) {
        BlockPos feet = p.blockPosition();
        // Fills a 61 by 61 box from 1 to 12 blocks below the feet, 44652 blocks. Flag 2 sends each
        // change to clients without notifying neighbours.
        for (BlockPos pos : BlockPos.betweenClosed(feet.offset(-30, -12, -30), feet.offset(30, -1, 30))) {
            p.level().setBlock(pos, Blocks.SAND.defaultBlockState(), 2);
        }
        // A tick passes before the worm spawns inside the new sand.
        Caster.tick(1);
        // Twelve below the feet is the bottom layer of the sand, 20 blocks off along z.
        return DesertWorms.spawn(p.serverLevel(), p.position().add(0, -12, 20), MobSpawnType.COMMAND);
    }

    // Job: digging on sand shakes it loud enough for a sand worm nearby to hear; it hunts the digger and breaches
    // beneath them.
    @Test
    void aDiggerOnSandIsHuntedByTheWorm() {
        ServerPlayer p = away();
        SandWorm worm = wormNear(p);
        for (int i = 0; i < 6; i++) {
            // Six digs 2 to 7 blocks along +x, each one block below the feet, and every one must
            // succeed.
            assertTrue(p.gameMode.destroyBlock(p.blockPosition().offset(2 + i, -1, 0)));
        }
        // Six digs must be enough to reach the heard level.
        assertTrue(Tremors.of(p) >= Tremors.HEARD);
        assertSame(p, Tremors.loudest(p.serverLevel(), worm.position(), worm).entity());
        // Digging on the other side keeps the player loud. The loop stops at the first damage,
        // after at most 20 rounds of 10 ticks.
        for (int i = 0; i < 20 && p.getHealth() == p.getMaxHealth(); i++) {
            p.gameMode.destroyBlock(p.blockPosition().offset(-2 - i, -1, 0));
            Caster.tick(10);
        }
        assertTrue(p.getHealth() < p.getMaxHealth());
        // The worm is removed so it cannot reach players of later tests.
        worm.discard();
    }

    // Job: a Thumper set on sand thumps at full loudness, so a worm hears it over a quiet player and hunts it.
    @Test
    void aThumperOnSandDrawsTheWorm() {
        ServerPlayer p = away();
        SandWorm worm = wormNear(p);
        BlockPos ground = p.blockPosition().offset(3, -1, 3);
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DesertContent.THUMPER_ITEM));
        // The hit is the centre of the block's top face, facing up, so the Thumper is set on top
        // of the sand.
        DesertContent.THUMPER_ITEM.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground).add(0, 0.5, 0), Direction.UP, ground, false)));
        // An empty hand shows that placing the Thumper used up the item.
        assertTrue(p.getMainHandItem().isEmpty());
        Caster.tick(40);
        assertInstanceOf(Thumper.class, Tremors.loudest(p.serverLevel(), worm.position(), worm).entity());
        assertTrue(worm.doing().toLowerCase().contains("thumper"));
        worm.discard();
    }
}
