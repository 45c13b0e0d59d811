package so.plotline.insights.Network;

import org.json.JSONObject;

/**
 * Receives the parsed JSON body of a completed API call; no failure path is offered.
 */
public interface APICompletionCallback {
    /**
     * Callback on completing an API call
     *
     * @param response The json response
     */
    void onCompletion(JSONObject response);
}
