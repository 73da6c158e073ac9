/*
 * Marker interface for the preset list presenter, with no members.
 */
package presets.list.presenter;

public interface PresetListPresenter {

}
