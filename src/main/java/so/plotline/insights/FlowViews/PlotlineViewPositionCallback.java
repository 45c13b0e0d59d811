package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.view.View;

import java.util.List;

import so.plotline.insights.Models.ClientElementSelector;

/**
 * Finds the app's elements on screen. PlotlineInternal holds the default; an app may replace it
 * through PlotlineInternal.setPositionCallback.
 */
public interface PlotlineViewPositionCallback {
    void getAllElements(Activity activity, PlotlineScreenshotPositionsCompleteListener listener);

    void getViewPosition(Activity activity, String screen, String elementId, ClientElementSelector elementSelector, PlotlineViewPositionCompleteListener listener);

    View getView(Activity activity, String screen, String elementId, ClientElementSelector elementSelector);

    void areViewsPresent(Activity activity, List<ElementSearchObject> elementSearchObjects, PlotlineViewsPresenceListener listener);
}
