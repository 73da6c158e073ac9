package app.fwupdate.api;

/**
 * Firmware update API.
 */
public interface FwUpdateApi {
    /**
     * Entry point for firmware updates; Listener declares no callbacks here.
     */
    interface Listener {
    }
}
