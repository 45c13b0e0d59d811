/*
 * Parses a vibration description from JSON into a timing pattern, amplitudes and a repeat flag;
 * without data the arrays hold three zeros and haptics stay disabled.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class HapticSettings {
    public long[] pattern = {0, 0, 0};
    public int[] amplitude = {0, 0, 0};
    public boolean repeat = false;
    public boolean isHapticEnabled = false;

    public HapticSettings() {
    }

    public HapticSettings(JSONObject data) {
        try {
            if (data.has("pattern")) {
                JSONArray patternArray = data.getJSONArray("pattern");
                // The array takes the JSON length, replacing the three-entry default.
                this.pattern = new long[patternArray.length()];
                for (int i = 0; i < patternArray.length(); i++) {
                    this.pattern[i] = patternArray.getLong(i);
                }
            }

            if (data.has("amplitude")) {
                JSONArray amplitudeArray = data.getJSONArray("amplitude");
                this.amplitude = new int[amplitudeArray.length()];
                for (int i = 0; i < amplitudeArray.length(); i++) {
                    // Amplitudes arrive as fractions and are scaled to 0–255 by truncation, e.g.
                    // 0.5 gives 127.
                    this.amplitude[i] = (int)(amplitudeArray.getDouble(i)* 255);
                }
            }

            if (data.has("repeat")) {
                this.repeat = data.getBoolean("repeat");
            }

            // If either amplitude or pattern are defined in object, then haptic effect exists
            this.isHapticEnabled = data.has("pattern") || data.has("amplitude");


        } catch (JSONException e) {
            // An error on any key skips setting the enabled flag, so it stays false even when
            // pattern or amplitude were present.
            DebugHelper.printStackTrace(e);
        }
    }
}
