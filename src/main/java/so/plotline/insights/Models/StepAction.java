/*
 * Holds one action parsed from JSON: four required strings, then two optional flags that stay null
 * when absent, so callers can tell an absent flag from false.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class StepAction {
    public String action = "";
    public String effect = "";
    public String target = "";
    public String platform = "";
    public Boolean requireDismiss = null;
    public Boolean isDismiss = null;

    /**
     * The strings are read in order, and the first missing one stops parsing, leaving it and the
     * later strings empty and both flags null.
     */
    public StepAction(JSONObject actionObject){
        try {
            this.action = actionObject.getString("action");
            this.effect = actionObject.getString("effect");
            this.target = actionObject.getString("target");
            this.platform = actionObject.getString("platform");
            if (actionObject.has("requireDismiss")) {
                this.requireDismiss = actionObject.getBoolean("requireDismiss");
            }
            if (actionObject.has("isDismiss")) {
                this.isDismiss = actionObject.getBoolean("isDismiss");
            }
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }
    }

    public StepAction(){

    }
}
