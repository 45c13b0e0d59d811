/*
 * Captures a page for remote registration in two stages. The static getAllElements walks the view
 * tree under the activity's content, or under a visible dialog fragment that has children. It
 * builds a JSON array with one entry per tagged, visible, non-zero-size view, giving its fragment
 * name and window position in px. It can also append web view elements converted from dp, then
 * hands the array to a listener. The task's constructor takes a bitmap and an element array of
 * that shape. doInBackground crops the bitmap, saves it as a PNG and starts an upload whose
 * returned key registers the page with its size, orientation and elements; onPostExecute notifies
 * the caller and toasts the status.
 */
package so.plotline.insights.Tasks;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Helpers.WebViewHelper;
import so.plotline.insights.Network.APICompletionCallback;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

/**
 * Runs the save and upload off the UI thread; the String result is the status message later shown
 * in a toast, with three possible values, one per exit path of doInBackground.
 */
public class ScreenshotTask extends AsyncTask<Void, Void, String> {

    /**
     * Appended directly to the files directory path, so the leading slash supplies the separator;
     * every run writes this one file, replacing the previous screenshot.
     */
    public static final String SCREENSHOT_FILE_PATH = "/lumcsbtjdersaxql.png";

    private Activity activity;
    private String activityName;
    private String outFile;
    private Bitmap bitmap;
    /**
     * Screen size captured at construction; used both as the crop size for the bitmap and as the
     * page dimensions sent to registerPage.
     */
    private int pageHeight;
    private int pageWidth;
    private JSONArray elements;

    private ScreenshotCompleteListener listener;
    /**
     * Defaults to PORTRAIT; any orientation value other than landscape, including undefined, is
     * reported as PORTRAIT.
     */
    private String pageOrientation = "PORTRAIT";

    public ScreenshotTask(Activity activity, ScreenshotCompleteListener screenshotCompleteListener, Bitmap bitmap, JSONArray positions) {
        super();

        this.activity = activity;
        this.listener = screenshotCompleteListener;
        this.elements = positions;

        this.outFile = activity.getFilesDir() + SCREENSHOT_FILE_PATH;

        this.pageHeight = PlotlineFlowUtils.getScreenHeight(activity,0);
        this.pageWidth = PlotlineFlowUtils.getScreenWidth(activity,0);

        // The page name is read now rather than in the background, so the registered page is the
        // one current when the task is created even if navigation happens before the upload
        // finishes.
        activityName = Plotline.getInstance().getCurrentPage();

        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape screenshot
            pageOrientation = "LANDSCAPE";
        }

