package storage;

public interface StorageCallbacks {
    /**
     * Declares no methods, so StorageHelper casts to a concrete type to deliver updates.
     */
    public interface Listener {
    }
}
