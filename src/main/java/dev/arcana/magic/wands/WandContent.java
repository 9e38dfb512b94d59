package dev.arcana.magic.wands;

import dev.arcana.magic.data.MagicCatalog;
import dev.arcana.magic.server.MagicContent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers a wand of every kind at every rank but Primordial, and the Mend Table with its item and menu.
 */
@EventBusSubscriber(modid = "arcana")
public final class WandContent {
  /** Every registered wand, rank-major, in the order of {@link Wands.Kind#values()} within a rank. */
  public static final List<WandItem> ALL = new ArrayList<>();

  public static MendTableBlock TABLE;
  public static Item TABLE_ITEM;

  /** The Mend Table's menu type. */
  public static MenuType<MendTableMenu> MENU;

  private WandContent() {}

  /** A specific wand, or null at {@link MagicCatalog.Rank#PRIMORDIAL} which has none. */
  public static WandItem item(Wands.Kind kind, MagicCatalog.Rank rank) {
    // A linear scan; ALL holds only a few dozen entries.
    for (WandItem item : ALL) if (item.kind == kind && item.rank == rank) return item;
    return null;
  }

  @SubscribeEvent
  public static void register(RegisterEvent event) {
    event.register(
        Registries.BLOCK,
        helper -> {
          TABLE =
              new MendTableBlock(
                  BlockBehaviour.Properties.of()
                      .mapColor(MapColor.WOOD)
                      .strength(2.5f, 6f)
                      .sound(SoundType.WOOD)
                      .noOcclusion()
                      .lightLevel(s -> 5));
          // Block, item and menu share the id mend_table, each in its own registry.
          helper.register(MagicContent.id("mend_table"), TABLE);
        });

    event.register(
        Registries.ITEM,
        helper -> {
          // Cleared first so a second registration pass cannot leave duplicates in ALL.
          ALL.clear();
          // Primordial has no wand.
          for (MagicCatalog.Rank rank : MagicCatalog.Rank.values()) {
            if (rank == MagicCatalog.Rank.PRIMORDIAL) continue;
            for (Wands.Kind kind : Wands.Kind.values()) {
              WandItem item = new WandItem(kind, rank);
              ALL.add(item);
              helper.register(MagicContent.id(item.id()), item);
            }
          }
          // TABLE is set by the block registration above, which has to run before items are
          // registered.
          TABLE_ITEM = new BlockItem(TABLE, new Item.Properties().rarity(Rarity.UNCOMMON));
          helper.register(MagicContent.id("mend_table"), TABLE_ITEM);
        });

    event.register(
        Registries.MENU,
        helper -> {
          // The buffer constructor is the client's; the server builds the menu with a real
          // ContainerLevelAccess.
          MENU = IMenuTypeExtension.create(MendTableMenu::new);
          helper.register(MagicContent.id("mend_table"), MENU);
        });
  }

  /** Adds the table and every wand to the mod's creative tab. */
  @SubscribeEvent
  public static void creative(BuildCreativeModeTabContentsEvent event) {
    // Only the mod's own tab gets these; events for every other tab are ignored.
    if (!event.getTabKey().location().equals(MagicContent.id("arcana"))) return;
    event.accept(TABLE_ITEM);
    for (WandItem item : ALL) event.accept(item);
  }
}
