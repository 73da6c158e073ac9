package firmware.update;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FirmwareUnpacker {
  public Context context;

  public FirmwareUnpacker(Context context) {
    this.context = context;
  }

  /**
   * Copies the package into a temp file inside targetDir, then unzips it into targetDir. If the
   * source cannot be opened, a log line is written and the FileNotFoundException is thrown.
   */
  public void extractPackage(String packageName, String targetDir) throws IOException {
    // createTempFile creates an empty file named with the prefix "pack" in targetDir; it is
    // deleted once unzipped.
    File tempPackage = File.createTempFile("pack", "", new File(targetDir));
    byte[] buffer = new byte[1024];
    String FW_FILE_DIR = "Server_FW_packages";
    try {
      // Downloaded packages are read from the file system, bundled ones from the assets
      InputStream inputStream;
      // This is a substring test on the whole path, so the folder name may appear anywhere in it.
      if(packageName.contains(FW_FILE_DIR)){
        File f = new File(packageName);
        inputStream = new FileInputStream(f);
      }else{
       inputStream = context.getAssets().open(packageName);
      }
      try (inputStream; FileOutputStream outputStream = new FileOutputStream(tempPackage)) {
        int n;
        while ((n = inputStream.read(buffer)) > 0) {
          outputStream.write(buffer, 0, n);
        }
      }
    } catch (FileNotFoundException exp) {
      Log.i("MotivFwUpdater", "copyFromSrc(): File not found. e = " + exp.toString());
      throw exp;
    }

    int BUFFER = 8192;
    File targetFile = new File(targetDir);
    try (ZipInputStream zis = new ZipInputStream(
        new BufferedInputStream(
            new FileInputStream(tempPackage)))) {
      byte[] buffers = new byte[BUFFER];
      for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
        File file = new File(targetFile, ze.getName());
        String canonicalPath = file.getCanonicalPath();
        // Reject entries that would be written outside the target directory
        String targetPath = targetFile.getCanonicalPath();
        // Equality lets an entry name the target itself. Adding the separator stops a sibling such
        // as "target2" from passing as a prefix of "target".
        if (!canonicalPath.equals(targetPath)
            && !canonicalPath.startsWith(targetPath + File.separator)) {
          throw new SecurityException("Zip path traversal detected!");
        }
        // A directory entry creates itself. A file entry creates its parent, because a zip can
        // list files before their directories.
        File parentFile = ze.isDirectory() ? file : file.getParentFile();
        if (!parentFile.isDirectory() && !parentFile.mkdirs()) {
          throw new FileNotFoundException("Failed to ensure directory: " +
              parentFile.getAbsolutePath());
        }
        if (ze.isDirectory()) {
          continue;
        }
        // Existing files with the same name are overwritten.
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
          // zis.read returns only the current entry's bytes and -1 at that entry's end.
          for (int nr; (nr = zis.read(buffers)) != -1; ) {
            outputStream.write(buffers, 0, nr);
          }
        }
      }
    } finally {
      tempPackage.delete();
    }
  }
}
