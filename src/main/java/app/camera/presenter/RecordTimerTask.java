/*
 * On each tick, stores the milliseconds since the presenter's recordStart in elapsedTime and shows
 * them on the view.
 */
package app.camera.presenter;

import java.util.TimerTask;

public class RecordTimerTask extends TimerTask {
    public final MainScreenPresenter presenter;

    public RecordTimerTask(MainScreenPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        presenter.elapsedTime = System.currentTimeMillis() - presenter.recordStart;
        presenter.view.setRecTime(presenter.elapsedTime);
    }
}
