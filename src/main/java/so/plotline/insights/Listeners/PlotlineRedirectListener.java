package so.plotline.insights.Listeners;

import java.util.HashMap;

/**
 * Receives the key-value pairs of a CALLBACK action.
 */
public interface PlotlineRedirectListener {
    void onPlotlineRedirect(HashMap<String, String> keyValuePairs);
}
