/*
 * Shows one story slide as either an image or a video, picked by the slide type stored in the
 * fragment arguments, with an optional Lottie loader shown until the media is ready. Images load
 * through Glide. Videos go through a resource loader, which reports back to this fragment's
 * onDownloadComplete or onDownloadFailed, and are then played in a VideoViewWithVolumeControl. A
 * touch listener sends taps, flings and long presses to the StoryDialogListener as slide or story
 * navigation, pause, resume or dismiss. setListener and setStorySettings must be called before the
 * view is created, because onCreateView and every callback read the listener and settings.
 */
package so.plotline.insights.FlowViews.Stories;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;

import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.FlowViews.VideoViewWithVolumeControl;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LottieCache;
import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.Models.VideoSettings;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.AsyncTaskHelper;

public class StoryFragment extends Fragment implements VideoDownloadCallback {

    /**
     * Bundle keys written in newInstance and read back in onCreateView.
     */
    private static final String ARG_STORY_URL = "story_url";
    private static final String ARG_SLIDE_TYPE = "slide_type";
    private static final String ARG_SLIDE_BACKGROUND = "slide_background_color";
    /**
     * In pixels for distance and pixels per second for velocity; a fling must pass both on its
     * main axis to count as a swipe.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;
    /**
     * Null until setListener is called, yet every load, buffering and gesture callback calls it
     * directly.
     */
    StoryDialogListener storyDialogListener;
    ImageView storyImageView;
    FrameLayout mediaContainer;
    VideoViewWithVolumeControl videoView;
    LottieAnimationView storyLoaderView;
    /**
     * True from a long press until the next ACTION_UP, so that lift resumes the story instead of
     * being ignored.
     */
    Boolean isLongPressing = false;
    /**
     * Set only in newInstance and passed to the video view, which reports the watched percentage
     * through it.
     */
    VideoDepthCallback videoDepthCallback;
    /**
     * Defaults until setStorySettings replaces them; they are read only in onCreateView, so later
     * changes do not reach an already built view.
     */
    private StorySettings storySettings = new StorySettings();

