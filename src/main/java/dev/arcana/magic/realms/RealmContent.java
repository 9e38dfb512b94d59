/*
 * Creates and registers the realm blocks, items and gate entity type during NeoForge registration,
 * and stores them in static fields read elsewhere in the mod. The fields stay null until the
 * matching RegisterEvent callback runs. The candy and sigil items pass their effect to
 * RealmTravel, and its result decides whether the use counts.
 */
package dev.arcana.magic.realms;

import dev.arcana.magic.server.MagicContent;
import dev.arcana.text.ArcanaText;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Registers Arcana's celestial travel content. */
@EventBusSubscriber(modid = "arcana")
public final class RealmContent {
    /**
     * Assigned inside register, so any read before the registry events fire yields null.
     */
    public static Block HEAVEN_CIRCLE;
    public static Block RETURN_ORB;
    public static Block SPIRIT_ANCHOR;
    public static Item PORTAL_CANDY;
    public static Item CELESTIAL_SIGIL;
    public static EntityType<RealmGate> GATE;

    private RealmContent() {
    }

    @SubscribeEvent
    public static void register(final RegisterEvent event) {
        event.register(Registries.BLOCK, registry -> {
            // Shapes use Block.box pixel units from 0 to 16, so this one is a 2-pixel-high floor
            // slab. noOcclusion keeps neighboring faces rendered around these partial shapes.
            HEAVEN_CIRCLE = new AnchorBlock(BlockBehaviour.Properties.of()
                    .strength(3.0F, 12.0F)
                    .sound(SoundType.AMETHYST)
                    .lightLevel(state -> 12)
                    .noOcclusion(), Block.box(0.0D, 0.0D, 0.0D, 16.0D, 2.0D, 16.0D));
            // A centered body 10 pixels across and 13 high, with full light level 15.
            RETURN_ORB = new AnchorBlock(BlockBehaviour.Properties.of()
                    .strength(1.5F, 4.0F)
                    .sound(SoundType.AMETHYST)
                    .lightLevel(state -> 15)
                    .noOcclusion(), Block.box(3.0D, 0.0D, 3.0D, 13.0D, 13.0D, 13.0D));
            SPIRIT_ANCHOR = new AnchorBlock(BlockBehaviour.Properties.of()
                    .strength(3.0F, 12.0F)
                    .sound(SoundType.AMETHYST)
                    .lightLevel(state -> 12)
                    .noOcclusion(), Block.box(2.0D, 0.0D, 2.0D, 14.0D, 14.0D, 14.0D));
            // Each block and its BlockItem share an id, each in its own registry.
            registry.register(MagicContent.id("heaven_gate_circle"), HEAVEN_CIRCLE);
            registry.register(MagicContent.id("spirit_return_orb"), RETURN_ORB);
            registry.register(MagicContent.id("spirit_shrine_anchor"), SPIRIT_ANCHOR);
        });
        event.register(Registries.ITEM, registry -> {
            PORTAL_CANDY = new CandyItem();
            registry.register(MagicContent.id("portal_candy"), PORTAL_CANDY);
            CELESTIAL_SIGIL = new CelestialSigilItem();
            registry.register(MagicContent.id("celestial_sigil"), CELESTIAL_SIGIL);
            // These BlockItems read the block fields, so they depend on the block callback having
            // run before this item callback.
            registry.register(MagicContent.id("heaven_gate_circle"),
                    new BlockItem(HEAVEN_CIRCLE, new Item.Properties().rarity(Rarity.RARE)));
            registry.register(MagicContent.id("spirit_return_orb"),
                    new BlockItem(RETURN_ORB, new Item.Properties().rarity(Rarity.RARE)));
            registry.register(MagicContent.id("spirit_shrine_anchor"),
                    new BlockItem(SPIRIT_ANCHOR, new Item.Properties().rarity(Rarity.RARE)));
        });
        event.register(Registries.ENTITY_TYPE, registry -> {
            // A hitbox 2.8 wide and 3.6 high, tracked within 10 chunks and synced every 2 ticks.
            // Fire immunity keeps it from burning.
            GATE = EntityType.Builder.<RealmGate>of(RealmGate::new, MobCategory.MISC)
                    .sized(2.8F, 3.6F)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .fireImmune()
                    .build("arcana:realm_gate");
            registry.register(MagicContent.id("realm_gate"), GATE);
        });
    }

    @SubscribeEvent
    public static void creative(final BuildCreativeModeTabContentsEvent event) {
        // Only the candy and sigil are added to the arcana tab; the three block items are not
        // added here.
        if (event.getTabKey().location().equals(MagicContent.id("arcana"))) {
            event.accept(PORTAL_CANDY);
            event.accept(CELESTIAL_SIGIL);
        }
    }

    /**
     * Returns one fixed shape for the outline, and through Block's default also for collision.
     */
    private static final class AnchorBlock extends Block {
        private final VoxelShape shape;

        AnchorBlock(final BlockBehaviour.Properties properties, final VoxelShape shape) {
            super(properties);
            this.shape = shape;
        }

        @Override
        protected VoxelShape getShape(
                final BlockState state,
                final BlockGetter level,
                final BlockPos pos,
                final CollisionContext context) {
            return this.shape;
        }
    }

    private static final class CandyItem extends Item {
        CandyItem() {
            // Stacks to 16 and can be eaten even at full hunger, so eating is never blocked by a
            // full food bar.
            super(new Item.Properties()
                    .stacksTo(16)
                    .rarity(Rarity.RARE)
                    .food(new FoodProperties.Builder()
                            .nutrition(2)
                            .saturationModifier(0.1F)
                            .alwaysEdible()
                            .build()));
        }

        @Override
        public ItemStack finishUsingItem(
                final ItemStack stack, final Level level, final LivingEntity eater) {
            // On the server, a refused gate returns the stack untouched, so nothing is consumed
            // and no food is gained. On the client, and for non-player eaters, normal eating runs.
            if (eater instanceof ServerPlayer player && !RealmTravel.openCandyGate(player)) {
                return stack;
            }
            return super.finishUsingItem(stack, level, eater);
        }

        @Override
        public void appendHoverText(
                final ItemStack stack,
                final Item.TooltipContext context,
                final List<Component> lines,
                final TooltipFlag flag) {
            lines.add(Component.translatable("item.arcana.portal_candy.tip.1"));
            lines.add(Component.translatable("item.arcana.portal_candy.tip.2"));
        }
    }

    private static final class CelestialSigilItem extends Item {
        CelestialSigilItem() {
            super(new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
        }

        @Override
        public InteractionResultHolder<ItemStack> use(
                final Level level, final Player player, final InteractionHand hand) {
            final var stack = player.getItemInHand(hand);
            // Only the server asks RealmTravel, and a refusal fails the use. The client always
            // reports success.
            if (player instanceof ServerPlayer serverPlayer
                    && !RealmTravel.openCelestialGate(serverPlayer)) {
                return InteractionResultHolder.fail(stack);
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
        }

        @Override
        public void appendHoverText(
                final ItemStack stack,
                final Item.TooltipContext context,
                final List<Component> lines,
                final TooltipFlag flag) {
            lines.add(Component.translatable("item.arcana.celestial_sigil.tip.1"));
            // These literal numbers are formatted by ArcanaText.num and passed as translation
            // arguments.
            lines.add(Component.translatable("item.arcana.celestial_sigil.tip.2",
                    ArcanaText.num(2000L)));
            lines.add(Component.translatable("item.arcana.celestial_sigil.tip.3"));
            lines.add(Component.translatable("item.arcana.celestial_sigil.tip.4",
                    ArcanaText.num(30L)));
        }
    }
}
