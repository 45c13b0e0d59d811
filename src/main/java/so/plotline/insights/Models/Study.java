/*
 * Builds a Campaign of type STUDY from JSON, taking its trigger events, user filters and id from
 * study-specific keys. A missing key stops the remaining assignments, so StudyStore.addData checks
 * these fields before storing the study.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.Utils;

public class Study extends Campaign {
    public Study(JSONObject surveyRawData) {
        super(surveyRawData);

        try {
            this.campaignType = "STUDY";
            this.triggerEvents = Utils.getListFromJSONArray(surveyRawData.getJSONArray("triggerEvents"));
            this.userFilter = Condition.convertConditionJSONArray(surveyRawData.getJSONArray("userFilters"));
            this.id = surveyRawData.getString("studyId");

        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }
    }
}
