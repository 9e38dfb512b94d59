// Stand-in for Minecraft's DataComponents: the item data component kinds the mod and the item stand-ins use.
package net.minecraft.core.component;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Unit;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = create("custom_data",
            d -> d.copyTag(), t -> CustomData.of(t instanceof CompoundTag c ? c : new CompoundTag()));
    /**
     * Any int passes here, and readInt turns a tag that is not a number into 0; Minecraft's codecs
     * keep max stack size in 1–99, max damage positive and damage non-negative, and reject such
     * tags.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = create("max_stack_size", IntTag::valueOf, DataComponents::readInt);
    public static final DataComponentType<Integer> MAX_DAMAGE = create("max_damage", IntTag::valueOf, DataComponents::readInt);
    public static final DataComponentType<Integer> DAMAGE = create("damage", IntTag::valueOf, DataComponents::readInt);
    /**
     * A null writer makes this kind, and each later one created with null, null, non-persistent
     * here, while Minecraft saves all of them with the stack.
     */
    public static final DataComponentType<Unit> UNBREAKABLE = create("unbreakable", null, null);
    public static final DataComponentType<Component> CUSTOM_NAME = create("custom_name",
            c -> StringTag.valueOf(Component.Serializer.toJson(c, null)), t -> Component.Serializer.fromJson(t.getAsString(), null));
    public static final DataComponentType<Component> ITEM_NAME = create("item_name", null, null);
    public static final DataComponentType<Rarity> RARITY = create("rarity", null, null);
    public static final DataComponentType<Unit> FIRE_RESISTANT = create("fire_resistant", null, null);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = create("enchantments", null, null);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = create("stored_enchantments", null, null);
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = create("attribute_modifiers", null, null);
    public static final DataComponentType<FoodProperties> FOOD = create("food", null, null);
    public static final DataComponentType<Tool> TOOL = create("tool", null, null);
    public static final DataComponentType<PotionContents> POTION_CONTENTS = create("potion_contents", null, null);
    public static final DataComponentType<LodestoneTracker> LODESTONE_TRACKER = create("lodestone_tracker", null, null);
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = create("charged_projectiles", null, null);
    public static final DataComponentType<MapId> MAP_ID = create("map_id", id -> IntTag.valueOf(id.id()), t -> new MapId(readInt(t)));
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = create("block_state", null, null);

    private DataComponents() {}

    private static int readInt(Tag t) { return t instanceof NumericTag n ? n.getAsInt() : 0; }

    private static <T> DataComponentType<T> create(String name, Function<T, Tag> writer, Function<Tag, T> reader) {
        DataComponentType<T> type = new DataComponentType<>("minecraft:" + name, writer, reader);
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name), type);
    }
}
