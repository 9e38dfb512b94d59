/*
 * Builds the altar around a block three ahead of and one below the caster, then fires the sneaking
 * right-click through NeoForge's block-click hook. It checks the pattern refusal, the removal of
 * the altar, and the MeteorRitualBalance.COST taken from the mana pool. It then runs the meteor's
 * phases and looks for the spell book that it leaves.
 */
package dev.arcana.magic.ritual;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.casting.Caster;
import dev.arcana.magic.progression.SpellBooks;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import org.junit.jupiter.api.Test;

/** A sneaking click on a 3x3 altar calls a meteor that, phase by phase, lands and leaves a spell book. */
class MeteorRitualTest {
    private final Caster caster = Caster.join();
    /**
     * One block under the caster's feet and 3 blocks along +Z.
     */
    private final BlockPos center = caster.player.blockPosition().below().offset(0, 0, 3);

    private void altar(Block ring) {
        // The centre gets chiseled stone bricks and every other altar position gets the ring
        // block; flag 3 updates neighbours and notifies clients.
        for (BlockPos pos : MeteorRitualBalance.altar(center))
            caster.player.level().setBlock(pos, pos.equals(center) ? Blocks.CHISELED_STONE_BRICKS.defaultBlockState() : ring.defaultBlockState(), 3);
    }

    private void click() {
        // Shift is set and never cleared, since the ritual answers only a sneaking click.
        caster.player.setShiftKeyDown(true);
        CommonHooks.onRightClickBlock(caster.player, InteractionHand.MAIN_HAND, center,
                new BlockHitResult(Vec3.atCenterOf(center), Direction.UP, center, false));
    }

    @Test
    void aCoalAltarPaidInMagiculeCallsAMeteorThatLeavesASpellBook() {
        altar(Blocks.COBBLESTONE);
        click();
        assertEquals("arcana.ritual.refusal.pattern", caster.refusal());
        altar(Blocks.COAL_BLOCK);
        // The pool is read before the click, so the difference after it is the cost, compared
        // within 1.0.
        double pool = ManaPool.refresh(caster.player);
        click();
        assertTrue(caster.player.level().getBlockState(center).isAir(), "the altar is taken");
        assertEquals(pool - MeteorRitualBalance.COST, ManaPool.refresh(caster.player), 1.0);
        // The caster steps back out of the blast (a random Fire meteor's, radius 5, killed it 3 blocks away).
        caster.player.teleportTo(caster.player.getX(), caster.player.getY(), caster.player.getZ() - 12);
        // Waits the sum of the three phases plus 12 ticks.
        Caster.tick(MeteorRitualBalance.WARMUP + MeteorRitualBalance.GATHER + MeteorRitualBalance.DESCENT + 12);
        // Counts only item entities that hold a stored spell, within 3 blocks of the centre.
        List<ItemEntity> books = caster.player.level().getEntitiesOfClass(ItemEntity.class, new AABB(center).inflate(3),
                item -> !SpellBooks.stored(item.getItem()).isEmpty());
        assertEquals(1, books.size());
    }
}
