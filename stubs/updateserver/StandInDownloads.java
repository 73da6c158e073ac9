/*
 * Polls Robolectric's DownloadManager shadow every 20 ms from a daemon thread between start and
 * stop, downloads each new request once, then broadcasts its completion on the main looper.
 */
package updateserver;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for Android's download service, which does not run under Robolectric: it watches the
 * DownloadManager requests, fetches each one's URI with its request headers, writes the file at
 * the requested destination, marks the request successful (or failed on an HTTP error) and sends
 * the ACTION_DOWNLOAD_COMPLETE broadcast, as the system would.
 */
public class StandInDownloads {
    public final Context context;
    public final Set<Long> handled = new HashSet<>();
    private volatile boolean running;
    private Thread thread;

    public StandInDownloads(Context context) {
        this.context = context;
    }

    public void start() {
        running = true;
        thread = new Thread(() -> {
            while (running) {
                completePending();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "stand-in-downloads");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void completePending() {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = Shadow.extract(manager);
        // Only ids 0 to 255 are checked, so a request with a higher id never completes here, while
        // Android's download service has no such bound.
        for (long id = 0; id < 256; id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            if (request != null && handled.add(id)) {
                complete(id, Shadow.extract(request));
            }
        }
    }

    private void complete(long id, ShadowDownloadManager.ShadowRequest request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            for (Pair<String, String> header : request.getRequestHeaders()) {
                connection.setRequestProperty(header.first, header.second);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                request.setStatus(DownloadManager.STATUS_FAILED);
            } else {
                File destination = new File(request.getDestination().getPath());
                long size = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        size += n;
                    }
                }
                request.setTotalSize(size);
                request.setBytesSoFar(size);
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            }
            connection.disconnect();
        } catch (IOException e) {
            request.setStatus(DownloadManager.STATUS_FAILED);
        }
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
    }
}
