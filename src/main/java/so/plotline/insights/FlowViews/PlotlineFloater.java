/*
 * Shows a flow step as a small draggable floating window that does not take focus and sits against
 * the left or right screen edge. The step's first layout is the main content and its second layout
 * is a toggle button. The constructor converts dp sizes and margins to pixels and works out the
 * window size and the two edge x offsets; init then builds the views and the tap detector. Touches
 * on the main view feed the tap detector, which reports the first layout's action, and they drag
 * the window unless the floater is fixed. On release, updateFloaterPosition snaps the window to
 * the nearer edge, and animateViewChanges slides and re-aligns the content to match floaterState,
 * which the toggle button flips.
 */
package so.plotline.insights.FlowViews;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import so.plotline.insights.Flows;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StepAction;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.R;

public class PlotlineFloater extends Dialog implements View.OnTouchListener{
    /**
     * Toggle button built from the second layout; animateViewChanges mirrors it and sets its
     * gravity for the current side and state.
     */
    private View open;
    private StepLayout stepLayout;
    private FlowStep flowStep;
    private Flows.ActionListener mActionListener;
    private FrameLayout frameLayout;
    /**
     * Which edge the floater is on. It is set from alignX at setup and from the release point
     * after a drag, and animateViewChanges reads it to pick the slide direction and child gravity.
     */
    private boolean isRight = true;

    /**
     * Pixel sizes. Each window width is the first layout's width plus its inner side margins plus
     * the floater margin for that side, so the outer margin is space inside the window rather than
     * an offset.
     */
    private int screenWidth, screenHeight, windowHeight, leftWindowWidth, rightWindowWidth;
    /**
     * Window x offsets that put the window flush against the left or right screen edge, using the
     * centre-based arithmetic in the constructor.
     */
    private int leftXPosition, rightXPosition;
    private Activity mActivity;
    private Boolean isAnimating = false;
    /**
     * Starts fully visible; the open button's click listener is the only place in this class that
     * changes it, toggling between FULLY_VISIBLE and PARTIALLY_VISIBLE.
     */
    private FloaterState floaterState = FloaterState.FULLY_VISIBLE;
    /**
     * Outer margins in pixels, taken from layout.margin read as top, right, bottom, left.
     */
    int floaterMarginLeft;
    int floaterMarginRight;
    int floaterMarginTop;
    int floaterMarginBottom;


    public enum FloaterState{
        FULLY_VISIBLE,
        PARTIALLY_VISIBLE,
        FULLY_HIDDEN,
        PARTIALLY_VISIBLE_HIDDEN
    }

    /**
     * Returns null instead of a dialog when isValidInput rejects the step, so callers must check
     * for null.
     */
    public static PlotlineFloater newInstance(@NonNull Activity activity, FlowStep flowStep,
                                              Flows.ActionListener actionListener) {

        if (!isValidInput(activity, flowStep)) {
            return null;
        } else {
            return new PlotlineFloater(activity, flowStep, actionListener);
        }
    }

    /**
     * Accepts only initialized steps with at least two child layouts whose first two entries are
     * each IMAGE or LOTTIE. It rejects a first layout whose width and height are both 0, but a
     * first layout with only one zero dimension still passes.
     */
    public static boolean isValidInput(Activity mActivity, FlowStep flowStep) {
        if (flowStep == null || mActivity == null){
            return false;
        }

        if (!flowStep.isInitialized || !flowStep.layout.isInitialized) {
            return false;
        }

        if (flowStep.layout.layouts.size() < 2){
            return false;
        }

        if ((!flowStep.layout.layouts.get(0).layoutType.equals("IMAGE") &&
                !flowStep.layout.layouts.get(0).layoutType.equals("LOTTIE"))){
            return false;
        }

        if ((!flowStep.layout.layouts.get(1).layoutType.equals("IMAGE") &&
                !flowStep.layout.layouts.get(1).layoutType.equals("LOTTIE"))){
            return false;
        }

        if (flowStep.layout.layouts.get(0).width.floatValue() == 0
        && flowStep.layout.layouts.get(0).height.floatValue() == 0){
            return false;
        }
        return true;
    }

