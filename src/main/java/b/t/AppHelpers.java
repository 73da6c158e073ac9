package b.t;

/**
 * The program's own static helpers that its classes call as AppHelpers.videoFpsRanges(...) and so on. Calls
 * that are plain library functions point at the library instead; only the program's own logic
 * stands here.
 */
public final class AppHelpers {
    private AppHelpers() {}

    /**
     * The camera's AE target fps ranges for video: one range per frame rate (upper bound), in
     * ascending order of that rate, the fixed range (lower == upper) where the camera lists one.
     * An unknown camera or a missing key gives an empty list.
     */
    public static java.util.List<android.util.Range<Integer>> videoFpsRanges(
            android.hardware.camera2.CameraCharacteristics characteristics) {
        java.util.TreeMap<Integer, android.util.Range<Integer>> byRate = new java.util.TreeMap<>();
        android.util.Range<Integer>[] ranges = characteristics == null ? null : characteristics.get(
                android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges != null) {
            for (android.util.Range<Integer> range : ranges) {
                android.util.Range<Integer> kept = byRate.get(range.getUpper());
                if (kept == null || !kept.getLower().equals(kept.getUpper())) {
                    byRate.put(range.getUpper(), range);
                }
            }
        }
        return new java.util.ArrayList<>(byRate.values());
    }

    /**
     * Whether an input device can be preferred for recording (API 28: MediaRecorder and
     * AudioRecord both take setPreferredDevice).
     */
    public static boolean canPreferInputDevice() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P;
    }

    // ---- firmware update ----

    /**
     * The about screen's message dialog: text holds title, message and positive label, plus an
     * optional negative label. The buttons report to listener with type, then dismiss the dialog.
     */
    public static androidx.appcompat.app.AlertDialog showMessageDialog(android.content.Context context, String[] text,
            app.about.update.ButtonActionListener listener, app.about.update.DialogType type) {
        android.view.View view = android.view.LayoutInflater.from(context).inflate(
                com.galrera.motiv.video.R.layout.dialog_alert, null);
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(context)
                .setView(view).setCancelable(false).create();
        ((android.widget.TextView) view.findViewById(com.galrera.motiv.video.R.id.textTitle)).setText(text[0]);
        ((android.widget.TextView) view.findViewById(com.galrera.motiv.video.R.id.textMessage)).setText(text[1]);
        android.widget.Button positive = view.findViewById(com.galrera.motiv.video.R.id.buttonPositive);
        positive.setText(text[2]);
        positive.setOnClickListener(new app.about.update.ConfirmClickListener(listener, type, dialog));
        if (text.length > 3) {
            android.widget.Button negative = view.findViewById(com.galrera.motiv.video.R.id.buttonNegative);
            negative.setVisibility(android.view.View.VISIBLE);
            negative.setText(text[3]);
            negative.setOnClickListener(new app.about.update.ActionClickListener(listener, type, dialog));
        }
        dialog.show();
        return dialog;
    }

    /**
     * The warning that the battery is too low for a firmware update.
     */
    public static androidx.appcompat.app.AlertDialog showLowBatteryDialog(android.content.Context context,
            app.about.update.ButtonActionListener listener) {
        String[] text = {context.getString(com.galrera.motiv.video.R.string.txt_firmware_update_low_battery_title),
                context.getString(com.galrera.motiv.video.R.string.txt_firmware_update_low_battery_message),
                context.getString(com.galrera.motiv.video.R.string.txt_ok_button)};
        return showMessageDialog(context, text, listener, app.about.update.DialogType.NO_OP);
    }

    /**
     * Whether the user put off the offered firmware update.
     */
    public static boolean isFwUpdatePostponed(android.content.Context context) {
        return androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("fw_update_postponed", false);
    }

    public static void setFwUpdatePostponed(android.content.Context context, boolean postponed) {
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("fw_update_postponed", postponed).apply();
    }

    /**
     * The update server's address and credentials.
     */
    public static firmware.server.Firmware newFirmwareServer(android.content.Context context, String url, String user,
            String password) {
        return new firmware.server.Firmware(context, url, user, password);
    }

    /**
     * The firmware updater for a microphone, or null for one that takes no updates.
     */
    public static firmware.update.FwUpdater fwUpdaterFor(android.content.Context context, int vendorId, int productId) {
        if (usb.devices.UsbProductIds.isMv88Plus(vendorId, productId)) {
            return new firmware.update.Mv88PlusUpdater(context);
        }
        if (vendorId == 0x14ed && productId == 0x1012) {
            return new firmware.update.Mv7Updater(context);
        }
        return null;
    }
}
