package app.ui.network;

/**
 * The about screen's presenter contract. Callback is told where the user goes from the about rows.
 */
public interface PresenterView {

    interface Callback {
        void onContinue();

        void onClose();

        void onUnsolicitedPolicy();

        void onLegal();

        void onPrivacyPolicy();

        void onUserGuide();

        void onPlusUserGuides();

        void onNothing();
    }
}
