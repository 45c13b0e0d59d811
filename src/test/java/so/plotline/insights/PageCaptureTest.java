package so.plotline.insights;

import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import okhttp3.mockwebserver.RecordedRequest;
import so.plotline.insights.Modal.FloatingPlotlineButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PageCaptureTest extends SdkTestCase {
    static {
        // Robolectric marks windows visible only on request; capture reports only elements visible to the user.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
    }

    FloatingPlotlineButton button;

    /** A capture user's init shows the floating button on the resumed activity. */
    @Before
    public void initCaptureUser() throws Exception {
        Flows.globalLayoutListener = null;
        FrameLayout root = new FrameLayout(activity);
        Button pay = new Button(activity);
        pay.setTag("pay");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 50);
        params.leftMargin = 10;
        params.topMargin = 80;
        root.addView(pay, params);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        init(initData().put("pageCaptureUsers", new JSONObject().put("tester", true)), "tester");
        Plotline.trackPage("Checkout", activity);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FloatingPlotlineButton && ShadowDialog.getLatestDialog().isShowing());
        button = (FloatingPlotlineButton) ShadowDialog.getLatestDialog();
        assertTrue(Plotline.getInstance().getIsTestUser());
    }

    @Test
    public void captureUploadsTheScreenAndRegistersThePageWithItsElements() throws Exception {
        replies.put("/sdk/page/get-upload-url", new JSONObject().put("data", new JSONObject()
                .put("url", server.url("/upload/shot.png").toString()).put("key", "pages/shot.png")).toString());
        assertEquals("Checkout", ((TextView) button.findViewById(R.id.plotlinefloatingbutton_screen_name)).getText().toString());
        button.captureButton.performClick();
        assertFalse(button.isShowing());

        JSONObject register = awaitBody("/sdk/page/register");
        assertEquals("a:Checkout", awaitBody("/sdk/page/get-upload-url").getString("clientPageId"));
        assertEquals("a:Checkout", register.getString("clientPageId"));
        assertEquals("pages/shot.png", register.getString("pageImage"));
        JSONArray elements = register.getJSONArray("pageElements");
        JSONObject pay = null;
        for (int i = 0; i < elements.length(); i++) {
            if (elements.getJSONObject(i).getString("clientElementId").equals("pay")) pay = elements.getJSONObject(i);
        }
        assertEquals(10, pay.getJSONObject("position").getInt("x"));
        assertEquals(100, pay.getJSONObject("position").getInt("width"));
        assertEquals(50, pay.getJSONObject("position").getInt("height"));
        RecordedRequest upload = null;
        synchronized (requests) {
            for (RecordedRequest request : requests) {
                if (request.getPath().equals("/upload/shot.png")) upload = request;
            }
        }
        assertEquals("PUT", upload.getMethod());
        assertEquals("PNG", upload.getBody().clone().readUtf8().substring(1, 4));
        waitFor(() -> button.isShowing());
    }

    @Test
    public void cancelRemovesTheCaptureUser() throws Exception {
        button.findViewById(R.id.plotlinefloatingbutton_cancel_button).performClick();
        assertEquals(0, awaitBody("/sdk/page/remove-page-capture-user").length());
        assertFalse(Plotline.getInstance().getIsTestUser());
        assertFalse(button.isShowing());
    }
}
