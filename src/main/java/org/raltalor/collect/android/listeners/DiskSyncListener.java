package org.raltalor.collect.android.listeners;

public interface DiskSyncListener {

    /**
     * Called on the main thread once the forms folder and the forms table agree.
     */
    void SyncComplete(String result);
}
