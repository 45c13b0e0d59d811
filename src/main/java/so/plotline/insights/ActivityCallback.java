/*
 * Keeps track of the app's current foreground activity and of whether the whole app is in the
 * background, by listening to every activity's lifecycle. Each resume of an activity that is not a
 * PlotlinePushActivity records it, reports a page and moves the floating button to it. It also
 * adds a back-press handler and runs the registered resume callbacks. Pauses dismiss the active
 * flow, stop the element search task and run the pause callbacks. A started-activity counter,
 * together with a runnable posted 200 ms later on the main handler, decides when the app has gone
 * to the background; the session count is then reset and batched events are flushed.
 */
package so.plotline.insights;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Activities.PlotlinePushActivity;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;

public class ActivityCallback implements Application.ActivityLifecycleCallbacks {
    /**
     * Callbacks are held weakly, so registering here does not keep a Runnable alive; a reference
     * whose Runnable has been collected is skipped during dispatch but stays in the list.
     */
    private List<WeakReference<Runnable>> resumeCallbacks = new ArrayList<>();
    private List<WeakReference<Runnable>> pauseCallbacks = new ArrayList<>();
    private Activity resumedActivity;
    /**
     * Counts activities that are started but not yet stopped. PlotlinePushActivity is counted too,
     * because the start and stop handlers do not filter it out.
     */
    private int startedActivities = 0;
    private boolean isInBackground = true;
    private Runnable onAppBackgroundRunnable = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void registerResumeCallback(WeakReference<Runnable> callback) {
        try {
            resumeCallbacks.add(callback);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }
    /**
     * ArrayList.remove matches with equals, which WeakReference does not override. The caller must
     * therefore pass the same WeakReference object it registered; a new wrapper around the same
     * Runnable removes nothing.
     */
    public void unregisterResumeCallback(WeakReference<Runnable> callback) {
        try {
            resumeCallbacks.remove(callback);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    public void registerPauseCallback(WeakReference<Runnable> callback) {
        try {
            pauseCallbacks.add(callback);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }
    public void unregisterPauseCallback(WeakReference<Runnable> callback) {
        try {
            pauseCallbacks.remove(callback);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    public void setResumedActivity(Activity activity) {
        resumedActivity = activity;

        // In the "NATIVE" framework the page name is the activity's local class name. Otherwise
        // the page last stored in Plotline is reported again, but only when it is non-empty.
        if(Plotline.getInstance().getFramework().equals("NATIVE")) {
            Plotline.trackPage(activity.getLocalClassName());
        } else if(!Plotline.getInstance().getCurrentPage().isEmpty()) {
            Plotline.trackPage(Plotline.getInstance().getCurrentPage());
        }
        // showFloatingButton requires the current activity. If there is a new activity and
        // floatingButton is already open,
        // showFloatingButton should be triggered to move to the new activity.
        Flows.showFloatingButton(activity);
        DebugHelper.log("Activity onResume:" + activity.getLocalClassName());


        // Listener for back pressed
        if(activity instanceof FragmentActivity && !Plotline.getInstance().getShouldDisableBackPressedListener()) {
            // If Act. is Frag. Act., then use its onBackPressedDispatcher
            final FragmentActivity fragmentActivity = (FragmentActivity) activity;
            fragmentActivity.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // The back press goes on to the activity when the host opted in or when no
                    // study is shown. A press with no visible study therefore still closes or
                    // navigates the screen, after any flow has been dismissed.
                    boolean shouldPassThroughClick =
                            Plotline.getInstance().getShouldPassthroughBackClicked() || !Plotline.getInstance().getStudyShown();

                    dismissActiveFlow();
                    // Disable this callback for a moment so it isn't triggered again by the
                    // passed-through back press
                    setEnabled(false);
                    if (shouldPassThroughClick) {
                        // call onbackpressed to complete the activity.
                        fragmentActivity.onBackPressed();
                    }
                    // new Handler() binds to the calling thread's looper, which for back-press
                    // dispatch is the main thread. The callback is enabled again there 200 ms
                    // later.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        try {
                            setEnabled(true);
                        } catch (Exception e) {
                            DebugHelper.printStackTrace(e);
                        }
                    }, 200);
                }
            });

        }
    }

    public Activity getResumedActivity() {
        return resumedActivity;
    }

