/*
 * A bench menu with four slots of its own (book, ink, two results) followed by the player's 36
 * inventory slots. The client presses button 0, and the server then checks the whole bench, the
 * slot contents and the player's levels before it spends or changes anything. It takes one book,
 * and in survival one ink and the level cost, and writes the returned books into the result slots.
 * The container belongs to the menu rather than the block, so closing the menu hands back whatever
 * is left.
 */
package dev.arcana.magic.splitter;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.ExplorationAchievements;
import dev.arcana.magic.progression.ProgressionContent;
import dev.arcana.magic.server.MagicContent;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The Spell Splitter's menu: slot 0 takes the book, slot 1 the ink, slots 2 and 3 hold the results.
 * Button 0 splits, on the server, while the bench stands complete.
 */
public final class SplitterMenu extends AbstractContainerMenu {
    /**
     * Holds the real level and position on the server. On the client it is NULL, so evaluate
     * returns its default argument and execute does nothing.
     */
    private final ContainerLevelAccess access;
    /**
     * Holds menu slots 0 to 3, and lives only as long as the menu.
     */
    private final Container container = new SimpleContainer(4);

    public SplitterMenu(int id, Inventory inventory, RegistryFriendlyByteBuf ignored) {
        // Client side: with the NULL access, nothing is checked against the block.
        this(id, inventory, ContainerLevelAccess.NULL);
    }

    public SplitterMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        super(SplitterContent.MENU, id);
        this.access = access;
        // The last two numbers are the slot's pixel position on the screen.
        addSlot(new Slot(container, 0, 34, 56) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Any ranked book may be placed here; canSplit decides later whether it can
                // actually be split.
                return stack.getItem() instanceof ProgressionContent.RankedBook;
            }
        });
        addSlot(new Slot(container, 1, 66, 56) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(ink());
            }
        });
        for (int i = 0; i < 2; i++) {
            // The result slots sit at x 141 and 159. Players can only take from them, never place.
            addSlot(new Slot(container, 2 + i, 141 + i * 18, 56) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }
            });
        }
        // Inventory indices 9 to 35 are the main rows and become menu slots 4 to 30. For example,
        // row 1, column 2 is inventory index 20, drawn at (70, 150).
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, 34 + column * 18, 132 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // The hotbar, inventory 0 to 8, becomes menu slots 31 to 39 along y 190.
            addSlot(new Slot(inventory, column, 34 + column * 18, 190));
        }
    }

    private static Item ink() {
        // The ink item is looked up by id on each call rather than cached.
        return BuiltInRegistries.ITEM.get(MagicContent.id("arcane_ink"));
    }

    /** The book waiting to be split. */
    public ItemStack input() {
        return container.getItem(0);
    }

    /** A splittable book, one ink, and both result slots empty. */
    public boolean canSplit(MagicCatalog.Data catalog) {
        // Both result slots must be empty because the split writes its books from slot 2 onward.
        return SpellSplitter.source(catalog, input()) != null && container.getItem(1).is(ink())
                && container.getItem(2).isEmpty() && container.getItem(3).isEmpty();
    }

    /** Whether the player has the experience levels the book's split costs; creative players always do. */
    public boolean affordable(Player player, MagicCatalog.Data catalog) {
        // Checks the level cost of the book's rank against the player's current experience level.
        MagicCatalog.Spell source = SpellSplitter.source(catalog, input());
        return source != null && (player.getAbilities().instabuild
                || player.experienceLevel >= SpellSplitter.levelCost(source.rank()));
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Button 0 is the only button. Clicks on the client return false here, and the server's
        // own call does the work.
        if (id != 0 || !(player instanceof ServerPlayer server)) {
            return false;
        }
        MagicCatalog.Data catalog = MagicCatalog.INSTANCE.data();
        // Every check comes before any charge, so a refused split spends nothing.
        if (!access.evaluate(SplitterBlock::complete, false) || !canSplit(catalog) || !affordable(player, catalog)) {
            return false;
        }
        // Cannot be null here, since canSplit has just found a source.
        MagicCatalog.Spell source = SpellSplitter.source(catalog, input());
        List<ItemStack> books = SpellSplitter.split(catalog, source, player.getRandom());
        // An empty result returns before any charge, so the book, ink and levels stay.
        if (books.isEmpty()) {
            return false;
        }
        // Creative players pay nothing; the bonus book never costs more.
        if (!player.getAbilities().instabuild) {
            // A negative amount takes levels away.
            player.giveExperienceLevels(-SpellSplitter.levelCost(source.rank()));
            container.removeItem(1, 1);
        }
        // The book is spent even for creative players; only the ink and levels are spared.
        container.removeItem(0, 1);
        // The first book goes to slot 2 and the second to slot 3.
        for (int i = 0; i < books.size(); i++) {
            container.setItem(2 + i, books.get(i));
        }
        ExplorationAchievements.award(server, "spell_splitter");
        // With a null player, everyone in range hears the sound, the clicking player too.
        access.execute((level, pos) -> level.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 1.0F, 0.8F));
        // Sends the new slot contents to the client at once.
        broadcastChanges();
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        // With NULL access this yields isClientSide, so the client keeps the screen open. The
        // server closes it once the bench is incomplete, the player is in another level, or the
        // player is beyond reach plus one block.
        return access.evaluate((level, pos) -> SplitterBlock.complete(level, pos)
                && player.level() == level && player.canInteractWithBlock(pos, 1.0), player.level().isClientSide);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Whatever is left in the bench goes back to the player.
        access.execute((level, pos) -> clearContainer(player, container));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack moved = stack.copy();
        // A stack from the bench goes into the player's slots, tried from the end, so the hotbar
        // (31 to 39) fills first.
        if (index < 4) {
            if (!moveItemStackTo(stack, 4, slots.size(), true)) return ItemStack.EMPTY;
        } else if (stack.is(ink())) {
            if (!moveItemStackTo(stack, 1, 2, false)) return ItemStack.EMPTY;
        } else if (stack.getItem() instanceof ProgressionContent.RankedBook) {
            if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        } else {
            return ItemStack.EMPTY;
        }
        // Clears an emptied slot, otherwise marks it changed. The returned copy still shows the
        // stack as it was before the move.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return moved;
    }
}
