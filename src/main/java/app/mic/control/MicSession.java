/*
 * Empty marker type; the presenter stores one but calls nothing on it.
 */
package app.mic.control;

public interface MicSession {
}
