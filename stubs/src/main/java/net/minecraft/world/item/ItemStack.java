// Stand-in for Minecraft's ItemStack: an item, a count and a patch of data components over the item's defaults.
package net.minecraft.world.item;

import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);
    /** Empty stacks as a zero count; others as count then the saved tag (id and components). */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) {
                    buf.writeVarInt(0);
                    return;
                }
                buf.writeVarInt(stack.getCount());
                try {
                    NbtIo.write((CompoundTag) stack.save(buf.registryAccess()), new ByteBufOutputStream(buf));
                } catch (IOException e) {
                    throw new EncoderException(e);
                }
            },
            buf -> {
                int count = buf.readVarInt();
                if (count <= 0) return EMPTY;
                try {
                    ItemStack stack = parse(buf.registryAccess(), NbtIo.read(new ByteBufInputStream(buf))).orElse(EMPTY);
                    if (!stack.isEmpty()) stack.setCount(count);
                    return stack;
                } catch (IOException e) {
                    throw new DecoderException(e);
                }
            });
    private static final Object REMOVED = new Object();
    private final Item item;
    private int count;
    /** Changes over the item's default components; REMOVED marks a default taken away. */
    private final Map<DataComponentType<?>, Object> patch;

    private ItemStack(Void unused) {
        this.item = null;
        this.patch = new IdentityHashMap<>();
    }

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) { this(item == null ? null : item.asItem(), count, new IdentityHashMap<>()); }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> patch) {
        this.item = item;
        this.count = count;
        this.patch = patch;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public Holder<Item> getItemHolder() { return getItem().builtInRegistryHolder(); }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return getItemHolder().is(tag); }

    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { grow(-n); }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) setCount(max);
    }

    /** Uses up n items, unless a creative player is using them. */
    public void consume(int n, LivingEntity entity) {
        if (!(entity instanceof Player player && player.hasInfiniteMaterials())) shrink(n);
    }

    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, new IdentityHashMap<>(patch)); }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(n);
        return c;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        setCount(0);
        return c;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        Object v = patch.get(type);
        if (v == REMOVED) return null;
        if (v != null) return (T) v;
        return item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        T old = (T) get(type);
        if (value == null) return remove((DataComponentType<T>) type);
        if (Objects.equals(value, item == null ? null : item.components().get(type))) patch.remove(type);
        else patch.put(type, value);
        return old;
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = (T) get(type);
        if (item != null && item.components().has(type)) patch.put(type, REMOVED);
        else patch.remove(type);
        return old;
    }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }

    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE); }

    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }

    public int getDamageValue() { return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage())); }

    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage()))); }

    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }

    public Rarity getRarity() { return getOrDefault(DataComponents.RARITY, Rarity.COMMON); }

    public ItemAttributeModifiers getAttributeModifiers() {
        ItemAttributeModifiers set = get(DataComponents.ATTRIBUTE_MODIFIERS);
        return set != null ? set : getItem().getDefaultAttributeModifiers();
    }

    /**
     * Only the stack's own or the item's default modifiers are visited here, while Minecraft also
     * passes the modifiers that the stack's enchantments grant for that slot.
     */
    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) { getAttributeModifiers().forEach(slot, action); }

    public boolean isEnchanted() { return !getEnchantments().isEmpty(); }

    public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }

    public ItemEnchantments getAllEnchantments(HolderLookup.RegistryLookup<Enchantment> lookup) { return getEnchantments(); }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(getEnchantments());
        m.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, m.toImmutable());
    }

    public boolean isEnchantable() { return getItem().isEnchantable(this) && !isEnchanted(); }

    public boolean hasFoil() { return !isEmpty() && getItem().isFoil(this); }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component name = get(DataComponents.ITEM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    /**
     * Minecraft also gives the non-empty result a hover event that shows the item; this stub sets
     * only the italic and rarity colour styles.
     */
    public Component getDisplayName() {
        MutableComponent inner = Component.empty().append(getHoverName());
        if (has(DataComponents.CUSTOM_NAME)) inner.withStyle(ChatFormatting.ITALIC);
        MutableComponent out = Component.literal("[").append(inner).append("]");
        if (!isEmpty()) out.withStyle(getRarity().color());
        return out;
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }

    public net.minecraft.world.InteractionResult interactLivingEntity(Player player, LivingEntity target, InteractionHand hand) { return getItem().interactLivingEntity(this, player, target, hand); }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }

    /**
     * The amount is ignored here, while Minecraft also awards the player the item-crafted
     * statistic by that amount before calling the item.
     */
    public void onCraftedBy(Level level, Player player, int amount) { getItem().onCraftedBy(this, level, player); }

    /** The food this stack is, for that eater (null if not food). */
    public FoodProperties getFoodProperties(LivingEntity entity) { return get(DataComponents.FOOD); }

    public int getBurnTime(RecipeType<?> recipeType) { return isEmpty() ? 0 : getItem().getBurnTime(this, recipeType); }

    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }

    public UseAnim getUseAnimation() { return getItem().getUseAnimation(this); }

    public boolean isCorrectToolForDrops(BlockState state) { return getItem().isCorrectToolForDrops(this, state); }

    public float getDestroySpeed(BlockState state) { return getItem().getDestroySpeed(this, state); }

    /**
     * Only the name, the item's own hover text and, for advanced tooltips, durability and registry
     * id are built here, while Minecraft also adds lines for enchantments, attribute modifiers,
     * lore and other components.
     */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        MutableComponent name = Component.empty().append(getHoverName()).withStyle(getRarity().color());
        if (has(DataComponents.CUSTOM_NAME)) name.withStyle(ChatFormatting.ITALIC);
        lines.add(name);
        getItem().appendHoverText(this, context, lines, flag);
        if (flag.isAdvanced()) {
            if (isDamaged()) lines.add(Component.translatable("item.durability", getMaxDamage() - getDamageValue(), getMaxDamage()));
            lines.add(Component.literal(BuiltInRegistries.ITEM.getKey(getItem()).toString()).withStyle(ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    public boolean canElytraFly(net.minecraft.world.entity.LivingEntity entity) { return getItem().canElytraFly(this, entity); }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        if (a.patch.size() != b.patch.size()) return false;
        for (Map.Entry<DataComponentType<?>, Object> e : a.patch.entrySet()) {
            if (!b.patch.containsKey(e.getKey()) || !Objects.equals(e.getValue(), b.patch.get(e.getKey()))) return false;
        }
        return true;
    }

    /** {id, count, components:{...}}; only components that know how to be written are kept. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return save(registries, new CompoundTag());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        CompoundTag out = prefix instanceof CompoundTag c ? c : new CompoundTag();
        out.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        out.putInt("count", count);
        CompoundTag components = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Object> e : patch.entrySet()) {
            DataComponentType type = e.getKey();
            if (!type.isPersistent()) continue;
            if (e.getValue() == REMOVED) components.put("!" + type.name(), new CompoundTag());
            else components.put(type.name(), type.write(e.getValue()));
        }
        if (!components.isEmpty()) out.put("components", components);
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        Item item = BuiltInRegistries.ITEM.get(id);
        ItemStack stack = new ItemStack(item, c.contains("count", Tag.TAG_ANY_NUMERIC) ? c.getInt("count") : 1);
        CompoundTag components = c.getCompound("components");
        for (String key : components.getAllKeys()) {
            boolean removed = key.startsWith("!");
            ResourceLocation typeId = ResourceLocation.tryParse(removed ? key.substring(1) : key);
            DataComponentType type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
            if (type == null || !type.isPersistent()) continue;
            if (removed) stack.remove(type);
            else stack.set(type, type.read(components.get(key)));
        }
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
