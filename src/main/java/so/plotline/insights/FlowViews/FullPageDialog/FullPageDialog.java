/*
 * Builds a full-screen dialog for one flow step and fills it from the step's layout data.
 * newInstance creates the dialog and stores the step and action listener. It blocks cancelling
 * when the step's dismiss setting equals DISMISS_DISABLED, then runs setupView. setupView builds
 * the content and an optional second, sticky layout, styles the dialog's LinearLayout and stacks
 * content, sticky view and close button in one FrameLayout before attaching it. That FrameLayout
 * field is created inside setupBaseLayout, so setupStickyLayout and setupActionButtons only work
 * when called after it.
 */
package so.plotline.insights.FlowViews.FullPageDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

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

public class FullPageDialog extends Dialog {

    /**
     * Step whose layouts, styles and id drive every setup method; it must be set before setupView
     * runs.
     */
    FlowStep flowStep;
    /**
     * Passed to the content builders and called on cancel and on close-button taps.
     */
    Flows.ActionListener actionListener;
    /**
     * Main view built in setupView; newInstance treats null here as failure and returns null.
     */
    public View contentView;
    /**
     * View built from the second layout entry; it stays null when the step has only one layout.
     */
    View stickyView;
    StepLayout baseLayout;
    StepLayout stickyLayout;
    /**
     * Container made in setupBaseLayout that receives the content, then the sticky view, then the
     * close button, so later children draw on top of earlier ones.
     */
    FrameLayout frameLayout;


    public FullPageDialog(@NonNull Context context) {
        super(context, R.style.plotline_dialog_fullpage);
        // Lay out the content behind the status and navigation bars
        try {
            if (getWindow() != null) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.plotline_full_page_dialog, null);
        setContentView(v);
        // Cancel, from back press or a touch outside while the dialog is cancelable, reports the
        // step id with the sixth argument false; the close button sends the same call with it
        // true.
        setOnCancelListener(dialog -> {
            if (actionListener != null) {
                actionListener.onAction(flowStep.stepId,
                        null,
                        null,
                        null,
                        null,
                        false,
                true);
            }
        });
        // Enter and exit animations come from a style resource set on the window attributes.
        getWindow().getAttributes().windowAnimations = R.style.plotline_dialog_animation;
    }

    public void setFlowStep(FlowStep flowStep) {
        this.flowStep = flowStep;
    }

