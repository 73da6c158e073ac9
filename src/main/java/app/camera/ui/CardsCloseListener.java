/*
 * Click handler that finishes the given TutorialCards whenever its view is clicked; the clicked
 * view argument is ignored.
 */
package app.camera.ui;

import android.view.View;

import com.galrera.motiv.video.mainscreen.view.TutorialCards;

public class CardsCloseListener implements View.OnClickListener {
    public final TutorialCards cards;

    public CardsCloseListener(TutorialCards tutorialCards) {
        this.cards = tutorialCards;
    }

    public void onClick(View view) {
        this.cards.finish();
    }
}
