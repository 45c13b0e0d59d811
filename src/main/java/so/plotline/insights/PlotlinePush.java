package so.plotline.insights;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Activities.PlotlineNotificationListener;
import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Database.PlotlineSharedPrefs;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Listeners.PlotlinePushPermissionListener;
import so.plotline.insights.Models.PlotlineNotificationConfig;
import so.plotline.insights.Models.PushPayload;
import so.plotline.insights.Network.APIHelper;

/**
 * Lazily created singleton without synchronization; it holds the listeners and click payloads that
 * arrive before a listener is set.
 */
public class PlotlinePush {
    private static PlotlinePush plotlinePush;
    public static final String PLATFORM_FCM = "fcm";
    public static final String PLATFORM_HUAWEI = "huawei";
    public static final String FCM_TOKEN = "fcmToken";
    public static final String HUAWEI_TOKEN = "huaweiToken";
    public static final String PRIORITY_HIGH = "HIGH";
    public static final String PRIORITY_LOW = "LOW";
    public static final String PRIORITY_MAX = "MAX";
    public static final String PRIORITY_MIN = "MIN";

    private PlotlinePushPermissionListener plotlinePushPermissionListener = null;
    private PlotlineNotificationListener plotlineNotificationListener;
    private ArrayList<JSONObject> pendingNotificationClicks = new ArrayList<>();


    private PlotlinePush() {
    }

    public static PlotlinePush getInstance() {
        if (plotlinePush == null) plotlinePush = new PlotlinePush();
        return plotlinePush;
    }

    /**
     * Unlike setHuaweiToken, this also stores the token in the identity manager before registering
     * it.
     */
    public static void setFcmToken(Context context, String token) {
        // To be used by host apps to pass the FCM Token as String
        // Add FCM Token to Identity Database
        Plotline.getInstance().getIdentityManager().setFcmToken(token);
        // Set token
        getInstance().setPushToken(context, token, PLATFORM_FCM);
    }

    public static void setHuaweiToken(Context context, String token) {
        // To be used by host apps to pass the Huawei Token as String
        getInstance().setPushToken(context, token, PLATFORM_HUAWEI);
    }

    /**
     * <p>Registers the push token with the server and checks the push notification permission.</p>
     *
     * @param context  Context used for the request
     * @param token    String received from FCM or HMS Service
     * @param platform Platform PushPlatform FCM or Huawei
     */
    public void setPushToken(Context context, String token, String platform) {
        // Register Token with the Server
        APIHelper.registerToken(context, token, platform);
        // Check and record the current push permission status
        checkPushNotificationPermission(context);
    }

