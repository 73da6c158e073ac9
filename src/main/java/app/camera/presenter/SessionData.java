/*
 * Empty interface with no methods, used here only as a parameter type.
 */
package app.camera.presenter;

public interface SessionData {
}
