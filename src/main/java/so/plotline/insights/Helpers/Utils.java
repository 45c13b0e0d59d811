/*
 * Collects static helpers for an in-app SDK: JSON-to-collection conversions, locating a target
 * view in the live hierarchy, fragment overlap checks, event dispatch to a registered listener,
 * button and bounce animations, campaign load-time bookkeeping, loader display and device memory
 * reads. getPlotlineTagOrId builds identifiers (string tags, resource entry names, React Native
 * native ids, or "CD_"-prefixed content descriptions), and the findPlotlineView overloads resolve
 * those same forms, or a text selector, back to a visible view. Shared state lives in the Plotline
 * and Flows singletons (framework name, flags, callbacks, current fragments, load-time map, active
 * loader) plus the cached RN_NATIVE_RES_ID here. Load timing expects logStart, then optionally
 * logTrigger, then endLoadTimeTracking for each campaign id.
 */
package so.plotline.insights.Helpers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.PlotlineContentView;
import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Flows;
import so.plotline.insights.Listeners.InitCallback;
import so.plotline.insights.Listeners.PlotlineEventsListener;
import so.plotline.insights.Modal.PlotlineLoader;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.LoaderSettings;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.StepStyles;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.ScreenshotTask;

/**
 * Has no instance state; its only mutable static field is RN_NATIVE_RES_ID, and any other shared
 * state is read from and written to the Plotline and Flows singletons.
 */
public class Utils {
    /**
     * Maximum string length a property value may have and still be kept by getCleanedProperties; a
     * value of exactly 300 characters is kept.
     */
    public static final int PROPERTY_VALUE_LENGTH_LIMIT = 300;
    /**
     * Supplies the 36 symbols (uppercase letters and digits) that generateRandomID draws from.
     */
    private static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "0123456789";
    public static final String METRIC_EVENTS_TYPE_ALL = "ALL";
    public static final String METRIC_EVENTS_TYPE_SELECTED = "SELECTED";

    /**
     * Keeps array order; getString also turns numbers and booleans into their string form, and any
     * entry for which it throws is logged and skipped, so the list can be shorter than the array.
     * A null array gives an empty list.
     */
    public static List<String> getListFromJSONArray(JSONArray array) {
        List<String> listArray = new ArrayList<>();
        if (array == null) return listArray;

        for (int i = 0; i < array.length(); i++) {
            try {
                listArray.add(array.getString(i));
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
        }

        return listArray;
    }

    /**
     * Reads the system resources rather than a context's, so the density reflects the device's
     * default display metrics.
     */
    public static float getScreenDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Builds a solid rectangle whose corner radius is given in dp and converted with pxFromDp.
     */
    public static GradientDrawable getRadiusDrawable(int radius, int oldBgColor) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(oldBgColor); // Changes this drawable to use a single color instead of a gradient
        int rad = (int) PlotlineFlowUtils.pxFromDp(radius);
        // Corner radii go in x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the two top corners are rounded and the bottom ones stay square.
        gd.setCornerRadii(new float[]{rad, rad, rad, rad, 0f, 0f, 0f, 0f});

        return gd;
    }

