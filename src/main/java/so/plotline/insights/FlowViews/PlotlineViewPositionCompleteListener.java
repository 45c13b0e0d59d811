package so.plotline.insights.FlowViews;

import so.plotline.insights.Models.ViewPosition;

/**
 * Receives an element's position, or null when the element is absent or hidden.
 */
public interface PlotlineViewPositionCompleteListener {
    void onViewReady(ViewPosition viewPosition);
}
