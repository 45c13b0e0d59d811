/*
 * Holds settings for a floating view and its close button, with false, zero and empty defaults.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class FloaterSettings {
    public boolean isFixed = false;
    public boolean showCloseButton = false;
    public String closeButtonUrl = "";
    public int closeButtonHeight = 0;
    public int closeButtonWidth = 0;

    public FloaterSettings() {}

    /**
     * Keys are read in order with throwing getters, so the first missing key keeps its default, as
     * do all after it: without closeButtonUrl, only isFixed and showCloseButton are set.
     */
    public FloaterSettings(JSONObject floaterSettings) {
        try {
            isFixed  = floaterSettings.getBoolean("isFixed");
            showCloseButton = floaterSettings.getBoolean("showCloseButton");
            closeButtonUrl = floaterSettings.getString("closeButtonUrl");
            closeButtonHeight = floaterSettings.getInt("closeButtonHeight");
            closeButtonWidth = floaterSettings.getInt("closeButtonWidth");
        } catch (JSONException ignored){

        }

    }
}
