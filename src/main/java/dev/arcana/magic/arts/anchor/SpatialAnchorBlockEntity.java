package dev.arcana.magic.arts.anchor;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The anchor's memory: who set it and when, so the client can fade its star in. */
public final class SpatialAnchorBlockEntity extends BlockEntity {
    @Nullable
    private UUID owner;
    private String name = "";
    /** Game time the anchor was set; 0 for one never set, which shows at once. */
    private long placed;

    public SpatialAnchorBlockEntity(BlockPos pos, BlockState state) {
        super(SpatialAnchorContent.ENTITY, pos, state);
    }

    /**
     * A null owner is accepted; saving simply omits it.
     */
    void set(UUID owner, String name, long gameTime) {
        this.owner = owner;
        this.name = name;
        this.placed = gameTime;
        // Marks the entity for saving; the client update follows separately.
        setChanged();
        if (level != null) {
            // Flag 2 sends the change to clients so the fade-in starts from the right time.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public String ownerName() {
        return name;
    }

    public long placed() {
        return placed;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        // Omitted when null; loading treats a missing key as null, so null survives a round trip.
        if (owner != null) tag.putUUID("owner", owner);
        tag.putString("name", name);
        tag.putLong("placed", placed);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        // Missing keys read as an empty name and placed 0, which shows the star at once.
        name = tag.getString("name");
        placed = tag.getLong("placed");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // Sent when the chunk loads, so a client joining later still has the owner and placed
        // time.
        return saveWithoutMetadata(lookup);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the update tag, with the same fields as the save.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
