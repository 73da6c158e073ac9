/*
 * Device entry for the no-microphone choice, named from the txt_empty string resource with vendor
 * id 0.
 */
package app.usb.audio;

import android.content.Context;

import com.galrera.motiv.video.R;

public class NoMicrophone extends DefaultAudioDevice {
    
    public NoMicrophone(Context context) {
        name = context.getResources().getString(R.string.txt_empty);
        vendorId = 0;
    }
}
