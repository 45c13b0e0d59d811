/*
 * Describes one element lookup for a flow: page, fragment and element ids, an optional margin
 * filter and selector, and flags for whether the flow is running and whether it should trigger
 * again. getSearchId joins these into a colon-separated key. toJSON and the JSONObject constructor
 * round-trip the ids, isActiveFlow and marginFilter only. repeatTrigger and clientElementSelector
 * are not written, so a restored object has a null selector and repeatTrigger false.
 */
package so.plotline.insights.FlowViews;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.ClientElementSelector;

// To search for an element that has interaction to show a FlowScreen
public class ElementSearchObject {
    public String flowId;
    public String clientPageId;
    public String clientFragmentId;
    public String clientElementId;
    public boolean isActiveFlow = false; // Default to false and set to true if the flow is running
    public JSONArray marginFilter;
    public boolean repeatTrigger = false;
    public ClientElementSelector clientElementSelector;

    public ElementSearchObject(String flowId, String clientPageId, String clientFragmentId, String clientElementId, JSONArray marginFilter, ClientElementSelector clientElementSelector) {
        this.flowId = flowId;
        this.clientPageId = clientPageId;
        this.clientFragmentId = clientFragmentId;
        this.clientElementId = clientElementId;
        this.marginFilter = marginFilter;
        this.clientElementSelector = clientElementSelector;
    }

    public ElementSearchObject(JSONObject objectJSON) {
        // getString and getBoolean throw when a key is missing. The catch only logs, so every
        // field after the failing one keeps its default (null or false).
        try {
            this.flowId = objectJSON.getString("flowId");
            this.clientPageId = objectJSON.getString("clientPageId");
            this.clientFragmentId = objectJSON.getString("clientFragmentId");
            this.clientElementId = objectJSON.getString("clientElementId");
            this.isActiveFlow = objectJSON.getBoolean("isActiveFlow");
            if (objectJSON.has("marginFilter"))
                this.marginFilter = objectJSON.getJSONArray("marginFilter");
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    public String getSearchId() {
        // A valid selector replaces clientElementId with its text, type and query. For example,
        // the key becomes "f1:p1:fr1:Buy:button:q" instead of "f1:p1:fr1:el7".
        if (!ClientElementSelector.isValid(this.clientElementSelector))
            return flowId + ":" + clientPageId + ":" + clientFragmentId + ":" + clientElementId;
        else
            return flowId + ":" + clientPageId + ":" + clientFragmentId + ":" + clientElementSelector.text + ":" + clientElementSelector.type + ":" + clientElementSelector.query;
    }

    public void setActiveFlow(boolean active) {
        this.isActiveFlow = active;
    }

    public void setRepeatTrigger(boolean repeatTrigger) {
        this.repeatTrigger = repeatTrigger;
    }

    public boolean getRepeatTrigger() {
        return this.repeatTrigger;
    }

    public boolean getActiveFlow() {
        return isActiveFlow;
    }

    public JSONObject toJSON() {
        JSONObject modelJSON = new JSONObject();
        try {
            modelJSON.put("flowId", flowId);
            modelJSON.put("clientPageId", clientPageId);
            modelJSON.put("clientFragmentId", clientFragmentId);
            modelJSON.put("clientElementId", clientElementId);
            modelJSON.put("isActiveFlow", isActiveFlow);
            // JSONObject.put with a null value removes the key. The reading constructor's has
            // check then leaves marginFilter null.
            modelJSON.put("marginFilter", marginFilter);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
        return modelJSON;
    }
}
