/*
 * Device entry for the built-in microphone that only sets its name from a string resource and
 * vendor id 0; all else keeps the defaults.
 */
package app.usb.audio;

import android.content.Context;

import com.galrera.motiv.video.R;

public class BuiltinMicrophone extends DefaultAudioDevice {

    public BuiltinMicrophone(Context context) {
        name = context.getResources().getString(R.string.txt_builtin_microphone_name);
        vendorId = 0;
    }
}
