// Stand-in for net.minecraft.network.syncher.SyncedDataHolder: the owner told when one of its synched values changes.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> key);
}
