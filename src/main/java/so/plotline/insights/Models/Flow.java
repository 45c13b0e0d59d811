/*
 * Parses a flow campaign from JSON on top of the Campaign fields. It adds the flow type, the
 * client element and fragment it targets, and optional journey, margin and selector data.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.Utils;

public class Flow extends Campaign {
    public String flowType;
    public String clientElementId;
    public String clientFragmentId = "";
    public String journeyId;
    public JSONArray marginFilter;
    public Boolean shouldSendOnlyTrue = false;
    public ClientElementSelector clientElementSelector;
    public Boolean repeatTrigger = false;

    public static final String FLOW_TYPE_PAGE = "PAGE";
    public static final String FLOW_TYPE_ELEMENT = "ELEMENT";
    public static final String FLOW_TYPE_DECISION = "DECISION";

    /**
     * Required reads come first and in a fixed order, so the first missing key stops parsing and
     * every field after it keeps its default; a missing userFilters, for example, leaves
     * marginFilter and clientElementSelector null. The error is logged twice, as a stack trace and
     * as a message.
     */
    public Flow(JSONObject flowJSON)  {
        super(flowJSON);
        try {
            campaignType = CAMPAIGN_FLOW;
            // Replaces the list Campaign parsed, and makes triggerEvents required here, unlike in
            // Campaign.
            triggerEvents = Utils.getListFromJSONArray(flowJSON.getJSONArray("triggerEvents"));
            id = flowJSON.getString("flowId");
            flowType = flowJSON.getString("flowType");
            clientElementId = flowJSON.getString("clientElementId");
            // A JSON null comes back from getString as the text "null", which is turned into an
            // empty id.
            if (clientElementId.equals("null")) {
                clientElementId = "";
            }
            if (flowJSON.has("clientFragmentId")) {
                clientFragmentId = flowJSON.getString("clientFragmentId");
            }
            if (flowJSON.has("journeyId")) {
                journeyId = flowJSON.getString("journeyId");
            }
            if (flowJSON.has("shouldSendOnlyTrue")) {
                shouldSendOnlyTrue = flowJSON.getBoolean("shouldSendOnlyTrue");
            }
            repeatTrigger = flowJSON.optBoolean("repeatTrigger", false);
            userFilter = Condition.convertConditionJSONArray(flowJSON.getJSONArray("userFilters"));
            if (flowJSON.has("marginFilter")) {
                marginFilter = flowJSON.getJSONArray("marginFilter");
            }
            if (flowJSON.has("clientElementSelector")) {
                clientElementSelector = new ClientElementSelector(flowJSON.getJSONObject("clientElementSelector"));
            }
        }
        catch (JSONException e) {
            DebugHelper.printStackTrace(e);
            DebugHelper.log("Error parsing Flow JSON: " + e.getMessage());
        }
    }
}
