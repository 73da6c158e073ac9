/*
 * Empty type; the presenter casts its instance to PresetStore before use.
 */
package app.mic.control;

public interface PresetHolder {
}
