/*
 * Drives the stories widget through an app's flow. Each test serves a stories widget in the init
 * reply, lays a PlotlineWidget out in a FragmentActivity host, and opens a story dialog from a
 * thumbnail or by story id. It then checks the dialog's views, the actions found with awaitAction,
 * and the per-story row read back through the SDK's database. startHost makes slide pictures load
 * so slowly that a slide never ends by itself, so slides change only on a tap, a swipe or a failed
 * load. showStrip chains loading, init and the wait for thumbnails. tapThumbnail, gesture and tap
 * act on the dialog it leads to.
 */
package so.plotline.insights;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import so.plotline.insights.Database.StoryView;
import so.plotline.insights.FlowViews.Stories.StoryDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static so.plotline.insights.WidgetTest.awaitAction;
import static so.plotline.insights.WidgetTest.findText;
import static so.plotline.insights.WidgetTest.story;
import static so.plotline.insights.WidgetTest.storiesWidget;

/**
 * SdkTestCase still supplies the server, the recorded requests and the cleared singletons, and its
 * plain activity is the init context. Dialogs here are shown from host instead.
 */
public class StoryTest extends SdkTestCase {
    /** Story dialogs need a FragmentActivity as host. */
    ActivityController<FragmentActivity> hostController;
    FragmentActivity host;
    /**
     * Set by showStrip or by a test itself. tapThumbnail reads it, so it must be assigned before
     * any thumbnail is tapped.
     */
    RecyclerView strip;