    /**
     * This function is used to launch the push permission request on-demand.
     * Basic Example
     * <pre>
     * PlotlinePush.requestPushPermission(Activity activity);
     * </pre>
     *
     * @param activity Activity used to launch the request
     */
    public static void requestPushPermission(Activity activity) {
        if (activity == null) return;
        // Permission requests go through PlotlinePushActivity, which ActivityCallback ignores, so
        // resume/pause handling is not triggered by it.
        Intent redirectIntent = new Intent(activity, PlotlinePushActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("requestPermission", true);
        redirectIntent.putExtra("bundle", bundle);
        activity.startActivity(redirectIntent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * <p>This function is used to set the plotline notification listener.</p>
     *
     * <p>Advanced
     * {@link PlotlineNotificationListener#onNotificationClickedPayloadReceived(JSONObject)}
     * method accepts the <code>JSONObject</code> as a parameter.</p>
     *
     * @param plotlineNotificationListener {@link PlotlineNotificationListener}
     */
    public static void setPlotlineNotificationClickListener(PlotlineNotificationListener plotlineNotificationListener) {
        // Queued clicks are replayed in arrival order and then dropped; a null listener clears the
        // listener and leaves them queued.
        getInstance().plotlineNotificationListener = plotlineNotificationListener;
        if (plotlineNotificationListener == null) return;
        // Deliver pending notification clicks to listener and remove those from Plotline
        for (JSONObject payload : getInstance().pendingNotificationClicks) {
            plotlineNotificationListener.onNotificationClickedPayloadReceived(payload);
        }
        getInstance().pendingNotificationClicks.clear();
    }

    /**
     * This function is used by Plotline to notify plotlineNotificationListener of a notification click
     *
     * @param bundle Bundle containing the notification's customData
     */
    public void notifyNotificationClicked(Bundle bundle) {
        try {
            // A missing or malformed "customData" string raises JSONException and the click is
            // only logged, not queued.
            JSONObject payload = new JSONObject(bundle.getString("customData"));
            if (plotlineNotificationListener != null) {
                // Deliver notification click to listener right away
                plotlineNotificationListener.onNotificationClickedPayloadReceived(payload);
            } else {
                // Accumulate in Array List to be delivered later
                // Later accumulated messages will be delivered when setPlotlineNotificationClickListener is called
                pendingNotificationClicks.add(payload);
            }
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * This function is used to increment and save the push permission count.
     * Basic Example
     * <pre>
     * PlotlinePush.incrementPushPermissionCount(Context mContext);
     * </pre>
     *
     * @param context Context used to access SharedPrefs
     */
    public static void incrementPushPermissionCount(Context context) {
        try {
            // Get current permission count and increment by 1
            String currentPermissionCountString = PlotlineSharedPrefs.getValue(context, "pushPermissionCount", "0");
            int currentPermissionCount = Integer.parseInt(currentPermissionCountString);
            int newPermissionCount = currentPermissionCount + 1;

            // Save permission count to sharedPrefs and server
            Plotline.identify(new JSONObject().put("pushPermissionCount", newPermissionCount));
            PlotlineSharedPrefs.storeValue(context, "pushPermissionCount", String.valueOf(newPermissionCount));
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * This function is used to set the push permission count.
     * Basic Example
     * <pre>
     * PlotlinePush.setPushPermissionCount(Context mContext, int pushPermissionCount);
     * </pre>
     *
     * @param context   Context used to access SharedPrefs
     * @param pushPermissionCount New push permission count
     */
    public static void setPushPermissionCount(Context context, int pushPermissionCount) {
        try {
            // Set permission count to sharedPrefs and server
            Plotline.identify(new JSONObject().put("pushPermissionCount", pushPermissionCount));
            PlotlineSharedPrefs.storeValue(context, "pushPermissionCount", String.valueOf(pushPermissionCount));
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * <p>This function is used to redirect the user to the app's notification settings.</p>
     *
     * @param activity Activity used to launch the settings screen
     */
    public static void redirectToSettings(Activity activity) {
        if (activity == null) return;
        // Add Redirect Intent
        Intent intent = new Intent();
        // API 26+ uses the documented package extra; 21–25 use the legacy "app_package"/"app_uid"
        // extras; older versions fall back to the app details screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        } else {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        }
        activity.startActivity(intent);
    }

    /**
     * <p>Basic</p>
     * <pre>
     * PlotlinePush.checkPushNotificationPermission(context);
     * </pre>
     *
     * @param context Context used to check the permission
     */
    public static void checkPushNotificationPermission(Context context) {
        // Check whether notifications are enabled for the app
        boolean isPushPermissionEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        setPushPermissionGranted(context, isPushPermissionEnabled);
    }

    /**
     * <p>Basic Example</p>
     * <pre>
     * PlotlinePush.setPushPermissionGranted(mContext, isPushPermissionEnabled);
     * </pre>
     *
     * @param context     Context used to access SharedPrefs
     * @param isPushPermissionEnabled Push permission status
     */
    public static void setPushPermissionGranted(Context context, boolean isPushPermissionEnabled) {
        // Save setting in SharedPrefs to check later
        try {
            String oldPushPermission = PlotlineSharedPrefs.getValue(context, "isPushPermissionGranted", "");
            // Store, identify and the server call happen only on a change, so repeated checks with
            // the same status send nothing.
            if (!String.valueOf(isPushPermissionEnabled).equals(oldPushPermission)) {
                // Save push permission setting to SharedPrefs and server
                PlotlineSharedPrefs.storeValue(context, "isPushPermissionGranted", String.valueOf(isPushPermissionEnabled));
                // Save user attribute and send to server
                Plotline.identify(new JSONObject().put("isPushPermissionGranted", isPushPermissionEnabled));
                // Notify the server of the permission change
                APIHelper.setPushPermissionGranted(isPushPermissionEnabled);
            }
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * <p>Basic Example</p>
     * <pre>
     * boolean isPlotlinePush = PlotlinePush.isPushPlotline(message.data);
     * </pre>
     *
     * @param remoteMessage Available to Plotline for checking whether the message belongs to Plotline or not
     * @return a boolean representing whether the push is from plotline or not
     */
    public static boolean isPushPlotline(Map<String, String> remoteMessage) {
        JSONObject data = Utils.convertMapToJSON(remoteMessage);
        PushPayload pushPayload = new PushPayload(data);
        return pushPayload.isPlotline;
    }

    /**
     * <p>Basic Example</p>
     * <pre>
     * PlotlinePush.showNotification(context, message.data);
     * </pre>
     * Advanced
     * Launches the notification with the data received from the map.
     *
     * @param context       Context to be used to launch the notification
     * @param remoteMessage data received remoteMessage
     */
    public static void showNotification(Context context, Map<String, String> remoteMessage) {
        JSONObject data = Utils.convertMapToJSON(remoteMessage);
        PushPayload pushPayload = new PushPayload(data);
        // Only "notification" and "campaign" types are handled; any other type is ignored.
        if (pushPayload.plotlineNotificationType.equals("notification")) {
            List<String> lastSeenNotificationIds = PlotlineSharedPrefs.getStoredNotificationIds(context);
            // Check the current notification id against the stored ones
            if (!lastSeenNotificationIds.isEmpty() && lastSeenNotificationIds.contains(pushPayload.notificationId)) {
                // Return and don't schedule this notification if we've already seen it
                return;
            }

            // Save this notification's id
            PlotlineSharedPrefs.storeNotificationId(context, pushPayload.notificationId);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            try {

                PlotlineNotificationConfig notificationConfig = PlotlinePush.getInstance().getPlotlineNotificationMetaData(context);
                int smallIconId;
                // If Meta Data was set successfully then use that smallIcon
                // Else use fallback icon
                if (notificationConfig == null || notificationConfig.smallIcon == 0) {
                    smallIconId = R.drawable.ic_plotline_logo;
                } else {
                    smallIconId = notificationConfig.smallIcon;
                }
                // Log error if meta data wasn't set appropriately
                if (notificationConfig == null) {
                    Log.e("Plotline", "Push Notification Meta Data not set.");
                }
                // Build the notification
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, pushPayload.channelId)
                        .setContentTitle(pushPayload.title)
                        .setContentText(pushPayload.message)
                        .setSubText(pushPayload.subtitle)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(pushPayload.summary))
                        .setSmallIcon(smallIconId)
                        .setColor(Color.parseColor(pushPayload.smallIconBackgroundColour))
                        .setPriority(getNotificationPriority(pushPayload.androidNotificationPriority))
                        // Removes notification once pressed
                        .setAutoCancel(true);

                // Set content intent, channel, and load icon + image. Also schedule the notification
                setContentIntent(context, builder, pushPayload);
                // The channel is created before the images finish loading, so it exists by the
                // time notify is called.
                createNotificationChannel(context, pushPayload);
                // Posting the notification happens at the end of the icon-then-image load chain,
                // not in this method.
                loadLargeIcon(context, builder, pushPayload, notificationManager);
            } catch (Exception exception) {
                DebugHelper.log("Error scheduling notification: " + exception.toString());
            }
        } else if (pushPayload.plotlineNotificationType.equals("campaign")) {
            // If the pushed data has the type == "campaign" then add its flow data to the flow store
            try {
                // A missing "flowData" gives an empty string, which fails JSON parsing and is only
                // logged.
                String nextStepFlowDataString = data.optString("flowData");
                JSONObject nextStepFlowData = new JSONObject(nextStepFlowDataString);
                JSONArray nextStepFlowDataArray = new JSONArray();
                nextStepFlowDataArray.put(nextStepFlowData);
                Plotline.getInstance().getFlowStore().addData(nextStepFlowDataArray);
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }
        }
    }

    /**
     * @param context Context which will be used to call the notification
     * @param message Huawei push payload as JSON string
     */
    public static void showHuaweiNotification(Context context, String message) {
        Map<String, String> remoteMessage = Utils.convertHuaweiPushPayloadToMap(message);
        PlotlinePush.showNotification(context, remoteMessage);
    }

    private static void setContentIntent(Context context, NotificationCompat.Builder builder, PushPayload pushPayload) {
        Intent notificationIntent = new Intent(context, PlotlinePushActivity.class);
        // The flags are distinct bits, so adding them equals OR-ing them.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = pushPayloadToBundle(pushPayload);
        notificationIntent.putExtra("bundle", bundle);
        // A random request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not
        // overwrite another notification's extras.
        int requestId = generateUniqueRequestId();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        // If Build version is 31 or greater
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent launchIntent = PendingIntent.getActivity(context, requestId, notificationIntent, flags);

        builder.setContentIntent(launchIntent);
    }

    private static Bundle pushPayloadToBundle(PushPayload pushPayload) {
        Bundle bundle = new Bundle();

        // Set bundle values based on pushPayload
        bundle.putBoolean("isPlotline", pushPayload.isPlotline);
        bundle.putString("notificationId", pushPayload.notificationId);
        bundle.putString("campaignId", pushPayload.campaignId);
        bundle.putString("title", pushPayload.title);
        bundle.putString("message", pushPayload.message);
        bundle.putString("subtitle", pushPayload.subtitle);
        bundle.putString("summary", pushPayload.summary);
        bundle.putString("channelId", pushPayload.channelId);
        bundle.putString("channelName", pushPayload.channelName);
        bundle.putString("channelDescription", pushPayload.channelDescription);
        bundle.putString("image", pushPayload.image);
        bundle.putString("iconImage", pushPayload.iconImage);
        bundle.putString("smallIconBackgroundColour", pushPayload.smallIconBackgroundColour);
        bundle.putString("deepLink", pushPayload.deepLink);
        bundle.putString("androidNotificationPriority", pushPayload.androidNotificationPriority);
        // customData is carried as a JSON string and parsed back in notifyNotificationClicked.
        bundle.putString("customData", pushPayload.customData.toString());

        return bundle;
    }

    private static void createNotificationChannel(Context context, PushPayload pushPayload) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Recreating an existing channel does not change its importance; only name and
            // description updates apply.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(pushPayload.channelId, pushPayload.channelName, importance);
            notificationChannel.setDescription(pushPayload.channelDescription);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private static void loadLargeIcon(final Context context, final NotificationCompat.Builder builder, final PushPayload pushPayload, final NotificationManager notificationManager) {
        // Icon and image load one after the other so the notification is built and posted exactly
        // once, with whatever images succeeded.
        if (!pushPayload.iconImage.isEmpty()) {
            Glide.with(context).asBitmap().load(pushPayload.iconImage).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    builder.setLargeIcon(resource);
                    // Attempt to load main image only after icon
                    loadMainImage(context, builder, pushPayload, notificationManager);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    // Continue without the icon
                    loadMainImage(context, builder, pushPayload, notificationManager);
                }
            });
        } else {
            // Continue with the main image if there is no icon image
            loadMainImage(context, builder, pushPayload, notificationManager);
        }
    }

    private static void loadMainImage(final Context context, final NotificationCompat.Builder builder, final PushPayload pushPayload, final NotificationManager notificationManager) {
        // A loaded image replaces the BigTextStyle with BigPictureStyle, keeping the summary as
        // its caption.
        if (!pushPayload.image.isEmpty()) {
            Glide.with(context).asBitmap().load(pushPayload.image).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    // Set style to BigPictureStyle and schedule notification
                    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(resource)
                            .setSummaryText(pushPayload.summary));
                    getInstance().scheduleNotification(context, builder, pushPayload, notificationManager);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    // Schedule notification without the image
                    getInstance().scheduleNotification(context, builder, pushPayload, notificationManager);
                }
            });
        } else {
            // Schedule notification if there is no main image
            getInstance().scheduleNotification(context, builder, pushPayload, notificationManager);
        }
    }

    private static int getNotificationPriority(String notificationPriority) {
        if (notificationPriority == null) {
            return Notification.PRIORITY_DEFAULT;  // Default priority if input is null
        }

        // Matching ignores case, so "high" and "HIGH" both map to PRIORITY_HIGH; anything else
        // gets the default.
        switch (notificationPriority.toUpperCase()) {
            case PRIORITY_HIGH:
                return Notification.PRIORITY_HIGH;
            case PRIORITY_LOW:
                return Notification.PRIORITY_LOW;
            case PRIORITY_MAX:
                return Notification.PRIORITY_MAX;
            case PRIORITY_MIN:
                return Notification.PRIORITY_MIN;
            default:
                return Notification.PRIORITY_DEFAULT;  // Default priority for unrecognized values
        }
    }

    /**
     * Hash codes can collide, so two ids may rarely be equal; this is only used for notification
     * and PendingIntent codes.
     */
    private static int generateUniqueRequestId() {
        // Generate a UUID and use its hash code as the unique request code
        return UUID.randomUUID().toString().hashCode();
    }

    /**
     * Each notification gets a new random id, so notifications never replace one another; the
     * "show" impression is logged right after posting.
     */
    private void scheduleNotification(final Context context, final NotificationCompat.Builder builder, final PushPayload pushPayload, final NotificationManager notificationManager) {
        // Schedule Notification
        int requestId = generateUniqueRequestId();

        // Trigger the notification
        notificationManager.notify(requestId, builder.build());

        // Save Impression
        getInstance().logPushNotificationImpression(pushPayload.notificationId, pushPayload.campaignId, context);
    }

    // Store the small icon from the given notification config
    public static void setPlotlineNotificationMetaData(Context context, PlotlineNotificationConfig notificationConfig) {
        // Save smallIcon into sharedPrefs for later use
        PlotlineSharedPrefs.storeValue(context, "notificationSmallIcon", String.valueOf(notificationConfig.smallIcon));
        // Initialize the permission memory
        checkPushNotificationPermission(context);
    }

    //get the notification meta data from SharedPrefs and if nothing is defined, return null
    private PlotlineNotificationConfig getPlotlineNotificationMetaData(Context context) {
        // Return our notificationSmallIcon from sharedPrefs
        int smallIcon = Integer.parseInt(PlotlineSharedPrefs.getValue(context, "notificationSmallIcon", "0"));
        if (smallIcon != 0) {
            return new PlotlineNotificationConfig(smallIcon);
        } else {
            return null;
        }
    }

    private void logPushNotificationImpression(String notificationId, String campaignId, Context context) {
        // Make api call to save the notification's impression
        APIHelper.savePushNotificationAction(context, notificationId, campaignId, "show");
    }

    /**
     * Sets the listener that receives the push permission response.
     *
     * @param plotlinePushPermissionListener plotline Push Permission Listener
     */
    public static void setPlotlinePushPermissionListener(PlotlinePushPermissionListener plotlinePushPermissionListener) {
        // Update our plotlinePushPermissionListener to what was passed in parameter
        getInstance().plotlinePushPermissionListener = plotlinePushPermissionListener;
    }

    public PlotlinePushPermissionListener getPlotlinePushPermissionListener() {
        return getInstance().plotlinePushPermissionListener;
    }

    /**
     * @param context Context used to access SharedPrefs
     */
    public static int getPlotlinePushPermissionCount(Context context) {
        // Get permission count from sharedPrefs
        String permissionCountString = PlotlineSharedPrefs.getValue(context,"pushPermissionCount", "0");
        // Throws NumberFormatException if the stored count is not numeric; nothing here catches
        // it.
        return Integer.parseInt(permissionCountString);
    }
}