    public void setActionListener(Flows.ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public static FullPageDialog newInstance(final Activity activity,
                                             FlowStep flowStep,
                                             Flows.ActionListener actionListener) {
        FullPageDialog fullPageDialog = new FullPageDialog(activity);
        fullPageDialog.setFlowStep(flowStep);
        fullPageDialog.setActionListener(actionListener);

        // Only a step explicitly set to DISMISS_DISABLED becomes non-cancelable, which also keeps
        // the cancel listener from firing; a null step keeps the default cancel behaviour.
        if(flowStep != null && flowStep.dismissAfter.equals(FlowStep.DISMISS_DISABLED)){
            fullPageDialog.setCancelable(false);
        }

        fullPageDialog.setupView(activity);
        // setupView leaves contentView null when the builder returns nothing, so callers get null
        // instead of an empty dialog.
        return fullPageDialog.contentView != null ? fullPageDialog : null;
    }

    public void dismissDialog(){
        try{
            // Exceptions from dismiss are logged and swallowed, so callers need no handling of
            // their own.
            dismiss();
        } catch (Exception e){
            DebugHelper.printStackTrace(e);
        }
    }

    //* width param for sticky dialog i.e. second layout
    public void setupStickyLayout(){
        try {
            if (stickyView != null && stickyLayout != null) {
                // A layout width of -1 means fill the parent and any other value wraps the
                // content; the height always wraps.
                int width = stickyLayout.width.floatValue() == -1.0F ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT;
                int height = FrameLayout.LayoutParams.WRAP_CONTENT;

                FrameLayout.LayoutParams stickyDialogParams = new FrameLayout.LayoutParams(width, height);

                //* alignX
                int gravityHorizontal = PlotlineContentView.getLayoutGravity(stickyLayout.alignX);

                //* alignY
                int gravityVertical = PlotlineContentView.getLayoutGravity(stickyLayout.alignY);

                //* gravity
                stickyDialogParams.gravity = gravityHorizontal | gravityVertical;

                //* margins
                int mTop = (int) PlotlineFlowUtils.pxFromDp(stickyLayout.margin[0]);
                // The margin array is ordered top, right, bottom, left, while setMargins takes
                // left, top, right, bottom; for example, margin {8, 4, 16, 2} dp becomes
                // setMargins(px(2), px(8), px(4), px(16)).
                int mRight = (int) PlotlineFlowUtils.pxFromDp(stickyLayout.margin[1]);
                int mBottom = (int) PlotlineFlowUtils.pxFromDp(stickyLayout.margin[2]);
                int mLeft = (int) PlotlineFlowUtils.pxFromDp(stickyLayout.margin[3]);
                stickyDialogParams.setMargins(mLeft, mTop, mRight, mBottom);
                // Added after the content, so the sticky view is drawn above it within the frame;
                // the two gravity results are OR-ed so one value holds both axes.
                frameLayout.addView(stickyView, stickyDialogParams);
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    public void setupActionButtons(Context c) {
        try{
            // Size, side and margins of the close button come from the layout's video settings; if
            // any of them throws, the error is logged and the dialog gets no button.
            VideoSettings videoSettings = flowStep.layout.videoSettings;
            // Convert dp to pixels for custom button sizes
            int iconSize = (int) PlotlineFlowUtils.pxFromDp(videoSettings.minPipIconSize);

            // Define base gravity for positioning (START/END are layout-aware)
            int gravity = videoSettings.position.equals("END") ? Gravity.END : Gravity.START;

            // Only the exact string "END" selects the end side, any other value falls back to
            // start, and the button is always pinned to the top; the margins use the same top,
            // right, bottom, left order as the sticky layout.
            int marginTop = (int) PlotlineFlowUtils.pxFromDp(videoSettings.margin[0]);
            int marginRight = (int) PlotlineFlowUtils.pxFromDp(videoSettings.margin[1]);
            int marginBottom = (int) PlotlineFlowUtils.pxFromDp(videoSettings.margin[2]);
            int marginLeft = (int) PlotlineFlowUtils.pxFromDp(videoSettings.margin[3]);

            //* close button
            ImageView closeButton = PlotlineFlowUtils.createImageButton(c, videoSettings.closeButtonUrl, iconSize,
                    gravity | Gravity.TOP, marginTop, marginRight, marginBottom, marginLeft);
            // The helper may return null, in which case no button is added.
            if(closeButton != null) {
                frameLayout.addView(closeButton);
                // Tapping close reports the step id with the sixth argument true, unlike the
                // cancel path.
                closeButton.setOnClickListener(v -> actionListener.onAction(
                        flowStep.stepId,
                        null,
                        null,
                        null,
                        null,
                        true,
                true));
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    public LinearLayout setupBaseLayout() {
        try{
            LinearLayout llDialogLayout = findViewById(R.id.ll_dialog_layout);
            if(flowStep != null) {
                // The color is applied only when it passes the hex check, so an invalid value
                // leaves the inflated layout's own background.
                if(PlotlineColors.checkColorHexCode(flowStep.layout.styles.bgColor)){
                    llDialogLayout.setBackgroundColor(Color.parseColor(flowStep.layout.styles.bgColor));
                }

                // The rounded shape replaces the plain color set above and also needs a valid
                // color, since its paint is filled with it.
                if(flowStep.layout.styles.borderRadius.intValue() != 0 && PlotlineColors.checkColorHexCode(flowStep.layout.styles.bgColor)){
                    float px = PlotlineFlowUtils.pxFromDp(flowStep.layout.styles.borderRadius.intValue());
                    // RoundRectShape takes x/y radius pairs for top-left, top-right, bottom-right
                    // and bottom-left, so only the two top corners are rounded; a 12 dp radius
                    // gives four px(12) values followed by four zeros.
                    float[] radii = {px, px, px, px, 0, 0, 0, 0};
                    ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(radii, null, null));
                    shape.getPaint().setColor(Color.parseColor(flowStep.layout.styles.bgColor));
                    llDialogLayout.setBackground(shape);
                }

                // The ScrollView is always created but only used when page scrolling is enabled;
                // fillViewport stretches shorter content to the full height.
                ScrollView scrollView = new ScrollView(getContext());

                if(flowStep.enablePagePopScroll) {
                    scrollView.setFillViewport(true);
                    scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    scrollView.addView(contentView);
                }

                frameLayout = new FrameLayout(getContext());
                frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                //* background image
                StepStyles styles = flowStep.layout.styles;
                // An IMAGE type goes to the window background and the layout turns transparent so
                // it shows through, which also drops any color or rounded shape set above; other
                // types are drawn inside the frame, scaled per the styles and sized from the step
                // layout.
                if (!styles.getBgImage().isEmpty()){
                    if(Objects.equals(styles.bgImageType, "IMAGE")){
                        // Directly set the background on the window
                        setWindowBackgroundImage(styles.bgImage, styles.bgImageType);
                        // Clear the dialog's own background
                        llDialogLayout.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        ImageView.ScaleType scaleType = PlotlineFlowUtils.getScaleType(styles);

                        PlotlineFlowUtils.setBackgroundImage(
                                getContext(),
                                frameLayout,
                                styles.bgImage,
                                scaleType,
                                styles.bgImageType,
                                flowStep.layout.width,
                                flowStep.layout.height
                        );
                    }
                }

                // Exactly one of the scroll wrapper or the bare content view joins the frame,
                // because the content view may already have the ScrollView as its parent.
                if(flowStep.enablePagePopScroll){
                    frameLayout.addView(scrollView);
                } else {
                    frameLayout.addView(contentView);
                }
                return llDialogLayout;
            } else {
                // A null step dismisses the dialog and falls through to return null, which makes
                // setupView stop.
                dismissDialog();
            }

        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
        // Reached for a null step or any exception, and setupView treats it as failure.
        return null;
    }

    private void setWindowBackgroundImage(String url, String type) {
        try{
            // Loads only when a window exists, the URL is non-empty and the type is IMAGE,
            // repeating the caller's check.
            if(getWindow() != null && url != null && !url.isEmpty() && "IMAGE".equals(type)) {
                // submit() starts a load with no view target and a 60000 ms timeout, so the image
                // reaches the window only through the listener; a failure just logs and leaves the
                // window background as it was.
                Glide.with(getContext())
                        .asDrawable()
                        .load(url)
                        .timeout(60000)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                                DebugHelper.printStackTrace(e);
                                // Returning false lets Glide go on with its normal handling.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                                // The image may arrive after the dialog is gone, so the window is
                                // checked again here. The listener runs on a loader thread, so the
                                // window is changed on the UI thread.
                                if (getWindow() != null) {
                                    getWindow().getDecorView().post(() -> getWindow().setBackgroundDrawable(resource));
                                }
                                return false;
                            }
                        })
                        .submit();
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    public void setupView(final Activity activity) {
        // The first layout entry is always the base and a second entry, if present, becomes the
        // sticky overlay; any further entries are ignored, and an empty list throws here.
        baseLayout = flowStep.layout.layouts.get(0);
        if(flowStep.layout.layouts.size() > 1){
            stickyLayout = flowStep.layout.layouts.get(1);
        }

        if(stickyLayout != null){
            stickyView = PlotlineContentView.buildLayout(new ContextThemeWrapper(activity, R.style.plotline_modal), stickyLayout, flowStep, actionListener, false);
        }

        // Steps of type FULLPAGEMODAL use the generic content builder; other types build from the
        // base layout with the modal theme.
        if(Objects.equals(flowStep.stepType, "FULLPAGEMODAL")){
            contentView = PlotlineContentView.buildContentView(activity, flowStep, actionListener);
        } else {
            contentView = PlotlineContentView.buildLayout(new ContextThemeWrapper(activity, R.style.plotline_modal), baseLayout, flowStep, actionListener, false);
        }

        if(contentView == null) {
            return;
        }

        //* setup base layout
        LinearLayout llDialogLayout = setupBaseLayout();
        // When base setup fails nothing is attached, so the dialog keeps only its inflated layout.
        if(llDialogLayout == null) {
            return;
        }

        //* setup sticky layout
        setupStickyLayout();

        //* setup action buttons
        setupActionButtons(activity);


        //* add layout
        llDialogLayout.addView(frameLayout);
    }
}
