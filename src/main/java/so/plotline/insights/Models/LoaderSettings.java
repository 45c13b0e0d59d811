/*
 * Holds loader display settings read from JSON; each optional key falls back to the field's own
 * initial value, so a missing key and the no-argument constructor give the same result.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class LoaderSettings {

    public String bgColor = "";
    public String loaderUrl = "";
    public int maxDuration = 5000;
    public boolean shouldShowLoader = false;
    public float loaderWidth = 150;

    public LoaderSettings() {

    }

    /**
     * A null loaderObject throws NullPointerException, which the broad catch logs, leaving every
     * default in place.
     */
    public LoaderSettings(JSONObject loaderObject) {
        try {
            bgColor = loaderObject.optString("loaderBackgroundColor", "");
            loaderUrl = loaderObject.optString("loaderUrl", "");
            maxDuration = loaderObject.optInt("loaderMaxDuration", 5000);
            shouldShowLoader = loaderObject.optBoolean("shouldShowLoader", false);
            loaderWidth = (float) loaderObject.optDouble("loaderWidth", 150);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

}
