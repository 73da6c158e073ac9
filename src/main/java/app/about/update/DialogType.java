/*
 * Tags that tell a shared button or dialog callback which dialog it came from.
 */
package app.about.update;

public enum DialogType {

	SAVE,
	MOVE,
	RENAME,
	CONVERSION,
	LONG_CONVERSION,
	UPDATE,
	ERROR,
	BACK,
	CONVERSION_FAIL,
	NO_OP,
	OVERWRITE,
	DETAILS,
	APPLY,
	DELETE,
	FW_SERVER_ERROR
}
