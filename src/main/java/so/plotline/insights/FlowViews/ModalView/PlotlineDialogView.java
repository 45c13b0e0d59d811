/*
 * Shows a flow step's content in a transparent-themed dialog with a rounded background and passes
 * touches inside an embedded WebView straight to that WebView. newInstance stores the step and
 * listener, blocks cancelling for DISMISS_DISABLED steps and builds the content, returning null
 * when there is none. setupView then styles the container, adds the content and looks for the
 * first WebView. The WebView's screen bounds are stored after layout and read by
 * dispatchTouchEvent on each touch.
 */
package so.plotline.insights.FlowViews.ModalView;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import so.plotline.insights.FlowViews.PlotlineContentView;
import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Flows;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.R;

public class PlotlineDialogView extends Dialog {

    FlowStep flowStep;
    Flows.ActionListener actionListener;

    /**
     * First WebView under the content view, or null; set in setupView.
     */
    WebView webView;
    /**
     * WebView bounds in screen pixels, null until the task posted in setupView has run.
     */
    RectF webViewLocation;

    public PlotlineDialogView(@NonNull Context context){
        super(context, R.style.plotline_dialog_transparent);

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.plotline_dialog_layout, null);
        setContentView(v);
        setOnCancelListener(dialog -> {
            if (actionListener != null) {
                // Cancel reports the step id with the sixth argument false.
                actionListener.onAction(flowStep.stepId,
                        null,
                        null,
                        null,
                        null,
                        false,
                true);
            }
        });
    }

    public void setFlowStep(FlowStep flowStep) {
        this.flowStep = flowStep;
    }

    public void setActionListener(Flows.ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try{
            // Raw coordinates and getLocationOnScreen are both screen-based, so they compare
            // directly. Before the bounds are stored the rect is null, and the resulting exception
            // is caught so the touch goes through normal dispatch. The WebView's result is
            // returned as is, so the dialog's own handling never sees these touches.
            if (webView != null && webViewLocation.contains(ev.getRawX(), ev.getRawY())) {
                // Dispatch the event directly to the WebView to avoid conflict
                return webView.dispatchTouchEvent(ev);
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
        // Normal behavior for other touches
        return super.dispatchTouchEvent(ev);
    }

    public static PlotlineDialogView newInstance(final Activity activity,
                                                 FlowStep flowStep,
                                                 Flows.ActionListener actionListener) {
        PlotlineDialogView plotlineDialogView = new PlotlineDialogView(activity);
        plotlineDialogView.setFlowStep(flowStep);
        plotlineDialogView.setActionListener(actionListener);

        if(flowStep != null && flowStep.dismissAfter.equals(FlowStep.DISMISS_DISABLED)){
            plotlineDialogView.setCancelable(false);
        }
        // A missing content view ends construction here, before setupView runs.
        View contentView = PlotlineContentView.buildContentView(activity, flowStep, actionListener);
        if(contentView == null) {
            return null;
        }
        plotlineDialogView.setupView(contentView);
        return plotlineDialogView;
    }

    //* depth-first search for the first WebView in the view hierarchy
    public static WebView findWebView(View view) {
        // The search returns at the first WebView met, visiting children in index order at every
        // depth; a null view returns null.
        if (view instanceof WebView) {
            return (WebView) view;
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                WebView webView = findWebView(viewGroup.getChildAt(i));
                if (webView != null) {
                    return webView;
                }
            }
        }
        return null;
    }


    public void dismissDialog(){
        try {
            dismiss();
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    public void setupView(View contentView) {
        LinearLayout llDialogLayout = findViewById(R.id.ll_dialog_layout);
        if(flowStep != null) {
            if(PlotlineColors.checkColorHexCode(flowStep.layout.styles.bgColor)){
                llDialogLayout.setBackgroundColor(Color.parseColor(flowStep.layout.styles.bgColor));
            }

            if(flowStep.layout.styles.borderRadius.intValue() != 0 && PlotlineColors.checkColorHexCode(flowStep.layout.styles.bgColor)){
                float px = PlotlineFlowUtils.pxFromDp(flowStep.layout.styles.borderRadius.intValue());
                // All eight radius values are equal, so every corner is rounded, unlike the
                // full-page dialog, which rounds only the top.
                float[] radii = {px, px, px, px, px, px, px, px};
                ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(radii, null, null));
                shape.getPaint().setColor(Color.parseColor(flowStep.layout.styles.bgColor));
                llDialogLayout.setBackground(shape);
            }

            //* add content view
            llDialogLayout.addView(contentView);

            webView = findWebView(contentView); //* find any web view in chain
            if(webView != null) {
                // Record the web view's screen bounds once it has been laid out
                webView.post(() -> {
                    try{
                        int[] location = new int[2];
                        webView.getLocationOnScreen(location);
                        webViewLocation = new RectF(location[0], location[1],
                                location[0] + webView.getWidth(), location[1] + webView.getHeight());
                    } catch (Exception e) {
                        DebugHelper.printStackTrace(e);
                    }
                });
            }
        } else {
            // A null step dismisses the dialog without adding any content.
            dismissDialog();
        }
    }
}
