/*
 * Marker type whose nested HandleListener has no methods; the presenter implements it.
 */
package app.mic.control;

public interface MicHandle {
    interface HandleListener {
    }
}
