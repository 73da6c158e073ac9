package storage;

public interface StorageCallbacks {
    /**
     * Storage events for the presenter; StorageHelper still casts to it for battery updates.
     */
    public interface Listener {

        void onStorageRemoved();

        void onStorageChanged();
    }
}
