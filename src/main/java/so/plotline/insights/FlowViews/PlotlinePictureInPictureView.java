/*
 * Shows a flow step's video as a floating, draggable picture-in-picture dialog that can expand to
 * full screen and collapse back. The constructor takes the window size, corner radius and margins
 * from the step's layout, zeroing the radius and margins in the model. It then builds the content
 * and overlay buttons and places the window in a screen corner. onTouch drags the collapsed window
 * and feeds a gesture detector whose taps and flings call toggleExpansion. toggleExpansion
 * animates size and offset through the public setDialog* setters, flips isExpanded, and on
 * animation end applies the full-screen or the corner configuration. Cancels, back presses,
 * closes, expand/collapse and the video's click action are reported to the Flows.ActionListener
 * with the step id.
 */
package so.plotline.insights.FlowViews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import so.plotline.insights.Flows;
import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StepAction;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.VideoSettings;
import so.plotline.insights.R;

/**
 * The window is made not focusable here and not touch-modal in onCreate, so touches outside the
 * small window reach the activity beneath, while touches on it go to onTouch through the decor
 * view.
 */
public class PlotlinePictureInPictureView extends Dialog implements View.OnTouchListener {
    private Flows.ActionListener actionListener;
    private FlowStep flowStep;
    ImageView closeButton, minimizeButton, expandButton;
    /**
     * Last raw screen position of the pointer, used to turn each move event into a drag delta.
     */
    private int lastX, lastY;
    /**
     * Collapsed window size in pixels; stays 300 by 300 unless getWindowLayoutParams finds a VIDEO
     * layout with both dimensions set.
     */
    private float windowWidth = 300, windowHeight = 300;
    private int screenWidth, screenHeight;
    private Boolean isExpanded = false;
    /**
     * Kept in dp and converted with pxFromDp each time the collapsed background is applied.
     */
    int cornerRadius;
    private float scaleFactor = 1f;
    GradientDrawable gradientDrawable;
    /**
     * Defaults are used for the overlay buttons unless getWindowLayoutParams replaces this with a
     * VIDEO layout's own settings.
     */
    VideoSettings videoSettings = new VideoSettings();
    int minimizedButtonSize;
    int expandedButtonSize;
    int margin;
    private FrameLayout frameLayout;
    private GestureDetector gestureDetector;
    private View contentView;
    private PlotlineVideoView plotlineVideoView;
    private boolean allowFullScreenToggle = true;
    /**
     * Click action of the first child layout; when set with a non-empty action and effect, a tap
     * runs it instead of expanding.
     */
    private StepAction videoAction = null;
    int topMargin = 0; // when fullscreen, for positioning the close button.
    /**
     * Pixel margins taken from the layout's margin array, used only to place the collapsed window
     * against the screen edges.
     */
    int pipMarginLeft;
    int pipMarginRight;
    int pipMarginTop;
    int pipMarginBottom;

