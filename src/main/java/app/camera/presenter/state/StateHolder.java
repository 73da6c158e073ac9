/*
 * Holds one assignable SessionState. getState throws the Kotlin uninitialized-property exception
 * when state was never set, so callers never receive null from it.
 */
package app.camera.presenter.state;

import kotlin.jvm.internal.Intrinsics;

public final class StateHolder {

    public SessionState state;

    /**
     * Returns the current state.
     */
    public final SessionState getState() {
        SessionState sessionState = this.state;
        if (sessionState != null) {
            return sessionState;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("state");
            throw null;
        }
    }
}
