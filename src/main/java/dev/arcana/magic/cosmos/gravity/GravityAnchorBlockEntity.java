package dev.arcana.magic.cosmos.gravity;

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

/**
 * The anchor's memory: who set it, how large it has grown, and when — the
 * growth curve is computed from the game time, not ticked.
 * Registers its field into {@link GravityAnchors} on load and removes it on
 * removal, so gravity stands whenever the anchor stands.
 */
public final class GravityAnchorBlockEntity extends BlockEntity {

    @Nullable
    private UUID owner;
    /**
     * Empty until set is called, so an anchor never set shows an empty owner name.
     */
    private String name = "";
    private int size = 1;
    private long placed;
    private long grown;   // the game time the curve counts from
    private double from;  // the radius the eye grows from

    public GravityAnchorBlockEntity(BlockPos pos, BlockState state) {
        super(GravityAnchorContent.ENTITY, pos, state);
    }

    void set(UUID owner, String name, long gameTime) {
        this.owner = owner;
        this.name = name;
        this.placed = gameTime;
        this.grown = gameTime;
        this.size = 1;
        this.from = 0;
        changed();
    }

    void grow(long gameTime) {
        // The current radius becomes the start of the eased curve so the shown radius runs from
        // old to new.
        this.from = radius();
        this.size++;
        this.grown = gameTime;
        changed();
    }

    private void changed() {
        setChanged();
        if (level != null) {
            // The field register is updated with every change, so the gravity field follows the
            // size at once and only the visual eases.
            GravityAnchors.put(level, worldPosition, radius());
            // Flag 2 sends the change to clients so they can redraw the growth.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Nullable public UUID owner() { return owner; }
    public String ownerName() { return name; }
    public int size() { return size; }
    /** The field's standing radius. */
    public double radius() { return GravityAnchor.radius(size); }

    /** What the eye sees: eased growth, smooth between ticks — never a jump. */
    public double shownRadius(double gameTime) {
        double elapsed = gameTime - grown;
        // Growth takes 24 ticks: at 12 ticks elapsed t is 0.5, eased is 0.875, and growing from 12
        // to 20 shows 19.
        double t = Math.clamp(elapsed / 24.0, 0.0, 1.0);
        double eased = 1.0 - (1.0 - t) * (1.0 - t) * (1.0 - t);
        return from + (radius() - from) * eased;
    }

    public long placed() { return placed; }

    // ---- the field register ----

    @Override
    public void onLoad() {
        super.onLoad();
        // Re-registers the field whenever the chunk loads, since the register is held only in
        // memory.
        if (level != null) GravityAnchors.put(level, worldPosition, radius());
    }

    @Override
    public void setRemoved() {
        // The field is dropped before the entity is marked removed, so gravity disappears with the
        // block or its chunk unloading.
        if (level != null) GravityAnchors.remove(level, worldPosition);
        super.setRemoved();
    }

    // ---- persistence ----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        if (owner != null) tag.putUUID("owner", owner);
        tag.putString("name", name);
        tag.putInt("size", size);
        tag.putLong("placed", placed);
        tag.putLong("grown", grown);
        tag.putDouble("from", from);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        name = tag.getString("name");
        // Sizes read from disk are clamped to the table, so a bad value cannot index past RADII.
        size = Math.clamp(tag.getInt("size"), 1, GravityAnchor.RADII.length);
        placed = tag.getLong("placed");
        grown = tag.getLong("grown");
        from = tag.getDouble("from");
        // When data is loaded into an entity already in a level the field is refreshed too; on a
        // fresh load level may still be null, and onLoad registers it.
        if (level != null) GravityAnchors.put(level, worldPosition, radius()); // chunk reload
    }

    // ---- client sync ----

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // Clients receive the full data, owner and growth times included, so they can ease the
        // shown radius.
        return saveWithoutMetadata(lookup);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