    @Before
    public void startHost() {
        // Slide pictures come a byte a second, so a slide stays on its loader, neither shown nor
        // failed, and its timer does not run.
        Dispatcher replies = server.getDispatcher();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (!request.getPath().equals("/slide.png")) return replies.dispatch(request);
                // 1000 zero bytes sent at one byte per second would take about 1000 s to arrive.
                // That is far past waitFor's 20 s limit, so the load never completes within a
                // test.
                return new MockResponse().setBody(new Buffer().write(new byte[1000])).throttleBody(1, 1, TimeUnit.SECONDS);
            }
        });
        // Robolectric's stand-in animation runner fails on the dialog's decor view animation.
        ShadowView.setUseRealViewAnimations(true);
        // setup() takes the host through create, start and resume, so it can show dialogs at once.
        hostController = Robolectric.buildActivity(FragmentActivity.class).setup();
        host = hostController.get();
        host.setTheme(R.style.plotline_modal);
    }

    /** Ends the host, and with it the slide picture loads, so none fails into a later test. */
    @After
    public void endHost() {
        hostController.destroy();
    }

    /** Gives the slides without a picture one that keeps loading. */
    JSONObject[] loading(JSONObject... stories) throws Exception {
        // Mutates the given JSON objects in place and returns the same array, so a caller may use
        // the result (as showStoryOpensAtTheGivenSlide does) or ignore it (as showStrip does).
        // Only an empty backgroundUrl is replaced, so a URL a test set itself, such as
        // /missing.png, is kept. getString throws if a slide has no backgroundUrl key at all.
        for (JSONObject story : stories) {
            JSONArray slides = story.getJSONArray("slidesData");
            for (int i = 0; i < slides.length(); i++) {
                if (slides.getJSONObject(i).getString("backgroundUrl").isEmpty()) {
                    slides.getJSONObject(i).put("backgroundUrl", server.url("/slide.png").toString());
                }
            }
        }
        return stories;
    }

    /** Inits with a stories widget holding the stories and shows its strip in the host. */
    void showStrip(JSONObject... stories) throws Exception {
        // This must run before storiesWidget builds the widget JSON, so the served slides carry
        // the slow URL.
        loading(stories);
        init(initData().put("widgets", new JSONArray().put(storiesWidget("home_stories", stories))), "user-1");
        WidgetTest.awaitWidgetRows(1);
        PlotlineWidget widget = new PlotlineWidget(host, "home_stories");
        host.setContentView(widget);
        // Waits for exactly one laid-out child per story. With two stories it returns once the
        // strip shows 2 thumbnails. A story dropped by the SDK would make this time out, which is
        // why the dropping test waits on its own.
        waitFor(() -> widget.getChildAt(0) instanceof RecyclerView && ((RecyclerView) widget.getChildAt(0)).getChildCount() == stories.length);
        strip = (RecyclerView) widget.getChildAt(0);
    }

    /** Taps the thumbnail at position and returns the story dialog it opened. */
    StoryDialog tapThumbnail(int position) {
        // getChildAt counts laid-out children, which equals the adapter position only while the
        // strip is unscrolled. performClick runs the listener synchronously, so the dialog is
        // expected to be showing already, with no waitFor.
        strip.getChildAt(position).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof StoryDialog && dialog.isShowing());
        return (StoryDialog) dialog;
    }

    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_story_title)).getText().toString();
    }

    static StoryView storyView(String storyId) throws Exception {
        // A story with no saved row gives null, which awaitStoryView treats as not yet.
        return WidgetTest.offMain(() -> Plotline.getInstance().getDb().storyViewDao().getStoryView(storyId));
    }

    /** Waits until the Room row for storyId records lastIndex as the last viewed slide. */
    static void awaitStoryView(String storyId, int lastIndex) {
        // An exception from the query counts as not yet. A query that keeps failing therefore ends
        // in waitFor's 20 s failure rather than in the exception itself.
        waitFor(() -> {
            try {
                StoryView view = storyView(storyId);
                return view != null && view.lastViewedSlideIndex == lastIndex;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** The page of the current slide once laid out; it handles the taps and swipes. */
    static View currentPage(Dialog dialog) {
        ViewPager2 pager = dialog.findViewById(R.id.view_pager_stories);
        // ViewPager2 keeps its pages in an inner RecyclerView, its first child. The layout manager
        // maps the current item to the holder view, and the holder's first child is the page.
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        View[] page = {null};
        waitFor(() -> {
            View holder = pages.getLayoutManager().findViewByPosition(pager.getCurrentItem());
            page[0] = holder instanceof ViewGroup && ((ViewGroup) holder).getChildCount() > 0 ? ((ViewGroup) holder).getChildAt(0) : null;
            // Returns only once the page has a width, because tap derives its x from getWidth.
            // Until the page is bound, findViewByPosition gives null and the loop keeps polling.
            return page[0] != null && page[0].getWidth() > 0;
        });
        return page[0];
    }

    /** Sends a gesture from (x0, y0) to (x1, y1) to the current page; equal points make a tap. */
    static void gesture(Dialog dialog, float x0, float y0, float x1, float y1) {
        View page = currentPage(dialog);
        // All events share downTime t, with event times t, t+10 and t+20, so the view sees one
        // gesture. gesture(dialog, 300, 200, 20, 200) sends DOWN at (300,200), MOVE at (160,200)
        // and UP at (20,200).
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        if (x0 != x1 || y0 != y1) {
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        }
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    static void tap(Dialog dialog, boolean right) {
        // Touches 5 px inside the right or left edge at y 100. For example, a page 320 px wide
        // gives x = 315 for a forward tap.
        float x = right ? currentPage(dialog).getWidth() - 5 : 5;
        gesture(dialog, x, 100, x, 100);
    }

    @Test
    public void thumbnailTapOpensStoryWithProgressBarsAndSavesView() throws Exception {
        showStrip(story("s1", "Deals", 2), story("s2", "News", 1));
        StoryDialog dialog = tapThumbnail(0);

        assertEquals("Deals", title(dialog));
        LinearLayout bars = dialog.findViewById(R.id.progress_container);
        // One progress bar per slide. The next checks require equal widths and a second bar ending
        // inside the container, so the bars share the row without overflowing.
        assertEquals(2, bars.getChildCount());
        waitFor(() -> bars.getChildAt(1).getWidth() > 0);
        assertEquals(bars.getChildAt(0).getWidth(), bars.getChildAt(1).getWidth());
        assertTrue(bars.getChildAt(1).getRight() <= bars.getWidth());
        assertNotNull(findText(dialog.getWindow().getDecorView(), "Shop s1"));
        // This flag stays set while the story dialog is open. The navigation test sees it cleared
        // after the dialog closes.
        assertTrue(Plotline.getInstance().getShouldDisablePlotline());
        JSONObject show = awaitAction(this, "storyId", "s1", "actionType", "show");
        assertEquals("s1-0", show.getString("slideId"));
        // Showing the first of two slides is expected to report isCompleted false. Showing the
        // last slide, s1-1, later reports true.
        assertFalse(show.getBoolean("isCompleted"));
        awaitStoryView("s1", 0);
    }

    @Test
    public void storyWithoutTitleKeepsItsSlidesAndOneWithoutIdOrThumbnailIsDropped() throws Exception {
        JSONObject untitled = story("s1", "", 2);
        untitled.remove("storyTitle");
        JSONObject noId = story("s2", "News", 1);
        noId.remove("storyId");
        JSONObject noThumbnail = story("s3", "Old", 1);
        noThumbnail.remove("thumbnailImg");
        init(initData().put("widgets", new JSONArray().put(storiesWidget("home_stories", untitled, noId, noThumbnail))), "user-1");
        WidgetTest.awaitWidgetRows(1);
        PlotlineWidget widget = new PlotlineWidget(host, "home_stories");
        host.setContentView(widget);
        // showStrip cannot be used here: it waits for one child per story, and two of the three
        // stories are expected to be dropped. Hence the looser wait for any child, then the count
        // of 1 from the adapter.
        waitFor(() -> widget.getChildAt(0) instanceof RecyclerView && ((RecyclerView) widget.getChildAt(0)).getChildCount() > 0);
        strip = (RecyclerView) widget.getChildAt(0);
        assertEquals(1, strip.getAdapter().getItemCount());
        StoryDialog dialog = tapThumbnail(0);
        assertEquals(2, ((LinearLayout) dialog.findViewById(R.id.progress_container)).getChildCount());
        assertNotNull(findText(dialog.getWindow().getDecorView(), "Shop s1"));
    }

    @Test
    public void showStoryOpensAtTheGivenSlide() throws Exception {
        init(initData().put("widgets", new JSONArray().put(storiesWidget("home_stories",
                loading(story("s1", "Deals", 1), story("s2", "News", 3))))), "user-1");
        WidgetTest.awaitWidgetRows(1);

        // No strip is laid out here, so the dialog opens from the stored widget data. The wait is
        // needed because the dialog is not expected to be showing on return.
        Plotline.showStory(host, "s2", "s2-1");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof StoryDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("News", title(dialog));
        LinearLayout bars = dialog.findViewById(R.id.progress_container);
        // Opening at s2-1 fills the bar of the slide before it to 100 and leaves the current bar
        // at 0.
        assertEquals(100, ((ProgressBar) bars.getChildAt(0)).getProgress());
        assertEquals(0, ((ProgressBar) bars.getChildAt(1)).getProgress());
        awaitAction(this, "slideId", "s2-1", "actionType", "show");
    }

    @Test
    public void tapsAndSwipesMoveBetweenSlidesAndStoriesAndCloseAtTheEnd() throws Exception {
        showStrip(story("s1", "Deals", 2), story("s2", "News", 1));
        StoryDialog dialog = tapThumbnail(0);

        // A forward tap on s1-0 shows s1-1, the last slide of s1, so that show reports
        // isCompleted. The back tap returns the pager to item 0, the first slide.
        tap(dialog, true);
        assertTrue(awaitAction(this, "slideId", "s1-1", "actionType", "show").getBoolean("isCompleted"));
        tap(dialog, false);
        ViewPager2 pager = dialog.findViewById(R.id.view_pager_stories);
        assertEquals(0, pager.getCurrentItem());

        // a swipe to the left goes to the next story
        gesture(dialog, 300, 200, 20, 200);
        assertEquals("News", title(dialog));
        awaitAction(this, "slideId", "s2-0", "actionType", "show");

        // a tap forward on the last slide of the last story closes the dialog
        tap(dialog, true);
        assertFalse(dialog.isShowing());
        assertFalse(Plotline.getInstance().getShouldDisablePlotline());
    }

    @Test
    public void callToActionRedirectsSavesClickAndCloses() throws Exception {
        showStrip(story("s1", "Deals", 2));
        String[] url = {null};
        // Registered before the dialog opens, so the call to action's URL reaches this listener.
        Plotline.setPlotlineRedirectUrlListener(target -> url[0] = target);
        StoryDialog dialog = tapThumbnail(0);

        findText(dialog.getWindow().getDecorView(), "Shop s1").performClick();
        assertEquals("https://shop.example/s1", url[0]);
        assertFalse(dialog.isShowing());
        JSONObject click = awaitAction(this, "actionType", "click");
        assertEquals("s1", click.getString("storyId"));
        assertEquals("s1-0", click.getString("slideId"));
        // The click action names the story, the slide on screen and the call to action's action
        // value.
        assertEquals("cta-s1", click.getString("action"));
    }

    @Test
    public void viewedStoriesResumeAfterLastSlideSeenAndSortAfterUnseen() throws Exception {
        showStrip(story("s1", "Deals", 1), story("s2", "News", 2));
        // s2 seen up to its first slide
        StoryDialog dialog = tapThumbnail(1);
        awaitStoryView("s2", 0);
        dialog.findViewById(R.id.iv_close_button).performClick();
        // s1 seen fully, so it moves behind the unseen s2
        dialog = tapThumbnail(0);
        awaitStoryView("s1", 0);
        dialog.findViewById(R.id.iv_close_button).performClick();
        // Once s1 is fully seen, the strip is expected to reorder so the unseen-to-the-end s2
        // thumbnail comes first.
        waitFor(() -> findText(strip.getChildAt(0), "News") != null);

        dialog = tapThumbnail(0);
        assertEquals("News", title(dialog));
        // s2 resumes after its last seen index 0: pager item 1 is its second slide, as the s2-1
        // show confirms.
        assertEquals(1, ((ViewPager2) dialog.findViewById(R.id.view_pager_stories)).getCurrentItem());
        awaitAction(this, "slideId", "s2-1", "actionType", "show");
    }

    @Test
    public void slideWhoseImageFailsToLoadIsSkipped() throws Exception {
        // The base dispatcher turns "HTTP 404" into code 404: substring(5, 8) is "404" and
        // substring(8) is an empty body.
        replies.put("/missing.png", "HTTP 404");
        JSONObject story = story("s1", "Deals", 2);
        story.getJSONArray("slidesData").getJSONObject(0).put("backgroundUrl", server.url("/missing.png").toString());
        showStrip(story);
        tapThumbnail(0);
        // No tap is sent. A show of s1-1 proves the failed first slide was skipped on its own,
        // while s1-1 keeps the slow URL from loading.
        awaitAction(this, "slideId", "s1-1", "actionType", "show");
    }

    @Test
    public void storySeenSinceItsImageBorderShowsOnlyItsColourBorder() throws Exception {
        JSONObject widget = storiesWidget("home_stories", loading(story("s1", "Deals", 1), story("s2", "News", 1)));
        // Settings give unseen stories an image border and seen stories a red colour border.
        widget.getJSONObject("content").getJSONObject("storySettings").put("unseenBorderUrl", PageFlowTest.PNG).put("seenBorderColor", "#FF0000");
        init(initData().put("widgets", new JSONArray().put(widget)), "user-1");
        WidgetTest.awaitWidgetRows(1);
        PlotlineWidget widgetView = new PlotlineWidget(host, "home_stories");
        host.setContentView(widgetView);
        waitFor(() -> widgetView.getChildAt(0) instanceof RecyclerView && ((RecyclerView) widgetView.getChildAt(0)).getChildCount() == 2
                && border(widgetView, 0).getDrawable() != null && border(widgetView, 1).getDrawable() != null);
        strip = (RecyclerView) widgetView.getChildAt(0);
        tapThumbnail(0);
        awaitStoryView("s1", 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_close_button).performClick();
        // s1 is seen now and moves behind s2, with the colour border alone
        waitFor(() -> findText(strip.getChildAt(1), "Deals") != null && border(widgetView, 1).getDrawable() == null
                && border(widgetView, 1).getBackground() instanceof GradientDrawable);
    }

    static ImageView border(PlotlineWidget widget, int position) {
        // Looks up the laid-out child at position, which equals the adapter position while the
        // strip is unscrolled.
        return ((RecyclerView) widget.getChildAt(0)).getChildAt(position).findViewById(R.id.story_border);
    }
}
