/*
 * Shows one flow step full screen as its own activity, built from a step and listener that callers
 * store statically with setFlowStepAndActionListener before the activity starts. onCreate makes
 * the window fullscreen, finishes any earlier instance, keeps a weak reference to itself and calls
 * setupView. setupView builds the content and optional sticky views, and setupBaseLayout wraps the
 * content in a ScrollView inside a FrameLayout. setupStickyLayout and setupActionButtons then add
 * their views to that same FrameLayout, so they must run after setupBaseLayout. The static
 * reference lets other code check isShowing or close the page with dismissActivity.
 */
package so.plotline.insights.FlowViews.FullPageDialog;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.util.Objects;

import so.plotline.insights.FlowViews.PlotlineContentView;
import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Flows;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.StepStyles;
import so.plotline.insights.Models.VideoSettings;
import so.plotline.insights.R;

public class FlowActivity extends Activity {

    /**
     * Static, so the listener set before launch reaches the new instance; the close button and the
     * built views report actions through it.
     */
    private static Flows.ActionListener actionListener;
    /**
     * A weak reference lets the static field point at the showing activity without keeping a
     * finished activity alive; onDestroy clears it.
     */
    private static WeakReference<FlowActivity> instance;
    /**
     * The step to render, set before launch; setupView returns without building anything while it
     * is null.
     */
    private static FlowStep flowStep;
    View contentView, stickyView;
    StepLayout baseLayout;
    FrameLayout frameLayout;
    StepLayout stickyLayout;


