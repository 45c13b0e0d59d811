/*
 * Shows in-app flow steps. showFlow lets only one step be pending or shown at a time through the
 * study-shown flag, waits the step's delay and loads its resources. getPlotlineViewListener or
 * showPageTypeFlows then build a view for the step type and pass it back through
 * PlotlineViewListenerReady, after which the view is shown on the main thread and an optional
 * auto-dismiss timer starts. Every view sends user actions into one ActionListener, which
 * dismisses the view, stops audio and haptics, runs the effect and reports it. The singleton holds
 * the shared active step, view listener, dismiss timer, anchor rectangle and loader, and the file
 * also shows a capture button for test users.
 */
package so.plotline.insights;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.fragment.NavHostFragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.BadgeView.PlotlineBadgeView;
import so.plotline.insights.FlowViews.BottomSheetViews.PlotlineBottomSheetView;
import so.plotline.insights.FlowViews.CoachmarkViews.PlotlineCoachmarkView;
import so.plotline.insights.FlowViews.CoachmarkViews.TapTarget;
import so.plotline.insights.FlowViews.FullPageDialog.FlowActivity;
import so.plotline.insights.FlowViews.FullPageDialog.FullPageDialog;
import so.plotline.insights.FlowViews.ModalView.PlotlineDialogView;
import so.plotline.insights.FlowViews.PlotlineAudioPlayer;
import so.plotline.insights.FlowViews.PlotlineFloater;
import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.FlowViews.PlotlineHaptics;
import so.plotline.insights.FlowViews.PlotlineInternal;
import so.plotline.insights.FlowViews.PlotlinePictureInPictureView;
import so.plotline.insights.FlowViews.PlotlineScreenshotPositionsCompleteListener;
import so.plotline.insights.FlowViews.PlotlineViewPositionCompleteListener;
import so.plotline.insights.FlowViews.TooltipViews.PlotlineTooltipView;
import so.plotline.insights.Helpers.DebugCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.NullSafeMap;
import so.plotline.insights.Helpers.PlotlineTestUserObservable;
import so.plotline.insights.Helpers.ResourceLoader;
import so.plotline.insights.Helpers.RewardsListener;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Modal.FloatingPlotlineButton;
import so.plotline.insights.Modal.PlotlineLoader;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.ClientElementSelector;
import so.plotline.insights.Models.Flow;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.HapticSettings;
import so.plotline.insights.Models.ViewPosition;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Tasks.AsyncTaskHelper;
import so.plotline.insights.Tasks.DelayRunTask;
import so.plotline.insights.Tasks.ScreenshotTask;

/**
 * Holds process-wide state in the static flows instance; the static methods reach it through
 * getInstance, so every flow shares one active step, one shown view listener and one dismiss
 * timer.
 */
public class Flows {

    public static Flows flows;
    /**
     * The view currently shown by showFlow; the action listener dismisses it and the auto-dismiss
     * timer sends onAction through it. showFlow sets it back to null when showing throws.
     */
    public PlotlineViewListener plotlineViewListener = null;
    /**
     * Auto-dismiss timer started by showFlow when dismissAfter is positive; an accepted action
     * cancels it so it cannot fire onAction again afterwards.
     */
    public DelayRunTask delayRunTask = null;
    /**
     * Step most recently passed to getPlotlineViewListener; actions whose stepId differs from it
     * are ignored unless the step is a claims-page step.
     */
    public FlowStep activeStep = null;
    /**
     * Screen rectangle of the anchor of the current element-anchored step; showFlow clears it, so
     * it stays null for page-level steps and for steps that fail their checks.
     */
    public RectF activePosition = null;

    public float xPos = 0, yPos = 0;
    /**
     * Loader shown while a step prepares; resetActiveLoader dismisses it once onReady runs for the
     * step.
     */
    PlotlineLoader activeLoader = null;
    /**
     * Static so later showFloatingButton calls can tell whether a focus listener was already
     * registered; while it is null the button is shown directly.
     */
    static ViewTreeObserver.OnWindowFocusChangeListener windowFocusChangeListener = null;

    /**
     * Lazily creates the shared instance on the first call and returns that same instance
     * afterwards.
     */
    public static Flows getInstance() {
        if(flows == null) {
            flows = new Flows();
        }
        return flows;
    }

    /**
     * Replaces the reference without dismissing any loader held before.
     */
    public void setActiveLoader(PlotlineLoader loader) {
        activeLoader = loader;
    }

