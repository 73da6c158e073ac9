/*
 * Click handler that calls finish on the stored TutorialCards; it acts the same as
 * CardsCloseListener.
 */
package app.camera.ui;

import android.view.View;

import com.galrera.motiv.video.mainscreen.view.TutorialCards;

public class CardsFinishListener implements View.OnClickListener {
    public final TutorialCards cards;

    public CardsFinishListener(TutorialCards tutorialCards) {
        this.cards = tutorialCards;
    }

    public void onClick(View view) {
        this.cards.finish();
    }
}
