package firmware.server;

import android.content.Context;

/**
 * The update server's address and credentials. The last one created is the process-wide instance
 * the download reads; its session checks the feed at that address.
 */
public class Firmware {

    public static Firmware instance;

    public Context context;
    public String url;
    public String user;
    public String password;
    public Session session;

    public Firmware(Context context, String url, String user, String password) {
        this.context = context;
        this.url = url;
        this.user = user;
        this.password = password;
        instance = this;
    }

    public static Firmware getInstance() {
        return instance;
    }

    /**
     * Created on first use, so every caller shares one session for this server.
     */
    public Session getSession() {
        if (session == null) {
            session = new TestModeTimedInfo(this);
        }
        return session;
    }
}
