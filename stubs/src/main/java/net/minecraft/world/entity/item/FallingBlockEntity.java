// Stand-in for Minecraft's FallingBlockEntity: a block falling as an entity; where it lands it becomes a block again or drops as an item.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.AIR.defaultBlockState();
    public int time;
    public boolean dropItem = true;
    private boolean cancelDrop;
    private boolean hurtEntities;
    private BlockPos startPos = BlockPos.ZERO;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    private FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        this(EntityType.FALLING_BLOCK, level);
        this.blockState = state;
        blocksBuilding = true;
        setPos(x, y, z);
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        xo = x;
        yo = y;
        zo = z;
        setStartPos(blockPosition());
    }

    // Lifts the block at the position out of the level as a falling entity.
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, state);
        // Leaves air and keeps the state as given; the game leaves the block's fluid behind and
        // falls with waterlogged cleared.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.addFreshEntity(entity);
        return entity;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    public void setStartPos(BlockPos pos) { this.startPos = pos; }

    public BlockState getBlockState() { return blockState; }

    public void disableDrop() { cancelDrop = true; }

    @Override
    public boolean isAttackable() { return false; }

    @Override
    protected MovementEmission getMovementEmission() { return MovementEmission.NONE; }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public void tick() {
        if (blockState.isAir()) {
            discard();
            return;
        }
        super.tick();
        time++;
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        if (level().isClientSide) return;
        BlockPos pos = blockPosition();
        if (onGround()) {
            setDeltaMovement(getDeltaMovement().multiply(0.7, -0.5, 0.7));
            BlockState here = level().getBlockState(pos);
            // Skips the game's checks for a moving piston or a free block below, and calls no
            // landing hook.
            if (!cancelDrop && here.canBeReplaced() && blockState.canSurvive(level(), pos) && level().setBlock(pos, blockState, 3)) {
                discard();
            } else {
                discard();
                // Ignores the doEntityDrops game rule, which the game checks before dropping.
                if (dropItem && !cancelDrop) spawnAtLocation(blockState.getBlock());
            }
        } else if (time > 100 && (pos.getY() <= level().getMinBuildHeight() || pos.getY() > level().getMaxBuildHeight()) || time > 600) {
            if (dropItem) spawnAtLocation(blockState.getBlock());
            discard();
        }
        setDeltaMovement(getDeltaMovement().scale(0.98));
    }

    @Override
    protected double getDefaultGravity() { return 0.04; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("BlockState", NbtUtils.writeBlockState(blockState));
        tag.putInt("Time", time);
        tag.putBoolean("DropItem", dropItem);
        tag.putBoolean("HurtEntities", hurtEntities);
        tag.putBoolean("CancelDrop", cancelDrop);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Air stays air here, so the entity is discarded on its next tick; the game reads air as
        // sand.
        blockState = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound("BlockState"));
        time = tag.getInt("Time");
        if (tag.contains("HurtEntities", 99)) hurtEntities = tag.getBoolean("HurtEntities");
        if (tag.contains("DropItem", 99)) dropItem = tag.getBoolean("DropItem");
        cancelDrop = tag.getBoolean("CancelDrop");
    }
}
