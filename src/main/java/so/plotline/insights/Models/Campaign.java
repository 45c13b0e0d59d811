/*
 * Parses a campaign definition from JSON into public fields shared by every campaign kind, and
 * hands a list of campaigns to a background eligibility task. Subclasses such as FeatureFlag and
 * Flow call this constructor first, then set campaignType and id. They may also re-read keys
 * already parsed here, so these fields act as defaults they can overwrite. Optional keys are
 * guarded by has() or opt* calls, while dismissEvents is read last with no guard.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.EligibilityCallback;
import so.plotline.insights.Database.EligibilityTask;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Tasks.AsyncTaskHelper;

public class Campaign {
    public String id = "";
    public List<String> triggerEvents = new ArrayList<>();
    /**
     * Left null when the JSON has no userFilters key, unlike the list fields beside it, which
     * start empty.
     */
    public List<Condition> userFilter;
    public List<String> userAttributes = new ArrayList<>();
    public JSONObject eventAttributes = new JSONObject();
    public String campaignType = "";
    public JSONObject labels = null;
    public Boolean shouldIgnoreFreqCap = false;
    public LoaderSettings loaderSettings = new LoaderSettings();
    public Set<String> dismissEvents = new HashSet<>();
    public static final String TRIGGER_SOURCE_FRONTEND = "FE";
    public static final String TRIGGER_SOURCE_BACKEND = "BE";
    public String triggerSource = TRIGGER_SOURCE_FRONTEND;

    /**
     * Each step writes its field directly, so when a JSONException stops parsing, fields already
     * set keep their parsed values and the rest keep their initial ones. id and campaignType are
     * never set here and stay empty unless a subclass assigns them.
     */
    public Campaign(JSONObject campaignObject)  {
        try {
            if (campaignObject.has("triggerEvents")) {
                triggerEvents = Utils.getListFromJSONArray(campaignObject.getJSONArray("triggerEvents"));
            }
            if (campaignObject.has("userFilters")) {
                userFilter = Condition.convertConditionJSONArray(campaignObject.getJSONArray("userFilters"));
            }
            if (campaignObject.has("userAttributes")) {
                userAttributes = Utils.getListFromJSONArray(campaignObject.getJSONArray("userAttributes"));
            }
            if (campaignObject.has("eventAttributes")) {
                eventAttributes = campaignObject.getJSONObject("eventAttributes");
            }
            shouldIgnoreFreqCap = campaignObject.optBoolean("shouldIgnoreFreqCap", false);
            if (campaignObject.has("loaderSettings")) {
                loaderSettings = new LoaderSettings(campaignObject.getJSONObject("loaderSettings"));
            }
            labels = campaignObject.optJSONObject("labels");
            triggerSource = campaignObject.optString("triggerSource", TRIGGER_SOURCE_FRONTEND);
            // getJSONArray throws when dismissEvents is absent; since this read comes after every
            // other field, that leaves only dismissEvents empty, and the exception is logged and
            // swallowed.
            JSONArray dismissEventsJsonArray = campaignObject.getJSONArray("dismissEvents");
            for (int i = 0; i < dismissEventsJsonArray.length(); i++) {
                dismissEvents.add(dismissEventsJsonArray.getString(i));
            }
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }
    }

    public static final String CAMPAIGN_STUDY = "STUDY";
    public static final String CAMPAIGN_FLOW = "FLOW";
    public static final String CAMPAIGN_WIDGET = "WIDGET";
    public static final String CAMPAIGN_FEATURE_FLAG = "FEATURE_FLAG";
    public static final String CAMPAIGN_JOURNEY = "JOURNEY";
    public static final String NONE = "NONE";

    /**
     * Returns nothing: the list and callback are bundled into an EligibilityTask and passed to
     * AsyncTaskHelper, so the callback is the only channel this method gives the task for an
     * outcome.
     */
    public static void checkEligibility(List<Campaign> eventTriggered, EligibilityCallback eligibilityCallback) {
        EligibilityTask eligibilityTask = new EligibilityTask(eventTriggered, eligibilityCallback);
        AsyncTaskHelper.executeAsyncTask(eligibilityTask);
    }

}
