/*
 * Each test opens a Spell Splitter bench in front of a fresh mage and drives its menu directly.
 * Slot 0 takes the book, slot 1 the arcane ink, and button 0 splits into slot 2. openBench places
 * the bench with its item as a player would, checks that both halves stand, then uses the block to
 * open the menu. spellOf picks a catalogue spell of a given rank that has a book.
 */
package dev.arcana.magic.splitter;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.magic.server.Mage;
import dev.arcana.magic.server.MagicContent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The Spell Splitter bench: set down as two halves, opened by hand, it splits a ranked book into lower ones. */
class SplitterTest {
    private final Mage mage = Mage.join();

    private SplitterMenu openBench() {
        // Ground is the block below the player's feet, two blocks north.
        BlockPos ground = mage.player.blockPosition().below().north().north();
        // Clears a 3 by 3 area two blocks tall above the ground so the bench has room to place.
        BlockPos.betweenClosed(ground.offset(-1, 1, -1), ground.offset(1, 2, 1)).forEach(p -> // room, whoever stood here before
                mage.player.level().setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3));
        mage.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SplitterContent.ITEM));
        // The hit point is half a block above the ground's centre, on its top face, as a click on
        // that face would give.
        SplitterContent.ITEM.useOn(new UseOnContext(mage.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground).add(0, 0.5, 0), Direction.UP, ground, false)));
        BlockPos bench = ground.above();
        assertTrue(SplitterBlock.complete(mage.player.level(), bench), "both halves stand");
        // Opens the menu by using the bench block with no item involved.
        mage.player.level().getBlockState(bench).useWithoutItem(mage.player.level(), mage.player,
                new BlockHitResult(Vec3.atCenterOf(bench), Direction.UP, bench, false));
        // Returns the open menu cast to SplitterMenu, failing if another menu opened.
        return assertInstanceOf(SplitterMenu.class, mage.player.containerMenu);
    }

    private static MagicCatalog.Spell spellOf(MagicCatalog.Rank rank) {
        // Takes the first spell of that rank whose book stack is not empty; orElseThrow fails the
        // test if none exists.
        return MagicCatalog.INSTANCE.data().spells().stream()
                .filter(s -> s.rank() == rank && !SpellBooks.stack(s).isEmpty()).findFirst().orElseThrow();
    }

    @Test
    void aBookAndAnInkSplitIntoABookOfTheRankBelowForLevels() {
        SplitterMenu menu = openBench();
        menu.getSlot(0).set(SpellBooks.stack(spellOf(MagicCatalog.Rank.INTERMEDIATE)));
        // Each refusal returns false, first for the missing ink and then for the missing levels.
        assertFalse(menu.clickMenuButton(mage.player, 0), "no ink, no split");
        menu.getSlot(1).set(new ItemStack(BuiltInRegistries.ITEM.get(MagicContent.id("arcane_ink"))));
        assertFalse(menu.clickMenuButton(mage.player, 0), "no levels, no split");
        mage.player.giveExperienceLevels(3);
        assertTrue(menu.clickMenuButton(mage.player, 0));
        MagicCatalog.Spell result = SpellBooks.spell(MagicCatalog.INSTANCE.data(), SpellBooks.stored(menu.getSlot(2).getItem()));
        assertEquals(MagicCatalog.Rank.BEGINNER, result.rank());
        // Levels left are 3 less the intermediate cost; a cost of 2, for example, leaves 1.
        assertEquals(3 - SpellSplitter.levelCost(MagicCatalog.Rank.INTERMEDIATE), mage.player.experienceLevel);
        // A split consumes both the book and the ink.
        assertTrue(menu.getSlot(0).getItem().isEmpty() && menu.getSlot(1).getItem().isEmpty());
    }

    @Test
    void aBeginnerBookHasNoRankBelowToFallTo() {
        SplitterMenu menu = openBench();
        menu.getSlot(0).set(SpellBooks.stack(spellOf(MagicCatalog.Rank.BEGINNER)));
        menu.getSlot(1).set(new ItemStack(BuiltInRegistries.ITEM.get(MagicContent.id("arcane_ink"))));
        mage.player.giveExperienceLevels(10);
        // Beginner is the lowest rank, so the split is refused and all 10 levels remain.
        assertFalse(menu.clickMenuButton(mage.player, 0));
        assertEquals(10, mage.player.experienceLevel);
    }
}
