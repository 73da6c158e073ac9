/*
 * Implements the firmware update API with a constructor that only rejects a null context, through
 * the Kotlin null-check intrinsic; the listener argument is not kept.
 */
package app.fwupdate.api;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.internal.Intrinsics;

/**
 * FwUpdateApiImpl implements FwUpdateApi.
 */
public final class FwUpdateApiImpl implements FwUpdateApi {
    public AlertDialog dialog;

    public FwUpdateApiImpl(Context context, FwUpdateApi.Listener listener) {
        if (context == null) {
            Intrinsics.checkNotNullParameter(context, "context");
            throw null;
        }
    }
}
