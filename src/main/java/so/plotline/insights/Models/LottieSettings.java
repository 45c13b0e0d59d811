/*
 * Holds animation playback options from JSON: repeat and speed are read only when their keys
 * exist, and shouldUseFontDelegate defaults to true.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class LottieSettings {
    public Boolean repeat = true;
    public float speed = 1.0f;
    public Boolean shouldUseFontDelegate = true;

    public LottieSettings() { }

    public LottieSettings(JSONObject jsonObject) {
        try {
            // A present but non-boolean repeat throws here, so speed and the font delegate flag
            // are never read and keep their defaults.
            if (jsonObject.has("repeat")) {
                repeat = jsonObject.getBoolean("repeat");
            }

            if (jsonObject.has("speed")) {
                speed = (float) jsonObject.getDouble("speed");
            }

            shouldUseFontDelegate = jsonObject.optBoolean("shouldUseFontDelegate", true);
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }
    }
}
