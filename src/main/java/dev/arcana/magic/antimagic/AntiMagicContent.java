/*
 * Registers six anti-magic items and the LuciferVision entity type during RegisterEvent, and keeps
 * them in static fields that stay null until that event has run. The same items are added to the
 * arcana creative tab, and a player's kill of a RealmAngel may roll a Seraph's Tear drop. Offering
 * marks stages 1 to 3. HollowHeart turns into the Brimming Black Heart when AntiMagicPact.fill
 * succeeds, Tear is a plain foil item, and Absolution is a 40-tick drink that calls
 * AntiMagicPact.absolve. Pact calls from the heart, the vial and the drop roll run inside
 * Guard.run, and their use methods act on the stack only after a success.
 */
package dev.arcana.magic.antimagic;

import dev.arcana.magic.realms.RealmAngel;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.text.ArcanaText;
import dev.arcana.util.Guard;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The anti-magic items and the Lucifer vision entity.
 */
@EventBusSubscriber(modid = "arcana")
public final class AntiMagicContent {

    /** Chance that an angel slain by a player drops a Seraph's Tear. */
    public static final double TEAR_CHANCE = 0.08D;
    /** The anti-magic items. */
    public static Item SINNERS_EMBER;
    /**
     * Like the other item fields, this stays null until the item registry event has run.
     */
    public static Item PLUCKED_HALO;
    public static Item HOLLOW_HEART;
    public static Item BRIMMING_HEART;
    public static Item SERAPH_TEAR;
    public static Item ABSOLUTION;

