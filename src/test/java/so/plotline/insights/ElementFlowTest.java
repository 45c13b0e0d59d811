/*
 * Drives element-anchored flow steps against a Robolectric activity holding one button at a fixed
 * offset, and checks where each step's content lands and what removes it. Most tests load init
 * data listing ELEMENT flows, put a trigger reply whose single step points at an element id, then
 * track a page so the SDK requests and renders that step. The helpers poll the decor view for the
 * step's text while advancing the main looper's clock, and read the anchor's window rectangle to
 * compare positions. Anchors come from a view tag, from Compose coordinates registered by id, and
 * from a WebView whose script bridge the test answers itself. The last test calls
 * Flows.getElementInActivity directly to check lookups by tag, id name and text selector.
 */
package so.plotline.insights;

import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.plotline.insights.FlowViews.ElementSearchObject;
import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Helpers.WebViewHelper;
import so.plotline.insights.Models.ClientElementSelector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ElementFlowTest extends SdkTestCase {
    static {
        // Robolectric marks windows visible only on request; the SDK shows steps only at anchors visible to the user.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
    }

    FrameLayout root;
    Button anchor;

    @Before
    public void setUpPage() {
        // Flows.flows is static, so it is cleared here to keep flows from an earlier test out of
        // this one.
        Flows.flows = null;
        root = new FrameLayout(activity);
        anchor = new Button(activity);
        anchor.setTag("anchor");
        // The anchor is 120 by 60 px with its left edge 40 px and its top 200 px inside the root,
        // so its window centre line sits at 100 px plus the root's own left offset.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(120, 60);
        params.leftMargin = 40;
        params.topMargin = 200;
        root.addView(anchor, params);
        activity.setContentView(root);
        // Lets layout run before any test reads the anchor's size or location; without it the
        // anchor rect would still be zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A step of the type on page a:TYPE at the element, which closes by tracking "closed TYPE". */
    static JSONObject step(String type, String elementId) throws Exception {
        // Builds the step JSON by concatenation, so type and elementId must not contain quotes.
        // showBackdrop is true only for SPOTLIGHT, and the text is "3" for BADGE and "TYPE text"
        // for every other type, which is what text() searches for. For example step("BANNER",
        // "anchor") gives stepId "BANNER-1", trigger "a:BANNER" and a close action that tracks
        // "closed BANNER".
        return new JSONObject("{\"stepId\":\"" + type + "-1\",\"stepType\":\"" + type + "\",\"triggerEvents\":[\"a:" + type + "\"],"
                + "\"clientElementId\":\"" + elementId + "\",\"delay\":0,\"dismissAfter\":0,\"showBackdrop\":" + type.equals("SPOTLIGHT")
                + ",\"backdropColor\":\"#80000000\",\"showCloseButton\":false,\"closeButtonColor\":\"#000000\",\"position\":\"BOTTOM\","
                + "\"transitionIn\":\"NONE\",\"transitionOut\":\"NONE\",\"arrowHeight\":8,\"arrowWidth\":16,\"showAnimation\":false,"
                + "\"dismissAction\":{\"action\":\"close\",\"effect\":\"TRACK_EVENT\",\"target\":\"{\\\"eventName\\\":\\\"closed " + type
                + "\\\"}\",\"platform\":\"ANDROID\"},\"layout\":{\"layoutType\":\"TEXT\",\"value\":\"" + (type.equals("BADGE") ? "3" : type + " text")
                + "\",\"offsetX\":0,\"offsetY\":0,\"margin\":[0,0,0,0],\"padding\":[8,8,8,8],\"width\":-1,\"height\":0,\"alignX\":\"CENTER\","
                + "\"alignY\":\"CENTER\",\"layoutDirection\":\"VERTICAL\",\"layoutWeight\":1,\"layouts\":[],"
                + "\"styles\":{\"bgColor\":\"#FFFFFF\",\"fontColor\":\"#1A1A1A\",\"fontSize\":14}}}");
    }

    /** An init reply with one ELEMENT flow per type, each anchored to the element on page a:TYPE. */
    static JSONObject elementFlows(String elementId, String... types) throws Exception {
        JSONArray flows = new JSONArray();
        for (String type : types) {
            // Each flowId is the type name itself, so a test can compare the trigger request's
            // flowIds with the type it opened.
            flows.put(new JSONObject().put("flowId", type).put("flowType", "ELEMENT").put("clientElementId", elementId)
                    .put("triggerEvents", new JSONArray().put("a:" + type)).put("userFilters", new JSONArray())
                    .put("dismissEvents", new JSONArray()));
        }
        return initData().put("flows", flows);
    }

    /** Serves the type's flow as the trigger reply and opens page a:TYPE. */
    void openPage(String type, String elementId) throws Exception {
        // replies maps a request path to its reply body, so every later trigger request in the
        // test gets this one-step flow until the entry is replaced.
        replies.put("/sdk/campaign/trigger", new JSONObject().put("data", new JSONObject().put("campaignType", "FLOW")
                .put("flowData", new JSONObject().put("flowId", type).put("flowSteps", new JSONArray().put(step(type, elementId))))).toString());
        Plotline.trackPage(type, activity);
    }

    /** Like waitFor, but lets the main looper's clock run too (search interval, animations). */
    static void until(BooleanSupplier condition) {
        waitFor(() -> {
            // Each poll moves the main looper's clock 100 ms, so delayed posts such as the SDK's
            // element search and step animations get to run between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    View text(String text) {
        ArrayList<View> found = new ArrayList<>();
        // Searching from the decor view rather than the content root also finds step content
        // attached above the root; the first match wins and null means none.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    RectF anchorRect() {
        int[] at = new int[2];
        anchor.getLocationInWindow(at);
        // Window coordinates, the same space assertBeside reads the content's location in.
        return new RectF(at[0], at[1], at[0] + anchor.getWidth(), at[1] + anchor.getHeight());
    }

    /** The content sits wholly above or below the anchor, across its centre line. */
    static void assertBeside(RectF anchor, View content) {
        int[] at = new int[2];
        content.getLocationInWindow(at);
        // Vertical check: the content's top is at or below the anchor's bottom, or its bottom is
        // at or above the anchor's top, so it never overlaps the anchor vertically.
        assertTrue(at[1] >= anchor.bottom || at[1] + content.getHeight() <= anchor.top);
        // Horizontal check: the content's left edge is at or left of the anchor's centre and its
        // right edge at or right of it.
        assertTrue(at[0] <= anchor.centerX() && at[0] + content.getWidth() >= anchor.centerX());
    }

    boolean registered(String eventName) {
        // Any failure while reading request bodies counts as not registered yet, so the method can
        // be polled inside until without throwing.
        try {
            for (JSONObject body : bodies("/sdk/event/register")) {
                if (eventName.equals(body.optString("eventName"))) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    @Test
    public void tooltipShowsAtItsAnchorAndGoesWhenThePageChanges() throws Exception {
        init(elementFlows("anchor", "TOOLTIP"), "user-1");
        openPage("TOOLTIP", "anchor");
        until(() -> text("TOOLTIP text") != null);
        // The trigger request carries the flow id, showing the page event matched the ELEMENT flow
        // before the step was asked for.
        assertEquals("TOOLTIP", awaitBody("/sdk/campaign/trigger").getJSONArray("flowIds").getString(0));
        assertBeside(anchorRect(), text("TOOLTIP text"));
        assertTrue(Plotline.isPlotlineVisible());
        // Showing the step reports a "show" action to the server.
        assertEquals("show", awaitBody("/sdk/flow/save-action").getString("actionType"));

        // Tracking another page must take down a step tied to the previous page.
        Plotline.trackPage("Other", activity);
        until(() -> text("TOOLTIP text") == null);
        assertFalse(Plotline.isPlotlineVisible());
    }

    @Test
    public void eachElementStepShowsAtItsAnchorAndReportsItsDismissal() throws Exception {
        init(elementFlows("anchor", "SPOTLIGHT", "BANNER", "COACHMARK", "BADGE"), "user-1");
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // BADGE is left out of this loop because its content is drawn into the anchor's overlay
        // rather than added as a view with findable text.
        for (String type : new String[]{"SPOTLIGHT", "BANNER", "COACHMARK"}) {
            openPage(type, "anchor");
            until(() -> text(type + " text") != null);
            assertBeside(anchorRect(), text(type + " text"));
            // A tap away from the content and the anchor closes the step.
            until(() -> {
                // The tap lands 2 px inside the decor's bottom-right corner, away from the anchor
                // near the top left and from content placed beside it.
                float x = decor.getWidth() - 2, y = decor.getHeight() - 2;
                // The tap is sent again on every poll until the close event is registered, so a
                // tap that arrives before the step accepts touches does not fail the test.
                decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
                return registered("closed " + type);
            });
            until(() -> text(type + " text") == null);
            assertFalse(type, Plotline.isPlotlineVisible());
        }
        // A badge without dismissAfter is drawn on the anchor and reports its dismissal at once.
        openPage("BADGE", "anchor");
        // A non-empty anchor overlay shows the badge was drawn; ViewOverlay.isEmpty is called
        // through reflection.
        until(() -> !(Boolean) ReflectionHelpers.callInstanceMethod(anchor.getOverlay(), "isEmpty"));
        until(() -> registered("closed BADGE"));
        assertFalse(Plotline.isPlotlineVisible());
    }

    @Test
    public void badgeWithATextValueIsStillDrawnOnItsAnchor() throws Exception {
        init(elementFlows("anchor", "BADGE"), "user-1");
        JSONObject badge = step("BADGE", "anchor");
        // Replaces the badge's "3" with a word, so drawing must not depend on the value being a
        // number.
        badge.getJSONObject("layout").put("value", "New");
        replies.put("/sdk/campaign/trigger", new JSONObject().put("data", new JSONObject().put("campaignType", "FLOW")
                .put("flowData", new JSONObject().put("flowId", "BADGE").put("flowSteps", new JSONArray().put(badge)))).toString());
        Plotline.trackPage("BADGE", activity);
        until(() -> !(Boolean) ReflectionHelpers.callInstanceMethod(anchor.getOverlay(), "isEmpty"));
    }

    @Test
    public void composeAnchorShowsTheStepAndItsRemovalDismissesIt() throws Exception {
        init(elementFlows("composed", "TOOLTIP"), "user-1");
        openPage("TOOLTIP", "composed");
        // No view carries this id; these bounds registered under it are the only anchor the SDK
        // can find.
        RectF bounds = new RectF(40, 300, 160, 360);
        Plotline.addComposeCoordinates("composed", bounds);
        until(() -> text("TOOLTIP text") != null);
        assertBeside(bounds, text("TOOLTIP text"));

        // Withdrawing the coordinates removes the anchor, which must dismiss the step already
        // shown.
        Plotline.removeComposeCoordinates("composed");
        until(() -> text("TOOLTIP text") == null);
        assertFalse(Plotline.isPlotlineVisible());
    }

    @Test
    public void webViewElementAnchorsTheStep() throws Exception {
        WebView webView = new WebView(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(300, 150);
        params.topMargin = 300;
        root.addView(webView, params);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The flow and step are triggered by the activity's own page name, and the same string is
        // tracked below.
        String page = "a:" + activity.getLocalClassName();
        JSONObject flow = new JSONObject().put("flowId", "web").put("flowType", "ELEMENT").put("clientElementId", "buy")
                .put("clientFragmentId", "shop.example").put("triggerEvents", new JSONArray().put(page))
                .put("userFilters", new JSONArray()).put("dismissEvents", new JSONArray());
        init(initData().put("flows", new JSONArray().put(flow)), "user-1");
        // The step names both the web element "buy" and the fragment "shop.example", so it is
        // looked up inside the WebView instead of the view tree.
        JSONObject step = step("TOOLTIP", "buy").put("clientFragmentId", "shop.example").put("triggerEvents", new JSONArray().put(page));
        replies.put("/sdk/campaign/trigger", new JSONObject().put("data", new JSONObject().put("campaignType", "FLOW")
                .put("flowData", new JSONObject().put("flowId", "web").put("flowSteps", new JSONArray().put(step)))).toString());
        Plotline.setWebView(webView, activity);
        Plotline.trackPage(page, activity);

        // The test plays the web page: it answers each script the SDK loads through the PlotlineNative bridge.
        WebViewHelper.PlotlineWebInterface bridge = (WebViewHelper.PlotlineWebInterface) shadowOf(webView).getJavascriptInterface("PlotlineNative");
        // Pulls the bridge method and the numeric callback id out of the last script loaded into
        // the WebView; for a script containing PlotlineNative.viewPosition('12 the groups are
        // viewPosition and 12.
        Pattern call = Pattern.compile("PlotlineNative\\.(areViewsPresentJS|viewPosition)\\('?(\\d+)");
        String[] answered = {""};
        until(() -> {
            String url = shadowOf(webView).getLastLoadedUrl();
            Matcher m = url == null ? null : call.matcher(url);
            // answered holds the last script replied to, so the same script is never answered
            // twice across polls.
            if (m != null && m.find() && !url.equals(answered[0])) {
                answered[0] = url;
                if (m.group(1).equals("viewPosition")) {
                    // The element is reported at x 20, y 10, 100 wide and 40 high, relative to the
                    // WebView.
                    bridge.viewPosition(m.group(2), "{\"x\":20,\"y\":10,\"width\":100,\"height\":40}");
                } else {
                    // Reports the element as present on the tracked page and fragment, with
                    // isActiveFlow false, so the SDK goes on to ask for its position.
                    bridge.areViewsPresentJS(m.group(2), "[{\"flowId\":\"web\",\"clientPageId\":\"" + page
                            + "\",\"clientFragmentId\":\"shop.example\",\"clientElementId\":\"buy\",\"isActiveFlow\":false}]");
                }
            }
            return text("TOOLTIP text") != null;
        });
        RectF web = PlotlineFlowUtils.calculeRectInWindow(webView);
        // The expected anchor is the reported rect moved by the WebView's window origin: left+20
        // to left+120 across, top+10 to top+50 down.
        assertBeside(new RectF(web.left + 20, web.top + 10, web.left + 120, web.top + 50), text("TOOLTIP text"));
    }

    @Test
    public void unansweredWebLookupsExpireSoLaterOnesRun() throws Exception {
        WebView webView = new WebView(activity);
        root.addView(webView, new FrameLayout.LayoutParams(300, 150));
        Plotline.setWebView(webView, activity);
        RectF[] found = {null};
        WebViewHelper.WebElementsListener listener = new WebViewHelper.WebElementsListener() {
            @Override
            public void onAllElementsLoaded(JSONArray elements) {
            }

            @Override
            public void onElementLoaded(RectF rect) {
                found[0] = rect;
            }

            @Override
            public void onElementsPresent(List<ElementSearchObject> presentObjects) {
            }
        };
        // The page never answers these eleven, as when it navigated away.
        for (int i = 0; i < 11; i++) WebViewHelper.getElementPosition("shop.example", "buy", listener);
        // Six seconds of main-looper time pass before the next lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        String last = shadowOf(webView).getLastLoadedUrl();
        WebViewHelper.getElementPosition("shop.example", "buy", listener);
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(webView).getLastLoadedUrl();
        // A fresh script must be loaded for the twelfth lookup, which shows the earlier unanswered
        // ones no longer hold it back.
        assertNotEquals(last, url);
        Matcher m = Pattern.compile("viewPosition\\('?(\\d+)").matcher(url);
        assertTrue(m.find());
        WebViewHelper.PlotlineWebInterface bridge = (WebViewHelper.PlotlineWebInterface) shadowOf(webView).getJavascriptInterface("PlotlineNative");
        // Answering the new lookup's callback id must reach onElementLoaded with a rect.
        bridge.viewPosition(m.group(1), "{\"x\":20,\"y\":10,\"width\":100,\"height\":40}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(found[0]);
    }

    static ClientElementSelector selector(String type, String text, int nthParent) throws Exception {
        // nthParent counts how many levels up from the matched view the result is taken; 0 keeps
        // the view itself.
        return new ClientElementSelector(new JSONObject().put("type", type).put("text", text).put("nthParent", nthParent));
    }

    @Test
    public void elementIdsAndSelectorsFindTheirView() throws Exception {
        LinearLayout row = new LinearLayout(activity);
        TextView later = new TextView(activity);
        later.setText("Pay now later");
        TextView now = new TextView(activity);
        now.setText("Pay now");
        // Gives the view an id from the SDK's R class, so looking it up by the id's entry name has
        // a real resource to resolve.
        now.setId(R.id.plotlinefloatingbutton_screen_name);
        TextView hidden = new TextView(activity);
        hidden.setText("Hidden");
        hidden.setVisibility(View.GONE);
        row.addView(later);
        row.addView(now);
        row.addView(hidden);
        root.addView(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // A view's tag is enough to find it by element id.
        assertSame(anchor, Flows.getElementInActivity(activity, "", "anchor", null));
        assertSame(now, Flows.getElementInActivity(activity, "", "plotlinefloatingbutton_screen_name", null));
        // EQUALS ignores case: "pay NOW" matches "Pay now" but not "Pay now later".
        assertSame(now, Flows.getElementInActivity(activity, "", "", selector("EQUALS", "pay NOW", 0)));
        // Both "Pay now later" and "Pay now" contain "now"; the expected result is the child added
        // first.
        assertSame(later, Flows.getElementInActivity(activity, "", "", selector("CONTAINS", "now", 0)));
        // "now$" is found at the end of "Pay now" only, since "Pay now later" does not end in
        // "now".
        assertSame(now, Flows.getElementInActivity(activity, "", "", selector("REGEX", "now$", 0)));
        // nthParent 1 returns the matched view's parent row instead of the view.
        assertSame(row, Flows.getElementInActivity(activity, "", "", selector("EQUALS", "Pay now", 1)));
        // A GONE view is not returned even when its text matches exactly.
        assertNull(Flows.getElementInActivity(activity, "", "", selector("EQUALS", "Hidden", 0)));
        assertNull(Flows.getElementInActivity(activity, "", "missing", null));
    }
}
