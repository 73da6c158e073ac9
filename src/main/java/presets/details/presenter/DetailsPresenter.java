/*
 * Marker interface for the details presenter, declaring no members.
 */
package presets.details.presenter;

public interface DetailsPresenter {

}