    public PlotlinePictureInPictureView(@NonNull Activity activity, Flows.ActionListener actionListener, FlowStep flowStep) {
        super(activity, R.style.plotline_pip_transparent);
        // Not focusable from the start, so the host activity keeps input focus while the window
        // floats over it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        this.actionListener = actionListener;
        this.flowStep = flowStep;
        screenHeight = PlotlineFlowUtils.getScreenHeightDisplayMetrics();
        screenWidth = PlotlineFlowUtils.getScreenWidthDisplayMetrics();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Get click action for the video (0th layout is the layout corresponding to video itself).
        if (flowStep.layout.layouts.size() > 0) {
            videoAction = flowStep.layout.layouts.get(0).onAction;
            // Both action and effect must be non-empty to disable toggling; in that case the
            // expand and minimize buttons are never added.
            if (!videoAction.action.isEmpty() && !videoAction.effect.isEmpty()) {
                allowFullScreenToggle = false;
            }
        }

        // The step model is mutated: the radius is kept for the window background and cleared
        // before the content view is built from this same FlowStep.
        cornerRadius = flowStep.layout.styles.borderRadius;
        flowStep.layout.styles.borderRadius = 0;
        // Margin order is top, right, bottom, left; the values move from the model to the window
        // position, and the model's margins are zeroed.
        pipMarginTop = (int) PlotlineFlowUtils.pxFromDp(flowStep.layout.margin[0]);
        pipMarginRight = (int) PlotlineFlowUtils.pxFromDp(flowStep.layout.margin[1]);
        pipMarginBottom = (int) PlotlineFlowUtils.pxFromDp(flowStep.layout.margin[2]);
        pipMarginLeft = (int) PlotlineFlowUtils.pxFromDp(flowStep.layout.margin[3]);
        flowStep.layout.margin[0] = 0;
        flowStep.layout.margin[1] = 0;
        flowStep.layout.margin[2] = 0;
        flowStep.layout.margin[3] = 0;
        // Arguments after the four nulls are requireDismiss and isDismiss, matching the tap path
        // below; a cancel reports false and true.
        this.setOnCancelListener(dialog -> {
            if (actionListener != null) {
                actionListener.onAction(flowStep.stepId, null, null, null, null, false, true);
            }
        });

        // Must run before the button sizes and URLs are read, because it replaces videoSettings
        // and sets topMargin, which the minimize button's top margin uses.
        getWindowLayoutParams(flowStep.layout);
        frameLayout = new FrameLayout(activity);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(layoutParams);
        getWindow().setLayout((int) windowWidth, (int) windowHeight);
        gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.TRANSPARENT);
        minimizedButtonSize = ((int) PlotlineFlowUtils.pxFromDp(videoSettings.minPipIconSize));
        expandedButtonSize = ((int) PlotlineFlowUtils.pxFromDp(videoSettings.maxPipIconSize));
        margin = ((int) PlotlineFlowUtils.pxFromDp(videoSettings.pipIconMargin));
        // Expand sits top right at the small icon size, minimize top right at the large size
        // pushed down by topMargin, and close top left.
        expandButton = PlotlineFlowUtils.createImageButton(activity, videoSettings.expandUrl, minimizedButtonSize, (Gravity.RIGHT | Gravity.TOP), margin, margin, 0, 0);
        minimizeButton = PlotlineFlowUtils.createImageButton(activity, videoSettings.minimizeUrl, expandedButtonSize, (Gravity.RIGHT | Gravity.TOP), margin + topMargin, margin, 0, 0);
        closeButton = PlotlineFlowUtils.createImageButton(activity, videoSettings.closeButtonUrl, minimizedButtonSize, (Gravity.LEFT | Gravity.TOP), margin, 0, 0, margin);
        contentView = PlotlineContentView.buildContentView(activity, flowStep, actionListener);
        plotlineVideoView = PlotlineContentView.getVideoView(contentView);
        // Returning here leaves no gesture detector and no window placement; newInstance then
        // returns null instead of this dialog.
        if (contentView == null) {
            return;
        }
        frameLayout.addView(contentView);
        if (expandButton != null && allowFullScreenToggle) {
            frameLayout.addView(expandButton);
            expandButton.setOnClickListener(view -> {
                toggleExpansion();
            });
        }
        if (minimizeButton != null && allowFullScreenToggle) {
            frameLayout.addView(minimizeButton);
            minimizeButton.setOnClickListener(view -> {
                toggleExpansion();
            });
        }
        if (closeButton != null) {
            frameLayout.addView(closeButton);
            closeButton.setOnClickListener(view -> {
                // Reports requireDismiss true and isDismiss true; the dialog does not dismiss
                // itself here.
                actionListener.onAction(flowStep.stepId, null, null, null, null, true, true);
            });
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            getWindow().setElevation(10);
        }

