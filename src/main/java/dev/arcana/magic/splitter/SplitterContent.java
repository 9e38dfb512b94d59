/*
 * Creates the splitter bench block, its placing item and its menu type during registration, and
 * keeps each in a public static field that the other splitter classes read. The item wraps BLOCK,
 * so it relies on blocks being registered before items. The creative-tab handler then lists the
 * item in the mod's own tab.
 */
package dev.arcana.magic.splitter;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BedItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Registers the Spell Splitter bench block, its item and its menu, and adds the item to the mod's tab. */
@EventBusSubscriber(modid = "arcana")
public final class SplitterContent {
    /**
     * Null until the block registration callback below runs; the item callback reads it.
     */
    public static SplitterBlock BLOCK;
    public static Item ITEM;
    public static MenuType<SplitterMenu> MENU;

    private SplitterContent() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, h -> {
            // Hardness 3 and blast resistance 6. Without occlusion it does not hide neighbouring
            // faces, and pistons cannot push it.
            BLOCK = new SplitterBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE)
                    .strength(3, 6).sound(SoundType.WOOD).noOcclusion().pushReaction(PushReaction.BLOCK));
            h.register(MagicContent.id("spell_splitter"), BLOCK);
        });
        event.register(Registries.ITEM, h -> {
            // A BedItem places the left half quietly; the block then sets its right half.
            ITEM = new BedItem(BLOCK, new Item.Properties().rarity(Rarity.UNCOMMON));
            h.register(MagicContent.id("spell_splitter"), ITEM);
        });
        event.register(Registries.MENU, h -> {
            // Client menus come from the constructor that takes a RegistryFriendlyByteBuf; the
            // server builds its own with a real level access.
            MENU = IMenuTypeExtension.create(SplitterMenu::new);
            h.register(MagicContent.id("spell_splitter"), MENU);
        });
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the tab whose id is MagicContent.id("arcana") gets the item; the events of all
        // other tabs are ignored.
        if (event.getTabKey().location().equals(MagicContent.id("arcana"))) event.accept(ITEM);
    }
}
