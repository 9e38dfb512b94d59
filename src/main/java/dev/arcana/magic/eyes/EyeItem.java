package dev.arcana.magic.eyes;

import dev.arcana.text.ArcanaText;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * A demon eye as an item. Stacks to one, is fire resistant, can't be destroyed and never
 * despawns. Using it takes the eye in through {@link EyeService#takeIn}; a stack may carry a
 * token UUID in its custom data, which is passed along when the eye is taken.
 */
public final class EyeItem extends Item {
    /** Custom data key of the token stamped on a stack. */
    public static final String TOKEN = "arcana_eye_token";

    private final String eye;

    public EyeItem(String eye) {
        // One per stack so each stack carries at most one token.
        super(new Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant());
        this.eye = eye;
    }

    public String eye() {
        return eye;
    }

    /** A stack bearing {@code eye}, stamped with {@code token} when one is given. */
    public static ItemStack stack(String eye, UUID token) {
        var stack = new ItemStack(EyeContent.item(eye));
        if (token != null) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putUUID(TOKEN, token));
        }
        return stack;
    }

    /** The token stamped on this stack, or null when it has none. */
    public static UUID token(ItemStack stack) {
        var data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return null;
        }
        // Read through a copy so the stack's component is never changed by looking.
        CompoundTag tag = data.copyTag();
        return tag.hasUUID(TOKEN) ? tag.getUUID(TOKEN) : null;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        var stack = player.getItemInHand(hand);
        // The client only reports the use; every decision is made on the server.
        if (level.isClientSide) {
            return InteractionResultHolder.consume(stack);
        }
        if (!(player instanceof ServerPlayer actual)) {
            return InteractionResultHolder.pass(stack);
        }
        var kind = Eyes.get(eye);
        if (kind == null) {
            return InteractionResultHolder.fail(stack);
        }
        // Sneak-use offers the eye for sacrifice; when that is refused, it is taken in as usual.
        if (actual.isShiftKeyDown() && DemonEyeExpansion.sacrifice(actual, stack)) {
            return InteractionResultHolder.consume(stack);
        }
        // The token travels with the stack, so a stamped eye can be checked against what the
        // service expects; an unstamped one passes null.
        EyeService.Taken taken = EyeService.takeIn(actual, eye, token(stack));
        switch (taken) {
            case TAKEN -> {
                // Creative players keep the stack on a successful take.
                if (!actual.getAbilities().instabuild) {
                    stack.shrink(1);
                }
                return InteractionResultHolder.consume(stack);
            }
            case ALREADY -> actual.displayClientMessage(
                    ArcanaText.tr("arcana.eye.item.already", kind.nameText()), true);
            // An eye held elsewhere or gone stale is spent for survival players even though
            // nothing was taken; in creative it falls through to fail.
            case ELSEWHERE, STALE -> {
                actual.displayClientMessage(ArcanaText.tr(
                        taken == EyeService.Taken.ELSEWHERE
                                ? "arcana.eye.item.elsewhere" : "arcana.eye.item.stale",
                        kind.nameText()), true);
                if (!actual.getAbilities().instabuild) {
                    stack.shrink(1);
                    return InteractionResultHolder.consume(stack);
                }
            }
            default -> {
            }
        }
        // Reached for ALREADY, for creative ELSEWHERE or STALE, and for any other result, leaving
        // the stack untouched.
        return InteractionResultHolder.fail(stack);
    }

    /** Only a stack carrying a token shows the enchantment glint. */
    @Override
    public boolean isFoil(ItemStack stack) {
        return token(stack) != null;
    }

    /** An eye can't be destroyed. */
    @Override
    public boolean canBeHurtBy(ItemStack stack, DamageSource source) {
        return false;
    }

    /** An eye never despawns. */
    @Override
    public int getEntityLifespan(ItemStack stack, Level level) {
        return Integer.MAX_VALUE;
    }

    /**
     * An eye dropped into the void comes back up at the world spawn rather than falling away.
     */
    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // Eight blocks below the lowest buildable height, so the item is caught before vanilla
        // void damage would remove it.
        if (entity.level() instanceof ServerLevel level
                && entity.getY() < level.getMinBuildHeight() - 8) {
            BlockPos spawn = level.getSharedSpawnPos();
            // Land on the topmost motion-blocking block at spawn, one block up and centred on the
            // block, so it neither lands inside terrain nor falls again.
            int top = level.getHeight(
                    Heightmap.Types.MOTION_BLOCKING,
                    spawn.getX(), spawn.getZ());
            entity.teleportTo(spawn.getX() + 0.5, top + 1, spawn.getZ() + 0.5);
            // Clears the falling speed, or the item would keep dropping after the move.
            entity.setDeltaMovement(Vec3.ZERO);
        }
        // False leaves the vanilla item tick running as usual.
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        var kind = Eyes.get(eye);
        if (kind == null) {
            return;
        }
        lines.add(kind.summaryText().copy().withStyle(ChatFormatting.GRAY));
        lines.add(kind.numbersText().copy().withStyle(ChatFormatting.DARK_PURPLE));
        lines.add(Component.translatable("item.arcana.eye.tip.unique")
                .withStyle(kind.heavenly() ? ChatFormatting.GOLD : ChatFormatting.DARK_RED));
        if (kind.heavenly()) {
            lines.add(Component.translatable("item.arcana.eye.tip.heaven").withStyle(ChatFormatting.GOLD));
        }
        lines.add(Component.translatable("item.arcana.eye.tip.use").withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.translatable("item.arcana.eye.tip.unconsumed").withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("item.arcana.eye.tip.expiry").withStyle(ChatFormatting.GRAY));
    }
}
