/*
 * Marker interfaces for the details handler and its listener, both empty.
 */
package presets.details.handler;

public interface DetailsHandler {

    interface DetailsListener {

    }

}
