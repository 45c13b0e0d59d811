/*
 * Robolectric tests that drive the push API end to end. Each test initialises the SDK for a user
 * and calls a PlotlinePush entry point. It then checks what the shadowed Android services saw
 * (posted notifications, started intents, permission requests) and which JSON bodies reached the
 * push endpoints. A tap is replayed by taking the intent saved in the notification's content
 * PendingIntent and building PlotlinePushActivity from it. Request bodies are sent asynchronously,
 * so assertions on them go through waitFor polling instead of being read at once.
 */
package so.plotline.insights;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Database.PlotlineSharedPrefs;
import so.plotline.insights.Helpers.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends SdkTestCase {
    /**
     * Collects each custom data object handed to the click listener; JUnit makes a new test
     * instance per test method, so this list starts empty in every test.
     */
    private final List<JSONObject> clicks = new ArrayList<>();

    /**
     * Builds a Plotline push payload where only notificationId and deepLink vary, so tests can
     * check de-duplication by id and deep-link versus launcher handling; customData is a JSON
     * string whose screen key the click tests read back.
     */
    private static Map<String, String> payload(String notificationId, String deepLink) {
        Map<String, String> data = new HashMap<>();
        data.put("isPlotline", "true");
        data.put("notificationId", notificationId);
        data.put("campaignId", "c1");
        data.put("title", "Sale");
        data.put("message", "Half price");
        data.put("channelId", "offers");
        data.put("channelName", "Offers");
        data.put("smallIconBackgroundColour", "#112233");
        data.put("deepLink", deepLink);
        data.put("customData", "{\"screen\":\"cart\"}");
        return data;
    }

    /**
     * Shadow of the activity's NotificationManager; size() and getAllNotifications() expose what
     * the SDK posted.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Taps the notification: starts PlotlinePushActivity with its content intent. */
    private PlotlinePushActivity tap(Notification notification) {
        // getSavedIntent returns the Intent wrapped by the PendingIntent, so the tap is simulated
        // without the system delivering it.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PlotlinePushActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the activity has already handled the intent
        // when this returns.
        return Robolectric.buildActivity(PlotlinePushActivity.class, intent).setup().get();
    }

    /**
     * Polls until some save-action body has the given actionType; a body that fails to parse or
     * lacks the key ends that poll as not found, and polling continues.
     */
    private void awaitAction(String actionType) {
        waitFor(() -> {
            try {
                for (JSONObject body : bodies("/sdk/push/save-action")) {
                    if (body.getString("actionType").equals(actionType)) return true;
                }
            } catch (Exception ignored) {
            }
            return false;
        });
    }

    @Test
    public void tokenRegisteredAndPermissionRecorded() throws Exception {
        init(initData(), "user-1");
        PlotlinePush.setFcmToken(activity, "tok-1");
        JSONObject token = awaitBody("/sdk/push/token/register");
        assertEquals("tok-1", token.getString("token"));
        assertEquals("fcm", token.getString("platform"));
        assertTrue(awaitBody("/sdk/push/save-permission").getBoolean("granted"));

        // The same token for the same user is not registered again; a new one is
        waitFor(() -> !PlotlineSharedPrefs.getValue(activity, "lastKnownUserIdfcm", "").isEmpty());
        PlotlinePush.setFcmToken(activity, "tok-1");
        PlotlinePush.setFcmToken(activity, "tok-2");
        // Sending tok-1 twice and then tok-2 should produce exactly two register bodies: the first
        // tok-1 and tok-2.
        waitFor(() -> {
            try {
                return bodies("/sdk/push/token/register").size() >= 2;
            } catch (Exception e) {
                return false;
            }
        });
        List<JSONObject> all = bodies("/sdk/push/token/register");
        assertEquals(2, all.size());
        assertEquals("tok-2", all.get(1).getString("token"));
    }

    @Test
    public void notificationShownAndTapped() throws Exception {
        init(initData(), "user-1");
        PlotlinePush.setPlotlineNotificationClickListener(clicks::add);
        Map<String, String> data = payload("n1", "app://offers/1");
        assertTrue(PlotlinePush.isPushPlotline(data));
        PlotlinePush.showNotification(activity, data);

        // The notification is posted during the showNotification call and can be checked at once;
        // only the show action needs waiting for.
        assertEquals(1, notifications().size());
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT));
        awaitAction("show");

        PlotlinePushActivity push = tap(notification);
        awaitAction("click");
        // Index 1, because the show action was saved before the click.
        JSONObject click = bodies("/sdk/push/save-action").get(1);
        assertEquals("n1", click.getString("notificationId"));
        assertEquals("c1", click.getString("campaignId"));
        assertEquals(1, clicks.size());
        assertEquals("cart", clicks.get(0).getString("screen"));
        // With a deep link set, tapping opens it as an ACTION_VIEW intent and the push activity
        // finishes itself.
        Intent opened = shadowOf(push).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("app://offers/1"), opened.getData());
        assertTrue(push.isFinishing());
    }

    @Test
    public void tapWithoutListenerOrDeepLinkQueuesClickAndOpensApp() throws Exception {
        init(initData(), "user-1");
        // Registers a launcher activity so the app's launch intent resolves; with an empty deep
        // link the tap falls back to opening it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.getPackageName());
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = activity.getPackageName();
        info.activityInfo.name = "app.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, info);
        PlotlinePush.showNotification(activity, payload("n2", ""));

        PlotlinePushActivity push = tap(notifications().getAllNotifications().get(0));
        assertEquals("app.Main", shadowOf(push).getNextStartedActivity().getComponent().getClassName());
        // The listener is set only after the tap, yet clicks gets exactly one item: the queued
        // click is delivered when the listener registers.
        PlotlinePush.setPlotlineNotificationClickListener(clicks::add);
        assertEquals(1, clicks.size());
        assertEquals("cart", clicks.get(0).getString("screen"));
    }

    @Test
    public void huaweiPayloadWithApostropheIsShown() throws Exception {
        init(initData(), "user-1");
        Map<String, String> data = payload("n5", "");
        data.put("message", "It's half price");
        // Huawei payloads arrive as one JSON string, not a map, so the map is serialised first;
        // the apostrophe checks that quote handling keeps the message intact.
        PlotlinePush.showHuaweiNotification(activity, new JSONObject(data).toString());
        assertEquals("It's half price", notifications().getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // A payload quoted with ' still reads
        assertEquals("Sale", Utils.convertHuaweiPushPayloadToMap("{'title':'Sale'}").get("title"));
    }

    @Test
    public void duplicateNotificationIdIsPostedOnce() throws Exception {
        init(initData(), "user-1");
        PlotlinePush.showNotification(activity, payload("n3", ""));
        // The second n3 is dropped because that notificationId was already shown, and n4 is new,
        // so 2 notifications are posted.
        PlotlinePush.showNotification(activity, payload("n3", ""));
        PlotlinePush.showNotification(activity, payload("n4", ""));
        assertEquals(2, notifications().size());
    }

    @Test
    public void campaignPushWithoutCustomDataAddsItsFlow() throws Exception {
        init(initData(), "user-1");
        Map<String, String> data = new HashMap<>();
        data.put("isPlotline", "true");
        // A campaign-type push carries a flow definition instead of display fields.
        data.put("plotlineNotificationType", "campaign");
        data.put("flowData", "{\"flowId\":\"f1\",\"flowType\":\"PAGE\",\"clientElementId\":\"\","
                + "\"triggerEvents\":[\"Cart Opened\"],\"userFilters\":[],\"dismissEvents\":[]}");
        assertTrue(PlotlinePush.isPushPlotline(data));
        // An empty map has no isPlotline key, so it is not treated as a Plotline push.
        assertFalse(PlotlinePush.isPushPlotline(new HashMap<>()));
        PlotlinePush.showNotification(activity, data);
        assertTrue(Plotline.getInstance().getFlowStore().flows.containsKey("f1"));
        // The flow lands in the flow store and nothing is posted to the notification tray.
        assertEquals(0, notifications().size());
    }

    @Test
    public void permissionRequestCountedRecordedAndToldToListener() throws Exception {
        init(initData(), "user-1");
        // A one-element array lets the lambda store the result; null means the listener has not
        // been called yet.
        final Boolean[] answer = {null};
        PlotlinePush.setPlotlinePushPermissionListener(granted -> answer[0] = granted);
        PlotlinePush.requestPushPermission(activity);
        // requestPushPermission starts PlotlinePushActivity instead of asking directly; the
        // started intent is captured and used to build that activity.
        Intent ask = shadowOf(activity).getNextStartedActivity();
        PlotlinePushActivity push = Robolectric.buildActivity(PlotlinePushActivity.class, ask).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(push).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        assertNull(answer[0]);

        // Simulates the user denying: the activity reports false to the listener, finishes, and
        // the stored request count becomes 1.
        push.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Boolean.FALSE, answer[0]);
        assertTrue(push.isFinishing());
        assertEquals(1, PlotlinePush.getPlotlinePushPermissionCount(activity));
        // A first "not granted" is recorded and sent
        assertFalse(awaitBody("/sdk/push/save-permission").getBoolean("granted"));
    }

    @Test
    public void redirectToSettingsOpensAppNotificationSettings() {
        // No init call here, so this redirect is exercised without an initialised SDK.
        PlotlinePush.redirectToSettings(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // These literals are the values of Settings.ACTION_APP_NOTIFICATION_SETTINGS and
        // Settings.EXTRA_APP_PACKAGE.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.getAction());
        assertEquals(activity.getPackageName(), intent.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }
}
