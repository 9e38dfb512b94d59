/*
 * A drinkable vial. use asks the race data on the server for a refusal before the drink starts,
 * and finishUsingItem asks again after 32 ticks. Once accepted, the drink is counted, the owner is
 * synced with a message holding the new count and the total from RaceCatalog.VAMPIRISM.blood(),
 * and a sound plays. Outside creative one vial is used up and a glass bottle is given back.
 */
package dev.arcana.race;

import dev.arcana.text.ArcanaText;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * Amy's Blood: a vial a human drinks on the way to vampirism. Each vial drunk is counted on the
 * player's character; the race data refuses it for anyone but a human and once all are drunk.
 */
public final class AmysBloodItem extends Item {
    /**
     * 32 ticks, or 1.6 seconds at 20 ticks a second.
     */
    private static final int DRINK_TICKS = 32;

    public AmysBloodItem() {
        // Stacks of up to 16, marked rare.
        super(new Properties().stacksTo(16).rarity(Rarity.RARE));
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return DRINK_TICKS;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Refused before the drink starts, so a vial that cannot be drunk is never raised.
        if (player instanceof ServerPlayer p) {
            // A null refusal means the player may drink.
            Component refusal = RaceData.get(p.server).bloodRefusal(p.getUUID());
            if (refusal != null) {
                p.displayClientMessage(refusal.copy().withStyle(ChatFormatting.RED), true);
                // The failing result keeps the stack as it was and does not start the drink. The
                // client skips this check and goes straight on.
                return InteractionResultHolder.fail(player.getItemInHand(hand));
            }
        }
        // Starts the drink at once; finishUsingItem runs when the duration ends.
        return ItemUtils.startUsingInstantly(level, player, hand);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Only the server counts the drink; on the client the stack comes back unchanged.
        if (!level.isClientSide && entity instanceof ServerPlayer p) {
            RaceData data = RaceData.get(p.server);
            // Checked again at the end of the drink: a vial refused by then is kept.
            Component refusal = data.bloodRefusal(p.getUUID());
            if (refusal != null) {
                p.displayClientMessage(refusal.copy().withStyle(ChatFormatting.RED), true);
                // The stack is returned whole, so nothing is spent.
                return stack;
            }
            // Returns the new count, which is passed into the message together with the total
            // vials needed.
            int drunk = data.drink(p.getUUID());
            RaceService.syncOwner(p, ArcanaText.tr("arcana.amys_blood.drunk", drunk, RaceCatalog.VAMPIRISM.blood()), false);
            level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.GENERIC_DRINK, SoundSource.PLAYERS, 1.0F, 0.7F);
            if (!p.getAbilities().instabuild) {
                stack.shrink(1);
                // When the last vial is drunk, the bottle takes its place in the hand.
                if (stack.isEmpty()) return new ItemStack(Items.GLASS_BOTTLE);
                // Otherwise the bottle goes into the inventory, or is dropped when the inventory
                // is full.
                if (!p.getInventory().add(new ItemStack(Items.GLASS_BOTTLE))) p.drop(new ItemStack(Items.GLASS_BOTTLE), false);
            }
        }
        // Creative players keep the vial.
        return stack;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable("item.arcana.amys_blood.tip").withStyle(ChatFormatting.DARK_RED));
        // The second tooltip line includes the same vial total as the drink message.
        lines.add(Component.translatable("item.arcana.amys_blood.tip2", RaceCatalog.VAMPIRISM.blood())
                .withStyle(ChatFormatting.GRAY));
    }
}
