/*
 * Checks that the events listener receives events the SDK generates. Once flow f1 is triggered,
 * "Plotline Target Group Assigned" arrives with the flow id, the flow's labels merged into its
 * properties, the user and device ids, and a timestamp in seconds.
 */
package so.plotline.insights;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Init results, CALLBACK and REDIRECT reach the app in SdkTestCase.init, InitTest and PageFlowTest. */
public class ListenersTest extends SdkTestCase {
    @Test
    public void eventsListenerGetsSdkEventWithIdentityAndLabels() throws Exception {
        // f1 is a PAGE flow on "go"; its trigger reply has no steps but carries a labels map.
        init(initData().put("flows", new JSONArray().put(new JSONObject("{\"flowId\":\"f1\",\"flowType\":\"PAGE\","
                + "\"clientElementId\":\"\",\"triggerEvents\":[\"go\"],\"userFilters\":[],\"dismissEvents\":[]}"))), "u1");
        replies.put("/sdk/campaign/trigger", "{\"data\":{\"campaignType\":\"FLOW\",\"flowData\":"
                + "{\"flowId\":\"f1\",\"flowSteps\":[],\"labels\":{\"team\":\"growth\"}}}}");
        List<String> names = new ArrayList<>();
        List<JSONObject> props = new ArrayList<>();
        Plotline.setPlotlineEventsListener((name, properties) -> {
            names.add(name);
            props.add(properties);
        });
        // The timestamp is in seconds, so the reading here is divided by 1000 and the event's
        // value must be within 60 of it.
        long now = System.currentTimeMillis() / 1000;
        Plotline.track("go", activity);
        // Listener calls arrive asynchronously, so the test waits for the event name to appear
        // before looking up its properties.
        waitFor(() -> names.contains("Plotline Target Group Assigned"));
        JSONObject p = props.get(names.indexOf("Plotline Target Group Assigned"));
        assertEquals("f1", p.getString("flowId"));
        assertEquals("growth", p.getString("team"));
        assertEquals("u1", p.getString("userId"));
        assertEquals(Plotline.getInstance().getIdentityManager().getDeviceId(), p.getString("deviceId"));
        assertTrue(p.toString(), Math.abs(p.getLong("timestamp") - now) < 60);
    }
}
