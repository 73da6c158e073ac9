/*
 * Pairs a required listener with lastState, which starts at -1; applyDevice compares deviceType
 * with lastState and acts only on a change. A null listener throws.
 */
package app.audio.level;

import kotlin.jvm.internal.Intrinsics;

public final class AudioListenerHolder {

    public Listener listener;
    public int lastState;

    public AudioListenerHolder(Listener listener2) {
        if (listener2 != null) {
            this.listener = listener2;
            this.lastState = -1;
            return;
        }
        Intrinsics.checkNotNullParameter(listener2, "listener");
        throw null;
    }

    public interface Listener {
    }
}
