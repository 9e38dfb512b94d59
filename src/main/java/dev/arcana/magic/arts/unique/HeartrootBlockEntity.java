/*
 * Holds each planted heart's owner, health, last-hurt time and signal, and saves them with the
 * block. Every 100 ticks, at an offset set by its position, the server tick asks
 * HeartUnbound.orphan about it.
 */
package dev.arcana.magic.arts.unique;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A planted heart's memory: whose it is, its health, when it was last hurt, and its redstone signal. */
public final class HeartrootBlockEntity extends BlockEntity {
    @Nullable
    UUID owner;
    int health = HeartUnbound.HEART_HEALTH;
    /**
     * A far-past default; dividing by four keeps the game time minus this value from overflowing.
     */
    long hurtAt = Long.MIN_VALUE / 4;
    /** The redstone signal the block gives, 0 to 15. */
    int signal;

    public HeartrootBlockEntity(BlockPos pos, BlockState state) {
        super(HeartUnboundContent.HEARTROOT_ENTITY, pos, state);
    }

    /** Every five seconds a heart no record points to is taken away. */
    static void serverTick(Level level, BlockPos pos, BlockState state, HeartrootBlockEntity heart) {
        // Adding the packed position spreads hearts over different ticks of the 100-tick cycle,
        // and floorMod keeps negative sums in 0..99.
        if (level instanceof ServerLevel server && Math.floorMod(level.getGameTime() + pos.asLong(), 100) == 0) {
            HeartUnbound.orphan(server, pos, heart.owner);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) tag.putUUID("owner", owner);
        tag.putInt("health", health);
        tag.putLong("hurtAt", hurtAt);
        tag.putInt("signal", signal);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // No stored owner loads as null.
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        // A missing health loads as full; a stored one is held to 0..HEART_HEALTH.
        health = tag.contains("health") ? Math.clamp(tag.getInt("health"), 0, HeartUnbound.HEART_HEALTH) : HeartUnbound.HEART_HEALTH;
        hurtAt = tag.contains("hurtAt") ? tag.getLong("hurtAt") : Long.MIN_VALUE / 4;
        // A missing signal reads as 0, and any value is held to 0..15.
        signal = Math.clamp(tag.getInt("signal"), 0, 15);
    }
}
