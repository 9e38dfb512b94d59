/*
 * Registers the spell-weaving bench block, its item and its menu under one id during
 * RegisterEvent, and adds the item to the mod's own creative tab.
 */
package dev.arcana.magic.combo;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BedItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Registers the spell-weaving bench block, item and menu, and adds the item to the mod's creative tab. */
@EventBusSubscriber(modid = "arcana")
public final class ComboWorkbench {
    /**
     * These stay null until their registry event has run.
     */
    public static ComboWorkbenchBlock BLOCK;
    public static Item ITEM;
    public static MenuType<ComboMenu> MENU;

    private ComboWorkbench() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, h -> {
            // Strength 3 with blast resistance 6 and wood sounds; it does not occlude neighbours
            // and cannot be pushed by pistons.
            BLOCK = new ComboWorkbenchBlock(BlockBehaviour.Properties.of()
                    .strength(3, 6).sound(SoundType.WOOD).noOcclusion().pushReaction(PushReaction.BLOCK));
            h.register(MagicContent.id("spellweaving_bench"), BLOCK);
        });
        event.register(Registries.ITEM, h -> {
            // The item places BLOCK, so the block must already be registered by the time this
            // runs.
            ITEM = new BedItem(BLOCK, new Item.Properties().rarity(Rarity.UNCOMMON).fireResistant());
            h.register(MagicContent.id("spellweaving_bench"), ITEM);
        });
        event.register(Registries.MENU, h -> {
            // The menu type's client factory gets the extra data sent when the menu is opened.
            MENU = IMenuTypeExtension.create(ComboMenu::new);
            h.register(MagicContent.id("spellweaving_bench"), MENU);
        });
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the tab with the mod's own id gets the bench.
        if (event.getTabKey().location().equals(MagicContent.id("arcana"))) event.accept(ITEM);
    }
}
