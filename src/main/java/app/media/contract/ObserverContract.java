package app.media.contract;

/**
 * This specifies the contract between the view and the presenter for a observer.
 */
public interface ObserverContract {

    /**
     * Receives the events of the file observer.
     */
    interface ObserverListener {
    }
}
