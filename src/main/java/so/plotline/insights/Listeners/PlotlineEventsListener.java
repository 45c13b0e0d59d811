package so.plotline.insights.Listeners;

import org.json.JSONObject;

/**
 * Receives the SDK's own events with their properties, on the main thread.
 */
public interface PlotlineEventsListener {
    void onEvent(String eventName, JSONObject properties);
}
