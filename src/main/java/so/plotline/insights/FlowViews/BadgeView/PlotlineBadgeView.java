/*
 * Builds a Material badge styled from a flow step's layout and pins it to the top-end corner of a
 * given view. show() creates and configures the drawable, may report the step as dismissed at
 * once, and then queues the attach on the view. dismiss() queues a detach of that same drawable.
 * The isShowing flag changes when a post is queued, not when it runs. Every action event is
 * forwarded to the optional action listener.
 */
package so.plotline.insights.FlowViews.BadgeView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;

import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Flows;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.R;

// Has all logic for showing a badge on a native UI element
public class PlotlineBadgeView implements Flows.PlotlineViewListener {
    Activity activity;
    FlowStep flowStep;
    Flows.ActionListener actionListener;
    View view;
    BadgeDrawable badgeDrawable;
    boolean isShowing = false;

    public PlotlineBadgeView(Activity activity,
                             View view,
                             FlowStep flowStep,
                             Flows.ActionListener actionListener) {
        this.activity = activity;
        this.flowStep = flowStep;
        this.actionListener = actionListener;
        this.view = view;
    }

    @SuppressLint("UnsafeExperimentalUsageError")
    @Override
    public void show() {
        if(view == null) return; // Create the badge drawable, set its properties, and post in the view

        badgeDrawable = BadgeDrawable.create(new ContextThemeWrapper(activity, R.style.plotline_modal));

        badgeDrawable.setBadgeGravity(BadgeDrawable.TOP_END);

        // Layout offsets are in dp and are converted to pixels, then truncated to int.
        badgeDrawable.setHorizontalOffset((int) PlotlineFlowUtils.pxFromDp(flowStep.layout.offsetX));
        badgeDrawable.setVerticalOffset((int) PlotlineFlowUtils.pxFromDp(flowStep.layout.offsetY));

        // The colour is applied only when the hex check passes, so an invalid value keeps the
        // colour from the plotline_modal theme wrapper.
        if(PlotlineColors.checkColorHexCode(flowStep.layout.styles.bgColor)) {
            badgeDrawable.setBackgroundColor(Color.parseColor(flowStep.layout.styles.bgColor));
        }

        // A non-empty value that is a decimal integer is shown as the badge number; any other
        // value leaves the badge without a number.
        if(!flowStep.layout.value.equals("")){
            try {
                // Integer.valueOf accepts only a plain signed integer. For example, "12" becomes
                // 12, while "3.5" or " 7" throw NumberFormatException and are logged below.
                Integer val = Integer.valueOf(flowStep.layout.value);
                if(null !=  val){
                    badgeDrawable.setNumber(val);
                }
            } catch (NumberFormatException e) {
                DebugHelper.printStackTrace(e);
            }
        }

        if(PlotlineColors.checkColorHexCode(flowStep.layout.styles.fontColor)) {
            badgeDrawable.setBadgeTextColor(Color.parseColor(flowStep.layout.styles.fontColor));
        }

        // Handle dismiss immediately when no autoDismiss present
        if(flowStep.dismissAfter == 0) {
            // Reports the step as dismissed before the badge is attached, with no action. The
            // badge is still attached below and stays until dismiss() is called.
            onAction(flowStep.stepId, null, null, null, null, false, true);
        }

        try {
            // Attach once the view has been laid out
            view.post(() -> BadgeUtils.attachBadgeDrawable(badgeDrawable, view));

            // Set as soon as the attach is queued, so it can read true before the badge is
            // actually on screen.
            isShowing = true;
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    @SuppressLint("UnsafeExperimentalUsageError")
    @Override
    public void dismiss() {
        if(view == null) return; // Remove badge from the view

        try {
            // Queued on the same view's message queue as the attach, so a detach requested right
            // after show() runs after the pending attach.
            view.post(() -> BadgeUtils.detachBadgeDrawable(badgeDrawable, view));

            isShowing = false;
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    @Override
    public boolean isShowing() {
        return isShowing;
    }

    @Override
    public void onAction(String stepId, String action, String effect, String target, String platform, Boolean requireDismiss, Boolean isDismissed) {
        // All arguments are passed through unchanged. Without a listener the event is silently
        // dropped.
        if(actionListener != null) actionListener.onAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
    }
}
