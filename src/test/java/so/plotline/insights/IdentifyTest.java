/*
 * Checks what identify, pre-init attributes and setLocale store and send. Each test runs init or
 * identify, then polls the Room database through TrackTest.db until an attribute or stored event
 * appears, or scans the recorded server requests for a path and an exact body text.
 */
package so.plotline.insights;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;

import okhttp3.mockwebserver.RecordedRequest;
import so.plotline.insights.Database.Attribute;
import so.plotline.insights.Database.StoredEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static so.plotline.insights.TrackTest.db;

public class IdentifyTest extends SdkTestCase {

    private static String awaitAttribute(String name, String value) throws Exception {
        waitFor(() -> {
            try {
                Attribute a = db(() -> Plotline.getInstance().getDb().attributeDao().getAttribute(name));
                // Polls until the stored attribute has exactly this value; query errors count as
                // not yet.
                return a != null && a.attributeValue.equals(value);
            } catch (Exception e) {
                return false;
            }
        });
        return value;
    }

    private RecordedRequest awaitRequest(String path, String bodyText) {
        RecordedRequest[] found = {null};
        waitFor(() -> {
            synchronized (requests) {
                for (RecordedRequest r : requests) {
                    // The body is cloned before reading so the recorded request keeps its content
                    // for other reads; matching is on the exact JSON text, including key order.
                    if (r.getPath().equals(path) && r.getBody().clone().readUtf8().equals(bodyText)) found[0] = r;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void identifyStoresRegistersAndSendsRealtimeAttributes() throws Exception {
        init(initData().put("attributes", new JSONArray().put("known"))
                .put("realtimeAttributes", new JSONArray().put("plan")), "u1");
        Plotline.identify(new JSONObject().put("plan", "pro").put("known", "x"));
        awaitAttribute("plan", "pro");
        awaitAttribute("known", "x");
        // Only "plan" is registered, since "known" is already in the init reply's attributes list.
        awaitRequest("/sdk/attribute/register", "{\"attributes\":[\"plan\"]}");
        // The $identify event carries both properties, not only the realtime one.
        awaitRequest("/sdk/event/track",
                "{\"eventsData\":[{\"eventName\":\"$identify\",\"properties\":{\"plan\":\"pro\",\"known\":\"x\"}}]}");
    }

    @Test
    public void attributesBeforeInitAreMergedAndReplayed() throws Exception {
        Plotline.identify(new JSONObject().put("plan", "free"));
        Plotline.identify(new JSONObject().put("age", "3"));
        // Two calls before init are merged into one pending object with two keys, and nothing is
        // sent until init.
        waitFor(() -> Plotline.getInstance().getPreInitAttributes().length() == 2);
        assertTrue(requests.isEmpty());
        init(initData(), "u1");
        awaitAttribute("plan", "free");
        awaitAttribute("age", "3");
    }

    @Test
    public void setLocaleChangesHeaderAttributeAndNextStart() throws Exception {
        init(initData().put("realtimeAttributes", new JSONArray().put("locale")), "u1");
        // The first request carries the locale header "en" before any setLocale call.
        assertEquals("en", requests.get(0).getHeader("locale"));
        awaitAttribute("locale", "en");
        Plotline.setLocale(activity, "fr");
        RecordedRequest sent = awaitRequest("/sdk/event/track",
                "{\"eventsData\":[{\"eventName\":\"$identify\",\"properties\":{\"locale\":\"fr\"}}]}");
        assertEquals("fr", sent.getHeader("locale"));
        awaitAttribute("locale", "fr");
        // the app starts again: the stored locale goes with the new init
        Field singleton = Plotline.class.getDeclaredField("plotline");
        singleton.setAccessible(true);
        singleton.set(null, null);
        synchronized (requests) {
            requests.clear();
        }
        init(initData(), "u1");
        // The first request after the fresh start carries the stored "fr" instead of "en".
        assertEquals("fr", requests.get(0).getHeader("locale"));
    }

    @Test
    public void selectedBatchesOnlyStoredAttributes() throws Exception {
        init(initData().put("metricEventsType", "SELECTED").put("maxEventsWaitTime", 600)
                .put("storedAttributes", new JSONArray().put("plan")), "u1");
        Plotline.identify(new JSONObject().put("plan", "pro").put("age", "3"));
        waitFor(() -> {
            try {
                return !db(() -> Plotline.getInstance().getDb().storedEventDao().getAll()).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        StoredEvent stored = db(() -> Plotline.getInstance().getDb().storedEventDao().getAll()).get(0);
        assertEquals("$identify", stored.eventName);
        // Only "plan" is listed in storedAttributes, so "age" is dropped from the stored $identify
        // properties.
        assertEquals("{\"plan\":\"pro\"}", stored.eventProperties);
    }
}
