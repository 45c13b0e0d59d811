/*
 * Checks page capture for test users. An init that names the user in pageCaptureUsers shows a
 * FloatingPlotlineButton for the tracked page. Capture uploads a screenshot and registers the page
 * with its element positions, and cancel removes the capture user. The setup lays out a button
 * tagged "pay" with a known size and margins so its reported position can be checked. One test
 * measures elements inside a DialogFragment through ScreenshotTask.getAllElements.
 */
package so.plotline.insights;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import okhttp3.mockwebserver.RecordedRequest;
import so.plotline.insights.Modal.FloatingPlotlineButton;
import so.plotline.insights.Tasks.ScreenshotTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PageCaptureTest extends SdkTestCase {
    static {
        // Robolectric marks windows visible only on request; capture reports only elements visible to the user.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
    }

    /**
     * The floating button shown by the setup, used by each test.
     */
    FloatingPlotlineButton button;

    /** A capture user's init shows the floating button on the resumed activity. */
    @Before
    public void initCaptureUser() throws Exception {
        // A static field, so it is reset before each test.
        Flows.windowFocusChangeListener = null;
        FrameLayout root = new FrameLayout(activity);
        Button pay = new Button(activity);
        pay.setTag("pay");
        // 100x50 at left margin 10, so the capture must report x 10, width 100 and height 50 for
        // "pay".
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 50);
        params.leftMargin = 10;
        params.topMargin = 80;
        root.addView(pay, params);
        activity.setContentView(root);
        // Lets layout run so the button has its size and position before any capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Init lists "tester" in pageCaptureUsers, which is why getIsTestUser holds for this user.
        init(initData().put("pageCaptureUsers", new JSONObject().put("tester", true)), "tester");
        // The tracked page name becomes the button's screen name, "Checkout".
        Plotline.trackPage("Checkout", activity);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FloatingPlotlineButton && ShadowDialog.getLatestDialog().isShowing());
        button = (FloatingPlotlineButton) ShadowDialog.getLatestDialog();
        assertTrue(Plotline.getInstance().getIsTestUser());
    }

    @Test
    public void captureUploadsTheScreenAndRegistersThePageWithItsElements() throws Exception {
        // The upload-url reply points the PUT back at the mock server under /upload/shot.png, and
        // gives the key that is later sent as pageImage.
        replies.put("/sdk/page/get-upload-url", new JSONObject().put("data", new JSONObject()
                .put("url", server.url("/upload/shot.png").toString()).put("key", "pages/shot.png")).toString());
        assertEquals("Checkout", ((TextView) button.findViewById(R.id.plotlinefloatingbutton_screen_name)).getText().toString());
        button.captureButton.performClick();
        // The button hides as soon as capture starts and shows again once it is done, as the final
        // wait checks.
        assertFalse(button.isShowing());

        JSONObject register = awaitBody("/sdk/page/register");
        // The page id is the tracked name with the prefix "a:", in both the upload-url and
        // register bodies.
        assertEquals("a:Checkout", awaitBody("/sdk/page/get-upload-url").getString("clientPageId"));
        assertEquals("a:Checkout", register.getString("clientPageId"));
        assertEquals("pages/shot.png", register.getString("pageImage"));
        JSONArray elements = register.getJSONArray("pageElements");
        // Picks out the "pay" entry by its clientElementId, whatever else is listed.
        JSONObject pay = null;
        for (int i = 0; i < elements.length(); i++) {
            if (elements.getJSONObject(i).getString("clientElementId").equals("pay")) pay = elements.getJSONObject(i);
        }
        assertEquals(10, pay.getJSONObject("position").getInt("x"));
        assertEquals(100, pay.getJSONObject("position").getInt("width"));
        assertEquals(50, pay.getJSONObject("position").getInt("height"));
        RecordedRequest upload = null;
        // Reads the recorded requests under their lock to find the image upload.
        synchronized (requests) {
            for (RecordedRequest request : requests) {
                if (request.getPath().equals("/upload/shot.png")) upload = request;
            }
        }
        assertEquals("PUT", upload.getMethod());
        // A PNG file starts with one byte followed by the letters "PNG", so characters 1 to 3 of
        // the body identify the format.
        assertEquals("PNG", upload.getBody().clone().readUtf8().substring(1, 4));
        waitFor(() -> button.isShowing());
    }

    /** A dialog fragment whose first child is the tagged element "ok". */
    public static class Sheet extends DialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout root = new FrameLayout(requireContext());
            Button ok = new Button(requireContext());
            ok.setTag("ok");
            root.addView(ok, new FrameLayout.LayoutParams(100, 50));
            return root;
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void elementsOfADialogFragmentAreShiftedByTheNavigationBarInPixels() throws Exception {
        // At xhdpi one dp is two pixels, so an offset applied in dp would not match the pixel
        // height checked below.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Sheet sheet = new Sheet();
        sheet.show(host.getSupportFragmentManager(), "sheet");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        JSONArray[] found = {null};
        // The assertions read found right away, so the callback has run by the time getAllElements
        // returns.
        ScreenshotTask.getAllElements(host, positions -> found[0] = positions);
        int[] at = new int[2];
        sheet.getView().findViewWithTag("ok").getLocationInWindow(at);
        // The system navigation bar height, looked up by resource name, in pixels.
        int navigationBar = host.getResources().getDimensionPixelSize(
                host.getResources().getIdentifier("navigation_bar_height", "dimen", "android"));
        JSONObject ok = found[0].getJSONObject(0);
        assertEquals("ok", ok.getString("clientElementId"));
        // For an element in the dialog's window, the reported y is its in-window y plus the
        // navigation bar height.
        assertEquals(at[1] + navigationBar, ok.getJSONObject("position").getInt("y"));
    }

    @Test
    public void cancelRemovesTheCaptureUser() throws Exception {
        button.findViewById(R.id.plotlinefloatingbutton_cancel_button).performClick();
        // Cancel posts an empty body to remove-page-capture-user, clears the test-user flag and
        // hides the button.
        assertEquals(0, awaitBody("/sdk/page/remove-page-capture-user").length());
        assertFalse(Plotline.getInstance().getIsTestUser());
        assertFalse(button.isShowing());
    }
}
