/*
 * Pairs an event name with a JSON object of properties, built from arguments or parsed from JSON.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class EventObject {
    public String eventName;
    public JSONObject properties = new JSONObject();

    public EventObject(String eventNameIn, JSONObject propertiesIn) {
        eventName = eventNameIn;
        properties = propertiesIn;
    }

    /**
     * A missing eventName makes getString throw before properties is read, leaving eventName null
     * and properties empty.
     */
    public EventObject(JSONObject eventJson) {
        try {
            eventName = eventJson.getString("eventName");
            if (eventJson.has("properties")) {
                properties = eventJson.getJSONObject("properties");
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }
}
