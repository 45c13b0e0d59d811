package so.plotline.insights.FlowViews;

/**
 * Told the size in dp of what a PlotlineWidget renders; (0, 0) when it renders nothing.
 */
public interface PlotlineWidgetListener {
    void onWidgetReady(int widthDp, int heightDp);
}
