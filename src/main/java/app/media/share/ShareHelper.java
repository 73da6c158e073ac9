/*
 * Gives the player file actions on local video paths: deleting a file, sending videos through a
 * system share chooser (also offered to NFC push when the device has NFC), and reading a video's
 * frame size. Each method works only from the stored Activity, independent of the others.
 */
package app.media.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import app.media.contract.ShareContract;

import com.galrera.motiv.video.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShareHelper implements ShareContract {

    public Activity activity;

    public ShareHelper(Activity act) {
        activity = act;
    }

    /**
     * Returns true only when the path is non-empty, the file exists and the delete succeeds. A
     * null or empty path, or a missing file, gives false.
     */
    public boolean deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                return file.delete();
            }
        }
        return false;
    }

    public void shareFiles(List<String> files) {
        // A null or empty list returns at once, so no chooser opens without content.
        if (files == null || files.size() == 0) {
            return;
        }
        Context context = activity.getBaseContext();
        String chooserText = context.getResources().getString(R.string.txt_share_button);
        Intent intent = new Intent();
        intent.setType("video/*");
        ArrayList<Uri> uris = new ArrayList<>();
        for (String file : files) {
            File f = new File(file);
            // The authority is the package name plus ".fileprovider" and must match a declared
            // provider. FileProvider throws for a file outside its configured paths.
            Uri u = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", f);
            uris.add(u);
        }

        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        if (activity.getBaseContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity.getBaseContext());
            if (nfcAdapter != null) {
                // copy the uris into an array for Android Beam
                int i = 0;
                Uri[] data = new Uri[uris.size()];
                while (i < uris.size()) {
                    data[i] = uris.get(i);
                    i++;
                }

                nfcAdapter.setBeamPushUris(data, activity);
            }
        }
        // The chooser starts only when some activity can handle the send intent. Otherwise the
        // call ends without feedback.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            activity.startActivity(Intent.createChooser(intent, chooserText));
        }
    }


    /**
     * @param path is full path of video on local device
     * @return return an array with [0]= width and [1]=height of frame
     */
    public int[] getFrameSize(String path) {
        // The size comes from a decoded frame, and the retriever is released in finally whether
        // decoding succeeds or throws.
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(path);
            Bitmap bmp = metaRetriever.getFrameAtTime();
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            return new int[]{width, height};
        } finally {
            try {
                metaRetriever.release();
            } catch (IOException e) {
                // Nothing is left to free when the release fails.
            }
        }
    }
}
