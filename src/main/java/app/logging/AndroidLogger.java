/*
 * Logger that writes each level to Android's Logcat through the matching Log call, with the given
 * tag.
 */
package app.logging;

import android.util.Log;

public class AndroidLogger implements Logger {
    @Override
    public void warn(String tag, String message) {
        Log.w(tag, message);
    }

    @Override
    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void error(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
