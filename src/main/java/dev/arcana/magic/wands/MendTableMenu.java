package dev.arcana.magic.wands;

import dev.arcana.magic.combo.ComboRecipe;
import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.progression.ProgressionContent;
import dev.arcana.magic.progression.SpellBooks;
import dev.arcana.text.ArcanaText;

import java.util.ArrayList;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The Mend Table's menu. Two slots — a wand and a spell book — above the player's inventory, and row
 * buttons that write the book's spell into the wand or clear a row of it. The server re-checks the wand
 * and the book whenever a button is acted on; see {@link #refusalText}.
 */
public final class MendTableMenu extends AbstractContainerMenu {
  /** The screen's pixel size. */
  public static final int WIDTH = 244;

  public static final int HEIGHT = 236;

  /** Buttons at or above this index clear a row; below, they write the row's index. */
  public static final int CLEAR = 10;

  /** The player inventory's origin, shared by the layout that places the slots and the one that paints them. */
  public static final int INVENTORY_X = 42;

  public static final int INVENTORY_Y = 154;

  /** Translation key of the refusal for a spell too strong for the wand. */
  public static final String TOO_STRONG_KEY = "arcana.mend_table.refusal.too_strong";

  /** The same refusal in the server's own (English) words, for paths that only hold a string. */
  public static final String TOO_STRONG = ArcanaText.english(ArcanaText.tr(TOO_STRONG_KEY));

  /**
   * Every change to the table's two slots, by a player or by a button, runs slotsChanged so the
   * menu learns of it at once.
   */
  private final SimpleContainer table =
      new SimpleContainer(2) {
        @Override
        public void setChanged() {
          super.setChanged();
          slotsChanged(this);
        }
      };

  private final ContainerLevelAccess access;

  /** The client's constructor: the buffer carries nothing, and the client has no block to check against. */
  public MendTableMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buffer) {
    // With ContainerLevelAccess.NULL, stillValid falls back to true and the execute calls in this
    // class do nothing on the client.
    this(id, inventory, ContainerLevelAccess.NULL);
  }

  public MendTableMenu(int id, Inventory inventory, ContainerLevelAccess access) {
    super(WandContent.MENU, id);
    this.access = access;
    // The wand slot takes a wand of any rank.
    addSlot(
        new Slot(table, 0, 19, 34) {
          @Override
          public boolean mayPlace(ItemStack stack) {
            return stack.getItem() instanceof WandItem;
          }

          @Override
          public int getMaxStackSize() {
            return 1;
          }
        });
    addSlot(
        new Slot(table, 1, 19, 74) {
          @Override
          public boolean mayPlace(ItemStack stack) {
            return stack.getItem() instanceof ProgressionContent.RankedBook;
          }

          @Override
          public int getMaxStackSize() {
            return 1;
          }
        });

    // The player's own inventory below the table's body, and its hotbar below that.
    for (int row = 0; row < 3; row++) {
      for (int col = 0; col < 9; col++) {
        // Inventory indices 9 to 35 are the main rows; slot numbers 2 to 28 in this menu.
        addSlot(new Slot(inventory, 9 + row * 9 + col, INVENTORY_X + col * 18, INVENTORY_Y + row * 18));
      }
    }
    for (int col = 0; col < 9; col++) {
      // Inventory indices 0 to 8 are the hotbar; slot numbers 29 to 37 in this menu, placed at y
      // 212.
      addSlot(new Slot(inventory, col, INVENTORY_X + col * 18, 212));
    }
  }

  public ItemStack wand() {
    return table.getItem(0);
  }

  public ItemStack book() {
    return table.getItem(1);
  }

  /** The spell stored in a ranked book, or null when the stack is not one. */
  public static MagicCatalog.Spell bookSpell(MagicCatalog.Data data, ItemStack book) {
    return book.getItem() instanceof ProgressionContent.RankedBook
        ? SpellBooks.spell(data, SpellBooks.stored(book))
        : null;
  }

  /**
   * Why {@code book} cannot be written into {@code wand}, or null when it can. A missing wand, a missing or
   * empty book, a combo spell and a spell too strong for the wand's rank are each refused.
   */
  @Nullable
  public static Component refusalText(MagicCatalog.Data data, ItemStack wand, ItemStack book) {
    // Each check assumes the ones before it passed, so the order decides which refusal is shown:
    // no wand, then no or empty book, then combo, then rank.
    if (!(wand.getItem() instanceof WandItem wndItem)) return ArcanaText.tr("arcana.mend_table.refusal.no_wand");
    MagicCatalog.Spell spell = bookSpell(data, book);
    if (spell == null)
      return ArcanaText.tr(book.isEmpty() ? "arcana.mend_table.refusal.no_book" : "arcana.mend_table.refusal.empty_book");
    if (ComboRecipe.isCombo(spell.id())) return ArcanaText.tr("arcana.mend_table.refusal.combo");
    if (!Wands.holds(wndItem.rank, spell)) return ArcanaText.tr("arcana.mend_table.refusal.too_strong");
    return null;
  }

  /** {@link #refusalText} in the server's English words, or null when there is no refusal. */
  @Nullable
  public static String refusal(MagicCatalog.Data data, ItemStack wand, ItemStack book) {
    Component text = refusalText(data, wand, book);
    return text == null ? null : ArcanaText.english(text);
  }

  @Override
  public boolean stillValid(Player player) {
    // With no block to check against, the fallback of true keeps the menu open.
    return access.evaluate((level, pos) -> level.getBlockState(pos).getBlock() instanceof MendTableBlock
        && player.canInteractWithBlock(pos, 1.0), true);
  }

  /**
   * A row button: below {@link #CLEAR}, write the book's spell into that row; at or above, clear it. The
   * row is checked against the wand actually in the table.
   */
  @Override
  public boolean clickMenuButton(Player player, int button) {
    // Only the server writes the wand; the client's return of false leaves its copy to be replaced
    // by the broadcast state.
    if (player.level().isClientSide
        || !player.isAlive()
        || player.isSpectator()
        || !stillValid(player)) return false;

    ItemStack wand = wand();
    // Rows are read from the wand in the table right now, not from whatever the client showed, so
    // a swapped wand cannot be written past its own rows.
    if (!(wand.getItem() instanceof WandItem)) return false;
    ArrayList<String> spells = new ArrayList<>(Wands.spells(wand));

    if (button >= CLEAR) {
      // For example, button 12 clears row 2.
      int row = button - CLEAR;
      // A row past the wand's length or one already blank is refused, so no sound plays and
      // nothing is broadcast.
      if (row >= spells.size() || spells.get(row).isBlank()) return false;
      spells.set(row, "");
      Wands.spells(wand, spells);
      access.execute((level, pos) ->
          level.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 0.9f, 0.8f));
    } else {
      if (button >= spells.size()) return false;
      // Repeats the checks that refusalText makes, because the book or wand may have changed since
      // the screen last showed them.
      if (refusalText(MagicCatalog.INSTANCE.data(), wand, book()) != null) return false;
      // Cannot be null here: refusalText has already refused a missing or empty book.
      MagicCatalog.Spell spell = bookSpell(MagicCatalog.INSTANCE.data(), book());
      // A spell sits in one row at most: any row already holding it is emptied.
      for (int i = 0; i < spells.size(); i++) if (spells.get(i).equals(spell.id())) spells.set(i, "");
      // Written after the clearing loop, so rewriting the spell into the row it already fills
      // leaves it there.
      spells.set(button, spell.id());
      Wands.spells(wand, spells);
      access.execute((level, pos) -> {
        level.playSound(null, pos, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 0.8f, 1.3f);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0f, 1.2f);
      });
    }
    // Fires slotsChanged even though only the wand's data changed, not which items sit in the
    // slots.
    table.setChanged();
    broadcastChanges();
    return true;
  }

  /** Closing the menu hands the table's items back to the player. */
  @Override
  public void removed(Player player) {
    super.removed(player);
    // Only runs where there is a level, so on the client the items are not handed back.
    access.execute((level, pos) -> clearContainer(player, table));
  }

  @Override
  public ItemStack quickMoveStack(Player player, int index) {
    if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
    Slot slot = slots.get(index);
    if (!slot.hasItem()) return ItemStack.EMPTY;
    ItemStack stack = slot.getItem();
    ItemStack before = stack.copy();
    // Table slots move into the player's inventory, hotbar end first.
    if (index < 2) {
      if (!moveItemStackTo(stack, 2, slots.size(), true)) return ItemStack.EMPTY;
    } else if (stack.getItem() instanceof WandItem) {
      if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
    } else if (stack.getItem() instanceof ProgressionContent.RankedBook) {
      if (!moveItemStackTo(stack, 1, 2, false)) return ItemStack.EMPTY;
    } else if (index < 29) {
      if (!moveItemStackTo(stack, 29, 38, false)) return ItemStack.EMPTY;
    } else if (!moveItemStackTo(stack, 2, 29, false)) return ItemStack.EMPTY;
    if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
    else slot.setChanged();
    // Nothing moved: returning empty ends the quick move loop.
    if (stack.getCount() == before.getCount()) return ItemStack.EMPTY;
    slot.onTake(player, stack);
    return before;
  }
}
