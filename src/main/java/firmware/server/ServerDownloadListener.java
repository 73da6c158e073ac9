/*
 * Download callbacks for progress, the saved file's path, or an error.
 */
package firmware.server;

public interface ServerDownloadListener {
    void onProgress(int progress);

    void onComplete(String downloadedFilePath);

    void onError(String errMsg);
}
