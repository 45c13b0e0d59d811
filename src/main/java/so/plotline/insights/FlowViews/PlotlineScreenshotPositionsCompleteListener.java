package so.plotline.insights.FlowViews;

import org.json.JSONArray;

/**
 * Receives the positions of all elements found on the page.
 */
public interface PlotlineScreenshotPositionsCompleteListener {
    void onPositionsReady(JSONArray positions);
}
