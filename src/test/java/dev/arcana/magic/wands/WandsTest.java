package dev.arcana.magic.wands;

import static org.junit.jupiter.api.Assertions.*;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.network.MagicPackets.Action;
import dev.arcana.magic.server.ArcanaFireball;
import dev.arcana.magic.server.Mage;
import java.util.List;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A wand in hand casts the spells slotted in it, learned or not, within its rank. */
class WandsTest {
    private final Mage mage = Mage.join();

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
        Wands.spells(wand, List.of("arcana:fireball", ""));
        mage.player.setItemInHand(InteractionHand.MAIN_HAND, wand);
        assertFalse(mage.profile().spells.contains("arcana:fireball"));
        assertEquals(1, castSlot(0));
        mage.request(Action.CAST_BEGIN, "", 1, "");
        assertEquals(List.of("arcana.magic.refusal.wand_slot_empty"), mage.notices("ERROR"));
    }

    @Test
    void aWandAboveTheWieldersReachIsJustAStick() {
        ItemStack wand = new ItemStack(WandContent.item(Wands.Kind.STAFF, MagicCatalog.Rank.KING));
        Wands.spells(wand, List.of("arcana:fireball"));
        mage.player.setItemInHand(InteractionHand.MAIN_HAND, wand);
        assertNull(Wands.active(mage.player));
        mage.profile().slots[0] = "";
        assertEquals(0, castSlot(0));
        assertEquals(List.of("arcana.magic.refusal.not_learned"), mage.notices("ERROR"));
    }
}
