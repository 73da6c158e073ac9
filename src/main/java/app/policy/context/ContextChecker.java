package app.policy.context;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class ContextChecker {

    /**
     * Rejects a null context. checkNotNullParameter throws for null, so throw null never
     * runs.
     */
    public ContextChecker(Context context) {
        super();
        if (context == null) {
            Intrinsics.checkNotNullParameter(context, "context");
            throw null;
        }
    }
}
