/*
 * Static helper that writes firmware-server messages to Android's debug log.
 */
package firmware.server;

import android.util.Log;

public final class FwLog {
    private FwLog() {
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
