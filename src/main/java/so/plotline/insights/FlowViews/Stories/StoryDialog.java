/*
 * Shows a full-screen dialog that plays a list of stories, each a sequence of slides paged one at
 * a time in a ViewPager2 with swiping turned off. Navigation arrives through StoryDialogListener
 * callbacks from the pages. Each move changes the pager item, records a show event, rebuilds the
 * progress bars, rebuilds the bottom CTA overlay and toggles the gradient overlays. A slide's bar
 * animates only once its page reports onSlideReady. A 100ms poll advances when the bar is full,
 * and running past a story's end moves to the next story or dismisses. storyPosition, the pager's
 * current item and readySlides are shared by nearly every method.
 */
package so.plotline.insights.FlowViews.Stories;

import static so.plotline.insights.Helpers.DebugHelper.printStackTrace;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.google.android.material.textview.MaterialTextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import so.plotline.insights.Database.StoryViewUpdateTask;
import so.plotline.insights.FlowViews.PlotlineContentView;
import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Flows;
import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.StepAction;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlinePush;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.AsyncTaskHelper;
import so.plotline.insights.Track;

public class StoryDialog extends Dialog implements StoryDialogListener {
    FrameLayout frameLayout;
    private ViewPager2 viewPager;
    private ImageView storyThumbnail, closeButton;
    private MaterialTextView storyTitle;
    private LinearLayout progressContainers; // Container for multiple progress bars
    private ObjectAnimator progressAnimator;
    private List<Story> stories;
    /**
     * Index into stories of the story being shown; changed only by moveToNextStory and
     * moveToPreviousStory.
     */
    private int storyPosition;
    private StorySettings storySettings;
    /**
     * Maps a storyId to the index of the last slide seen; setupViewPager reads it to pick where
     * playback resumes.
     */
    private Map<String, Integer> storyViewData = new HashMap<>();
    private final StoriesAdapter.DialogDismissListener dismissListener;
    private Handler progressCheckHandler = new Handler();
    /**
     * Kept so stopProgressCheck can remove the pending poll; null when no poll is scheduled.
     */
    private Runnable progressCheckRunnable;
    private View overlayLayout;
    private View fadingOverlayTop, fadingOverlayBottom;
    /**
     * Slide ids whose page has reported ready, so revisiting a slide restarts its bar at once
     * instead of waiting for another onSlideReady.
     */
    private HashMap<String, Boolean> readySlides = new HashMap<>();

    /**
     * Keeps references to the given list and map, and sets the global disable flag, which only
     * dismiss clears again.
     */
    public StoryDialog(@NonNull Context context, List<Story> stories, int storyPosition, StorySettings storySettings,
                       Map<String, Integer> storyViewData, StoriesAdapter.DialogDismissListener dismissListener) {
        super(context, R.style.plotline_dialog_fullscreen);
        this.stories = stories;
        this.storyPosition = storyPosition;
        this.storySettings = storySettings;
        this.storyViewData = storyViewData;
        this.dismissListener = dismissListener;
        Plotline.setShouldDisablePlotline(true);
    }

    /**
     * Leaves every page untouched during a scroll, replacing any default page transform.
     */
    private final ViewPager2.PageTransformer
            noAnimationTransformer = (page, position) -> {
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plotline_dialog_stories);
        frameLayout = findViewById(R.id.plotline_fl_story);
        viewPager = findViewById(R.id.view_pager_stories);
        viewPager.setPageTransformer(noAnimationTransformer);
        viewPager.setUserInputEnabled(false);
        storyThumbnail = findViewById(R.id.story_thumbnail);
        storyTitle = findViewById(R.id.tv_story_title);
        closeButton = findViewById(R.id.iv_close_button);
        progressContainers = findViewById(R.id.progress_container);
        fadingOverlayTop = findViewById(R.id.fading_overlay);
        fadingOverlayBottom = findViewById(R.id.fading_overlay_bottom);