    public PlotlineFloater(@NonNull Activity activity, FlowStep flowStep, Flows.ActionListener actionListener) {
        super(activity, R.style.plotline_pip_transparent);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // FLAG_NOT_FOCUSABLE keeps key input with the activity and lets touches outside the
        // floater reach the windows behind it.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        this.mActivity = activity;

        stepLayout = flowStep.layout;
        this.flowStep = flowStep;
        screenHeight = PlotlineFlowUtils.getScreenHeightDisplayMetrics();
        screenWidth = PlotlineFlowUtils.getScreenWidthDisplayMetrics();

        floaterMarginTop = (int) PlotlineFlowUtils.pxFromDp(flowStep.layout.margin[0]);
        floaterMarginRight = (int) PlotlineFlowUtils.pxFromDp(flowStep.layout.margin[1]);
        floaterMarginBottom = (int) PlotlineFlowUtils.pxFromDp(flowStep.layout.margin[2]);
        floaterMarginLeft = (int) PlotlineFlowUtils.pxFromDp(flowStep.layout.margin[3]);

        int innerMarginRight = (int) PlotlineFlowUtils.pxFromDp(stepLayout.layouts.get(0).margin[1]);
        int innerMarginLeft = (int) PlotlineFlowUtils.pxFromDp(stepLayout.layouts.get(0).margin[3]);
        // The window is exactly the first layout's height; the vertical margins move the window
        // rather than enlarge it.
        windowHeight =  (int) PlotlineFlowUtils.pxFromDp(stepLayout.layouts.get(0).height);
        try {
            // If the activity draws without layout limits, the floater does too, so its positions
            // are measured against the same full-screen area; any failure here is only logged.
            if (Utils.doesActivityHaveNoLimits(activity)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                }
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }

        leftWindowWidth = (int) PlotlineFlowUtils.pxFromDp(stepLayout.layouts.get(0).width) +
                floaterMarginLeft + innerMarginLeft + innerMarginRight;
        rightWindowWidth = (int) PlotlineFlowUtils.pxFromDp(stepLayout.layouts.get(0).width) +
                floaterMarginRight + innerMarginLeft + innerMarginRight;
        // x is an offset from screen centre, so half the leftover width moves the window to an
        // edge. For example, screenWidth 1080 and leftWindowWidth 200 give -440, which puts the
        // left edge at 540 - 100 - 440 = 0.
        leftXPosition = -(screenWidth-leftWindowWidth)/2;
        rightXPosition = (screenWidth-rightWindowWidth)/2;
        this.mActionListener = actionListener;
        // init must run after the sizes above are set, because setupFloaterView positions the
        // window with them.
        init();
    }

    public void init() {
        setupFloaterView();
        setupGestureAndScrollListeners();
    }

