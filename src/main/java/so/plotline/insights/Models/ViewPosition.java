/*
 * Pairs a view's bounds in screen and window coordinates and hands out a padded copy of the window
 * bounds.
 */
package so.plotline.insights.Models;

import android.graphics.RectF;

import so.plotline.insights.FlowViews.PlotlineFlowUtils;

public class ViewPosition {
    private RectF viewPositionScreen;
    private RectF viewPositionWindow;


    public ViewPosition(RectF viewPositionScreen, RectF viewPositionWindow) {
        this.viewPositionScreen = viewPositionScreen;
        this.viewPositionWindow = viewPositionWindow;
    }

    public RectF getViewPositionScreen() {
        return this.viewPositionScreen;
    }

    public RectF getViewPositionWindow(Integer horizontalPadding, Integer verticalPadding) {

        // Copying first keeps the stored rectangle unchanged between calls.
        RectF vpos = new RectF(this.viewPositionWindow);

        // Opposite edges move by equal amounts, converted from dp by pxFromDp, so the rectangle
        // keeps its size. It is shifted left by the horizontal padding and down by the vertical
        // padding.
        return new RectF(
                vpos.left - PlotlineFlowUtils.pxFromDp(horizontalPadding),
                vpos.top + PlotlineFlowUtils.pxFromDp(verticalPadding),
                vpos.right - PlotlineFlowUtils.pxFromDp(horizontalPadding),
                vpos.bottom + PlotlineFlowUtils.pxFromDp(verticalPadding)
        );
    }

}
