/*
 * Checks logout. Logout clears the user's identity, feature flags and stored widgets and marks the
 * SDK uninitialized. A later init then starts fresh with a new device id and restarts event
 * uploads and decision saving. widgetRowsEmpty reads the widget table off the test thread, and
 * sent builds a poll that looks for text in a path's request bodies.
 */
package so.plotline.insights;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LogoutTest extends SdkTestCase {
    private static boolean widgetRowsEmpty() {
        try {
            // Room queries run on a separate thread; any failure counts as not empty, so waits
            // keep polling.
            return Executors.newSingleThreadExecutor().submit(() -> Plotline.getInstance().getDb().widgetDataDao().getAllWidgetData())
                    .get().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void logoutClearsIdentityFlagsAndWidgets() throws Exception {
        init(initData().put("featureFlags", new JSONArray().put(new JSONObject("{\"featureFlagId\":\"f1\",\"key\":\"ff\","
                        + "\"experimentType\":\"boolean\",\"inTargetGroup\":true,\"userFilters\":[]}")))
                .put("widgets", new JSONArray().put(new JSONObject("{\"clientElementId\":\"w\",\"widgetType\":\"NONE\",\"inTargetGroup\":false}"))), "user-1");
        // Before logging out, waits until the flag evaluates true and the widget is both stored
        // and loaded in memory.
        waitFor(() -> Plotline.isFeatureEnabled("ff") && !widgetRowsEmpty() && !Plotline.getInstance().getWidgetsData().isEmpty());
        // The first init's device id, compared below with the one sent after logout.
        String deviceId = requests.get(0).getHeader("device-id");

        Plotline.logout(activity);
        waitFor(() -> widgetRowsEmpty() && Plotline.getInstance().getWidgetsData().isEmpty());
        assertFalse(Plotline.isFeatureEnabled("ff"));
        assertFalse(Plotline.getInstance().getInitialized());

        // An empty user id sends no ref-id header.
        init(initData(), "");
        RecordedRequest again = requests.get(requests.size() - 1);
        assertNull(again.getHeader("ref-id"));
        assertNotEquals(deviceId, again.getHeader("device-id"));
        assertTrue(Plotline.getInstance().getInitialized());
    }

    @Test
    public void initAfterLogoutRestartsUploadsAndDecisions() throws Exception {
        // maxEventsWaitTime and decisionTaskInterval are set to 1 so uploads and decisions follow
        // soon after init, and d1 has no filters, so its decision is saved.
        JSONObject data = initData().put("metricEventsType", "ALL").put("maxEventsWaitTime", 1)
                .put("journeys", new JSONArray()).put("decisionTaskInterval", 1)
                .put("flows", new JSONArray().put(new JSONObject("{\"flowId\":\"d1\",\"flowType\":\"DECISION\","
                        + "\"triggerEvents\":[],\"clientElementId\":\"\",\"userFilters\":[]}")));
        init(data, "user-1");
        Plotline.logout(activity);
        // Clearing after logout means anything found below was sent by the second init's tasks.
        synchronized (requests) {
            requests.clear();
        }
        init(data, "user-1");
        Plotline.track("after logout");
        waitFor(sent("/sdk/flow/save-action", "d1"));
        waitFor(sent("/sdk/event/track", "after logout"));
    }

    private BooleanSupplier sent(String path, String text) {
        return () -> {
            try {
                return bodies(path).toString().contains(text);
            } catch (Exception e) {
                return false;
            }
        };
    }
}