    GestureDetector gestureDetector;
    /**
     * Only single taps confirmed as not part of a double tap fire the first layout's onAction;
     * onTouch passes every event on the main view to this detector.
     */
    private void setupGestureAndScrollListeners() {
        gestureDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (stepLayout.layouts.size() == 0) {
                    return true;
                }

                final StepAction stepAction = stepLayout.layouts.get(0).onAction;

                if (mActionListener != null) {
                    // The action goes to the listener with the step id, and a null requireDismiss
                    // or isDismiss is passed as true.
                    mActionListener.onAction(flowStep.stepId, stepAction.action, stepAction.effect,
                            stepAction.target, stepAction.platform, stepAction.requireDismiss != null ? stepAction.requireDismiss : true, stepAction.isDismiss != null ? stepAction.isDismiss : true);
                }
                return true;
            }
        });
    }

    /**
     * Sizes and places the window, builds the main view, open button and optional close button
     * into one FrameLayout, then applies the initial slide state.
     */
    private void setupFloaterView() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.TRANSPARENT);
        this.getWindow().setBackgroundDrawable(drawable);
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        this.getWindow().setAttributes(params);

        frameLayout = new FrameLayout(getContext());
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
        // The x and y below are computed as offsets from screen centre, matching the constructor's
        // edge positions.
        wmlp.gravity = Gravity.NO_GRAVITY;
        int width;
        // Any alignX other than START places the floater on the right.
        if(flowStep.layout.alignX.equals("START")){
            width = leftWindowWidth;
            wmlp.x = leftXPosition;
            isRight = false;
            this.getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation_left_to_right;
        }else{
            width = rightWindowWidth;
            wmlp.x = rightXPosition;
            isRight =  true;
            this.getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation_right_to_left;
        }

        // Vertical placement mirrors the horizontal one. For example, screenHeight 2000 and
        // windowHeight 300 put a BOTTOM floater at y = 850 - marginBottom, so its bottom edge sits
        // marginBottom above the screen bottom; any other alignY pins it to the top plus
        // marginTop.
        if(flowStep.layout.alignY.equals("BOTTOM"))
            wmlp.y = (screenHeight-windowHeight)/2 - floaterMarginBottom;
        else  wmlp.y = -(screenHeight-windowHeight)/2 + floaterMarginTop;
        this.getWindow().setAttributes(wmlp);
        this.getWindow().setLayout(width, windowHeight);

        if (stepLayout.layouts.size() < 2)
            return;
        // The main view must be child 0, because animateViewChanges reads it back with
        // getChildAt(0). If it cannot be built, setup stops before any content is set.
        View mainView = PlotlineContentView.buildLayout(getContext(), stepLayout.layouts.get(0), flowStep, mActionListener, false);
        if (mainView == null) {
            return;
        }
        // Drag and tap handling is attached only to the main view, so the open and close buttons
        // keep their own clicks.
        mainView.setOnTouchListener(this);
        frameLayout.addView(mainView);

        open = PlotlineContentView.buildLayout(getContext(), stepLayout.layouts.get(1), flowStep, mActionListener, false);
        frameLayout.addView(open);

        // The close button is added last, so it draws above the others in the top end corner. It
        // reports a step action with no action fields and both dismiss flags true.
        if (this.stepLayout.floaterSettings.showCloseButton) {
            ImageView closeButton = new ImageView(getContext());
            PlotlineFlowUtils.loadImageIntoImageView(stepLayout.floaterSettings.closeButtonUrl, getContext(), closeButton);
            FrameLayout.LayoutParams closeButtonParams = new FrameLayout.LayoutParams((int) PlotlineFlowUtils.pxFromDp(stepLayout.floaterSettings.closeButtonWidth),
                    (int) PlotlineFlowUtils.pxFromDp(stepLayout.floaterSettings.closeButtonHeight));
            closeButtonParams.gravity = Gravity.END | Gravity.TOP;
            closeButton.setLayoutParams(closeButtonParams);
            frameLayout.addView(closeButton);
            closeButton.setOnClickListener(view -> {
                if (mActionListener != null) {
                    mActionListener.onAction(flowStep.stepId, null, null, null, null, true, true);
                }
            });
        }
        setContentView(frameLayout);
        // Each click alternates the state between fully and partly visible; any other state is
        // left unchanged.
        open.setOnClickListener(view -> {
            if (floaterState == FloaterState.PARTIALLY_VISIBLE){
                floaterState = FloaterState.FULLY_VISIBLE;
                animateViewChanges();
            }else if (floaterState == FloaterState.FULLY_VISIBLE){
                floaterState = FloaterState.PARTIALLY_VISIBLE;
                animateViewChanges();
            }
        });
        // Applies the initial state's gravity and mirroring. The frame has no width yet, but
        // FULLY_VISIBLE slides by 0 anyway.
        animateViewChanges();
    }

    /**
     * Maps floaterState and isRight to a slide offset for the whole frame, a horizontal mirror for
     * the open button and gravities for both children, then animates translationX over 150 ms.
     * Partly visible slides by two thirds of the width toward the floater's own edge: a 300 px
     * frame on the right moves 200 px right, leaving 100 px on screen. The hidden states slide by
     * the full width.
     */
    public void animateViewChanges(){
        float targetTraslate;
        float scaleOpenButton;
        int gravity_open;
        int gravity_frameLayout;
        switch (floaterState){
            case FULLY_HIDDEN:
            case PARTIALLY_VISIBLE_HIDDEN:{
                if(isRight){
                    targetTraslate =  frameLayout.getWidth();
                    scaleOpenButton = -1.0f;
                    gravity_open = Gravity.START | Gravity.CENTER_VERTICAL;
                    gravity_frameLayout =  Gravity.START;
                }else{
                    targetTraslate = -1 * (frameLayout.getWidth());
                    scaleOpenButton = 1.0f;
                    gravity_open = Gravity.END | Gravity.CENTER_VERTICAL;
                    gravity_frameLayout = Gravity.END;
                }
                break;
            }
            case FULLY_VISIBLE:
            default:{
                targetTraslate = 0;
                if(isRight){
                    scaleOpenButton = 1.0f;
                    gravity_open = Gravity.START | Gravity.CENTER_VERTICAL;
                    gravity_frameLayout =  Gravity.START;
                }else{
                    scaleOpenButton = -1.0f;
                    gravity_open = Gravity.END | Gravity.CENTER_VERTICAL;
                    gravity_frameLayout = Gravity.END;
                }
                break;
            }
            case PARTIALLY_VISIBLE:{
                if(isRight){
                    targetTraslate = frameLayout.getWidth()/1.5f;
                    scaleOpenButton = -1.0f;
                    gravity_open = Gravity.START | Gravity.CENTER_VERTICAL;
                    gravity_frameLayout =  Gravity.START;
                }else{
                    targetTraslate = (-1 * (frameLayout.getWidth()))/1.5f;
                    scaleOpenButton = 1.0f;
                    gravity_open = Gravity.END | Gravity.CENTER_VERTICAL;
                    gravity_frameLayout = Gravity.END;
                }
                break;
            }
        }

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) open.getLayoutParams();
        open.setScaleX(scaleOpenButton);
        open.setLayoutParams(layoutParams);

        // Guards against a frame with no children before reading the main view at index 0.
        if(frameLayout.getChildCount() == 0)
            return;
        View mainView = frameLayout.getChildAt(0);
        FrameLayout.LayoutParams mainViewParams = (FrameLayout.LayoutParams) mainView.getLayoutParams();

        // Both children hug the inner side of the frame, START for a right floater and END for a
        // left one, with the open button centred vertically there.
        mainViewParams.gravity = gravity_frameLayout;
        FrameLayout.LayoutParams openParams = (FrameLayout.LayoutParams) open.getLayoutParams();

        openParams.gravity = gravity_open;
        mainView.setLayoutParams(mainViewParams);
        open.setLayoutParams(openParams);
        // With one value the animator starts from the frame's current translation, so repeated
        // toggles slide on from wherever the last one ended.
        ObjectAnimator translationX = ObjectAnimator.ofFloat(frameLayout, "translationX", targetTraslate);
        translationX.setDuration(150); // Set the duration of the animation in milliseconds
        translationX.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                isAnimating = true;
            }


            @Override
            public void onAnimationEnd(Animator animator) {
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        translationX.start();
    }

    /**
     * Snaps the window to whichever half of the screen the release point is in; with screenWidth
     * 1080, a release at raw x 540 or more goes right. The x offset animates over 250 ms from
     * where the drag left it, and y stays where the drag left it. When the animation ends,
     * animateViewChanges re-applies gravity and mirroring for the new side.
     */
    public void updateFloaterPosition(int windowLastX, int lastXRaw){
        //if floater is nearer to right
        int windowArrivedX;
        if(lastXRaw >= screenWidth /2){
            isRight = true;
            windowArrivedX = rightXPosition;
        }else{
            isRight =  false;
            windowArrivedX = leftXPosition;
        }

        // ObjectAnimator reaches setDialogX through the dialogX property name, and the update
        // listener also calls it with each animated value.
        ObjectAnimator xAnimator = ObjectAnimator.ofInt(this, "dialogX", windowLastX, windowArrivedX);
        xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                setDialogX(animatedValue);
            }
        });
        xAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animateViewChanges();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        xAnimator.setDuration(250);
        xAnimator.start();
    }

    private int lastX, lastY;
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
        if (stepLayout.floaterSettings.isFixed) {
            return true;
        }
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view moves with the window, which
                // would shift view-relative coordinates during a drag.
                lastX = (int) motionEvent.getRawX();
                lastY = (int) motionEvent.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int currentX = (int) motionEvent.getRawX();
                int currentY = (int) motionEvent.getRawY();
                int deltaX = currentX - lastX;
                int deltaY = currentY - lastY;
                // The window moves by the finger's change since the last event, then the reference
                // point resets, so deltas are not counted twice.
                if (Math.abs(deltaX) > 0 || Math.abs(deltaY) > 0) {
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.x += deltaX;
                    params.y += deltaY;
                    getWindow().setAttributes(params);
                    lastX = (int) motionEvent.getRawX();
                    lastY = (int) motionEvent.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
                WindowManager.LayoutParams params = getWindow().getAttributes();
                int windowLastX = params.x;
                // The release x picks the side, and the current window offset is the snap
                // animation's start.
                updateFloaterPosition(windowLastX, Math.abs((int)motionEvent.getRawX()));
                break;
        }

        return true;
    }

    /**
     * Setter used by the dialogX animator; writing the attributes back is what makes the new x
     * take effect.
     */
    public void setDialogX(int x){
            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            params.x = x;
            this.getWindow().setAttributes(params);
    }
}
