/*
 * Wraps a CommandProtocol so that running it on a thread or executor calls its initializeSession.
 */
package app.audio.dsp;

public class ControllerTask implements Runnable {

    public final CommandProtocol protocol;

    public ControllerTask(CommandProtocol protocol) {
        this.protocol = protocol;
    }

    @Override
    public void run() {
        this.protocol.initializeSession();
    }
}
