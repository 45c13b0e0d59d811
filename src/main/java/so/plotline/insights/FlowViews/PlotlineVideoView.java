/*
 * Builds a full-size video container whose player, play/pause and mute/unmute icons, optional
 * Lottie loader and optional overlay content view are all configured from the step layout's video
 * settings. The constructor stores its inputs and calls `init`, which creates the buttons and
 * points the player at either a streaming URL or a local file. `init` then starts playback if
 * autoplay is set and stacks the children, either as a background under a hidden overlay or as a
 * tappable player with play/pause controls. Player callbacks toggle the loader while buffering
 * and, on the first rendered frame, apply repeat, default mute and overlay visibility. `setState`
 * later resizes the icons and shows or hides the overlay for the picture-in-picture step type,
 * reusing the `bottomMargin` that `init` computed.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.media3.common.Player;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import so.plotline.insights.FlowViews.Stories.VideoDepthCallback;
import so.plotline.insights.Flows;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LottieCache;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.VideoSettings;

public class PlotlineVideoView extends FrameLayout {
    public final static String PLOTLINE_VIDEO_PREFIX = "DBC6AF5D1";
    Context context;
    StepLayout stepLayout;
    View overlayLayout;
    VideoViewWithVolumeControl videoView;
    ImageView playButton, pauseButton, muteButton, unmuteButton;
    FlowStep flowStep;
    private Boolean isExpanded = false;
    /**
     * Pixel gap below the video, added to the icon bottom margin when a picture-in-picture view is
     * expanded; `init` sets it from the letterbox height and `setState` may raise it to the
     * overlay height.
     */
    int bottomMargin = 0;
    VideoDepthCallback videoDepthCallback;
    Flows.ActionListener actionListener;
    LottieAnimationView loaderAnimation;

    /**
     * Every field is assigned before `init` runs, because `init` reads the layout, step, overlay
     * and callbacks straight away.
     */
    public PlotlineVideoView(@NonNull Context context, StepLayout layout, View overlay,
                             FlowStep flowStep,
                             VideoDepthCallback videoDepthCallback,
                             Flows.ActionListener actionListener) {
        super(context);
        this.context= context;
        this.stepLayout = layout;
        this.overlayLayout = overlay;
        this.flowStep = flowStep;
        this.videoDepthCallback = videoDepthCallback;
        this.actionListener = actionListener;
        init();
    }

    /**
     * Only acts when there is an overlay and the step type is PIPVIDEO. Expanded shows the overlay
     * and gives the icons `maxPipIconSize` with `bottomMargin` added below them. Collapsed hides
     * the overlay and restores `minPipIconSize` with the plain icon margin.
     */
    public void setState(boolean isExpanded) {
        this.isExpanded = isExpanded;

        if (overlayLayout != null && flowStep.stepType.equals("PIPVIDEO")) {
            if (isExpanded) {
                overlayLayout.setVisibility(VISIBLE);
                // Setting margins only if content layout goes above the screen
                if (overlayLayout.getHeight() != PlotlineFlowUtils.getScreenHeightDisplayMetrics()) {
                    // `Math.max` keeps the larger of the letterbox gap and the overlay height, so
                    // the icons clear whichever is taller; the value never shrinks across repeated
                    // calls.
                    bottomMargin = Math.max(bottomMargin, overlayLayout.getHeight());
                }

                if (muteButton != null && unmuteButton != null) {
                    // Posting to the button's queue defers the resize until queued layout work has
                    // run, so the new size and margins are not overwritten.
                    muteButton.post(() -> {
                        int req_pixels_size = (int) PlotlineFlowUtils.pxFromDp(stepLayout.videoSettings.maxPipIconSize);
                        // Setting mute/unmute button
                        PlotlineFlowUtils.setViewSizeMargin(muteButton, req_pixels_size, 0, (int) PlotlineFlowUtils.pxFromDp(stepLayout.videoSettings.pipIconMargin), (int) PlotlineFlowUtils.pxFromDp(stepLayout.videoSettings.pipIconMargin) + bottomMargin, 0);
                        PlotlineFlowUtils.setViewSizeMargin(unmuteButton, req_pixels_size, 0, (int) PlotlineFlowUtils.pxFromDp(stepLayout.videoSettings.pipIconMargin), (int) PlotlineFlowUtils.pxFromDp(stepLayout.videoSettings.pipIconMargin) + bottomMargin, 0);
                    });
                }
            } else {
                overlayLayout.setVisibility(INVISIBLE);
                if (muteButton != null && unmuteButton != null) {
                    muteButton.post(() -> {
                        int req_pixels_size = (int) PlotlineFlowUtils.pxFromDp(stepLayout.videoSettings.minPipIconSize);
                        // Setting mute/unmute button
                        PlotlineFlowUtils.setViewSizeMargin(muteButton, req_pixels_size, 0, (int) PlotlineFlowUtils.pxFromDp(stepLayout.videoSettings.pipIconMargin), (int) PlotlineFlowUtils.pxFromDp(stepLayout.videoSettings.pipIconMargin), 0);
                        PlotlineFlowUtils.setViewSizeMargin(unmuteButton, req_pixels_size, 0, (int) PlotlineFlowUtils.pxFromDp(stepLayout.videoSettings.pipIconMargin), (int) PlotlineFlowUtils.pxFromDp(stepLayout.videoSettings.pipIconMargin), 0);
                    });
                }
            }
            // Redraw and relayout so the visibility and margin changes take effect immediately.
            invalidate();
            requestLayout();
        }

    }

    public void init() {
        FrameLayout.LayoutParams mediaLayoutParams = new FrameLayout.LayoutParams(
                MarginLayoutParams.MATCH_PARENT,
                MarginLayoutParams.MATCH_PARENT
        );
        mediaLayoutParams.gravity = Gravity.CENTER;

        int defaultSize = (int) PlotlineFlowUtils.pxFromDp(40);
        int req_pixels_size;
        // Step types that get the smaller `minPipIconSize` icons; these are also the only types
        // whose mute/unmute buttons are added to the view.
        List<String> noAutoScalingElements = Arrays.asList("BOTTOMSHEET", "MODAL", "PIPVIDEO", "FULLPAGECONTENT");

        // bottom margin if video is not full size
        if (stepLayout.videoSettings.videoHeight != 0) {
            // Half the vertical space left when the video is scaled to screen width, in integer
            // pixels. Example: 1080x2340 screen, 720x1280 video gives 1280*1080/720 = 1920, then
            // (2340-1920)/2 = 210. Multiplying before dividing limits truncation, and `videoWidth`
            // must be nonzero whenever `videoHeight` is.
            bottomMargin = (PlotlineFlowUtils.getScreenHeightDisplayMetrics() - stepLayout.videoSettings.videoHeight * PlotlineFlowUtils.getScreenWidthDisplayMetrics() / stepLayout.videoSettings.videoWidth) / 2;
        }

        // Setting play button
        playButton = PlotlineFlowUtils.createImageButton(context, stepLayout.videoSettings.playButtonUrl, defaultSize, Gravity.CENTER, 0, 0, 0, 0);
        // A button is null when it is not created, so each one is wired and added only after a
        // null check.
        if (playButton != null) {
            // Starting playback hides both controls; the tap handler on the container brings them
            // back.
            playButton.setOnClickListener(view -> {
                if (!videoView.isPlaying()) {
                    videoView.start();
                    playButton.setVisibility(GONE);
                    pauseButton.setVisibility(GONE);
                }
            });
        }

        // Setting pause button
        pauseButton = PlotlineFlowUtils.createImageButton(context, stepLayout.videoSettings.pauseButtonUrl, defaultSize, Gravity.CENTER, 0, 0, 0, 0);
        if (pauseButton != null) {
            // The pause button starts hidden and only appears for a short time after a tap while
            // the video is playing.
            pauseButton.setVisibility(GONE);
            pauseButton.setOnClickListener(view -> {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    pauseButton.setVisibility(GONE);
                    playButton.setVisibility(VISIBLE);
                }
            });
        }

        // Setting mute/unmute button
        req_pixels_size = (int) PlotlineFlowUtils.pxFromDp(defaultSize);
        if (noAutoScalingElements.contains(flowStep.stepType)) {
            req_pixels_size = (int) PlotlineFlowUtils.pxFromDp(stepLayout.videoSettings.minPipIconSize);
        }
        // Anchored to the bottom-right corner, offset by the configured icon margin.
        muteButton = PlotlineFlowUtils.createImageButton(context, stepLayout.videoSettings.unmuteUrl, req_pixels_size, Gravity.BOTTOM | Gravity.RIGHT, 0, (int) PlotlineFlowUtils.pxFromDp(stepLayout.videoSettings.pipIconMargin), (int) PlotlineFlowUtils.pxFromDp(stepLayout.videoSettings.pipIconMargin), 0);
        if (muteButton != null) {
            // Both volume icons start invisible; the first-frame listener chooses which one to
            // show according to `defaultMute`.
            muteButton.setVisibility(INVISIBLE);
            muteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener != null) {
                        // The action is reported with the step id before the player is muted.
                        actionListener.onAction(flowStep.stepId, "MUTE", "MUTE", null, "ANDROID", false, false);
                    }
                    videoView.mute();
                    muteButton.setVisibility(INVISIBLE);
                    unmuteButton.setVisibility(VISIBLE);
                }
            });
        }
        unmuteButton = PlotlineFlowUtils.createImageButton(context, stepLayout.videoSettings.muteUrl, req_pixels_size, Gravity.BOTTOM | Gravity.RIGHT, 0, (int) PlotlineFlowUtils.pxFromDp(stepLayout.videoSettings.pipIconMargin), (int) PlotlineFlowUtils.pxFromDp(stepLayout.videoSettings.pipIconMargin), 0);
        if (unmuteButton != null) {
            unmuteButton.setVisibility(INVISIBLE);
            unmuteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener != null) {
                        actionListener.onAction(flowStep.stepId, "UNMUTE", "UNMUTE", null, "ANDROID", false, false);
                    }
                    videoView.unmute();
                    muteButton.setVisibility(VISIBLE);
                    unmuteButton.setVisibility(GONE);
                }
            });
        }

        // Setting video view
        boolean videoSizeAbove100Percent = (stepLayout.width.floatValue() == -1.0f) && (stepLayout.height.floatValue() == -1.0f);
        videoView = new VideoViewWithVolumeControl(context, null, videoSizeAbove100Percent, flowStep.stepType.equals("PIPVIDEO"), videoDepthCallback, stepLayout.videoSettings, null);
        videoView.setHeightVideo(stepLayout.videoSettings.videoHeight);
        videoView.setWidthVideo(stepLayout.videoSettings.videoWidth);
        videoView.setLayoutParams(mediaLayoutParams);
        String videoPath = VideoSettings.getVideoUrl(stepLayout);
        // A streaming URL is played as given; otherwise the path is resolved to a locally stored
        // file, and if none is found no source is set.
        if(VideoSettings.isStreamingVideo(videoPath)) {
            videoView.setVideoURI(Uri.parse(videoPath));
        } else {
            String localFilePath = PlotlineFlowUtils.getStoryVideoPath(context, videoPath);
            if (localFilePath != null) {
                videoView.setVideoURI(Uri.fromFile(new File(localFilePath)));
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Clipping to the outline lets a rounded outline on the player also clip the video
            // frames, which needs API 21 or later.
            videoView.setClipToOutline(true);
        }
        // If auto-play is disabled, set to paused
        if (stepLayout.videoSettings.autoplay) {
            // With autoplay on, playback starts at once and the play icon stays hidden.
            videoView.start();
            if (playButton != null) {
                playButton.setVisibility(GONE);
            }
        } else {
            if (playButton != null) {
                playButton.setVisibility(VISIBLE);
            }
        }
        // FrameLayout draws children in the order they are added, so the video goes first and
        // everything added later sits on top of it.
        addView(videoView);

        // Adding loader image
        if (!stepLayout.videoSettings.loadingLottie.isEmpty()) {
            loaderAnimation = new LottieAnimationView(getContext());
            loaderAnimation.setRepeatCount(LottieDrawable.INFINITE);
            LottieCache.loadAnimationFromUrl(context, loaderAnimation, stepLayout.videoSettings.loadingLottie);
            FrameLayout.LayoutParams lottieParams = new FrameLayout.LayoutParams((int) PlotlineFlowUtils.pxFromDp(stepLayout.videoSettings.loaderSize), (int) PlotlineFlowUtils.pxFromDp(stepLayout.videoSettings.loaderSize));
            lottieParams.gravity = Gravity.CENTER;
            loaderAnimation.setLayoutParams(lottieParams);
            loaderAnimation.playAnimation();
            addView(loaderAnimation);
        }

        // Adding other elements
        if (stepLayout.videoSettings.isBackground) {
            if (overlayLayout != null) {
                addView(overlayLayout);
            }

            if (overlayLayout != null) {
                overlayLayout.setVisibility(INVISIBLE);
            }
            if (stepLayout.videoSettings.showMuteButton && muteButton != null && unmuteButton != null && noAutoScalingElements.contains(flowStep.stepType)) {
                addView(muteButton);
                addView(unmuteButton);
            }
        } else {
            if (playButton != null && pauseButton != null) {
                addView(playButton);
                addView(pauseButton);
            }
            if (stepLayout.videoSettings.showMuteButton && muteButton != null && unmuteButton != null && noAutoScalingElements.contains(flowStep.stepType)) {
                addView(muteButton);
                addView(unmuteButton);
            }

            // A tap does nothing while a control is already showing. Paused shows the play icon.
            // Playing shows the pause icon and hides it again after 2000 ms.
            this.setOnClickListener((View view) -> {
                if (playButton != null && pauseButton != null) {
                    if (playButton.getVisibility() == VISIBLE || pauseButton.getVisibility() == VISIBLE) {
                        return;
                    } else {
                        if (!videoView.isPlaying()) {
                            playButton.setVisibility(VISIBLE);
                            pauseButton.setVisibility(GONE);
                            playButton.bringToFront();
                        } else {
                            pauseButton.setVisibility(VISIBLE);
                            playButton.setVisibility(GONE);
                            pauseButton.bringToFront();
                            PlotlineVideoView.this.postDelayed(() -> pauseButton.setVisibility(GONE), 2000);
                        }
                    }
                }
            });
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The loader is shown while the player buffers and hidden once it plays.
            videoView.setVideoStatusListener(new VideoViewWithVolumeControl.VideoStatusListener() {
                @Override
                public void onBuffering() {
                    if (loaderAnimation != null) {
                        loaderAnimation.setVisibility(VISIBLE);
                    }
                }

                @Override
                public void onPlaying() {
                    if (loaderAnimation != null) {
                        loaderAnimation.setVisibility(GONE);
                    }
                }
            });

            videoView.setOnPlayerListener(new Player.Listener() {
                @Override
                public void onRenderedFirstFrame() {
                    DebugHelper.log("[HLS] First Frame Rendered");
                    try {
                        // The listener removes itself so the setup below runs only once per
                        // player.
                        videoView.getExoPlayer().removeListener(this);
                        // For PIPVIDEO the overlay is left to `setState`, so only other background
                        // steps reveal it here.
                        if (overlayLayout != null && stepLayout.videoSettings.isBackground && !flowStep.stepType.equals("PIPVIDEO")) {
                            overlayLayout.setVisibility(VISIBLE);
                        }
                        if (playButton != null) {
                            playButton.setVisibility(GONE);
                        }
                        if (stepLayout.videoSettings.repeat) {
                            // REPEAT_MODE_ALL makes the player loop the video.
                            videoView.getExoPlayer().setRepeatMode(Player.REPEAT_MODE_ALL);
                        }
                        if (muteButton != null && unmuteButton != null) {
                            // Applies the default volume state and shows the icon that matches it.
                            if (stepLayout.videoSettings.defaultMute) {
                                videoView.mute();
                                muteButton.setVisibility(GONE);
                                unmuteButton.setVisibility(VISIBLE);
                            } else {
                                videoView.unmute();
                                muteButton.setVisibility(VISIBLE);
                                unmuteButton.setVisibility(GONE);
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure here is logged so a player error during setup does not
                        // propagate out of the callback.
                        DebugHelper.printStackTrace(ex);
                    }
                }
            });
        }
    }

}
