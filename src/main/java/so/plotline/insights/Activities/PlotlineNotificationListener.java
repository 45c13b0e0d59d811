package so.plotline.insights.Activities;

import org.json.JSONObject;

/**
 * Receives the customData of a tapped Plotline notification; set through
 * PlotlinePush.setPlotlineNotificationClickListener.
 */
public interface PlotlineNotificationListener {
    /**
     * PlotlinePushActivity makes this hand-off before it opens the deep link or the app.
     */
    void onNotificationClickedPayloadReceived(JSONObject customData);
}
