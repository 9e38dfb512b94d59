/*
 * Creates one heart item for every spell type except "All types" and keeps them in HEARTS by type
 * name. start uses these to read a ritual's spirit from the held stack. The items are created
 * inside the RegisterEvent callback, so HEARTS stays empty and item, type and heart find nothing
 * until that callback has run. HEART is the Fire heart.
 */
package dev.arcana.magic.ritual;

import dev.arcana.magic.progression.SpellTypes;
import dev.arcana.magic.server.MagicContent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class RitualContent {
    /**
     * Computed when the class loads. Stream.toList gives an unmodifiable list, which types hands
     * out directly.
     */
    private static final List<String> TYPES = SpellTypes.all().stream()
            .filter(type -> !type.equals("All types")).toList();
    /**
     * Insertion order follows TYPES, so the creative tab lists hearts in type order.
     */
    private static final Map<String, Item> HEARTS = new LinkedHashMap<>();
    public static Item HEART;

    private RitualContent() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> {
            for (var type : TYPES) {
                var heart = new Heart(type);
                HEARTS.put(type, heart);
                helper.register(MagicContent.id(id(type)), heart);
            }
            // Stays null if no "Fire" type exists.
            HEART = HEARTS.get("Fire");
        });
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey().location().equals(MagicContent.id("arcana")))
            for (var heart : HEARTS.values()) event.accept(heart);
    }

    public static Item item(String type) {
        return HEARTS.get(type);
    }

    /**
     * Linear scan that returns the type name of the first heart matching the stack, or null for
     * empty, null or non-heart stacks.
     */
    public static String type(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        for (var entry : HEARTS.entrySet()) if (stack.is(entry.getValue())) return entry.getKey();
        return null;
    }

    public static List<String> types() {
        return TYPES;
    }

    public static boolean heart(ItemStack stack) {
        return type(stack) != null;
    }

    /**
     * For example, "Fire" becomes "heart_of_the_fire_spirit".
     */
    private static String id(String type) {
        return "heart_of_the_" + type.toLowerCase(Locale.ROOT) + "_spirit";
    }

    private static final class Heart extends Item {
        private final String type;

        Heart(String type) {
            super(new Properties().stacksTo(16).rarity(Rarity.EPIC).fireResistant());
            this.type = type;
        }

        /**
         * Hearts always render with the enchantment glint.
         */
        @Override
        public boolean isFoil(ItemStack stack) {
            return true;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines,
                                    TooltipFlag flag) {
            // The tooltip's reward line names this heart's spell type.
            lines.add(Component.translatable(getDescriptionId()).withStyle(ChatFormatting.GOLD));
            lines.add(Component.translatable("item.arcana.spirit_heart.tip.use").withStyle(ChatFormatting.GRAY));
            lines.add(Component.translatable("item.arcana.spirit_heart.tip.build").withStyle(ChatFormatting.GRAY));
            lines.add(Component.translatable("item.arcana.spirit_heart.tip.build.2").withStyle(ChatFormatting.GRAY));
            lines.add(Component.translatable("item.arcana.spirit_heart.tip.quality").withStyle(ChatFormatting.GRAY));
            lines.add(Component.translatable("item.arcana.spirit_heart.tip.reward", SpellTypes.text(type))
                    .withStyle(ChatFormatting.AQUA));
            lines.add(Component.translatable("item.arcana.spirit_heart.tip.cost").withStyle(ChatFormatting.AQUA));
            lines.add(Component.translatable("item.arcana.spirit_heart.tip.altar").withStyle(ChatFormatting.GRAY));
        }
    }
}
