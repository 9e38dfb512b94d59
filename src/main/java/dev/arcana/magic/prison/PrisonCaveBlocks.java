/*
 * Registers the four prison cave blocks during the block registry event and maps the generator's
 * material codes 1 to 5 onto their states. All four share properties that make them unbreakable,
 * blast-resistant, immovable by pistons, dropless and unusable for mob spawns. Sealed also refuses
 * entity, player and explosion removal. Cluster adds an up or down facing with a matching small
 * shape. state() may only be called after registration has filled the block fields.
 */
package dev.arcana.magic.prison;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Indestructible blocks that make up the prison caves. */
@EventBusSubscriber(modid = "arcana")
public final class PrisonCaveBlocks {
    private PrisonCaveBlocks() {}
    public static final ResourceLocation ROCK = id("prison_rock");
    public static final ResourceLocation TILES = id("prison_tiles");
    public static final ResourceLocation CRYSTAL = id("prison_crystal");
    public static final ResourceLocation CLUSTER = id("prison_crystal_cluster");

    /**
     * These are null until register runs, and all four are assigned together inside the same
     * lambda.
     */
    private static Block rock;
    private static Block tiles;
    private static Block crystal;
    private static Block cluster;

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("arcana", path);
    }

    @SubscribeEvent public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            rock = new Sealed(sealed(MapColor.DEEPSLATE, SoundType.DEEPSLATE));
            tiles = new Sealed(sealed(MapColor.DEEPSLATE, SoundType.DEEPSLATE_TILES));
            // Crystal gives off light level 13 and clusters give 10. Clusters have no collision or
            // occlusion, so they behave as decoration.
            crystal = new Sealed(sealed(MapColor.COLOR_PURPLE, SoundType.AMETHYST)
                .lightLevel(state -> 13));
            cluster = new Cluster(sealed(MapColor.COLOR_PURPLE, SoundType.AMETHYST_CLUSTER)
                .lightLevel(state -> 10).noCollission().noOcclusion());
            helper.register(ROCK, rock); helper.register(TILES, tiles);
            helper.register(CRYSTAL, crystal); helper.register(CLUSTER, cluster);
        });
    }

    private static BlockBehaviour.Properties sealed(MapColor color, SoundType sound) {
        // Hardness -1 makes the block unbreakable by mining, and 3,600,000 is the blast
        // resistance. PushReaction.BLOCK stops pistons from moving it.
        return BlockBehaviour.Properties.of().mapColor(color).strength(-1f, 3_600_000f)
            .noLootTable().sound(sound).pushReaction(PushReaction.BLOCK)
            .isValidSpawn((state, level, pos, type) -> false);
    }

    public static BlockState state(byte material) {
        // Checking rock alone is enough, since the other three are set in the same step.
        if (rock == null) throw new IllegalStateException("The prison cave blocks have not been registered.");
        // 1 is rock, 2 tiles, 3 crystal, 4 a cluster pointing up (the default) and 5 a cluster
        // hanging down. Any other code, including 0, gives null.
        return switch (material) {
            case 1 -> rock.defaultBlockState(); case 2 -> tiles.defaultBlockState();
            case 3 -> crystal.defaultBlockState();
            case 4 -> cluster.defaultBlockState();
            case 5 -> cluster.defaultBlockState().setValue(BlockStateProperties.VERTICAL_DIRECTION, Direction.DOWN);
            default -> null;
        };
    }

    /**
     * True for all four blocks, because Cluster extends Sealed.
     */
    public static boolean sealed(BlockState state) { return state.getBlock() instanceof Sealed; }

    static class Sealed extends Block {
        private static final MapCodec<Sealed> CODEC = simpleCodec(Sealed::new);
        Sealed(BlockBehaviour.Properties properties) { super(properties); }
        @Override protected MapCodec<? extends Block> codec() { return CODEC; }
        @Override public boolean canEntityDestroy(BlockState s, BlockGetter l, BlockPos p, Entity e) { return false; }
        /**
         * Returning false tells the game the block was not removed, so it stays after a player
         * breaks it.
         */
        @Override public boolean onDestroyedByPlayer(BlockState state, Level level,
                                                     BlockPos pos, Player player, boolean harvest,
                                                     FluidState fluid) { return false; }
        /**
         * An empty body skips the default removal, so explosions leave the block in place.
         */
        @Override public void onBlockExploded(BlockState state, Level level,
                                              BlockPos pos, Explosion explosion) {}
    }

    static final class Cluster extends Sealed {
        private static final MapCodec<Cluster> CODEC = simpleCodec(Cluster::new);
        /**
         * The up shape sits on the floor, 10 pixels wide and 7 high. The down shape hangs from the
         * ceiling, from pixel 9 to 16.
         */
        private static final VoxelShape UP = Block.box(3, 0, 3, 13, 7, 13);
        private static final VoxelShape DOWN = Block.box(3, 9, 3, 13, 16, 13);
        Cluster(BlockBehaviour.Properties properties) {
            super(properties);
            // Without a setValue call, clusters stand upright; state code 5 flips them to hang.
            registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.VERTICAL_DIRECTION, Direction.UP));
        }
        @Override protected MapCodec<? extends Block> codec() { return CODEC; }
        /**
         * The property has to be declared here so that the constructor and state() can set it.
         */
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.VERTICAL_DIRECTION);
        }
        @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                                CollisionContext context) {
            return state.getValue(BlockStateProperties.VERTICAL_DIRECTION) == Direction.UP ? UP : DOWN;
        }
    }
}