    /**
     * Set during entity type registration below.
     */
    public static EntityType<LuciferVision> VISION;
    private AntiMagicContent() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // The items are created inside the registry callback, so none exists before the item
        // registry event fires.
        event.register(Registries.ITEM, helper -> {
            // The three offerings and the hollow heart share props: fire resistant and one per
            // stack. The tear and the vial are built separately and are not fire resistant, and
            // tears stack to 16.
            SINNERS_EMBER = new Offering(1, props(Rarity.RARE));
            PLUCKED_HALO = new Offering(2, props(Rarity.EPIC));
            HOLLOW_HEART = new HollowHeart(props(Rarity.EPIC));
            BRIMMING_HEART = new Offering(3, props(Rarity.EPIC));
            SERAPH_TEAR = new Tear(new Item.Properties().rarity(Rarity.EPIC).stacksTo(16));
            ABSOLUTION = new Absolution(new Item.Properties().rarity(Rarity.EPIC).stacksTo(1));
            helper.register(MagicContent.id("sinners_ember"), SINNERS_EMBER);
            helper.register(MagicContent.id("plucked_halo"), PLUCKED_HALO);
            helper.register(MagicContent.id("hollow_heart"), HOLLOW_HEART);
            // The registry path differs from the field name: BRIMMING_HEART is registered as
            // brimming_black_heart.
            helper.register(MagicContent.id("brimming_black_heart"), BRIMMING_HEART);
            helper.register(MagicContent.id("seraphs_tear"), SERAPH_TEAR);
            helper.register(MagicContent.id("absolution"), ABSOLUTION);
        });
        // The vision is never saved and cannot be summoned by command.
        event.register(Registries.ENTITY_TYPE, helper -> {
            // The vision is a 1.6 by 4.2 block misc entity, fire immune, tracked by clients within
            // 10 chunks and updated every 2 ticks.
            VISION = EntityType.Builder.of(LuciferVision::new, MobCategory.MISC)
                .sized(1.6F, 4.2F).fireImmune().clientTrackingRange(10).updateInterval(2)
                .noSave().noSummon().build("arcana:lucifer_vision");
            helper.register(MagicContent.id("lucifer_vision"), VISION);
        });
    }

    private static Item.Properties props(Rarity rarity) {
        return new Item.Properties().rarity(rarity).fireResistant().stacksTo(1);
    }

    @SubscribeEvent
    public static void tab(BuildCreativeModeTabContentsEvent event) {
        // Every other creative tab is ignored; the items are added only to the arcana tab.
        if (!event.getTabKey().location().equals(MagicContent.id("arcana"))) return;
        // The order of this list is the order the items appear in the tab.
        for (Item item : List.of(SINNERS_EMBER, PLUCKED_HALO, HOLLOW_HEART, BRIMMING_HEART, SERAPH_TEAR, ABSOLUTION))
            event.accept(item);
    }

    /** An angel slain by a player may drop its tear (a per-kill roll). */
    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        // The roll only happens for an angel whose killing damage came from a ServerPlayer, and
        // only once the tear item exists.
        if (!(event.getEntity() instanceof RealmAngel angel)
                || !(event.getSource().getEntity() instanceof ServerPlayer) || SERAPH_TEAR == null) return;
        Guard.run("Anti-Magic", () -> {
            // nextDouble is in [0, 1), so a draw below 0.08 drops a tear, about 8 kills in 100.
            if (angel.getRandom().nextDouble() >= TEAR_CHANCE) return;
            // The tear spawns half a block above the angel's position, carrying one item.
            ItemEntity tear = new ItemEntity(angel.level(), angel.getX(), angel.getY() + 0.5D, angel.getZ(), new ItemStack(SERAPH_TEAR));
            // The standard pickup delay applies, so the tear cannot be picked up the instant it
            // spawns.
            tear.setDefaultPickUpDelay();
            angel.level().addFreshEntity(tear);
        });
    }

    /** Adds the gray tooltip lines: key.tip, key.tip2, key.tip3, ... */
    private static void tips(List<Component> lines, String descriptionId, int count) {
        // With count 2 this adds descriptionId.tip and descriptionId.tip2; with count 1, only
        // .tip.
        for (int i = 1; i <= count; i++)
            lines.add(Component.translatable(descriptionId + ".tip" + (i == 1 ? "" : i)).withStyle(ChatFormatting.GRAY));
    }

    /** Sinner's Ember, Plucked Halo, Brimming Black Heart; only the last stage shows the foil. */
    public static final class Offering extends Item {
        /**
         * Set to 1, 2 or 3 at registration: ember, halo, brimming heart.
         */
        public final int stage;

        Offering(int stage, Item.Properties properties) {
            super(properties);
            this.stage = stage;
        }

        @Override
        public boolean isFoil(ItemStack stack) {
            // Of the offerings, only the stage 3 brimming heart glints.
            return stage == 3;
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
            tips(lines, getDescriptionId(), 2);
        }
    }

    /** The Hollow Heart: used, it fills through the pact and becomes the Brimming Black Heart. */
    public static final class HollowHeart extends Item {
        HollowHeart(Item.Properties properties) {
            super(properties);
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
            tips(lines, getDescriptionId(), 2);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            // Filling happens only on the server; the client returns success without touching the
            // stack.
            if (!level.isClientSide && player instanceof ServerPlayer p) {
                // Guarded: if filling fails, the heart stays as it was.
                boolean[] filled = { false };
                Guard.run("Anti-Magic", p, () -> filled[0] = AntiMagicPact.fill(p));
                if (!filled[0]) return InteractionResultHolder.fail(stack);
                // Consuming with a new stack replaces the held stack, so one hollow heart becomes
                // one brimming heart.
                return InteractionResultHolder.consume(new ItemStack(BRIMMING_HEART));
            }
            return InteractionResultHolder.success(stack);
        }
    }

    /** An angel's tear. */
    public static final class Tear extends Item {
        Tear(Item.Properties properties) {
            super(properties);
        }

        @Override
        public boolean isFoil(ItemStack stack) {
            // Tears always glint.
            return true;
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
            tips(lines, getDescriptionId(), 1);
        }
    }

    /**
     * A drink that absolves the drinker's bond once finished, leaving a glass bottle behind.
     */
    public static final class Absolution extends Item {
        Absolution(Item.Properties properties) {
            super(properties);
        }

        @Override
        public boolean isFoil(ItemStack stack) {
            return true;
        }

        @Override
        public UseAnim getUseAnimation(ItemStack stack) {
            return UseAnim.DRINK;
        }

        @Override
        public int getUseDuration(ItemStack stack, LivingEntity entity) {
            // The drink lasts 40 ticks before finishUsingItem runs.
            return 40;
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
            tips(lines, getDescriptionId(), 2);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            // Without a bond there is nothing to absolve.
            if (player instanceof ServerPlayer p && AntiMagic.bond(p) == AntiMagicData.Bond.NONE) {
                // The true flag shows the message on the action bar rather than in chat.
                p.displayClientMessage(ArcanaText.tr("arcana.anti_magic.absolution.nothing").withStyle(s -> s.withColor(0xF2E6B8)), true);
                return InteractionResultHolder.fail(player.getItemInHand(hand));
            }
            // On the client the player is never a ServerPlayer, so the bond check is server-only
            // and the client always starts the drinking animation.
            return ItemUtils.startUsingInstantly(level, player, hand);
        }

        @Override
        public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
            // Absolution runs only on the server and only for a player; on the client the stack
            // comes back unchanged.
            if (!level.isClientSide && entity instanceof ServerPlayer p) {
                // Guarded: if the absolution fails, the vial is kept.
                boolean[] done = { false };
                // The array carries absolve's result out of the guarded lambda, and it stays false
                // if the call does not complete.
                Guard.run("Anti-Magic", p, () -> done[0] = AntiMagicPact.absolve(p));
                if (!done[0]) return stack;
                // The beacon sound plays only after a successful absolution, at pitch 1.4.
                level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.4F);
                // In creative mode the vial is neither used up nor swapped for a bottle.
                if (!p.getAbilities().instabuild) {
                    stack.shrink(1);
                    // The vial stacks to 1, so this is the usual path: the emptied slot becomes a
                    // glass bottle.
                    if (stack.isEmpty()) return new ItemStack(Items.GLASS_BOTTLE);
                    // If vials are left, the bottle goes into the inventory and is dropped at the
                    // player when the inventory is full.
                    if (!p.getInventory().add(new ItemStack(Items.GLASS_BOTTLE))) p.drop(new ItemStack(Items.GLASS_BOTTLE), false);
                }
            }
            return stack;
        }
    }
}
