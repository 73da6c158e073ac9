/*
 * Empty marker type with no members; the presenter only stores an instance.
 */
package app.mic.control;

public interface Telemetry {
}
