/*
 * Holds the base URL for web views, read from the optional baseUrl key; it stays null when the key
 * is absent or the no-arg constructor is used.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

/**
 * Settings for WebViews
 */
public class WebViewSettings {

    public String baseUrl = null;


    public WebViewSettings() {

    }

    public WebViewSettings(JSONObject settings) {
        try {
            this.baseUrl = settings.optString("baseUrl", null);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

}