        setContentView(frameLayout);
        // Needs setContentView first, since it resizes contentView through its layout params.
        setIntialLayoutConfiguration();
        // Any alignX other than START gets the right-to-left enter animation, matching the
        // right-hand placement in setIntialLayoutConfiguration.
        if (flowStep.layout.alignX.equals("START")) {
            getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation_left_to_right;
        } else {
            getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation_right_to_left;
        }
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // collapse the video if expanded
                if (isExpanded) {
                    toggleExpansion();
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A collapsed tap expands when toggling is allowed; otherwise it fires the video
                // action, with requireDismiss defaulting to true and isDismiss to false when
                // unset. Taps while expanded do nothing.
                if (!isExpanded && allowFullScreenToggle) {
                    toggleExpansion();
                } else if (!isExpanded && videoAction != null) {
                    actionListener.onAction(flowStep.stepId, videoAction.action, videoAction.effect, videoAction.target,
                            videoAction.platform, videoAction.requireDismiss != null ? videoAction.requireDismiss : true,
                            videoAction.isDismiss != null ? videoAction.isDismiss : false);
                }
                return true;
            }

        });
    }

    public static PlotlinePictureInPictureView newInstance(Activity activity, Flows.ActionListener actionListener, FlowStep flowStep) {
        // Returns null when any VIDEO layout anywhere in the tree is marked corrupted, or when the
        // content view cannot be built, so callers must handle a null result.
        if (checkIfCorrupted(flowStep.layout)) return null;
        PlotlinePictureInPictureView pictureInPictureView = new PlotlinePictureInPictureView(activity, actionListener, flowStep);
        return pictureInPictureView.contentView == null ? null : pictureInPictureView;
    }

    private static Boolean checkIfCorrupted(StepLayout layout) {
        // Depth-first search that stops at the first VIDEO layout flagged corrupted.
        if (layout.layoutType.equals("VIDEO") && layout.videoSettings.isCorrupted) return true;
        for (StepLayout child : layout.layouts) {
            if (checkIfCorrupted(child)) return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setOnTouchListener(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    }

    private void getWindowLayoutParams(StepLayout layout) {
        if (layout == null) return;
        // pipWidth is in dp; the window width becomes this pixel value and the height keeps the
        // video's aspect ratio.
        int videoPipWidth = (int) PlotlineFlowUtils.pxFromDp(layout.videoSettings.pipWidth);
        if (layout.layoutType.equals("VIDEO") && layout.videoSettings.videoHeight != 0 && layout.videoSettings.videoWidth != 0) {

            windowWidth = videoPipWidth;
            // Example: 400 px wide with a 1080 by 1920 video gives 400 * 1920 / 1080, about 711 px
            // high.
            windowHeight = videoPipWidth * layout.videoSettings.videoHeight / layout.videoSettings.videoWidth;
            int computedFullScreenHeight = layout.videoSettings.videoHeight * screenWidth / layout.videoSettings.videoWidth;
            // Vertical gap above the video when it fills the screen width; for a 1080 by 2340
            // screen and a 1920 by 1080 video, height is 607 and the gap (2340 - 607) / 2 is 866.
            topMargin = (screenHeight - computedFullScreenHeight) / 2;
            videoSettings = layout.videoSettings;
            return;
        } else {
            // The return above only ends that one call, so sibling subtrees are still searched and
            // a later VIDEO layout in depth-first order overwrites an earlier one.
            for (StepLayout lt : layout.layouts) {
                getWindowLayoutParams(lt);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The dialog is dismissed rather than cancelled, so the cancel listener stays silent and
        // the dismissal is reported once, here.
        dismiss();
        if (actionListener != null) {
            actionListener.onAction(flowStep.stepId, null, null, null, null, false, true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Volume up clicks the video's unmute button; the event still goes to super, so normal
        // handling is not suppressed.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && plotlineVideoView != null && plotlineVideoView.unmuteButton != null) {
            plotlineVideoView.unmuteButton.callOnClick();
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Every event goes to the detector first so taps and flings are recognised alongside the
        // drag handling below.
        gestureDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!isExpanded) {
                    // Slight enlargement of the decor view as press feedback, undone on ACTION_UP;
                    // skipped when expanded.
                    scaleFactor = 1.05f;
                    v.setScaleX(scaleFactor);
                    v.setScaleY(scaleFactor);
                }
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                if (!isExpanded) {
                    // Resets the window to the collapsed size at each press while collapsed.
                    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                    layoutParams.width = (int) windowWidth;
                    layoutParams.height = (int) windowHeight;
                    getWindow().setAttributes(layoutParams);
                } else {
                    // When expanded the drag state is zeroed and move events are ignored, so the
                    // full-screen window cannot be dragged.
                    lastX = 0;
                    lastY = 0;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (!isExpanded) {
                    // Raw coordinates are screen-based, so moving the window does not shift the
                    // reference point between events.
                    int deltaX = (int) event.getRawX() - lastX;
                    int deltaY = (int) event.getRawY() - lastY;

                    if (Math.abs(deltaX) > 0 || Math.abs(deltaY) > 0) {
                        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                        // With NO_GRAVITY, x and y are offsets of the window's center from the
                        // screen center, so adding the delta moves it with the finger.
                        layoutParams.x += deltaX;
                        layoutParams.y += deltaY;
                        getWindow().setAttributes(layoutParams);
                    }

                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!isExpanded) {
                    scaleFactor = 1.0f;
                    v.setScaleX(scaleFactor);
                    v.setScaleY(scaleFactor);
                }
                break;
        }
        // Consumes every event so the detector and drag logic receive the whole gesture.
        return true;
    }

    // Method to set the width of the dialog
    public void setDialogWidth(int width) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = width;
        getWindow().setAttributes(layoutParams);
        // The content view is resized with the window so both stay the same size during the
        // animation.
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        params.width = width;
        contentView.setLayoutParams(params);
    }

    // Method to set the height of the dialog
    public void setDialogHeight(int height) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.height = height;
        getWindow().setAttributes(layoutParams);
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        params.height = height;
        contentView.setLayoutParams(params);
    }

    // Method to set the x position of the dialog
    public void setDialogX(int x) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.x = x;
        getWindow().setAttributes(layoutParams);
    }

    // Method to set the y position of the dialog
    public void setDialogY(int y) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.y = y;
        getWindow().setAttributes(layoutParams);
    }

    // Method to toggle the dialog's expansion
    private void toggleExpansion() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        int currentWidth = layoutParams.width;
        int currentHeight = layoutParams.height;
        int currentX = layoutParams.x;
        int currentY = layoutParams.y;

        // Targets use the state before the flip: expanding goes to screen size at offset 0,0
        // (centered). Collapsing goes toward the bottom-left corner with a 40 px inset, e.g.
        // screen 1080, window 400 gives x = -340 + 40 = -300.
        int finalWidth = this.isExpanded ? (int) windowWidth : screenWidth;
        int finalHeight = this.isExpanded ? (int) windowHeight : screenHeight;
        int finalX = this.isExpanded ? (int) (-(screenWidth - windowWidth) / 2) + 40 : 0;
        int finalY = this.isExpanded ? (int) ((screenHeight - windowHeight) / 2) - 40 : 0;
        String expansionAction = this.isExpanded ? "COLLAPSE" : "EXPAND";
        // Reported before the animation starts, with platform ANDROID and both dismiss flags
        // false.
        actionListener.onAction(flowStep.stepId, expansionAction, expansionAction, null, "ANDROID", false, false);
        // The property names resolve to the public setDialogWidth, setDialogHeight, setDialogX and
        // setDialogY setters by reflection, so those methods must keep these names.
        ObjectAnimator widthAnimator = ObjectAnimator.ofInt(this, "dialogWidth", currentWidth, finalWidth);
        widthAnimator.addUpdateListener(animation -> {
            int width = (int) animation.getAnimatedValue();
            setDialogWidth(width);
        });

        ObjectAnimator heightAnimator = ObjectAnimator.ofInt(this, "dialogHeight", currentHeight, finalHeight);
        heightAnimator.addUpdateListener(animation -> {
            int height = (int) animation.getAnimatedValue();
            setDialogHeight(height);
        });

        ObjectAnimator offsetXAnimator = ObjectAnimator.ofInt(this, "dialogX", currentX, finalX);
        offsetXAnimator.addUpdateListener(animation -> {
            int x = (int) animation.getAnimatedValue();
            setDialogX(x);
        });

        ObjectAnimator offsetYAnimator = ObjectAnimator.ofInt(this, "dialogY", currentY, finalY);
        offsetYAnimator.addUpdateListener(animation -> {
            int y = (int) animation.getAnimatedValue();
            setDialogY(y);
        });


        AnimatorSet set = new AnimatorSet();
        // All four animators run together over 50 ms.
        set.setDuration(50);
        set.playTogether(widthAnimator, heightAnimator, offsetXAnimator, offsetYAnimator);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // isExpanded was already flipped after start, so this reads the new state and
                // snaps the window to the final configuration.
                if (PlotlinePictureInPictureView.this.isExpanded) {
                    setFullScreenConfiguration();
                } else {
                    setIntialLayoutConfiguration();
                }
                updateViewAfterSizeChange();
            }

        });
        set.start();
        // Flipped after starting because the target values above depended on the old state.
        this.isExpanded = !this.isExpanded;
    }

    private void updateViewAfterSizeChange() {
        // Forces a redraw and re-measure of both views after the window size changes.
        contentView.invalidate();
        frameLayout.invalidate();
        contentView.requestLayout();
        frameLayout.requestLayout();
    }

    private void setIntialLayoutConfiguration() {
        getWindow().setLayout((int) windowWidth, (int) windowHeight);
        gradientDrawable.setCornerRadius(PlotlineFlowUtils.pxFromDp(cornerRadius));
        gradientDrawable.setColor(Color.TRANSPARENT);
        getWindow().setBackgroundDrawable(gradientDrawable);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // NO_GRAVITY makes x and y offsets from the screen center, which the corner formulas below
        // rely on.
        layoutParams.gravity = Gravity.NO_GRAVITY;
        if (flowStep.layout.alignX.equals("START")) {
            // Example: screen 1080, window 400, left margin 32 gives x = -340 + 32 = -308, so the
            // left edge sits 32 px from the screen edge.
            layoutParams.x = (int) (-(screenWidth - windowWidth) / 2) + pipMarginLeft;
        } else {
            layoutParams.x = (int) ((screenWidth - windowWidth) / 2) - pipMarginRight;
        }
        // Any alignY other than BOTTOM places the window at the top, offset by the top margin.
        if (flowStep.layout.alignY.equals("BOTTOM")) {
            layoutParams.y = (int) ((screenHeight - windowHeight) / 2) - pipMarginBottom;
        } else {
            layoutParams.y = (int) (-(screenHeight - windowHeight) / 2) + pipMarginTop;
        }
        getWindow().setAttributes(layoutParams);
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        params.width = (int) windowWidth;
        params.height = (int) windowHeight;
        contentView.setLayoutParams(params);
        if (expandButton != null && allowFullScreenToggle) {
            expandButton.setVisibility(View.VISIBLE);
        }
        if (minimizeButton != null && allowFullScreenToggle) {
            minimizeButton.setVisibility(View.GONE);
        }
        if (closeButton != null) {
            PlotlineFlowUtils.setViewSizeMargin(closeButton, minimizedButtonSize, margin, 0, 0, margin);
        }
        if (plotlineVideoView != null) {
            // Passes the current state to the video view; it is false both at construction and
            // after a collapse.
            plotlineVideoView.setState(isExpanded);
        }
    }

    private void setFullScreenConfiguration() {
        // The full-screen window is centered with zero offsets and drops the rounded corners.
        getWindow().setLayout(screenWidth, screenHeight);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.gravity = Gravity.NO_GRAVITY;
        getWindow().setAttributes(layoutParams);
        gradientDrawable.setCornerRadius(0);
        gradientDrawable.setColor(Color.BLACK);
        // Black is used unless the layout's bgColor is a valid hex code with non-zero alpha.
        if (PlotlineColors.checkColorHexCode(flowStep.layout.styles.bgColor) && !(PlotlineColors.getAlpha(flowStep.layout.styles.bgColor) == 0)) {
            gradientDrawable.setColor(Color.parseColor(flowStep.layout.styles.bgColor));
        }

        getWindow().setBackgroundDrawable(gradientDrawable);

        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        params.width = screenWidth;
        params.height = screenHeight;

        if (expandButton != null && allowFullScreenToggle) {
            expandButton.setVisibility(View.GONE);
        }
        if (minimizeButton != null && allowFullScreenToggle) {
            minimizeButton.setVisibility(View.VISIBLE);
        }
        if (closeButton != null) {
            // Close button grows to the large size and moves down by topMargin so it lines up with
            // the top of the letterboxed video.
            PlotlineFlowUtils.setViewSizeMargin(closeButton, expandedButtonSize, margin + topMargin, 0, 0, margin);
        }
        contentView.setLayoutParams(params);
        if (plotlineVideoView != null) {
            plotlineVideoView.setState(isExpanded);
        }
    }

}
