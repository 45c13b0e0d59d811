package so.plotline.insights;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void init() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"data\":{\"events\":[],\"attributes\":[],\"studies\":[],\"compositeCodeEvents\":[]}}"));
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        org.robolectric.shadows.ShadowLog.stream = System.out; Plotline.debug(true);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean ok = new AtomicBoolean();
        Plotline.getInstance().registerInitCallback(new so.plotline.insights.Listeners.InitCallback() {
            public void onInitialized() { ok.set(true); }
            public void onFailure(String e) {}
        });
        Plotline.init(a, "key", "user1", server.url("/").toString());
        RecordedRequest r = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/sdk/init", r.getPath());
        System.out.println("HEADERS " + r.getHeaders());
        for (int i = 0; i < 100 && !ok.get(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        assertTrue(ok.get());
    }
}
