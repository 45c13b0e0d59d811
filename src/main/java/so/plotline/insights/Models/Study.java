package so.plotline.insights.Models;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.Utils;

/**
 * Study keys must be present: a missing triggerEvents, userFilters or studyId stops parsing here,
 * and the remaining fields are left as Campaign set them.
 */
public class Study extends Campaign {
    public Study(JSONObject surveyRawData) {
        super(surveyRawData);

        try {
            this.campaignType = "STUDY";
            List<String> triggerEvents = Utils.getListFromJSONArray(surveyRawData.getJSONArray("triggerEvents"));

            this.triggerEvents = triggerEvents;
            this.userFilter = Condition.convertConditionJSONArray(surveyRawData.getJSONArray("userFilters"));
            this.id = surveyRawData.getString("studyId");

        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }
    }
}
