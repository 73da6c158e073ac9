/*
 * Returns free space in whole megabytes, integer-divided, on external storage when mounted,
 * otherwise on the data directory; 1,572,864,000 bytes gives 1500.
 */
package firmware.update;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class StorageHelper {

  public static long getFreeSpaceMb() {
    File root;
    String STORAGE_PATH;
    root = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
        ? Environment.getExternalStorageDirectory(): Environment.getDataDirectory();
    STORAGE_PATH = root.getPath();
    Log.d("StorageHelper", "getStoragePath(): storagePath = " + STORAGE_PATH);
    File dataPath = new File(STORAGE_PATH);
    return dataPath.getFreeSpace() / (1024 * 1024);
  }
}
