package so.plotline.insights.Listeners;

/**
 * Registered by the app through Plotline.registerInitCallback to learn how init ended.
 */
public interface InitCallback {
    void onInitialized();

    void onFailure(String errorReason);
}
