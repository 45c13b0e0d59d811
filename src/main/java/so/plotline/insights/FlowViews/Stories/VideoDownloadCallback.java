/*
 * Receives a loaded video's path or URL and its size, or the failure.
 */
package so.plotline.insights.FlowViews.Stories;

public interface VideoDownloadCallback {
    void onDownloadComplete(String filepath, int heightVideo, int widthVideo);

    void onDownloadFailed(Exception exception);
}
