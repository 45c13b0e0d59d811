/*
 * Initializes the SDK's shared singleton from an init payload. The constructor collects app and
 * device details, stores them in shared preferences, and tracks an update event when the version
 * code has risen. doInBackground passes the API key and device attributes to the singleton. It
 * then uses the cached payload if its time-to-live has not run out, or else asks APIHelper.init
 * for a new one. processInitData copies the payload into the singleton's stores and flags, marks
 * it initialized, and only then sends open events, runs the waiting callbacks and replays events
 * and attributes queued before init.
 */
package so.plotline.insights.Tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.InitData;
import so.plotline.insights.Database.PatchJSONAndUpdateDBTask;
import so.plotline.insights.Database.PlotlineSharedPrefs;
import so.plotline.insights.Database.UpdateFeatureFlagTask;
import so.plotline.insights.Database.UpdateWidgetTask;
import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Flows;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Models.FeatureFlagStore;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;

/**
 * Each instance holds only the values the constructor gathers; all other state lives in the
 * Plotline singleton and in shared preferences.
 */
public class InitTask extends AsyncTask<Void, Void, Void> {

    /**
     * These start as empty strings and stay empty if the constructor's try block fails before
     * reaching them, so default attributes may be sent blank.
     */
    String appVersion = "", androidVersion = "", appVersionCode = "", deviceModel = "", deviceManufacturer = "";
    String apiKey, userId;
    Context appContext;

    @SuppressLint("HardwareIds")
    public InitTask(final Context context, final String apiKey, final String userId) {
        // Set before the try block, so it holds the application-wide context even when the rest of
        // the setup throws.
        appContext = context.getApplicationContext();
        try {
            // A failure here skips every later step in the try block, including storing the
            // version code and creating the feature flag store.
            Plotline.getInstance().initializeDb(context);
            // Host app version name
            appVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;

            // Os Build version
            androidVersion = String.valueOf(Build.VERSION.SDK_INT);

            PlotlineSharedPrefs.storeValue(context, "apiKey", apiKey);

            PlotlineSharedPrefs.storeValue(context,"endpoint",
                    Plotline.getInstance().getEndpoint());

            PlotlineSharedPrefs.storeValue(context, "appVersion", appVersion);

            // Collect Device Information
            deviceModel = Build.MODEL;
            deviceManufacturer = Build.MANUFACTURER;

            appVersionCode = String
                    .valueOf(context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).versionCode);
            // The app-update check compares the version code stored on the last launch with the
            // current one; an empty value means nothing was stored yet, as on a first install, and
            // no event is sent.
            String storedVersionCode = PlotlineSharedPrefs.getValue(context, "appVersionCode", "");
            if (!storedVersionCode.isEmpty()) {
                int intStoredVersionCode = Integer.valueOf(storedVersionCode);
                int intAppVersionCode = Integer.valueOf(appVersionCode);
                // For example, a stored "41" and a current 42 track the event with oldVersion "41"
                // (a string) and currentVersion 42 (an int); equal or lower codes, or a stored 0,
                // track nothing.
                if (intStoredVersionCode != 0 && intAppVersionCode > intStoredVersionCode) {
                    JSONObject updateProperties = new JSONObject();
                    updateProperties.put("oldVersion", storedVersionCode);
                    updateProperties.put("currentVersion", intAppVersionCode);
                    Plotline.track("Default: App Updated", updateProperties);
                }
            }
            // Written after the comparison so that the next launch compares against this version.
            PlotlineSharedPrefs.storeValue(context, "appVersionCode", appVersionCode);
            // Created here so the store exists before the feature-flag task queued in
            // processInitData runs.
            Plotline.getInstance().setFeatureFlagStore(new FeatureFlagStore(appContext));
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }

        // Assigned outside the try block, so doInBackground always has the key and user id even if
        // setup failed.
        this.apiKey = apiKey;
        this.userId = userId;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Runs on the AsyncTask worker thread; the default attributes are set before any payload
        // is processed.
        Plotline plotline = Plotline.getInstance();
        // Set API Key
        plotline.setApiKey(apiKey);
        plotline.setDefaultAttributes(appVersion, androidVersion, appVersionCode, deviceModel, deviceManufacturer);

        // A null result means there is no usable cache, so the payload is fetched and handled in
        // the APIHelper.init callback instead.
        JSONObject initDataObject = getCachedDataIfApplicable();
        if(initDataObject == null) {
            APIHelper.init(data -> {
                processInitData(data);
            });
        }
        else {
            processInitData(initDataObject);
        }

