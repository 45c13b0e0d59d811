/*
 * Drives ExampleActivity through creation, then identify and track, and lets the main looper run
 * between steps so that work the SDK posts can finish. It then walks the view tree of the activity
 * and of each shown dialog, printing visible texts and SDK views. settle and print are the only
 * helpers, and run calls them in that order.
 */
package so.plotline.example;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example app under Robolectric against the API server at -Dplotline.server (the
 * stand-in in stubs/), then prints what the SDK showed. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        // Sends Robolectric's log output, including the SDK debug logs turned on next, to stdout.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        so.plotline.insights.Plotline.debug(true);
        System.out.println("Example: starting against " + System.getProperty("plotline.server"));
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Lets start-up work posted during init run before the user actions begin.
        settle(3000);
        activity.identifyAndTrack();
        settle(5000);
        System.out.println("Example: on screen in the activity:");
        print(activity.getWindow().getDecorView(), "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("Example: dialog " + dialog.getClass().getSimpleName() + " showing=" + dialog.isShowing() + ":");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    static void settle(long millis) throws InterruptedException {
        // Under Robolectric, tasks posted to the main looper run only when it is idled, so this
        // idles it every 50 ms until millis pass; 3000 gives about 60 rounds.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void print(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.getClass().getName().startsWith("so.plotline")) {
            System.out.println(indent + view.getClass().getSimpleName());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
