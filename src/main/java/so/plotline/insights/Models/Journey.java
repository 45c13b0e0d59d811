/*
 * Builds a campaign of type JOURNEY from JSON: the Campaign constructor runs first, then trigger
 * events, journeyId and userFilters are read in order, and a failing key leaves itself and later
 * fields unchanged.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.Utils;

public class Journey extends Campaign {
    public Journey(JSONObject journeyData) {
        super(journeyData);

        try {
            campaignType = "JOURNEY";
            triggerEvents = Utils.getListFromJSONArray(journeyData.getJSONArray("triggerEvents"));
            id = journeyData.getString("journeyId");
            userFilter = Condition.convertConditionJSONArray(journeyData.getJSONArray("userFilters"));
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }
    }
}