        return null;
    }

    /**
     * Returns null when nothing is cached, when ttl or lastInitTime is missing, or when the cache
     * is older than ttl. Both values are compared with currentTimeMillis, so they are in
     * milliseconds. Example: lastInitTime 1000, now 6000 and ttl 4000 give an age of 5000, which
     * is over 4000, so null is returned; with ttl 5000 the cache is used. Any exception, such as
     * malformed stored JSON, also gives null and the data is fetched again.
     */
    private JSONObject getCachedDataIfApplicable() {
        try {
            InitData cachedData = PatchJSONAndUpdateDBTask.getInitData();
            if(cachedData == null) {
                return null;
            }
            Long timeToLiveInCache = cachedData.ttl;
            Long lastInitTime = cachedData.lastInitTime;

            if(timeToLiveInCache == null || lastInitTime == null || (System.currentTimeMillis() - lastInitTime > timeToLiveInCache)) {
                return null;
            }
            return new JSONObject(cachedData.initData);
        }
        catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
        return null;
    }

    /**
     * The events, attributes, studies and compositeCodeEvents keys are required: getJSONArray
     * throws if any one is missing, and the outer catch then skips all the rest, including
     * setInitialized, the callbacks and the replay of queued events.
     */
    private void processInitData(JSONObject data) {
        JSONArray events = new JSONArray(), attributes = new JSONArray(),
                studies = new JSONArray(), flows = new JSONArray(), metricEvents = new JSONArray(),
                realtimeAttributes = new JSONArray(), widgets = new JSONArray();
        JSONObject colors = new JSONObject();
        ArrayList<JSONObject> compositeCodeEventsList = new ArrayList<>();
        HashMap<String, ArrayList<JSONObject>> compositeCodeEvents = new HashMap<>();
        try {
            events = data.getJSONArray("events");
            attributes = data.getJSONArray("attributes");
            studies = data.getJSONArray("studies");
            compositeCodeEventsList = Utils.getJsonObjectListFromJSONArray(data.getJSONArray("compositeCodeEvents"));
            // Groups entries by codeEventName in their original order; for example, entries named
            // A, B, A give {A: [first, third], B: [second]}. An entry without codeEventName aborts
            // the whole init.
            for (JSONObject compositeCodeEvent : compositeCodeEventsList) {
                String codeEventName = compositeCodeEvent.getString("codeEventName");
                if (!compositeCodeEvents.containsKey(codeEventName)) {
                    compositeCodeEvents.put(codeEventName, new ArrayList<>());
                }
                compositeCodeEvents.get(codeEventName).add(compositeCodeEvent);
            }
            if(data.has("shouldRegisterAttributesEvents")){
                Plotline.getInstance().setShouldRegisterAttributesEvents(data.getBoolean("shouldRegisterAttributesEvents"));

            }
            if(data.has("shouldEnableFlows")){
                Plotline.getInstance().setShouldEnableFlows(data.getBoolean("shouldEnableFlows"));
            }
            if(data.has("searchIntervalMillis")){
                Plotline.getInstance().setSearchIntervalMillis(data.getLong("searchIntervalMillis"));
            }
            if(data.has("scrollIntervalMillis")){
                Plotline.getInstance().setScrollIntervalMillis(data.getLong("scrollIntervalMillis"));
            }

            if (data.has("productColors")) {
                colors = data.getJSONObject("productColors");
                Plotline.setColor(colors);
            }
            if(data.has("studyLandscapeWidth")) {
                int studyLandscapeWidth = data.getInt("studyLandscapeWidth");
                Plotline.getInstance().setStudyLandscapeWidth(studyLandscapeWidth);
            }

            if (data.has("journeys")) {
                JSONArray journeys = data.getJSONArray("journeys");
                // Clears and refills, so journeys absent from this payload are dropped. The
                // decision task is created once until logout; a later init cannot change its interval.
                Plotline.getInstance().getJourneyStore().clearJourneys();
                Plotline.getInstance().getJourneyStore().addData(journeys);
                // Used when decisionTaskInterval is absent.
                int taskInterval = 10;
                if(data.has("decisionTaskInterval")) {
                    taskInterval = data.getInt("decisionTaskInterval");
                }
                if(Plotline.getInstance().getDecisionTask() == null) {
                    Plotline.getInstance().setDecisionScheduler(new DecisionTask(taskInterval));
                }
            }

            if (data.has("flows")) {
                flows = data.getJSONArray("flows");
                Plotline.getInstance().getFlowStore().clearFlows();
                Plotline.getInstance().getFlowStore().addData(flows);
            }

            if (data.has("pageCaptureUsers")) {
                try {
                    Plotline.getInstance().setPageCaptureUsers(data.getJSONObject("pageCaptureUsers"));
                    // The dialog is posted to the main looper, so it runs later on the main
                    // thread. A failure in setting the users is caught here and does not stop the
                    // init.
                    new Handler(Looper.getMainLooper()).post(()-> Flows.showScreenshotDialog(userId));
                } catch (Exception e) {
                    DebugHelper.printStackTrace(e);
                }
            }
            if(data.has("eventTimestampsLimit")){
                // has() has already confirmed the key, so the fallback of 50 applies only when the
                // value cannot be read as an int.
                Plotline.getInstance().setEventTimestampsLimit(data.optInt("eventTimestampsLimit",50));

            }
            if (data.has("metricEventsType")) {
                String sMetricEventsType = data.optString("metricEventsType", "NONE");
                Plotline.getInstance().setsMetricEventsType(sMetricEventsType);
                // Only ALL and SELECTED start event batching; any other value is just stored.
                if (sMetricEventsType.equals("ALL") || sMetricEventsType.equals("SELECTED")) {
                    int maxEventsBatch = 100;
                    int maxEventsWaitTime = 30;
                    if (data.has("maxEventsBatch")) {
                        maxEventsBatch = data.getInt("maxEventsBatch");
                    }
                    if (data.has("maxEventsWaitTime")) {
                        maxEventsWaitTime = data.getInt("maxEventsWaitTime");
                    }
                    // The uploader is created once until logout, so batch size and wait time from
                    // later inits are ignored. The defaults are 100 events and 30.
                    if (Plotline.getInstance().getEventsBatchUploader() == null) {
                        Plotline.getInstance().setEventsBatchUploader(new EventsBatchUploader(maxEventsBatch, maxEventsWaitTime));
                    }
                    // Only SELECTED also limits which events and attributes are stored, using the
                    // optional storedEvents and storedAttributes arrays.
                    if(sMetricEventsType.equals("SELECTED")) {
                        JSONArray storedEvents = data.optJSONArray("storedEvents");
                        JSONArray storedAttributes = data.optJSONArray("storedAttributes");
                        Plotline.getInstance().setStoredEvents(Utils.getSetFromJSONArray(storedEvents));
                        Plotline.getInstance().setStoredAttributes(Utils.getSetFromJSONArray(storedAttributes));
                    }
                }

            }
            if (data.has("metricEvents")) {
                metricEvents = data.getJSONArray("metricEvents");
                Plotline.getInstance().setsMetricEvents(Utils.getSetFromJSONArray(metricEvents));
            }
            if (data.has("realtimeAttributes")) {
                realtimeAttributes = data.getJSONArray("realtimeAttributes");
                Plotline.getInstance().setsRealtimeAttributes(Utils.getSetFromJSONArray(realtimeAttributes));
            }
            if (data.has("sessionLimit")) {
                // The fallback of 0 applies only when the value cannot be read as an int.
                int sessionTimeLimit = data.optInt("sessionLimit", 0);
                Plotline.getInstance().setSessionLimit(sessionTimeLimit);
            }
            if (data.has("minVideoAnalyticsDuration")) {
                int minVideoAnalyticsDuration = data.getInt("minVideoAnalyticsDuration");
                Plotline.getInstance().setMinVideoAnalyticsDuration(minVideoAnalyticsDuration);
            }
            if(data.has("widgets")) {
                widgets = data.getJSONArray("widgets");
                boolean shouldReloadWidgets = data.optBoolean("shouldReloadWidgets", false);
                // Widgets are updated on their own queued task rather than here, and
                // shouldReloadWidgets defaults to false.
                AsyncTaskHelper.executeAsyncTask(new UpdateWidgetTask(widgets, shouldReloadWidgets));
            }
            if(data.has("shouldDetectOverlappingFragments")) {
                Plotline.setShouldDetectOverlappingFragments(data.optBoolean("shouldDetectOverlappingFragments", false));
            }
            if(data.has("shouldAllowConcurrentTriggers")) {
                Plotline.getInstance().setShouldAllowConcurrentTriggers(data.optBoolean("shouldAllowConcurrentTriggers", false));
            }
            if(data.has("shouldDisableReflectionForLegacyCheck")) {
                Plotline.getInstance().setShouldDisableReflectionForLegacyCheck(data.optBoolean("shouldDisableReflectionForLegacyCheck", false));
            }
            if(data.has("featureFlags")) {
                JSONArray featureFlags = data.getJSONArray("featureFlags");
                // The flags are written on a separate task into the store the constructor created.
                AsyncTaskHelper.executeAsyncTask(new UpdateFeatureFlagTask(appContext, featureFlags));
            }

            // The event and attribute sets, composite events and studies are all filled before
            // setInitialized(true), so anything that checks that flag sees the new configuration.
            Plotline.getInstance().setEvents(Utils.getSetFromJSONArray(events));
            Plotline.getInstance().setAttributes(Utils.getSetFromJSONArray(attributes));

            Plotline.getInstance().setCompositeCodeEventsMap(compositeCodeEvents);
            Plotline.getInstance().getStudyStore().clearStudies();
            Plotline.getInstance().getStudyStore().addData(studies);
            Plotline.getInstance().setInitialized(true);

            // Send an Open event
            Plotline.identify(new JSONObject());

            Plotline.track("Default: App Open");

            Log.d("Plotline", "Plotline SDK successfully initialized");

            // Send Plotline.track events from Server in data
            if (data.has("serverEvents")) {
                // Each entry needs eventName and properties; a bad entry stops the remaining
                // server events but not the init, because this catch is local.
                try {
                    JSONArray serverEvents = data.getJSONArray("serverEvents");
                    for (int i = 0; i < serverEvents.length(); i++) {
                        JSONObject serverEvent = serverEvents.getJSONObject(i);
                        String eventName = serverEvent.getString("eventName");
                        JSONObject properties = serverEvent.getJSONObject("properties");
                        Plotline.track(eventName, properties);
                    }
                } catch (JSONException e) {
                    DebugHelper.printStackTrace(e);
                }
            }
            // Download resources
            if (data.has("res")) {
                // Each URL is prefetched in turn; a failure stops the remaining prefetches, but
                // init continues.
                try {
                    JSONArray resources = data.getJSONArray("res");
                    for (int i = 0; i < resources.length(); i++) {
                        String resourceUrl = resources.getString(i);
                        PlotlineFlowUtils.prefetchImageResource(resourceUrl, appContext, null);
                    }
                } catch (Exception e) {
                    DebugHelper.printStackTrace(e);
                }
            }

            // Perform callbacks
            for (InitCallback callback : Plotline.getInstance().getInitCallbacks()) {
                // Each callback has its own try block, so one that throws does not stop the
                // others.
                try {
                    callback.onInitialized();
                } catch (Exception e) {
                    DebugHelper.printStackTrace(e);
                }
            }
            // Cleared after running, so each registered callback fires only once.
            Plotline.getInstance().clearCallBacks();

            // Send Pre init events
            for (android.util.Pair<String, JSONObject> event : Plotline.getInstance().getPreInitEvents()) {
                Plotline.track(event.first, event.second);
            }
            Plotline.getInstance().clearPreInitEvents();

            // Send pre init attributes
            if (Plotline.getInstance().getPreInitAttributes().length() > 0) {
                Plotline.identify(Plotline.getInstance().getPreInitAttributes());
                Plotline.getInstance().clearPreInitAttributes();
            }

            Plotline.getInstance().getIdentityManager().validateAndPushToken(appContext);

            // Unlike the keys above, which are read only when present, these five settings are
            // applied on every init. A missing key resets its setting to the default: WebView
            // initialization true, accessibility check true, fragment exclusion false, debug
            // events false, image fail true.
            if(data.optBoolean("shouldInitializeWebView", true)) {
                Utils.initializeWebview(appContext);
            }

            boolean shouldCheckAccessibilityNodeInfo = data.optBoolean("shouldCheckAccessibilityNodeInfo", true);
            Plotline.getInstance().setShouldCheckAccessibilityNodeInfo(shouldCheckAccessibilityNodeInfo);

            boolean shouldDisableFragmentExclusion = data.optBoolean("shouldDisableFragmentExclusion", false);
            Plotline.getInstance().setShouldDisableFragmentExclusion(shouldDisableFragmentExclusion);

            boolean shouldEnableDebugEvents = data.optBoolean("shouldEnableDebugEvents", false);
            Plotline.getInstance().setShouldEnableDebugEvents(shouldEnableDebugEvents);

            boolean shouldEnableImageFail = data.optBoolean("shouldEnableImageFail", true);
            Plotline.getInstance().setShouldEnableImageFail(shouldEnableImageFail);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }
}
