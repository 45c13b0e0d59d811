package so.plotline.insights;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the SDK as an app does: a resumed activity, MockWebServer on 127.0.0.1 as the API server,
 * and the 4-argument Plotline.init. Replies are set per path in {@link #replies}; every request is
 * kept in {@link #requests}. The SDK keeps its state in singletons, which are cleared before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    protected MockWebServer server;
    protected ActivityController<Activity> controller;
    protected Activity activity;
    /** Reply body by path; a path with none gets {"data":{}}. */
    protected final Map<String, String> replies = new HashMap<>();
    protected final List<RecordedRequest> requests = new ArrayList<>();

    @Before
    public void startServerAndActivity() throws Exception {
        // Each pair names a class and its static singleton field, which is set to null so the next
        // getInstance builds a fresh one. A renamed field makes getDeclaredField throw, failing
        // every test in setup.
        for (String[] singleton : new String[][]{{"so.plotline.insights.Plotline", "plotline"},
                {"so.plotline.insights.PlotlinePush", "plotlinePush"},
                {"so.plotline.insights.FlowViews.PlotlineInternal", "plotlineInternal"},
                {"so.plotline.insights.Helpers.WebViewHelper", "instance"},
                {"so.plotline.insights.Modal.FloatingPlotlineButton", "shared"}}) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The dispatcher runs on the server's own threads while tests read requests on the
                // test thread, so both sides lock the list.
                synchronized (requests) {
                    requests.add(request);
                }
                String body = replies.get(request.getPath());
                if (body == null) body = "{\"data\":{}}";
                // A reply written as "HTTP " plus a three-digit code sends that status with the
                // rest as body: "HTTP 404" gives 404 with an empty body, "HTTP 500{}" gives 500
                // with body "{}". Such a reply must be at least 8 characters long.
                if (body.startsWith("HTTP ")) {
                    return new MockResponse().setResponseCode(Integer.parseInt(body.substring(5, 8))).setBody(body.substring(8));
                }
                return new MockResponse().setBody(body);
            }
        });
        // Port 0 lets the system pick a free port; the SDK gets the address from server.url.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        activity.setTheme(R.style.plotline_modal);
    }

    @After
    public void stopServer() throws Exception {
        // The uploader and the decision task outlive the singleton; stopped so they post to no later test's server
        so.plotline.insights.Tasks.EventsBatchUploader.stopBatchUploader();
        so.plotline.insights.Tasks.DecisionTask.stopDecisionTask();
        server.shutdown();
    }

    /** The smallest init reply that InitTask accepts, to which a test adds its keys. */
    protected static JSONObject initData() throws Exception {
        return new JSONObject("{\"events\":[],\"attributes\":[],\"studies\":[],\"compositeCodeEvents\":[]}");
    }

    /** Serves data as the /sdk/init reply, inits the SDK for userId and waits until init has ended. */
    protected void init(JSONObject data, String userId) throws Exception {
        replies.put("/sdk/init", new JSONObject().put("data", data).toString());
        // A one-element array, so the anonymous callback can write it. Failure also ends the wait,
        // so a rejected init returns here and the test's own asserts catch it.
        final boolean[] done = {false};
        Plotline.getInstance().registerInitCallback(new so.plotline.insights.Listeners.InitCallback() {
            @Override
            public void onInitialized() {
                done[0] = true;
            }

            @Override
            public void onFailure(String error) {
                done[0] = true;
            }
        });
        Plotline.init(activity, "test-key", userId, server.url("/").toString());
        waitFor(() -> done[0]);
    }

    /** Runs the main looper and waits, for at most 20 s, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // The SDK's main-thread work only runs while the test idles the main looper. The HTTP
        // calls run on other threads in real time, hence the 20 ms sleeps between checks.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in 20 s");
    }

    /** The bodies of the requests received on path so far, as JSON. */
    protected List<JSONObject> bodies(String path) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        synchronized (requests) {
            for (RecordedRequest request : requests) {
                // readUtf8 consumes the buffer it reads; reading a clone keeps the recorded body
                // intact so bodies can be called again.
                if (request.getPath().equals(path)) result.add(new JSONObject(request.getBody().clone().readUtf8()));
            }
        }
        return result;
    }

    /** Waits until path has received a request and returns the body of the last one. */
    protected JSONObject awaitBody(String path) throws Exception {
        waitFor(() -> {
            try {
                return !bodies(path).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        List<JSONObject> all = bodies(path);
        // Returns the last request on the path, not the first.
        return all.get(all.size() - 1);
    }
}
