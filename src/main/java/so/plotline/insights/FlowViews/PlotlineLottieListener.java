/*
 * Load callback for Lottie content; onLoaded defaults to doing nothing.
 */
package so.plotline.insights.FlowViews;

public interface PlotlineLottieListener {
    default void onLoaded() {}
}
