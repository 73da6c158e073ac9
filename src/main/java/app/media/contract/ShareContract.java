package app.media.contract;

/**
 * This specifies the contract between the view and the presenter.
 */
public interface ShareContract {
}
