/*
 * Runs the firmware feed check cycle. start uses the stored time of the last success to decide
 * whether to fetch now or wait, fetch runs runCheck on a new thread, and runCheck reads the feed,
 * saves it and reschedules. Each reschedule replaces the single Timer, whose task calls fetch
 * again, so checks keep repeating. The entry list, the timer and the listener are shared between
 * the caller's thread, the fetch threads and the timer thread.
 */
package firmware.server;

import android.content.Context;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * The update server session: fetches the feed at updateUrl with Basic auth, keeps its entries, and
 * checks again after the normal period, or after the retry period when a check failed.
 *
 * Feed schema (one entry per model, the path relative to the feed's folder):
 * <pre>
 * &lt;Updates&gt;
 *   &lt;Firmware model="MV7" version="1.3.0" url="MV7.1.3.0.pack"/&gt;
 * &lt;/Updates&gt;
 * </pre>
 */
public class TestModeTimedInfo implements Session {
    private static final String TAG = "FwServerCheckerImpl";

    public final Firmware firmware;
    public Context context;
    public String updateUrl;
    /**
     * 24 hours in milliseconds, the wait after a successful check.
     */
    public long normalPeriodMillis = 24 * 60 * 60 * 1000L;
    /**
     * One hour, the wait after a failed check.
     */
    public long retryPeriodMillis = 60 * 60 * 1000L;
    public InfoListener infoListener;
    /**
     * Replaced as a whole on each successful check and never edited in place; it stays empty until
     * the first success.
     */
    public List<FwInfo> fwUpdateInfoDataList = new ArrayList<>();
    /**
     * The only pending check, which schedule cancels before creating a new one.
     */
    public Timer timer;
    public String storageKey = "fw_update_info";

    public TestModeTimedInfo(Firmware firmware) {
        this.firmware = firmware;
        this.context = firmware.context;
        this.updateUrl = firmware.url;
    }

    @Override
    public Firmware getConnection() {
        return firmware;
    }

    /**
     * Linear search that matches the model case-insensitively, so "mv7" finds "MV7"; returns null
     * when no entry matches.
     */
    public FwInfo getFwInfo(String model) {
        for (FwInfo info : fwUpdateInfoDataList) {
            if (info.model.equalsIgnoreCase(model)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Checks now, or schedules the next check when the normal period has not passed since the last
     * successful one.
     */
    public void start() {
        // Reads 0 when no check has ever succeeded, and that sends start straight to fetch.
        long lastUpdateTime = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("last_time_package_info_updated", 0L);
        long timePassed = System.currentTimeMillis() - lastUpdateTime;
        FwLog.log(TAG, "start(): lastUpdatePackageUpdateTime = " + lastUpdateTime + " timePassed = " + timePassed);
        // Example: a last success 20 hours ago gives a 4-hour wait, while one 30 hours ago fetches
        // now. A clock moved back by an hour makes timePassed -1 h and the wait 25 hours.
        if (lastUpdateTime > 0L && timePassed < normalPeriodMillis) {
            schedule(normalPeriodMillis - timePassed);
        } else {
            fetch();
        }
    }

    /**
     * Fetches the feed on a background thread; the listener hears the result on that thread.
     */
    public void fetch() {
        // Network access runs off the caller's thread. Each call starts its own thread, so
        // overlapping calls run separate checks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runCheck();
            }
        }).start();
    }

    public final void runCheck() {
        // The field is copied to a local before each callback, so the listener that was
        // null-checked is the one that gets called.
        InfoListener listener = infoListener;
        if (listener != null) {
            listener.onStart();
        }
        try {
            // The list is replaced only after the whole feed has parsed, so a failed check keeps
            // the previous entries.
            fwUpdateInfoDataList = readFeed();
            FwUpdateInfoStorage.save(context, storageKey, fwUpdateInfoDataList);
            // The success time is stored only here, so start measures the wait from the last
            // successful check, not the last attempt.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putLong("last_time_package_info_updated", System.currentTimeMillis()).apply();
            // The next check is already pending before onDone runs.
            schedule(normalPeriodMillis);
        } catch (IOException | XmlPullParserException e) {
            FwLog.log(TAG, "runCheck(): " + e);
            // A failure leaves the stored time unchanged and waits only the retry period.
            schedule(retryPeriodMillis);
            listener = infoListener;
            if (listener != null) {
                listener.onError(String.valueOf(e.getMessage()));
            }
            return;
        }
        listener = infoListener;
        if (listener != null) {
            listener.onDone();
        }
    }

    /**
     * Synchronized because start and every fetch thread call it; cancelling the old Timer first
     * leaves at most one pending check. The daemon Timer does not keep the JVM alive, and negative
     * delays are clamped to 0 because Timer.schedule rejects them.
     */
    public final synchronized void schedule(long delayMillis) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer(true);
        timer.schedule(new CheckServerTask(this), Math.max(0L, delayMillis));
    }

    public final List<FwInfo> readFeed() throws IOException, XmlPullParserException {
        // Sends Basic auth, which is the user and password joined by a colon and Base64-encoded
        // without line breaks.
        HttpURLConnection connection = (HttpURLConnection) new URL(updateUrl).openConnection();
        String login = firmware.user + ":" + firmware.password;
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.encodeToString(login.getBytes(), Base64.NO_WRAP));
        // Connecting and reading each give up after 10 seconds with an IOException, which runCheck
        // turns into a retry.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int code = connection.getResponseCode();
            // Any final status other than 200 fails the check as an IOException.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(new InputStreamReader(in, "UTF-8"));
                List<FwInfo> list = new ArrayList<>();
                // Walks every event to the end of the document and takes each Firmware start tag
                // wherever it appears; other elements are skipped, and a missing attribute gives
                // null in the entry.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && "Firmware".equals(parser.getName())) {
                        list.add(new FwInfo(parser.getAttributeValue(null, "model"),
                                parser.getAttributeValue(null, "version"),
                                parser.getAttributeValue(null, "url")));
                    }
                }
                return list;
            }
        } finally {
            // Runs whether parsing succeeded or threw, so the connection is always released.
            connection.disconnect();
        }
    }
}
