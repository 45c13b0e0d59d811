/*
 * Supplies the SDK's default ways to find UI elements and take screenshots, held as two
 * replaceable callbacks on one lazily created shared instance. The position callback first looks
 * for a native view. If none is found, it falls back to recorded Compose coordinates for the
 * current page, and then to a WebView search when that is enabled. Results reach the caller
 * through listeners: some are called synchronously, others only after a post to the view or a
 * WebView reply. The screenshot callback copies either the activity window or a visible dialog's
 * window into a bitmap. The static setters let callers swap either callback on the shared
 * instance.
 */
package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Flows;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Helpers.WebViewHelper;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.ComposeCoordinates;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.ScreenshotTask;

public class PlotlineInternal {
    private static PlotlineInternal plotlineInternal;

    /**
     * Creates the shared instance on the first call and returns that same instance on every later
     * call.
     */
    public static PlotlineInternal getInstance() {
        if (plotlineInternal == null) {
            plotlineInternal = new PlotlineInternal();
        }

        return plotlineInternal;
    }

    /**
     * Default position callback, used until setPositionCallback installs another one.
     */
    private PlotlineViewPositionCallback viewPositionCallback = new PlotlineViewPositionCallback() {

        @Override
        public void getAllElements(final Activity activity, final PlotlineScreenshotPositionsCompleteListener plotlineShotPositionsCompleteListener) {
            // ScreenshotTask gathers the native element positions, and this lambda then appends
            // Compose entries. The listener receives the array even if building a Compose entry
            // throws partway, because the catch sits before the listener call.
            ScreenshotTask.getAllElements(activity, positions -> {
                try {
                    // Add visible compose elements of the current page to the collected positions
                    Map<Pair<String, String>, ComposeCoordinates> composeCoords = Plotline.getInstance().getComposeCoordinates();
                    // Keys are pairs of page and element id. Only entries for the current page
                    // whose rectangle is on screen are added, and the null argument means no
                    // margin filter is applied.
                    for (Pair<String, String> key : composeCoords.keySet()) {
                        ComposeCoordinates val = composeCoords.get(key);
                        if (val != null && key.first.equals(Plotline.getInstance().getCurrentPage()) && PlotlineFlowUtils.isViewVisibleInScreen(activity, val.coordinates, null)) {
                            JSONObject position = new JSONObject();
                            position.put("clientElementId", key.second);
                            position.put("clientFragmentId", val.fragmentId);
                            position.put("isWidget", Plotline.getInstance().getComposeWidgets().contains(key.second));
                            JSONObject bounds = new JSONObject();
                            // Bounds are truncated to whole numbers, so left 10.7 and width 99.9
                            // become x 10 and width 99.
                            bounds.put("x", (int) val.coordinates.left);
                            bounds.put("y", (int) val.coordinates.top);
                            bounds.put("width", (int) val.coordinates.width());
                            bounds.put("height", (int) val.coordinates.height());
                            position.put("position", bounds);
                            DebugHelper.log("Adding position for " + position);
                            positions.put(position);
                        }
                    }
                } catch (Exception e) {
                    DebugHelper.printStackTrace(e);
                }
                plotlineShotPositionsCompleteListener.onPositionsReady(positions);
            });
        }

        @Override
        public void getViewPosition(Activity activity, String screen, String elementId, ClientElementSelector elementSelector, PlotlineViewPositionCompleteListener listener) {

            final View view = Flows.getElementInActivity(activity, screen, elementId, elementSelector);
            if (view == null) {
                // It is possible that it is a compose view, lets try to get coordinates for it
                if (Plotline.getInstance().getComposeCoordinates().containsKey(new Pair<>(Plotline.getInstance().getCurrentPage(), elementId))) {
                    ComposeCoordinates coords = Plotline.getInstance().getComposeCoordinates().get(new Pair<>(Plotline.getInstance().getCurrentPage(), elementId));
                    if (coords != null) {
                        // Coordinates are used only if they were recorded more than 500 ms ago and
                        // their fragment id matches the requested screen. A timestamp of now minus
                        // 300 ms fails this test and falls through to the WebView search.
                        if (coords.timestamp < System.currentTimeMillis() - 500 && Utils.isStringEqual(screen, coords.fragmentId)) {
                            // Compose entries carry a single rectangle, so it serves as both the
                            // screen position and the window position.
                            listener.onViewReady(new ViewPosition(coords.coordinates, coords.coordinates));
                            return;
                        }
                    }
                }

                if (WebViewHelper.isWebViewEnabled()) {
                    DebugHelper.log("Search all elements in WebView");
                    // Only onElementLoaded answers the listener here; the other two callbacks are
                    // left empty for this lookup.
                    WebViewHelper.getElementPosition(screen, elementId, new WebViewHelper.WebElementsListener() {
                        @Override
                        public void onAllElementsLoaded(JSONArray allPositions) {

                        }

                        @Override
                        public void onElementLoaded(RectF rect) {
                            if (rect == null) {
                                listener.onViewReady(null);
                                return;
                            }

                            // The web rectangle is relative to the WebView, so it is shifted by
                            // the WebView's window rectangle. An element at (10, 20) inside a
                            // WebView that starts at (0, 200) ends up at (10, 220).
                            RectF offset = PlotlineFlowUtils.calculeRectInWindow(WebViewHelper.getInstance().webView);

                            RectF finalRect = new RectF(rect.left + offset.left, rect.top + offset.top, rect.right + offset.left, rect.bottom + offset.top);
                            ViewPosition viewPosition = new ViewPosition(finalRect, finalRect);
                            listener.onViewReady(viewPosition);
                        }

                        @Override
                        public void onElementsPresent(List<ElementSearchObject> presentObjects) {

                        }
                    });
                } else {
                    listener.onViewReady(null);
                }
                // Returns here so the native path below never runs with a null view.
                return;
            }

            // The visibility check runs later from the view's message queue, so the listener is
            // called asynchronously even when the view was found right away.
            view.post(new Runnable() {
                public void run() {
                    boolean visibleToUser = false;
                    try {
                        // If reading the accessibility node throws, visibleToUser stays false and
                        // the listener gets null.
                        AccessibilityNodeInfo nodeInfo = AccessibilityNodeInfo.obtain();
                        view.onInitializeAccessibilityNodeInfo(nodeInfo);
                        visibleToUser = nodeInfo.isVisibleToUser();
                        nodeInfo.recycle();
                    } catch (Exception e) {
                        DebugHelper.printStackTrace(e);
                    }

                    if (visibleToUser) {
                        // Reports the screen rectangle and the window rectangle together.
                        ViewPosition viewPosition = new ViewPosition(PlotlineFlowUtils.calculeRectOnScreen(view), PlotlineFlowUtils.calculeRectInWindow(view));
                        listener.onViewReady(viewPosition);
                    } else {
                        listener.onViewReady(null);
                    }
                }
            });
        }

        // Synchronous check used by areViewsPresent, applied in this order: element lookup,
        // Compose fallback, optional accessibility check, margin check, then the zero-size check.
        public boolean isViewPresent(Activity activity, String activePage, String elementId, JSONArray marginFilter, ClientElementSelector clientElementSelector) {
            boolean visibleToUser = true;
            final View view = Flows.getElementInActivity(activity, activePage, elementId, clientElementSelector);

            if (view == null) {
                // It is possible that it is a compose view, lets try to get coordinates for it
                if (Plotline.getInstance().getComposeCoordinates().containsKey(new Pair<>(Plotline.getInstance().getCurrentPage(), elementId))) {
                    ComposeCoordinates coords = Plotline.getInstance().getComposeCoordinates().get(new Pair<>(Plotline.getInstance().getCurrentPage(), elementId));
                    // Coords must be at least 500ms old, visible within the margins and belong to the active page
                    if (coords.timestamp < System.currentTimeMillis() - 500 && PlotlineFlowUtils.isViewVisibleInScreen(activity, coords.coordinates, marginFilter) && Utils.isStringEqual(activePage, coords.fragmentId)) {
                        return true;
                    }
                }
                // A view that is missing and has no usable Compose entry counts as absent; there
                // is no WebView lookup on this path.
                return false;
            }

            try {
                // Android does not give correct view properties so its not possible to find out if the view is strictly hidden 100%,
                // so by default is true and only the place where its possible to identify we set it to false
                if (Plotline.getInstance().getShouldCheckAccessibilityNodeInfo()) {
                    AccessibilityNodeInfo nodeInfo = AccessibilityNodeInfo.obtain();
                    view.onInitializeAccessibilityNodeInfo(nodeInfo);
                    visibleToUser = nodeInfo.isVisibleToUser();
                    nodeInfo.recycle();
                }

                DebugHelper.log("Element Visibility for elementID " + elementId + " is " + visibleToUser);

                // Margins are checked only when a filter is supplied and the view has not already
                // been judged hidden.
                if (visibleToUser && marginFilter != null) {
                    ViewPosition viewPosition = new ViewPosition(PlotlineFlowUtils.calculeRectOnScreen(view), PlotlineFlowUtils.calculeRectInWindow(view));

                    // Treat the view as absent when it lies outside the allowed screen margins
                    if (!PlotlineFlowUtils.isViewVisibleInScreen(activity, viewPosition.getViewPositionWindow(0, 0), marginFilter)) {
                        DebugHelper.log("Element going out of screen with elementID " + elementId);
                        return false;
                    }
                }

                // A view with zero width or zero height counts as absent, even if accessibility
                // reports it as visible.
                if (view.getWidth() == 0 || view.getHeight() == 0) {
                    return false;
                }

            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
                // Any exception during these checks means the element is reported as absent.
                return false;
            }
            return visibleToUser;
        }

        @Override
        public View getView(Activity activity, String screen, String elementId, ClientElementSelector clientElementSelector) {
            return Flows.getElementInActivity(activity, screen, elementId, clientElementSelector);
        }

        @Override
        public void areViewsPresent(final Activity activity, final List<ElementSearchObject> elementSearchObjects, PlotlineViewsPresenceListener plotlineViewsPresenceListener) {
            final List<ElementSearchObject> presentElements = new ArrayList<>();
            // Empty input is answered at once with an empty list, and the WebView is never
            // queried.
            if (elementSearchObjects.size() == 0) {
                plotlineViewsPresenceListener.onViewsPresent(presentElements);
                return;
            }

            // Native and Compose checks run synchronously first and fill presentElements before
            // any web results arrive.
            for (ElementSearchObject elementSearchObject : elementSearchObjects) {
                if (isViewPresent(activity, elementSearchObject.clientFragmentId, elementSearchObject.clientElementId, elementSearchObject.marginFilter, elementSearchObject.clientElementSelector)) {
                    presentElements.add(elementSearchObject);
                }
            }

            if (WebViewHelper.isWebViewEnabled()) {
                DebugHelper.log("Checking for elements in WebView");
                // The whole input list is sent, not just the items still missing after the native
                // pass.
                WebViewHelper.areViewsPresent(elementSearchObjects, new WebViewHelper.WebElementsListener() {
                    @Override
                    public void onAllElementsLoaded(JSONArray allPositions) {

                    }

                    @Override
                    public void onElementLoaded(RectF rectF) {

                    }

                    @Override
                    public void onElementsPresent(List<ElementSearchObject> presentObjects) {
                        DebugHelper.log("Found elements in Webview:" + presentObjects.size());
                        // Web matches are appended to the same list the native pass filled, and
                        // the listener receives that combined list.
                        presentElements.addAll(presentObjects);
                        plotlineViewsPresenceListener.onViewsPresent(presentElements);
                    }
                });
            } else {
                plotlineViewsPresenceListener.onViewsPresent(presentElements);
            }
        }
    };

