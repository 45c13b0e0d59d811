package so.plotline.insights.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Listeners.PlotlinePushPermissionListener;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.PlotlinePush;

/**
 * Shows nothing. Started with a "bundle" extra either by a tapped notification (saves the click,
 * hands customData to the click listener, opens the deep link or the app) or by
 * PlotlinePush.requestPushPermission ("requestPermission" = true). Finishes when done.
 */
public class PlotlinePushActivity extends Activity {
    /**
     * Lets onRequestPermissionsResult ignore results for requests this activity did not make.
     */
    private static final int PUSH_PERMISSION_REQUEST_CODE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, a later getIntent() would still return the intent that first started the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        Bundle bundle = intent.getBundleExtra("bundle");
        // Finishing here keeps an empty screen from staying open when there is nothing to handle.
        if (bundle == null) {
            finish();
            return;
        }
        // Returns without finishing; onPermissionResponse finishes once the answer is in.
        if (bundle.getBoolean("requestPermission", false)) {
            requestPushPermission();
            return;
        }
        // Notification tapped: save the click and hand customData to the click listener
        APIHelper.savePushNotificationAction(this, bundle.getString("notificationId"), bundle.getString("campaignId"), "click");
        // The click is saved first, then the listener runs, then the link or app opens.
        PlotlinePush.getInstance().notifyNotificationClicked(bundle);
        // The empty default leads openDeepLink to launch the app.
        openDeepLink(bundle.getString("deepLink", ""));
        finish();
    }

    /**
     * Any failure is only logged, for example a link no installed activity can open. The caller
     * still finishes.
     */
    private void openDeepLink(String deepLink) {
        try {
            Intent intent;
            if (deepLink == null || deepLink.isEmpty()) {
                // No deep link: open the app itself
                intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
            }
            // getLaunchIntentForPackage returns null for a package with no launcher activity. In
            // that case nothing opens.
            if (intent != null) startActivity(intent);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    private void requestPushPermission() {
        // POST_NOTIFICATIONS is a runtime permission from API 33 on; before that there is nothing to ask
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Counted before the system dialog is shown.
            PlotlinePush.incrementPushPermissionCount(this);
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PUSH_PERMISSION_REQUEST_CODE);
        } else {
            PlotlinePush.checkPushNotificationPermission(this);
            // Below API 33, the current notification setting is reported through the same listener
            // path as a real answer.
            onPermissionResponse(NotificationManagerCompat.from(this).areNotificationsEnabled());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PUSH_PERMISSION_REQUEST_CODE) return;
        // An empty result, as Android gives for an interrupted request, counts as denied.
        boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        PlotlinePush.setPushPermissionGranted(this, isGranted);
        onPermissionResponse(isGranted);
    }

    /**
     * Finishes whether or not a listener is set.
     */
    private void onPermissionResponse(boolean isGranted) {
        PlotlinePushPermissionListener listener = PlotlinePush.getInstance().getPlotlinePushPermissionListener();
        if (listener != null) listener.onPushPermissionResponse(isGranted);
        finish();
    }
}
