/*
 * Registers the ether brew item and the ether mob effect, and gives other code helpers to test for
 * them and read the effect's strength. register stores the item when the item registry fires. The
 * effect holder is looked up by id on first use and kept once found, so the helpers give neutral
 * results such as 1 or null before registration. Drinking the brew on the server applies the ether
 * effect for DURATION ticks, reports its length in minutes, plays a chime and hands back a glass
 * bottle unless the player has instant build.
 */
package dev.arcana.magic.ether;

import dev.arcana.magic.server.MagicContent;
import dev.arcana.text.ArcanaText;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class EtherBrew {
    public static final String ID = "ether_brew";
    public static final String EFFECT = "arcana:ether";
    /**
     * 12,000 ticks is ten minutes at 20 ticks per second.
     */
    public static final int DURATION = 12_000;
    public static final double MULTIPLIER = 3;
    public static final int COLOUR = 0xB58CFF;

    /**
     * Stays null until the item registry callback runs.
     */
    private static Item brew;
    private static Holder<MobEffect> ether;

    private EtherBrew() {}

    public static Item brew() { return brew; }

    /**
     * Returns 1 when the effect is not registered or the entity lacks it, otherwise the value for
     * its amplifier.
     */
    public static double multiplier(LivingEntity entity) {
        if (effect() == null) return 1;
        MobEffectInstance instance = entity.getEffect(effect());
        return instance == null ? 1 : multiplierAt(instance.getAmplifier());
    }

    /**
     * Negative amplifiers count as 0, so amplifier 0 gives 3, 1 gives 5 and 2 gives 7.
     */
    public static double multiplierAt(int amplifier) {
        return 3 + 2 * Math.max(0, amplifier);
    }

    /**
     * A failed lookup stores null, so the lookup runs again on the next call until the effect
     * exists.
     */
    public static Holder<MobEffect> effect() {
        if (ether == null)
            ether = BuiltInRegistries.MOB_EFFECT.getHolder(ResourceKey.create(Registries.MOB_EFFECT, MagicContent.id("ether"))).orElse(null);
        return ether;
    }

    public static boolean is(ItemStack stack) {
        return brew != null && !stack.isEmpty() && stack.is(brew);
    }

    /**
     * Compares the effects themselves by reference, so another holder wrapping the same effect
     * still matches; this is false before registration.
     */
    public static boolean ether(Holder<MobEffect> effect) {
        return effect() != null && effect.value() == effect().value();
    }

    /**
     * Potion contents with no base potion, the brew colour and one ether effect at amplifier 0 for
     * DURATION; null until the effect is registered.
     */
    public static PotionContents contents() {
        if (effect() == null) return null;
        return new PotionContents(Optional.empty(), Optional.of(COLOUR), List.of(new MobEffectInstance(effect(), DURATION, 0, false, true, true)));
    }

    /**
     * Rounds ticks to whole minutes with a floor of 1, e.g. 12,000 gives 10 and 500 gives 0.42,
     * rounded to 0 and raised to 1; true shows it on the action bar.
     */
    public static void told(ServerPlayer player, int ticks) {
        long minutes = Math.max(1, Math.round(ticks / 1200.0));
        player.displayClientMessage(ArcanaText.plural("arcana.ether.told", minutes).withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.MOB_EFFECT, helper -> helper.register(MagicContent.id("ether"), new Ether()));
        // The item is created inside the item-registry callback, so brew stays null until items
        // register.
        event.register(Registries.ITEM, helper -> {
            brew = new Brew();
            helper.register(MagicContent.id(ID), brew);
        });
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Adds the brew only to the tab whose key is MagicContent.id("arcana"), and only once the
        // item exists.
        if (event.getTabKey().location().equals(MagicContent.id("arcana")) && brew != null) event.accept(brew);
    }

    static final class Ether extends MobEffect {
        Ether() { super(MobEffectCategory.BENEFICIAL, COLOUR); }
    }

    static final class Brew extends Item {
        Brew() {
            super(new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));
        }

        @Override
        public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.DRINK; }

        /**
         * Drinking takes 32 ticks before finishUsingItem runs.
         */
        @Override
        public int getUseDuration(ItemStack stack, LivingEntity entity) { return 32; }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            player.startUsingItem(hand);
            return InteractionResultHolder.consume(player.getItemInHand(hand));
        }

        @Override
        public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
            // Leaves the stack untouched on the client, for a dead player, for a stack of another
            // item, or while the effect is missing, so only a server player gets the effect.
            if (!(entity instanceof ServerPlayer player) || !player.isAlive() || !stack.is(this) || EtherBrew.effect() == null) return stack;
            // Amplifier 0, not ambient, with particles and icon shown.
            player.addEffect(new MobEffectInstance(EtherBrew.effect(), DURATION, 0, false, true, true));
            player.awardStat(Stats.ITEM_USED.get(this));
            EtherBrew.told(player, DURATION);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1, 1.4F);
            // With instant build the stack is neither used up nor swapped for a bottle.
            if (player.getAbilities().instabuild) return stack;
            stack.shrink(1);
            ItemStack bottle = new ItemStack(Items.GLASS_BOTTLE);
            // When the last brew is drunk, the bottle takes its place in the hand.
            if (stack.isEmpty()) return bottle;
            // Otherwise the bottle goes into the inventory, or is dropped at the player when the
            // inventory is full.
            if (!player.getInventory().add(bottle)) player.drop(bottle, false);
            return stack;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
            lines.add(Component.translatable("item.arcana.ether_brew.tip.1").withStyle(ChatFormatting.LIGHT_PURPLE));
            lines.add(Component.translatable("item.arcana.ether_brew.tip.2").withStyle(ChatFormatting.GRAY));
            lines.add(Component.translatable("item.arcana.ether_brew.tip.3").withStyle(ChatFormatting.GRAY));
        }
    }
}
