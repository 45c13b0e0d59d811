/*
 * Holds the process-wide configuration and runtime state of the SDK in one lazily created
 * instance, and exposes the static entry points that apps call. init registers an activity
 * lifecycle callback once, sets up the identity manager, and then hands the API key and user id to
 * Init. track, identify, trackPage and the feature-flag queries delegate to Track, Identify,
 * ElementSearchTask and FeatureFlagStore, which read the shared state back through the getters
 * here. Events, attributes and callbacks that arrive before initialization are buffered in bounded
 * lists for the init path to drain later. logout and setShouldDisablePlotline tear down running
 * work by stopping background tasks and dismissing any visible flow.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.room.Room;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.AttributeMonitor;
import so.plotline.insights.Database.PlotlineFFSharedPrefs;
import so.plotline.insights.Database.PlotlineSharedPrefs;
import so.plotline.insights.Database.UpdateWidgetTask;
import so.plotline.insights.Database.UserDatabase;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.FlowViews.Stories.StoriesAdapter;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Helpers.WebViewHelper;
import so.plotline.insights.Listeners.FeatureFlagsLoadedListener;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Listeners.PlotlineEventsListener;
import so.plotline.insights.Listeners.PlotlineRedirectListener;
import so.plotline.insights.Listeners.PlotlineRedirectUrlListener;
import so.plotline.insights.Modal.StudyDialog;
import so.plotline.insights.Models.Attributes;
import so.plotline.insights.Models.ComposeCoordinates;
import so.plotline.insights.Models.FeatureFlagStore;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FlowStore;
import so.plotline.insights.Models.IdentityManager;
import so.plotline.insights.Models.JourneyStore;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.StudyStore;
import so.plotline.insights.Tasks.AsyncTaskHelper;
import so.plotline.insights.Tasks.DecisionTask;
import so.plotline.insights.Tasks.ElementSearchTask;
import so.plotline.insights.Tasks.EventsBatchUploader;

public class Plotline {

    /**
     * Values accepted by setFramework, with NATIVE as the default in the framework field; the
     * string is stored as given and never checked against these three.
     */
    public static final String
            FRAMEWORK_NATIVE = "NATIVE",
            FRAMEWORK_REACT_NATIVE = "REACT_NATIVE",
            FRAMEWORK_FLUTTER = "FLUTTER";


    /**
     * Empty until setApiKey is called; init passes its key straight to Init and does not write
     * this field itself.
     */
    private String sApiKey = "";
    /**
     * Base URL for network calls, replaced only by the four-argument init when its apiBaseUrl is
     * non-null.
     */
    private String sEndpoint = "https://api.plotline.so";
    /**
     * Filled by setDisabledStepTypes and emptied only by enableAllCampaignTypes; being a set,
     * repeated step types collapse to one entry.
     */
    private Set<String> disabledStepTypes = new HashSet<>();
    private Boolean isInitialized = false;
    private Boolean isFeatureFlagsLoaded = false;
    /**
     * Read only through getStudyShown, which also reports true whenever shouldDisablePlotline is
     * set.
     */
    private Boolean isStudyShown = false;
    private Boolean isRewardsShown = false;
    /**
     * When true, getStudyShown reports a study as shown and addComposeCoordinates stops recording
     * bounds.
     */
    private Boolean shouldDisablePlotline = false;
    private Boolean shouldDetectOverlappingFragments = false;
    private Boolean shouldRegisterAttributesEvents = true;
    private Boolean shouldEnableFlows = true;
    private Boolean shouldEnableDebug = false;
    private Boolean shouldEnableDebugEvents = false;
    private Boolean shouldEnableImageFail = true;
    /**
     * Created by init only when still null, so repeated init calls register a single lifecycle
     * callback; registerApplication replaces it unconditionally.
     */
    private ActivityCallback activityCallback;
    /**
     * Milliseconds, exposed through getters for the element search and scroll handling.
     */
    private long searchIntervalMillis = 1000;
    private long scrollIntervalMillis = 500;
    private IdentityManager identityManager = new IdentityManager();
    private Attributes defaultAttributes = new Attributes();
    private String sLocale = "en";
    private Set<String> sEvents = new HashSet<>();
    private Set<String> sAttributes = new HashSet<>();
    private HashMap<String, ArrayList<JSONObject>> sCompositeCodeEventsMap = new HashMap<>();
    private String sMetricEventsType = "NONE";
    private int eventTimestampsLimit = 50;
    private Set<String> sMetricEvents = new HashSet<>();
    private Set<String> sRealTimeAttributes = new HashSet<>();
    /**
     * Zero means no per-session limit: incrementSessionCount then skips counting and
     * hasExceededFlowsLimit returns false.
     */
    private int sessionLimit = 0;
    /**
     * Counts shown flows in the session; reset only by resetSessionCount.
     */
    private int sessionShownCount = 0;
    private Set<String> storedEvents = new HashSet<>();
    private Set<String> storedAttributes = new HashSet<>();

    private StudyStore studyStore = new StudyStore();
    private FlowStore flowStore = new FlowStore();
    private JourneyStore journeyStore = new JourneyStore();
    /**
     * Null until setFeatureFlagStore is called, unlike the other stores, which exist from
     * construction.
     */
    private FeatureFlagStore featureFlagStore;
    private ElementSearchTask elementSearchTask;
    private DecisionTask decisionTask;
    private UserDatabase db;
    /**
     * Capped at 15 entries by registerInitCallback; later registrations are dropped without
     * notice.
     */
    private List<InitCallback> initCallbacks = new ArrayList<>();
    private List<FeatureFlagsLoadedListener> featureFlagsLoadedListeners = new ArrayList<>();
    /**
     * Accepts callbacks only while isInitialized is false, via registerWidgetReadyCallback.
     */
    private List<PlotlineWidget.WidgetsReadyCallback> widgetsReadyCallbacks = new ArrayList<>();
    /**
     * Bounded to maxPreInitEvents entries; addPreInitEvent drops the oldest pair once full.
     */
    private List<Pair<String, JSONObject>> preInitEvents = new ArrayList<>();
    /**
     * Accumulates attributes sent before initialization by merging each new object into this one.
     */
    private JSONObject preInitAttributes = new JSONObject();
    private final int maxPreInitEvents = 100;
    private List<AttributeMonitor> attributeMonitors = new ArrayList<>();
    private PlotlineColors plotlineColors = new PlotlineColors();
    /**
     * Minus one marks that no landscape width has been set.
     */
    private int studyLandscapeWidth = -1;
    private Boolean isTestUser = false;
    private String testUserToken = "";
    private String currentPage = "";
    private String framework = FRAMEWORK_NATIVE;
    private Flows.PageListener pageListener = null;
    /**
     * Keyed by (current page, compose id) so the same compose id on different pages keeps separate
     * bounds.
     */
    private Map<Pair<String, String>, ComposeCoordinates> composeCoordinates = new HashMap<>();
    private Set<String> composeWidgets = new HashSet<>();
    private List<WidgetData> widgetsData = new ArrayList<>();
    private UpdateWidgetTask.WidgetsDataListener widgetsDataListener = null;
    private EventsBatchUploader eventsBatchUploader;
    private PlotlineEventsListener plotlineEventsListener = null;
    private PlotlineRedirectListener plotlineRedirectListener = null;
    private PlotlineRedirectUrlListener plotlineRedirectUrlListener = null;
    /**
     * Null until setPageCaptureUsers stores a value.
     */
    private JSONObject pageCaptureUsers = null;
    private int minVideoAnalyticsDuration = 0;

    /**
     * The four accessors below read flags declared further down, which keep their defaults until a
     * setter runs.
     */
    public boolean getShouldDisableBackPressedListener() {
        return shouldDisableBackPressedListener;
    }

    public boolean getShouldPassthroughBackClicked() {
        return shouldPassthroughBackClicked;
    }

    public boolean getShouldCheckAccessibilityNodeInfo() {
        return shouldCheckAccessibilityNodeInfo;
    }

    public boolean getShouldDisableFragmentExclusion() {
        return shouldDisableFragmentExclusion;
    }

    private boolean shouldDisableBackPressedListener = false;
    private boolean shouldPassthroughBackClicked = true;
    private boolean shouldAllowConcurrentTriggers = false;
    private boolean shouldCheckAccessibilityNodeInfo = true;
    private boolean shouldDisableFragmentExclusion = false;
    private boolean shouldDisableReflectionForLegacyCheck = false;

    /**
     * Static setter that writes into the singleton, creating it first if needed.
     */
    public static void setShouldDisableBackPressedListener(boolean shouldDisableBackPressedListener) {
        Plotline.getInstance().shouldDisableBackPressedListener = shouldDisableBackPressedListener;
    }

    public static void setShouldPassthroughBackClicked(boolean shouldPassthroughBackClicked) {
        Plotline.getInstance().shouldPassthroughBackClicked = shouldPassthroughBackClicked;
    }

    /**
     * Concurrent maps so that entries can be written and read from different threads without
     * external locking.
     */
    private ConcurrentHashMap<String, Pair<Long, Long>> loadTimeMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, Double> preloadedHeights = new ConcurrentHashMap<>();

    /**
     * The only instance, created on the first getInstance call and never replaced.
     */
    private static Plotline plotline;
    
    /**
     * File name of the Room database; changing it makes the app open a new, empty database instead
     * of the existing one.
     */
    private static final String DB_NAME = "event-db-4";


    public String getApiKey() {
        return sApiKey;
    }

    public void setApiKey(String apiKey) {
        this.sApiKey = apiKey;
    }

    public String getEndpoint() {
        return sEndpoint;
    }

    public void setEndpoint(String endpoint) {
        this.sEndpoint = endpoint;
    }

    public Attributes getDefaultAttributes() {
        return defaultAttributes;
    }

    public String getsLocale() {
        return sLocale;
    }

    public ActivityCallback getActivityCallback() {
        return activityCallback;
    }

    /**
     * Besides storing the locale, forwards it as a locale attribute through identify; the object
     * is never null, so identify always passes it on.
     */
    public void setsLocale(String locale) {
        this.sLocale = locale;
        // put cannot fail for a string key and value here, so the JSONException branch is only
        // there to satisfy the checked signature.
        try {
            Plotline.identify(new JSONObject().put("locale", this.sLocale));
        } catch (JSONException ignored) {}
    }

    public Set<String> getEvents() {
        return sEvents;
    }

    /**
     * Like the other set setters, null keeps the previous set, and a non-null set is stored by
     * reference, so later changes to the caller's set show up here.
     */
    public void setEvents(Set<String> events) {
        if (events != null) this.sEvents = events;
    }

    public Set<String> getMetricEvents() {
        return this.sMetricEvents;
    }

    public void setsMetricEvents(Set<String> metricEvents) {
        if (metricEvents != null) this.sMetricEvents = metricEvents;
    }

    public Set<String> getRealtimeAttributes() {
        return this.sRealTimeAttributes;
    }

    public void setsRealtimeAttributes(Set<String> realtimeAttributes) {
        if (realtimeAttributes != null) this.sRealTimeAttributes = realtimeAttributes;
    }

    public void setSessionLimit(int limit) {
        sessionLimit = limit;
    }

    /**
     * Counts only when a limit is set: with sessionLimit 3, three calls bring the count to 3 and
     * hasExceededFlowsLimit turns true; with sessionLimit 0 the count stays at 0.
     */
    public void incrementSessionCount() {
        try {
            if (sessionLimit != 0) {
                sessionShownCount += 1;
                DebugHelper.log("Incremented Session Count:" + sessionShownCount);
            }
        } catch (Exception ignored){}
    }

    public void setShouldCheckAccessibilityNodeInfo(boolean shouldCheckAccessibilityNodeInfo) {
        this.shouldCheckAccessibilityNodeInfo = shouldCheckAccessibilityNodeInfo;
    }

    public void setShouldDisableFragmentExclusion(boolean shouldDisableFragmentExclusion) {
        this.shouldDisableFragmentExclusion = shouldDisableFragmentExclusion;
    }

    public void resetSessionCount() {
        sessionShownCount = 0;
    }

    /**
     * True once the count reaches the limit, for example limit 2 with count 2; a limit of 0 always
     * yields false.
     */
    public boolean hasExceededFlowsLimit() {
        try {
            if (sessionLimit != 0 && sessionShownCount >= sessionLimit) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public Set<String> getStoredEvents() {
        return this.storedEvents;
    }

    public void setStoredEvents(Set<String> storedEvents) {
        if (storedEvents != null) this.storedEvents = storedEvents;
    }

    public Set<String> getStoredAttributes() {
        return this.storedAttributes;
    }

    public void setStoredAttributes(Set<String> storedAttributes) {
        if (storedAttributes != null) this.storedAttributes = storedAttributes;
    }

    public String getMetricEventsType() {
        return this.sMetricEventsType;
    }

    public void setsMetricEventsType(String metricEventsType) {
        if (metricEventsType != null) this.sMetricEventsType = metricEventsType;
    }

    public int getEventTimestampsLimit() {
        return eventTimestampsLimit;
    }

    public void setEventTimestampsLimit(int eventTimestampsLimit) {
        this.eventTimestampsLimit  = eventTimestampsLimit;
    }

    public void setShouldEnableDebug(boolean shouldEnable) {
        this.shouldEnableDebug = shouldEnable;
    }

    public boolean getShouldEnableDebug() {
        return this.shouldEnableDebug;
    }

    public void setShouldEnableDebugEvents(boolean shouldEnable) {
        this.shouldEnableDebugEvents = shouldEnable;
    }

    public boolean getShouldEnableImageFail() {
        return this.shouldEnableImageFail;
    }

    public void setShouldEnableImageFail(boolean shouldEnable) {
        this.shouldEnableImageFail = shouldEnable;
    }

    public boolean getShouldEnableDebugEvents() {
        return this.shouldEnableDebugEvents;
    }

    public long getSearchIntervalMillis() {
        return searchIntervalMillis;
    }

    public void setSearchIntervalMillis(long searchIntervalMillis) {
        this.searchIntervalMillis = searchIntervalMillis;
    }

    public long getScrollIntervalMillis() {
        return scrollIntervalMillis;
    }

    public void setScrollIntervalMillis(long scrollIntervalMillis) {
        this.scrollIntervalMillis = scrollIntervalMillis;
    }

    public Set<String> getAttributes() {
        return sAttributes;
    }

    public void setAttributes(Set<String> attributes) {
        if (attributes != null) this.sAttributes = attributes;
    }

    public HashMap<String, ArrayList<JSONObject>> getCompositeCodeEventsMap() {
        return sCompositeCodeEventsMap;
    }

    public void setCompositeCodeEventsMap(HashMap<String, ArrayList<JSONObject>> eventsMap) {
        if (eventsMap != null) this.sCompositeCodeEventsMap = eventsMap;
    }

    public StudyStore getStudyStore() {
        return studyStore;
    }

    public FlowStore getFlowStore() {
        return flowStore;
    }

    public JourneyStore getJourneyStore() {
        return journeyStore;
    }

    public FeatureFlagStore getFeatureFlagStore() {
        return featureFlagStore;
    }

    public void setFeatureFlagStore(FeatureFlagStore featureFlagStore) {
        this.featureFlagStore = featureFlagStore;
    }

    public ElementSearchTask getElementSearchTask() {
        return elementSearchTask;
    }

    public JSONObject getPageCaptureUsers() {
        return pageCaptureUsers;
    }

    public void setPageCaptureUsers(JSONObject pageCaptureUsers) {
        this.pageCaptureUsers = pageCaptureUsers;
    }

    public int getMinVideoAnalyticsDuration() {
        return minVideoAnalyticsDuration;
    }

    public void setMinVideoAnalyticsDuration(int minVideoAnalyticsDuration) {
        this.minVideoAnalyticsDuration = minVideoAnalyticsDuration;
    }

    public IdentityManager getIdentityManager() {
        return identityManager;
    }

    public ConcurrentHashMap<String, Pair<Long, Long>> getLoadTimeMap() {
        return loadTimeMap;
    }

    public ConcurrentHashMap<String, Double> getPreloadedHeights() {
        return preloadedHeights;
    }

    /**
     * Synchronized and returns early once db is set, so concurrent callers build the database only
     * once and later calls reuse it.
     */
    public synchronized void initializeDb(Context context) {
        if (this.db != null) {
            return;
        }
        // Each migration moves the schema up one version; Room chains them, so a version 1
        // database passes through all six steps in order.
        Migration MIGRATION_1_2 = new Migration(1, 2) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                // ADD COLUMN has no existence guard, so this statement relies on Room running the
                // migration only on a database that is exactly at version 1.
                database.execSQL("ALTER TABLE events ADD COLUMN timestamps TEXT");
                // CREATE TABLE IF NOT EXISTS keeps this statement harmless when the table is
                // already present.
                database.execSQL("CREATE TABLE IF NOT EXISTS `widget_data` (`clientElementId` TEXT NOT NULL, `widgetData` TEXT, `lastUpdated` INTEGER, PRIMARY KEY(`clientElementId`))");
            }
        };
        Migration MIGRATION_2_3 = new Migration(2, 3) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `init_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `initData` TEXT)");
            }
        };
        Migration MIGRATION_3_4 = new Migration(3, 4) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `storyview` (`storyId` TEXT NOT NULL PRIMARY KEY, `last_viewed_slide_index` INTEGER, `lastUpdated` INTEGER)");
                // Adds a column that stores the event properties alongside the existing event row.
                database.execSQL("ALTER TABLE events ADD COLUMN properties TEXT");
            }
        };
        Migration MIGRATION_4_5 = new Migration(4, 5) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                // Two separate ALTER statements are used because an SQLite ALTER TABLE adds one
                // column at a time.
                database.execSQL("ALTER TABLE `init_data` ADD COLUMN `ttl` INTEGER");
                database.execSQL("ALTER TABLE `init_data` ADD COLUMN `lastInitTime` INTEGER");
            }
        };
        Migration MIGRATION_5_6 = new Migration(5, 6) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `stored_events` (`eventId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventName` TEXT, `eventProperties` TEXT, `timestamp` INTEGER)");
            }
        };
        Migration MIGRATION_6_7 = new Migration(6, 7) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `feature_flags` (`featureFlagId` TEXT PRIMARY KEY NOT NULL, `key` TEXT, `inTargetGroup` INTEGER, `experimentType` TEXT, `variantId` TEXT, `payload` TEXT)");
            }
        };

        // Uses the application context so that the database does not hold on to the passed
        // activity; no destructive fallback is configured, so a version without a migration path
        // fails at open time instead of wiping data.
        this.db = Room.databaseBuilder(context.getApplicationContext(), UserDatabase.class, DB_NAME)
                .addMigrations(
                        MIGRATION_1_2,
                        MIGRATION_2_3,
                        MIGRATION_3_4,
                        MIGRATION_4_5,
                        MIGRATION_5_6,
                        MIGRATION_6_7
                ).build();
    }

    public UserDatabase getDb() {
        return this.db;
    }

    public Boolean getInitialized() {
        return isInitialized;
    }

    public void setInitialized(Boolean initialized) {
        this.isInitialized = initialized;
    }

    public Boolean getIsFeatureFlagsLoaded() {
        return this.isFeatureFlagsLoaded;
    }

    public void setIsFeatureFlagsLoaded(Boolean isFeatureFlagsLoaded) {
        this.isFeatureFlagsLoaded = isFeatureFlagsLoaded;
    }

    /**
     * Returns null both when no lifecycle callback exists yet and when it has no resumed activity.
     */
    public Activity getResumedActivity() {
        if (this.activityCallback == null || this.activityCallback.getResumedActivity() == null) {
            return null;
        }
        return this.activityCallback.getResumedActivity();
    }

    /**
     * Returns null rather than an empty list when nothing is resumed, so callers must check for
     * null.
     */
    public List<Fragment> getCurrentFragments() {
        if (this.activityCallback == null || this.activityCallback.getResumedActivity() == null) {
            return null;
        }
        return this.activityCallback.getCurrentFragments();
    }


    /**
     * Also true when the SDK is disabled, so code that waits for no study to be shown treats the
     * disabled state as busy.
     */
    public Boolean getStudyShown() {
        return isStudyShown || shouldDisablePlotline;
    }

    public Boolean getShouldDisablePlotline() {
        return shouldDisablePlotline;
    }

    public Boolean getShouldDetectOverlappingFragments() {
        return shouldDetectOverlappingFragments;
    }

    public void setStudyShown(Boolean studyShown) {
        isStudyShown = studyShown;
    }

    public Boolean shouldRegisterAttributesEvents() {
        return shouldRegisterAttributesEvents;
    }

    public void setShouldRegisterAttributesEvents(Boolean shouldRegisterAttributesEvents) {
        this.shouldRegisterAttributesEvents = shouldRegisterAttributesEvents;
    }

    public Boolean getShouldEnableFlows() {
        return shouldEnableFlows;
    }

    public void setShouldEnableFlows(Boolean shouldEnableFlows) {
        this.shouldEnableFlows = shouldEnableFlows;
    }

    public Boolean getShouldAllowConcurrentTriggers() {
        return shouldAllowConcurrentTriggers;
    }

    public void setShouldAllowConcurrentTriggers(Boolean shouldAllowConcurrentTriggers) {
        this.shouldAllowConcurrentTriggers = shouldAllowConcurrentTriggers;
    }

    /**
     * True only when the reflection check is enabled and the MaterialTextView class cannot be
     * loaded; with the check disabled it returns false without any lookup.
     */
    public Boolean getShouldUseLegacyMaterial() {
        if (shouldDisableReflectionForLegacyCheck) {
            return false;
        }

        boolean supportsMaterialTextView = true;
        try {
            Class.forName("com.google.android.material.textview.MaterialTextView");
        } catch (ClassNotFoundException e) {
            supportsMaterialTextView = false;
            DebugHelper.log("MaterialTextView is disabled");
        }

        return !supportsMaterialTextView;
    }

    public void setShouldDisableReflectionForLegacyCheck(Boolean shouldDisableReflectionForLegacyCheck) {
        this.shouldDisableReflectionForLegacyCheck = shouldDisableReflectionForLegacyCheck;
    }

    /**
     * Keeps at most 15 callbacks; a sixteenth registration is ignored.
     */
    public void registerInitCallback(InitCallback initCallback) {
        try {
            if (this.initCallbacks.size() < 15) {
                this.initCallbacks.add(initCallback);
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    public List<InitCallback> getInitCallbacks() {
        return this.initCallbacks;
    }

    /**
     * Replaces the list instead of clearing it, so a list obtained earlier from getInitCallbacks
     * keeps its entries for whoever is iterating it.
     */
    public void clearCallBacks() {
        this.initCallbacks = new ArrayList<>();
    }

    public List<FeatureFlagsLoadedListener> getFeatureFlagsLoadedListeners() {
        return this.featureFlagsLoadedListeners;
    }

    /**
     * Clears the existing list in place, so references held elsewhere become empty too.
     */
    public void clearFeatureFlagsLoadedListeners() {
        try {
            this.featureFlagsLoadedListeners.clear();
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * After initialization the callback is not stored at all, so callers must handle the ready
     * case themselves.
     */
    public void registerWidgetReadyCallback(PlotlineWidget.WidgetsReadyCallback widgetsReadyCallback) {
        try {
            if (!this.isInitialized) {
                this.widgetsReadyCallbacks.add(widgetsReadyCallback);
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    public List<PlotlineWidget.WidgetsReadyCallback>  getWidgetsReadyCallbacks() {
        return this.widgetsReadyCallbacks;
    }

    public void clearWidgetReadyCallBacks() {
        this.widgetsReadyCallbacks = new ArrayList<>();
    }

    /**
     * Ring-style buffer: with 100 events stored, adding a 101st removes the one at index 0 first,
     * so the list keeps the latest 100.
     */
    public void addPreInitEvent(String eventName, JSONObject eventProperties) {
        try {
            Pair<String, JSONObject> eventPair = new Pair<>(eventName, eventProperties);
            if (this.preInitEvents.size() >= this.maxPreInitEvents) {
                this.preInitEvents.remove(0);
            }
            this.preInitEvents.add(eventPair);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Returns a copy so callers can iterate while new events are still being added.
     */
    public List<Pair<String, JSONObject>> getPreInitEvents() {
        return new ArrayList<>(this.preInitEvents);
    }

    public void clearPreInitEvents() {
        this.preInitEvents = new ArrayList<>();
    }

    /**
     * Merges through Utils.mergeJSONObjects, so repeated calls build up one combined object rather
     * than replacing it.
     */
    public void addPreInitAttributes(JSONObject attributes) {
        this.preInitAttributes = Utils.mergeJSONObjects(this.preInitAttributes, attributes);
    }

    public JSONObject getPreInitAttributes() {
        return this.preInitAttributes;
    }

    public void clearPreInitAttributes() {
        this.preInitAttributes = new JSONObject();
    }

    public List<AttributeMonitor>  getAttributeMonitors() {
        return this.attributeMonitors;
    }

    public Map<Pair<String, String>, ComposeCoordinates> getComposeCoordinates() {
        return this.composeCoordinates;
    }

    public Set<String> getComposeWidgets() {
        return this.composeWidgets;
    }

    /**
     * Uses an empty fragment id when the caller has none.
     */
    public static void addComposeCoordinates(String composeId, RectF bounds) {
        Plotline.addComposeCoordinates(composeId, "", bounds);
    }

    /**
     * Records bounds with the current time under (current page, composeId); calling again on the
     * same page replaces the previous entry.
     */
    public static void addComposeCoordinates(String composeId, String fragmentId, RectF bounds) {
        try {
            if (!Plotline.getInstance().getShouldDisablePlotline()) {
                Plotline.getInstance().getComposeCoordinates().put(
                        new Pair<>(
                                Plotline.getInstance().getCurrentPage(),
                                composeId
                        ),
                        new ComposeCoordinates(fragmentId, bounds, System.currentTimeMillis())
                );
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Removes only the entry for the current page, so bounds added under an earlier page remain in
     * the map.
     */
    public static void removeComposeCoordinates(String composeId) {
        Plotline.getInstance().getComposeCoordinates().remove(new Pair<>(
                Plotline.getInstance().getCurrentPage(),
                composeId
        ));
    }

    public static void addComposeWidget(String composeId) {
        Plotline.getInstance().getComposeWidgets().add(composeId);
    }

    public void setIsTestUser(Boolean isTestUser) { this.isTestUser = isTestUser; }

    public void setTestUserToken(String token) { this.testUserToken = token; }

    public String getTestUserToken() { return this.testUserToken; }

    public Boolean getIsTestUser() { return this.isTestUser; }

    /**
     * Header value sent with requests: "yes" for test users, otherwise "no".
     */
    public String getIsTestUserHeader () {
        if (this.isTestUser) {
            return "yes";
        }
        return "no";
    }

    public String getCurrentPage() {
        return this.currentPage;
    }

    /**
     * Notifies the page listener synchronously with the new page after storing it.
     */
    public void setCurrentPage(String currentPage) {
        this.currentPage = currentPage;
        if (this.pageListener != null) {
            this.pageListener.onPageChange(currentPage);
        }
    }

    public void setCurrentPageListener(Flows.PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public String getFramework() { return this.framework; }

    public void setPlotlineFramework(String framework) { this.framework = framework; }

    public void setEventsBatchUploader(EventsBatchUploader eventsBatchUploader) {
        this.eventsBatchUploader = eventsBatchUploader;
    }

    public EventsBatchUploader getEventsBatchUploader() {
        return this.eventsBatchUploader;
    }

    public void setDecisionScheduler(DecisionTask decisionTask) {
        this.decisionTask = decisionTask;
    }

    public DecisionTask getDecisionTask() {
        return this.decisionTask;
    }

    public void setStudyLandscapeWidth(int studyLandscapeWidth) {
        this.studyLandscapeWidth = studyLandscapeWidth;
    }

    public int getStudyLandscapeWidth() {
        return studyLandscapeWidth;
    }

    public List<WidgetData> getWidgetsData() {
        return widgetsData;
    }

    public void setWidgetsData(List<WidgetData> widgetsData) {
        this.widgetsData = widgetsData;
    }

    public UpdateWidgetTask.WidgetsDataListener getWidgetsDataListener() {
        return widgetsDataListener;
    }

    public void setWidgetsDataListener(UpdateWidgetTask.WidgetsDataListener widgetsDataListener) {
        this.widgetsDataListener = widgetsDataListener;
    }

    private Plotline() {}

    /**
     * Lazily creates the single instance; every static entry point reaches shared state through
     * this method.
     */
    public static Plotline getInstance() {
        if (Plotline.plotline == null) {
            Plotline.plotline = new Plotline();
        }

        return Plotline.plotline;
    }

    /**
     * Writes device and app details into the shared Attributes object returned by
     * getDefaultAttributes.
     */
    public void setDefaultAttributes(
            String appVersion,
            String androidVersion,
            String appVersionCode,
            String deviceModel,
            String deviceManufacturer
    ) {
        Plotline.getInstance().getDefaultAttributes().setAppVersion(appVersion);
        Plotline.getInstance().getDefaultAttributes().setAndroidVersion(androidVersion);
        Plotline.getInstance().getDefaultAttributes().setAppVersionCode(appVersionCode);
        Plotline.getInstance().getDefaultAttributes().setDeviceModel(deviceModel);
        Plotline.getInstance().getDefaultAttributes().setDeviceManufacturer(deviceManufacturer);
    }

    /**
     * Stores the device id only when it is non-empty; a null id throws inside the try, is logged,
     * and init still runs.
     */
    public static void initAnonymousUser(Context context, String apiKey, String deviceId) {
        try {
            if (!deviceId.isEmpty()){
                PlotlineSharedPrefs.storeValue(context, "deviceId", deviceId);
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
        Plotline.init(context, apiKey);
    }

    public static void initAnonymousUser(Context context, String apiKey) {
        Plotline.initAnonymousUser(context, apiKey, "");
    }

    public static void init(Context context, String sPlotlineApiKey) {
        Plotline.init(context, sPlotlineApiKey, "");
    }

    /**
     * Registers lifecycle tracking only on the first call, then always initializes identity, and
     * starts Init only when both context and key are non-null.
     */
    public static void init(Context context, String sPlotlineApiKey, String authIdentifier) {
        if (context != null && context.getApplicationContext() != null
                && Plotline.getInstance().activityCallback == null) {
            Plotline.getInstance().activityCallback = new ActivityCallback();
            // The cast assumes that the application context is an Application instance.
            Application application = ((Application) context.getApplicationContext());
            Activity currentActivity = Track.getActivity(context);
            if (currentActivity != null && Plotline.getInstance().activityCallback != null) {
                try {
                    // Posting to the main looper makes setResumedActivity run on the main thread,
                    // after this method returns when called from that thread.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            Plotline.getInstance().activityCallback.setResumedActivity(currentActivity);
                        } catch (Exception e) {
                            DebugHelper.printStackTrace(e);
                        }
                    });
                } catch (NullPointerException e) {
                    DebugHelper.printStackTrace(e);
                }
            }
            if (Plotline.getInstance().activityCallback != null) {
                application.registerActivityLifecycleCallbacks(
                        Plotline.getInstance().activityCallback
                );
            }
        }
        // Runs before Init so that getUserId already reflects the auth identifier passed in.
        Plotline.getInstance().getIdentityManager().initialize(context, authIdentifier);
        if (context != null && sPlotlineApiKey != null) {
            Init.init(
                    context,
                    sPlotlineApiKey,
                    Plotline.getInstance().getIdentityManager().getUserId()
            );
        }
    }

    /**
     * A null apiBaseUrl keeps whatever endpoint was set before.
     */
    public static void init(
            Context context,
            String sPlotlineApiKey,
            String authIdentifier,
            String apiBaseUrl
    ) {
        if (apiBaseUrl != null) {
            Plotline.getInstance().setEndpoint(apiBaseUrl);
        }
        Plotline.init(context, sPlotlineApiKey, authIdentifier);
    }

    /**
     * The track overloads ignore a null event name and otherwise delegate to Track unchanged.
     */
    public static void track(String eventName) {
        if (eventName != null) {
            Track.track(eventName);
        }
    }

    public static void track(String eventName, Context context) {
        if (eventName != null) {
            Track.track(eventName, null, context);
        }
    }

    public static void track(String eventName, JSONObject eventProperties) {
        if (eventName != null) {
            Track.track(eventName, eventProperties);
        }
    }

    public static void track(String eventName, JSONObject eventProperties, Context context) {
        if (eventName != null) {
            Track.track(eventName, eventProperties, context);
        }
    }

    /**
     * A null attribute object is ignored rather than forwarded.
     */
    public static void identify(JSONObject attributes) {
        if (attributes != null) {
            Identify.identify(attributes);
        }
    }

    /**
     * Shows a built-in set of questions; returns silently when no activity can be resolved from
     * the context.
     */
    public static void showMockStudy(Context context) {
        List<Question> mockQuestions = Question.getMockQuestions();

        Activity activity = Track.getActivity(context);
        if (activity == null) {
            return;
        }

        StudyDialog.newInstance(
                activity,
                "mockStudy",
                mockQuestions,
                true,
                "Thanks for your input",
                false
        ).show();
    }

    /**
     * Updates the locale in memory only; the overload that takes a Context also persists it.
     */
    @Deprecated(forRemoval = true)
    public static void setLocale(String locale) {
        if (locale != null) {
            Plotline.getInstance().setsLocale(locale);
        }
    }

    public static void setLocale(Context context, String locale) {
        if (locale != null) {
            Plotline.getInstance().setsLocale(locale);
            // Saved in shared preferences under the key "locale".
            PlotlineSharedPrefs.storeValue(context, "locale", locale);
        }
    }

    /**
     * Null overrides are ignored; otherwise they are passed on to the shared color holder.
     */
    public static void setColor(JSONObject colorOverrides) {
        if (colorOverrides != null) {
            Plotline.getInstance().plotlineColors.setColor(colorOverrides);
        }
    }

    /**
     * Delegates with a null activity.
     */
    public static void trackPage(String pageId) {
        if (pageId != null) {
            Plotline.trackPage(pageId, null);
        }
    }

    /**
     * Normalizes the page id so that it carries the "a:" prefix exactly once: "home" becomes
     * "a:home", while "a:home" is kept as it is.
     */
    public static void trackPage(String pageId, Activity activity) {
        if (pageId != null) {
            String clientPageId = pageId.startsWith("a:") ? pageId : "a:" + pageId;
            // The current page is set before tracking, so anything reading getCurrentPage during
            // the track call already sees the new page.
            Plotline.getInstance().setCurrentPage(clientPageId);
            Plotline.track(clientPageId);
            // Stops the previous page's search before replacing it, so only the newest task keeps
            // running.
            if (Plotline.getInstance().elementSearchTask != null) {
                Plotline.getInstance().elementSearchTask.setShouldStop(true);
            }
            Plotline.getInstance().elementSearchTask = new ElementSearchTask(clientPageId);
            Plotline.getInstance().elementSearchTask.intervalFunction(activity);

            try {
                // Runs when a flow is visible or the SDK is disabled; the check on the active step
                // is posted to the main thread.
                if (Plotline.getInstance().getStudyShown()) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            FlowStep activeFlowStep = Flows.getInstance().activeStep;
                            // Dismisses the active step only if it is anchored to an element and
                            // its trigger events do not include the new page; unanchored steps and
                            // steps triggered by this page stay open.
                            if (activeFlowStep != null
                                    && !activeFlowStep.clientElementId.isEmpty()
                                    && activeFlowStep.triggerEvents != null
                                    && !activeFlowStep.triggerEvents.contains(clientPageId)) {
                                ActivityCallback.dismissActiveFlow();
                            }
                        } catch (Exception e) {
                            DebugHelper.printStackTrace(e);
                        }
                    });
                }
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }
        }
    }

    public static void setFramework(String framework) {
        if (framework != null) {
            Plotline.getInstance().setPlotlineFramework(framework);
        }
    }

    /**
     * Always creates and registers a fresh lifecycle callback, even when init has already
     * registered one.
     */
    public static void registerApplication(Application application) {
        if (application != null) {
            Plotline.getInstance().activityCallback = new ActivityCallback();
            if (Plotline.getInstance().activityCallback != null) {
                application.registerActivityLifecycleCallbacks(Plotline.getInstance().activityCallback);
            }
        }
    }

    /**
     * Reports true whenever getStudyShown does, which includes the disabled state.
     */
    public static boolean isPlotlineVisible() {
        return Plotline.getInstance().getStudyShown();
    }

    public static void debug(boolean shouldEnable) {
        Plotline.getInstance().setShouldEnableDebug(shouldEnable);
    }

    /**
     * A null web view disables the helper; the two-argument overload ignores null instead.
     */
    public static void setWebView(WebView webView) {
        if (webView != null) {
            WebViewHelper.getInstance().loadInterfaces(webView, null);
        } else {
            WebViewHelper.getInstance().setEnabled(false);
        }
    }

    public static void setWebView(WebView webView, Activity activity) {
        if (webView != null) {
            WebViewHelper.getInstance().loadInterfaces(webView, activity);
        }
    }

    public PlotlineEventsListener getPlotlineEventListener() {
        return Plotline.getInstance().plotlineEventsListener;
    }

    public static void setPlotlineEventsListener(PlotlineEventsListener plotlineEventsListener) {
        Plotline.getInstance().plotlineEventsListener = plotlineEventsListener;
    }

    public PlotlineRedirectListener getPlotlineRedirectListener() {
        return Plotline.getInstance().plotlineRedirectListener;
    }

    public PlotlineRedirectUrlListener getPlotlineRedirectUrlListener() {
        return Plotline.getInstance().plotlineRedirectUrlListener;
    }

    public static void setPlotlineRedirectListener(PlotlineRedirectListener plotlineRedirectListener) {
        Plotline.getInstance().plotlineRedirectListener = plotlineRedirectListener;
    }

    public static void setPlotlineRedirectUrlListener(PlotlineRedirectUrlListener plotlineRedirectUrlListener) {
        Plotline.getInstance().plotlineRedirectUrlListener = plotlineRedirectUrlListener;
    }

    /**
     * Unlike logout(Context), leaves identity and feature-flag preferences untouched and has no
     * exception guard.
     */
    @Deprecated(forRemoval = true)
    public static void logout() {
        Plotline.getInstance().setInitialized(false);
        EventsBatchUploader.stopBatchUploader();
        DecisionTask.stopDecisionTask();
        ActivityCallback.dismissActiveFlow();
        AsyncTaskHelper.executeAsyncTask(new UpdateWidgetTask(new JSONArray()));
    }

    /**
     * Marks the SDK uninitialized, stops background tasks, dismisses the flow and clears widgets
     * with an empty array before clearing identity and feature-flag preferences; an exception
     * stops the remaining steps.
     */
    public static void logout(Context context) {
        try {
            Plotline.getInstance().setInitialized(false);
            EventsBatchUploader.stopBatchUploader();
            DecisionTask.stopDecisionTask();
            ActivityCallback.dismissActiveFlow();
            AsyncTaskHelper.executeAsyncTask(new UpdateWidgetTask(new JSONArray()));
            Plotline.getInstance().getIdentityManager().logout(context);
            PlotlineFFSharedPrefs.clearAllValues(context);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Disabling dismisses any visible flow and clears completed element searches before reporting
     * the change; enabling only reports it.
     */
    public static void setShouldDisablePlotline(Boolean shouldDisablePlotline) {
        try {
            Plotline.getInstance().shouldDisablePlotline = shouldDisablePlotline;
            if (shouldDisablePlotline){
                ActivityCallback.dismissActiveFlow();
                if (Plotline.getInstance().getElementSearchTask() != null) {
                    Plotline.getInstance().getElementSearchTask().clearElementsCompletedSearch();
                }
                Utils.sendPlotlineEvent("Plotline Disabled", new JSONObject(), new JSONObject());
            } else {
                Utils.sendPlotlineEvent("Plotline Enabled", new JSONObject(), new JSONObject());
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Adds to the disabled set without removing earlier entries; the event is sent only on API 19
     * and above, where the JSONArray array constructor exists.
     */
    public static void setDisabledStepTypes(String[] stepTypes) {
        try{
            if (stepTypes != null) {
                for (String stepType : stepTypes) {
                    Plotline.getInstance().disabledStepTypes.add(stepType);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Utils.sendPlotlineEvent("Plotline Disabled",
                            new JSONObject().put("stepTypes", new JSONArray(stepTypes)),
                            new JSONObject());
                }
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    public static Set<String> getDisabledStepTypes() {
        return Plotline.getInstance().disabledStepTypes;
    }

    /**
     * Clears every disabled step type at once and reports the change with an allStepTypes flag.
     */
    public static void enableAllCampaignTypes() {
        try {
            Plotline.getInstance().disabledStepTypes.clear();
            Utils.sendPlotlineEvent("Plotline Enabled", new JSONObject().put("allStepTypes", true), new JSONObject());
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Does nothing until trackPage has created a search task.
     */
    public static void notifyScroll(){
        if (Plotline.getInstance().elementSearchTask != null) {
            Plotline.getInstance().elementSearchTask.notifyScroll();
        }
    }

    public static void showStory(Context context, String storyId, String slideId) {
        StoriesAdapter.launchStoryProgramatically(context, storyId, slideId);
    }


    public static void clearWidgetData(Context context) {
        PlotlineWidget.clearWidgetData(context);
    }

    public static void setShouldDetectOverlappingFragments(boolean shouldDetectOverlappingFragments) {
        Plotline.getInstance().shouldDetectOverlappingFragments = shouldDetectOverlappingFragments;
    }

    /**
     * The three flag queries delegate to static FeatureFlagStore methods rather than to the
     * instance field.
     */
    public static Boolean isFeatureEnabled(String featureFlagKey) {
        return FeatureFlagStore.isFeatureEnabled(featureFlagKey);
    }

    public static String getFeatureFlag(String featureFlagKey) {
        return FeatureFlagStore.getFeatureFlag(featureFlagKey);
    }

    public static String getFeatureFlagPayload(String featureFlagKey) {
        return FeatureFlagStore.getFeatureFlagPayload(featureFlagKey);
    }
    /**
     * Runs on the main thread: if flags are already loaded the listener fires right away;
     * otherwise it is queued, up to 15 listeners, and a null listener is ignored.
     */
    public static void setOnFeatureFlagsLoadedListener(
            FeatureFlagsLoadedListener featureFlagsLoadedListener
    ) {
        try {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (featureFlagsLoadedListener == null) {
                    return;
                }
                if (Plotline.getInstance().getIsFeatureFlagsLoaded()) {
                    featureFlagsLoadedListener.onLoaded();
                    return;
                }
                if (Plotline.getInstance().featureFlagsLoadedListeners.size() < 15) {
                    Plotline.getInstance().featureFlagsLoadedListeners.add(featureFlagsLoadedListener);
                }
            });
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

}
