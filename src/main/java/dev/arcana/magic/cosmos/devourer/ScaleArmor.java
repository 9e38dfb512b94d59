/*
 * Defines a four-piece armour set on a custom armour material, plus the static queries the rest of
 * the mod uses about it. Registration runs in two steps: material() registers the material under
 * the id that MATERIAL points at, and items() builds each piece against that holder and stores it
 * in the static item fields. A stack counts as a piece when its item is of the Piece class. A ward
 * is read from a custom-data string and counts only if it is one of the listed affinities. fullSet
 * and warded scan the four body armour slots to answer per-entity questions.
 */
package dev.arcana.magic.cosmos.devourer;

import dev.arcana.magic.server.MagicContent;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The Devourer's scale armour: four pieces of a custom {@link ArmorMaterial}.
 * A piece may carry a spirit ward against one affinity; the set's effects are
 * applied in {@link ScaleArmorRules}.
 */
public final class ScaleArmor {

    /**
     * Resolves to the material that material() registers under the same id, so Piece instances can
     * name it before the registry entry exists.
     */
    public static final Holder<ArmorMaterial> MATERIAL = DeferredHolder.create(
            Registries.ARMOR_MATERIAL, MagicContent.id("devourer_scale"));

    /** Custom-data key naming the affinity a piece wards against. */
    public static final String WARD = "ArcanaSpiritWard";
    /** The affinities a piece can ward against, matched to spell schools. */
    public static final List<String> AFFINITIES = List.of(
            "fire", "water", "wind", "light", "time");
    /** Damage reduction per warding piece against its affinity's blows. */
    public static final float WARD_STEP = 0.15F;

    /**
     * Null until items() runs during item registration; each field holds its registered piece
     * afterwards.
     */
    public static Item HELMET;
    public static Item CHESTPLATE;
    public static Item LEGGINGS;
    public static Item BOOTS;

    private ScaleArmor() {
    }

    /**
     * Defense per slot is 3, 8, 6 and 3, plus 11 for the body slot, with enchantability 15,
     * toughness 3.0 and 0.1 knockback resistance. The repair ingredient is a supplier, so
     * DevourerContent.SCALE is read only when repair is checked, not at registration.
     */
    static void material(RegisterEvent.RegisterHelper<ArmorMaterial> helper) {
        helper.register(MagicContent.id("devourer_scale"), new ArmorMaterial(
                Map.of(ArmorItem.Type.HELMET, 3, ArmorItem.Type.CHESTPLATE, 8,
                        ArmorItem.Type.LEGGINGS, 6, ArmorItem.Type.BOOTS, 3,
                        ArmorItem.Type.BODY, 11),
                15, SoundEvents.ARMOR_EQUIP_NETHERITE,
                () -> Ingredient.of(new ItemLike[]{DevourerContent.SCALE}),
                List.of(new ArmorMaterial.Layer(MagicContent.id("devourer_scale"))),
                3.0F, 0.1F));
    }

    static void items(RegisterEvent.RegisterHelper<Item> helper) {
        HELMET = piece(helper, ArmorItem.Type.HELMET, "helmet");
        CHESTPLATE = piece(helper, ArmorItem.Type.CHESTPLATE, "chestplate");
        LEGGINGS = piece(helper, ArmorItem.Type.LEGGINGS, "leggings");
        BOOTS = piece(helper, ArmorItem.Type.BOOTS, "boots");
    }

    private static Item piece(RegisterEvent.RegisterHelper<Item> helper,
            ArmorItem.Type type, String name) {
        // getDurability scales the slot's base durability by 37, and the pieces are also made fire
        // resistant.
        Piece item = new Piece(type, new Item.Properties()
                .durability(type.getDurability(37)).fireResistant());
        helper.register(MagicContent.id("devourer_scale_" + name), item);
        return item;
    }

    /** True for the set's pieces. */
    public static boolean piece(ItemStack stack) {
        // Recognition is by class, so any stack whose item is a Piece counts regardless of its
        // data.
        return stack.getItem() instanceof Piece;
    }

    /** True while all four pieces are worn. */
    public static boolean fullSet(LivingEntity e) {
        // Only the four body armour slots are checked and the body slot is ignored; the first
        // non-piece ends the scan with false.
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (!piece(e.getItemBySlot(slot))) {
                return false;
            }
        }
        return true;
    }

    /** The piece's ward affinity, or null if it is not a piece or carries no known ward. */
    @Nullable
    public static String ward(ItemStack stack) {
        if (!piece(stack)) {
            return null;
        }
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return null;
        }
        // A missing key or any value outside AFFINITIES yields null, so stray strings never count
        // as a ward.
        String ward = data.copyTag().getString(WARD);
        return AFFINITIES.contains(ward) ? ward : null;
    }

    /** How many worn pieces ward against {@code affinity}. */
    public static int warded(LivingEntity e, String affinity) {
        int count = 0;
        // The result ranges from 0 to 4, one per armour slot whose piece names this affinity;
        // ward() returns null for non-pieces, which never equals the affinity.
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (affinity.equals(ward(e.getItemBySlot(slot)))) {
                count++;
            }
        }
        return count;
    }

    static final class Piece extends ArmorItem {

        Piece(ArmorItem.Type type, Item.Properties properties) {
            super(MATERIAL, type, properties);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context,
                List<Component> lines, TooltipFlag flag) {
            // The ward line appears only for a known ward, while the set line is added on every
            // piece.
            String ward = ScaleArmor.ward(stack);
            if (ward != null) {
                MutableComponent name = Component.translatable("arcana.spirit_ward." + ward);
                lines.add(Component.translatable(
                        "item.arcana.devourer_scale_armor.ward", name)
                        .withStyle(ChatFormatting.AQUA));
            }
            lines.add(Component.translatable("item.arcana.devourer_scale_armor.set")
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
