/*
 * Builds a Campaign of type WIDGET that places content into the client element named by
 * clientElementId. After the common fields are read, widgetType decides what is parsed: DEFAULT
 * reads a single FlowStep from widgetStep, and STORIES reads a WidgetContent from content. A
 * JSONException at any step is logged and leaves the remaining fields at their defaults.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class Widget extends Campaign {
    public String clientElementId;
    public WidgetContent content = new WidgetContent();
    public String widgetType = WIDGET_TYPE_DEFAULT;
    /**
     * 86,400,000 ms, used when the JSON has no ttl.
     */
    public Long ttl = 86400000L; // 24 hours in milliseconds
    public FlowStep stepData;
    public Boolean inTargetGroup = true;
    public Double preloadHeight = 0.0;
    public String widgetLoaderUrl = "";
    public boolean shouldRefreshWidget;
    /**
     * Read from the JSON key refreshInterval, defaulting to 1000 ms when the key is absent.
     */
    public int refreshIntervalInMilliseconds;

    public static final String WIDGET_TYPE_STORIES = "STORIES";
    public static final String WIDGET_TYPE_DEFAULT  = "DEFAULT";

    public Widget(JSONObject widgetObject) {
        super(widgetObject);
        try {
            this.campaignType = "WIDGET";
            if(widgetObject.has("widgetId")) {
                this.id = widgetObject.getString("widgetId");
            }
            // Required: a missing clientElementId ends parsing here, so filters, type and content
            // keep their defaults.
            this.clientElementId = widgetObject.getString("clientElementId");
            if(widgetObject.has("userFilters")){
                this.userFilter = Condition.convertConditionJSONArray(widgetObject.getJSONArray("userFilters"));
            } else{
                this.userFilter = new ArrayList<>();
            }
            if(widgetObject.has("widgetType")){
                this.widgetType = widgetObject.getString("widgetType");
            }
            if(widgetObject.has("ttl")){
                this.ttl = widgetObject.getLong("ttl");
            }
            this.preloadHeight = widgetObject.optDouble("preloadHeight", 0.0);
            this.widgetLoaderUrl = widgetObject.optString("widgetLoaderUrl");
            this.shouldRefreshWidget = widgetObject.optBoolean("shouldRefreshWidget",false);
            this.refreshIntervalInMilliseconds = widgetObject.optInt("refreshInterval", 1000);
            this.inTargetGroup = widgetObject.optBoolean("inTargetGroup", true);
            // Any other type matches neither case, which leaves stepData null and content as an
            // empty WidgetContent.
            switch (widgetType) {
                case WIDGET_TYPE_DEFAULT -> this.stepData = new FlowStep(widgetObject.getJSONObject("widgetStep"));
                case WIDGET_TYPE_STORIES -> this.content = new WidgetContent(widgetObject.getJSONObject("content"));
            }
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }
    }
}