    /**
     * Dismiss errors are logged and swallowed. The field is cleared whenever dismiss returns
     * normally, so a second call does nothing.
     */
    public void resetActiveLoader() {
        try {
            if (activeLoader != null) {
                activeLoader.dismiss();
            }
            activeLoader = null;
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Returns an empty string instead of null when no step is active or the step has no id, so
     * callers can call equals on the result directly; the action listener compares incoming step
     * ids with this value.
     */
    public static String getActiveStepId() {
        FlowStep step = getInstance().activeStep;
        if (step != null && step.stepId != null) {
            return step.stepId;
        }
        return "";
    }


    public void setPosition(float x, float y) {
        this.xPos = x;
        this.yPos = y;
    }

    // flow type is the type of view
    public interface PlotlineViewListener {
        /**
         * Contract that every step view is wrapped in: showFlow calls show on the main thread,
         * while the action listener and the auto-dismiss timer call dismiss and onAction.
         */
        void show();
        void dismiss();
        boolean isShowing();
        /**
         * The wrappers in this file forward onAction unchanged to the step's ActionListener, where
         * the two Boolean arguments act as requireDismiss and isDismissed, with null read as true
         * and false.
         */
        void onAction(String stepId, String action, String effect, String target, String platform, Boolean requireDismiss, Boolean isDismissed);
    }

    /**
     * Callbacks from a step back to the flow runner: onShow after the view is displayed, endFlow
     * for ending effects and failures, and goToStep for SKIP with a target step id.
     */
    public interface FlowStepListener {
        void onShow(String stepId);
        void endFlow(String stepId);
        void goToStep(String stepId, String target);
    }

    /**
     * Receives the built view together with the step's audio player and haptics. A null view means
     * the step cannot be shown, and showFlow then releases the study-shown flag. Page-level
     * factory failures also pass null for the player and haptics.
     */
    public interface PlotlineViewListenerReady {
        void onReady(PlotlineViewListener plotlineViewListener, PlotlineAudioPlayer plotlineAudioPlayer, PlotlineHaptics plotlineHaptics);
    }

    public interface ActionListener {
        /**
         * Single entry point for every button, dismissal or timer event from a step view; the
         * implementation in getPlotlineViewListener does the dismissing, effect handling and
         * reporting.
         */
        void onAction(String stepId, String action, String effect, String target, String platform, Boolean requireDismiss, Boolean isDismissed);
    }

    public interface PageListener {
        void onPageChange(String clientPageId);
    }

    // truncate the page id to show in floating button UI element
    private static String getScreenName(String clientPageId) {
        // A null page id becomes an empty label. Otherwise a leading a: prefix is stripped, so
        // a:Checkout shows as Checkout and Checkout stays unchanged.
        if (clientPageId == null) return "";
        String pageName = clientPageId;
        if (pageName.startsWith("a:")) {
            pageName = pageName.substring(2);
        }
        return pageName;
    }

    /**
     * Shows the floating button in the current activity if the user is a test user.
     */
    public static void showScreenshotDialog(String userId) {
        // The user must appear in the page-capture map with a boolean true value. A non-boolean
        // value makes the cast throw; the exception is only logged and the user stays a non-test
        // user.
        try {
            JSONObject pageCaptureUsersProps = Plotline.getInstance().getPageCaptureUsers();
            if (pageCaptureUsersProps != null && pageCaptureUsersProps.has(userId) && (boolean) pageCaptureUsersProps.get(userId)) {
                // Marked as a test user first because showFloatingButton only acts for test users.
                Plotline.getInstance().setIsTestUser(true);
                final Activity activity = Plotline.getInstance().getResumedActivity();
                showFloatingButton(activity);
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Shows the capture button, positions it, wires its click to take a screenshot with element
     * positions, and keeps its screen label in step with the current page. It runs on the first
     * show and again on every window focus change.
     */
    private static void showFloatingButtonLogic(Activity activity) {
        try {
            // Read before getInstance, so the call that creates the button uses the initial
            // position and later calls restore the previous one.
            boolean isButtonInit = FloatingPlotlineButton.isButtonInitialised();
            FloatingPlotlineButton button = FloatingPlotlineButton.getInstance(activity);
            if (!button.isShowing()) {
                button.show();
            }
            if (isButtonInit) {
                button.setResumedPosition();
            } else {
                button.setInitPosition();
            }
            // setOnClickListener replaces any earlier listener, so a capture always uses the
            // activity passed to the latest call.
            button.captureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button is hidden before the delayed capture starts and is shown again
                    // only from the ScreenshotTask completion callback.
                    if (button.isShowing()) {
                        button.dismiss();
                    }
                    AsyncTaskHelper.executeAsyncTask(new DelayRunTask(() -> {
                        // Three asynchronous steps run in order, each started from the previous
                        // one's callback: first the screenshot bitmap, then the positions of all
                        // elements, then a ScreenshotTask with both.
                        PlotlineInternal.getInstance().getScreenshotCallback().onScreenshot(activity, bitmap -> {
                            PlotlineInternal.getInstance().getViewPositionCallback().getAllElements(activity, new PlotlineScreenshotPositionsCompleteListener() {
                                @Override
                                public void onPositionsReady(JSONArray viewPositionArray) {
                                    new ScreenshotTask(activity, () -> {
                                        button.show();
                                    }, bitmap, viewPositionArray).execute();
                                }
                            });
                        });
                    }, 1));
                }
            });

            TextView screenNameText = button.findViewById(R.id.plotlinefloatingbutton_screen_name);
            // The label is set from the current page now and then updated by the page listener on
            // each page change.
            screenNameText.setText(getScreenName(Plotline.getInstance().getCurrentPage()));
            Plotline.getInstance().setCurrentPageListener(screenName -> {
                screenNameText.setText(getScreenName(screenName));
            });

        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Only acts for test users. The first call, made while no focus listener exists, shows the
     * button directly. Each call then registers a new focus listener on the content view, which
     * re-shows the button on every focus change; that listener type exists from API 18.
     */
    public static void showFloatingButton(Activity activity) {
        if (Plotline.getInstance().getIsTestUser()) {
            // Observers are notified on every call for a test user, before the button is shown.
            PlotlineTestUserObservable.getInstance().notifyObservers();
            if (windowFocusChangeListener == null) {
                showFloatingButtonLogic(activity);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                windowFocusChangeListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                    @Override
                    public void onWindowFocusChanged(boolean hasFocus) {
                        if (Plotline.getInstance().getIsTestUser()) {
                            showFloatingButtonLogic(activity);
                        }
                    }
                };
                // android.R.id.content is the activity's content frame; the focus listener is
                // attached to its view tree observer.
                final View contentView = activity.findViewById(android.R.id.content);
                contentView.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusChangeListener);

            }
        }
    }

    /**
     * Finds a step's anchor view. In native mode with a fragment id, visible fragments whose class
     * simple name matches are searched first and then the current dialog fragment; otherwise the
     * activity content is searched. When overlap detection is on, a view found outside a dialog
     * fragment is dropped if a fragment overlaps it. Returns null when nothing matches.
     */
    public static View getElementInActivity(Activity activity, String clientFragmentId, String clientElementId , ClientElementSelector clientElementSelector) {
        DebugHelper.log("Finding Element Id: " + clientElementId + "with FragmentId: " + clientFragmentId + "in function getElementInActivity");

        if (activity == null) {
            return null;
        }

        View v = null;
        boolean isViewInDialogFragment = false;

        // Fragment lookup runs only for the NATIVE framework with a non-empty fragment id; an
        // empty id goes to the content-view search below.
        if (!clientFragmentId.equals("") && Plotline.getInstance().getFramework().equals("NATIVE")) {
            try {
                List<Fragment> allFragments = Utils.getAllFragments();
                for (Fragment fragment : allFragments) {
                    // if the fragment is a NavHostFragment, use its child fragment if the fragmentId isn't NavHostFragment
                    if (fragment instanceof NavHostFragment && !clientFragmentId.equals("NavHostFragment")) {
                        NavHostFragment navHostFragment = (NavHostFragment) fragment;
                        // getPrimaryNavigationFragment can yield null, in which case the null
                        // check below skips this entry.
                        fragment = navHostFragment.getChildFragmentManager().getPrimaryNavigationFragment();
                    }
                    if (fragment != null) {
                        String fragName = fragment.getClass().getSimpleName();
                        // Class name and visibility must both match. For example, the id
                        // HomeFragment matches only a visible fragment whose class is named
                        // HomeFragment, and the first such fragment containing the element wins.
                        if (fragName.equals(clientFragmentId) && fragment.isVisible()) {
                            // get the fragment's root view group
                            if (fragment.getView() != null) {
                                // The search is limited to this fragment's own root view.
                                v = Utils.findPlotlineView(activity, fragment.getView(), clientElementId, clientElementSelector);
                                if (v != null) {
                                    DebugHelper.log("Found element in fragment: " + clientFragmentId);
                                    break;
                                }
                            }
                        }
                    }
                }
                // The dialog fragment is checked only when no regular fragment gave the view. A
                // match there is flagged so the overlap test below is skipped for it.
                if (v == null) {
                    DialogFragment dialogFrag = PlotlineInternal.getCurrentDialogFragment();

                    if (dialogFrag != null) {
                        String fragName = dialogFrag.getClass().getSimpleName();
                        if (fragName.equals(clientFragmentId)) {
                            // get the fragment's root view group
                            v = Utils.findPlotlineView(activity, dialogFrag.getView(), clientElementId, clientElementSelector);
                            if (v != null) {
                                isViewInDialogFragment = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }
        } else {
            DialogFragment currentDialogFragment = PlotlineInternal.getCurrentDialogFragment();
            // The content view is searched when fragment exclusion is disabled, when no dialog
            // fragment with children is showing, or when a valid selector is given. Otherwise v
            // stays null and the method returns null.
            if (Plotline.getInstance().getShouldDisableFragmentExclusion() || !Utils.dialogFragmentHasChildren(currentDialogFragment) || ClientElementSelector.isValid(clientElementSelector)) {
                // search the activity's content view unless a dialog fragment with children is showing
                v = Utils.findPlotlineView(activity, activity.findViewById(android.R.id.content), clientElementId, clientElementSelector);
            }
        }

        // Check if the found element overlaps with any fragments if shouldDetectOverlappingFragments is true 
        if (v != null && !isViewInDialogFragment && Plotline.getInstance().getShouldDetectOverlappingFragments()) {
            // Get the list of currently visible fragment's RectF
            List<Pair<String, RectF>> fragmentRectFs = Utils.getFragmentRects();

            // Check for overlaps with other fragments
            if (Utils.isOverlappingFragmentPresent(v, clientFragmentId, fragmentRectFs)) {
                // An element that isOverlappingFragmentPresent reports as overlapped is treated as
                // not found, so callers get null and anchor nothing to it.
                return null;
            }
        }
        return v;
    }

    /**
     * Builds the view listener for the given step and passes it to plotlineViewListenerReady.
     */
    public static void getPlotlineViewListener(Activity activity, FlowStep flowStep, FlowStepListener flowStepListener, PlotlineViewListenerReady plotlineViewListenerReady) {
        // Created once per step so the action listener below stops the same player and haptics
        // that showFlow starts.
        final PlotlineAudioPlayer plotlineAudioPlayer = new PlotlineAudioPlayer(activity, flowStep);
        final PlotlineHaptics plotlineHaptics = new PlotlineHaptics(activity, flowStep);

        // Handles every action from the step's view. A null requireDismiss defaults to true and a
        // null isDismissed to false, so a view that passes nulls gets dismissed, and the action is
        // still handled as a click rather than a dismissal.
        ActionListener actionListener = new ActionListener() {
            @Override
            public void onAction(String stepId, String action, String effect, String target, String platform, Boolean requireDismiss, Boolean isDismissed) {
                if (requireDismiss == null) {
                    requireDismiss = true;
                }
                if (isDismissed == null) {
                    isDismissed = false;
                }

                // Actions from a step that is no longer active are ignored; claims-page steps act
                // regardless of activeStep.
                if (stepId.equals(getActiveStepId()) || flowStep.isClaimsPageStep) {
                    // Cancelling the auto-dismiss timer first keeps it from firing another
                    // onAction after this one.
                    if (getInstance().delayRunTask != null) {
                        getInstance().delayRunTask.cancel(true);
                    }

                    if (getInstance().plotlineViewListener != null && requireDismiss) {
                        try {
                            getInstance().plotlineViewListener.dismiss();
                        } catch (Exception e) {
                            DebugHelper.printStackTrace(e);
                        }
                    }

                    // Audio stops on a dismissal or a requested dismiss when it is playing;
                    // haptics stop in the same cases without any running check.
                    if ((isDismissed || requireDismiss) && plotlineAudioPlayer.isPlaying) {
                        plotlineAudioPlayer.stop();
                    }

                    if (isDismissed || requireDismiss) {
                        plotlineHaptics.stop();
                    }

                    // Capture report values before the effect runs
                    String activeFlowId = Plotline.getInstance().getFlowStore().activeFlowId;
                    String activeStepId = flowStep.stepId;
                    String activeJourneyId = Plotline.getInstance().getFlowStore().activeJourneyId;

                    // hostAction and requireEndCall keep the effect as received. For a dismissal
                    // with no effect they stay null even after effect is replaced below, so the
                    // dismissAction effect runs but saveFlowAction is not called.
                    String hostAction = effect;
                    String actionTaken = action;
                    String requireEndCall = effect;

                    String actionProperties = null;
                    // A dismissal with no effect of its own takes action, effect, target, platform
                    // and both flags from the step's dismissAction, with the same null defaults as
                    // above.
                    if (effect == null && isDismissed) {
                        action = flowStep.dismissAction.action; // flowStep dismissal
                        effect = flowStep.dismissAction.effect;
                        target = flowStep.dismissAction.target;
                        platform = flowStep.dismissAction.platform;
                        requireDismiss  = flowStep.dismissAction.requireDismiss != null ? flowStep.dismissAction.requireDismiss : true;
                        isDismissed  = flowStep.dismissAction.isDismiss != null ? flowStep.dismissAction.isDismiss : false;
                    }

                    if (effect != null) {
                        // effect chooses what happens after the view is handled. Unknown values
                        // reach default and do nothing beyond the flag reset and the report below.
                        switch (effect) {
                            case "SKIP":
                                // SKIP with a null or empty target does nothing; otherwise the
                                // runner is asked to move from this step to the target step.
                                if (target != null && !target.equals("")) {
                                    if (flowStepListener != null) {
                                        flowStepListener.goToStep(flowStep.stepId, target);
                                    }
                                }
                                break;
                            case "END":
                                if (flowStepListener != null) {
                                    flowStepListener.endFlow(flowStep.stepId);
                                }
                                break;
                            // REDIRECTANDEND ends the flow first and then falls through into
                            // REDIRECT to open the target.
                            case "REDIRECTANDEND":
                                if (flowStepListener != null) {
                                    flowStepListener.endFlow(flowStep.stepId);
                                }
                            case "REDIRECT":
                                // Works only for android
                                if (target != null && platform.equals("ANDROID")) {
                                    try {
                                        if (Plotline.getInstance().getPlotlineRedirectUrlListener() != null) {
                                            Plotline.getInstance().getPlotlineRedirectUrlListener().onPlotlineRedirectUrl(target);
                                        } else {
                                            Intent intentBrowser = new Intent(Intent.ACTION_VIEW);
                                            intentBrowser.setData(Uri.parse(target));
                                            activity.startActivity(intentBrowser);
                                        }
                                    } catch (Exception e) {
                                        DebugHelper.printStackTrace(e);
                                    }
                                }
                                break;
                            // CALLBACKANDEND ends the flow first and then falls through into
                            // CALLBACK.
                            case "CALLBACKANDEND":
                                if (flowStepListener != null) {
                                    flowStepListener.endFlow(flowStep.stepId);
                                }
                            case "CALLBACK":
                                // Works only for android, target is expected to be JSON
                                if (target != null && platform.equals("ANDROID")) {
                                    try {
                                        // The target must parse as a JSON object, and each value
                                        // is read as a string into the map, so {"screen":"cart"}
                                        // reaches the host listener as the key screen with the
                                        // value cart. Nothing is sent when no listener is
                                        // registered.
                                        JSONObject keyValuePairsJSON = new JSONObject(target);
                                        if (Plotline.getInstance().getPlotlineRedirectListener() != null) {
                                            HashMap<String, String> keyValuePairs = new HashMap<>();
                                            Iterator<String> jsonKeys = keyValuePairsJSON.keys();
                                            while (jsonKeys.hasNext()) {
                                                String key = jsonKeys.next();
                                                keyValuePairs.put(key, keyValuePairsJSON.getString(key));
                                            }
                                            Plotline.getInstance().getPlotlineRedirectListener().onPlotlineRedirect(keyValuePairs);
                                        }
                                    } catch (Exception e) {
                                        DebugHelper.printStackTrace(e);
                                    }
                                }
                                break;
                            case "REWARD":
                                if (target != null && platform.equals("ANDROID")) {
                                    // The raw target is kept as actionProperties for the report.
                                    // The rewardId parsed from it is stored on the step so
                                    // saveFlowAction sends it; a missing key gives an empty string
                                    // from optString.
                                    actionProperties = target;
                                    RewardsListener.getInstance().revealReward(flowStep.userRewardId);

                                    try {
                                        JSONObject targetJSON = new JSONObject(target);
                                        String rewardId = targetJSON.optString("rewardId");
                                        flowStep.rewardId = rewardId;
                                    } catch (Exception e) {
                                        DebugHelper.printStackTrace(e);
                                    }
                                }
                                break;
                            case "TRACK_EVENT":
                                // The target must contain eventName; properties is optional and
                                // defaults to an empty object.
                                if (target != null) {
                                    try {
                                        JSONObject eventsJSON = new JSONObject(target);
                                        String eventName = eventsJSON.getString("eventName");
                                        JSONObject properties = new JSONObject();
                                        if (eventsJSON.has("properties")) {
                                            properties = eventsJSON.getJSONObject("properties");
                                        }
                                        Plotline.track(eventName, properties);
                                    } catch (Exception e) {
                                        DebugHelper.printStackTrace(e);
                                    }
                                }
                                break;
                            case "IDENTIFY_USER":
                                if (target != null) {
                                    try {
                                        JSONObject userAttributes = new JSONObject(target);
                                        Plotline.identify(userAttributes);
                                    } catch (Exception e) {
                                        DebugHelper.printStackTrace(e);
                                    }
                                }
                                break;
                            case "COPY_TEXT":
                                if (target != null) {
                                    try {
                                        JSONObject copyObject = new JSONObject(target);
                                        // copyText and copyToast are both read with getString. A
                                        // missing copyToast throws after the clip is set, so the
                                        // text is still copied and only the toast is lost to the
                                        // logged error.
                                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("Plotline", copyObject.getString("copyText"));
                                        clipboard.setPrimaryClip(clip);

                                        Toast.makeText(activity, copyObject.getString("copyToast"), Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        DebugHelper.printStackTrace(e);
                                    }
                                }
                                break;
                            case "REQUEST_PUSH_PERMISSION":
                                // The target only has to be non-null; its contents are not read.
                                if (target != null) {
                                    try {
                                        PlotlinePush.requestPushPermission(activity);
                                    } catch (Exception e) {
                                        DebugHelper.printStackTrace(e);
                                    }
                                }
                                break;
                            case "REDIRECT_TO_SETTINGS":
                                if (target != null) {
                                    try {
                                        PlotlinePush.redirectToSettings(activity);
                                    } catch (Exception e) {
                                        DebugHelper.printStackTrace(e);
                                    }
                                }
                                break;
                            case "DISMISS_REWARDS_PAGE_POP":
                                // Returns at once, so the study-shown reset and the flow action
                                // report below are skipped.
                                FlowActivity.dismissActivity();
                                return;
                            case "HAPTIC":
                                try {
                                    // Plays a one-off vibration built from the settings in target
                                    // through a new PlotlineHaptics, not the step's own one. Like
                                    // the rewards-page case it returns before the flag reset and
                                    // the report.
                                    JSONObject hapticsJSON = new JSONObject(target);
                                    HapticSettings hapticSettings = new HapticSettings(hapticsJSON);
                                    PlotlineHaptics plotlineHaptics = new PlotlineHaptics(activity, hapticSettings);
                                    plotlineHaptics.vibrate();
                                } catch (Exception e) {
                                    DebugHelper.printStackTrace(e);
                                }
                                return;
                            case "LAUNCH_CAMPAIGN":
                                if (target != null) {
                                    try {
                                        // flowId is required and userRewardId is optional, passed
                                        // on as a trigger property. An empty flowId, or a flow
                                        // missing from the store, launches nothing.
                                        JSONObject flowDetailsObject = new JSONObject(target);
                                        String flowId = flowDetailsObject.getString("flowId");
                                        String userRewardId = null;
                                        if (flowDetailsObject.has("userRewardId")) {
                                            userRewardId = flowDetailsObject.getString("userRewardId");
                                        }

                                        if (!flowId.isEmpty()) {
                                            // get the flowId and userRewardId and fire triggerCampaign
                                            Flow flow = Plotline.getInstance().getFlowStore().getFlow(flowId);
                                            JSONObject properties = new JSONObject();
                                            if (userRewardId != null) {
                                                properties.put("userRewardId", userRewardId);
                                            }
                                            if (flow != null) {
                                                // The campaign is triggered on the currently resumed
                                                // activity, not on the one this step was built for.
                                                Track.triggerCampaign(Arrays.asList(new Campaign[]{flow}), null, null, properties, Plotline.getInstance().getResumedActivity(), true);
                                            }
                                        }
                                    } catch (Exception e) {
                                        DebugHelper.printStackTrace(e);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // A dismissal frees the study-shown flag so showFlow can display the next
                    // step; claims-page steps leave the flag as it is.
                    if ((requireDismiss || isDismissed) && !flowStep.isClaimsPageStep) {
                        Plotline.getInstance().setStudyShown(false);
                    }

                    if (requireEndCall != null) {
                        // The end flag is true only for END, REDIRECTANDEND and CALLBACKANDEND.
                        // hostAction is the effect as received, while target may have been
                        // replaced from dismissAction.
                        APIHelper.saveFlowAction(activeFlowId, activeStepId, activeJourneyId, "click", actionTaken, (requireEndCall.equals("END") || requireEndCall.equals("REDIRECTANDEND") || requireEndCall.equals("CALLBACKANDEND")), actionProperties, flowStep.userRewardId, flowStep.rewardId, hostAction, target, null);
                    }
                }
            }
        };

        // Recorded before any view is built, so actions from the new view pass the active-step
        // check.
        getInstance().activeStep = flowStep;
        // Element-anchored types are built here only when the current page is one of the step's
        // trigger events; otherwise they go to the branches below.
        if (FlowStep.TYPES_ELEMENT.contains(flowStep.stepType) && flowStep.triggerEvents != null && flowStep.triggerEvents.contains(Plotline.getInstance().getCurrentPage())) {
            PlotlineInternal.getInstance().getViewPositionCallback().getViewPosition(activity, flowStep.clientFragmentId, flowStep.clientElementId, flowStep.clientElementSelector, new PlotlineViewPositionCompleteListener() {
                @Override
                public void onViewReady(ViewPosition viewPosition) {
                    String flowId = Plotline.getInstance().getFlowStore().activeFlowId;
                    if (viewPosition == null) {
                        // A missing anchor still calls onReady with a null view so that showFlow
                        // releases the study-shown flag.
                        DebugHelper.sendDebugEvent(DebugCode.PL_E_ELEMENT_NOT_VISIBLE, NullSafeMap.of("stepId", FlowStep.getStepId(flowStep), "flowId", flowId));
                        plotlineViewListenerReady.onReady(null, plotlineAudioPlayer, plotlineHaptics);
                        return;
                    }

                    // Both rectangles include the step's layout offsets.
                    RectF viewPositionWindow = viewPosition.getViewPositionWindow(flowStep.layout.offsetX, flowStep.layout.offsetY);
                    RectF viewPositionScreen = viewPosition.getViewPositionWindow(flowStep.layout.offsetX, flowStep.layout.offsetY);
                    // An anchor rejected by the step's margin filter ends the whole flow, not just
                    // this step, before no view is reported.
                    if (!PlotlineFlowUtils.isViewVisibleInScreen(activity, viewPositionScreen, flowStep.marginFilter)) {
                        if (flowStepListener != null) {
                            flowStepListener.endFlow(flowStep.stepId);
                        }
                        plotlineViewListenerReady.onReady(null, plotlineAudioPlayer, plotlineHaptics);
                        DebugHelper.sendDebugEvent(DebugCode.PL_E_ELEMENT_HIDDEN_BY_MARGIN_FILTER, NullSafeMap.of("stepId", FlowStep.getStepId(flowStep), "flowId", flowId));
                        return;
                    }
                    PlotlineViewListener plotlineViewListener;
                    if (viewPositionWindow == null || viewPositionScreen == null) {
                        plotlineViewListenerReady.onReady(null, plotlineAudioPlayer, plotlineHaptics);
                        DebugHelper.sendDebugEvent(DebugCode.PL_E_NULL_ANCHOR_RECTS, NullSafeMap.of("stepId", FlowStep.getStepId(flowStep), "flowId", flowId));
                        return;
                    }
                    // Stored only after every check passes, so activePosition stays null when the
                    // step is not shown.
                    getInstance().activePosition = viewPositionScreen;

                    // Only tooltip-like, coachmark and badge types build a view here; any other
                    // type reaches default without calling onReady.
                    switch (flowStep.stepType) {
                        case "TOOLTIP":
                        case "SPOTLIGHT":
                        case "BANNER":
                            PlotlineTooltipView plotlineTooltipView = new PlotlineTooltipView.Builder(activity)
                                    .flowStep(flowStep)
                                    .anchorRect(viewPositionWindow)
                                    .anchorRectScreen(viewPositionScreen)
                                    .actionListener(actionListener)
                                    .build();
                            plotlineViewListener = plotlineTooltipView;

                            // A sticky tooltip without a backdrop listens to scrolls on the real
                            // anchor view; if that view is not found, no scroll listener is set.
                            if (flowStep.isSticky && !flowStep.showBackdrop) {
                                View anchorView = PlotlineInternal.getInstance().getViewPositionCallback().getView(activity, flowStep.clientFragmentId, flowStep.clientElementId, flowStep.clientElementSelector);
                                if (anchorView != null) {
                                    plotlineTooltipView.setupScrollListener(anchorView);
                                }
                            }
                            plotlineViewListenerReady.onReady(plotlineViewListener, plotlineAudioPlayer, plotlineHaptics);
                            break;
                        case "COACHMARK":
                            // The target bounds are the window rectangle truncated to ints, and
                            // the radius is half the anchor's screen width converted to dp; an
                            // anchor 200 px wide gives dpFromPx(100).
                            TapTarget tapTarget = TapTarget.forBounds(new Rect((int) viewPositionWindow.left, (int) viewPositionWindow.top, (int) viewPositionWindow.right, (int) viewPositionWindow.bottom), "", "")
                                    .targetRadius((int) PlotlineFlowUtils.dpFromPx((viewPositionScreen.right - viewPositionScreen.left) / 2))
                                    .flowStep(flowStep, activity)
                                    .actionListener(actionListener);

                            // The coachmark gets the content view as its parent. show adds it over
                            // the whole decor view at MATCH_PARENT size.
                            final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
                            final ViewGroup.LayoutParams layoutParams =
                                    new ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT);
                            final ViewGroup parent = decor.findViewById(android.R.id.content);
                            final PlotlineCoachmarkView coachmark = new PlotlineCoachmarkView(activity, decor, parent, tapTarget, new PlotlineCoachmarkView.Listener() {
                                @Override
                                public void onTargetClick(PlotlineCoachmarkView plotlineCoachmarkView) {
                                    super.onTargetClick(plotlineCoachmarkView);
                                    // A tap on the target and a cancel both report a dismissal
                                    // with no effect, so the step's dismissAction runs.
                                    // requireDismiss is false, so the action listener does not
                                    // call dismiss on the view listener itself.
                                    if (actionListener != null) {
                                        actionListener.onAction(flowStep.stepId, null, null, null, null, false, true);
                                    }
                                }

                                @Override
                                public void onTargetCancel(PlotlineCoachmarkView view) {
                                    super.onTargetCancel(view);
                                    if (actionListener != null) {
                                        actionListener.onAction(flowStep.stepId, null, null, null, null, false, true);
                                    }
                                }

                                @Override
                                public void onTargetDismissed(PlotlineCoachmarkView view, boolean userInitiated) {
                                    super.onTargetDismissed(view, userInitiated);
                                }
                            });

                            plotlineViewListener = new PlotlineViewListener() {
                                @Override
                                public void show() {
                                    // show only attaches the coachmark to the decor; dismiss asks
                                    // the coachmark to dismiss itself.
                                    decor.addView(coachmark, layoutParams);
                                }

                                @Override
                                public void dismiss() {
                                    coachmark.dismiss(true);
                                }

                                @Override
                                public boolean isShowing() {
                                    return coachmark != null && coachmark.isVisible();
                                }

                                @Override
                                public void onAction(String stepId, String action, String effect, String target, String platform, Boolean isDismiss, Boolean isPlotlineInitiated) {
                                    if (actionListener != null) {
                                        actionListener.onAction(stepId, action, effect, target, platform, isDismiss, isPlotlineInitiated);
                                    }
                                }
                            };

                            plotlineViewListenerReady.onReady(plotlineViewListener, plotlineAudioPlayer, plotlineHaptics);
                            break;
                        case "BADGE":
                            // skipped when the legacy Material setting is on; onReady then gets no
                            // view, so the campaign lock is released
                            if (!Plotline.getInstance().getShouldUseLegacyMaterial()) {
                                View anchorView = PlotlineInternal.getInstance().getViewPositionCallback()
                                        .getView(activity, flowStep.clientFragmentId, flowStep.clientElementId, flowStep.clientElementSelector);
                                plotlineViewListener = new PlotlineBadgeView(activity, anchorView, flowStep, actionListener);
                                plotlineViewListenerReady.onReady(plotlineViewListener, plotlineAudioPlayer, plotlineHaptics);
                            } else {
                                plotlineViewListenerReady.onReady(null, plotlineAudioPlayer, plotlineHaptics);
                            }
                        // BADGE has no break and falls through to default, which only breaks.
                        default:
                            break;
                    }
                }
            });
        } else if (flowStep.clientElementId.isEmpty() && !ClientElementSelector.isValid(flowStep.clientElementSelector)) {
            showPageTypeFlows(flowStep, activity, actionListener, plotlineViewListenerReady, plotlineAudioPlayer, plotlineHaptics);
        } else {
            // A page-level step with a criteria element: the element must be found and pass the
            // margin filter before the page view is built. Its rectangles are only checked, never
            // used for layout.
            PlotlineInternal.getInstance().getViewPositionCallback().getViewPosition(activity, flowStep.clientFragmentId, flowStep.clientElementId, flowStep.clientElementSelector, new PlotlineViewPositionCompleteListener() {
                @Override
                public void onViewReady(ViewPosition criteriaElementPosition) {

                    String flowId = Plotline.getInstance().getFlowStore().activeFlowId;
                    if (criteriaElementPosition == null) {
                        plotlineViewListenerReady.onReady(null, plotlineAudioPlayer, plotlineHaptics);
                        DebugHelper.sendDebugEvent(DebugCode.PL_E_ELEMENT_NOT_VISIBLE, NullSafeMap.of("stepId", FlowStep.getStepId(flowStep), "flowId", flowId));
                        return;
                    }

                    RectF viewPositionWindow = criteriaElementPosition.getViewPositionWindow(flowStep.layout.offsetX, flowStep.layout.offsetY);
                    RectF anchorRectScreen = criteriaElementPosition.getViewPositionWindow(flowStep.layout.offsetX, flowStep.layout.offsetY);

                    // As in the anchored branch, a filtered-out element ends the flow before no
                    // view is reported.
                    if (!PlotlineFlowUtils.isViewVisibleInScreen(activity, anchorRectScreen, flowStep.marginFilter)) {
                        if (flowStepListener != null) {
                            flowStepListener.endFlow(flowStep.stepId);
                        }
                        plotlineViewListenerReady.onReady(null, plotlineAudioPlayer, plotlineHaptics);
                        DebugHelper.sendDebugEvent(DebugCode.PL_E_ELEMENT_HIDDEN_BY_MARGIN_FILTER, NullSafeMap.of("stepId", FlowStep.getStepId(flowStep), "flowId", flowId));
                        return;
                    }

                    if (viewPositionWindow == null|| anchorRectScreen == null) {
                        plotlineViewListenerReady.onReady(null, plotlineAudioPlayer, plotlineHaptics);
                        DebugHelper.sendDebugEvent(DebugCode.PL_E_NULL_ANCHOR_RECTS, NullSafeMap.of("stepId", FlowStep.getStepId(flowStep), "flowId", flowId));
                        return;
                    }
                    showPageTypeFlows(flowStep, activity, actionListener, plotlineViewListenerReady, plotlineAudioPlayer, plotlineHaptics);
                }
            });
        }
    }

    /**
     * Builds page-level views. When a factory returns null, a null view is reported with null
     * player and haptics and a debug event is sent. Step types with no case here call no callback
     * at all.
     */
    public static void showPageTypeFlows(FlowStep flowStep, Activity activity, ActionListener actionListener, PlotlineViewListenerReady plotlineViewListenerReady, PlotlineAudioPlayer plotlineAudioPlayer, PlotlineHaptics plotlineHaptics) {
        PlotlineViewListener plotlineViewListener;

        String flowId = Plotline.getInstance().getFlowStore().activeFlowId;

        switch (flowStep.stepType) {
            case "MODAL":
                PlotlineDialogView dialogView = PlotlineDialogView.newInstance(activity, flowStep, actionListener);
                if (dialogView == null) {
                    plotlineViewListenerReady.onReady(null, null, null);
                    DebugHelper.sendDebugEvent(DebugCode.PL_E_VIEW_FACTORY_RETURNED_NULL, NullSafeMap.of("stepId", FlowStep.getStepId(flowStep), "flowId", flowId));
                    return;
                }
                // The modal's show and dismiss errors are logged here and do not propagate to the
                // handler in showFlow.
                plotlineViewListener = new PlotlineViewListener() {
                    @Override
                    public void show() {
                        try {
                            dialogView.show();
                        } catch (Exception e) {
                            DebugHelper.printStackTrace(e);
                        }
                    }

                    @Override
                    public void dismiss() {
                        try {
                            dialogView.dismiss();
                        } catch (Exception e) {
                            DebugHelper.printStackTrace(e);
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return dialogView != null && dialogView.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String target, String platform, Boolean isDismiss, Boolean isPlotlineInitiated) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, action, effect, target, platform, isDismiss, isPlotlineInitiated);
                        }
                    }
                };
                plotlineViewListenerReady.onReady(plotlineViewListener, plotlineAudioPlayer, plotlineHaptics);
                break;
            case "BOTTOMSHEET":
                PlotlineBottomSheetView sheetView = PlotlineBottomSheetView.newInstance(activity, flowStep, actionListener);
                if (sheetView == null) {
                    plotlineViewListenerReady.onReady(null, null, null);
                    DebugHelper.sendDebugEvent(DebugCode.PL_E_VIEW_FACTORY_RETURNED_NULL, NullSafeMap.of("stepId", FlowStep.getStepId(flowStep), "flowId", flowId));
                    return;
                }
                // Unlike the modal, show is not wrapped, so a failure reaches showFlow, which
                // clears the study-shown flag and the stored listener.
                plotlineViewListener = new PlotlineViewListener() {
                    @Override
                    public void show() {
                        sheetView.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            sheetView.dismiss();
                        } catch (Exception e) {
                            DebugHelper.printStackTrace(e);
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return sheetView != null && sheetView.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String target, String platform, Boolean isDismiss, Boolean isPlotlineInitiated) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, action, effect, target, platform, isDismiss, isPlotlineInitiated);
                        }
                    }
                };
                plotlineViewListenerReady.onReady(plotlineViewListener, plotlineAudioPlayer, plotlineHaptics);
                break;
            case "ACTIVITY":
                // FlowActivity reads the step and action listener from static state set here, so
                // the setter must run before the activity is started.
                Intent intent = new Intent(activity, FlowActivity.class);
                FlowActivity.setFlowStepAndActionListener(flowStep, actionListener);
                plotlineViewListener = new PlotlineViewListener() {
                    @Override
                    public void show() {
                        activity.startActivity(intent);
                        // The study-shown flag is cleared as soon as the activity starts, so
                        // showFlow no longer treats this step as blocking.
                        Plotline.getInstance().setStudyShown(false);
                    }

                    @Override
                    public void dismiss() {
                        // Dismissal and the showing state both go through FlowActivity's static
                        // methods, not through an instance.
                        FlowActivity.dismissActivity();
                    }

                    @Override
                    public boolean isShowing() {
                        return FlowActivity.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String target, String platform, Boolean isDismiss, Boolean isPlotlineInitiated) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, action, effect, target, platform, isDismiss, isPlotlineInitiated);
                        }
                    }
                };
                plotlineViewListenerReady.onReady(plotlineViewListener, plotlineAudioPlayer, plotlineHaptics);
                break;
            // Both full-page types are built by the same FullPageDialog factory.
            case "FULLPAGECONTENT":
            case "FULLPAGEMODAL":
                FullPageDialog fullPageView = FullPageDialog.newInstance(activity, flowStep, actionListener);
                if (fullPageView == null) {
                    plotlineViewListenerReady.onReady(null, null, null);
                    DebugHelper.sendDebugEvent(DebugCode.PL_E_VIEW_FACTORY_RETURNED_NULL, NullSafeMap.of("stepId", FlowStep.getStepId(flowStep), "flowId", flowId));
                    return;
                }
                plotlineViewListener = new PlotlineViewListener() {
                    @Override
                    public void show() {
                        fullPageView.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            fullPageView.dismiss();
                        } catch (Exception e) {
                            DebugHelper.printStackTrace(e);
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return fullPageView != null && fullPageView.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String target, String platform, Boolean isDismiss, Boolean isPlotlineInitiated) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, action, effect, target, platform, isDismiss, isPlotlineInitiated);
                        }
                    }
                };
                plotlineViewListenerReady.onReady(plotlineViewListener, plotlineAudioPlayer, plotlineHaptics);
                break;
            case "PIPVIDEO":
                // Picture-in-picture video view, with the same null-factory handling as the other
                // page types.
                PlotlinePictureInPictureView plotlinePictureInPictureView = PlotlinePictureInPictureView.newInstance(activity, actionListener, flowStep);
                if (plotlinePictureInPictureView == null) {
                    plotlineViewListenerReady.onReady(null, null, null);
                    DebugHelper.sendDebugEvent(DebugCode.PL_E_VIEW_FACTORY_RETURNED_NULL, NullSafeMap.of("stepId", FlowStep.getStepId(flowStep), "flowId", flowId));
                    return;
                }
                plotlineViewListener = new PlotlineViewListener() {
                    @Override
                    public void show() {
                        plotlinePictureInPictureView.show();
                    }

                    @Override
                    public void dismiss() {
                        try {
                            plotlinePictureInPictureView.dismiss();
                        } catch (Exception e) {
                            DebugHelper.printStackTrace(e);
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        return plotlinePictureInPictureView != null && plotlinePictureInPictureView.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String target, String platform, Boolean isDismiss, Boolean isPlotlineInitiated) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, action, effect, target, platform, isDismiss, isPlotlineInitiated);
                        }
                    }
                };
                plotlineViewListenerReady.onReady(plotlineViewListener, plotlineAudioPlayer, plotlineHaptics);
                break;
            case "FLOATER":
                PlotlineFloater floaterButton = PlotlineFloater.newInstance(activity, flowStep, actionListener);
                if (floaterButton == null) {
                    plotlineViewListenerReady.onReady(null, null, null);
                    DebugHelper.sendDebugEvent(DebugCode.PL_E_VIEW_FACTORY_RETURNED_NULL, NullSafeMap.of("stepId", FlowStep.getStepId(flowStep), "flowId", flowId));
                    return;
                }
                plotlineViewListener = new PlotlineViewListener() {
                    @Override
                    public void show() {
                        floaterButton.show();
                    }

                    @Override
                    public void dismiss() {
                        try{
                            floaterButton.dismiss();
                        } catch (Exception e) {
                            DebugHelper.printStackTrace(e);
                        }
                    }

                    @Override
                    public boolean isShowing() {
                        // No null check is needed here because the factory result was checked
                        // above.
                        return floaterButton.isShowing();
                    }

                    @Override
                    public void onAction(String stepId, String action, String effect, String target, String platform, Boolean isDismiss, Boolean isPlotlineInitiated) {
                        if (actionListener != null) {
                            actionListener.onAction(stepId, action, effect, target, platform, isDismiss, isPlotlineInitiated);
                        }
                    }
                };
                plotlineViewListenerReady.onReady(plotlineViewListener, plotlineAudioPlayer, plotlineHaptics);
                break;
        }
    }

    /**
     * Entry point for displaying one step. The study-shown flag is set here and cleared on each
     * failure path shown. After flowStep.delay the work runs through DelayRunTask: resources load,
     * the view is built, then shown on the main thread.
     */
    public static void showFlow(Activity activity, FlowStep flowStep, FlowStepListener flowStepListener) {
        // A step requested while another holds the flag is dropped with a debug event, not queued.
        if (Plotline.getInstance().getStudyShown()) {
            DebugHelper.sendDebugEvent(DebugCode.PL_E_ACTIVE_CAMPAIGN_SHOWING, null);
            return;
        }
        Plotline.getInstance().setStudyShown(true);
        // Cleared so a page-level step does not inherit the rectangle of the previous anchored
        // step.
        getInstance().activePosition = null;

        AsyncTaskHelper.executeAsyncTask(new DelayRunTask(() -> {
            ResourceLoader.loadResources(activity, flowStep, new ResourceLoader.ResourceLoaderListener() {
                @Override
                public void onResourceLoaded() {
                    Activity currentActivity = activity;
                    
                    // If the activity is not in a RESUMED state AND it's a fragment activity 
                    // AND Plotline is in NATIVE mode, use the current resumed activity.
                    if (currentActivity instanceof FragmentActivity) {
                        FragmentActivity fragmentActivity = (FragmentActivity) currentActivity;
                        // For example, if the requesting activity has paused while resources
                        // loaded, the view is built on the resumed activity instead, but only in
                        // NATIVE mode and only when a resumed activity is known.
                        if (fragmentActivity.getLifecycle().getCurrentState() != Lifecycle.State.RESUMED 
                                && Plotline.getInstance().getFramework().equals("NATIVE")
                                && Plotline.getInstance().getResumedActivity() != null) {
                            currentActivity = Plotline.getInstance().getResumedActivity();
                        }
                    }

                    getPlotlineViewListener(currentActivity, flowStep, flowStepListener, new PlotlineViewListenerReady() {
                        @Override
                        public void onReady(PlotlineViewListener plotlineViewListener, PlotlineAudioPlayer plotlineAudioPlayer, PlotlineHaptics plotlineHaptics) {
                            // The loader is dismissed in every case, before the null and disabled
                            // checks.
                            getInstance().resetActiveLoader();
                            // A missing view, Plotline being disabled, or a disabled step type
                            // aborts: the flag is released and nothing is shown.
                            if (plotlineViewListener == null || Plotline.getInstance().getShouldDisablePlotline() || Plotline.getDisabledStepTypes().contains(flowStep.stepType)) {
                                Plotline.getInstance().setStudyShown(false);
                                DebugHelper.sendDebugEvent(DebugCode.PL_E_PLOTLINE_DISABLED_OR_STEP_TYPE_DISABLED, NullSafeMap.of("stepId", FlowStep.getStepId(flowStep), "flowId", Plotline.getInstance().getFlowStore().activeFlowId));
                                return;
                            }
                            getInstance().plotlineViewListener = plotlineViewListener;
                            // Showing is posted to the main looper, so it runs on the UI thread
                            // after onReady returns.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        getInstance().plotlineViewListener.show();
                                        // Audio and haptics start only when a FlowStepListener is
                                        // given, right after onShow.
                                        if (flowStepListener != null) {
                                            flowStepListener.onShow(flowStep.stepId);
                                            plotlineAudioPlayer.start();
                                            plotlineHaptics.vibrate();
                                        }
                                    } catch (Exception e) {
                                        // A failure to show releases the flag and forgets the
                                        // listener, so the dismiss timer below then finds it null
                                        // and does nothing.
                                        Plotline.getInstance().setStudyShown(false);
                                        getInstance().plotlineViewListener = null;
                                    }
                                }
                            });

                            // A positive dismissAfter arms a timer that calls onAction with
                            // requireDismiss and isDismissed true and no effect, so the view is
                            // dismissed and the step's dismissAction runs. Zero or a negative
                            // value leaves the step up until the user acts.
                            if (flowStep.dismissAfter > 0) {
                                getInstance().delayRunTask = new DelayRunTask(() -> {
                                    if (getInstance().plotlineViewListener == null) {
                                        return;
                                    }
                                    getInstance().plotlineViewListener.onAction(flowStep.stepId, null, null, null, null, true, true);
                                }, flowStep.dismissAfter);
                                AsyncTaskHelper.executeAsyncTask(getInstance().delayRunTask);
                            }
                        }
                    });
                }

                @Override
                public void onResourceFailed(String errorMessage) {
                    // A resource failure ends the whole flow and releases the flag; no view is
                    // built and the loader is not reset here.
                    DebugHelper.log("Failed to load flow resources: " + errorMessage);
                    DebugHelper.sendDebugEvent(DebugCode.PL_E_RESOURCE_LOADING_FAILED, NullSafeMap.of("stepId", flowStep.stepId, "flowId", Plotline.getInstance().getFlowStore().activeFlowId));
                    Plotline.getInstance().setStudyShown(false);
                    if (flowStepListener != null) {
                        flowStepListener.endFlow(flowStep.stepId);
                    }
                }
            });
        }, flowStep.delay));
    }

}
