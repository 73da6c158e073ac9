/*
 * Reads the manifest named MV7.manifest.xml from the given directory through the shared parser.
 */
package firmware.update;

import java.io.IOException;

public class Mv7ManifestReader extends ManifestReader {
    @Override
    public void readManifest(String srcDir) throws IOException {
        super.parseManifest(srcDir, "MV7.manifest.xml");
    }
}