    /**
     * Only the slide's background URL, type and colour go into the arguments; the depth callback
     * is kept as a plain field.
     */
    public static StoryFragment newInstance(Slide slide, VideoDepthCallback videoDepthCallback) {
        StoryFragment fragment = new StoryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_STORY_URL, slide.getBackgroundUrl());
        args.putString(ARG_SLIDE_TYPE, slide.slideType);
        args.putString(ARG_SLIDE_BACKGROUND, slide.slideBackgroundColor);
        fragment.setArguments(args);
        fragment.videoDepthCallback = videoDepthCallback;
        return fragment;
    }

    public void setStorySettings(StorySettings storySettings){
        this.storySettings = storySettings;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String storyUrl = getArguments().getString(ARG_STORY_URL);
        String slideType = getArguments().getString(ARG_SLIDE_TYPE);
        String backgroundColor = getArguments().getString(ARG_SLIDE_BACKGROUND);

        // Only "IMAGE" gets the image layout; any other type, including null, inflates the video
        // layout, though only "VIDEO" starts a video load.
        View view;
        if (slideType != null && slideType.equals("IMAGE")) {
            view = inflater.inflate(R.layout.plotline_story_fragment_layout, container, false);
        } else {
            view = inflater.inflate(R.layout.plotline_story_video_fragment_layout, container, false);
        }

        // The colour is applied only when checkColorHexCode accepts it, so Color.parseColor never
        // sees a rejected string.
        if (PlotlineColors.checkColorHexCode(backgroundColor)) {
            view.setBackgroundColor(Color.parseColor(backgroundColor));
        }

        storyLoaderView = view.findViewById(R.id.story_loader);
        // The loader plays only when a loading animation URL is configured; it loops forever and
        // is a square of loaderSize dp converted to pixels.
        if (!storySettings.loadingLottie.isEmpty()) {
            storyLoaderView.setRepeatCount(LottieDrawable.INFINITE);
            LottieCache.loadAnimationFromUrl(getContext(), storyLoaderView, storySettings.loadingLottie);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) PlotlineFlowUtils.pxFromDp(storySettings.loaderSize), (int) PlotlineFlowUtils.pxFromDp(storySettings.loaderSize));
            layoutParams.gravity = Gravity.CENTER;
            storyLoaderView.setLayoutParams(layoutParams);
            storyLoaderView.playAnimation();
        }
        if (slideType != null && slideType.equals("IMAGE")) {
            // Load image into fragment
            storyImageView = view.findViewById(R.id.story_image);
            // Kept invisible until the image is ready, then faded from 0 to 1 over 300 ms.
            storyImageView.setAlpha(0f);
            Glide.with(this).load(storyUrl).fitCenter()
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // A failed image skips forward, as a failed video download does,
                            // instead of leaving the slide stuck on the loader; posted, since the
                            // next slide's loads can't start inside this callback. Returning
                            // false lets Glide handle the failure itself.
                            storyImageView.post(() -> storyDialogListener.moveToNextSlide());
                            return false;
                        }


                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            try {
                                // Marks the slide ready before hiding the loader. Any exception is
                                // logged rather than thrown from the Glide callback, and returning
                                // false still lets Glide put the drawable into the view.
                                storyDialogListener.onSlideReady();
                                storyLoaderView.setVisibility(View.GONE);
                                storyImageView.animate()
                                        .alpha(1)
                                        .setDuration(300)
                                        .start();
                            } catch (Exception exception) {
                                DebugHelper.printStackTrace(exception);
                            }
                            return false;
                        }
                    })
                    .into(storyImageView);
        } else if (slideType != null && slideType.equals("VIDEO")) {
            // Load video into fragment

            mediaContainer = view.findViewById(R.id.media_container);
            FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            videoLayoutParams.gravity = Gravity.CENTER;

            // Built in code rather than from the layout; it is added to mediaContainer only once
            // the video source is known in onDownloadComplete.
            videoView = new VideoViewWithVolumeControl(getContext(), null, false, false, videoDepthCallback, null, storySettings);
            videoView.setLayoutParams(videoLayoutParams);
            // Buffering pauses story progress and shows the loader; playing resumes progress and
            // hides the loader again.
            videoView.setVideoStatusListener(new VideoViewWithVolumeControl.VideoStatusListener() {
                @Override
                public void onBuffering() {
                    try {
                        storyDialogListener.onPauseStory();
                        storyLoaderView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        DebugHelper.printStackTrace(e);
                    }
                }

                @Override
                public void onPlaying() {
                    try {
                        storyDialogListener.onResumeStory();
                        storyLoaderView.setVisibility(View.GONE);
                    } catch (Exception e) {
                        DebugHelper.printStackTrace(e);
                    }
                }
            });
            try {
                // Runs the video loader with this fragment as its VideoDownloadCallback, so the
                // result arrives in onDownloadComplete or onDownloadFailed.
                AsyncTaskHelper.executeAsyncTask(new ResourceLoader.VideoResourceLoader(getContext(), storyUrl, this));
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }
        }
        view.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureListener());

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the detector first, and returning true keeps this view
                // receiving the rest of the gesture.
                gestureDetector.onTouchEvent(event);
                // The lift that ends a long press resumes the story and, for video slides,
                // restarts playback paused in onLongPress.
                if (event.getAction() == MotionEvent.ACTION_UP && isLongPressing) {
                    storyDialogListener.onResumeStory();
                    if (slideType != null && slideType.equals("VIDEO")) {
                        videoView.start();
                    }
                    isLongPressing = false;
                }
                return true;
            }

            class GestureListener extends GestureDetector.SimpleOnGestureListener {
                @Override
                public boolean onDown(MotionEvent e) {
                    // GestureDetector reports taps, flings and long presses only for gestures
                    // whose down event was accepted here.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    super.onLongPress(e);
                    isLongPressing = true;
                    if (slideType != null && slideType.equals("VIDEO")) {
                        videoView.pause();
                    }
                    storyDialogListener.onPauseStory();
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // The event passed to onSingleTapUp is the ACTION_UP, so the check in onClick
                    // passes.
                    onClick(e);
                    return super.onSingleTapUp(e);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // Horizontal wins when it is the larger movement: diffX -150, diffY 40 and
                    // velocityX -800 gives a left swipe, which goes to the next story. The
                    // vertical branch runs only when the horizontal test fails, for example diffY
                    // 200 with velocityY 600 dismisses.
                    boolean result = false;
                    float diffY = e2.getY() - e1.getY();
                    float diffX = e2.getX() - e1.getX();
                    if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                        result = true;
                    } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                        result = true;
                    }

                    return result;
                }

            }

            private void onSwipeLeft() {
                storyDialogListener.moveToNextStory();
            }

            private void onSwipeRight() {
                storyDialogListener.moveToPreviousStory();
            }

            private void onSwipeDown() {
                storyDialogListener.onDismissStory();
            }

            // An upward swipe is passed on as the listener's click, not as slide navigation.
            private void onSwipeUp() {
                storyDialogListener.onClick();
            }

            // Tap side is measured against the media view's width: with width 1080, x 700 goes to
            // the next slide and x 300 to the previous. If no width was found it stays 0, so any
            // tap with x above 0 goes forward.
            private void onClick(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Check click is left or right
                    float width = 0;
                    if (slideType != null && slideType.equals("IMAGE")) {
                        width = storyImageView.getWidth();
                    } else if (slideType != null && slideType.equals("VIDEO")) {
                        width = mediaContainer.getWidth();
                    }
                    float touchX = event.getX();
                    if (touchX > (width / 2)) {
                        storyDialogListener.moveToNextSlide();
                    } else {
                        storyDialogListener.moveToPreviousSlide();
                    }
                }
            }
        });
        return view;
    }

    public void setListener(StoryDialogListener storyDialogListener) {
        this.storyDialogListener = storyDialogListener;
    }

    @Override
    public void onDownloadComplete(String url, int heightVideo, int widthVideo) {
        try {
            // Only a non-empty result sets the video size, marks the slide ready and sets the
            // source; streaming URLs are parsed as URIs, anything else is treated as a local file
            // path.
            if (url != null && !url.isEmpty()) {
                storyLoaderView.setVisibility(View.GONE);
                videoView.setHeightVideo(heightVideo);
                videoView.setWidthVideo(widthVideo);
                // Download SuccessFul
                storyDialogListener.onSlideReady();
                if (VideoSettings.isStreamingVideo(url)) {
                    videoView.setVideoURI(Uri.parse(url));
                } else {
                    videoView.setVideoURI(Uri.fromFile(new File(url)));
                }
            }
            // The view is attached and started on every call, after the source has been set.
            mediaContainer.addView(videoView);
            videoView.start();
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    @Override
    public void onDownloadFailed(Exception exception) {
        // A failed download skips to the next slide, matching the failed image path.
        storyDialogListener.moveToNextSlide();
        DebugHelper.log(exception.getMessage());
    }
}