    /**
     * Same conversion as getListFromJSONArray, but duplicate strings collapse and order is lost.
     */
    public static Set<String> getSetFromJSONArray(JSONArray array) {
        Set<String> set = new HashSet<>();
        if (array == null) return set;

        for (int i = 0; i < array.length(); i++) {
            try {
                set.add(array.getString(i));
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
        }

        return set;
    }

    /**
     * Entries that are not JSON objects make getJSONObject throw; they are logged and dropped.
     */
    public static ArrayList<JSONObject> getJsonObjectListFromJSONArray(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        if (array == null) return list;

        for (int i = 0; i < array.length(); i++) {
            try {
                list.add(array.getJSONObject(i));
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
        }

        return list;
    }

    public static String getScreenOrientation() {
        int orientation = Resources.getSystem().getConfiguration().orientation;
        // Any value other than landscape, including an undefined orientation, is reported as
        // "PORTRAIT".
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return "LANDSCAPE";
            default:
                return "PORTRAIT";
        }
    }

    public static boolean isTablet() {
        Configuration configuration = Resources.getSystem().getConfiguration();
        // Masks out the size bits of screenLayout and accepts the large and xlarge size classes;
        // normal and small screens return false.
        return ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE || (configuration.screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    /**
     * Tries to get the tag of the Element. If it does not have a tag,
     * the id name of the element is returned.
     *
     * @param childElement View that we are trying to extract Tag of
     * @return returns the tag of an element, or null
     */
    public static String getPlotlineTagOrId(View childElement) {
        // A null view has no identifier, so callers get null rather than an exception.
        if (childElement == null) return null;

        // Under React Native, only a string tag or the RN native id is considered; resource ids
        // and content descriptions are never consulted on this path.
        if (Plotline.getInstance().getFramework() != null && Plotline.getInstance().getFramework().equals("REACT_NATIVE")) {
            if (childElement.getTag() != null && childElement.getTag() instanceof String)
                return childElement.getTag().toString();

            return getRNNativeId(childElement);
        } else {
            if (childElement.getTag() != null && childElement.getTag() instanceof String)
                return childElement.getTag().toString();

            // Check if Element has a static string resource ID.
            if (childElement.getId() != View.NO_ID) { // Checks if it has an ID
                // Ids created at runtime have no resource entry, so getResourceEntryName throws;
                // the exception is logged and the method falls through to the content-description
                // check.
                try {
                    // We get the resource name here which is also valid for elements with Integer IDs.
                    return childElement.getResources().getResourceEntryName(childElement.getId());
                } catch (Exception e) {
                    DebugHelper.printStackTrace(e);
                }
            }

            // If flag is not set (default being false), we check for BottomBar or Custom Nav for compat
            // If flag is set to true, we don't check above case for compat
            if (!Plotline.getInstance().getShouldUseLegacyMaterial() &&
                    (childElement instanceof BottomNavigationItemView || childElement instanceof TabLayout.TabView) &&
                    childElement.getContentDescription() != null) {
                // The "CD_" prefix marks the identifier as a content description; findPlotlineView
                // strips those three characters and searches content descriptions. For example a
                // tab described as "Home" yields "CD_Home".
                return "CD_" + childElement.getContentDescription().toString();
            }
        }

        return null;
    }

    /**
     * Function to find the View given the Plotline Id or Text in cases of the BottomNav
     *
     * @param activity              activity where the view is present
     * @param decorView             root view to search in
     * @param plotlineId            tag of the Plotline Element to be found
     * @param clientElementSelector selector describing the client element
     * @return Plotline View if found otherwise null
     */
    public static View findPlotlineView(Activity activity, View decorView, String plotlineId, ClientElementSelector clientElementSelector) {
        // A valid selector takes precedence, and plotlineId is then ignored entirely.
        if (ClientElementSelector.isValid(clientElementSelector)) {
            return findPlotlineView(activity, decorView, clientElementSelector);
        }

        return findPlotlineView(activity, decorView, plotlineId);
    }

    /**
     * Function to find the View given the Plotline Id or Text in cases of the BottomNav
     *
     * @param activity   activity where the view is present
     * @param decorView  root view to search in
     * @param plotlineId tag of the Plotline Element to be found
     * @return Plotline View if found otherwise null
     */
    public static View findPlotlineView(Activity activity, View decorView, String plotlineId) {
        // Any null argument yields null before anything is searched or logged.
        if (decorView == null || activity == null || plotlineId == null) return null;
        DebugHelper.log("Finding Element Id: " + plotlineId + " in function findPlotlineView");

        try {
            if (Plotline.getInstance().getFramework() != null && Plotline.getInstance().getFramework().equals("REACT_NATIVE")) {
                // findViewWithTag compares the string tag with equals, matching the string tags
                // that getPlotlineTagOrId returns first.
                View foundView = decorView.findViewWithTag(plotlineId);

                DebugHelper.log("Found view with tag:" + foundView);

                if (foundView != null) return foundView;
                // When no plain tag matches, the whole subtree is walked comparing RN native ids;
                // this path never tries content descriptions or resource ids.
                return findRNView(decorView, plotlineId);
            }

            View plotlineView = decorView.findViewWithTag(plotlineId);

            if (plotlineView != null) return plotlineView;

            // The length check guarantees at least one character after the prefix, so "CD_Home"
            // searches for "Home" while a bare "CD_" skips to the id lookup.
            if (plotlineId.startsWith("CD_") && plotlineId.length() > 3) {
                // Extracting the CHILD text from the client element string
                String clientElement = plotlineId.substring(3);

                // Check if Element is a Bottom Tab
                ArrayList<View> outviews = new ArrayList<>();
                decorView.findViewsWithText(outviews, clientElement, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

                // If no match is a bottom-navigation or tab view, or the legacy flag is set, the
                // search continues with the resource-id lookup below using the full identifier
                // string.
                if (outviews.size() > 0) {
                    // If flag is not set (default being false), we check for BottomBar or Custom Nav for compat
                    // If flag is set to true, we don't check above case for compat
                    if (!Plotline.getInstance().getShouldUseLegacyMaterial()) {
                        for (View view : outviews) {
                            if (view instanceof BottomNavigationItemView || view instanceof TabLayout.TabView) {
                                return view;
                            }
                        }
                    }
                }
            }

            // getIdentifier returns 0 when the app package has no id resource with this name.
            int id = activity.getResources().getIdentifier(plotlineId, "id", activity.getPackageName());

            // Only a view that reports itself visible to the user is returned, so a hidden view
            // with the matching id is skipped in favour of a later visible one.
            return findVisibleViewById(decorView, id);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }

        return null;
    }

    /**
     * True only when the window carries FLAG_LAYOUT_NO_LIMITS and the activity's own configuration
     * is landscape; a missing window or any exception gives false.
     */
    public static boolean doesActivityHaveNoLimits(Activity activity) {
        try {
            if (activity == null) return false;
            Window activityWindow = activity.getWindow();
            int orientation = activity.getResources().getConfiguration().orientation;
            boolean landscapeMode = orientation == Configuration.ORIENTATION_LANDSCAPE;

            return ((activityWindow.getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) != 0) && landscapeMode;
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }

        return false;
    }

    /**
     * Searches the decor view first and, failing that, the view of the dialog fragment
     * PlotlineInternal reports as current. The match is then walked up nthParent levels; for
     * example a selector hitting a TextView label inside a button with nthParent 1 returns the
     * button.
     */
    public static View findPlotlineView(Activity activity, View decorView, ClientElementSelector clientElementSelector) {
        try {
            View foundView = findPlotlineViewWithSelector(activity, decorView, clientElementSelector);

            if (foundView == null) {
                // Dialog fragments can sit in their own window, so their content may not be inside
                // decorView and needs its own search.
                DialogFragment dialogFragment = PlotlineInternal.getCurrentDialogFragment();
                if (dialogFragment != null) {
                    View dialogValue = dialogFragment.getView();
                    foundView = findPlotlineViewWithSelector(activity, dialogValue, clientElementSelector);
                }
            }

            if (foundView == null) return null;

            int nthParentToFind = clientElementSelector.nthParent;
            View nthParent = getNthParent(foundView, nthParentToFind);

            if (nthParent == null) return null;
            // Searching from the parent for its own id returns the parent itself when it is
            // visible, otherwise a visible descendant that shares that id, otherwise null.
            return findVisibleViewById(nthParent, nthParent.getId());
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }

        return null;
    }

    /**
     * Constructs a throwaway PlotlineWebView loaded with an empty HTML page; the instance is not
     * kept, only its construction matters. Posting to the main looper makes the construction run
     * on the main thread whatever thread calls this.
     */
    public static void initializeWebview(final Context ctx) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                DebugHelper.log("Initializing Plotline WebView for optimal load time");

                StepLayout blankDummy = new StepLayout();
                blankDummy.value = "<html><body></body></html>";
                new PlotlineWebView(ctx, blankDummy);
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }
        });
    }

