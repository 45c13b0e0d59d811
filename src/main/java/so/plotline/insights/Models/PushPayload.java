/*
 * Parses a push notification's JSON data into string fields plus a decoded customData object. The
 * isPlotline key is read first and must exist: if it is absent, get throws, the catch logs it and
 * every field keeps its initial value. Other keys go through optString, so a missing one yields an
 * empty string. After isPlotline, the only step that can stop parsing is decoding customData, and
 * by then every other field is already set.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class PushPayload {

    public boolean isPlotline = false;
    public String notificationId = "";
    public String campaignId = "";

    public String title = "";
    public String message = "";
    public String subtitle = "";
    public String summary = "";

    public String channelId = "";
    public String channelName = "";
    public String channelDescription = "";

    public String image = "";
    public String iconImage = "";

    public String smallIconBackgroundColour = "";
    public String deepLink = "";

    public String androidNotificationPriority = "";
    public String iOSNotificationPriority = "";
    public Double iOSRelevanceScore = 1.0;

    public JSONObject customData = new JSONObject();

    /**
     * The two values of plotlineNotificationType named here; a payload without that key gets
     * PLOTLINE_PUSH_NOTIFICATION.
     */
    public static final String PLOTLINE_PUSH_NOTIFICATION = "notification";
    public static final String PLOTLINE_PUSH_CAMPAIGN = "campaign";
    public String plotlineNotificationType = PLOTLINE_PUSH_NOTIFICATION;

    public PushPayload(JSONObject pushPayload) {
        try {
            // Accepts a JSON boolean or a string; Boolean.parseBoolean turns true in any letter
            // case into true and all other text into false, while any other value type leaves
            // isPlotline false.
            if (pushPayload.get("isPlotline") instanceof Boolean) {
                isPlotline = pushPayload.optBoolean("isPlotline");
            } else if (pushPayload.get("isPlotline") instanceof String) {
                isPlotline = Boolean.parseBoolean(pushPayload.optString("isPlotline"));
            }

            notificationId =  pushPayload.optString("notificationId");
            campaignId =  pushPayload.optString("campaignId");

            title =  pushPayload.optString("title");
            message =  pushPayload.optString("message");
            subtitle =  pushPayload.optString("subtitle");
            summary =  pushPayload.optString("summary");

            channelId =  pushPayload.optString("channelId");
            channelName =  pushPayload.optString("channelName");
            channelDescription =  pushPayload.optString("channelDescription");

            image =  pushPayload.optString("image");
            iconImage =  pushPayload.optString("iconImage");

            smallIconBackgroundColour =  pushPayload.optString("smallIconBackgroundColour");
            deepLink =  pushPayload.optString("deepLink");

            androidNotificationPriority =  pushPayload.optString("androidNotificationPriority");
            iOSNotificationPriority =  pushPayload.optString("iOSNotificationPriority");
            // optDouble without a fallback returns NaN for a missing or non-numeric key, replacing
            // the initial 1.0.
            iOSRelevanceScore =  pushPayload.optDouble("iOSRelevanceScore");

            plotlineNotificationType =  pushPayload.optString("plotlineNotificationType", PLOTLINE_PUSH_NOTIFICATION);

            // customData arrives as a JSON-encoded string, not a nested object. A missing key
            // gives "", which fails to parse and leaves customData empty.
            String customDataJSONString = pushPayload.optString("customData");
            customData = new JSONObject(customDataJSONString);
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }
    }

}