    /**
     * Converts the system navigation bar height from pixels to dp, truncating the result; for
     * example, 126 px at density 3.0 gives 42. If the platform dimension lookup returns 0, the
     * method returns 0.
     */
    public static int getNavigationBarHeightInDp(Activity activity) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            int navBarHeight = resources.getDimensionPixelSize(resourceId);
            DisplayMetrics metrics = resources.getDisplayMetrics();
            return (int) (navBarHeight / metrics.density);
        }
        return 0;
    }

    /**
     * Depth-first search for a dialog fragment. The fragment itself is returned if it is a
     * DialogFragment; otherwise the first match among its child fragments is returned. A fragment
     * that is invisible or has no view ends the search on that branch.
     */
    public static DialogFragment checkForDialogFragment(Fragment fragment) {
        if (fragment == null || !fragment.isVisible() || fragment.getView() == null) {
            return null;
        }

        if (fragment instanceof DialogFragment) {
            return ((DialogFragment) fragment);
        } else {
            if (fragment.getChildFragmentManager() == null) {
                return null;
            }

            for (Fragment childFragment : fragment.getChildFragmentManager().getFragments()) {
                DialogFragment innerFragment = checkForDialogFragment(childFragment);
                if (innerFragment != null) {
                    return innerFragment;
                }
            }
        }

        return null;
    }

    public static DialogFragment getCurrentDialogFragment() {
        try {
            // Dealing with Fragments Only for Native
            if (Plotline.getInstance().getFramework() == null || !Plotline.getInstance().getFramework().equals("NATIVE")) {
                return null;
            }

            for (Fragment resumedFragment : Plotline.getInstance().getCurrentFragments()) {
                DialogFragment dialogFragment = checkForDialogFragment(resumedFragment);
                // Returns the first dialog found whose root view is a ViewGroup; dialogs with any
                // other view are skipped.
                if (dialogFragment != null && dialogFragment.getView() instanceof ViewGroup) {
                    return dialogFragment;
                }
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }

        return null;
    }

    /**
     * Default screenshot callback, used until setScreenshotCallback installs another one.
     */
    private PlotlineScreenshotCallback screenshotCallback = new PlotlineScreenshotCallback() {
        @Override
        public void onScreenshot(final Activity activity, final PlotlineScreenshotBitmapCallback plotlineScreenshotBitmapCallback) {
            // The dialog is looked up first so that its window can be captured in place of the
            // activity window.
            final DialogFragment visibleDialogFragment = getCurrentDialogFragment();
            final View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            // The content view's root gives the window's top view, and that view's size sets the
            // bitmap size.
            View screenView = rootView.getRootView();

            // PixelCopy.request taking a Window needs API 26, so older devices take the
            // drawing-cache path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final Bitmap bitmap = Bitmap.createBitmap(screenView.getWidth(), screenView.getHeight(), Bitmap.Config.ARGB_8888);
                int[] location = new int[2];
                // The view's location in its window becomes the top-left corner of the copy
                // rectangle.
                screenView.getLocationInWindow(location);

                Window window = activity.getWindow();
                // The dialog's window is used only if the dialog and its window exist and Utils
                // reports that the dialog has children.
                if (visibleDialogFragment != null && visibleDialogFragment.getDialog() != null && visibleDialogFragment.getDialog().getWindow() != null && Utils.dialogFragmentHasChildren(visibleDialogFragment)) {
                    window = visibleDialogFragment.getDialog().getWindow();
                }

                try {
                    // The copy completes asynchronously, and its result is delivered on the main
                    // looper. Any result other than SUCCESS, and any exception thrown by the
                    // request, is reported as a null bitmap.
                    PixelCopy.request(window,
                            new Rect(location[0], location[1], location[0] + screenView.getWidth(), location[1] + screenView.getHeight()),
                            bitmap,
                            new PixelCopy.OnPixelCopyFinishedListener() {
                                @Override
                                public void onPixelCopyFinished(int copyResult) {
                                    if (copyResult == PixelCopy.SUCCESS) {
                                        plotlineScreenshotBitmapCallback.onBitmap(bitmap);
                                    } else {
                                        plotlineScreenshotBitmapCallback.onBitmap(null);
                                    }
                                }
                            },
                            new Handler(Looper.getMainLooper()));
                } catch (Exception e) {
                    plotlineScreenshotBitmapCallback.onBitmap(null);
                }
            } else {
                // Pre-API 26 fallback: the drawing cache is copied with createBitmap before it is
                // disabled, so the callback gets its own bitmap rather than the view's cache.
                screenView.setDrawingCacheEnabled(true);
                final Bitmap bitmap = Bitmap.createBitmap(screenView.getDrawingCache());
                screenView.setDrawingCacheEnabled(false);
                plotlineScreenshotBitmapCallback.onBitmap(bitmap);
            }
        }
    };

    /**
     * Replaces the callback on the shared instance; later getViewPositionCallback calls return the
     * new one.
     */
    public static void setPositionCallback(PlotlineViewPositionCallback callback) {
        getInstance().setViewPositionCallback(callback);
    }

    public static void setScreenshotCallback(PlotlineScreenshotCallback screenshotCallback) {
        getInstance().setScreenCallback(screenshotCallback);
    }

    public PlotlineViewPositionCallback getViewPositionCallback() {
        return viewPositionCallback;
    }

    public void setViewPositionCallback(PlotlineViewPositionCallback viewPositionCallback) {
        this.viewPositionCallback = viewPositionCallback;
    }

    public PlotlineScreenshotCallback getScreenshotCallback() {
        return screenshotCallback;
    }

    public void setScreenCallback(PlotlineScreenshotCallback screenshotCallback) {
        this.screenshotCallback = screenshotCallback;
    }
}
