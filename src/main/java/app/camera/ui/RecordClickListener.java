/*
 * Click handler that calls enableWideAngle on the MainView's presenter, cast to
 * MainScreenPresenter; any other presenter type throws ClassCastException.
 */
package app.camera.ui;

import android.view.View;

import app.camera.presenter.MainScreenPresenter;

import com.galrera.motiv.video.mainscreen.view.MainView;

public class RecordClickListener implements View.OnClickListener {
    public final MainView view;

    public RecordClickListener(MainView view) {
        this.view = view;
    }

    @Override
    public void onClick(View view) {
        ((MainScreenPresenter) this.view.presenter).enableWideAngle();
    }
}
