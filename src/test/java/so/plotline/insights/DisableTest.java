package so.plotline.insights;

import android.app.Dialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DisableTest extends SdkTestCase {
    private final List<String> events = new ArrayList<>();
    private final List<JSONObject> eventProps = new ArrayList<>();

    /** Inits with debug events on and one flow triggered by "go", whose trigger reply is a MODAL step; listens to SDK events. */
    private void initWithModalFlow() throws Exception {
        JSONObject data = initData().put("flows", new JSONArray().put(new JSONObject()
                .put("flowId", "f1").put("flowType", "PAGE").put("clientElementId", "")
                .put("triggerEvents", new JSONArray().put("go")).put("userFilters", new JSONArray())
                .put("dismissEvents", new JSONArray())))
                .put("shouldEnableDebugEvents", true).put("metricEvents", new JSONArray().put("Plotline Debug Event"));
        replies.put("/sdk/campaign/trigger", new JSONObject().put("data", new JSONObject().put("campaignType", "FLOW")
                .put("flowData", new JSONObject().put("flowId", "f1")
                        .put("flowSteps", new JSONArray().put(PageFlowTest.step("s1", "MODAL", "go", PageFlowTest.button("Hello", "END", "")))))).toString());
        Plotline.setPlotlineEventsListener((name, props) -> {
            events.add(name);
            eventProps.add(props);
        });
        init(data, "u1");
    }

    private int count(String path) throws Exception {
        return bodies(path).size();
    }

    private static boolean modalShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** Lets background tasks and the main looper run for a while, for checks that something did not happen. */
    private static void settle() {
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void disablingHidesTheFlowAndStopsTriggersUntilEnabled() throws Exception {
        initWithModalFlow();
        Plotline.track("go");
        waitFor(DisableTest::modalShowing);

        Plotline.setShouldDisablePlotline(true);
        waitFor(() -> !modalShowing() && events.contains("Plotline Disabled"));
        int triggers = count("/sdk/campaign/trigger");
        Plotline.track("go");
        settle();
        assertEquals(triggers, count("/sdk/campaign/trigger"));
        assertFalse(modalShowing());

        Plotline.setShouldDisablePlotline(false);
        waitFor(() -> events.contains("Plotline Enabled"));
        Plotline.track("go");
        waitFor(() -> {
            try {
                return count("/sdk/campaign/trigger") > triggers;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void disabledStepTypeIsSkippedUntilAllTypesAreEnabled() throws Exception {
        initWithModalFlow();
        Plotline.setDisabledStepTypes(new String[]{"MODAL"});
        waitFor(() -> events.contains("Plotline Disabled"));
        assertEquals("[\"MODAL\"]", eventProps.get(events.indexOf("Plotline Disabled")).getJSONArray("stepTypes").toString());

        Plotline.track("go");
        waitFor(() -> {
            try {
                for (JSONObject body : bodies("/sdk/event/track")) {
                    if (body.toString().contains("PL_E_PLOTLINE_DISABLED_OR_STEP_TYPE_DISABLED")) return true;
                }
            } catch (Exception ignored) {
            }
            return false;
        });
        assertFalse(modalShowing());
        assertTrue(bodies("/sdk/flow/save-action").isEmpty());

        Plotline.enableAllCampaignTypes();
        waitFor(() -> events.contains("Plotline Enabled"));
        assertTrue(eventProps.get(events.indexOf("Plotline Enabled")).getBoolean("allStepTypes"));
        Plotline.track("go");
        waitFor(DisableTest::modalShowing);
        JSONObject shown = awaitBody("/sdk/flow/save-action");
        assertEquals("show", shown.getString("actionType"));
        assertEquals("s1", shown.getString("stepId"));
    }
}
