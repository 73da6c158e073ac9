/*
 * Plain data holder for a media file's name, path, title, type, size, duration and resolution.
 */
package app.model;

public class MediaInfo {
    public String fileName;
    public String path;
    public String title;
    public String mimeType;
    public int size;
    public float duration;
    public String resolution;

    public String getFileName() {
        return this.fileName;
    }
}
