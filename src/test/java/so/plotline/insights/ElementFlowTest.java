package so.plotline.insights;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import android.os.Looper;

import so.plotline.insights.FlowViews.TooltipViews.PlotlineTooltipView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ElementFlowTest extends SdkTestCase {
    Button anchor;

    @Before
    public void setUpPage() {
        Flows.flows = null;
        org.robolectric.shadows.ShadowLog.stream = System.out; Plotline.debug(true);
        FrameLayout root = new FrameLayout(activity);
        anchor = new Button(activity);
        anchor.setTag("anchor");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(120, 60);
        params.leftMargin = 40;
        params.topMargin = 200;
        root.addView(anchor, params);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("ANCHOR " + anchor.getWidth() + " " + anchor.isShown()+ " " + anchor.getWindowVisibility());
    }

    static JSONObject step(String type, String page) throws Exception {
        return new JSONObject("{\"stepId\":\"" + type + "-1\",\"stepType\":\"" + type + "\",\"triggerEvents\":[\"" + page + "\"],"
                + "\"clientElementId\":\"anchor\",\"delay\":0,\"dismissAfter\":0,\"showBackdrop\":false,\"backdropColor\":\"#000000\","
                + "\"showCloseButton\":false,\"closeButtonColor\":\"#000000\",\"position\":\"BOTTOM\",\"transitionIn\":\"NONE\","
                + "\"transitionOut\":\"NONE\",\"arrowHeight\":8,\"arrowWidth\":16,\"showAnimation\":false,\"layout\":{\"layoutType\":\"TEXT\","
                + "\"value\":\"" + type + " text\",\"offsetX\":0,\"offsetY\":0,\"margin\":[0,0,0,0],\"padding\":[8,8,8,8],\"width\":-1,"
                + "\"height\":0,\"alignX\":\"CENTER\",\"alignY\":\"CENTER\",\"layoutDirection\":\"VERTICAL\",\"layoutWeight\":1,"
                + "\"layouts\":[],\"styles\":{\"bgColor\":\"#FFFFFF\",\"fontColor\":\"#1A1A1A\",\"fontSize\":14}}}");
    }

    /** An init reply with one ELEMENT flow per type, each anchored to "anchor" on page a:TYPE. */
    JSONObject elementFlows(String... types) throws Exception {
        JSONArray flows = new JSONArray();
        for (String type : types) {
            flows.put(new JSONObject().put("flowId", type).put("flowType", "ELEMENT").put("clientElementId", "anchor")
                    .put("triggerEvents", new JSONArray().put("a:" + type)).put("userFilters", new JSONArray())
                    .put("dismissEvents", new JSONArray()));
        }
        return initData().put("flows", flows);
    }

    /** Opens page a:type and serves its flow; returns once the trigger has been asked for. */
    void openPage(String type) throws Exception {
        replies.put("/sdk/campaign/trigger", new JSONObject().put("data", new JSONObject().put("campaignType", "FLOW")
                .put("flowData", new JSONObject().put("flowId", type).put("flowSteps", new JSONArray().put(step(type, "a:" + type))))).toString());
        int before = bodies("/sdk/campaign/trigger").size();
        Plotline.trackPage(type, activity);
        waitFor(() -> {
            try {
                return bodies("/sdk/campaign/trigger").size() > before;
            } catch (Exception e) {
                return false;
            }
        });
    }

    static TextView findText(View view, String text) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    ViewGroup decor() {
        return (ViewGroup) activity.getWindow().getDecorView();
    }

    @Test
    public void tooltipShowsBesideItsAnchorAndGoesWithThePage() throws Exception {
        init(elementFlows("TOOLTIP"), "user-1");
        openPage("TOOLTIP");
        assertEquals("TOOLTIP", awaitBody("/sdk/campaign/trigger").getJSONArray("flowIds").getString(0));
        waitFor(() -> findText(decor(), "TOOLTIP text") != null);
        View tooltip = (View) findText(decor(), "TOOLTIP text").getParent();
        while (!(tooltip instanceof PlotlineTooltipView)) tooltip = (View) tooltip.getParent();
        assertTrue(Plotline.isPlotlineVisible());
        JSONObject shown = awaitBody("/sdk/flow/save-action");
        assertEquals("show", shown.getString("actionType"));

        Plotline.trackPage("Other", activity);
        waitFor(() -> findText(decor(), "TOOLTIP text") == null);
        assertTrue(!Plotline.isPlotlineVisible());
    }
}
