/*
 * Exercises the SDK's init round trip against the mock server: the request init posts, the
 * callbacks it fires, how its reply is stored in the Room database, and how that stored reply is
 * reused or patched on the next init. It also covers how HTTP and parse failures reach onFailure,
 * and how debug mode affects logging and events. Stored rows are read through query, which runs
 * Room calls off the test thread; storedInit reads the single stored init row. Tests that check
 * the outcome register an InitCallback before init, so the result lands in a one-element array the
 * assertions read afterwards.
 */
package so.plotline.insights;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import okhttp3.mockwebserver.RecordedRequest;
import so.plotline.insights.Database.Event;
import so.plotline.insights.Database.InitData;
import so.plotline.insights.Listeners.InitCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class InitTest extends SdkTestCase {
    /** Room refuses queries on the main thread, which is the test's thread. */
    static <T> T query(Callable<T> call) throws Exception {
        // Each call builds a fresh single-thread executor and blocks on get, so the caller gets
        // the value, or the exception wrapped in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    /**
     * Returns null when no init reply has been stored, as initHttpErrorReachesOnFailure checks
     * after a failed init.
     */
    static InitData storedInit() throws Exception {
        return query(() -> Plotline.getInstance().getDb().initDataDao().getInitData());
    }

    @Test
    public void initPostsToServerWithHeaders() throws Exception {
        // A one-element array lets the anonymous callback write a result that the test reads after
        // init returns.
        final String[] result = {null};
        Plotline.getInstance().registerInitCallback(new InitCallback() {
            @Override
            public void onInitialized() {
                result[0] = "ok";
            }

            @Override
            public void onFailure(String error) {
                result[0] = error;
            }
        });
        init(initData().put("events", new JSONArray().put("known")), "user-1");
        RecordedRequest request = requests.get(0);
        assertEquals("/sdk/init", request.getPath());
        assertEquals("test-key", request.getHeader("api-key"));
        assertEquals("user-1", request.getHeader("ref-id"));
        // With nothing cached, the init body is an empty JSON object; compare with the
        // oldResponseBody sent once the cache has expired.
        assertEquals("{}", request.getBody().readUtf8());
        assertEquals("ok", result[0]);
        assertTrue(Plotline.getInstance().getInitialized());
        assertTrue(Plotline.getInstance().getEvents().contains("known"));
        assertEquals("known", new JSONObject(storedInit().initData).getJSONArray("events").get(0));
        // The App Open event is counted asynchronously, so this polls the database until its count
        // is exactly 1; a failed query counts as not yet.
        waitFor(() -> {
            try {
                Event open = query(() -> Plotline.getInstance().getDb().eventDao().getEvent("Default: App Open"));
                return open != null && open.count == 1;
            } catch (Exception e) {
                return false;
            }
        });
        // The SDK follows resumes after init: a newly set up activity replaces the test's activity
        // as the resumed one.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(next, Plotline.getInstance().getResumedActivity());
    }

    @Test
    public void cachedInitIsReusedWithinItsTtl() throws Exception {
        // A 60000 initCacheTTL keeps the first reply fresh, so the second init sends no request
        // and the event "second" in its prepared reply is never applied.
        init(initData().put("initCacheTTL", 60000), "user-1");
        init(initData().put("events", new JSONArray().put("second")), "user-1");
        assertEquals(1, bodies("/sdk/init").size());
        assertTrue(Plotline.getInstance().getInitialized());
        assertFalse(Plotline.getInstance().getEvents().contains("second"));
    }

    @Test
    public void expiredCacheIsSentAsOldResponseBodyAndPatched() throws Exception {
        // A TTL of 0 makes the cached reply stale at once; the 5 ms sleep moves the clock past the
        // stored time before the second init.
        init(initData().put("initCacheTTL", 0).put("events", new JSONArray().put("old")), "user-1");
        String cached = storedInit().initData;
        Thread.sleep(5);
        // The second reply carries only a JSON patch. The SDK applies it to the cached body, so
        // "old" at /events/0 becomes "patched" both in memory and in the stored row.
        init(new JSONObject().put("patchString",
                "[{\"op\":\"replace\",\"path\":\"/events/0\",\"value\":\"patched\"}]"), "user-1");
        assertEquals(cached, bodies("/sdk/init").get(1).getString("oldResponseBody"));
        assertTrue(Plotline.getInstance().getEvents().contains("patched"));
        JSONObject stored = new JSONObject(storedInit().initData);
        assertEquals("patched", stored.getJSONArray("events").get(0));
        // Fields the patch does not touch, such as initCacheTTL, survive in the stored result.
        assertEquals(0, stored.getInt("initCacheTTL"));
    }

    /** Registers an init callback; its one entry becomes "initialized" or the failure reason. */
    static String[] initResult() {
        final String[] result = {null};
        Plotline.getInstance().registerInitCallback(new InitCallback() {
            @Override
            public void onInitialized() {
                result[0] = "initialized";
            }

            @Override
            public void onFailure(String reason) {
                result[0] = reason;
            }
        });
        return result;
    }

    @Test
    public void initHttpErrorReachesOnFailure() throws Exception {
        // The reply is prepared as an HTTP 500 with a JSON body; onFailure receives that body
        // unchanged, and nothing is stored.
        replies.put("/sdk/init", "HTTP 500{\"error\":\"boom\"}");
        final String[] error = initResult();
        Plotline.init(activity, "test-key", "user-1", server.url("/").toString());
        // The callback fires asynchronously, so the test polls until a reason arrives.
        waitFor(() -> error[0] != null);
        assertEquals("{\"error\":\"boom\"}", error[0]);
        assertFalse(Plotline.getInstance().getInitialized());
        assertNull(storedInit());
    }

    @Test
    public void initReplyThatIsNotJsonReachesOnFailure() throws Exception {
        // A body that is not JSON fails to parse; the reason passed to onFailure names
        // JSONException, and initialization stays false.
        replies.put("/sdk/init", "<html>busy</html>");
        final String[] error = initResult();
        Plotline.init(activity, "test-key", "user-1", server.url("/").toString());
        waitFor(() -> error[0] != null);
        assertTrue(error[0], error[0].contains("JSONException"));
        assertFalse(Plotline.getInstance().getInitialized());
    }

    @Test
    public void debugLogsUnderPlotlineTagAndSendsDebugEvents() throws Exception {
        // Debug mode is turned on before init so the init logging under the "Plotline" tag is
        // captured by ShadowLog.
        Plotline.debug(true);
        init(initData().put("shouldEnableDebugEvents", true)
                .put("metricEvents", new JSONArray().put("Plotline Debug Event")), "user-1");
        boolean logged = false;
        // Scans every log line under the tag; a single line ending with the expected message is
        // enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Plotline")) {
            logged |= item.msg.endsWith("Using Init Data Completely");
        }
        assertTrue(logged);
        Plotline.track("after init");
        // The first uploaded event is the debug event: init enabled debug events and listed that
        // name in metricEvents, and its properties include a category.
        JSONObject event = awaitBody("/sdk/event/track").getJSONArray("eventsData").getJSONObject(0);
        assertEquals("Plotline Debug Event", event.getString("eventName"));
        assertTrue(event.getJSONObject("properties").has("category"));
    }
}
