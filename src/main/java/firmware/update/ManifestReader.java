/*
 * Reads a model's XML manifest and records three versions: the text of FullVersion and the version
 * attributes of File elements typed D and A. Subclasses pick the file name in readManifest and
 * pass it to parseManifest. Parse and read errors are rethrown as IOException carrying only the
 * message.
 */
package firmware.update;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import firmware.server.VersionParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

abstract public class ManifestReader {
  public long fileDVersion;
  public long fileAVersion;
  public long fullVersion;

  abstract public void readManifest(String srcDir) throws IOException;

  public void parseManifest(String srcDir, String manifestFileName) throws IOException {
    // Reset first so a manifest missing an element leaves that field at 0 rather than a value from
    // an earlier read.
    fullVersion = 0;
    fileDVersion = 0L;
    fileAVersion = 0L;

    String filePath = srcDir + File.separator + manifestFileName;
    try (FileReader fileReader = new FileReader(filePath)) {
        XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
        xmlPullParser.setInput(fileReader);

        int eventType = xmlPullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
          String tag = xmlPullParser.getName();
          // Only start tags are examined; every other event just advances.
          if (eventType != XmlPullParser.START_TAG) {
            eventType = xmlPullParser.next();
            continue;
          }

          // nextText leaves the parser on the closing tag, so the next() at the loop's end moves
          // past it.
          if ("FullVersion".equals(tag)) {
            fullVersion = VersionParser.parseVersion(xmlPullParser.nextText());
          } else if ("File".equals(tag)) {
            String fileType = xmlPullParser.getAttributeValue(null, "type");
            if ("D".equals(fileType)) {
              fileDVersion = VersionParser.parseVersion(
                  xmlPullParser.getAttributeValue(null, "version"));
            } else if ("A".equals(fileType)) {
              fileAVersion = VersionParser.parseVersion(
                  xmlPullParser.getAttributeValue(null, "version"));
            }
          }
          eventType = xmlPullParser.next();
        }
      } catch (XmlPullParserException | IOException exp) {
        exp.printStackTrace();
        throw new IOException(exp.getMessage());
      }
  }
}
