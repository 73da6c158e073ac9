/*
 * A TimerTask that, when its Timer fires, starts another feed check by calling fetch on the
 * session it holds.
 */
package firmware.server;

import java.util.TimerTask;

/**
 * Scheduled check of the update feed.
 */
public class CheckServerTask extends TimerTask {
    public final TestModeTimedInfo checker;

    public CheckServerTask(TestModeTimedInfo checker) {
        this.checker = checker;
    }

    @Override
    public void run() {
        checker.fetch();
    }
}
