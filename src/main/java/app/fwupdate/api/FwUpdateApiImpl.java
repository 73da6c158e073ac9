package app.fwupdate.api;

import android.content.Context;

import b.b.k.h;

import d.h.b.d_2;

/**
 * FwUpdateApiImpl implements FwUpdateApi.
 */
public final class FwUpdateApiImpl implements FwUpdateApi {
    public h dialog;

    /**
     * A null context never yields an instance: this constructor always ends by throwing.
     */
    public FwUpdateApiImpl(Context context, FwUpdateApi.Listener listener) {
        if (context == null) {
            d_2.a("context");
            throw null;
        }
    }
}
