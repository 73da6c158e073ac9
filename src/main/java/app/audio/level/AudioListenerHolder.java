package app.audio.level;

import d.h.b.d_2;

public final class AudioListenerHolder {

    public Listener listener;
    public int lastState;

    /**
     * listener is required. lastState starts at -1, so applyDevice ignores an unset deviceType of
     * -1.
     */
    public AudioListenerHolder(Listener listener2) {
        if (listener2 != null) {
            this.listener = listener2;
            this.lastState = -1;
            return;
        }
        d_2.a("listener");
        throw null;
    }

    public interface Listener {
    }
}
