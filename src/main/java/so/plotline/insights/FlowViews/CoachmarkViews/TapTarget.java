package so.plotline.insights.FlowViews.CoachmarkViews;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;

import so.plotline.insights.Flows;
import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Models.FlowStep;

/**
 * The library's tap target, carrying the COACHMARK step whose content PlotlineCoachmarkView shows
 * beside the target.
 */
public class TapTarget extends com.getkeepsafe.taptargetview.TapTarget {
    FlowStep flowStep;
    Activity activity;
    Flows.ActionListener actionListener;
    // Kept here too, as the library's own field is not visible outside its package.
    int radius = 44;

    protected TapTarget(Rect bounds, CharSequence title, CharSequence description) {
        super(bounds, title, description);
    }

    public static TapTarget forBounds(Rect bounds, CharSequence title, CharSequence description) {
        return new TapTarget(bounds, title, description);
    }

    @Override
    public TapTarget targetRadius(int targetRadius) {
        // Both values are updated, so PlotlineCoachmarkView measures the same radius the library
        // draws.
        super.targetRadius(targetRadius);
        this.radius = targetRadius;
        return this;
    }

    /**
     * The outer circle takes the content's background colour, the dim the backdrop colour when the
     * step shows a backdrop; the target itself is cut clear so the element shows through.
     */
    public TapTarget flowStep(FlowStep flowStep, Activity activity) {
        // The activity, when set, is the context used to build the step content.
        this.flowStep = flowStep;
        this.activity = activity;
        transparentTarget(true);
        // A step with dismissal disabled cannot be cancelled by tapping outside the target.
        cancelable(flowStep.dismissAfter != FlowStep.DISMISS_DISABLED);
        // The hex check comes first because Color.parseColor throws on a malformed colour. Without
        // a valid colour, the library's defaults stay.
        if (PlotlineColors.checkColorHexCode(flowStep.layout.styles.bgColor)) {
            outerCircleColorInt(Color.parseColor(flowStep.layout.styles.bgColor));
        }
        if (flowStep.showBackdrop && PlotlineColors.checkColorHexCode(flowStep.backdropColor)) {
            dimColorInt(Color.parseColor(flowStep.backdropColor));
        }
        return this;
    }

    public TapTarget actionListener(Flows.ActionListener actionListener) {
        this.actionListener = actionListener;
        return this;
    }
}
