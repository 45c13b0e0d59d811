/*
 * Reports how much of a slide's video was watched, as a percentage string.
 */
package so.plotline.insights.FlowViews.Stories;

public interface VideoDepthCallback {
    void onViewWatched(String percentViewed);
}
