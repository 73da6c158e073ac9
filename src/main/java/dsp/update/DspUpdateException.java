/*
 * Checked exception that carries the message it was constructed with.
 */
package dsp.update;

@SuppressWarnings("serial")
public class DspUpdateException extends Exception {

    public DspUpdateException(String message, int code) {
        super(message);
    }
}
