package dev.arcana.magic.phenomena;

import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.text.ArcanaText;

import javax.annotation.Nullable;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The spring compass. Used, it starts a search for the nearest flowing magicule spring
 * ({@link SpringSeeking}); once one is found it points there through its lodestone target.
 */
@EventBusSubscriber(modid = "arcana")
public final class SpringCompass extends Item {
    /**
     * Private, so the only instance is the one register creates. Stacks of one, since each compass
     * carries its own target.
     */
    private SpringCompass() {
        super(new Properties().stacksTo(1));
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> helper.register(MagicContent.id("spring_compass"), new SpringCompass()));
    }

    /** The spring compass in the player's main hand, else in the off hand, else an empty stack. */
    public static ItemStack held(Player player) {
        // The main hand is checked first, so a compass there wins over one in the off hand.
        if (player.getMainHandItem().getItem() instanceof SpringCompass) return player.getMainHandItem();
        if (player.getOffhandItem().getItem() instanceof SpringCompass) return player.getOffhandItem();
        return ItemStack.EMPTY;
    }

    /** The spring the compass points at, or null when it holds no target. */
    @Nullable
    public static GlobalPos target(ItemStack stack) {
        LodestoneTracker tracker = stack.get(DataComponents.LODESTONE_TRACKER);
        // A tracker with no target gives null, the same as no tracker.
        return tracker == null ? null : tracker.target().orElse(null);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server starts a search. A refusal arrives as IllegalStateException and becomes
        // an error notice to the player instead of failing the use.
        if (player instanceof ServerPlayer server) {
            try {
                SpringSeeking.seek(server, stack);
            } catch (IllegalStateException refused) {
                MagicServer.notice(server, "ERROR", ArcanaText.of(refused));
            }
        }
        // Counts as handled on both sides, even when the search was refused.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
