package so.plotline.insights.Database;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Stores string values in their own preferences file, separate from PlotlineSharedPrefs.
 */
public class PlotlineFFSharedPrefs {

    public static final String PLOTLINE_FF_SHARED_PREFS = "PlotlineFFSharedPrefs";

    /**
         * Updates all key-value pairs in the shared preferences.
         *
         * @param newValues Map containing the new key-value pairs.
         */
    public static void updateAllValues(Context context, Map<String, String> newValues) {
        // Null inputs are ignored without any change to the stored values.
        if(context == null || newValues == null){
            return;
        }
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(PLOTLINE_FF_SHARED_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Clear the existing data
            editor.clear();

            // Put all new key-value pairs
            for (Map.Entry<String, String> entry : newValues.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                // A null value in the map removes that key, following the SharedPreferences
                // contract.
                editor.putString(key, value);
            }

            // apply writes to disk asynchronously; readers in the same process see the new values
            // at once.
            editor.apply();
        } catch (Exception ignored) {

        }
    }

    /**
     * Sets a value.
     *
     * @param key   The key to set.
     * @param value The value to be associated with the key.
     */
    public static void storeValue(Context context, String key, String value) {
        // A null value is rejected here rather than removing the key.
        if(context == null || key == null || value == null){
            return;
        }
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(
                    PLOTLINE_FF_SHARED_PREFS, Context.MODE_PRIVATE);
            sharedPref.edit().putString(key, value).apply();
        } catch (Exception ignored) {

        }
    }

    /**
     * Retrieves the value for the given key.
     *
     * @param key          The key to retrieve the value for.
     * @param defaultValue The default value to return if the key is not found.
     * @return The retrieved value, or defaultValue if the key is not found.
     */
    public static String getValue(Context context, String key, String defaultValue) {
        if(context == null || key == null){
            return defaultValue;
        }
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(PLOTLINE_FF_SHARED_PREFS, Context.MODE_PRIVATE);
            return sharedPref.getString(key, defaultValue);
        } catch (Exception ignored) {
            return defaultValue;
        }

    }

    /**
     * Clears all values from the shared preferences.
     */
    public static void clearAllValues(Context context) {
        if(context == null){
            return;
        }
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(PLOTLINE_FF_SHARED_PREFS, Context.MODE_PRIVATE);
            sharedPref.edit().clear().apply();
        } catch (Exception ignored) {

        }

    }
}
