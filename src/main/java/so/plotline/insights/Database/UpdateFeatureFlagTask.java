package so.plotline.insights.Database;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Listeners.FeatureFlagsLoadedListener;
import so.plotline.insights.Models.FeatureFlag;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;

/**
 * Evaluates server-sent feature flags, refreshes the local cache and database, and reports newly
 * seen or changed variants.
 */
public class UpdateFeatureFlagTask extends AsyncTask<Void, Void, Void> {
    private final JSONArray featureFlagsData;
    private final Context context;

    public UpdateFeatureFlagTask(Context context, JSONArray featureFlagsData) {
        this.context = context.getApplicationContext();
        this.featureFlagsData = featureFlagsData;
    }

    /**
     * Any null field on either side counts as not equal, so such a stored row is rewritten and
     * reported again each run.
     */
    public Boolean isEqual(FeatureFlagData featureFlagData, FeatureFlag featureFlag) {
        if (featureFlagData.inTargetGroup == null || featureFlagData.key == null || featureFlagData.experimentType == null || featureFlagData.variantId == null || featureFlagData.payload == null) {
            return false;
        }
        if (featureFlag.inTargetGroup == null || featureFlag.key == null || featureFlag.experimentType == null || featureFlag.variantId == null || featureFlag.payload == null) {
            return false;
        }
        // Reference comparison of Boolean objects; this relies on both values being the shared
        // TRUE/FALSE instances.
        if (featureFlagData.inTargetGroup != featureFlag.inTargetGroup) return false;
        if (!featureFlagData.key.equals(featureFlag.key)) return false;
        if (!featureFlagData.experimentType.equals(featureFlag.experimentType)) return false;
        if (!featureFlagData.variantId.equals(featureFlag.variantId)) return false;
        return featureFlagData.payload.equals(featureFlag.payload);
    }


    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        try {
            List<FeatureFlagsLoadedListener> listeners = Plotline.getInstance().getFeatureFlagsLoadedListeners();
            for (FeatureFlagsLoadedListener listener : listeners) {
                try {
                    listener.onLoaded();
                } catch (Exception e) {
                    // If listener throws error, we don't want to block other listeners from execution
                    DebugHelper.printStackTrace(e);
                }
            }
            // Listeners fire once; clearing them after the loop prevents a later load from calling
            // them again.
            Plotline.getInstance().clearFeatureFlagsLoadedListeners();
            Plotline.getInstance().setIsFeatureFlagsLoaded(true);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            /*
             * This task:
             * 1. Evaluates the feature flags received
             * 2. Updates the cache of FF
             * 3. Saves new or changed variants in the persistent database
             * 4. Sends the new or changed variants to the server
             *
             * When saving in the db, we check the previous variant stored for the same id. If that is not the same
             * as the new one we're receiving, then it is reported as an exposure.
             */

            List<FeatureFlag> flags = new ArrayList<>();
            // Hashmap to avoid duplicate insertion for same feature_flag_key
            Map<String, FeatureFlag> uniqueNames = new HashMap<>();

            // Parse JSONArray and add feature flags at proper places
            for (int i = 0; i < this.featureFlagsData.length(); i++) {
                try {
                    FeatureFlag featureFlag = new FeatureFlag(this.featureFlagsData.getJSONObject(i));
                    // A bad element is skipped by the inner catch, so one malformed flag does not
                    // drop the rest.
                    if (featureFlag.id == null || featureFlag.userFilter == null) {
                        // Ignore this one as it has no id or user filter
                        continue;
                    }
                    if (featureFlag.id.equals("")) {
                        // Ignore this one as it has invalid id
                        continue;
                    }
                    // Only target-group flags register their key, so control-group flags never
                    // block later entries, and several control flags with the same key can all be
                    // kept.
                    if (uniqueNames.containsKey(featureFlag.key)) {
                        // This FF is a duplicate (same key was encountered in a previous Feature Flag)
                        continue;
                    }
                    if (!EligibilityTask.checkEligibilityForStudy(featureFlag.userFilter)) {
                        // Not eligible: skip
                        continue;
                    }
                    // Both branches add the flag; the only difference is whether its key is
                    // reserved against duplicates.
                    if (!featureFlag.inTargetGroup) {
                        flags.add(featureFlag);
                    } else {
                        flags.add(featureFlag);
                        uniqueNames.put(featureFlag.key, featureFlag);
                    }
                } catch (Exception e) {
                    DebugHelper.printStackTrace(e);
                }
            }

            // Props listing the evaluated feature flags, sent along with the updates
            JSONObject ffProps = new JSONObject();
            JSONArray plotlineControlFlags = new JSONArray();
            Map<String, String> cacheValues = new HashMap<>();
            for (FeatureFlag flag : flags) {
                // Only target-group flags reach the cache and props by key; control-group flags
                // are reported by id alone.
                if (flag.inTargetGroup) {
                    ffProps.put(flag.key, flag.toString());
                    cacheValues.put(flag.key, flag.toString());
                } else {
                    plotlineControlFlags.put(flag.id);
                }
            }
            // The cache is updated before the database work, so it reflects this response even if
            // storing or reporting later fails.
            PlotlineFFSharedPrefs.updateAllValues(this.context, cacheValues);
            ffProps.put("plotlineControlFlags", plotlineControlFlags);

            JSONArray exposureEvents = new JSONArray();
            // Throws if the database is not ready; the outer catch then skips storing and sending,
            // after the cache was already updated.
            FeatureFlagDao db = Plotline.getInstance().getDb().featureFlagDao();
            for (FeatureFlag flag : flags) {
                if (flag.isTestUser) {
                    // Test users get the flag, but it is neither stored nor reported
                    continue;
                }
                FeatureFlagData featureFlagData = db.getFeatureFlag(flag.id);
                if (featureFlagData == null) {
                    // There is no row for this feature flag: so this means that this user had never seen this experiment before
                    // -> add this in exposure event array
                    exposureEvents.put(flag.toJSONObject()); // add to array
                    // Add this in db
                    FeatureFlagData data = new FeatureFlagData();
                    data.featureFlagId = flag.id;
                    data.inTargetGroup = flag.inTargetGroup;
                    data.key = flag.key;
                    data.variantId = flag.variantId;
                    data.experimentType = flag.experimentType;
                    data.payload = flag.payload;
                    db.insertAll(data);
                } else {
                    // This user was already exposed to this experiment at some point
                    if (isEqual(featureFlagData, flag)) {
                        // Unchanged: nothing to do
                    } else {
                        // Stored variant differs: report the exposure and save it in db
                        exposureEvents.put(flag.toJSONObject());
                        // The row is looked up and updated by flag id, so a new variant for the
                        // same id replaces the old one rather than adding a row.
                        db.updateFeatureFlag(flag.id, flag.key, flag.inTargetGroup, flag.experimentType, flag.variantId, flag.payload);
                    }
                }
            }
            // Send the updates
            APIHelper.saveFeatureFlagUpdates(exposureEvents, ffProps);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }

        return null;
    }
}
