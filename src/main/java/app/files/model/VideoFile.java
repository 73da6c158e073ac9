/*
 * Plain holder for a video's display name and its file path.
 */
package app.files.model;

public final class VideoFile {
    public String name;
    public String path;

    public final String getName() {
        return this.name;
    }
}
