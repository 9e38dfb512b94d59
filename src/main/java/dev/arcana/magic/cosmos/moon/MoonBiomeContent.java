package dev.arcana.magic.cosmos.moon;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Content the moon biomes need: the selenite block and the rime crystal. */
@EventBusSubscriber(modid = "arcana")
public final class MoonBiomeContent {
  /** A glowing selenite block. */
  public static Block SELENITE;
  /** The rime crystal item. */
  public static Item RIME_CRYSTAL;

  private MoonBiomeContent() {}

  // Selenite gets a block and a BlockItem; the rime crystal is a plain item.
  @SubscribeEvent
  public static void register(RegisterEvent event) {
    // SELENITE is only assigned inside this block callback, and the item callback below reads it,
    // so block registration has to run before item registration.
    event.register(Registries.BLOCK, helper -> {
      SELENITE =
          new Block(
              BlockBehaviour.Properties.of()
                  .mapColor(MapColor.QUARTZ)
                  .strength(1.5F)
                  .requiresCorrectToolForDrops()
                  .sound(SoundType.AMETHYST)
                  .lightLevel(state -> 9));
      helper.register(MagicContent.id("selenite"), SELENITE);
    });
    event.register(Registries.ITEM, helper -> {
      // The BlockItem shares the block's id, which is what lets SELENITE be added to a creative
      // tab as an item.
      helper.register(MagicContent.id("selenite"), new BlockItem(SELENITE, new Item.Properties()));
      RIME_CRYSTAL = new Item(new Item.Properties());
      helper.register(MagicContent.id("rime_crystal"), RIME_CRYSTAL);
    });
  }

  // Only added to the Arcana tab.
  @SubscribeEvent
  public static void creative(BuildCreativeModeTabContentsEvent event) {
    // Every tab except the one whose id is arcana returns here, so nothing is added twice or
    // anywhere else.
    if (!event.getTabKey().location().equals(MagicContent.id("arcana"))) {
      return;
    }
    event.accept(SELENITE);
    event.accept(RIME_CRYSTAL);
  }
}