        this.bitmap = bitmap;
    }

    @Override
    protected String doInBackground(Void... params) {
        if (bitmap == null) {
            return "Screenshot Capture Failed";
        }

        // Crops from the top-left only when the bitmap is at least the page size in both
        // dimensions, e.g. 1080x2400 with a 1080x2280 page becomes 1080x2280; a bitmap smaller in
        // either dimension is saved uncropped, since createBitmap throws for a region past the
        // source bounds.
        if (bitmap.getHeight() >= pageHeight && bitmap.getWidth() >= pageWidth) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, pageWidth, pageHeight);
        }

        File file = new File(outFile);

        try {
            FileOutputStream fOut = new FileOutputStream(file);

            // PNG is lossless, so the quality value 85 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);

            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
            // A write failure returns here, so nothing is uploaded.
            return "Screenshot Save Failed";
        }

        // The success status returned below does not depend on the upload or registration outcome;
        // registration happens only if the response carries a key.
        APIHelper.uploadScreenshotImage(activityName, outFile, new APICompletionCallback() {
            @Override
            public void onCompletion(JSONObject json) {
                try {
                    // A response without a key throws JSONException, which is only logged, so the
                    // page is not registered.
                    String key = json.getString("key");

                    // uploaded screenshot, time to register stuff
                    APIHelper.registerPage(key, activityName, pageHeight, pageWidth, elements, pageOrientation);
                } catch (JSONException e) {
                    DebugHelper.printStackTrace(e);
                }
            }
        });

        return "Screenshot Capture Successful";
    }

    @Override
    protected void onPostExecute(String status) {
        super.onPostExecute(status);

        // onPostExecute runs on the UI thread; the listener is notified there, before the toast,
        // for every status including failures.
        listener.onComplete();

        // Show failure or success
        try {
            // Toast errors are only logged and do not affect the listener, which has already been
            // notified.
            Toast.makeText(activity, status, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Callback with no arguments; callers do not receive the status string through it.
     */
    public interface ScreenshotCompleteListener {
        void onComplete();
    }


    /**
     * Method helps to get all elements on the current view
     *
     * @param activity Current activity which has elements
     * @param plotlineScreenshotPositionsCompleteListener listener to receive updates
     */
    public static void getAllElements(@NonNull Activity activity, PlotlineScreenshotPositionsCompleteListener plotlineScreenshotPositionsCompleteListener){
        //get the root viewgroup
        ViewGroup viewGroup =  activity.findViewById(android.R.id.content);

        // Stays 0 unless a dialog fragment with children is used as the root; it is then added, in
        // px like the window coordinates, to every native element's y. Web view elements do not
        // get this offset.
        int navigationBarHeightPx = 0;
        // A dialog fragment replaces the content root only if it has children; otherwise
        // visibleFragment is cleared below, so fragment naming later treats the screen as having
        // no dialog.
        DialogFragment visibleFragment = PlotlineInternal.getCurrentDialogFragment();
        DebugHelper.log("getAllElements: viewGroup Present : " + viewGroup + " Visible Fragment : " + visibleFragment);
        DebugHelper.log("getAllElements: Activity :" +  activity + " className: " + activity.getLocalClassName());
        DebugHelper.log("getAllElements: visibleFragment: " + visibleFragment);
        if (visibleFragment != null) {
            if (Utils.dialogFragmentHasChildren(visibleFragment)) {
                viewGroup = (ViewGroup) visibleFragment.getView();
                navigationBarHeightPx = (int) PlotlineFlowUtils.pxFromDp(PlotlineInternal.getNavigationBarHeightInDp(activity));
                DebugHelper.log("getAllElements: Fragment selected for screenshot :" + viewGroup);
            } else {
                visibleFragment = null;
            }
            DebugHelper.log("getAllElements: visibleFragment: viewGroup: " + viewGroup);
            DebugHelper.log("getAllElements: visibleFragment: navBarHeightOffset: " + navigationBarHeightPx);
        }
        JSONArray elementsJsonArray = new JSONArray();

        // Filled only when overlapping-fragment detection is on, and later passed to
        // isOverlappingFragmentPresent to drop views it reports as overlapped.
        List<Pair<String, RectF>> fragmentRects = new ArrayList<>();
        if (Plotline.getInstance().getShouldDetectOverlappingFragments()) {
            DebugHelper.log("getAllElements: should detect overlapping fragments enabled");
            fragmentRects.addAll(Utils.getFragmentRects());
        }
        DebugHelper.log("getAllElements: fragmentRects: " + fragmentRects);
        DebugHelper.log("getAllElements: ViewGroupChildCount: " + viewGroup.getChildCount());
        // Each top-level child of the root is flattened separately; a view counts only if
        // getPlotlineTagOrId yields a non-null id.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            ArrayList<View> views = getAllChildren(viewGroup.getChildAt(i));
            DebugHelper.log("getAllElements: children : " + views);
            for (int j = 0; j < views.size(); j++) {
                View v = views.get(j);

                String clientElementId = Utils.getPlotlineTagOrId(v);

                DebugHelper.log("getAllElements: clientElementId: " + clientElementId);
                if (clientElementId == null) {
                    continue;
                }

                // Each view on the screen has a position, but since views can overlay each other, it is sometimes necessary
                //  to compare views to see how they overlap.
                int[] upperLeftViewPosition = new int[2];
                // getLocationInWindow gives the top-left corner in px relative to the window, not
                // the screen.
                v.getLocationInWindow(upperLeftViewPosition);
                JSONObject elementJsonObject = new JSONObject();

                // Any exception while building an element is swallowed by the catch at the end,
                // dropping only that element.
                try {
                    // Adding client element id
                    if (clientElementId.contains("plotlinefloatingbutton")) {
                        // Ids containing plotlinefloatingbutton are excluded from the array.
                        continue;
                    }

                    // Stays empty for non-NATIVE frameworks; for NATIVE it names the owning
                    // fragment's class.
                    String clientFragmentId = "";
                    if (Plotline.getInstance().getFramework().equals("NATIVE") && visibleFragment == null) {
                        try {

                            // Every fragment is checked and the id is overwritten on each match,
                            // so the last fragment whose view tree resolves this id to this exact
                            // view instance wins; a search error keeps whatever was found so far.
                            List<Fragment> fragmentList = Utils.getAllFragments();
                            for (Fragment fragment : fragmentList) {
                                DebugHelper.log("getAllElements: getAllFragments: fragment: " + fragment);
                                Fragment  fragmentInternal = fragment;
                                if (fragment instanceof NavHostFragment) {
                                    NavHostFragment navHostFragment = (NavHostFragment) fragment;
                                    DebugHelper.log("getAllElements: getAllFragments: navHostFragment: " + navHostFragment);
                                    // A nav host itself is not reported; its primary navigation
                                    // fragment, which may be null, is checked instead.
                                    fragmentInternal = navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
                                    DebugHelper.log("getAllElements: getAllFragments: fragmentInternal: " + fragmentInternal);
                                }
                                if (
                                        fragmentInternal != null
                                        && fragmentInternal.isVisible()
                                        && fragmentInternal.getView() != null
                                        && Utils.findPlotlineView(activity, fragmentInternal.getView(), clientElementId) != null
                                        && Utils.findPlotlineView(activity, fragmentInternal.getView(), clientElementId) == v
                                ) {
                                    clientFragmentId = fragmentInternal.getClass().getSimpleName();
                                }
                                DebugHelper.log("getAllElements: getAllFragments: clientFragmentId: " + clientFragmentId);
                            }
                        } catch (Exception e) {
                            // Ignore the error
                            DebugHelper.printStackTrace(e);
                        }
                    } else if (Plotline.getInstance().getFramework().equals("NATIVE") && visibleFragment != null) {
                        // With a dialog root, every element is attributed to the dialog's class
                        // without searching.
                        clientFragmentId = visibleFragment.getClass().getSimpleName();
                        DebugHelper.log("getAllElements: getAllFragments: clientFragmentId2: " + clientFragmentId);
                    }
                    DebugHelper.log("Adding element with clientElementId:" +  clientElementId+ " FragmentId: " + clientFragmentId);
                    elementJsonObject.put("clientElementId", clientElementId);
                    elementJsonObject.put("clientFragmentId", clientFragmentId);

                    if (v instanceof PlotlineWidget) {
                        elementJsonObject.put("isWidget", true);
                    } else {
                        elementJsonObject.put("isWidget", false);
                    }
                    // Adding position
                    JSONObject positionJsonObject = new JSONObject();
                    positionJsonObject.put("x", upperLeftViewPosition[0]);
                    // e.g. a view at window y 300 under a dialog with a 126 px offset is stored at
                    // y 426.
                    positionJsonObject.put("y", upperLeftViewPosition[1]+navigationBarHeightPx);
                    positionJsonObject.put("width", v.getWidth());
                    positionJsonObject.put("height", v.getHeight());
                    elementJsonObject.put("position", positionJsonObject);

                    DebugHelper.log("getAllElements: Element has width: " +  v.getWidth() + " height: " + v.getHeight());
                    // Adding only if its visible to user
                    if ( v.getHeight() == 0 ||  v.getWidth() == 0) {
                        // Element height/width is 0, skip this element
                        continue;
                    }
                    DebugHelper.log("getAllElements: Element has valid height/width");
                    // The node info is filled from the view only to ask whether it is visible to
                    // the user; only visible views are added.
                    AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
                    v.onInitializeAccessibilityNodeInfo(info);
                    DebugHelper.log("getAllElements: nodeInfo" + info);
                    if (info.isVisibleToUser()) {
                        DebugHelper.log("getAllElements: nodeInfo is visible to user");
                        info.recycle();
                        // Checked after visibility, using the fragment id just computed and the
                        // rects gathered before the loop.
                        if (Plotline.getInstance().getShouldDetectOverlappingFragments()) {
                            DebugHelper.log("[Overlapping Fragment] Is Overlapping Fragment "+ clientElementId+", "+clientFragmentId);
                            if (
                                    Utils.isOverlappingFragmentPresent(v, clientFragmentId, fragmentRects)
                            ) {
                                continue;
                            }
                        }
                        DebugHelper.log("getAllElements: Adding element");
                        // Elements are appended in traversal order.
                        elementsJsonArray.put(elementJsonObject);
                    }
                } catch (Exception e) { /* Ignore silently */ }
            }
        }
        // When web view support is on, onPositionsReady is called only from onAllElementsLoaded,
        // so the caller gets nothing until the web side reports; otherwise it is called at once
        // with native elements only.
        if(WebViewHelper.isWebViewEnabled()){
            WebViewHelper.getAllElements(new WebViewHelper.WebElementsListener() {
                @Override
                public void onElementsPresent(List<ElementSearchObject> success) {
                }

                @Override
                public void onElementLoaded(RectF position) {
                }

                @Override
                public void onAllElementsLoaded(JSONArray webViewElements) {
                    // A null array still triggers the listener, with only the native elements.
                    if (webViewElements != null) {
                        for (int i = 0; i < webViewElements.length(); i++) {
                            try {
                                // Web positions arrive in dp relative to the web view; each is
                                // converted to px and shifted by the web view's window rect, with
                                // the sum truncated to int, e.g. a converted x of 27.5 plus a left
                                // of 0 is stored as 27.
                                RectF rectWebView = PlotlineFlowUtils.calculeRectInWindow(WebViewHelper.getInstance().webView);
                                JSONObject position = webViewElements.getJSONObject(i).getJSONObject("position");
                                position.put("x", (int)(PlotlineFlowUtils.pxFromDp(position.getInt("x")) + rectWebView.left));
                                position.put("y", (int)(PlotlineFlowUtils.pxFromDp(position.getInt("y")) + rectWebView.top));
                                position.put("width", (int)PlotlineFlowUtils.pxFromDp(position.getInt("width")));
                                position.put("height", (int)PlotlineFlowUtils.pxFromDp(position.getInt("height")));
                                webViewElements.getJSONObject(i).put("position", position);
                                // The position object is updated in place and re-put, then the
                                // element joins the native ones in the same array; an element
                                // whose JSON fails to parse is skipped.
                                elementsJsonArray.put(webViewElements.getJSONObject(i));
                            } catch (JSONException e) {
                                DebugHelper.printStackTrace(e);
                            }
                        }
                    }
                    plotlineScreenshotPositionsCompleteListener.onPositionsReady(elementsJsonArray);
                }
            });
        } else {
            plotlineScreenshotPositionsCompleteListener.onPositionsReady(elementsJsonArray);
        }

    }

    /**
     * Flattens a view tree depth-first. A non-group returns a list holding only itself and a group
     * with no children returns an empty list; otherwise the group is added before each child's
     * subtree, so a group with leaf children a and b yields [group, a, group, b].
     */
    public static ArrayList<View> getAllChildren(View v) {
        if (!(v instanceof ViewGroup)) {
            DebugHelper.log("getAllChildren: View is not instance of ViewGroup");
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            DebugHelper.log("getAllChildren: Adding view" + v);
            return viewArrayList;
        }
        ArrayList<View> result = new ArrayList<View>();
        ViewGroup vg = (ViewGroup) v;
        DebugHelper.log("getAllChildren: Source View: " + v);
        for (int i = 0; i < vg.getChildCount(); i++) {
            DebugHelper.log("getAllChildren: Iterating through children: " + i);
            View child = vg.getChildAt(i);
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            DebugHelper.log("getAllChildren: Adding view " + v);
            viewArrayList.addAll(getAllChildren(child));
            DebugHelper.log("getAllChildren: ArrayList after adding getAllChildren" + viewArrayList);
            DebugHelper.log("getAllChildren: ArrayList Count: " + viewArrayList.size());
            result.addAll(viewArrayList);
        }
        DebugHelper.log("getAllChildren: Result: " + result);
        DebugHelper.log("getAllChildren: ResultLength: " + result.size());
        return result;
    }
}
