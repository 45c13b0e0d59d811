package so.plotline.insights.FlowViews;

import android.app.Activity;

/**
 * Captures the current screen. PlotlineInternal holds the default; an app may replace it through
 * PlotlineInternal.setScreenshotCallback.
 */
public interface PlotlineScreenshotCallback {
    /**
     * The result arrives through callback rather than a return value, so the capture can finish
     * later.
     */
    void onScreenshot(Activity activity, PlotlineScreenshotBitmapCallback callback);
}
