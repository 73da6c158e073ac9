/*
 * Device entry for an external microphone, named from a string resource with vendor id 0 and
 * defaults elsewhere.
 */
package app.usb.audio;

import android.content.Context;

import com.galrera.motiv.video.R;

public class ExternalMicrophone extends DefaultAudioDevice {

    public ExternalMicrophone(Context context) {
        name = context.getResources().getString(R.string.txt_external_microphone_name);
        vendorId = 0;
    }
}