        // Views must be bound before this call because it reads the pager, header views and frame;
        // a failure here is logged and the dialog still opens.
        try {
            updateStoryContent();
        } catch (Exception e) {
            printStackTrace(e);
        }

        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Apply the bottom-to-top slide-in animation
        Animation slideInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.plotline_story_slide_in_bottom);
        getWindow().getDecorView().startAnimation(slideInAnimation);

        closeButton.setOnClickListener(v -> dismissStoryDialog());
    }

    private void dismissStoryDialog() {
        dismiss();
    }

    /**
     * Rebuilds one bar per slide of the current story, filled before the current item and empty
     * from it on, then restarts the poll. The current bar animates right away only if its slide is
     * already in readySlides; otherwise it waits for onSlideReady.
     */
    private void updateProgressBars() {
        progressContainers.removeAllViews();
        // Stopped before rebuilding so only one poll runnable is ever scheduled.
        stopProgressCheck();

        List<Slide> slides = stories.get(storyPosition).slidesData;

        // Calculate the total number of progress bars
        int totalSlides = slides.size();

        // Calculate progress bar width and margin
        double progressBarWidth = calculateProgressBarWidth(totalSlides);
        // Same 3dp gap that calculateProgressBarWidth subtracts, so bars and gaps add up to the
        // screen width.
        double progressBarMargin = PlotlineFlowUtils.pxFromDp(3);

        for (int i = 0; i < totalSlides; i++) {
            // Create new progress bar
            ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            int progressValueColor = Color.parseColor("#ffffff");
            int backgroundColor = Color.parseColor("#898989");

            PlotlineColors.setProgressBarValue(progressBar, progressValueColor);
            PlotlineColors.setProgressBarBackground(progressBar, backgroundColor);

            // Set layout parameters with margins
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    (int) progressBarWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The last bar gets no right margin, matching the totalSlides - 1 gaps counted in the
            // width.
            if (i < totalSlides - 1) {
                layoutParams.setMargins(0, 0, (int) progressBarMargin, 0);  // Margin between bars
            }
            progressBar.setLayoutParams(layoutParams);

            // Add the progress bar to the container
            progressContainers.addView(progressBar);

            // If the current slide is less than the current index, mark it as completed
            if (i < viewPager.getCurrentItem()) {
                // With the pager on item 2, bars 0 and 1 are full and bars 2 onward start at 0.
                progressBar.setProgress(100);  // Filled up to 100%
            } else {
                progressBar.setProgress(0);    // Reset or leave unfilled
            }
        }
        startProgressCheck();

        // Handles returning to a slide whose page was already ready and will not report ready
        // again.
        if (readySlides.containsKey(getCurrentSlide().slideId)) {
            onSlideReady();
        }
    }

    /**
     * Splits the screen width evenly after removing the gaps. For example, a 1080px screen, 5
     * slides and a 3dp gap of 9px give (1080 - 36) / 5 = 208.8, cast to 208 by the caller.
     */
    private double calculateProgressBarWidth(int totalSlides) {
        int screenWidth = PlotlineFlowUtils.getScreenWidth(getContext(), 0); // Get screen width
        double marginBetweenBars = PlotlineFlowUtils.pxFromDp(3);  // 3dp margin between progress bars

        // Calculate the available width after accounting for margins between progress bars
        double totalMarginWidth = marginBetweenBars * (totalSlides - 1);

        // Calculate the width of each progress bar
        return (screenWidth - totalMarginWidth) / totalSlides;
    }

    @Override
    public void moveToNextSlide() {
        int currentSlide = viewPager.getCurrentItem();
        // Below the last slide it advances; on the last slide, or with no adapter, it hands over
        // to moveToNextStory.
        if (viewPager.getAdapter() != null && currentSlide < viewPager.getAdapter().getItemCount() - 1) {
            viewPager.setCurrentItem(currentSlide + 1, false);
            // The show event must follow setCurrentItem, since onShowSlide reads the new current
            // item, and the bars and CTA are rebuilt for it afterwards.
            onShowSlide();
            updateProgressBars(); // Update progress bars when moving to the next slide
            setupCTA();
            Slide currentSlideData = getCurrentSlide();
            if (currentSlideData != null) {
                updateGradientVisibility(currentSlideData.slideGradient);
            }
        } else {
            moveToNextStory(); // Move to the next story when this one ends
        }
    }

    @Override
    public void moveToPreviousSlide() {
        int currentSlide = viewPager.getCurrentItem();
        // On the first slide it falls back to the previous story, or dismisses if this is the
        // first story.
        if (currentSlide > 0) {
            viewPager.setCurrentItem(currentSlide - 1, false);
            onShowSlide();
            updateProgressBars(); // Update progress bars when moving to the previous slide
            setupCTA();
            Slide currentSlideData = getCurrentSlide();
            if (currentSlideData != null) {
                updateGradientVisibility(currentSlideData.slideGradient);
            }
        } else {
            moveToPreviousStory(); // Move to the previous story when this one begins
        }
    }

    @Override
    public void moveToNextStory() {
        // Past the last story the dialog closes; otherwise header, pager and CTA are rebuilt for
        // the new story.
        if (storyPosition < stories.size() - 1) {
            storyPosition++;
            updateStoryContent();
        } else {
            dismissStoryDialog();
        }
    }

    @Override
    public void moveToPreviousStory() {
        if (storyPosition > 0) {
            storyPosition--;
            updateStoryContent();
        } else {
            dismissStoryDialog();
        }
    }

    // Moves to a specific slide index
    public void moveToSlide(int slideIndex) {
        viewPager.setCurrentItem(slideIndex, false);
        onShowSlide();
        updateProgressBars(); // Update progress bars to reflect the new current slide
        setupCTA();
        Slide currentSlideData = getCurrentSlide();
        if (currentSlideData != null) {
            updateGradientVisibility(currentSlideData.slideGradient);
        }
    }

    @Override
    public void onPauseStory() {
        // Fade out the header, progress bars and overlay
        fadeOut(storyTitle);
        fadeOut(storyThumbnail);
        fadeOut(progressContainers);
        fadeOut(closeButton);

        fadeOut(overlayLayout);

        // Pause the progress animation
        if (progressAnimator != null && progressAnimator.isRunning()) {
            // ObjectAnimator.pause exists only from API 19.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                progressAnimator.pause();
            }
        }

        stopProgressCheck();
    }

    @Override
    public void onResumeStory() {
        // Fade in the header, progress bars and overlay
        fadeIn(storyTitle);
        fadeIn(storyThumbnail);
        fadeIn(progressContainers);
        fadeIn(closeButton);

        fadeIn(overlayLayout);

        // Resume the progress animation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (progressAnimator != null && progressAnimator.isPaused()) {
                progressAnimator.resume();
            }
        }

        startProgressCheck();
    }

    @Override
    public void onDismissStory() {
        dismiss();
    }

    @Override
    public void onSlideReady() {
        // Starts a fresh 0-to-100 animation on the current bar and replaces the stored animator.
        readySlides.put(getCurrentSlide().slideId, true);
        startProgressAnimation(getCurrentProgressBar(), getCurrentSlide());
    }

    /**
     * Depth-first, pre-order search for the first BUTTON layout, returning its onAction; a
     * BUTTON's children are not searched. A BUTTON with a null onAction yields null, so the
     * caller's loop goes on to its siblings. Any non-BUTTON layout needs a non-null layouts list.
     */
    public StepAction findOnAction(StepLayout stepLayout) {
        if (stepLayout.layoutType.equals("BUTTON")) {
            return stepLayout.onAction;
        }

        for (StepLayout layout : stepLayout.layouts) {
            StepAction action = findOnAction(layout);
            if (action != null) {
                return action;
            }
        }
        return null;
    }

    @Override
    public void onClick() {
        // Uses the first button of the current slide's overlay, not the arguments the overlay
        // passed; with no button nothing is logged and the dialog stays open.
        StepAction onAction = findOnAction(getCurrentSlide().overlayLayout);
        if (onAction == null) {
            return;
        }
        String effect = onAction.effect;
        String target = onAction.target;
        String action = onAction.action;
        String platform = onAction.platform;
        Activity activity = Track.getActivity(getContext());
        if (effect != null) {
            // Unlisted effects do nothing here, but still fall through to logging the click and
            // dismissing.
            switch (effect) {
                case "REDIRECT":
                    // Only targets meant for Android are handled; a registered redirect URL
                    // listener takes precedence over opening the URL with an ACTION_VIEW intent.
                    if (target != null && platform.equals("ANDROID")) {
                        try {
                            if (Plotline.getInstance().getPlotlineRedirectUrlListener() != null) {
                                Plotline.getInstance().getPlotlineRedirectUrlListener().onPlotlineRedirectUrl(target);
                            } else {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(target));
                                if (activity != null) {
                                    activity.startActivity(i);
                                }
                            }
                        } catch (Exception e) {
                            printStackTrace(e);
                        }
                    }
                    break;
                case "CALLBACK":
                    if (target != null && platform.equals("ANDROID")) {
                        try {
                            // The target is a JSON object flattened to strings;
                            // {"screen":"home","id":7} becomes screen -> "home", id -> "7".
                            // Nothing is sent if no redirect listener is registered.
                            JSONObject keyValuePairsJSON = new JSONObject(target);
                            if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                HashMap<String, String> keyValuePairs = new HashMap<>();
                                Iterator<String> keys = keyValuePairsJSON.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    String value = keyValuePairsJSON.getString(key);
                                    keyValuePairs.put(key, value);
                                }
                                Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(keyValuePairs);
                            }
                        } catch (Exception e) {
                            printStackTrace(e);
                        }
                    }
                    break;
                case "REQUEST_PUSH_PERMISSION":
                    // The target only has to be present; its content is not used.
                    if (target != null) {
                        try {
                            PlotlinePush.requestPushPermission(Track.getActivity(getContext()));
                        } catch (Exception e) {
                            printStackTrace(e);
                        }
                    }
                    break;
                case "REDIRECT_TO_SETTINGS":
                    if (target != null) {
                        try {
                            PlotlinePush.redirectToSettings(Track.getActivity(getContext()));
                        } catch (Exception e) {
                            printStackTrace(e);
                        }
                    }
                    break;
                case "COPY_TEXT":
                    if (target != null) {
                        try {
                            // Expects a JSON object with copyText and copyToast; a missing
                            // copyText throws before the clipboard is set, while a missing
                            // copyToast leaves the text copied but shows no toast.
                            JSONObject copyObj = new JSONObject(target);
                            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Plotline", copyObj.getString("copyText"));
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(activity, copyObj.getString("copyToast"), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            printStackTrace(e);
                        }
                    }
                    break;

            }
        }
        // Every handled button click is logged with its action name and then closes the dialog,
        // even if its effect threw.
        String storyId = getCurrentStory().storyId;
        String slideId = getCurrentSlide().slideId;
        APIHelper.saveStoryAction(storyId, slideId, "click", action, false);
        dismissStoryDialog();
    }

    /**
     * Styles the title from the settings and loads the close icon and a circle-cropped thumbnail
     * through Glide with the application context. Errors are logged so the rest of
     * updateStoryContent still runs.
     */
    public void setupHeader() {
        try {
            Story story = stories.get(storyPosition);
            PlotlineContentView.setTextStyle(storyTitle.getContext(), new StepLayout(), storySettings.slideTitleStyle,
                    storyTitle, story.storyTitle, true);
            String thumbnailImgUrl = story.thumbnailImg;

            Glide.with(closeButton.getContext().getApplicationContext())
                    .load(storySettings.closeButtonUrl)
                    .into(closeButton);

            Glide.with(storyThumbnail.getContext().getApplicationContext())
                    .load(thumbnailImgUrl)
                    .transform(new CircleCrop())
                    .into(storyThumbnail);
        } catch (Exception e) {
            printStackTrace(e);
        }
    }

    /**
     * Starts the pager one slide past the last one seen. With 4 slides, a saved index of 1 starts
     * at 2, a saved 3 wraps to 0, and no entry (-1) starts at 0.
     */
    private void setupViewPager() {
        Story story = getCurrentStory();

        int startingSlide = -1;
        if (storyViewData.containsKey(story.storyId)) {
            startingSlide = storyViewData.get(story.storyId);
        }

        // Continue after the last viewed slide, or start over once all were seen
        if (story.slidesData.size() - 1 > startingSlide) {
            startingSlide++;
        } else {
            startingSlide = 0;
        }

        // The host activity must be a FragmentActivity, since it is cast here for the adapter.
        StoryPagesAdapter adapter = new StoryPagesAdapter((FragmentActivity) Track.getActivity(getContext()),
                stories.get(storyPosition).slidesData, storySettings, this, story);
        viewPager.setAdapter(adapter);


        // On each selection the gradients follow the new slide and its page is rebound.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Call the method to check and update gradient visibility
                Slide currentSlide = getCurrentSlide();
                if (currentSlide != null) {
                    updateGradientVisibility(currentSlide.slideGradient);
                }

                // Refresh the selected page
                adapter.notifyItemChanged(position);
            }
        });

        viewPager.setCurrentItem(startingSlide);
        // Check and set the initial visibility of gradients
        Slide currentSlide = getCurrentSlide();
        if (currentSlide != null) {
            updateGradientVisibility(currentSlide.slideGradient);
        }

        // The bars and show event are produced here for the starting slide, as no move method runs
        // on first display.
        updateProgressBars();
        onShowSlide();
    }

    /**
     * Builds the CTA for the current slide from its overlay layout, wrapped in a FlowStep whose
     * stepId is the slideId. Any action from it is routed to onClick. With no activity it returns
     * early, leaving the previous overlay in place.
     */
    private void setupCTA() {

        Slide slide = stories.get(storyPosition).slidesData.get(viewPager.getCurrentItem());
        FlowStep step = new FlowStep();
        step.stepId = slide.slideId;
        step.layout = slide.overlayLayout;

        Activity activity = Track.getActivity(getContext());
        if (activity == null) {
            return;
        }

        // The old overlay is removed first so only one CTA is attached at a time.
        frameLayout.removeView(overlayLayout);
        overlayLayout = PlotlineContentView.buildContentView(activity, step, new Flows.ActionListener() {
            @Override
            public void onAction(String stepId, String action, String effect, String target, String platform, Boolean requireDismiss, Boolean isDismissed) {
                StoryDialog.this.onClick();
            }
        });

        if (overlayLayout != null) {
            // Anchored to the bottom centre at its own size, then bounced in.
            overlayLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

            frameLayout.addView(overlayLayout);
            Utils.startBounceAnimation(overlayLayout);
        }
    }


    /**
     * Order matters: setupViewPager sets the adapter and current item before setupCTA reads that
     * item to pick the slide.
     */
    private void updateStoryContent() {
        setupHeader();
        setupViewPager();
        setupCTA();
    }

    // This will give you the current story being viewed
    private Story getCurrentStory() {
        return stories.get(storyPosition);
    }

    // This will give you the current slide of the current story
    private Slide getCurrentSlide() {
        // Throws if the pager item is outside the story's slide list.
        Story story = getCurrentStory();
        return story.slidesData.get(viewPager.getCurrentItem());
    }

    private void onShowSlide() {
        String storyId = getCurrentStory().storyId;
        // The last flag is true only on the final slide; with 5 slides it is true at item 4.
        APIHelper.saveStoryAction(storyId,
                getCurrentSlide().slideId, "show", "", getCurrentStory().slidesData.size() == viewPager.getCurrentItem() + 1);

        // The seen index is saved asynchronously, off the UI thread path.
        AsyncTaskHelper.executeAsyncTask(new StoryViewUpdateTask(storyId, viewPager.getCurrentItem()));
    }

    private void startProgressAnimation(ProgressBar progressBar, Slide slide) {

        // The bar rises linearly from 0 to 100 over the slide's duration in milliseconds; a
        // duration of 5000 fills it in five seconds, after which the poll advances.
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
        progressAnimator.setDuration(slide.duration.intValue());
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.start();
    }

    private void startProgressCheck() {
        // Runs at once, then re-posts itself every 100ms until the current bar is full, so a slide
        // ends up to about 100ms after its bar fills. The call to moveToNextSlide replaces this
        // poll through updateProgressBars.
        progressCheckRunnable = new Runnable() {
            @Override
            public void run() {
                ProgressBar currentProgressBar = getCurrentProgressBar();
                if (currentProgressBar != null && currentProgressBar.getProgress() >= 100) {
                    moveToNextSlide();
                } else {
                    // Re-run this check every 100ms
                    progressCheckHandler.postDelayed(this, 100);
                }
            }
        };
        progressCheckHandler.post(progressCheckRunnable);
    }

    private void stopProgressCheck() {
        // Nulling the field makes repeated calls no-ops.
        if (progressCheckRunnable != null) {
            progressCheckHandler.removeCallbacks(progressCheckRunnable);
            progressCheckRunnable = null;
        }
    }

    private ProgressBar getCurrentProgressBar() {
        // Bar index matches the pager item; returns null when bars for that item do not exist yet.
        int currentItem = viewPager.getCurrentItem();
        if (progressContainers != null && currentItem < progressContainers.getChildCount()) {
            return (ProgressBar) progressContainers.getChildAt(currentItem);
        }
        return null;
    }

    private void fadeOut(View view) {
        if (view == null) return;
        // Always animates from fully opaque over 300ms, even if the view is already hidden.
        ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
        fadeOutAnimator.setDuration(300);
        fadeOutAnimator.start();
    }

    private void fadeIn(View view) {
        if (view == null) return;
        ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f);
        fadeInAnimator.setDuration(300);
        fadeInAnimator.start();
    }

    // Helper method to update the visibility of the gradient views
    private void updateGradientVisibility(boolean show) {
        // GONE rather than INVISIBLE, so hidden gradients take no layout space.
        int visibility = show ? View.VISIBLE : View.GONE;
        if (fadingOverlayTop != null) {
            fadingOverlayTop.setVisibility(visibility);
        }
        if (fadingOverlayBottom != null) {
            fadingOverlayBottom.setVisibility(visibility);
        }
    }

    @Override
    public void dismiss() {
        // All steps share one try, so an exception from an earlier step skips the later ones.
        // Stopping the animator and poll keeps the closed dialog from advancing slides, and the
        // global disable flag set by the constructor is cleared here.
        try {
            super.dismiss();
            if (progressAnimator != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                progressAnimator.pause();
            }
            if (dismissListener != null) {
                dismissListener.onDialogDismissed();
            }
            Plotline.setShouldDisablePlotline(false);
            stopProgressCheck();
        } catch (Exception e) {
            printStackTrace(e);
        }
    }
}
