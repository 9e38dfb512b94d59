// Stand-in for Minecraft's ArmorMaterials: the vanilla armor materials the vanilla armor items use.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.crafting.Ingredient;

public final class ArmorMaterials {
    public static final Holder<ArmorMaterial> IRON = register("iron", 2, 5, 6, 2, 5, 9, 0.0F, 0.0F, () -> Items.IRON_INGOT);
    public static final Holder<ArmorMaterial> DIAMOND = register("diamond", 3, 6, 8, 3, 11, 10, 2.0F, 0.0F, () -> Items.DIAMOND);
    public static final Holder<ArmorMaterial> NETHERITE = register("netherite", 3, 6, 8, 3, 11, 15, 3.0F, 0.1F, () -> Items.NETHERITE_INGOT);

    private ArmorMaterials() {}

    private static Holder<ArmorMaterial> register(String name, int boots, int legs, int chest, int helmet, int body, int enchantability,
                                                  float toughness, float knockback, Supplier<Item> repair) {
        ArmorMaterial material = new ArmorMaterial(Map.of(ArmorItem.Type.BOOTS, boots, ArmorItem.Type.LEGGINGS, legs,
                ArmorItem.Type.CHESTPLATE, chest, ArmorItem.Type.HELMET, helmet, ArmorItem.Type.BODY, body), enchantability,
                SoundEvents.ARMOR_EQUIP_GENERIC, () -> Ingredient.of(new ItemStack(repair.get())),
                List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace(name))), toughness, knockback);
        // Every material here gets the generic equip sound, unlike Minecraft, where iron, diamond
        // and netherite each play their own equip sound.
        return Registry.registerForHolder(BuiltInRegistries.registry(Registries.ARMOR_MATERIAL), ResourceLocation.withDefaultNamespace(name), material);
    }
}
