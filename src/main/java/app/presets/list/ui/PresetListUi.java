/*
 * Marker interface for the preset list UI, with no members declared.
 */
package app.presets.list.ui;

public interface PresetListUi {

}
