/*
 * Container menu for the combo workbench that adds no slots; it lets packet handlers confirm the
 * player still has a complete bench open and within reach.
 */
package dev.arcana.magic.combo;

import dev.arcana.text.Refusal;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;

public final class ComboMenu extends AbstractContainerMenu {
  private final ContainerLevelAccess access;

  /**
   * Client-side constructor; with NULL access, stillValid returns the isClientSide fallback, which
   * is true on the client.
   */
  public ComboMenu(int id, Inventory inventory, RegistryFriendlyByteBuf ignored) {
    this(id, inventory, ContainerLevelAccess.NULL);
  }

  public ComboMenu(
      int id,
      Inventory inventory,
      ContainerLevelAccess access) {
    super(ComboWorkbench.MENU, id);
    this.access = access;
  }

  @Override
  public boolean stillValid(Player player) {
    // On the server, the menu stays valid only while the bench structure at pos is complete, the
    // player is in that level and the block is within reach.
    return access.evaluate(
        (level, pos) ->
            ComboWorkbenchBlock.complete(level, pos)
                && player.level() == level
                && player.canInteractWithBlock(pos, 1.0),
        player.level().isClientSide);
  }

  @Override
  public ItemStack quickMoveStack(Player player, int index) {
    return ItemStack.EMPTY;
  }

  /**
   * Throws a refusal unless the open menu is a ComboMenu that still passes stillValid.
   */
  public static void require(Player player) {
    if (!(player.containerMenu instanceof ComboMenu menu) || !menu.stillValid(player))
      throw Refusal.of("arcana.combo.bench_required");
  }
}
