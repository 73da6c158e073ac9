/*
 * Reads the manifest named MV88plus.manifest.xml from the given directory through the shared
 * parser.
 */
package firmware.update;

import java.io.IOException;

public class Mv88PlusManifestReader extends ManifestReader {
    @Override
    public void readManifest(String srcDir) throws IOException {
        super.parseManifest(srcDir, "MV88plus.manifest.xml");
    }
}
