package so.plotline.insights.Listeners;

/**
 * Tells whether the widget content to show differs from the one shown.
 */
public interface PlotlineWidgetChangeListener {
    void didWidgetChange(boolean didWidgetChange);
}