    public List<Fragment> getCurrentFragments() {
        List<Fragment> currentFragments = new ArrayList<>();
        // Returns a fresh list each call. It is empty when no activity has resumed yet or when the
        // resumed activity is not a FragmentActivity.
        if(resumedActivity != null && resumedActivity instanceof FragmentActivity){
            final FragmentActivity fragmentActivity = (FragmentActivity) resumedActivity;
            List<Fragment> fragments = fragmentActivity.getSupportFragmentManager().getFragments();
            currentFragments.addAll(fragments);
        }
        return currentFragments;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        try {
            // Record number of started activities and if it's the first activity started, then app
            // is in foreground
            startedActivities++;
            if (isInBackground) {
                isInBackground = false;
            }

            // Remove the onAppBackground() runnable which was posted through postDelayed
            if (onAppBackgroundRunnable != null) {
                // The runnable was posted through mainHandler, so it is removed there, whichever
                // activity starts next.
                mainHandler.removeCallbacks(onAppBackgroundRunnable);
                // Cleared so that the next time the count falls to zero a fresh runnable is posted
                // and tracked.
                onAppBackgroundRunnable = null;
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Ignore Plotline Activities
        if (activity instanceof PlotlinePushActivity) return;
        setResumedActivity(activity);
        try {
            // Resume callbacks run after setResumedActivity, so they can read
            // getResumedActivity(). A callback that registers or unregisters during this loop
            // causes a ConcurrentModificationException. That exception is caught below, and the
            // remaining callbacks are skipped.
            for (WeakReference<Runnable> callback : resumeCallbacks) {
                Runnable runnable = callback.get();
                if (runnable != null) runnable.run();
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Ignore Plotline Activities
        if (activity instanceof PlotlinePushActivity) return;

        // If flow is showing, then remove
        FlowStep activeFlowStep = Flows.getInstance().activeStep;
        // The flow is dismissed on pause unless its step has dismissAfter equal to -1. With no
        // active step, dismissActiveFlow is still called but only acts if a listener is showing.
        if(activeFlowStep == null || !activeFlowStep.dismissAfter.equals(-1)) {
            dismissActiveFlow();
        }

        // Stop element search task
        if(Plotline.getInstance().getElementSearchTask() != null) {
            Plotline.getInstance().getElementSearchTask().setShouldStop(true);
        }

        try {
            for (WeakReference<Runnable> callback : pauseCallbacks) {
                Runnable runnable = callback.get();
                if (runnable != null) runnable.run();
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        try {
            // Record number of started activities and if there are no more activities, then call
            // onAppBackground() after a little delay
            startedActivities--;
            // Switching from activity A to activity B starts B (count 2) before A stops (count 1),
            // so nothing is posted. When the last activity stops, the count is 0 and the runnable
            // is posted. If any activity starts within 200 ms, for example on a rotation,
            // onActivityStarted removes the runnable. Otherwise isInBackground becomes true and
            // onAppBackground runs.
            if (startedActivities == 0) {
                // Let small delay to accommodate next activity onStart
                onAppBackgroundRunnable = () -> {
                    try {
                        isInBackground = true;
                        onAppBackground();
                    }catch (Exception ignored) {}
                };
                mainHandler.postDelayed(onAppBackgroundRunnable, 200);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {}

    /**
     * Static, so both the back-press handler and the pause path can use it. It does nothing unless
     * a view listener exists and is showing. When it acts, it sends the active step id to that
     * listener's onAction with the dismiss flag set.
     */
    public static void dismissActiveFlow() {
        if (Flows.getInstance().plotlineViewListener != null &&
                Flows.getInstance().plotlineViewListener.isShowing()) {
            Flows.getInstance().plotlineViewListener.onAction(
                    // Dismiss
                    Flows.getActiveStepId(),
                    null,
                    null,
                    null,
                    null,
                    true,
                    false);
        }
    }

    /**
     * Runs on the main thread once no activity has started for 200 ms. It resets the session count
     * and flushes the batch uploader if there is one. Exceptions are swallowed so that a failure
     * cannot crash the lifecycle dispatch.
     */
    private void onAppBackground() {
        try {
            Plotline.getInstance().resetSessionCount();
            if(Plotline.getInstance().getEventsBatchUploader() != null)
                Plotline.getInstance().getEventsBatchUploader().flushEvents();
        } catch (Exception ignored) {}
    }
}
