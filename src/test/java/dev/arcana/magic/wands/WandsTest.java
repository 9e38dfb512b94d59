/*
 * Tests wands through a Mage that sends cast requests directly. A slotted wand casts a spell the
 * player never learned, a wand ranked above the player is ignored so that the profile's own slots
 * apply, and the mend table writes and clears a wand's spell rows. castSlot runs one full cast and
 * counts the fireballs, so the tests compare a count of 1 or 0 instead of looking at the spell.
 */
package dev.arcana.magic.wands;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.network.MagicPackets.Action;
import dev.arcana.magic.server.ArcanaFireball;
import dev.arcana.magic.server.Mage;
import java.util.List;
import dev.arcana.magic.progression.SpellBooks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A wand in hand casts the spells slotted in it, learned or not, within its rank. */
class WandsTest {
    private final Mage mage = Mage.join();

    /**
     * Begins a cast on the slot, sends a hold request on each of 12 ticks and waits 20 more. It
     * then counts the ArcanaFireball entities, other than the player, within 40 blocks of the
     * player's box.
     */
    private int castSlot(int slot) {
        mage.request(Action.CAST_BEGIN, "", slot, "");
        for (int i = 0; i < 12; i++) {
            mage.request(Action.CAST_HOLD, "", slot, "");
            Mage.tick(1);
        }
        Mage.tick(20);
        return mage.player.serverLevel().getEntities(mage.player, mage.player.getBoundingBox().inflate(40), e -> e instanceof ArcanaFireball).size();
    }

    @Test
    void aHeldWandCastsItsSlottedSpellWithoutItBeingLearned() {
        ItemStack wand = new ItemStack(WandContent.item(Wands.Kind.WAND, MagicCatalog.Rank.BEGINNER));
        // Row 0 holds the fireball and row 1 stays empty, so slot 1 can test the empty-slot
        // refusal.
        Wands.spells(wand, List.of("arcana:fireball", ""));
        mage.player.setItemInHand(InteractionHand.MAIN_HAND, wand);
        // The player never learned fireball, so any fireball here can only come from the wand.
        assertFalse(mage.profile().spells.contains("arcana:fireball"));
        assertEquals(1, castSlot(0));
        mage.request(Action.CAST_BEGIN, "", 1, "");
        // Beginning a cast on the empty row 1 gives exactly one error notice, with the
        // wand_slot_empty key.
        assertEquals(List.of("arcana.magic.refusal.wand_slot_empty"), mage.notices("ERROR"));
    }

    @Test
    void aWandAboveTheWieldersReachIsJustAStick() {
        ItemStack wand = new ItemStack(WandContent.item(Wands.Kind.STAFF, MagicCatalog.Rank.KING));
        Wands.spells(wand, List.of("arcana:fireball"));
        mage.player.setItemInHand(InteractionHand.MAIN_HAND, wand);
        // A KING staff returns null here, so the wand is treated as no wand at all.
        assertNull(Wands.active(mage.player));
        // With slot 0 of the profile emptied and the wand ignored, nothing learned is cast: no
        // fireball, and a not_learned refusal.
        mage.profile().slots[0] = "";
        assertEquals(0, castSlot(0));
        assertEquals(List.of("arcana.magic.refusal.not_learned"), mage.notices("ERROR"));
    }

    @Test
    void theMendTableWritesABooksSpellIntoAWandRowUnlessItIsTooStrong() {
        // Two blocks north of the block under the player, away from where the player stands.
        BlockPos ground = mage.player.blockPosition().below().north().north();
        BlockPos.betweenClosed(ground.offset(-1, 1, -1), ground.offset(1, 2, 1)).forEach(p -> // room, whoever stood here before
                mage.player.level().setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3));
        mage.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WandContent.TABLE_ITEM));
        // Places the table by using its item on the top face of the ground block; the table lands
        // one block above it.
        WandContent.TABLE_ITEM.useOn(new UseOnContext(mage.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground).add(0, 0.5, 0), Direction.UP, ground, false)));
        BlockPos table = ground.above();
        // Using the placed table with an empty hand opens its menu, which must be a MendTableMenu.
        mage.player.level().getBlockState(table).useWithoutItem(mage.player.level(), mage.player,
                new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false));
        MendTableMenu menu = assertInstanceOf(MendTableMenu.class, mage.player.containerMenu);
        ItemStack wand = new ItemStack(WandContent.item(Wands.Kind.WAND, MagicCatalog.Rank.BEGINNER));
        // Slot 0 takes the wand and slot 1 takes the spell book.
        menu.getSlot(0).set(wand);
        // Any KING spell that has a book will do; it stands for a spell too strong for a BEGINNER
        // wand.
        MagicCatalog.Spell strong = MagicCatalog.INSTANCE.data().spells().stream()
                .filter(s -> s.rank() == MagicCatalog.Rank.KING && !SpellBooks.stack(s).isEmpty()).findFirst().orElseThrow();
        menu.getSlot(1).set(SpellBooks.stack(strong));
        // Button 0 writes the book's spell into the wand's first row and returns false when that
        // is refused.
        assertFalse(menu.clickMenuButton(mage.player, 0), "a King spell is too strong for a Beginner wand");
        menu.getSlot(1).set(SpellBooks.stack(MagicCatalog.INSTANCE.spell("arcana:fireball")));
        assertTrue(menu.clickMenuButton(mage.player, 0));
        assertEquals("arcana:fireball", Wands.spells(menu.wand()).get(0));
        // The CLEAR button sets row 0 back to the empty string.
        assertTrue(menu.clickMenuButton(mage.player, MendTableMenu.CLEAR));
        assertEquals("", Wands.spells(menu.wand()).get(0));
    }
}
