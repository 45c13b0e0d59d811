/*
 * Reads revealed, then userRewardId, keeping defaults silently on failure; a missing revealed key
 * skips the id, but a missing id keeps the parsed flag.
 */
package so.plotline.insights.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardSettings {
    public String userRewardId = "";
    public boolean revealed = false;

    public RewardSettings() { }

    public RewardSettings(JSONObject jsonObject) {
        try {
            this.revealed = jsonObject.getBoolean("revealed");
            this.userRewardId = jsonObject.getString("userRewardId");
        } catch (JSONException ignored) {

        }
    }
}
