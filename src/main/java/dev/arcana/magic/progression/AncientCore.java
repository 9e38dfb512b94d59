/*
 * Registers the archive pedestal block, the plain archive shelf block and the pedestal's block
 * entity type. The pedestal carries KIND and LAYOUT block states, and the server hands those
 * values to AncientRuins.tick. siteCore resolves which ruin core that tick is for. Block
 * registration must run before the block entity type is built, because the type is tied to BLOCK.
 */
package dev.arcana.magic.progression;

import com.mojang.serialization.MapCodec;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The archive pedestal's block entity. On load and every 20 ticks on the server it
 * ticks the ruin site it belongs to, passing the block's kind and layout.
 */
@EventBusSubscriber(modid = "arcana")
public final class AncientCore extends BlockEntity {
    /**
     * KIND ranges over 0 to 2 and LAYOUT over 1 to 3. The default state uses 0 and 1.
     */
    public static final IntegerProperty KIND = IntegerProperty.create("kind", 0, 2);
    public static final IntegerProperty LAYOUT = IntegerProperty.create("layout", 1, 3);
    /**
     * These stay null until RegisterEvent assigns them. The constructor reads TYPE, so pedestal
     * entities cannot be made before registration.
     */
    public static CoreBlock BLOCK;
    public static Block SHELF;
    public static BlockEntityType<AncientCore> TYPE;

    public AncientCore(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel server) {
            // onLoad runs on both sides, but only a server level ticks the site. This gives one
            // tick straight away instead of waiting for the next multiple of 20.
            AncientRuins.tick(server, siteCore(server, worldPosition, this), getBlockState().getValue(KIND), getBlockState().getValue(LAYOUT));
        }
    }

    /** The core this part belongs to: the stored source core if one was saved, otherwise
     * the core of the reward site at this position, otherwise the position itself. */
    private static BlockPos siteCore(ServerLevel level, BlockPos position, AncientCore entity) {
        // A saved source core is stored as a packed long and decoded with BlockPos.of. It takes
        // priority over any site lookup.
        if (entity.getPersistentData().contains("arcana_source_core")) {
            return BlockPos.of(entity.getPersistentData().getLong("arcana_source_core"));
        }
        // When no reward site covers this position, the pedestal treats itself as the core.
        AncientRuins.Site site = AncientRuins.rewardSite(level, position);
        return site == null ? position : site.core;
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            // Hardness 50 and blast resistance 3600000, with light level 7 in every state.
            BLOCK = new CoreBlock(BlockBehaviour.Properties.of().strength(50.0F, 3600000.0F).lightLevel(state -> 7));
            helper.register(MagicContent.id("archive_pedestal"), BLOCK);
            SHELF = new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F));
            helper.register(MagicContent.id("archive_shelf"), SHELF);
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            // Built with no data-fixer type. It uses BLOCK, which the block registration above
            // must already have set.
            TYPE = BlockEntityType.Builder.of(AncientCore::new, BLOCK).build(null);
            helper.register(MagicContent.id("archive_pedestal"), TYPE);
        });
    }

    public static final class CoreBlock extends BaseEntityBlock {
        /**
         * simpleCodec rebuilds the block from its properties alone.
         */
        public static final MapCodec<CoreBlock> CODEC = simpleCodec(CoreBlock::new);

        public CoreBlock(Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(KIND, 0).setValue(LAYOUT, 1));
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(KIND, LAYOUT);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            // BaseEntityBlock renders nothing by default, so MODEL is needed for the pedestal to
            // be drawn.
            return RenderShape.MODEL;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new AncientCore(pos, state);
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
                Level level, BlockState state, BlockEntityType<T> type) {
            // No ticker on the client. createTickerHelper returns one only when the requested type
            // is TYPE.
            return level.isClientSide ? null : createTickerHelper(type, TYPE, (tickLevel, pos, tickState, entity) -> {
                // Ticks the site only on game times divisible by 20, such as 1000 and 1020. The
                // current state's KIND and LAYOUT are read at each of those ticks.
                if (tickLevel.getGameTime() % 20L == 0L) {
                    AncientRuins.tick((ServerLevel) tickLevel, siteCore((ServerLevel) tickLevel, pos, entity), tickState.getValue(KIND), tickState.getValue(LAYOUT));
                }
            });
        }
    }
}
