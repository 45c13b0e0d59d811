/*
 * Answers feature flag queries by loading the JSON stored under a key in PlotlineFFSharedPrefs and
 * parsing it into a FeatureFlag on each call. The static methods reach the store held by the
 * Plotline instance and delegate to the matching instance method, returning false or null when
 * there is no store.
 */
package so.plotline.insights.Models;

import android.content.Context;

import org.json.JSONObject;

import so.plotline.insights.Database.PlotlineFFSharedPrefs;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

public class FeatureFlagStore {
    Context context;
    public FeatureFlagStore(Context context) {
        // Keeps the application context rather than the one passed in, so the store does not hold
        // on to an activity or service context.
        this.context = context.getApplicationContext();
    }
    public Boolean isFeatureEnabledInternal(String key) {
        try {
            // A missing key yields "{}", which parses to a flag with no featureFlagId;
            // inTargetGroup keeps its false default, so unknown keys read as disabled.
            String ffStr = PlotlineFFSharedPrefs.getValue(context, key, "{}");
            JSONObject ffJson = new JSONObject(ffStr);
            FeatureFlag ff = new FeatureFlag(ffJson);
            return ff.inTargetGroup;
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
            return false;
        }
    }
    public String getFeatureFlagInternal(String key) {
        try {
            String ffStr = PlotlineFFSharedPrefs.getValue(context, key, "{}");
            JSONObject ffJson = new JSONObject(ffStr);
            FeatureFlag ff = new FeatureFlag(ffJson);
            // The variant id is returned only for multi-variate flags, whether or not
            // inTargetGroup is true; a boolean flag or an unknown key gives null.
            if (ff.experimentType.equals(FeatureFlag.EXPERIMENT_TYPE_MULTIVARIANT)) {
                return ff.variantId;
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
        return null;
    }

    public String getFeatureFlagPayloadInternal(String key) {
        try {
            String ffStr = PlotlineFFSharedPrefs.getValue(context, key, "{}");
            JSONObject ffJson = new JSONObject(ffStr);
            FeatureFlag ff = new FeatureFlag(ffJson);
            // The payload is returned only when inTargetGroup is true, whatever the experiment
            // type; otherwise the result is null.
            if (ff.inTargetGroup) {
                return ff.payload;
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
        return null;
    }
    public static Boolean isFeatureEnabled(String anyKey) {
        FeatureFlagStore ff = Plotline.getInstance().getFeatureFlagStore();
        if (ff == null) return false;
        return ff.isFeatureEnabledInternal(anyKey);
    }
    public static String getFeatureFlag(String anyKey) {
        FeatureFlagStore ff = Plotline.getInstance().getFeatureFlagStore();
        if (ff == null) return null;
        return ff.getFeatureFlagInternal(anyKey);
    }

    public static String getFeatureFlagPayload(String anyKey) {
        FeatureFlagStore ff = Plotline.getInstance().getFeatureFlagStore();
        if (ff == null) return null;
        return ff.getFeatureFlagPayloadInternal(anyKey);
    }
}
