/*
 * Pushes one progress value to the dialog, if one is open, and to the update listener, if one is
 * set; each is checked separately.
 */
package firmware.update;

public class ProgressUpdateTask implements Runnable {
  public final FwUpdater updater;
  public final int progress;

  public ProgressUpdateTask(FwUpdater updater, int progress) {
    this.updater = updater;
    this.progress = progress;
  }

  @Override
  public void run() {
    if (updater.ui != null) {
      updater.ui.setProgress(progress);
    }

    if (updater.callback != null) {
      updater.callback.onProgress(progress);
    }
  }
}
