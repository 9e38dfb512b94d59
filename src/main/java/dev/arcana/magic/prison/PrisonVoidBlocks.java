/*
 * Registers one block under ID during the block registry event and keeps the instance in a static
 * field that state() reads. state() throws if it is called before registration has run. The block
 * cannot be mined, has very high blast resistance, drops no loot, makes no sound, cannot be pushed
 * and allows no mob spawns. Its nested subclass turns entity, player and explosion destruction
 * into no-ops.
 */
package dev.arcana.magic.prison;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "arcana")
public final class PrisonVoidBlocks {

    public static final ResourceLocation ID =
        ResourceLocation.fromNamespaceAndPath("arcana", "prison_void");
    private static Block block;

    private PrisonVoidBlocks() {
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            // A hardness of -1 makes mining impossible, and the 3,600,000 resistance keeps
            // explosions from breaking it.
            block = new VoidBlock(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLACK)
                .strength(-1.0F, 3_600_000.0F)
                .noLootTable()
                .sound(SoundType.EMPTY)
                .pushReaction(PushReaction.BLOCK)
                .isValidSpawn((state, level, pos, type) -> false));
            helper.register(ID, block);
        });
    }

    public static BlockState state() {
        // The field stays null until the BLOCK registration callback has run, so an earlier call
        // fails here.
        if (block == null) {
            throw new IllegalStateException("The prison void block has not been registered.");
        }
        return block.defaultBlockState();
    }

    // Indestructible barrier: ignores entity, player and explosion destruction.
    private static final class VoidBlock extends Block {

        /**
         * The codec rebuilds the block from its properties through the private constructor, and
         * codec() hands it out.
         */
        private static final MapCodec<VoidBlock> CODEC = simpleCodec(VoidBlock::new);

        private VoidBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return CODEC;
        }

        @Override
        public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
            // Returning false stops entities that destroy blocks as they move from breaking this
            // one.
            return false;
        }

        @Override
        public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                           boolean harvest, FluidState fluid) {
            // Returning false tells the game the block was not removed when a player broke it.
            return false;
        }

        @Override
        public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
        }
    }
}
