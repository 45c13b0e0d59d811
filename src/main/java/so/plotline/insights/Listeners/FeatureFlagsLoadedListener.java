package so.plotline.insights.Listeners;

/**
 * Called once the feature flags from init are available.
 */
public interface FeatureFlagsLoadedListener {
    void onLoaded();
}
