package dev.arcana.magic.arts.sympathy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import host.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class SympathyStrikeTest {
    // The Art needs a block in reach to take its material from; the vein grown through that material erupts
    // under a foe standing on it.
    @Test
    void theVeinEruptsUnderAFoeOnTheAimedMaterial() {
        ServerPlayer p = Casters.join("Veiner", -24500);
        // Looking up at -60 leaves no block in reach, so the Art has no material and is refused.
        p.setXRot(-60);
        assertEquals("arcana.sympathy_strike.reach", Casters.key(assertThrows(IllegalStateException.class,
                () -> ArtsSpells.fire(p, SympathyStrike.SPELL, 0, 0))));
        // Looking down at 60 finds the ground that the zombie four blocks ahead stands on.
        p.setXRot(60);
        Zombie z = Casters.zombie(p, 4);
        ArtsSpells.fire(p, SympathyStrike.SPELL, 0, 0);
        Game.get().tick(5);
        assertEquals(1, SympathyStrike.debug(p).get("hit"));
        // The eruption must take more than half the zombie's health.
        assertTrue(z.getHealth() < z.getMaxHealth() / 2);
    }

    // A blow whose budget is spent still grows a vein of one block, the struck one, from the budget of one it is given.
    @Test
    void aVeinOfBudgetOneHoldsOnlyTheStruckBlock() {
        ServerPlayer p = Casters.join("Veinlet", -24400);
        BlockPos struck = p.blockPosition().below();
        var material = SympathyVein.Material.of(p.level().getBlockState(struck), false);
        // Even with a budget of one, the spread returns exactly one block, the struck one, and
        // never nothing.
        assertEquals(1, SympathyVein.spread(p.level(), struck, material, 4, 1, 0).size());
    }
}
