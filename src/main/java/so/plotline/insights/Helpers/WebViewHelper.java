/*
 * Lets native flows inspect and track elements in a WebView page through a single shared instance.
 * Each query method records a listener under a random id and posts a JavaScript snippet that
 * measures elements in the page. The snippet reports back through the PlotlineNative bridge with
 * that id, and the bridge finds the listener, calls it and removes the entry. loadInterfaces must
 * run before any query, because the queries dereference the stored WebView. The bridge also lets
 * the page send track and identify calls and ask whether a study is shown.
 */
package so.plotline.insights.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Plotline;

public class WebViewHelper {

    /**
     * Created lazily by getInstance, and used by all the static query methods and the bridge.
     */
    public static WebViewHelper instance = null;
    public WebView webView;

    /**
     * Turned on by loadInterfaces; currentPage stays empty until setWebView records the hosting
     * activity.
     */
    boolean isEnabled = false;
    String currentPage = "";
    public boolean getIsEnabled() {
        return this.isEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    public static boolean isWebViewEnabled() {
        // True only after the bridge is loaded and while Plotline's current page matches the
        // recorded one. A WebView hosted in MainActivity records "a:MainActivity", so this turns
        // false once another screen becomes current.
        return getInstance().getIsEnabled() && getInstance().currentPage.equals(Plotline.getInstance().getCurrentPage());
    }

    /**
     * View contexts may be wrappers around the activity, so the base context chain is followed
     * until an Activity appears, or null is returned when there is none.
     */
    private Activity getActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    public static WebViewHelper getInstance() {
        if (instance == null) instance = new WebViewHelper();
        return instance;
    }

    public void setWebView(WebView webView, Activity activity) {
        this.webView = webView;
        if (activity == null) activity = this.getActivity(webView);
        // The "a:" prefix and the local class name form the page key compared in isWebViewEnabled.
        this.currentPage = "a:" + activity.getLocalClassName();
    }

    /**
     * Each query method's script calls back a matching bridge method, which fires only the
     * callback for that kind of request.
     */
    public interface WebElementsListener {
        void onAllElementsLoaded(JSONArray elements);
        void onElementLoaded(RectF rect);
        void onElementsPresent(List<ElementSearchObject> presentObjects);
    }

    /**
     * Pending JavaScript requests, keyed by a random id. Each entry is removed when its callback
     * arrives, or after LISTENER_EXPIRY_MILLIS if none comes. Lookups on the main thread and
     * callbacks on the bridge thread share it, so it is synchronized.
     */
    public Map<String, WebElementsListener> webElementsListenerMap = Collections.synchronizedMap(new HashMap<>());

    static final long LISTENER_EXPIRY_MILLIS = 5000;

    public void loadInterfaces(WebView webView, Activity activity) {
        WebViewHelper.getInstance().setWebView(webView, activity);
        WebViewHelper.getInstance().setEnabled(true);
        // Scripts reach these methods as window.PlotlineNative. The WebView makes the added object
        // available to pages loaded after this call.
        WebViewHelper.getInstance().webView.addJavascriptInterface(new PlotlineWebInterface(webView.getContext()), "PlotlineNative");
    }

    /**
     * Drops a pending request whose callback has not come within LISTENER_EXPIRY_MILLIS, as when
     * the page navigated or the bridge is not yet injected. Its listener is not called.
     */
    static void expireListener(String listenerId) {
        Map<String, WebElementsListener> map = WebViewHelper.getInstance().webElementsListenerMap;
        // The removal always runs on the main looper, whatever thread registered the request. It
        // does nothing if the callback has already removed the entry.
        new Handler(Looper.getMainLooper()).postDelayed(() -> map.remove(listenerId), LISTENER_EXPIRY_MILLIS);
    }

    public static String generateRandomListenerId()
    {
        // Ids are decimal strings from 0 to 9,999,999. Putting a repeated id replaces any pending
        // listener stored under it.
        SecureRandom random = new SecureRandom();
        return String.valueOf(random.nextInt(10000000));
    }


    /**
     * An element counts as hidden if it has no offset parent, has zero width or height, has no id,
     * or lies partly outside the viewport. Bottom and right get 1px of slack, but top and left get
     * none, so with an 800px-high viewport a bottom of 800.5 passes and 801.5 fails.
     */
    public static final String JS_IS_HIDDEN = "function isHidden(el) {" +
            "var rect = el.getBoundingClientRect(); " +
            "return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id || rect.top < 0 || rect.left < 0" +
                " || rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 || rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)" +
            "};";

    /**
     * Reports every element that is not hidden as its id, the page hostname as clientFragmentId,
     * and its rounded position in CSS pixels.
     */
    public static void getAllElements(WebElementsListener webElementsListener) {
        String listenerId = generateRandomListenerId();
        // When more than 10 requests are pending, the request is dropped silently and its listener
        // is never called. A request whose callback never comes frees its slot on expiry.
        if (WebViewHelper.getInstance().webElementsListenerMap.size() > 10) return;
        // The listener is stored before the script is posted, so the callback can always find it
        // unless the entry has expired.
        WebViewHelper.getInstance().webElementsListenerMap.put(listenerId, webElementsListener);
        expireListener(listenerId);
        // loadUrl runs from a post on the WebView, so the call happens on its UI thread whatever
        // thread the caller is on.
        WebViewHelper.getInstance().webView.post(new Runnable() {
            @Override
            public void run() {
                WebViewHelper.getInstance().webView.loadUrl("javascript:(function() { " +
                    "var url = new URL(window.location.href);" +
                    "var hostname = url.hostname;" +
                    "var elements = document.getElementsByTagName('*');" +
                    JS_IS_HIDDEN +
                    "var elementsArray = [];" +
                    "for (var i = 0; i < elements.length; i++) {" +
                        "var element = elements[i];" +
                        "var rect = element.getBoundingClientRect();" +
                        "var elementObject = {" +
                            "    'clientFragmentId':  hostname," +
                            "    'clientElementId': element.id," +
                            "    'position': {" +
                            "        'x': Math.round(rect.left)," +
                            "        'y': Math.round(rect.top)," +
                            "        'width': Math.round(rect.width)," +
                            "        'height': Math.round(rect.height), " +
                            "    }" +
                            "};" +
                        "if (!isHidden(element)) elementsArray.push(elementObject);" +
                    "}" +
                    "window.PlotlineNative.allElements(" + listenerId + ", JSON.stringify(elementsArray));" +
                "})()");
            }
        });
    }

    // Get X,Y co-ordinates of element

    public static void getElementPosition(String clientFragmentId, String clientElementId, WebElementsListener webElementsListener) {
        // Follows the same register, expire and post order as getAllElements; the ids are passed
        // through JSONObject.quote so that quotes inside them cannot end the script's strings.
        String listenerId = generateRandomListenerId();
        if (WebViewHelper.getInstance().webElementsListenerMap.size() > 10) return;
        WebViewHelper.getInstance().webElementsListenerMap.put(listenerId, webElementsListener);
        expireListener(listenerId);
        WebViewHelper.getInstance().webView.post(new Runnable() {
            @Override
            public void run() {
                WebViewHelper.getInstance().webView.loadUrl("javascript:(function() { " +
                        "var url = new URL(window.location.href);" +
                        "var hostname = url.hostname;" +
                        JS_IS_HIDDEN +
                        "if (hostname !== " + JSONObject.quote(clientFragmentId) + ") {" +
                            "window.PlotlineNative.viewPosition('" + listenerId + "', \"\"); return;" +
                        "}" +
                        "var element = document.getElementById(" + JSONObject.quote(clientElementId) + ");" +
                        "if (!element || isHidden(element)) {" +
                            "window.PlotlineNative.viewPosition('" + listenerId + "', \"\"); return;" +
                        "}" +
                        "var rect = element.getBoundingClientRect();" +
                        "var position = {" +
                        "        'x': Math.round(rect.left)," +
                        "        'y': Math.round(rect.top)," +
                        "        'width': Math.round(rect.width)," +
                        "        'height': Math.round(rect.height)," +
                        "};" +
                        "window.PlotlineNative.viewPosition(" + listenerId + ", JSON.stringify(position));" +
                "})()");
            }
        });
    }

    // Check presence
    public static void areViewsPresent(List<ElementSearchObject> elementSearchObjects, WebElementsListener webElementsListener) {
        String listenerId = generateRandomListenerId();
        if (WebViewHelper.getInstance().webElementsListenerMap.size() > 10) return;
        WebViewHelper.getInstance().webElementsListenerMap.put(listenerId, webElementsListener);
        expireListener(listenerId);
        // The search objects are serialized on the caller's thread and embedded as a JavaScript
        // array literal.
        JSONArray elementSearchObjectsJSON = new JSONArray();
        for (ElementSearchObject elementSearchObject : elementSearchObjects) {
            elementSearchObjectsJSON.put(elementSearchObject.toJSON());
        }
        WebViewHelper.getInstance().webView.post(new Runnable() {
            @Override
            public void run() {
                // Keeps only the objects whose fragment id equals the hostname and whose element
                // exists and is visible; the list sent back may be empty.
                WebViewHelper.getInstance().webView.loadUrl("javascript:(function() { " +
                        "function isHidden(el) {" +
                            "var rect = el.getBoundingClientRect(); " +
                            "return (el.offsetParent === null || rect.width == 0 || rect.height == 0 || !el.id || rect.top < 0 || rect.left < 0" +
                            " || rect.bottom > (window.innerHeight || document.documentElement.clientHeight) + 1 || rect.right > (window.innerWidth || document.documentElement.clientWidth) + 1)" +
                        "};" +
                        "var url = new URL(window.location.href);" +
                        "var hostname = url.hostname;" +
                        "var elementSearchObjects = " + elementSearchObjectsJSON.toString() + ";" +
                        "var elementSearchObjectsPresent = [];" +
                        "for (let i = 0; i < elementSearchObjects.length; i++) {" +
                        "   var searchObj = elementSearchObjects[i];" +
                        "   if (searchObj.clientFragmentId !== hostname) continue;" +
                        "   var element = document.getElementById(searchObj.clientElementId);" +
                        "   if (!element || isHidden(element)) continue;" +
                            "       elementSearchObjectsPresent.push(searchObj);" +
                        "} " +
                        "window.PlotlineNative.areViewsPresentJS(" + listenerId + ", JSON.stringify(elementSearchObjectsPresent));" +
                "})()");
            }
        });
    }

    /**
     * An inner class, so it works on the map of the enclosing instance, which is the shared one
     * because loadInterfaces creates it through getInstance.
     */
    public class PlotlineWebInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        public PlotlineWebInterface(Context c) {
            mContext = c;
        }

        /**
         * Runs on the WebView's bridge thread and calls the listener on that same thread. Invalid
         * JSON means the listener is not called, but the entry is still removed below.
         */
        @JavascriptInterface
        public void allElements(String listenerId, String elementsString) {
            try {
                JSONArray elementsArray = new JSONArray(elementsString);
                // Read once, as expiry on the main thread may remove the entry in between.
                WebElementsListener currentListener = webElementsListenerMap.get(listenerId);
                if (currentListener != null) {
                    currentListener.onAllElementsLoaded(elementsArray);
                }
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
            if (webElementsListenerMap.containsKey(listenerId)) {
                webElementsListenerMap.remove(listenerId);
            }

        }

        @JavascriptInterface
        public void viewPosition(String listenerId, String posString) {
            Handler handler = new Handler(Looper.getMainLooper());
            // The listener is looked up on the bridge thread and called on the main thread. The
            // entry is removed right after posting, and the lambda keeps its own reference to the
            // listener.
            WebElementsListener currentListener = webElementsListenerMap.get(listenerId);
            if (currentListener != null) {
                handler.post(() -> {
                    if (!posString.equals("")) {
                        try {
                            JSONObject posObj = new JSONObject(posString);
                            // Page coordinates are passed through pxFromDp, and right and bottom
                            // are found by adding the converted size. If pxFromDp doubles its
                            // input, x 10 and width 50 give left 20 and right 120.
                            int left = (int) PlotlineFlowUtils.pxFromDp(posObj.getInt("x"));
                            int top = (int) PlotlineFlowUtils.pxFromDp(posObj.getInt("y"));
                            int right = left + ((int) PlotlineFlowUtils.pxFromDp(posObj.getInt("width")));
                            int bottom = top + ((int) PlotlineFlowUtils.pxFromDp(posObj.getInt("height")));

                            RectF boundsRect = new RectF(left, top, right, bottom);
                            currentListener.onElementLoaded(boundsRect);
                        } catch (JSONException e) {
                            DebugHelper.printStackTrace(e);
                            // A malformed position reports null, the same as an element that was
                            // not found.
                            currentListener.onElementLoaded(null);
                        }
                    } else {
                        currentListener.onElementLoaded(null);
                    }
                });
            }
            if (webElementsListenerMap.containsKey(listenerId)) {
                webElementsListenerMap.remove(listenerId);
            }
        }

        @JavascriptInterface
        public void areViewsPresentJS(String listenerId, String resultsString) {
            // All results are parsed before the lookup, so a parse failure partway through drops
            // the whole list and the listener is not called.
            List<ElementSearchObject> presentObjects = new ArrayList<>();
            try {
                JSONArray resultsArray = new JSONArray(resultsString);
                for (int i = 0; i < resultsArray.length(); i++) {
                    ElementSearchObject elementSearchObject = new ElementSearchObject(resultsArray.getJSONObject(i));
                    presentObjects.add(elementSearchObject);
                }

                WebElementsListener currentListener = webElementsListenerMap.get(listenerId);
                if (currentListener != null) {
                    currentListener.onElementsPresent(presentObjects);
                }
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
            if (webElementsListenerMap.containsKey(listenerId)) {
                webElementsListenerMap.remove(listenerId);
            }

        }

        /**
         * Lets page scripts write to the Android log under the "Plotline" tag.
         */
        @JavascriptInterface
        public void logMessage(String toast) {
            Log.d("Plotline", toast);
        }

        @JavascriptInterface
        public boolean isPlotlineVisible() {
            // Lets the page ask whether a Plotline study is currently shown.
            return Plotline.getInstance().getStudyShown();
        }

        @JavascriptInterface
        public void track(String eventName) {
            Plotline.track(eventName);
        }

        /**
         * Properties arrive as a JSON string. If they do not parse, the error is logged and no
         * event is tracked.
         */
        @JavascriptInterface
        public void track(String eventName, String eventProps) {
            try {
                JSONObject jsonObject = new JSONObject(eventProps);
                Plotline.track(eventName, jsonObject);
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
        }

        /**
         * The traits must be a JSON object string; otherwise the error is logged and identify is
         * not called.
         */
        @JavascriptInterface
        public void identify(String userTraits) {
            try {
                JSONObject jsonObject = new JSONObject(userTraits);
                Plotline.identify(jsonObject);
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
        }
    }
}
