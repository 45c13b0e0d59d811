package so.plotline.insights;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.FlowViews.Stories.PlotlineStoriesView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class WidgetTest extends SdkTestCase {

    /** A StepLayout of the given type and value; extra JSON members (onAction ...) are appended. */
    static JSONObject layout(String type, String value, String extra) throws Exception {
        return new JSONObject("{\"offsetX\":0,\"offsetY\":0,\"margin\":[0,0,0,0],\"padding\":[8,8,8,8],\"width\":-1,"
                + "\"height\":0,\"alignX\":\"CENTER\",\"alignY\":\"CENTER\",\"layoutDirection\":\"VERTICAL\",\"layoutWeight\":1,"
                + "\"layouts\":[],\"styles\":{}" + extra + "}").put("layoutType", type).put("value", value);
    }

    /** A BUTTON layout whose onAction has the given action id, effect and target. */
    static JSONObject button(String text, String action, String effect, String target) throws Exception {
        return layout("BUTTON", text, ",\"onAction\":" + new JSONObject().put("action", action).put("effect", effect)
                .put("target", target).put("platform", "ANDROID"));
    }

    /** A DEFAULT widget for elementId whose step is a button with a CALLBACK action. */
    static JSONObject defaultWidget(String widgetId, String elementId, long ttl) throws Exception {
        JSONObject step = new JSONObject("{\"stepId\":\"ws1\",\"stepType\":\"WIDGET\",\"triggerEvents\":[],\"delay\":0,"
                + "\"dismissAfter\":0,\"showBackdrop\":false,\"backdropColor\":\"#000000\",\"showCloseButton\":false,"
                + "\"closeButtonColor\":\"#000000\",\"position\":\"BOTTOM\",\"transitionIn\":\"NONE\",\"transitionOut\":\"NONE\","
                + "\"arrowHeight\":0,\"arrowWidth\":0,\"showAnimation\":false}")
                .put("clientElementId", elementId).put("layout", button("Open offer", "a1", "CALLBACK", "{\"screen\":\"offer\"}"));
        return new JSONObject().put("widgetId", widgetId).put("clientElementId", elementId).put("widgetType", "DEFAULT")
                .put("userFilters", new JSONArray()).put("ttl", ttl).put("labels", new JSONObject().put("team", "growth"))
                .put("widgetStep", step);
    }

    /** A story with slides "<id>-0" ... whose overlay is a call-to-action button. */
    static JSONObject story(String id, String title, int slides) throws Exception {
        JSONArray slidesData = new JSONArray();
        for (int i = 0; i < slides; i++) {
            slidesData.put(new JSONObject().put("slideId", id + "-" + i).put("duration", 5000).put("slideType", "IMAGE")
                    .put("backgroundUrl", "").put("overlayLayout", button("Shop " + id, "cta-" + id, "REDIRECT", "https://shop.example/" + id)));
        }
        return new JSONObject().put("storyId", id).put("thumbnailImg", "").put("storyTitle", title)
                .put("userFilters", new JSONArray()).put("slidesData", slidesData);
    }

    static JSONObject storiesWidget(String elementId, JSONObject... stories) throws Exception {
        return new JSONObject().put("widgetId", "sw-" + elementId).put("clientElementId", elementId).put("widgetType", "STORIES")
                .put("userFilters", new JSONArray()).put("content", new JSONObject().put("storiesData", new JSONArray(stories))
                        .put("storySettings", new JSONObject().put("loadingLottie", "")));
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits for a /sdk/flow/save-action body holding all the given key/value pairs and returns it. */
    static JSONObject awaitAction(SdkTestCase test, String... pairs) {
        JSONObject[] found = {null};
        waitFor(() -> {
            try {
                for (JSONObject body : test.bodies("/sdk/flow/save-action")) {
                    boolean match = true;
                    for (int i = 0; i < pairs.length; i += 2) match &= pairs[i + 1].equals(body.optString(pairs[i]));
                    if (match) found[0] = body;
                }
            } catch (Exception e) {
                return false;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs a Room query off the main thread, as Room requires. */
    static <T> T offMain(Callable<T> query) throws Exception {
        return Executors.newSingleThreadExecutor().submit(query).get();
    }

    /** Sizes told to onWidgetReady. */
    final List<int[]> sizes = new ArrayList<>();

    PlotlineWidget attachWidget(String elementId) {
        PlotlineWidget widget = new PlotlineWidget(activity, elementId, (w, h) -> sizes.add(new int[]{w, h}));
        activity.setContentView(widget);
        return widget;
    }

    /** Waits until the widget_data table holds n rows. */
    static void awaitWidgetRows(int n) {
        waitFor(() -> {
            try {
                return offMain(() -> Plotline.getInstance().getDb().widgetDataDao().getAllWidgetData().size()) == n;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void defaultWidgetBuiltBeforeInitRendersStepAndSavesShowAndClick() throws Exception {
        PlotlineWidget widget = attachWidget("home_banner");
        List<Map<String, String>> redirects = new ArrayList<>();
        Plotline.setPlotlineRedirectListener(redirects::add);
        init(initData().put("widgets", new JSONArray().put(defaultWidget("w1", "home_banner", 86400000L)))
                .put("shouldReloadWidgets", true), "user-1");

        waitFor(() -> findText(widget, "Open offer") != null && !sizes.isEmpty() && sizes.get(sizes.size() - 1)[1] > 0);
        JSONObject show = awaitAction(this, "actionType", "show");
        assertEquals("w1", show.getString("flowId"));
        assertEquals("ws1", show.getString("stepId"));

        findText(widget, "Open offer").performClick();
        assertEquals("offer", redirects.get(0).get("screen"));
        JSONObject click = awaitAction(this, "actionType", "click");
        assertEquals("w1", click.getString("flowId"));
        assertEquals("a1", click.getString("action"));
    }

    @Test
    public void storiesWidgetInAppLayoutShowsStripAndSavesGroupShow() throws Exception {
        init(initData().put("widgets", new JSONArray().put(storiesWidget("list",
                story("s1", "Deals", 2), story("s2", "News", 1)))), "user-1");
        awaitWidgetRows(1);

        // As inflated from <so.plotline.insights.PlotlineWidget android:id="@android:id/list" .../>
        PlotlineWidget widget = new PlotlineWidget(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.id, "@android:id/list").build());
        widget.setPlotlineWidgetListener((w, h) -> sizes.add(new int[]{w, h}));
        activity.setContentView(widget);

        waitFor(() -> findText(widget, "Deals") != null && findText(widget, "News") != null && !sizes.isEmpty());
        assertTrue(sizes.get(0)[1] > 0);
        RecyclerView strip = (RecyclerView) widget.getChildAt(0);
        assertTrue(strip instanceof PlotlineStoriesView);
        assertEquals(2, strip.getAdapter().getItemCount());
        JSONObject show = awaitAction(this, "actionType", "show");
        assertEquals("STORY_GROUP", show.getString("flowId"));
        assertEquals("list", show.getString("stepId"));
    }

    @Test
    public void widgetPastItsTtlOrClearedRendersNothing() throws Exception {
        init(initData().put("widgets", new JSONArray().put(defaultWidget("w-old", "old_banner", 1))
                .put(defaultWidget("w-kept", "kept_banner", 86400000L))), "user-1");
        awaitWidgetRows(2);
        Thread.sleep(5);
        PlotlineWidget old = attachWidget("old_banner");
        waitFor(() -> !sizes.isEmpty());
        assertArrayEquals(new int[]{0, 0}, sizes.get(0));
        assertNull(findText(old, "Open offer"));

        PlotlineWidget kept = attachWidget("kept_banner");
        waitFor(() -> findText(kept, "Open offer") != null);

        Plotline.clearWidgetData(activity);
        awaitWidgetRows(0);
        sizes.clear();
        PlotlineWidget cleared = attachWidget("kept_banner");
        waitFor(() -> !sizes.isEmpty());
        assertArrayEquals(new int[]{0, 0}, sizes.get(0));
        assertNull(findText(cleared, "Open offer"));
    }

    @Test
    public void updatedWidgetsFromATrackReplyAreMergedInMemoryAsInTheDatabase() throws Exception {
        init(initData().put("metricEvents", new JSONArray().put("Paid")).put("widgets", new JSONArray()
                .put(defaultWidget("w1", "top", 86400000L)).put(defaultWidget("w2", "bottom", 86400000L))), "user-1");
        awaitWidgetRows(2);
        replies.put("/sdk/event/track", new JSONObject().put("status", "success").put("data", new JSONObject()
                .put("updatedWidgets", new JSONArray().put(defaultWidget("w1", "top", 5000L)))).toString());
        Plotline.track("Paid");
        waitFor(() -> {
            try {
                return rows(offMain(() -> Plotline.getInstance().getDb().widgetDataDao().getAllWidgetData())).contains("5000")
                        && rows(Plotline.getInstance().getWidgetsData()).contains("5000");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(2, Plotline.getInstance().getWidgetsData().size());
        assertTrue(rows(Plotline.getInstance().getWidgetsData()).contains("w2"));
    }

    static String rows(List<WidgetData> rows) {
        StringBuilder text = new StringBuilder();
        for (WidgetData row : rows) text.append(row.clientElementId).append(row.widgetData);
        return text.toString();
    }

    @Test
    public void testUserSeesPlaceholderInsteadOfWidget() throws Exception {
        PlotlineWidget widget = attachWidget("promo");
        init(initData().put("pageCaptureUsers", new JSONObject().put("user-1", true))
                .put("widgets", new JSONArray().put(defaultWidget("w-test", "promo", 86400000L))), "user-1");

        waitFor(() -> findText(widget, "Plotline Widget: promo") != null && !sizes.isEmpty() && sizes.get(sizes.size() - 1)[1] > 0);
        assertNull(findText(widget, "Open offer"));
        for (JSONObject body : bodies("/sdk/flow/save-action")) assertTrue(!"w-test".equals(body.optString("flowId")));
    }
}
