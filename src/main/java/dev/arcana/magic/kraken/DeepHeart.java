/*
 * Keeps a per-player flag in persistent data that, once set by eating the heart item, puts three
 * water-related attribute modifiers on the player. The item's use refuses players who already have
 * the flag. Finishing the eat writes the flag, applies the modifiers, plays sounds and particles,
 * and takes one item. Because the modifiers are transient, login and respawn put them back, and
 * the clone handler copies the flag onto the new player entity.
 */
package dev.arcana.magic.kraken;

import dev.arcana.magic.server.MagicContent;
import dev.arcana.util.Guard;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Heart of the Deep is a permanent dive charm. Once consumed the player can
 * live at the bottom of the ocean, and it doesn't leave when they die.
 */
@EventBusSubscriber(modid = "arcana")
public final class DeepHeart {
    /**
     * Label passed to every Guard.run call here, including the one in HeartItem.
     */
    public static final String FEATURE = "Heart of the Deep";

    /**
     * The persistent player tag this charm writes.
     */
    static final String KEY = "arcana_deep_heart";

    /**
     * One modifier id shared by all three gifts, each on a different attribute; reusing it lets
     * addOrUpdateTransientModifier replace a gift instead of stacking it when apply runs again.
     */
    static final ResourceLocation BONUS = MagicContent.id("heart_of_the_deep");

    /* The stat gifts held while the charm lives in the player.*/
    static final double OXYGEN = 1024.0;
    /**
     * With ADD_MULTIPLIED_BASE this adds 0.8 times the base swim speed, so a base of 1.0 becomes
     * 1.8.
     */
    static final double SWIM = 0.8;
    static final double WATER_EFFICIENCY = 0.5;

    /**
     * Eating time in ticks; at 20 ticks per second this is 1.6 seconds.
     */
    static final int EAT_TICKS = 32;

    private DeepHeart() {
    }

    /* The charm. */

    public static boolean has(Player player) {
        // A missing key reads as false, so a player never given the charm counts as uncharmed with
        // no setup.
        return player.getPersistentData().getBoolean(KEY);
    }

    /** Marks the player as charmed and applies the stat gifts. */
    static void grant(ServerPlayer player) {
        // The flag must be written before apply, because apply returns early for uncharmed
        // players.
        player.getPersistentData().putBoolean(KEY, true);
        apply(player);
    }

    /**
     * Put the charm's stat gifts on a player, on join, on respawn and from
     * right after the charm is drunk.
     */
    static void apply(ServerPlayer player) {
        if (!DeepHeart.has(player))
            return;

        bonus(player, Attributes.OXYGEN_BONUS, OXYGEN, AttributeModifier.Operation.ADD_VALUE);
        bonus(player, NeoForgeMod.SWIM_SPEED, SWIM, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        bonus(player, Attributes.WATER_MOVEMENT_EFFICIENCY, WATER_EFFICIENCY, AttributeModifier.Operation.ADD_VALUE);
    }

    private static void bonus(ServerPlayer player, Holder<Attribute> attribute, double amount,
            AttributeModifier.Operation op) {
        // getAttribute gives null when the player's attribute map lacks that attribute, and the
        // gift is then skipped instead of throwing.
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance != null)
            instance.addOrUpdateTransientModifier(new AttributeModifier(BONUS, amount, op));
    }

    /* Keeping it.*/

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Transient modifiers are not saved with the player, so they are rebuilt on each join.
        if (event.getEntity() instanceof ServerPlayer player)
            Guard.run(FEATURE, () -> apply(player));
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // The respawned player is a new entity without the old modifiers; its flag comes from
        // cloned, so apply can restore the gifts.
        if (event.getEntity() instanceof ServerPlayer player)
            Guard.run(FEATURE, () -> apply(player));
    }

    /**
     * The charm carries over to the cloned player.
     */
    @SubscribeEvent
    public static void cloned(PlayerEvent.Clone event) {
        Guard.run(FEATURE, () -> {
            // Copies the flag onto the new player only when the original had it; an uncharmed
            // original leaves the clone untouched.
            if (event.getOriginal().getPersistentData().getBoolean(KEY))
                event.getEntity().getPersistentData().putBoolean(KEY, true);
        });
    }

    /* The item. */

    /**
     * Heart of the Deep. Eating it grants the charm once; a charmed player
     * can't eat another.
     */
    public static final class HeartItem extends Item {
        public HeartItem(Properties properties) {
            super(properties);
        }

        /* Drinking it. */

        @Override
        public int getUseDuration(ItemStack stack, LivingEntity entity) {
            return EAT_TICKS;
        }

        @Override
        public UseAnim getUseAnimation(ItemStack stack) {
            return UseAnim.EAT;
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            // You can't grow fins twice: refuse the drink once charmed.
            if (DeepHeart.has(player)) {
                // use runs on both client and server; sending only from the server shows the
                // refusal once, on the action bar.
                if (!level.isClientSide)
                    player.displayClientMessage(Component.translatable("arcana.heart_of_the_deep.already")
                            .withStyle(ChatFormatting.DARK_AQUA), true);
                return InteractionResultHolder.fail(player.getItemInHand(hand));
            }
            // Starts the eating use, which ends in finishUsingItem after EAT_TICKS.
            return ItemUtils.startUsingInstantly(level, player, hand);
        }

        @Override
        public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity living) {
            // Only a server player is granted. Repeating the has check means a player who became
            // charmed while eating keeps the heart. On the client the stack comes back untouched.
            if (living instanceof ServerPlayer player && !DeepHeart.has(player)) {
                Guard.run(DeepHeart.FEATURE, player, () -> {
                    DeepHeart.grant(player);

                    // Sounds and particles for taking the charm.
                    Vec3 at = player.position();
                    // A ServerPlayer lives in a server level, so this cast holds.
                    ServerLevel server = (ServerLevel) level;
                    server.playSound(null, at.x, at.y, at.z, SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 1.0f,
                            0.8f);
                    server.playSound(null, at.x, at.y, at.z, SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.PLAYERS,
                            0.5f, 1.4f);
                    // 40 particles spread 0.6, 0.8, 0.6 around a point one block above the feet;
                    // the bubbles below are 24 near the feet at a slow 0.05 speed.
                    server.sendParticles(ParticleTypes.NAUTILUS, at.x, at.y + 1, at.z, 40, 0.6, 0.8, 0.6, 0.6);
                    server.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, at.x, at.y + 0.2, at.z, 24, 0.5, 0.2, 0.5,
                            0.05);

                    // false sends this to chat instead of the action bar.
                    player.displayClientMessage(Component.translatable("arcana.heart_of_the_deep.taken")
                            .withStyle(ChatFormatting.AQUA), false);
                });
                stack.consume(1, player);
            }

            // Returned as what stays in the hand, empty once the last heart is eaten.
            return stack;
        }

        /* The description. */

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
            tooltip.add(Component.translatable("item.arcana.heart_of_the_deep.tip")
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
    }
}