    /**
     * Dispatches on the selector's type string; a type other than EQUALS, CONTAINS or REGEX leaves
     * foundView null, and any exception yields null.
     */
    public static View findPlotlineViewWithSelector(Activity activity, View decorView, ClientElementSelector clientElementSelector) {
        if (decorView == null || activity == null || !ClientElementSelector.isValid(clientElementSelector))
            return null;
        DebugHelper.log("Finding Element with Text Value: " + clientElementSelector.text + " in function findPlotlineView");

        try {
            ArrayList<View> outputViews;
            View foundView = null;

            switch (clientElementSelector.type) {
                case "EQUALS":
                    outputViews = new ArrayList<>();
                    // findViewsWithText matches views whose text contains the query, ignoring
                    // case, so the candidates still need the exact comparison below.
                    decorView.findViewsWithText(outputViews, clientElementSelector.text, View.FIND_VIEWS_WITH_TEXT);

                    for (View view : outputViews) {
                        if (view instanceof TextView) {
                            String text = ((TextView) view).getText().toString();

                            // Exact match ignoring case; there is no break, so when several views
                            // match, the last one in traversal order wins. For query "buy", views
                            // "Buy now" and "BUY" are both candidates but only "BUY" is kept.
                            if (Objects.equals(text.toLowerCase(), clientElementSelector.text.toLowerCase())) {
                                foundView = view;
                            }
                        }
                    }
                    break;
                case "CONTAINS":
                    outputViews = new ArrayList<>();
                    decorView.findViewsWithText(outputViews, clientElementSelector.text, View.FIND_VIEWS_WITH_TEXT);

                    if (outputViews.size() > 0) {
                        // CONTAINS takes the first candidate as returned, and it need not be a
                        // TextView.
                        foundView = outputViews.get(0);
                    }
                    break;
                case "REGEX":
                    foundView = searchViewsForRegex(decorView, clientElementSelector);
                    break;
            }

            return foundView;
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }

        return null;
    }

