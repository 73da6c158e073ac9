package firmware.server;

/**
 * A session with the update server: it fetches the feed and reports through its listener.
 */
public interface Session {

    interface InfoListener {
        void onStart();

        void onDone();

        void onError(String errMsg);
    }

    /**
     * The server configuration this session connects with.
     */
    Firmware getConnection();
}
