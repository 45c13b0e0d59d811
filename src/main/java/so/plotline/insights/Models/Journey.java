package so.plotline.insights.Models;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.Utils;

/**
 * A campaign of type JOURNEY keyed by "journeyId"; a missing key leaves the fields set so far, and
 * JourneyStore drops entries with no id.
 */
public class Journey extends Campaign {
    public Journey(JSONObject flowData) {
        super(flowData);

        try {
            campaignType = "JOURNEY";
            List<String> journeyTriggerEvents = Utils.getListFromJSONArray(flowData.getJSONArray("triggerEvents"));
            triggerEvents = journeyTriggerEvents;
            id = flowData.getString("journeyId");
            userFilter = Condition.convertConditionJSONArray(flowData.getJSONArray("userFilters"));
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }
    }
}
