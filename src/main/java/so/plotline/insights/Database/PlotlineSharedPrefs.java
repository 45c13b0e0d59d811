/*
 * Static helpers over one private SharedPreferences file: string get and put by key, plus a
 * newest-first list of notification ids kept as a Gson-serialized JSON array under a single key.
 * Every method returns quietly on a null context and swallows exceptions, falling back to the
 * default value, an empty list, or no write.
 */
package so.plotline.insights.Database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PlotlineSharedPrefs {
    public static final String PLOTLINE_SHARED_PREFS = "PlotlineSharedPrefs";

    public static final String APP_VERSION_CODE = "appVersionCode";
    public static final String LOCALE = "locale";
    public static final String PUSH_PERMISSION_GRANTED = "isPushPermissionGranted";
    public static final String PUSH_PERMISSION_COUNT = "pushPermissionCount";
    public static final String NOTIFICATION_SMALL_ICON = "notificationSmallIcon";
    public static final String API_KEY = "apiKey";
    public static final String USER_ID = "userId";
    public static final String DEVICE_ID = "deviceId";
    public static final String LAST_KNOWN_USER_ID = "lastKnownUserId";
    public static final String ENDPOINT = "endpoint";
    public static final String APP_VERSION = "appVersion";
    public static final String NOTIFICATION_IDS = "notificationIds";
    /**
     * Cap on remembered notification ids; older ones fall off the end of the list.
     */
    public static final int NOTIFICATION_STORAGE_LIMIT = 15;
    public static final Gson GSON = new Gson();
    /**
     * The type token lets Gson rebuild a List<String> despite generic erasure.
     */
    public static final Type LIST_STRING_TYPE = new TypeToken<List<String>>(){}.getType();

    public static void storeNotificationId(Context context, String notificationId){

        if(context == null){
            return;
        }
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(PLOTLINE_SHARED_PREFS, Context.MODE_PRIVATE);

            // Retrieve stored notification IDs
            List<String> notificationIds = getStoredNotificationIds(context);

            // Add the new notification ID to the list
            notificationIds.add(0, notificationId);

            // Ensure the list only contains the latest 15 notification IDs
            while (notificationIds.size() > NOTIFICATION_STORAGE_LIMIT) {
                // The new id is inserted at index 0, so trimming from the end drops the oldest;
                // duplicates are not removed. Example: 15 stored plus 1 new gives 16, and one
                // removal leaves the newest 15.
                notificationIds.remove(notificationIds.size() - 1);
            }

            // Save the updated list back to SharedPreferences
            String updatedNotificationIds = GSON.toJson(notificationIds);
            // apply writes to disk asynchronously, but the in-memory value is updated at once, so
            // a following read sees it.
            sharedPref.edit().putString(NOTIFICATION_IDS, updatedNotificationIds).apply();

        } catch (Exception ignored) {
        }
    }

    public static List<String> getStoredNotificationIds(Context context){
        if(context == null){
            return new ArrayList<>();
        }

        try{
            SharedPreferences sharedPref = context.getSharedPreferences(PLOTLINE_SHARED_PREFS, Context.MODE_PRIVATE);

            // Retrieve the stored notification IDs
            String storedIdsJson = sharedPref.getString(NOTIFICATION_IDS, null);

            if (storedIdsJson != null) {
                // A malformed stored string throws and falls through to an empty list.
                return GSON.fromJson(storedIdsJson, LIST_STRING_TYPE);
            }
        }catch (Exception ignored){
        }

        // If no IDs are stored, return an empty list
        return new ArrayList<>();
    }
    /**
     * A null key or value is ignored rather than stored.
     */
    public static void storeValue(Context context, String key, String value) {
        if(context == null || key == null || value == null){
            return;
        }
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    PLOTLINE_SHARED_PREFS, Context.MODE_PRIVATE);
            sharedPref.edit().putString(key, value).apply();
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns defaultValue when the key is absent, context or key is null, or the read fails, such
     * as when the stored value is not a String.
     */
    public static String getValue(Context context, String key, String defaultValue) {
        if(context == null || key == null){
            return defaultValue;
        }
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(PLOTLINE_SHARED_PREFS, Context.MODE_PRIVATE);
            return sharedPref.getString(key, defaultValue);
        } catch (Exception ignored) {
            return defaultValue;
        }

    }
}
