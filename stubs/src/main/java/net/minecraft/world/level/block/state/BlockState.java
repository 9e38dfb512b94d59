// Stand-in for Minecraft's BlockState: one state of a block (its property values), answering for the block's behaviour.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Block getBlock() {
        return owner;
    }

    public Holder<Block> getBlockHolder() {
        return owner.builtInRegistryHolder();
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return getBlockHolder().is(tag);
    }

    public Stream<TagKey<Block>> getTags() {
        return getBlockHolder().tags();
    }

    public boolean isAir() {
        return owner.properties().isAir;
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    // Whether placing the context's item here replaces this block (a replaceable block, unless it is that item's own block).
    public boolean canBeReplaced(net.minecraft.world.item.context.BlockPlaceContext context) {
        return canBeReplaced() && (context.getItemInHand().isEmpty() || !context.getItemInHand().is(owner.asItem()));
    }

    // A number fixed by the position, which varies the look of some blocks from place to place.
    public long getSeed(BlockPos pos) {
        long l = (long) (pos.getX() * 3129871) ^ (long) pos.getZ() * 116129781L ^ (long) pos.getY();
        l = l * l * 42317861L + l * 11L;
        return l >> 16;
    }

    public boolean canBeReplaced() {
        return owner.properties().replaceable;
    }

    public boolean liquid() {
        return !getFluidState().isEmpty() && owner.properties().replaceable;
    }

    public RenderShape getRenderShape() {
        return owner.getRenderShape(this);
    }

    public SoundType getSoundType() {
        return owner.getSoundType(this);
    }

    // NeoForge: the sound type as heard by an entity at a place (the block's own here).
    public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) {
        return owner.getSoundType(this);
    }

    // NeoForge: how slippery the block is under an entity.
    public float getFriction(LevelReader level, BlockPos pos, Entity entity) {
        // Level, place and entity are ignored here; NeoForge hands them to the block to decide.
        return owner.getFriction();
    }

    // NeoForge: whether fire can catch on the face (blocks that lava ignites burn).
    public boolean isFlammable(BlockGetter level, BlockPos pos, Direction face) {
        return ignitedByLava();
    }

    public boolean isSuffocating(BlockGetter level, BlockPos pos) {
        // Always this default test in the stub; in Minecraft a block can set its own suffocation
        // predicate, as glass does so that it never suffocates.
        return blocksMotion() && isCollisionShapeFullBlock(level, pos);
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return owner.properties().mapColor;
    }

    public int getLightEmission() {
        return owner.properties().lightEmission.applyAsInt(this);
    }

    // NeoForge: the light given off at a place (the state's own).
    public int getLightEmission(BlockGetter level, BlockPos pos) {
        return getLightEmission();
    }

    public boolean requiresCorrectToolForDrops() {
        return owner.properties().requiresCorrectToolForDrops;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return owner.properties().destroyTime;
    }

    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        return owner.getDestroyProgress(this, player, level, pos);
    }

    public PushReaction getPistonPushReaction() {
        return owner.getPistonPushReaction(this);
    }

    public boolean ignitedByLava() {
        return owner.properties().ignitedByLava;
    }

    public boolean isSignalSource() {
        return owner.isSignalSource(this);
    }

    public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.getSignal(this, level, pos, direction);
    }

    public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
        return owner.getDirectSignal(this, level, pos, direction);
    }

    public boolean canOcclude() {
        return owner.properties().canOcclude;
    }

    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    // ---- shapes

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public VoxelShape getVisualShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getVisualShape(this, level, pos, context);
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return Block.isShapeFullBlock(getCollisionShape(level, pos));
    }

    // Whether the side is solid across the whole face (the shape fills it).
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return Block.isFaceFull(getCollisionShape(level, pos), face);
    }

    public boolean isSolid() {
        // Worked out on each call here; Minecraft computes it once per state and also honours
        // forceSolidOff.
        return owner.properties().forceSolidOn || (!isAir() && owner.hasCollision && !getShape(null, BlockPos.ZERO).isEmpty()
                && getShape(null, BlockPos.ZERO).bounds().getSize() >= 0.7291666666666666);
    }

    public boolean blocksMotion() {
        return owner.hasCollision && !isAir() && getFluidState().isEmpty();
    }

    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        return canOcclude() && Block.isShapeFullBlock(getShape(level, pos));
    }

    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
        return owner.properties().isRedstoneConductor.test(this, level, pos);
    }

    // ---- behaviour

    public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return owner.updateShape(this, direction, neighborState, level, pos, neighborPos);
    }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighborBlock, neighborPos, movedByPiston);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        owner.onRemove(this, level, pos, newState, movedByPiston);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.tick(this, level, pos, random);
    }

    // Lets each neighbour reshape itself against this state (what a placed block does to the blocks around it).
    public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {
        updateNeighbourShapes(level, pos, flags, 512);
    }

    public void updateNeighbourShapes(LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Neighbours are visited in Direction.values() order (down, up, north, south, west, east);
        // Minecraft updates west, east, north, south, down, up.
        for (Direction d : Direction.values()) {
            cursor.setWithOffset(pos, d);
            BlockState neighbour = level.getBlockState(cursor);
            BlockState updated = neighbour.updateShape(d.getOpposite(), this, level, cursor, pos);
            if (updated != neighbour) {
                if (updated.isAir() && !neighbour.isAir()) level.destroyBlock(cursor.immutable(), (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft);
                else level.setBlock(cursor.immutable(), updated, flags & ~Block.UPDATE_SUPPRESS_DROPS, recursionLeft);
            }
        }
    }

    // Diagonal neighbours only matter to redstone wire and the like; plain blocks have none to update.
    public void updateIndirectNeighbourShapes(LevelAccessor level, BlockPos pos, int flags) {
    }

    // An explosion reached it: the block decides (it breaks unless it overrides onBlockExploded), dropping its items.
    public void onExplosionHit(Level level, BlockPos pos, net.minecraft.world.level.Explosion explosion, java.util.function.BiConsumer<ItemStack, BlockPos> dropConsumer) {
        if (isAir() || explosion.getBlockInteraction() == net.minecraft.world.level.Explosion.BlockInteraction.TRIGGER_BLOCK) return;
        // Minecraft also asks the block's dropFromExplosion before dropping and calls
        // spawnAfterBreak; this stub does neither.
        if (level instanceof ServerLevel server && explosion.getBlockInteraction() != net.minecraft.world.level.Explosion.BlockInteraction.KEEP) {
            for (ItemStack stack : Block.getDrops(this, server, pos, level.getBlockEntity(pos), explosion.getDirectSourceEntity(), ItemStack.EMPTY)) dropConsumer.accept(stack, pos);
        }
        owner.onBlockExploded(this, level, pos, explosion);
    }

    public boolean onDestroyedByPlayer(Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        return owner.onDestroyedByPlayer(this, level, pos, player, willHarvest, fluid);
    }

    public boolean canEntityDestroy(BlockGetter level, BlockPos pos, Entity entity) {
        return owner.canEntityDestroy(this, level, pos, entity);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }
}
