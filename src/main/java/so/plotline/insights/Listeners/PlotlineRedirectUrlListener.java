package so.plotline.insights.Listeners;

/**
 * Receives the target of a REDIRECT action, so the app can open it itself.
 */
public interface PlotlineRedirectUrlListener {
    void onPlotlineRedirectUrl(String url);
}
