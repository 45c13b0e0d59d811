package so.plotline.insights;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import so.plotline.insights.Database.Event;
import so.plotline.insights.Database.StoredEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TrackTest extends SdkTestCase {
    private static final ExecutorService DB = Executors.newSingleThreadExecutor();

    /** Room refuses the main thread, which is the test's thread here. */
    static <T> T db(Callable<T> query) throws Exception {
        return DB.submit(query).get();
    }

    static Event awaitRow(String name, int count) throws Exception {
        waitFor(() -> {
            try {
                Event event = db(() -> Plotline.getInstance().getDb().eventDao().getEvent(name));
                return event != null && event.count == count;
            } catch (Exception e) {
                return false;
            }
        });
        return db(() -> Plotline.getInstance().getDb().eventDao().getEvent(name));
    }

    /** The eventsData of each /sdk/event/track request, as text. */
    private List<String> tracked() throws Exception {
        List<String> result = new ArrayList<>();
        for (JSONObject body : bodies("/sdk/event/track")) result.add(body.getJSONArray("eventsData").toString());
        return result;
    }

    private List<String> stored() throws Exception {
        List<String> names = new ArrayList<>();
        for (StoredEvent e : db(() -> Plotline.getInstance().getDb().storedEventDao().getAll())) names.add(e.eventName);
        return names;
    }


    @Test
    public void trackStoresRowAndRegistersUnknownName() throws Exception {
        init(initData().put("events", new JSONArray().put("Known")), "u1");
        Plotline.track("Known", activity);
        Plotline.track("Purchase", new JSONObject().put("amount", 5), activity);
        awaitRow("Purchase", 1);
        Plotline.track("Purchase", new JSONObject().put("plan", "pro"));
        Event event = awaitRow("Purchase", 2);
        assertEquals("{\"plan\":\"pro\"}", event.properties);
        assertEquals(2, new JSONArray(event.timestamps).length());
        awaitRow("Known", 1);
        waitFor(() -> {
            try {
                return bodies("/sdk/event/register").toString().contains("\"propertyKeys\":[\"plan\"]");
            } catch (Exception e) {
                return false;
            }
        });
        String registered = bodies("/sdk/event/register").toString();
        assertTrue(registered.contains("{\"eventName\":\"Purchase\",\"propertyKeys\":[\"amount\"]}"));
        assertFalse(registered.contains("\"Known\""));
    }

    @Test
    public void compositeEventIsDerivedFromProperties() throws Exception {
        JSONObject composite = new JSONObject("{\"codeEventName\":\"Purchase\",\"name\":\"Big Purchase\","
                + "\"type\":\"COMPOSITE_CODE_EVENT\",\"propertyFilters\":["
                + "{\"type\":\"PROPERTY\",\"key\":\"amount\",\"relation\":\"GREATER_THAN\",\"value\":\"100\"},"
                + "{\"type\":\"PROPERTY\",\"key\":\"plan\",\"relation\":\"EQUALS\",\"value\":\"pro\"},"
                + "{\"type\":\"OPERATOR\",\"operator\":\"AND\"}]}");
        init(initData().put("compositeCodeEvents", new JSONArray().put(composite))
                .put("metricEvents", new JSONArray().put("Big Purchase")), "u1");
        // "5" > "100" as text, so only a numeric comparison keeps this one out
        Plotline.track("Purchase", new JSONObject().put("amount", 5).put("plan", "pro"));
        awaitRow("Purchase", 1);
        Plotline.track("Purchase", new JSONObject().put("amount", 500).put("plan", "pro"));
        awaitRow("Purchase", 2);
        Event derived = awaitRow("Big Purchase", 1);
        assertNull(derived.properties);
        // metric events go up at once; the derived one by name alone
        assertEquals("[{\"eventName\":\"Big Purchase\"}]", awaitBody("/sdk/event/track").getJSONArray("eventsData").toString());
        assertEquals(1, tracked().size());
    }

    /** Init data where study s1, journey j1 and flow f1 are triggered by trigger, and s2, j2 and f2 by "old". */
    private static JSONObject withCampaigns(String trigger) throws Exception {
        JSONArray studies = new JSONArray(), journeys = new JSONArray(), flows = new JSONArray();
        for (String n : new String[]{"1", "2"}) {
            String event = n.equals("1") ? trigger : "old";
            String campaign = new JSONObject().put("triggerEvents", new JSONArray().put(event))
                    .put("userFilters", new JSONArray()).put("dismissEvents", new JSONArray()).toString();
            studies.put(new JSONObject(campaign).put("studyId", "s" + n));
            journeys.put(new JSONObject(campaign).put("journeyId", "j" + n));
            flows.put(PageFlowTest.flow("f" + n, event));
        }
        return initData().put("studies", studies).put("journeys", journeys).put("flows", flows);
    }

    @Test
    public void campaignsReloadedWithNewTriggersLeaveTheirOldOnes() throws Exception {
        init(withCampaigns("old"), "u1");
        Thread.sleep(5);
        init(withCampaigns("new"), "u1");
        Plotline.track("old");
        JSONObject body = awaitBody("/sdk/campaign/trigger");
        assertEquals("[\"s2\"]", body.getJSONArray("studyIds").toString());
        assertEquals("[\"j2\"]", body.getJSONArray("journeyIds").toString());
        assertEquals("[\"f2\"]", body.getJSONArray("flowIds").toString());
    }

    @Test
    public void eventsBeforeInitAreBufferedAndReplayed() throws Exception {
        Plotline.track("Early", new JSONObject().put("step", 1), activity);
        Thread.sleep(200);
        assertTrue(requests.isEmpty());
        init(initData().put("metricEvents", new JSONArray().put("Early")), "u1");
        assertEquals("[{\"eventName\":\"Early\",\"properties\":{\"step\":1}}]",
                awaitBody("/sdk/event/track").getJSONArray("eventsData").toString());
        assertEquals("{\"step\":1}", awaitRow("Early", 1).properties);
    }

    @Test
    public void allEventsAreBatchedAndSentAfterTheWaitTime() throws Exception {
        replies.put("/sdk/event/track", "{\"status\":\"success\",\"data\":{}}");
        init(initData().put("metricEventsType", "ALL").put("maxEventsWaitTime", 1), "u1");
        Plotline.track("Viewed", new JSONObject().put("item", "a"));
        waitFor(() -> {
            try {
                return stored().contains("Viewed");
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(tracked().isEmpty());
        String batch = awaitBody("/sdk/event/track").getJSONArray("eventsData").toString();
        assertTrue(batch, batch.contains("\"eventName\":\"Viewed\",\"properties\":{\"item\":\"a\"},\"timestamp\":"));
        assertTrue(batch, batch.contains("\"eventName\":\"Default: App Open\""));
        waitFor(() -> {
            try {
                return stored().isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void selectedBatchesOnlyStoredEventsAndSendsMetricEventsAtOnce() throws Exception {
        init(initData().put("metricEventsType", "SELECTED").put("maxEventsWaitTime", 600)
                .put("storedEvents", new JSONArray().put("Viewed"))
                .put("metricEvents", new JSONArray().put("Paid")), "u1");
        Plotline.track("Other");
        Plotline.track("Viewed");
        Plotline.track("Paid", new JSONObject().put("sum", 3));
        awaitBody("/sdk/event/track");
        assertEquals("[{\"eventName\":\"Paid\",\"properties\":{\"sum\":3}}]", tracked().get(0));
        awaitRow("Other", 1);
        waitFor(() -> {
            try {
                return stored().contains("Viewed");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("[Viewed]", stored().toString());
    }

    @Test
    public void failedBatchKeepsItsEvents() throws Exception {
        replies.put("/sdk/event/track", "HTTP 500{}");
        init(initData().put("metricEventsType", "ALL").put("maxEventsWaitTime", 1), "u1");
        Plotline.track("Viewed");
        waitFor(() -> {
            try {
                return stored().contains("Viewed");
            } catch (Exception e) {
                return false;
            }
        });
        // the first upload at 5 s fails; the next, a second later, sends the same events
        waitFor(() -> {
            try {
                return tracked().size() >= 2;
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(tracked().get(1).contains("\"eventName\":\"Viewed\""));
        assertTrue(stored().contains("Viewed"));
    }

    @Test
    public void trackPageSetsPrefixedPageAndTellsListener() throws Exception {
        init(initData(), "u1");
        List<String> pages = new ArrayList<>();
        Plotline.getInstance().setCurrentPageListener(pages::add);
        Object search = Plotline.getInstance().getElementSearchTask();
        Plotline.trackPage("home", activity);
        assertEquals("[a:home]", pages.toString());
        assertEquals("a:home", Plotline.getInstance().getCurrentPage());
        assertTrue(search != Plotline.getInstance().getElementSearchTask());
        awaitRow("a:home", 1);
        Plotline.trackPage("a:home");
        awaitRow("a:home", 2);
        assertTrue(awaitBody("/sdk/event/register").toString(), bodies("/sdk/event/register").toString().contains("\"a:home\""));
    }

    @Test
    public void activityResumeTracksPageByFramework() throws Exception {
        init(initData(), "u1");
        awaitRow("a:android.app.Activity", 1);
        controller.pause().resume();
        awaitRow("a:android.app.Activity", 2);
        Plotline.setFramework(Plotline.FRAMEWORK_FLUTTER);
        Plotline.trackPage("cart");
        awaitRow("a:cart", 1);
        controller.pause().resume();
        awaitRow("a:cart", 2);
        assertEquals(2, (int) awaitRow("a:android.app.Activity", 2).count);
    }
}
