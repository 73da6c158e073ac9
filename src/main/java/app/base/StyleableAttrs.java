package app.base;

import com.galrera.motiv.video.R;

/**
 * The attribute sets the custom views read from their layout tags, as aapt generates them from
 * values/attrs_micsetup.xml. Each view reads its entries by index, in the order they are declared.
 */
public final class StyleableAttrs {
    private StyleableAttrs() {
    }

    public static final int[] StereoWidthView = R.styleable.StereoWidthView;

    public static final int[] MonitorMixPreviewButton = R.styleable.MonitorMixPreviewButton;
}
