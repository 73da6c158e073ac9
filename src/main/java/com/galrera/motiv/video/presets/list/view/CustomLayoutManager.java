/*
 * Supplies a LinearLayoutManager whose layout direction is fixed at construction and adds nothing
 * else.
 */
package com.galrera.motiv.video.presets.list.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class CustomLayoutManager extends LinearLayoutManager {
    public CustomLayoutManager(Context context) {
        // Vertical orientation, not reversed
        super(context, VERTICAL, false);
    }
}
