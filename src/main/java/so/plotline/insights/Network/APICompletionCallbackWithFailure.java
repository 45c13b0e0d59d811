package so.plotline.insights.Network;

import org.json.JSONObject;

/**
 * Variant of the completion callback that also signals failure, carrying no error details.
 */
public interface APICompletionCallbackWithFailure {
    /**
     * Callback on completing an API call successfully
     *
     * @param response The json response
     */
    void onCompletion(JSONObject response);

    /**
     * Callback when the API call fails
     */
    void onFailure();
}
