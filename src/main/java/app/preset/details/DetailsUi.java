/*
 * Marker interface for the details screen UI, declaring no members.
 */
package app.preset.details;

public interface DetailsUi {

}