    /**
     * Finishes the activity held by the static reference, if any. Any exception is only printed,
     * so callers can use it whether or not a page is open.
     */
    public static void dismissActivity() {
        try {
            FlowActivity activity = null;
            if (instance != null) activity = instance.get();
            if (activity != null) {
                activity.finish();
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    public static void setFlowStepAndActionListener(FlowStep step, Flows.ActionListener listener) {
        flowStep = step;
        actionListener = listener;
    }

    /**
     * True from onCreate until that same instance's onDestroy clears the reference.
     */
    public static boolean isShowing() {
        return instance != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        // Dismiss the current instance and save this instance
        dismissActivity();
        // Set after the dismissActivity call, so that call finishes the earlier page and not this
        // one.
        instance = new WeakReference<>(this);
        setupView();
    }

    @Override
    protected void onDestroy() {
        // Clears the field only when it still points here, so an older page destroyed late does
        // not erase the reference to a newer one.
        if (instance != null && instance.get() == this) instance = null;
        super.onDestroy();
    }

    public void setupStickyLayout() {
        try {
            if (stickyView != null) {
                FrameLayout.LayoutParams stickyParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                // Get sticky layout gravity based on alignX and alignY
                int gravityX = PlotlineContentView.getLayoutGravity(stickyLayout.alignX);
                int gravityY = PlotlineContentView.getLayoutGravity(stickyLayout.alignY);
                // Combining the vertical and horizontal gravity bits places the view in one of the
                // frame's corners, edges or center.
                stickyParams.gravity = gravityY | gravityX;

                // Set sticky margins
                int stickyMarginTop = (int) PlotlineFlowUtils.pxFromDp(stickyLayout.margin[0]);
                // The margin array is read as top, right, bottom, left, while setMargins takes
                // left, top, right, bottom, hence the reordering.
                int stickyMarginRight = (int) PlotlineFlowUtils.pxFromDp(stickyLayout.margin[1]);
                int stickyMarginBottom = (int) PlotlineFlowUtils.pxFromDp(stickyLayout.margin[2]);
                int stickyMarginLeft = (int) PlotlineFlowUtils.pxFromDp(stickyLayout.margin[3]);
                stickyParams.setMargins(stickyMarginLeft, stickyMarginTop, stickyMarginRight, stickyMarginBottom);

                // Stick the sticky layout on the top
                frameLayout.addView(stickyView, stickyParams);
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    public void setupActionButtons() {
        try {
            // Any missing value here, such as a null videoSettings or position, is caught below,
            // and then no close button is added.
            VideoSettings videoSettings = flowStep.layout.videoSettings;

            // Minimized button size
            int minimizedButtonSize = (int) PlotlineFlowUtils.pxFromDp(videoSettings.minPipIconSize);
            // Any position other than "END", including lowercase "end", puts the button at the
            // start side.
            int minimizedGravity = videoSettings.position.equals("END") ? Gravity.END : Gravity.START;

            // Spawn Close Button
            int closeButtonMarginTop = (int) PlotlineFlowUtils.pxFromDp(videoSettings.margin[0]);
            int closeButtonMarginRight = (int) PlotlineFlowUtils.pxFromDp(videoSettings.margin[1]);
            int closeButtonMarginBottom = (int) PlotlineFlowUtils.pxFromDp(videoSettings.margin[2]);
            int closeButtonMarginLeft = (int) PlotlineFlowUtils.pxFromDp(videoSettings.margin[3]);
            // The close button uses the minimized icon size and sits at the top of the side chosen
            // above.
            ImageView closeButton = PlotlineFlowUtils.createImageButton(this, videoSettings.closeButtonUrl, minimizedButtonSize,
                    Gravity.TOP | minimizedGravity, closeButtonMarginTop, closeButtonMarginRight,
                    closeButtonMarginBottom, closeButtonMarginLeft);
            // When no button view comes back, nothing is added and there is no click handler.
            if (closeButton != null) {
                frameLayout.addView(closeButton);
                closeButton.setOnClickListener(v -> {
                    actionListener.onAction(flowStep.stepId, null, null, null, null, true, true);
                    // Every click reports the action, but only "ACTIVITY" steps also close the
                    // page here.
                    if (Objects.equals(flowStep.stepType, "ACTIVITY")) dismissActivity();
                });
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    public LinearLayout setupBaseLayout() {
        try {
            LinearLayout linearLayout = new LinearLayout(this);
            // Full page
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            linearLayout.setLayoutParams(linearLayoutParams);
            // With no step, the page is closed and null is returned; setupView then stops before
            // adding any view.
            if (flowStep != null) {

                // Set the background color first so that the bg image can be added on top, later on
                if (PlotlineColors.checkColorHexCode(flowStep.layout.styles.bgColor))
                    linearLayout.setBackgroundColor(Color.parseColor(flowStep.layout.styles.bgColor));

                // Set the border-radius
                if (flowStep.layout.styles.borderRadius.intValue() != 0 && PlotlineColors.checkColorHexCode(flowStep.layout.styles.bgColor)) {
                    float radius = PlotlineFlowUtils.pxFromDp(flowStep.layout.styles.borderRadius.intValue());
                    // RoundRectShape takes x/y radius pairs for top-left, top-right, bottom-right
                    // and bottom-left, so only the top two corners are rounded. For example,
                    // borderRadius 16 gives 16dp in pixels at the top and square bottom corners.
                    float[] radii = new float[]{radius, radius, radius, radius, 0, 0, 0, 0};
                    ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
                    // This background replaces the plain color set above.
                    shapeDrawable.getPaint().setColor(Color.parseColor(flowStep.layout.styles.bgColor));
                    linearLayout.setBackground(shapeDrawable);
                }

                ScrollView scrollView = new ScrollView(this);
                // Fill viewport stretches short content to the full height, while taller content
                // can still scroll.
                scrollView.setFillViewport(true);
                scrollView.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                scrollView.addView(contentView);

                // Created here and read later by setupStickyLayout, setupActionButtons and
                // setupView, which is why this method must run first.
                frameLayout = new FrameLayout(this);
                frameLayout.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                if (!flowStep.layout.styles.getBgImage().isEmpty()) {
                    StepStyles styles = flowStep.layout.styles;
                    ImageView.ScaleType scaleType = PlotlineFlowUtils.getScaleType(styles);

                    // The background image is added before the ScrollView, so the content is drawn
                    // above it.
                    PlotlineFlowUtils.setBackgroundImage(this, frameLayout, styles.bgImage, scaleType, styles.bgImageType,
                            flowStep.layout.width, flowStep.layout.height);
                }

                frameLayout.addView(scrollView);
                return linearLayout;
            }
            dismissActivity();
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
        return null;
    }

    public void setupView() {
        if (flowStep == null) return;
        // The first layout is the main content. An optional second one becomes the sticky view
        // placed over the scrolling content.
        baseLayout = flowStep.layout.layouts.get(0);
        if (flowStep.layout.layouts.size() > 1) {
            stickyLayout = flowStep.layout.layouts.get(1);
        }
        if (stickyLayout != null) {
            stickyView = PlotlineContentView.buildLayout(
                    new ContextThemeWrapper(this, R.style.plotline_modal), stickyLayout, flowStep, actionListener, false
            );
        }

        // Get the content view
        if (Objects.equals(flowStep.stepType, "FULLPAGEMODAL")) {
            // Full-page modal steps build their content from the whole step, while other step
            // types build only the first layout.
            contentView = PlotlineContentView.buildContentView(this, flowStep, actionListener);
        } else {
            contentView = PlotlineContentView.buildLayout(
                    new ContextThemeWrapper(this, R.style.plotline_modal), baseLayout, flowStep, actionListener, false
            );
        }
        // When no content could be built, the page closes at once instead of showing an empty
        // window.
        if (contentView == null) {
            dismissActivity();
            return;
        }
        // Setup base layout
        LinearLayout linearLayout = setupBaseLayout();
        if (linearLayout == null) return;

        // Setup sticky layout
        setupStickyLayout();
        // Setup action buttons
        setupActionButtons();

        // The frame gets its children first: background image, scroll content, sticky view, then
        // close button. Views added later draw on top.
        linearLayout.addView(frameLayout);
        addContentView(linearLayout, new LinearLayout.LayoutParams(
                MATCH_PARENT, MATCH_PARENT));
    }
}
