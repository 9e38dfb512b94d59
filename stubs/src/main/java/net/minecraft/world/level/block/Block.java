// Stand-in for Minecraft's Block: a kind of block, its states, drops and placement/destruction hooks.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.IdMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
    public static final IdMap<BlockState> BLOCK_STATE_REGISTRY = new StateIds();
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;
    public static final int UPDATE_ALL_IMMEDIATE = UPDATE_ALL | UPDATE_IMMEDIATE;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private Item item;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        // States are numbered here as each block is built, in creation order; Minecraft numbers
        // them when Blocks registers them, so here unregistered blocks take ids too.
        for (BlockState state : stateDefinition.getPossibleStates()) ((StateIds) BLOCK_STATE_REGISTRY).add(state);
        registerDefaultState(stateDefinition.any());
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    // ---- ids, tags and the item

    public static int getId(BlockState state) {
        if (state == null) return 0;
        int id = BLOCK_STATE_REGISTRY.getId(state);
        return id == -1 ? 0 : id;
    }

    public static BlockState stateById(int id) {
        BlockState state = BLOCK_STATE_REGISTRY.byId(id);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    // The block's holder in the block registry (its tags live there); a direct holder while unregistered.
    public net.minecraft.core.Holder<Block> builtInRegistryHolder() {
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK.wrapAsHolder(this);
    }

    // The item that places this block, once one is made for it.
    public void setItem(Item item) {
        this.item = item;
    }

    @Override
    public Item asItem() {
        Item air = net.minecraft.world.item.Items.AIR; // first use loads Items, whose block items then name their blocks
        return item == null ? air : item;
    }

    @Override
    protected Block asBlock() {
        return this;
    }

    public net.minecraft.network.chat.MutableComponent getName() {
        return net.minecraft.network.chat.Component.translatable(getDescriptionId());
    }

    public String getDescriptionId() {
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this).toLanguageKey("block");
    }

    // Whether a player may stand (respawn) inside it: no collision and not a liquid.
    public boolean isPossibleToRespawnInThis(BlockState state) {
        return !state.isSolid() && !state.liquid();
    }

    // After a block was removed (by a player or a spell): nothing happens for plain blocks.
    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {
    }

    public SoundType getSoundType(BlockState state) {
        return soundType;
    }

    // The state reshaped against each of its neighbours, as if they had all just changed.
    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState updated = state;
        // Visits Direction.values() (down, up, north, south, west, east); Minecraft uses west,
        // east, north, south, down, up, so an order-dependent state can end differently.
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            BlockPos other = pos.relative(d);
            updated = updated.updateShape(d, level.getBlockState(other), level, pos, other);
        }
        return updated;
    }

    public static boolean isShapeFullBlock(VoxelShape shape) {
        // True only for one box equal to the unit cube; Minecraft compares the whole shape with a
        // full block, so several boxes filling the cube count there but not here.
        return shape.toAabbs().size() == 1 && shape.toAabbs().get(0).equals(new net.minecraft.world.phys.AABB(0, 0, 0, 1, 1, 1));
    }

    // Whether the shape's boxes fill the whole face of the unit cell on that side.
    public static boolean isFaceFull(VoxelShape shape, net.minecraft.core.Direction face) {
        // A face is full here only if a single box covers it; Minecraft merges the shape's face,
        // so boxes covering it only together count there but give false here.
        for (net.minecraft.world.phys.AABB b : shape.toAabbs()) {
            boolean touches = switch (face) {
                case DOWN -> b.minY <= 0.0;
                case UP -> b.maxY >= 1.0;
                case NORTH -> b.minZ <= 0.0;
                case SOUTH -> b.maxZ >= 1.0;
                case WEST -> b.minX <= 0.0;
                case EAST -> b.maxX >= 1.0;
            };
            boolean spans = switch (face.getAxis()) {
                case X -> b.minY <= 0 && b.maxY >= 1 && b.minZ <= 0 && b.maxZ >= 1;
                case Y -> b.minX <= 0 && b.maxX >= 1 && b.minZ <= 0 && b.maxZ >= 1;
                case Z -> b.minX <= 0 && b.maxX >= 1 && b.minY <= 0 && b.maxY >= 1;
            };
            if (touches && spans) return true;
        }
        return false;
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    // ---- drops: a block gives what its loot table rolls, when it has one and the tool fits

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        return getDrops(state, level, pos, blockEntity, null, ItemStack.EMPTY);
    }

    // What its loot table gives for this state, tool and breaker (the right-tool rule is the harvest check, not here).
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        Block block = state.getBlock();
        if (block.getLootTable() == net.minecraft.world.level.storage.loot.BuiltInLootTables.EMPTY || state.isAir()) return new ArrayList<>();
        java.util.Map<net.minecraft.world.level.storage.loot.parameters.LootContextParam<?>, Object> params = new java.util.HashMap<>();
        params.put(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_STATE, state);
        params.put(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.atCenterOf(pos));
        params.put(net.minecraft.world.level.storage.loot.parameters.LootContextParams.TOOL, tool);
        if (entity != null) params.put(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, entity);
        if (blockEntity != null) params.put(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_ENTITY, blockEntity);
        var table = level.getServer().reloadableRegistries().getLootTable(block.getLootTable());
        return new ArrayList<>(table.getRandomItems(new net.minecraft.world.level.storage.loot.LootContext(level, level.random, params, block.getLootTable().location())));
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        dropResources(state, level, pos, level.getBlockEntity(pos), null, ItemStack.EMPTY);
    }

    // The drops are made as item entities, which NeoForge's BlockDropsEvent may change or cancel before they enter the level.
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel server && server.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_DOBLOCKDROPS)) {
            List<ItemEntity> drops = new ArrayList<>();
            for (ItemStack stack : getDrops(state, server, pos, blockEntity, entity, tool)) if (!stack.isEmpty()) drops.add(itemAt(level, pos, stack));
            net.neoforged.neoforge.common.CommonHooks.handleBlockDrops(server, pos, state, blockEntity, drops, entity, tool);
        }
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Unlike Minecraft, this ignores the doTileDrops rule and drops the item at the exact cell
        // centre with no random offset.
        if (level.isClientSide || stack.isEmpty()) return;
        level.addFreshEntity(itemAt(level, pos, stack));
    }

    private static ItemEntity itemAt(Level level, BlockPos pos, ItemStack stack) {
        ItemEntity item = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        item.setDefaultPickUpDelay();
        return item;
    }

    // ---- hooks around placing and breaking

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Only sends the game event; Minecraft also spawns break particles and angers piglins at
        // guarded blocks.
        level.gameEvent(net.minecraft.world.level.gameevent.GameEvent.BLOCK_DESTROY, pos, net.minecraft.world.level.gameevent.GameEvent.Context.of(player, state));
        return state;
    }

    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) {
        // Unlike Minecraft, this adds no mined-block statistic and no food exhaustion.
        dropResources(state, level, pos, blockEntity, player, tool);
    }

    // NeoForge: the player broke it; removes the block, giving whether it was removed.
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        playerWillDestroy(level, pos, state, player);
        return level.setBlock(pos, fluid.createLegacyBlock(), level.isClientSide ? UPDATE_ALL_IMMEDIATE : UPDATE_ALL);
    }

    // NeoForge: an explosion took it.
    public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
        // NeoForge then calls wasExploded; this stub does not.
        level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), UPDATE_ALL);
    }

    // NeoForge: whether the entity (a mob, a wither) may break it.
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // NeoForge's default only stops the dragon on dragon-immune blocks and withers on
        // wither-immune ones; here any negative destroy speed stops every entity.
        return state.getDestroySpeed(level, pos) >= 0.0F;
    }

    // NeoForge: resistance against this explosion.
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        return getExplosionResistance();
    }

    @Override
    public String toString() {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }

    // Every block state made so far, numbered in the order they were made.
    private static final class StateIds implements IdMap<BlockState> {
        private final java.util.List<BlockState> byId = new java.util.ArrayList<>();
        private final java.util.Map<BlockState, Integer> ids = new java.util.IdentityHashMap<>();

        synchronized void add(BlockState state) {
            ids.put(state, byId.size());
            byId.add(state);
        }

        @Override
        public synchronized int getId(BlockState state) {
            Integer id = ids.get(state);
            return id == null ? DEFAULT : id;
        }

        @Override
        public synchronized BlockState byId(int id) {
            return id >= 0 && id < byId.size() ? byId.get(id) : null;
        }

        @Override
        public synchronized java.util.Iterator<BlockState> iterator() {
            return java.util.List.copyOf(byId).iterator();
        }
    }
}
