// Stand-in for Minecraft's SyncedDataHolder: an object (an entity) told when one of its synced data values changes.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
