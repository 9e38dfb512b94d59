// Stand-in for Minecraft's Item: an item kind with its default components and the use/tooltip hooks items override.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    public static final int DEFAULT_MAX_STACK_SIZE = 64;
    public static final ResourceLocation BASE_ATTACK_DAMAGE_ID = ResourceLocation.withDefaultNamespace("base_attack_damage");
    public static final ResourceLocation BASE_ATTACK_SPEED_ID = ResourceLocation.withDefaultNamespace("base_attack_speed");
    public static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();
    private final DataComponentMap components;
    private final Item craftingRemainingItem;
    private String descriptionId;

    public Item(Properties properties) {
        // Minecraft checks the components here and throws when an item has durability but a max
        // stack size above 1; this stub copies them without that check.
        this.components = DataComponentMap.of(properties.components);
        this.craftingRemainingItem = properties.craftingRemainingItem;
    }

    public Item asItem() { return this; }

    /** The item's registry holder (a key-less-registry placeholder while it is not registered yet). */
    public Holder.Reference<Item> builtInRegistryHolder() {
        // Minecraft gives each item one holder when it is constructed and keeps returning it; here
        // an unregistered item gets a new placeholder holder on every call.
        if (BuiltInRegistries.ITEM.wrapAsHolder(this) instanceof Holder.Reference<Item> ref) return ref;
        return new Holder.Reference<>(ResourceKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("unregistered")), this);
    }

    /** The default components every stack of this item starts with. */
    public DataComponentMap components() { return components; }

    <T> T defaultComponent(DataComponentType<T> type) { return components.get(type); }

    public int getDefaultMaxStackSize() {
        Integer n = defaultComponent(DataComponents.MAX_STACK_SIZE);
        return n == null ? 1 : n;
    }

    protected String getOrCreateDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            descriptionId = id == null ? "item.unregistered_sadface" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public String getDescriptionId() { return getOrCreateDescriptionId(); }

    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public Item getCraftingRemainingItem() { return craftingRemainingItem; }

    /** Food starts being eaten (if the player may eat it); anything else passes. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food == null) return InteractionResultHolder.pass(stack);
        if (!food.canAlwaysEat() && !player.getFoodData().needsFood() && !player.getAbilities().invulnerable) return InteractionResultHolder.fail(stack);
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    // The item used on a creature the player right-clicked (after the creature's own interaction passed).
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        return food != null ? entity.eat(level, stack, food) : stack;
    }

    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {}

    // NeoForge: an elytra glides while it is not broken.
    public boolean canElytraFly(ItemStack stack, LivingEntity entity) {
        return this == Items.ELYTRA && stack.getDamageValue() < stack.getMaxDamage() - 1;
    }

    // NeoForge: the held item re-equips when the slot changed or the stack is another one.
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || !ItemStack.matches(oldStack, newStack);
    }

    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {}

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        return food != null ? food.eatDurationTicks() : 0;
    }

    public UseAnim getUseAnimation(ItemStack stack) { return stack.has(DataComponents.FOOD) ? UseAnim.EAT : UseAnim.NONE; }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {}

    public boolean isFoil(ItemStack stack) { return stack.isEnchanted() || !stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty(); }

    public int getEnchantmentValue() { return 0; }

    /** Modifiers the item gives when its stacks set none of their own. */
    public ItemAttributeModifiers getDefaultAttributeModifiers() { return ItemAttributeModifiers.EMPTY; }

    /** The stack with the table's enchantments: a book becomes an enchanted book holding them. */
    public ItemStack applyEnchantments(ItemStack stack, List<EnchantmentInstance> enchantments) {
        if (stack.is(Items.BOOK)) {
            ItemStack book = new ItemStack(Items.ENCHANTED_BOOK, stack.getCount());
            ItemEnchantments.Mutable stored = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
            for (EnchantmentInstance e : enchantments) stored.upgrade(e.enchantment, e.level);
            book.set(DataComponents.STORED_ENCHANTMENTS, stored.toImmutable());
            return book;
        }
        for (EnchantmentInstance e : enchantments) stack.enchant(e.enchantment, e.level);
        return stack;
    }

    public void onCraftedBy(ItemStack stack, Level level, Player player) {}

    /** Furnace fuel ticks for this item (0: not a fuel). */
    public int getBurnTime(ItemStack stack, RecipeType<?> recipeType) {
        // Only blaze rods, bows, crossbows and sticks burn in this stub, and everything else gives
        // 0; Minecraft has many more fuels, such as coal at 1600 ticks.
        if (this == Items.BLAZE_ROD) return 2400;
        if (this == Items.BOW || this == Items.CROSSBOW) return 300;
        if (this == Items.STICK) return 100;
        return 0;
    }

    public boolean isEnchantable(ItemStack stack) { return getDefaultMaxStackSize() == 1 && stack.has(DataComponents.MAX_DAMAGE); }

    public boolean canBeHurtBy(ItemStack stack, DamageSource source) {
        return !stack.has(DataComponents.FIRE_RESISTANT) || !source.is(DamageTypeTags.IS_FIRE);
    }

    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) { return false; }

    public int getEntityLifespan(ItemStack stack, Level level) { return 6000; }

    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        Tool tool = stack.get(DataComponents.TOOL);
        return tool != null && tool.isCorrectForDrops(state);
    }

    public float getDestroySpeed(ItemStack stack, BlockState state) {
        Tool tool = stack.get(DataComponents.TOOL);
        return tool != null ? tool.getMiningSpeed(state) : 1.0F;
    }

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? super.toString() : id.toString();
    }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new IdentityHashMap<>();
        Item craftingRemainingItem;

        public Properties() {
            // Minecraft's default item components also include empty lore, enchantments and
            // attribute modifiers and a repair cost of 0; this stub starts with only max stack
            // size and rarity.
            components.put(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE);
            components.put(DataComponents.RARITY, Rarity.COMMON);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            if (value == null) components.remove(type);
            else components.put(type, value);
            return this;
        }

        public Properties stacksTo(int size) { return component(DataComponents.MAX_STACK_SIZE, size); }

        public Properties durability(int max) {
            component(DataComponents.MAX_DAMAGE, max);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties rarity(Rarity rarity) { return component(DataComponents.RARITY, rarity); }

        public Properties attributes(ItemAttributeModifiers modifiers) { return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers); }

        public Properties fireResistant() { return component(DataComponents.FIRE_RESISTANT, Unit.INSTANCE); }

        public Properties food(FoodProperties food) { return component(DataComponents.FOOD, food); }
    }

    /** What a tooltip may look up: the registries. */
    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        HolderLookup.Provider registries();

        static TooltipContext of(Level level) { return level::registryAccess; }
    }
}
