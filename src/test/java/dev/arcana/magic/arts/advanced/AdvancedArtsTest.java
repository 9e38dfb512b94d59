package dev.arcana.magic.arts.advanced;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.arcana.magic.arts.ArtsSpells;
import dev.arcana.magic.arts.Casters;
import host.Game;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class AdvancedArtsTest {
    // Frostline Road lays a deck of packed ice ahead of the caster, a block a tick.
    @Test
    void theRoadIsLaidAhead() {
        ServerPlayer p = Casters.join("Roader", -26000);
        ArtsSpells.fire(p, "arcana:frostline_road", 0, 0);
        Game.get().tick(20);
        int ice = 0;
        // A box 5 wide, 3 high down to two below the feet, along the first 26 blocks south. Ice is
        // counted wherever it sits in it.
        for (BlockPos pos : BlockPos.betweenClosed(-26002, -62, 0, -25998, -60, 25)) {
            if (p.level().getBlockState(pos).is(Blocks.PACKED_ICE)) ice++;
        }
        assertTrue(ice > 20, "ice: " + ice);
    }

    // A Crystal Covenant crystal rises at the aimed ground and is armed once grown.
    @Test
    void theCrystalRisesAndArms() {
        ServerPlayer p = Casters.join("Crystaller", -26300);
        // Looking 30° down from an eye height of 1.62 reaches the ground about 2.8 blocks out.
        // From the block centre at z 0.5 that lands in block z 3.
        p.setXRot(30);
        ArtsSpells.fire(p, CrystalCovenant.SPELL, 0, 0);
        assertEquals(List.of("-26300, -60, 3 growing"), CrystalCovenant.debug(p).get("list"));
        // 25 ticks is enough for the crystal to finish growing and arm.
        Game.get().tick(25);
        assertEquals(List.of("-26300, -60, 3 armed"), CrystalCovenant.debug(p).get("list"));
    }

    // Quarry Blade needs a weapon in hand; with one, it draws the ground around into a blade carried with it.
    @Test
    void theBladeIsDrawnFromTheGroundIntoTheHeldWeapon() {
        ServerPlayer p = Casters.join("Quarrier", -31300);
        // The hand is still empty here.
        assertEquals("arcana.quarry_blade.no_weapon", Casters.key(assertThrows(IllegalStateException.class,
                () -> ArtsSpells.fire(p, "arcana:quarry_blade", 0, 0))));
        // The sword goes into the selected hotbar slot, which is the main hand.
        p.getInventory().setItem(p.getInventory().selected, new ItemStack(Items.DIAMOND_SWORD));
        ArtsSpells.fire(p, "arcana:quarry_blade", 0, 0);
        Game.get().tick(20);
        assertEquals(true, QuarryBlade.debug(p).get("formed"));
        int taken = 0;
        // Two layers under the feet, 10 blocks each way. Matching the reported count means every
        // block the blade took came from here and left air.
        for (BlockPos pos : BlockPos.betweenClosed(-31310, -62, -10, -31290, -61, 10)) {
            if (p.level().getBlockState(pos).isAir()) taken++;
        }
        assertEquals(QuarryBlade.debug(p).get("blocks"), taken);
    }

    // Keystone Sight marks the cut point holding an overhang; the caster's own blast on the mark brings the
    // held stone down straight below.
    @Test
    void aBlastOnTheMarkedKeystoneBringsTheOverhangDown() {
        ServerPlayer p = Casters.join("Keyer", -33000);
        // A 3-high pillar at z 4 with a 5×5 slab at y -57 on top. From the base, 2 pillar blocks
        // plus 25 slab blocks give the 27 it holds.
        for (int y = -60; y <= -58; y++) p.level().setBlock(new BlockPos(-33000, y, 4), Blocks.STONE.defaultBlockState(), 3);
        for (BlockPos pos : BlockPos.betweenClosed(-33002, -57, 2, -32998, -57, 6)) {
            p.level().setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        p.setXRot(10);
        ArtsSpells.fire(p, "arcana:keystone_sight", 0, 0);
        assertEquals("-33000, -60, 4 holds 27", ((List<?>) KeystoneSight.debug(p).get("keys")).get(0));
        // The caster is the explosion's source, so the blast counts as its own. Power 1.5 is set
        // next to the marked base.
        p.level().explode(p, -32999.5, -59.5, 4.5, 1.5f, Level.ExplosionInteraction.TNT);
        Game.get().tick(20);
        // The slab's far corner is gone from y -57 and stone now sits 3 below at the same x and z:
        // it fell straight down.
        assertTrue(p.level().getBlockState(new BlockPos(-33002, -57, 6)).isAir());
        assertTrue(p.level().getBlockState(new BlockPos(-33002, -60, 6)).is(Blocks.STONE));
    }

    // Stormleash's bolt leashes the foe it hits and forks to the one beside it; a leashed foe that strays past
    // the pull range is dragged back toward the caster.
    @Test
    void theLeashForksAndDragsStraysBack() {
        ServerPlayer p = Casters.join("Leasher", -31600);
        Zombie first = Casters.zombie(p, 6);
        Zombie beside = Casters.zombie(p, 6);
        // Both zombies are 6 ahead, the second one 3 blocks east of the first.
        beside.moveTo(p.getX() + 3, p.getY(), p.getZ() + 6, 180, 0);
        ArtsSpells.fire(p, "arcana:stormleash", 0, 0);
        Game.get().tick(10);
        assertEquals(2, Stormleash.debug(p).get("leashes"));
        // z 20 is past the pull range. Under 10 after 10 ticks means it was dragged back.
        first.teleportTo(first.getX(), first.getY(), 20);
        Game.get().tick(10);
        assertTrue(first.getZ() < 10, "dragged back to " + first.getZ());
    }
}
