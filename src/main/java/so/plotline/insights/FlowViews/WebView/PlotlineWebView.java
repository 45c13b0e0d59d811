/*
 * Shows a flow step's web content with JavaScript and DOM storage enabled, loading either inline
 * HTML or a URL taken from the StepLayout. Page script calls Plotline.onClick, which passes
 * through PlotlineInterface and the listener built in the constructor to triggerWebViewCallback.
 * That method hands the action and the currently active step id to the ActionListener given by
 * setActionListener; actions that arrive before a listener is set are dropped. The chrome client
 * moves full-screen custom views, such as video, into a full-screen dialog, saving the activity's
 * system UI flags and requested orientation on show and restoring them on hide.
 */
package so.plotline.insights.FlowViews.WebView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import so.plotline.insights.Flows;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.R;
import so.plotline.insights.Track;

public class PlotlineWebView extends WebView {

    private PlotlineWebChromeClient mWebChromeClient;
    private Flows.ActionListener mActionListener;
    /**
     * Immersive full-screen flags that hide the status and navigation bars, applied to the
     * full-screen dialog's root view once it is shown.
     */
    private static final int FULL_SCREEN_SETTING =  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    /**
     * Host activity resolved from the constructor's context; the chrome client reads and restores
     * its window flags and orientation through it.
     */
    Activity activity;

    @SuppressLint("SetJavaScriptEnabled")
    public PlotlineWebView(@NonNull Context context, StepLayout stepLayout) {
        super(context);
        activity = Track.getActivity(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // setMediaPlaybackRequiresUserGesture exists only from API 17, so older devices keep the
        // default, where media needs a tap before it plays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        mWebChromeClient = new PlotlineWebChromeClient();
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        setWebChromeClient(mWebChromeClient);
        // Markup containing both html tags, the opening one with or without attributes, is loaded
        // inline against the step's base URL so relative links resolve; any other value is
        // treated as a URL and loaded directly.
        if (stepLayout.value.contains("<html") && stepLayout.value.contains("</html>")) {
            this.loadDataWithBaseURL(stepLayout.webViewSettings.baseUrl,
                    stepLayout.value,
                    "text/html",
                    "UTF-8",
                    null);
        } else {
            this.loadUrl(stepLayout.value);
        }
        // Exposed to page script as the global Plotline object; each JavaScript call to
        // Plotline.onClick ends in triggerWebViewCallback.
        this.addJavascriptInterface(new PlotlineInterface(context, new PlotlineWebViewListener() {
            @Override
            public void onClick(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
                triggerWebViewCallback(stepId, action, effect, target, platform, requireDismiss, isDismissed);
            }
        }), "Plotline");
    }

    public void setActionListener(Flows.ActionListener actionListener) {
        mActionListener = actionListener;
    }

    public void triggerWebViewCallback(String stepId, String action, String effect, String target, String platform, Boolean requireDismiss, Boolean isDismissed) {
        if (mActionListener != null) {
            mActionListener.onAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
        }
    }

    public class PlotlineInterface {
        Context mContext;
        PlotlineWebViewListener plotlineWebViewListener;

        public PlotlineInterface(Context context, PlotlineWebViewListener plotlineWebViewListener) {
            this.mContext = context;
            this.plotlineWebViewListener = plotlineWebViewListener;
        }

        /**
         * Called by page script on the WebView's JavaScript bridge thread, not the main thread, so
         * the listener runs there too. The page passes no step id; the one active in Flows at the
         * moment of the click is used. Exceptions are logged, not thrown back into the bridge.
         */
        @JavascriptInterface
        public void onClick(String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed) {
            try {
                if (plotlineWebViewListener != null) {
                    plotlineWebViewListener.onClick(Flows.getActiveStepId(), action, effect, target, platform, requireDismiss, isDismissed);
                }
            } catch (Exception ex) {
                DebugHelper.printStackTrace(ex);
            }
        }
    }

    public interface PlotlineWebViewListener {
        public void onClick(String stepId, String action, String effect, String target, String platform, boolean requireDismiss, boolean isDismissed);
    }

    private class PlotlineWebChromeClient extends WebChromeClient {

        private View mCustomView;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        private int mOriginalSystemUiVisibility;
        private int mOriginalOrientation;
        private AlertDialog mFullScreenDialog;

        /**
         * Dismisses the dialog first, then restores the saved UI flags and orientation, and
         * finally tells the WebView through the saved callback that the custom view is gone.
         */
        public void onHideCustomView()
        {
            try {
                if(mFullScreenDialog != null) {
                    mFullScreenDialog.dismiss();
                    mFullScreenDialog = null;
                }
                activity.getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
                activity.setRequestedOrientation(this.mOriginalOrientation);
                this.mCustomViewCallback.onCustomViewHidden();
                this.mCustomView = null;
            } catch (Exception ex) {
                DebugHelper.printStackTrace(ex);
            }
        }

        /**
         * A show request while a view is already shown only hides the current one; the new view is
         * not displayed. Otherwise the activity's UI flags and orientation are saved before
         * anything changes them.
         */
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
        {
            try {
                if (this.mCustomView != null)
                {
                    onHideCustomView();
                    return;
                }
                this.mCustomView = view;
                this.mOriginalSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
                this.mOriginalOrientation = activity.getRequestedOrientation();
                this.mCustomViewCallback = callback;

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.FullScreenDialogStyle);
                // Back presses cannot dismiss the dialog, so it closes only through
                // onHideCustomView, which restores the saved state.
                builder.setCancelable(false);
                mFullScreenDialog = builder.create();
                ((FrameLayout) mFullScreenDialog.getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                Window window = mFullScreenDialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams layoutParamsDialog = window.getAttributes();
                    layoutParamsDialog.width = WindowManager.LayoutParams.MATCH_PARENT;
                    layoutParamsDialog.height = WindowManager.LayoutParams.MATCH_PARENT;
                }
                mFullScreenDialog.show();
                // Hides the bars for the dialog's own window; the activity's flags were saved
                // above and are put back on hide.
                mFullScreenDialog.getWindow().getDecorView().getRootView().setSystemUiVisibility(FULL_SCREEN_SETTING);
                // USER orientation follows the device sensor under the user's rotation setting, so
                // full-screen video can turn to landscape; the earlier orientation is restored on
                // hide.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            } catch (Exception ex) {
                DebugHelper.printStackTrace(ex);
            }
        }

        /**
         * A new 10x10 ARGB_8888 bitmap is fully transparent, so this replaces the WebView's
         * default poster image, shown before a video starts, with an invisible one.
         */
        @Override
        public Bitmap getDefaultVideoPoster() {
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        }
    }
}
