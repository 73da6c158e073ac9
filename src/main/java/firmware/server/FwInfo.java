package firmware.server;

/**
 * One feed entry: the newest package for a model, with its path relative to the feed's folder.
 */
public class FwInfo {
    public String model;
    public String version;
    public String url;

    public FwInfo(String model, String version, String url) {
        this.model = model;
        this.version = version;
        this.url = url;
    }
}
