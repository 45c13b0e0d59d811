package so.plotline.insights.Listeners;

/**
 * Receives the push permission response; set through PlotlinePush.setPlotlinePushPermissionListener.
 */
public interface PlotlinePushPermissionListener {
    void onPushPermissionResponse(boolean isGranted);
}
