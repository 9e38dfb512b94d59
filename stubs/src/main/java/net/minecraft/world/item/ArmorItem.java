// Stand-in for Minecraft's ArmorItem: wearable armor of a material for one slot.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ArmorItem extends Item implements Equipable {
    protected final Type type;
    protected final Holder<ArmorMaterial> material;
    private ItemAttributeModifiers defaultModifiers;

    /**
     * Unlike Minecraft's ArmorItem, whose constructor also registers a dispenser behavior so a
     * dispenser can put the piece on a nearby entity, this stub registers nothing with the
     * dispenser.
     */
    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public Type getType() { return type; }

    @Override public int getEnchantmentValue() { return material.value().enchantmentValue(); }

    public EquipmentSlot getEquipmentSlot() { return type.getSlot(); }

    /** Armor, toughness and knockback resistance of the material in this piece's slot (worked out on first use). */
    @Override public ItemAttributeModifiers getDefaultAttributeModifiers() {
        if (defaultModifiers == null) {
            ArmorMaterial m = material.value();
            ResourceLocation id = ResourceLocation.withDefaultNamespace("armor." + type.getName());
            ItemAttributeModifiers.Builder b = ItemAttributeModifiers.builder()
                    .add(Attributes.ARMOR, new AttributeModifier(id, m.getDefense(type), AttributeModifier.Operation.ADD_VALUE), type.getSlot())
                    .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, m.toughness(), AttributeModifier.Operation.ADD_VALUE), type.getSlot());
            if (m.knockbackResistance() > 0.0F) {
                b.add(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(id, m.knockbackResistance(), AttributeModifier.Operation.ADD_VALUE), type.getSlot());
            }
            defaultModifiers = b.build();
        }
        return defaultModifiers;
    }

    @Override public Holder<SoundEvent> getEquipSound() { return material.value().equipSound(); }

    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return swapWithEquipmentSlot(this, level, player, hand);
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, 11, "helmet"),
        CHESTPLATE(EquipmentSlot.CHEST, 16, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, 15, "leggings"),
        BOOTS(EquipmentSlot.FEET, 13, "boots"),
        BODY(EquipmentSlot.BODY, 16, "body");

        private final EquipmentSlot slot;
        private final int durability;
        private final String name;

        Type(EquipmentSlot slot, int durability, String name) {
            this.slot = slot;
            this.durability = durability;
            this.name = name;
        }

        public int getDurability(int multiplier) { return durability * multiplier; }

        public EquipmentSlot getSlot() { return slot; }

        public String getName() { return name; }
    }
}
