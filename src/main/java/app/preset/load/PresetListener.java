/*
 * Interfaces without methods, used only as types for preset loading.
 */
package app.preset.load;

public interface PresetListener {
    interface PresetLoadListener {
    }
}
