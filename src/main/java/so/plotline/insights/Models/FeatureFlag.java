/*
 * Represents a feature flag as a Campaign with flag-specific fields. It is parsed from JSON,
 * serialised back through toJSONObject and toString, and rebuilt from a string by getFromString.
 * FeatureFlagStore relies on this parsing to answer flag queries.
 */
package so.plotline.insights.Models;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class FeatureFlag extends Campaign {
    public Boolean inTargetGroup = false;
    public String key = "";
    public String experimentType = "";
    public String variantId = "";
    public String payload = "";
    public Boolean isTestUser = false;

    /**
     * Runs the Campaign parse first, then this one. featureFlagId and userFilters are required, so
     * a missing featureFlagId stops parsing before any flag field is read, leaving inTargetGroup
     * false and the strings empty.
     */
    public FeatureFlag(JSONObject featureFlagJSON)  {
        super(featureFlagJSON);
        try {
            campaignType = CAMPAIGN_FEATURE_FLAG;
            id = featureFlagJSON.getString("featureFlagId");
            experimentType = featureFlagJSON.optString("experimentType","");
            inTargetGroup = featureFlagJSON.optBoolean("inTargetGroup", false);
            payload = featureFlagJSON.optString("payload", "");
            variantId = featureFlagJSON.optString("variantId", "");
            key = featureFlagJSON.optString("key", "");
            userFilter = Condition.convertConditionJSONArray(featureFlagJSON.getJSONArray("userFilters"));
            isTestUser = featureFlagJSON.optBoolean("isTestUser", false);
        }
        catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }
    }
    /**
     * Writes only six keys and leaves out isTestUser, userFilters and the Campaign fields. Feeding
     * toString output back to getFromString therefore fails at userFilters, leaving userFilter
     * null and isTestUser false.
     */
    public JSONObject toJSONObject () {
        JSONObject ret = new JSONObject();
        try {
            ret.put("key", key);
            ret.put("inTargetGroup", inTargetGroup);
            ret.put("featureFlagId", id);
            ret.put("experimentType", experimentType);
            ret.put("variantId", variantId);
            ret.put("payload", payload);
        } catch (JSONException ignored) {}
        return ret;
    }
    @Override
    @NonNull
    public String toString() {
        JSONObject ret = toJSONObject();
        return ret.toString();
    }


    /**
     * Returns null only when the text is not a valid JSON object; missing keys inside it still
     * yield a FeatureFlag with default fields.
     */
    public static FeatureFlag getFromString(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            FeatureFlag featureFlag = new FeatureFlag(jsonObject);
            return featureFlag;
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }
        return null;
    }

    public static final String EXPERIMENT_TYPE_BOOLEAN = "boolean";
    public static final String EXPERIMENT_TYPE_MULTIVARIANT = "multi-variate";
}
