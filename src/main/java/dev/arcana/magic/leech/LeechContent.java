/*
 * Registers the leech entity type, its spawn egg, the Magicule Sac item and the leeched effect,
 * then adds leech attributes and puts the egg and sac in the arcana creative tab. The public
 * static fields are only assigned inside the RegisterEvent callbacks, so they stay null until
 * those callbacks have run, and the attribute and creative-tab handlers read them afterwards. The
 * sac's effects run only on the server: it restores a share of the drinker's maximum mana, syncs
 * it to the client, starts a cooldown and plays two sounds.
 */
package dev.arcana.magic.leech;

import dev.arcana.ability.server.ManaPool;
import dev.arcana.magic.server.MagicContent;
import dev.arcana.magic.server.MagicServer;
import dev.arcana.util.Guard;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Magicule Leech content: the leech entity, its spawn egg, the Magicule Sac item and the leeched effect.
 */
@EventBusSubscriber(modid = "arcana")
public final class LeechContent {

    private LeechContent() {}

    /**
     * Assigned in the entity-type callback of register; the spawn egg supplier and attributes()
     * both read it from here.
     */
    public static EntityType<MagiculeLeech> LEECH;
    /**
     * Both item fields are assigned in the item callback of register and later handed to the
     * creative tab by creative().
     */
    public static Item EGG;
    public static Item SAC;

    /** Fraction of the player's maximum mana that drinking a sac restores. */
    public static final double SAC_SHARE = 0.2;

    /** Cooldown after drinking a sac, in ticks. */
    public static final int SAC_COOLDOWN = 20 * 20;

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, helper -> {
            // The hitbox is 0.55 blocks wide and 0.38 tall, and updateInterval(1) sends movement
            // updates every tick.
            LEECH = EntityType.Builder
                    .of(MagiculeLeech::new, MobCategory.MONSTER)
                    .sized(0.55f, 0.38f)
                    .eyeHeight(0.22f)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build("arcana:magicule_leech");
            // The entity type's registry name comes from MagicContent.id, while build() is given
            // the full string form of that name.
            helper.register(MagicContent.id("magicule_leech"), LEECH);
        });

        event.register(Registries.ITEM, helper -> {
            // The supplier defers reading LEECH until the egg needs it.
            EGG = new DeferredSpawnEggItem(() -> LEECH, 0x1A1724, 0xB29AE8,
                    new Item.Properties());
            helper.register(MagicContent.id("magicule_leech_spawn_egg"), EGG);

            // A stack holds at most 16 sacs, and each finished drink consumes one of them.
            SAC = new SacItem(new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON));
            helper.register(MagicContent.id("magicule_sac"), SAC);
        });

        // The id passed here is the same one leeched() looks up, so renaming only one of them
        // makes leeched() throw.
        event.register(Registries.MOB_EFFECT, helper ->
                helper.register(MagicContent.id("leeched"), new LeechedEffect()));
    }

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        // This depends on register having already assigned LEECH.
        event.put(LEECH, MagiculeLeech.attributes().build());
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Every tab other than the one whose key equals the arcana id returns early.
        if (!event.getTabKey().location().equals(MagicContent.id("arcana"))) return;
        // The list order puts the egg before the sac in the tab.
        for (Item item : List.<Item>of(EGG, SAC)) event.accept(item);
    }

    // -------------------------------------------------------------------------------------------------
    // The sac.
    // -------------------------------------------------------------------------------------------------

    /**
     * A drinkable sac that restores {@link #SAC_SHARE} of the player's maximum mana and then goes on
     * cooldown for {@link #SAC_COOLDOWN} ticks.
     */
    static final class SacItem extends Item {
        SacItem(Properties properties) { super(properties); }

        @Override
        public int getUseDuration(ItemStack stack, LivingEntity user) {
            // At 20 ticks per second, 24 ticks is 1.2 s; finishUsingItem runs once the full
            // duration has passed.
            return 24; // ~1.2 s
        }

        @Override
        public UseAnim getUseAnimation(ItemStack stack) {
            return UseAnim.DRINK;
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            // This starts the use at once, so the drink animation plays and finishUsingItem fires
            // after getUseDuration.
            return ItemUtils.startUsingInstantly(level, player, hand);
        }

        @Override
        public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
            // On the client, or for a non-player user, the stack comes back unchanged and nothing
            // is consumed.
            if (!(user instanceof ServerPlayer player)) return stack;
            // Mana, sync, cooldown and sounds all run inside the guarded block, while consuming
            // the sac happens after it.
            Guard.run("Magicule Leech", player, () -> {
                double capacity = ManaPool.maximum(player);
                // With a maximum of 150 mana, for example, this restores 150 × 0.2 = 30.
                ManaPool.restore(player, capacity * SAC_SHARE);
                // Send the new mana value to the client.
                MagicServer.INSTANCE.sync(player, false);

                // 20 × 20 = 400 ticks, or 20 seconds. The cooldown is keyed on the item, so it
                // covers every sac the player holds.
                player.getCooldowns().addCooldown(this, SAC_COOLDOWN);

                // A null player sends the sounds to everyone nearby, the drinker included.
                level.playSound(null, player.blockPosition(), SoundEvents.HONEY_DRINK, SoundSource.PLAYERS, 1f, 0.7f);
                level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 1.2f);
            });
            // consume passes the player so creative-mode players keep the sac.
            stack.consume(1, player);
            return stack;
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tips, TooltipFlag flag) {
            tips.add(Component.translatable("item.arcana.magicule_sac.tip").withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    // -------------------------------------------------------------------------------------------------
    // The tether.
    // -------------------------------------------------------------------------------------------------

    /** Harmful marker effect for a leeched entity; it has no behaviour of its own. */
    private static final class LeechedEffect extends MobEffect {
        LeechedEffect() { super(MobEffectCategory.HARMFUL, 0xB29AE8); }
    }

    /** The registered holder of the leeched effect. */
    public static Holder<MobEffect> leeched() {
        // Each call looks the effect up in the registry again and throws if it has not been
        // registered.
        return BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(
                ResourceKey.create(Registries.MOB_EFFECT, MagicContent.id("leeched")));
    }
}
