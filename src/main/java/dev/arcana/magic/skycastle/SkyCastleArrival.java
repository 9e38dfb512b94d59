/*
 * Registers a seal block and its block entity, which stores an optional destination position and
 * persists it in NBT. The place method puts a seal at a position during world generation and sets
 * its destination. The static BLOCK and TYPE fields are empty until registration fills them, and
 * the entity constructor and the block entity type builder both read them. A seal placed through
 * place always has a destination; one whose tag lacks the key loads with a null destination.
 */
package dev.arcana.magic.skycastle;

import com.mojang.serialization.MapCodec;

import dev.arcana.magic.server.MagicContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class SkyCastleArrival extends BlockEntity {
    /**
     * Both are assigned inside register; the block entity type is built from BLOCK, so it relies
     * on the block registry being filled before the block entity type registry.
     */
    public static SealBlock BLOCK;
    public static BlockEntityType<SkyCastleArrival> TYPE;

    private BlockPos destination;
    private static final String COOLDOWN = "arcana_sky_seal_until";

    /**
     * Reads TYPE, so a seal entity can only be built once registration has set it.
     */
    public SkyCastleArrival(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            // A hardness of -1 makes the block unbreakable by mining, the very high blast
            // resistance keeps explosions from removing it, and every state emits light level 8.
            BLOCK = new SealBlock(BlockBehaviour.Properties.of()
                    .strength(-1.0F, 3_600_000.0F)
                    .lightLevel(state -> 8));
            helper.register(MagicContent.id("sky_castle_arrival_seal"), BLOCK);
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            TYPE = BlockEntityType.Builder.of((pos, state) -> new SkyCastleArrival(pos, state), BLOCK).build(null);
            helper.register(MagicContent.id("sky_castle_arrival_seal"), TYPE);
        });
    }

    public static void place(WorldGenLevel level, BlockPos pos, BlockPos destination) {
        // An existing seal is kept, so placing again at the same spot only updates its destination
        // instead of resetting the block.
        if (!(level.getBlockEntity(pos) instanceof SkyCastleArrival)) {
            // UPDATE_CLIENTS sends the change to clients without neighbour updates.
            level.setBlock(pos, BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // Looks the entity up again after setBlock, because only an actual seal entity at the
        // position can take the destination.
        if (level.getBlockEntity(pos) instanceof SkyCastleArrival seal) {
            // Stores an immutable copy so later changes to a mutable position passed in do not
            // move the stored destination; setChanged marks the entity for saving.
            seal.destination = destination.immutable();
            seal.setChanged();
        }
    }

    @Override
    protected void saveAdditional(CompoundTag data, HolderLookup.Provider registries) {
        super.saveAdditional(data, registries);
        // A null destination writes no key, and loadAdditional turns a missing key back into null,
        // so the empty case round-trips.
        if (destination != null) {
            data.putLong("destination", destination.asLong());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag data, HolderLookup.Provider registries) {
        super.loadAdditional(data, registries);
        destination = data.contains("destination")
                ? BlockPos.of(data.getLong("destination"))
                : null;
    }

    @SubscribeEvent
    public static void hint(PlayerTickEvent.Post event) {
    }

    @SubscribeEvent
    public static void interact(PlayerInteractEvent.RightClickBlock event) {
    }

    @SuppressWarnings("SameReturnValue")
    static boolean use(ServerPlayer player, SkyCastleArrival seal) {
        // Arrival through the seal is disabled.
        return false;
    }

    public static final class SealBlock extends BaseEntityBlock {
        public static final MapCodec<SealBlock> CODEC = simpleCodec(SealBlock::new);

        public SealBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        /**
         * BaseEntityBlock renders as invisible by default, so the seal asks for its normal block
         * model.
         */
        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.MODEL;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new SkyCastleArrival(pos, state);
        }
    }
}
