package so.plotline.insights.Models;

import android.content.Context;

import so.plotline.insights.Database.PlotlineSharedPrefs;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlinePush;

/**
 * Manages the identities of the user
 */
public class IdentityManager {
    public String userId = "";
    public String deviceId = "";
    public String fcmToken = "";

    /**
     * Issues a new 12-character id and stores it so later initialize calls reuse it.
     */
    public void resetDeviceId(Context activity) {
        deviceId = Utils.generateRandomID(12);
        PlotlineSharedPrefs.storeValue(activity, "deviceId", deviceId);
    }

    /**
     * Not thread-safe
     */
    public void initialize(Context activity, String newUserId) {
        // An empty newUserId keeps the stored user; a non-empty one replaces and stores it.
        String currentUserId = PlotlineSharedPrefs.getValue(activity, "userId","");

        // Assuming newUserId won't ever be null
        if (newUserId.isEmpty()) {
            userId = currentUserId;
        } else {
            userId = newUserId;
            PlotlineSharedPrefs.storeValue(activity, "userId", newUserId);

            // We make the difference to make sure this mechanism does not impact first-time installs
            if (!currentUserId.isEmpty() && !currentUserId.equals(newUserId)) {
                resetDeviceId(activity);
            }
        }

        // If deviceId doesn't yet exist
        deviceId = PlotlineSharedPrefs.getValue(activity, "deviceId","");
        if (deviceId.isEmpty()) {
            deviceId = Utils.generateRandomID(12);
            PlotlineSharedPrefs.storeValue(activity, "deviceId", deviceId);
        }

        // Check if locale exists
        String locale = PlotlineSharedPrefs.getValue(activity, "locale", "");
        if (!locale.isEmpty()) Plotline.setLocale(activity, locale);
    }

    /**
     * Not thread-safe
     */
    public void initialize(Context activity) {
        initialize(activity,"");
    }

    public void validateAndPushToken(Context activity) {
        String tokenInStore = PlotlineSharedPrefs.getValue(activity, "fcmToken", "");
        // The token is pushed only when one was received and differs from the stored copy.
        if (!fcmToken.isEmpty() && (tokenInStore.isEmpty() || !tokenInStore.equals(fcmToken))) {
            // Received token is not same as the token in the preference cache.
            PlotlinePush.setFcmToken(activity, fcmToken);
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setFcmToken(String _fcmToken) {
        this.fcmToken = _fcmToken;
    }

    /**
     * Prefers the user id and falls back to the device id when none is set.
     */
    public String getIdentity() {
        if (!getUserId().isEmpty()) {
            return getUserId();
        } else {
            return getDeviceId();
        }
    }

    public boolean equals(String identity) {
        return identity != null && (identity.equals(userId) || identity.equals(deviceId));
    }

    /**
     * Clears both ids in memory and prefs; the next initialize generates a new device id.
     */
    public void logout(Context activity) {
        // Blank out userId
        userId = "";
        PlotlineSharedPrefs.storeValue(activity, "userId", "");

        // Clear deviceID
        deviceId = "";
        PlotlineSharedPrefs.storeValue(activity, "deviceId", "");
    }
}