    /**
     * Depth-first pre-order walk that returns the first TextView where the pattern is found
     * anywhere in its text (find, not a full match); "\\d+ items" would match "You have 3 items
     * left". The pattern is compiled afresh for every TextView visited, and an invalid pattern
     * throws PatternSyntaxException, which the caller catches and turns into null.
     */
    private static View searchViewsForRegex(View view, ClientElementSelector clientElementSelector) {
        if (view == null) return null;

        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();

            Pattern pattern = Pattern.compile(clientElementSelector.text);
            Matcher matcher = pattern.matcher(text);

            if (matcher.find()) {
                return view;
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                View foundView = searchViewsForRegex(child, clientElementSelector);

                if (foundView != null) {
                    return foundView;
                }
            }
        }

        return null;
    }

    /**
     * Recursive walk up the parent chain: n of 0 returns the view itself, 2 returns its
     * grandparent. A negative n, a null view, or reaching a parent that is not a View (the top of
     * a window's hierarchy) yields null.
     */
    public static View getNthParent(View startingView, int n) {
        try {
            if (startingView == null || n < 0) {
                return null;
            } else if (n == 0) {
                return startingView;
            } else {
                ViewParent parent = startingView.getParent();
                if (parent instanceof View) {
                    return getNthParent((View) parent, n - 1);
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
            return null;
        }
    }

    /**
     * Depth-first pre-order search; view must not be null since getId is called on it directly.
     * Each view carrying the id is tested for visibility, and the search continues past invisible
     * ones.
     */
    public static View findVisibleViewById(View view, int id) {
        // Use recursion to search through child views
        boolean isVisible = false;

        if (view.getId() == id) {
            try {
                // Visibility comes from the accessibility node the view fills in, which accounts
                // for the view's visibility and its on-screen attachment as the framework computes
                // it; an exception leaves the view treated as invisible.
                AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                view.onInitializeAccessibilityNodeInfo(info);

                isVisible = info.isVisibleToUser();
                // The obtained node comes from a shared pool, so it is recycled once the flag has
                // been read.
                info.recycle();
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }

            if (isVisible) return view;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                View child = group.getChildAt(i);
                View result = findVisibleViewById(child, id);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Notifies every registered init callback with the reason and then clears the list. If a
     * callback throws, the loop stops there, later callbacks are not called and the list is not
     * cleared.
     */
    public static void callInitFailureCallbacks(String errorReason) {
        try {
            // Calls failure callbacks and clears instances
            for (InitCallback callback : Plotline.getInstance().getInitCallbacks()) {
                callback.onFailure(errorReason);
            }
            Plotline.getInstance().clearCallBacks();
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Cached integer id of the "view_tag_native_id" resource: null means not yet looked up, and 0
     * means getIdentifier found no such resource or the lookup threw. Once set it is never looked
     * up again.
     */
    public static Integer RN_NATIVE_RES_ID;

    public static String getRNNativeId(View view) {
        // Only the first call resolves the resource, using the package of whichever view is passed
        // first.
        if (RN_NATIVE_RES_ID == null) {
            try {
                // We try to get native RN ID from resources here
                RN_NATIVE_RES_ID = view.getResources().getIdentifier("view_tag_native_id",
                        "id", view.getContext().getPackageName());
                DebugHelper.log("Found RN Native ID: " + RN_NATIVE_RES_ID);
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);

                // Setting RN_NATIVE_RES_ID to 0 to avoid future attempts
                RN_NATIVE_RES_ID = 0;
            }
        }

        // After the lookup above the cache is never null here, so the keyed tag is always read;
        // only a String stored under that key counts as a native id.
        if (RN_NATIVE_RES_ID != null) {
            // The RN nativeID is stored as a keyed tag on the view
            Object nativeIdTag = view.getTag(RN_NATIVE_RES_ID);

            if (nativeIdTag instanceof String) return nativeIdTag.toString();
        }

        return null;
    }

    /**
     * Depth-first pre-order walk comparing each view's RN native id with search; the first exact,
     * case-sensitive match is returned.
     */
    public static View findRNView(View currentView, String search) {
        String tag = getRNNativeId(currentView);

        if (tag != null && tag.equals(search)) {
            return currentView;
        }

        if (currentView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) currentView;
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                View outputView = findRNView(viewGroup.getChildAt(i), search);

                if (outputView != null) {
                    return outputView;
                }
            }
        }

        return null;
    }

    /**
     * Plotline.track receives the properties before the listener fields below are added. The
     * listener path is skipped entirely when no listener is registered.
     */
    public static void sendPlotlineEvent(final String eventName, JSONObject properties, JSONObject tags) {
        Plotline.track(eventName, properties);

        // The listener is read once, so removing it before the posted task runs still lets this
        // event reach it on the main thread.
        final PlotlineEventsListener listener = Plotline.getInstance().getPlotlineEventListener();
        if (listener != null) {
            try {
                // Seconds since the epoch, truncated: 1700000000123 ms becomes 1700000000.
                long timestamp = System.currentTimeMillis() / 1000L;

                // A null properties object is replaced only for the listener, after track has
                // already been called with null.
                if (properties == null) {
                    properties = new JSONObject();
                }

                properties.put("timestamp", timestamp);
                properties.put("userId", Plotline.getInstance().getIdentityManager().getUserId());
                properties.put("deviceId", Plotline.getInstance().getIdentityManager().getDeviceId());

                // Tags are copied after the fixed fields, so a tag named timestamp, userId or
                // deviceId overwrites that value.
                if (tags != null) {
                    Iterator<String> keys = tags.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        properties.put(key, tags.get(key));
                    }
                }

                final JSONObject finalProperties = properties;
                // The listener always runs on the main thread, regardless of the calling thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEvent(eventName, finalProperties);
                    }
                });
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }
        }
    }

    /**
     * Copies each entry as a string value; a JSONException stops the copy and returns the entries
     * added so far. In Android's JSONObject, putting a null value removes the key, so null values
     * do not appear.
     */
    public static JSONObject convertMapToJSON(Map<String, String> map) {
        JSONObject obj = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                obj.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }

        return obj;
    }

    /**
     * Parses a JSON object string into a string map with Gson; a null payload gives null, and
     * malformed input throws Gson's syntax exception to the caller.
     */
    public static Map<String, String> convertHuaweiPushPayloadToMap(String dataPayload) {
        // Gson reads leniently, so a payload quoted with ' parses as it is, and an apostrophe
        // inside a value stays an apostrophe.
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();

        return gson.fromJson(dataPayload, type);
    }

    /**
     * This cleans the properties object by removing any value that is more than 300 characters
     */
    public static JSONObject getCleanedProperties(JSONObject properties) {
        // A null input returns null, but an unexpected failure while copying returns an empty
        // object.
        if (properties == null) return null;

        try {
            JSONObject cleanProps = new JSONObject();

            Iterator<String> it = properties.keys();

            while (it.hasNext()) {
                String key = it.next();
                try {
                    // getString converts numbers, booleans and nested objects or arrays to their
                    // string form, so a long nested value is dropped by the same length rule as a
                    // long string; a 301-character value is dropped.
                    if (properties.getString(key).length() > PROPERTY_VALUE_LENGTH_LIMIT)
                        continue;
                    cleanProps.put(key, properties.get(key));
                } catch (JSONException e) {
                    DebugHelper.printStackTrace(e);
                }
            }

            return cleanProps;
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }

        return new JSONObject();
    }

    /**
     * Every value is expected to be a JSON array; keys holding anything else are logged and left
     * out, and each array becomes a set of strings with duplicates removed. A null object throws.
     */
    public static HashMap<String, Set<String>> getHashMapFromJSONObject(JSONObject object) {
        HashMap<String, Set<String>> output = new HashMap<>();

        Iterator<String> it = object.keys();

        while (it.hasNext()) {
            String key = it.next();

            try {
                JSONArray array = object.getJSONArray(key);
                output.put(key, getSetFromJSONArray(array));
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
        }

        return output;
    }

    /**
     * Mutates and returns dest; on a key collision the value from source wins. A failure partway
     * leaves dest partly merged, and a null source leaves dest unchanged.
     */
    public static JSONObject mergeJSONObjects(JSONObject dest, JSONObject source) {
        try {
            Iterator<String> keys = source.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                dest.put(key, source.get(key));
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }

        return dest;
    }

    /**
     * Mutates dest: existing sets are extended in place, so they must be modifiable, while new
     * keys get a fresh HashSet copy so later changes to dest do not reach the sets inside source.
     */
    public static void mergeMaps(Map<String, Set<String>> dest, Map<String, Set<String>> source) {
        for (Map.Entry<String, Set<String>> entry : source.entrySet()) {
            String key = entry.getKey();
            Set<String> value = entry.getValue();

            // Check if the key exists in the destination map
            if (dest.containsKey(key)) {
                // Get the existing set from the destination map
                Set<String> destSet = dest.get(key);

                // Merge the value set into the destination set, avoiding duplicates
                destSet.addAll(value);
            } else {
                // If the key does not exist in the destination map, add the entry as is
                dest.put(key, new HashSet<>(value));
            }
        }
    }

    /**
     * Collects descendants depth-first: each child fragment is followed by its own descendants. A
     * child is listed even when hidden, but the recursion returns nothing for it, so its subtree
     * is skipped.
     */
    public static List<Fragment> getSubFragments(Fragment current) {
        List<Fragment> fragmentList = new ArrayList<>();

        // Only a visible fragment with a view is descended into; otherwise the result is empty.
        if (current == null || !current.isVisible() || current.getView() == null) {
            return fragmentList;
        }

        if (current.getChildFragmentManager() == null) {
            return new ArrayList<>();
        }

        List<Fragment> childFragments = current.getChildFragmentManager().getFragments();

        for (Fragment fragment : childFragments) {
            fragmentList.add(fragment);
            fragmentList.addAll(getSubFragments(fragment));
        }

        return fragmentList;
    }

    public static List<Fragment> getAllFragments() {
        // With overlap detection off, the current fragment list is returned as is, without child
        // fragments.
        if (!Plotline.getInstance().getShouldDetectOverlappingFragments()) {
            return Plotline.getInstance().getCurrentFragments();
        }

        List<Fragment> fragmentList = new ArrayList<>();

        try {
            // Each top-level fragment precedes its descendants; an exception partway returns
            // whatever was collected before it.
            for (Fragment fragment : Plotline.getInstance().getCurrentFragments()) {
                fragmentList.add(fragment);
                fragmentList.addAll(getSubFragments(fragment));
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }

        return fragmentList;
    }

    /**
     * Produces one (simple class name, window rectangle) pair per visible fragment whose view is
     * attached to a window, in the order getAllFragments gives. Two instances of one class share a
     * name.
     */
    public static List<Pair<String, RectF>> getFragmentRects() {
        List<Fragment> fragmentList = getAllFragments();
        List<Pair<String, RectF>> fragmentRects = new ArrayList<>();

        for (Fragment fragment : fragmentList) {
            try {
                // Fragments whose checks throw are logged and left out instead of aborting the
                // whole list.
                if (fragment.isVisible() && fragment.getView() != null & fragment.getView().getWindowToken() != null) {
                    String name = fragment.getClass().getSimpleName();
                    RectF rect = PlotlineFlowUtils.calculeRectInWindow(fragment.getView());

                    fragmentRects.add(new Pair<>(name, rect));
                }
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }
        }

        if (Plotline.getInstance().getShouldEnableDebug()) {
            DebugHelper.log("[Overlapping Fragment] Fragments Captured: " + fragmentRects);
        }

        return fragmentRects;
    }

    /**
     * Walks the rectangles from last to first, so later entries, such as child fragments listed
     * after their parents, are checked first. The first rectangle that intersects the view
     * decides: true if its name differs from fragmentId, false if it matches; no intersection at
     * all gives false.
     */
    public static boolean isOverlappingFragmentPresent(View potentialView, final String fragmentId, List<Pair<String, RectF>> rectPairs) {
        DebugHelper.log("[Overlapping Fragment] Checking for Overlapping Fragment for " + fragmentId);

        if (potentialView == null || fragmentId == null || rectPairs == null) {
            DebugHelper.log("[Overlapping Fragment] View or fragmentId or fragmentRects is null");
            return false;
        }

        RectF position = PlotlineFlowUtils.calculeRectInWindow(potentialView);

        for (int i = rectPairs.size() - 1; i >= 0; i--) {
            Pair<String, RectF> fragmentRects = rectPairs.get(i);

            // RectF.intersects needs overlapping area, so rectangles that only share an edge do
            // not count. With pairs [A, B] both overlapping the view and fragmentId "A", B is
            // checked first and the result is true.
            if (RectF.intersects(position, fragmentRects.second)) {
                if (fragmentId.equals(fragmentRects.first)) {
                    DebugHelper.log("[Overlapping Fragment] Same Fragment Found: " + fragmentRects.first + " with position " + fragmentRects.second);
                    return false;
                } else {
                    DebugHelper.log("[Overlapping Fragment] Overlapping Fragment Found: " + fragmentRects.first + " with position " + fragmentRects.second);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Works on a clone so the caller's styles keep their values; the copy draws an outline look
     * with the text and a 1-unit border in the fill color and a transparent background.
     */
    public static void setButtonInitialState(Context ctx, StepLayout button, StepStyles styles, TextView tv, String data, Boolean external) {
        StepStyles copyStyles = styles.clone();

        copyStyles.fontColor = styles.bgColor;
        copyStyles.bgColor = "#00000000"; // FULL TRANSPARENT COLOR
        copyStyles.borderColor = styles.bgColor;
        copyStyles.borderSize = 1;

        PlotlineContentView.setTextStyle(ctx, button, copyStyles, tv, data, external);
    }

    /**
     * Starts from the outlined state and, over 600 ms, fades the fill from transparent to bgColor
     * while the text goes from bgColor to fontColor, both at once. Color.parseColor throws on a
     * malformed color string, and that is not caught here.
     */
    public static void animateButton(Context ctx, final StepLayout button, final StepStyles styles, final TextView tv, String data) {
        setButtonInitialState(ctx, button, styles, tv, data, false);

        final int endBgColor = Color.parseColor(styles.bgColor);
        final int endFontColor = Color.parseColor(styles.fontColor);

        final int duration = 600;

        final GradientDrawable bg;

        // An existing GradientDrawable background is reused so its shape is kept; otherwise a new
        // one with the style's corner radius is installed before the animation starts.
        if (tv.getBackground() instanceof GradientDrawable) {
            bg = (GradientDrawable) tv.getBackground();
        } else {
            bg = new GradientDrawable();
            bg.setCornerRadius(styles.borderRadius.intValue());
            tv.setBackground(bg);
        }

        // ValueAnimator for background color
        ValueAnimator bgColorAnimation = null;

        // ValueAnimator.ofArgb exists only from API 21, so below that both animators stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bgColorAnimation = ValueAnimator.ofArgb(Color.parseColor("#00000000"), endBgColor);
        }

        if (bgColorAnimation != null) {
            bgColorAnimation.setDuration(duration);
            bgColorAnimation.addUpdateListener(animation -> bg.setColor((int) animation.getAnimatedValue()));
        }

        // ValueAnimator for text color
        ValueAnimator textColorAnimation = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textColorAnimation = ValueAnimator.ofArgb(endBgColor, endFontColor);
        }

        if (textColorAnimation != null) {
            textColorAnimation.setDuration(duration);
            textColorAnimation.addUpdateListener(animation -> tv.setTextColor((int) animation.getAnimatedValue()));
        }

        // Combine both animations into a single AnimatorSet
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(bgColorAnimation, textColorAnimation);
        animatorSet.start();
    }

    /**
     * Maps layout sizes: -1.0 gives MATCH_PARENT, 0.0 gives WRAP_CONTENT, a positive value is
     * treated as dp, converted with pxFromDp and truncated to int, and any other negative value
     * such as -2.5 gives WRAP_CONTENT.
     */
    public static int getFormattedSize(double size) {
        if (size == -1.0) return ViewGroup.LayoutParams.MATCH_PARENT;
        if (size == 0.0) return ViewGroup.LayoutParams.WRAP_CONTENT;
        if (size > 0.0) return (int) PlotlineFlowUtils.pxFromDp((float) size);

        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Duplicate story ids collapse into one entry; a null list gives an empty set.
     */
    public static Set<String> getStoryIdsArray(List<Story> storyList) {
        Set<String> storyIds = new HashSet<>();

        if (storyList != null) {
            for (Story story : storyList) {
                storyIds.add(story.storyId);
            }
        }

        return storyIds;
    }

    /**
     * Moves the view between 20 px above its position and its resting position, 800 ms each way,
     * reversing forever; the animator is not returned, so nothing here stops it.
     */
    public static void startBounceAnimation(View view) {
        final float TRANSLATION_Y_MAX = -20f;
        final float TRANSLATION_Y_MIN = 0;

        ValueAnimator animator = ValueAnimator.ofFloat(TRANSLATION_Y_MAX, TRANSLATION_Y_MIN);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(800);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);

        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            view.setTranslationY(value);
        });

        animator.start();
    }

    /**
     * Output is "PL-" followed by length random symbols grouped in fours; length 10 gives a form
     * like PL-AB12-CD34-EF. A length of 0 or less gives just "PL-".
     */
    public static String generateRandomID(int length) {
        StringBuilder builder = new StringBuilder();

        SecureRandom rnd = new SecureRandom();

        builder.append("PL-");

        for (int i = 0; i < length; i++) {
            // A dash goes before every fourth symbol except the first, so no trailing dash appears
            // when length is a multiple of 4.
            if (i > 0 && i % 4 == 0) {
                builder.append('-');
            }

            int index = rnd.nextInt(ALPHA_NUMERIC_STRING.length());
            builder.append(ALPHA_NUMERIC_STRING.charAt(index));
        }

        return builder.toString();
    }

    // Method to compare two strings considering nullability
    public static boolean isStringEqual(String string1, String string2) {
        // Check if both strings are null or non-null and equal
        if (string1 == null && string2 == null) {
            return true;
        }
        if (string1 != null && string2 != null) {
            return string1.equals(string2);
        }
        return false;
    }

    /**
     * Starts a timer for each campaign id with no trigger time yet; calling it again for the same
     * id restarts the timer. A null list is logged and ignored.
     */
    public static void logStart(List<Campaign> campaigns) {
        try {
            for (Campaign campaign : campaigns) {
                Plotline.getInstance().getLoadTimeMap().put(campaign.id, new Pair<>(System.currentTimeMillis(), null));
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Records the trigger time only for ids logStart registered, keeping the original start; a
     * repeated call overwrites the earlier trigger time.
     */
    public static void logTrigger(String campaignId) {
        try {
            if (Plotline.getInstance().getLoadTimeMap().containsKey(campaignId)) {
                Pair<Long, Long> timePair = Plotline.getInstance().getLoadTimeMap().get(campaignId);

                Plotline.getInstance().getLoadTimeMap().put(campaignId, new Pair<>(timePair.first, System.currentTimeMillis()));
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * @param campaignId Campaign Id for which we are tracking load time
     * @return Pair of API Time and Load Time, null if campaignId is not present in the load time map
     */
    public static Pair<Long, Long> endLoadTimeTracking(String campaignId) {
        try {
            if (!Plotline.getInstance().getLoadTimeMap().containsKey(campaignId)) return null;

            Pair<Long, Long> timePair = Plotline.getInstance().getLoadTimeMap().get(campaignId);
            if (timePair == null) return null;

            Long startTime = timePair.first;
            Long triggerTime = timePair.second;
            Long endTime = System.currentTimeMillis();

            // With start 1000, trigger 1400 and end 2000 (ms), loadTime is 1000 and apiTime 400;
            // without a trigger, apiTime is null.
            Long loadTime = endTime - startTime;
            Long apiTime = (triggerTime == null) ? null : triggerTime - startTime;

            // The entry is removed, so a second call for the same id returns null until logStart
            // runs again.
            Plotline.getInstance().getLoadTimeMap().remove(campaignId);

            return new Pair<>(apiTime, loadTime);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }

        return null;
    }

    /**
     * Uses the loader settings of the first campaign, in list order, that asks for a loader; if
     * none does, nothing is shown.
     */
    public static void showLoader(List<Campaign> campaigns) {
        LoaderSettings loaderSettings = null;

        for (Campaign campaign : campaigns) {
            if (campaign.loaderSettings != null && campaign.loaderSettings.shouldShowLoader) {
                loaderSettings = campaign.loaderSettings;
                break;
            }
        }

        if (loaderSettings == null) return;
        final LoaderSettings finalLoaderSettings = loaderSettings;

        // The loader is built and shown on the main thread and then registered with Flows as the
        // active loader, where other code can find it.
        new Handler(Looper.getMainLooper()).post(() -> {
            PlotlineLoader loader = new PlotlineLoader(finalLoaderSettings);
            loader.showLoader();
            Flows.getInstance().setActiveLoader(loader);
        });
    }

    /**
     * True only when the dialog's root view is a ViewGroup with at least one child and
     * ScreenshotTask.getAllChildren on that first child returns a non-empty collection; a missing
     * view or any exception gives false.
     */
    public static boolean dialogFragmentHasChildren(DialogFragment dialogFragment) {
        try {
            ViewGroup rootView = (ViewGroup) dialogFragment.getView();

            if (rootView != null && rootView.getChildCount() > 0) {
                return !ScreenshotTask.getAllChildren(rootView.getChildAt(0)).isEmpty();
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }

        return false;
    }

    /**
     * Immutable pair of available and total memory, both in whole megabytes.
     */
    public static class DeviceRam {
        public final long availMB;
        public final long totalMB;

        public DeviceRam(long availMB, long totalMB) {
            this.availMB = availMB;
            this.totalMB = totalMB;
        }
    }

    /**
     * Reads memory figures from the ActivityManager service; a null context or any failure returns
     * null, so callers must check.
     */
    public static DeviceRam getDeviceRam(Context ctx) {
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Integer division truncates: 4294967296 bytes gives 4096 MB, and anything under 1 MB
            // gives 0.
            long availMB = mi.availMem / 1048576L;      // 1024 * 1024
            long totalMB = mi.totalMem / 1048576L;      // 1024 * 1024
            return new DeviceRam(availMB, totalMB);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }

        return null;
    }
}
