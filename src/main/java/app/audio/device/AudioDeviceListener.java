/*
 * Declares an empty public interface; implementers need provide no methods.
 */
package app.audio.device;

public interface AudioDeviceListener {
}
