/*
 * Drives flows end to end. A tracked event or page sends a trigger request; the mock server
 * replies with steps built by the JSON helpers here; the SDK shows them as modals, bottom sheets,
 * full-page dialogs, picture-in-picture, floaters or FlowActivity and saves each click and show to
 * /sdk/flow/save-action. layout, button, keep, step and flow build the JSON the SDK parses, while
 * reply and initFlow prepare the trigger reply and the known flows. views, text and find search
 * the shown view tree depth first, and await and awaitAction poll recorded bodies. Further tests
 * cover resource loading, each action effect, HLS video playback, and carousel and WebView edge
 * cases.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import androidx.media3.common.Player;
import androidx.viewpager2.widget.ViewPager2;

import com.airbnb.lottie.LottieAnimationView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import so.plotline.insights.FlowViews.BottomSheetViews.PlotlineBottomSheetView;
import so.plotline.insights.FlowViews.Carousel.PlotlineCarousel;
import so.plotline.insights.FlowViews.FullPageDialog.FlowActivity;
import so.plotline.insights.FlowViews.FullPageDialog.FullPageDialog;
import so.plotline.insights.FlowViews.ModalView.PlotlineDialogView;
import so.plotline.insights.FlowViews.PlotlineFloater;
import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.FlowViews.PlotlinePictureInPictureView;
import so.plotline.insights.FlowViews.PlotlineVideoView;
import so.plotline.insights.FlowViews.RewardsElement;
import so.plotline.insights.FlowViews.VideoViewWithVolumeControl;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.VideoSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PageFlowTest extends SdkTestCase {

    /** A layout node; children go in "layouts". */
    static JSONObject layout(String type, String value, JSONObject... children) throws Exception {
        JSONArray layouts = new JSONArray();
        for (JSONObject child : children) layouts.put(child);
        // Each layout field gets a neutral default: zero offsets, margins, padding and size,
        // centred alignment, vertical direction, weight 1 and empty styles. Callers override
        // fields with put.
        return new JSONObject().put("layoutType", type).put("value", value).put("layouts", layouts)
                .put("offsetX", 0).put("offsetY", 0).put("margin", new JSONArray("[0,0,0,0]"))
                .put("padding", new JSONArray("[0,0,0,0]")).put("width", 0).put("height", 0)
                .put("alignX", "CENTER").put("alignY", "CENTER").put("layoutDirection", "VERTICAL")
                .put("layoutWeight", 1).put("styles", new JSONObject());
    }

    /**
     * A BUTTON layout whose label is also the action name sent in save-action, as the click
     * assertions check; effect and target choose what the tap does.
     */
    static JSONObject button(String text, String effect, String target) throws Exception {
        return layout("BUTTON", text).put("onAction", new JSONObject().put("action", text)
                .put("effect", effect).put("target", target).put("platform", "ANDROID"));
    }

    /** A button whose action leaves the step on screen. */
    static JSONObject keep(String text, String effect, String target) throws Exception {
        JSONObject b = button(text, effect, target);
        // requireDismiss false keeps the step on screen after the tap, so one step can offer
        // several buttons to tap in turn.
        b.getJSONObject("onAction").put("requireDismiss", false);
        return b;
    }

    /** The URL of /clip.mp4, a video whose metadata reads as 160x90. */
    String clip() {
        String url = server.url("/clip.mp4").toString();
        // Metadata is registered under the local path getStoryVideoPath gives for the URL, because
        // the shadow retriever answers by path; that is where 160 and 90 come from.
        String path = PlotlineFlowUtils.getStoryVideoPath(activity, url);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "90");
        return url;
    }

    /**
     * An inline image as a data URI, used wherever a layout needs an image that loads without the
     * network.
     */
    static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    static JSONObject step(String stepId, String stepType, String trigger, JSONObject layout) throws Exception {
        // A null trigger gives an empty triggerEvents list, so the step waits for no event, as the
        // skip test needs. The remaining fields default to no delay, no auto-dismiss, no backdrop
        // or close button, centred, and no transitions.
        return new JSONObject().put("stepId", stepId).put("stepType", stepType)
                .put("triggerEvents", trigger == null ? new JSONArray() : new JSONArray().put(trigger))
                .put("clientElementId", "").put("delay", 0).put("dismissAfter", 0).put("showBackdrop", false)
                .put("backdropColor", "#000000").put("showCloseButton", false).put("closeButtonColor", "#000000")
                .put("position", "CENTER").put("transitionIn", "NONE").put("transitionOut", "NONE")
                .put("arrowHeight", 0).put("arrowWidth", 0).put("showAnimation", false).put("layout", layout);
    }

    /**
     * A PAGE flow with one trigger, no element, and empty filters and dismiss events; tests add
     * journeyId, flowType or userFilters with put.
     */
    static JSONObject flow(String flowId, String trigger) throws Exception {
        return new JSONObject().put("flowId", flowId).put("flowType", "PAGE")
                .put("triggerEvents", new JSONArray().put(trigger)).put("clientElementId", "")
                .put("userFilters", new JSONArray()).put("dismissEvents", new JSONArray());
    }

    /** Serves the given steps of flow f1 as the trigger reply. */
    void reply(JSONObject... steps) throws Exception {
        // The steps are wrapped as flow f1's flowData under a FLOW campaign; every trigger request
        // gets this reply until it is replaced.
        JSONArray flowSteps = new JSONArray();
        for (JSONObject s : steps) flowSteps.put(s);
        replies.put("/sdk/campaign/trigger", new JSONObject().put("data", new JSONObject().put("campaignType", "FLOW")
                .put("flowData", new JSONObject().put("flowId", "f1").put("flowSteps", flowSteps))).toString());
    }

    /** Inits with PAGE flows f1 (on "go"), f2 (on "other") and f3 (on page "home"), and serves the given steps. */
    void initFlow(JSONObject... steps) throws Exception {
        // f2 and f3 give other events and the page "home" a known flow to trigger.
        init(initData().put("flows", new JSONArray().put(flow("f1", "go")).put(flow("f2", "other")).put(flow("f3", "a:home"))), "user-1");
        reply(steps);
    }

    /**
     * A pre-order, depth-first list of the root and every descendant; text and find return the
     * first match in this order.
     */
    static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return all;
    }

    static TextView text(View root, String text) {
        // Matches the whole text exactly and returns null if no TextView has it.
        for (View v : views(root)) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        }
        return null;
    }

    Dialog awaitDialog() {
        return awaitDialog(Dialog.class);
    }

    Dialog awaitDialog(Class<? extends Dialog> type) {
        // Requires isShowing as well, so a dialog of that type that has already been dismissed
        // does not count.
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static <T> T find(View root, Class<T> type) {
        for (View v : views(root)) {
            if (type.isInstance(v)) return type.cast(v);
        }
        return null;
    }

    /** Waits for a request on path whose body has all the given key/value pairs, and returns it. */
    JSONObject await(String path, String... pairs) throws Exception {
        // A one-element array lets the polling lambda hand back the match.
        final JSONObject[] found = {null};
        waitFor(() -> {
            try {
                for (JSONObject body : bodies(path)) {
                    boolean all = true;
                    // pairs alternates key and value. A missing key reads as "" through optString,
                    // so it can only match an empty expected value. If several bodies match, the
                    // last one recorded is kept.
                    for (int i = 0; i < pairs.length; i += 2) all &= pairs[i + 1].equals(body.optString(pairs[i]));
                    if (all) found[0] = body;
                }
            } catch (Exception e) {
                // A failed read counts as not found yet.
                return false;
            }
            return found[0] != null;
        });
        return found[0];
    }

    JSONObject awaitAction(String actionType, String stepId) throws Exception {
        return await("/sdk/flow/save-action", "actionType", actionType, "stepId", stepId);
    }

    @Test
    public void trackedEventShowsModalAndSavesButtonTap() throws Exception {
        // One modal step on "go": a text and an OK button whose END effect closes it.
        initFlow(step("s1", "MODAL", "go", layout("CONTAINER", "", layout("TEXT", "Hello there"), button("OK", "END", ""))));
        Plotline.track("go");
        JSONObject trigger = awaitBody("/sdk/campaign/trigger");
        // The trigger request names f1, the flow whose trigger event was tracked.
        assertEquals("f1", trigger.getJSONArray("flowIds").getString(0));
        Dialog dialog = awaitDialog();
        View root = dialog.getWindow().getDecorView();
        assertNotNull(text(root, "Hello there"));
        text(root, "OK").performClick();
        JSONObject click = awaitAction("click", "s1");
        assertEquals("f1", click.getString("flowId"));
        assertEquals("OK", click.getString("action"));
        // END marks the flow as completed in the saved click.
        assertTrue(click.getBoolean("isCompleted"));
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void modalShowsEveryContentKind() throws Exception {
        // A minimal Lottie animation served at the path the LOTTIE layout loads.
        replies.put("/anim.json", "{\"v\":\"5.7.4\",\"fr\":30,\"ip\":0,\"op\":30,\"w\":10,\"h\":10,\"layers\":[]}");
        // gridSettings lays the two texts out as two columns in one row with spacing 4.
        JSONObject grid = layout("GRID", "", layout("TEXT", "g1"), layout("TEXT", "g2"))
                .put("gridSettings", new JSONObject("{numCols:2,numRows:1,hSpacing:4,vSpacing:4}"));
        // The horizontal scroll holds two fixed 50x20 containers laid out the same way.
        JSONObject scroll = layout("HORIZONTALSCROLL", "", layout("CONTAINER", "", layout("TEXT", "h1").put("width", 50).put("height", 20)),
                layout("CONTAINER", "", layout("TEXT", "h2").put("width", 50).put("height", 20)))
                .put("gridSettings", new JSONObject("{numCols:2,numRows:1,hSpacing:4,vSpacing:4}"));
        // One step holds one of each content kind; the REWARD layout's children are its hidden and
        // revealed faces.
        initFlow(step("s1", "MODAL", "go", layout("CONTAINER", "", layout("TEXT", "words"), layout("IMAGE", PNG),
                layout("VIDEO", clip()), layout("CAROUSEL", "", layout("TEXT", "c1"), layout("TEXT", "c2")),
                grid, scroll, layout("WEBVIEW", server.url("/page").toString()), layout("LOTTIE", server.url("/anim.json").toString()),
                layout("REWARD", "", layout("TEXT", "hidden"), layout("TEXT", "revealed")), button("OK", "END", ""))));
        Plotline.track("go");
        View root = awaitDialog().getWindow().getDecorView();
        for (String t : new String[]{"words", "g1", "g2", "h1", "h2", "c1", "hidden"}) assertNotNull(t, text(root, t));
        // An unrevealed reward shows only its first child.
        assertNull(text(root, "revealed"));
        for (Class<?> kind : new Class<?>[]{PlotlineVideoView.class, PlotlineCarousel.class, HorizontalScrollView.class,
                WebView.class, LottieAnimationView.class, RewardsElement.class}) {
            assertNotNull(kind.getSimpleName(), find(root, kind));
        }
        assertNotNull(find(root, ImageView.class));
    }

    @Test
    public void eachVideoIsCheckedAndEachWebViewLoadsOnce() throws Exception {
        // One URL with no registered metadata and one with clip's 160x90 metadata.
        StepLayout bad = new StepLayout(layout("VIDEO", server.url("/not-a-video.mp4").toString()));
        StepLayout good = new StepLayout(layout("VIDEO", clip()));
        boolean[] videosDone = {false};
        // The callback fires once both videos have been checked: the bad one is flagged corrupted
        // and the good one gets its width.
        ResourceLoader.loadVideoResources(activity, Arrays.asList(bad, good), () -> videosDone[0] = true);
        waitFor(() -> videosDone[0]);
        assertTrue(bad.videoSettings.isCorrupted);
        assertFalse(good.videoSettings.isCorrupted);
        assertEquals(160, good.videoSettings.videoWidth);

        // A redirect finishes the first page twice; the second page is still loaded before the end.
        StepLayout first = new StepLayout(layout("WEBVIEW", server.url("/a").toString()));
        // The first page's loading starts as the loader runs, so its WebView exists when the
        // finishes are replayed below.
        StepLayout second = new StepLayout(layout("WEBVIEW", server.url("/b").toString()));
        int[] webDone = {0};
        ResourceLoader.loadWebViews(activity, new ArrayList<>(List.of(first, second)), () -> webDone[0]++);
        WebView firstView = first.webView;
        shadowOf(firstView).getWebViewClient().onPageFinished(firstView, "/a");
        shadowOf(firstView).getWebViewClient().onPageFinished(firstView, "/a");
        // Neither finish of the first page ends loading while the second page is still pending.
        assertEquals(0, webDone[0]);
        shadowOf(second.webView).getWebViewClient().onPageFinished(second.webView, "/b");
        // Finishing the second page completes loading, and the callback has run exactly once.
        assertEquals(1, webDone[0]);
    }

    @Test
    public void eachPageStepTypeShowsItsContent() throws Exception {
        initFlow();
        // Each row pairs a step type with the Dialog class expected to show it; FULLPAGEMODAL and
        // FULLPAGECONTENT share FullPageDialog.
        Object[][] types = {{"BOTTOMSHEET", PlotlineBottomSheetView.class}, {"FULLPAGEMODAL", FullPageDialog.class},
                {"FULLPAGECONTENT", FullPageDialog.class}, {"PIPVIDEO", PlotlinePictureInPictureView.class}};
        for (Object[] type : types) {
            String name = (String) type[0];
            JSONObject content = layout("CONTAINER", "", layout("TEXT", "in " + name), button("Done " + name, "END", ""));
            // For PIPVIDEO a video replaces the first child, the text, so only its Done button is
            // looked up.
            if (name.equals("PIPVIDEO")) content.getJSONArray("layouts").put(0, layout("VIDEO", clip()));
            // Each pass replaces the trigger reply, so the next "go" shows the next type under a
            // step id equal to the type name.
            reply(step(name, name, "go", layout("CONTAINER", "", content)));
            Plotline.track("go");
            @SuppressWarnings("unchecked") Dialog dialog = awaitDialog((Class<? extends Dialog>) type[1]);
            View root = dialog.getWindow().getDecorView();
            if (!name.equals("PIPVIDEO")) assertNotNull(name, text(root, "in " + name));
            text(root, "Done " + name).performClick();
            awaitAction("click", name);
            // Waits for the step to close and the SDK to report no study shown before triggering
            // the next type.
            waitFor(() -> !dialog.isShowing() && !Plotline.getInstance().getStudyShown());
            // Each type starts with an empty request log.
            synchronized (requests) {
                requests.clear();
            }
        }
        // An activity step opens FlowActivity; a page tracked as "home" triggers it as "a:home".
        reply(step("a1", "ACTIVITY", "a:home", layout("CONTAINER", "", layout("CONTAINER", "", layout("TEXT", "full screen"), button("Close", "END", "")))));
        Plotline.trackPage("home");
        // An ACTIVITY step starts FlowActivity from the current activity instead of showing a
        // dialog. Robolectric only records the intent, so the test builds the activity from it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FlowActivity.class.getName(), intent.getComponent().getClassName());
        Activity flowActivity = Robolectric.buildActivity(FlowActivity.class, intent).setup().get();
        View root = flowActivity.getWindow().getDecorView();
        assertNotNull(text(root, "full screen"));
        text(root, "Close").performClick();
        awaitAction("click", "a1");
        // END from FlowActivity saves the click and finishes the activity.
        assertTrue(flowActivity.isFinishing());
        // A floater shows its two images.
        reply(step("fl", "FLOATER", "a:home", layout("CONTAINER", "", layout("IMAGE", PNG).put("width", 40).put("height", 40), layout("IMAGE", PNG))));
        Plotline.trackPage("home");
        Dialog floater = awaitDialog(PlotlineFloater.class);
        // The floater holds exactly two ImageViews, one for each IMAGE layout.
        assertEquals(2, views(floater.getWindow().getDecorView()).stream().filter(v -> v instanceof ImageView).count());
    }

    @Test
    public void actionsReachTheApp() throws Exception {
        List<String> urls = new ArrayList<>();
        List<HashMap<String, String>> callbacks = new ArrayList<>();
        // A REDIRECT goes to the URL listener while one is set; a CALLBACK target reaches the
        // redirect listener as a map of its JSON fields.
        Plotline.setPlotlineRedirectUrlListener(urls::add);
        Plotline.setPlotlineRedirectListener(callbacks::add);
        // Every button is built with keep, so the step stays up through all the taps; the step
        // carries userRewardId u1 for the reward action.
        initFlow(step("s1", "MODAL", "go", layout("CONTAINER", "",
                keep("Open", "REDIRECT", "app://offers"), keep("Browse", "REDIRECT", "https://example.com/x"),
                keep("Call", "CALLBACK", "{\"screen\":\"cart\"}"),
                keep("Track", "TRACK_EVENT", "{\"eventName\":\"from flow\",\"properties\":{\"k\":\"v\"}}"),
                keep("Copy", "COPY_TEXT", "{\"copyText\":\"CODE42\",\"copyToast\":\"Copied\"}"),
                keep("Who", "IDENTIFY_USER", "{\"plan\":\"gold\"}"), keep("Reveal", "REWARD", "{\"rewardId\":\"rw1\"}"),
                layout("REWARD", "", layout("TEXT", "hidden"), layout("TEXT", "revealed"))
                        .put("rewardSettings", new JSONObject("{revealed:false,userRewardId:u1}")))).put("userRewardId", "u1"));
        Plotline.track("go");
        View root = awaitDialog().getWindow().getDecorView();
        text(root, "Open").performClick();
        // With a URL listener set, the redirect target is handed to it.
        assertEquals(List.of("app://offers"), urls);
        // With no URL listener, a web URL opens as an ACTION_VIEW intent.
        Plotline.setPlotlineRedirectUrlListener(null);
        text(root, "Browse").performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/x", view.getDataString());
        text(root, "Call").performClick();
        // The CALLBACK target's JSON keys become map entries.
        assertEquals("cart", callbacks.get(0).get("screen"));
        text(root, "Copy").performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CODE42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // COPY_TEXT puts copyText on the clipboard and shows copyToast.
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        text(root, "Track").performClick();
        // TRACK_EVENT registers the event with its property keys only, not their values.
        assertEquals("[\"k\"]", await("/sdk/event/register", "eventName", "from flow").getJSONArray("propertyKeys").toString());
        text(root, "Who").performClick();
        // IDENTIFY_USER registers the attribute names, here just plan.
        waitFor(() -> {
            try {
                return bodies("/sdk/attribute/register").stream().anyMatch(b -> b.optJSONArray("attributes").toString().equals("[\"plan\"]"));
            } catch (Exception e) {
                return false;
            }
        });
        assertNotNull(text(root, "hidden"));
        // REWARD reveals the reward element in place, which then shows its second child.
        text(root, "Reveal").performClick();
        waitFor(() -> text(root, "revealed") != null);
        // Each tap is saved as a click whose action is the button label.
        for (String action : new String[]{"Open", "Browse", "Call", "Copy", "Track", "Who"}) {
            await("/sdk/flow/save-action", "actionType", "click", "action", action);
        }
        // The reward save carries the step's userRewardId and the rewardId from the target.
        JSONObject reward = await("/sdk/flow/save-action", "action", "Reveal");
        assertEquals("u1", reward.getString("userRewardId"));
        assertEquals("rw1", reward.getString("rewardId"));
        // Because every button kept the step, the dialog is still up.
        assertTrue(dialogShowing());
    }

    boolean dialogShowing() {
        // Needs some dialog to have been shown; it looks only at the latest one.
        return ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void skipJumpsToItsTargetStepWhichShowsWithoutTrigger() throws Exception {
        // s2 and s3 have no trigger; Skip targets s3, so s2 is passed over.
        initFlow(step("s1", "MODAL", "go", layout("CONTAINER", "", button("Skip", "SKIP", "s3"))),
                step("s2", "MODAL", null, layout("CONTAINER", "", layout("TEXT", "second"))),
                step("s3", "MODAL", null, layout("CONTAINER", "", layout("TEXT", "third"))));
        Plotline.track("go");
        Dialog first = awaitDialog();
        text(first.getWindow().getDecorView(), "Skip").performClick();
        // The page's element search shows a step that waits for no trigger.
        waitFor(() -> {
            // Each poll moves the main looper on 300 ms, so the delayed search for the next step
            // gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return ShadowDialog.getLatestDialog() != first && dialogShowing();
        });
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(text(root, "third"));
        assertNull(text(root, "second"));
        // Showing the flow's last step saves a show action marked completed.
        assertTrue(awaitAction("show", "s3").getBoolean("isCompleted"));
    }

    @Test
    public void dismissEventAndTimerCloseTheStep() throws Exception {
        List<HashMap<String, String>> callbacks = new ArrayList<>();
        Plotline.setPlotlineRedirectListener(callbacks::add);
        // f1 lists "close" as a dismiss event.
        init(initData().put("flows", new JSONArray().put(flow("f1", "go").put("dismissEvents", new JSONArray().put("close")))), "user-1");
        reply(step("s1", "MODAL", "go", layout("CONTAINER", "", layout("TEXT", "until closed"))));
        Plotline.track("go");
        Dialog first = awaitDialog();
        // Tracking the dismiss event closes the step that is showing.
        Plotline.track("close");
        waitFor(() -> !first.isShowing() && !Plotline.getInstance().getStudyShown());
        // A step with dismissAfter goes away by itself and runs its dismissAction.
        reply(step("s2", "MODAL", "go", layout("CONTAINER", "", layout("TEXT", "timed"))).put("dismissAfter", 1)
                .put("dismissAction", new JSONObject().put("action", "auto").put("effect", "CALLBACK")
                        .put("target", "{\"why\":\"timer\"}").put("platform", "ANDROID")));
        Plotline.track("go");
        Dialog timed = awaitDialog();
        // A new dialog is shown; the closed one is not reused.
        assertTrue(timed != first);
        waitFor(() -> !timed.isShowing());
        // The dismissAction's CALLBACK target reaches the redirect listener.
        assertEquals("timer", callbacks.get(0).get("why"));
    }

    @Test
    public void launchCampaignFromAnActivityStepTriggersThatFlow() throws Exception {
        // The LAUNCH_CAMPAIGN target names flow f2 and a userRewardId to pass on.
        JSONObject launch = button("More", "LAUNCH_CAMPAIGN", "{\"flowId\":\"f2\",\"userRewardId\":\"r7\"}");
        initFlow(step("a1", "ACTIVITY", "go", layout("CONTAINER", "", layout("CONTAINER", "", launch))));
        Plotline.track("go");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Activity flowActivity = Robolectric.buildActivity(FlowActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Clearing first lets awaitBody find the new trigger, not the one that opened the
        // activity.
        synchronized (requests) {
            requests.clear();
        }
        text(flowActivity.getWindow().getDecorView(), "More").performClick();
        JSONObject trigger = awaitBody("/sdk/campaign/trigger");
        assertEquals("f2", trigger.getJSONArray("flowIds").getString(0));
        // The launched trigger names f2 and carries the userRewardId in its properties.
        assertEquals("r7", trigger.getJSONObject("properties").getString("userRewardId"));
    }

    /** Serves a 20 s HLS video (ten 2 s segments) at dir + "master.m3u8" and returns its URL. */
    String hls(String dir) {
        // The media playlist has a 2 s target duration and ten 2 s segments, s0.ts to s9.ts;
        // ENDLIST marks it as complete, not live.
        StringBuilder media = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n");
        for (int i = 0; i < 10; i++) media.append("#EXTINF:2.0,\ns").append(i).append(".ts\n");
        // The master playlist lists one variant, whose URI media.m3u8 is relative to dir.
        replies.put(dir + "master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000,CODECS=\"avc1.42e00a\",RESOLUTION=160x90\nmedia.m3u8\n");
        replies.put(dir + "media.m3u8", media.append("#EXT-X-ENDLIST\n").toString());
        // Both playlists are served from the path-keyed replies.
        return server.url(dir + "master.m3u8").toString();
    }

    /** Runs the main looper's clock forward, 100 ms at a time, until the condition holds. */
    static void playUntil(BooleanSupplier condition) {
        // Each poll advances the main looper 100 ms of simulated time before checking, so playback
        // progresses between checks.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Hands the view a surface, as the framework does once the view is drawn. */
    static void giveSurface(VideoViewWithVolumeControl video) {
        SurfaceTexture texture = new SurfaceTexture(0);
        video.setSurfaceTexture(texture);
        // Both steps are done: setSurfaceTexture gives the view the texture, and the callback
        // announces it at 160x90.
        video.onSurfaceTextureAvailable(texture, 160, 90);
    }

    @Test
    public void videoWithATextOverlayPlaysOnceItsSurfaceComesAndFollowsTheActivity() throws Exception {
        init(initData().put("flows", new JSONArray().put(flow("f1", "go"))).put("minVideoAnalyticsDuration", 30), "user-1");
        // The video has a text child drawn over it; autoplay is on, repeat is off, and the icon
        // and loading URLs are left blank.
        JSONObject video = layout("VIDEO", hls("/v/"), layout("TEXT", "over")).put("videoSettings", new JSONObject("{autoplay:true,repeat:false,"
                + "playButtonUrl:'',pauseButtonUrl:'',muteUrl:'',unmuteUrl:'',loadingLottie:'',defaultMute:false,isBackground:true}"));
        // Tap uses keep, so the step stays after the click, and the player is still reachable for
        // the volume checks.
        reply(step("s1", "MODAL", "go", layout("CONTAINER", "", video, keep("Tap", "CALLBACK", "{}"))).put("dismissAfter", -1));
        Plotline.track("go");
        View root = awaitDialog().getWindow().getDecorView();
        assertNotNull(text(root, "over"));
        // The player is ready before the view has a surface; playback starts when the surface comes.
        VideoViewWithVolumeControl player = find(root, VideoViewWithVolumeControl.class);
        // The player reaches STATE_READY with no surface yet.
        playUntil(() -> player.getExoPlayer().getPlaybackState() == Player.STATE_READY);
        giveSurface(player);
        // More than 5 s of position shows that playback started once the surface arrived.
        playUntil(() -> player.getExoPlayer().getCurrentPosition() > 5000);
        // 20 s is under the 30 s analytics minimum, so no watch depth is saved.
        text(root, "Tap").performClick();
        awaitAction("click", "s1");
        assertTrue(bodies("/sdk/flow/save-action").stream().noneMatch(b -> b.optString("actionType").equals("videoWatched")));
        // After a garbage collection the volume still follows pause and resume.
        java.lang.ref.WeakReference<Object> probe = new java.lang.ref.WeakReference<>(new Object());
        while (probe.get() != null) System.gc();
        // The loop above runs until a fresh weak reference is cleared, so a collection has
        // happened. After it, 0.5 marks a volume set by hand: pausing must mute the player, and
        // resuming must restore full volume, not 0.5.
        player.getExoPlayer().setVolume(0.5f);
        controller.pause();
        assertEquals(0f, player.getExoPlayer().getVolume(), 0);
        controller.resume();
        assertEquals(1f, player.getExoPlayer().getVolume(), 0);
    }

    @Test
    public void removingOneStreamingVideoLeavesAnotherPlaying() throws Exception {
        init(initData(), "user-1");
        // The second video's playlist arrives only once the first video has gone.
        CountDownLatch firstGone = new CountDownLatch(1);
        // This dispatcher holds the second master playlist until firstGone opens; every other path
        // gets its prepared reply or an empty data object.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getPath().equals("/v2/master.m3u8")) firstGone.await();
                return new MockResponse().setBody(replies.getOrDefault(request.getPath(), "{\"data\":{}}"));
            }
        });
        VideoViewWithVolumeControl[] videos = new VideoViewWithVolumeControl[2];
        for (int i = 0; i < 2; i++) {
            // Bare video views built directly with default VideoSettings, outside any flow.
            videos[i] = new VideoViewWithVolumeControl(activity, null, false, false, null, new VideoSettings(), null);
            videos[i].setVideoURI(Uri.parse(hls(i == 0 ? "/v/" : "/v2/")));
            giveSurface(videos[i]);
            // Only the first video is played before the second is set up, so both players exist at
            // once.
            if (i == 0) playUntil(videos[0]::isPlaying);
        }
        // Destroying the first surface removes that video; only then is the second video's
        // playlist released.
        videos[0].onSurfaceTextureDestroyed(videos[0].getSurfaceTexture());
        firstGone.countDown();
        // Stops on progress past 2 s or on an error, so a failure ends the wait and the assertions
        // report it.
        playUntil(() -> videos[1].getExoPlayer().getCurrentPosition() > 2000 || videos[1].getExoPlayer().getPlayerError() != null);
        assertNull(videos[1].getExoPlayer().getPlayerError());
        assertTrue(videos[1].isPlaying());
    }

    @Test
    public void pipWhoseContentCannotBeBuiltCanBeTouched() throws Exception {
        initFlow();
        FlowStep pipStep = new FlowStep(step("p1", "PIPVIDEO", "go", layout("CONTAINER", "", layout("CONTAINER", "", layout("TEXT", "t"), layout("SLIDER", "")))));
        // The listener ignores all seven of its arguments; newInstance may return null, and then
        // nothing is shown.
        PlotlinePictureInPictureView pip = PlotlinePictureInPictureView.newInstance(activity, (a, b, c, d, e, f, g) -> { }, pipStep);
        // Shown without content it had no gesture detector, and the first touch threw.
        if (pip != null) {
            pip.show();
            // A single touch-down at (1,1); the test passes if dispatching it throws nothing.
            pip.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
    }

    @Test
    public void roundedStepsWithoutAValidBackgroundColourShowTheirContent() throws Exception {
        initFlow();
        // Each dialog step type with the class expected to show it.
        Object[][] types = {{"MODAL", PlotlineDialogView.class}, {"BOTTOMSHEET", PlotlineBottomSheetView.class},
                {"FULLPAGEMODAL", FullPageDialog.class}};
        for (Object[] type : types) {
            String name = (String) type[0];
            JSONObject base = layout("CONTAINER", "", layout("CONTAINER", "", layout("TEXT", "in " + name), button("Done " + name, "END", "")));
            // borderRadius is set in otherwise empty styles, so no background colour is given.
            base.getJSONObject("styles").put("borderRadius", 12);
            reply(step(name, name, "go", base));
            Plotline.track("go");
            @SuppressWarnings("unchecked") Dialog dialog = awaitDialog((Class<? extends Dialog>) type[1]);
            View root = dialog.getWindow().getDecorView();
            assertNotNull(name, text(root, "in " + name));
            text(root, "Done " + name).performClick();
            // Waits for the step to close before the next type is triggered.
            waitFor(() -> !dialog.isShowing() && !Plotline.getInstance().getStudyShown());
        }
        // The same rounded layout as an ACTIVITY step, without a button, checked inside
        // FlowActivity.
        JSONObject base = layout("CONTAINER", "", layout("CONTAINER", "", layout("TEXT", "full screen")));
        base.getJSONObject("styles").put("borderRadius", 12);
        reply(step("a1", "ACTIVITY", "go", base));
        Plotline.track("go");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Activity flowActivity = Robolectric.buildActivity(FlowActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertNotNull(text(flowActivity.getWindow().getDecorView(), "full screen"));
    }

    @Test
    public void newFlowScreenStaysTrackedWhenTheOldOneIsDestroyedAfterIt() throws Exception {
        initFlow(step("a1", "ACTIVITY", "go", layout("CONTAINER", "", layout("CONTAINER", "", layout("TEXT", "full screen")))));
        Plotline.track("go");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Two FlowActivity instances from the same intent: old is set up first, then current.
        ActivityController<FlowActivity> old = Robolectric.buildActivity(FlowActivity.class, intent).setup();
        ActivityController<FlowActivity> current = Robolectric.buildActivity(FlowActivity.class, intent).setup();
        // Destroying the older instance must not clear the one now tracked, current.
        old.destroy();
        assertTrue(FlowActivity.isShowing());
        // dismissActivity finishes the instance still tracked, the current one.
        FlowActivity.dismissActivity();
        assertTrue(current.get().isFinishing());
        current.destroy();
    }

    @Test
    public void carouselWithSelectedIndexPastItsPagesScrollsAndStopsWhenClosed() throws Exception {
        // selectedIndex 3 is past the last page, index 2; auto-scroll is on with autoScrollDelay
        // 1000 and no circular scroll.
        JSONObject carousel = layout("CAROUSEL", "", layout("TEXT", "c1"), layout("TEXT", "c2"), layout("TEXT", "c3"))
                .put("carouselSettings", new JSONObject("{selectedIndex:3,circularScroll:false,autoScroll:true,autoScrollDelay:1000}"));
        initFlow(step("s1", "MODAL", "go", layout("CONTAINER", "", carousel, button("OK", "END", ""))));
        Plotline.track("go");
        View root = awaitDialog().getWindow().getDecorView();
        ViewPager2 pager = find(root, ViewPager2.class);
        // Whatever page the out-of-range index settles on, auto-scroll must move off it.
        int first = pager.getCurrentItem();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return pager.getCurrentItem() != first;
        });
        // Once the step is closed, auto-scroll no longer moves the pager.
        text(root, "OK").performClick();
        // Gives the close time to finish before the page is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int closed = pager.getCurrentItem();
        // Another 1.5 s on the looper clock, longer than one autoScrollDelay; the page must not
        // change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(closed, pager.getCurrentItem());
    }

    @Test
    public void webViewLoadsMarkupWhoseHtmlTagHasAttributes() throws Exception {
        // The html tag carries a lang attribute, and the step's value is markup rather than a URL.
        String page = "<html lang=\"en\"><body>Hi</body></html>";
        initFlow(step("s1", "MODAL", "go", layout("CONTAINER", "", layout("WEBVIEW", page))));
        Plotline.track("go");
        WebView web = find(awaitDialog().getWindow().getDecorView(), WebView.class);
        // The markup is loaded unchanged through loadDataWithBaseURL.
        assertEquals(page, shadowOf(web).getLastLoadDataWithBaseURL().data);
    }
}
