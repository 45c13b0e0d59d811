/*
 * Bottom sheet dialog that shows a flow step's content inside a container inflated from
 * plotline_dialog_layout. newInstance is the normal entry point. It stores the step and listener,
 * makes the sheet non-cancelable when dismissAfter equals DISMISS_DISABLED, and builds the
 * content. It returns null when no content is produced; otherwise setupView styles the container
 * and adds the content. setupView and the cancel listener both read the stored step, so
 * setFlowStep must run before them. Cancelling the sheet reports the step as dismissed through the
 * listener.
 */
package so.plotline.insights.FlowViews.BottomSheetViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import so.plotline.insights.FlowViews.PlotlineContentView;
import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Flows;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

/*
    Bottom sheet dialog hosting the content of a flow step
*/
public class PlotlineBottomSheetView extends BottomSheetDialog {

    FlowStep flowStep;
    Flows.ActionListener actionListener;

    public PlotlineBottomSheetView(@NonNull Context context) {
        // Uses the plotline_modal_transparent style, so the visible background comes from the
        // container styled in setupView.
        super(context, R.style.plotline_modal_transparent);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The inflated layout holds ll_dialog_layout, which setupView later looks up to add
        // content into.
        View view = layoutInflater.inflate(R.layout.plotline_dialog_layout, null);
        setContentView(view);

        // Fires on back press or an outside touch. It sends the stored step's id with isDismissed
        // true and no action.
        setOnCancelListener(dialog -> {
            if(actionListener != null) actionListener.onAction(flowStep.stepId, null, null, null, null, false, true);
        });
    }

    public void setFlowStep(FlowStep flowStep) {
        this.flowStep = flowStep;
    }

    public void setActionListener(Flows.ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public static PlotlineBottomSheetView newInstance(Activity activity,
                                                      FlowStep flowStep,
                                                      Flows.ActionListener actionListener) {
        // Creating the bottomSheet dialog
        PlotlineBottomSheetView plotlineBottomSheetView = new PlotlineBottomSheetView(activity);
        plotlineBottomSheetView.setFlowStep(flowStep);
        // Stored before setupView runs, because setupView and the cancel listener read these
        // fields.
        plotlineBottomSheetView.setActionListener(actionListener);

        // A dismissAfter of -1 makes the sheet non-cancelable
        if(flowStep != null && flowStep.dismissAfter.equals(FlowStep.DISMISS_DISABLED)) {
            // When not cancelable, back press and outside touches no longer close the sheet, so
            // the cancel listener does not fire from them.
            plotlineBottomSheetView.setCancelable(false);
        }

        // Constructing the content
        View contentView = PlotlineContentView.buildContentView(activity, flowStep, actionListener);
        if(contentView == null) {
            // Callers must handle null, which means there is nothing to show for this step.
            return null;
        }

        // Setting the layout onto the dialog
        plotlineBottomSheetView.setupView(contentView);
        return plotlineBottomSheetView;
    }

    public void dismissDialog() {
        try {
            // Any exception from dismissing is logged rather than propagated to the caller.
            dismiss();
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    public void setupView(View contentView) {
        LinearLayout plotlineDialogLayout =
                findViewById(R.id.ll_dialog_layout);

        if(flowStep != null){
            // Both the plain and the rounded background apply only when bgColor is valid.
            if(PlotlineColors.checkColorHexCode(flowStep.layout.styles.bgColor)) {
                // The plain fill is applied first. A non-zero radius below replaces it with a
                // rounded shape of the same colour.
                plotlineDialogLayout.setBackgroundColor(Color.parseColor(flowStep.layout.styles.bgColor));
            }
            if(flowStep.layout.styles.borderRadius != 0 && PlotlineColors.checkColorHexCode(flowStep.layout.styles.bgColor)) {
                // The radius is given in dp. For example, 16 dp becomes 16 times the display
                // density in pixels.
                float corner = PlotlineFlowUtils.pxFromDp(flowStep.layout.styles.borderRadius);

                // RoundRectShape takes eight values, an x/y radius pair per corner clockwise from
                // the top-left. Here only the top corners are rounded and the bottom corners stay
                // square.
                float[] corners = new float[]{
                        corner,corner, // topleft
                        corner,corner, // topright
                        0,0,          // botright
                        0,0           // botleft
                };

                ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(corners, null, null));
                shapeDrawable.getPaint().setColor(Color.parseColor(flowStep.layout.styles.bgColor));
                plotlineDialogLayout.setBackground(shapeDrawable);
            }
            // The content is added after the background is set, so it draws on top of it.
            plotlineDialogLayout.addView(contentView);

            try {
                // When the legacy Material flag is set, the bottom sheet behaviour is left at its
                // defaults.
                if(!Plotline.getInstance().getShouldUseLegacyMaterial()) {
                    // Opening fully expanded shows the whole content instead of a partly collapsed
                    // peek height.
                    getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                    if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // Setting an extra max width in LANDSCAPE mode
                        int width =
                                (int) PlotlineFlowUtils.pxFromDp(flowStep.layout.landscapeWidth);
                        // Caps the sheet width in landscape, using landscapeWidth converted from
                        // dp to pixels.
                        getBehavior().setMaxWidth(width);
                    }
                }
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }
        } else {
            // With no step there is nothing to style or show, so the dialog is closed.
            dismissDialog();
        }
    }
}
