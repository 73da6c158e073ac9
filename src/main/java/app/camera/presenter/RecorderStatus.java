/*
 * Empty interface whose nested Observer declares no methods either.
 */
package app.camera.presenter;

public interface RecorderStatus {

    public interface Observer {
    }
}
