/*
 * Shows a full-screen loading overlay: a PopupWindow whose content is a coloured FrameLayout with
 * a centred image loaded from a URL, which fades in over 200 ms. The constructor builds the
 * content. showLoader displays it over the display activity and schedules an automatic dismiss.
 * dismiss reposts to the main looper, so any thread can call it. If no display activity is found,
 * nothing is built or shown.
 */
package so.plotline.insights.Modal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.LoaderSettings;
import so.plotline.insights.Plotline;
import so.plotline.insights.Track;

public class PlotlineLoader extends PopupWindow {
    private final LoaderSettings loaderSettings;
    private View backgroundView;
    private Handler dismissHandler;
    /**
     * Comes from Track.getDisplayActivity; showLoader casts it to Activity, and when it is null
     * both initialize and showLoader do nothing.
     */
    private Context context;

    public PlotlineLoader(LoaderSettings loaderSettings) {
        super(Plotline.getInstance().getResumedActivity());
        this.loaderSettings = loaderSettings;
        this.dismissHandler = new Handler(Looper.getMainLooper());
        this.context = Track.getDisplayActivity(null);
        initialize(context);
    }

    private void initialize(Context context) {
        try {
            if (context == null) return;
            backgroundView = new FrameLayout(context);
            // bgColor must be a string Color.parseColor accepts; otherwise the exception is logged
            // and the rest of the setup is skipped.
            backgroundView.setBackgroundColor(Color.parseColor(loaderSettings.bgColor));

            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setContentView(backgroundView);
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

            // The popup takes focus and ignores outside touches; with clipping off it may extend
            // past the screen edges.
            setFocusable(true);
            setOutsideTouchable(false);
            setClippingEnabled(false);

            ImageView imageView = new ImageView(context);
            // The image width converts loaderWidth from dp; the height wraps the loaded image, and
            // gravity centres it in the overlay.
            imageView.setLayoutParams(new FrameLayout.LayoutParams(
                    (int)PlotlineFlowUtils.pxFromDp(loaderSettings.loaderWidth),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
            ));
            PlotlineFlowUtils.loadImageIntoImageView(loaderSettings.loaderUrl, context, imageView);
            ((FrameLayout)backgroundView).addView(imageView);
            // Starting fully transparent and animating to opaque gives the 200 ms fade-in.
            backgroundView.setAlpha(0f);
            backgroundView.animate().alpha(1f).setDuration(200).start();
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    public void showLoader() {
        try {
            if (context == null) return;

            View rootView = ((Activity)context).getWindow().getDecorView().getRootView();
            showAtLocation(rootView, Gravity.CENTER, 0, 0);
            setupAutoDismiss();
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    private void setupAutoDismiss() {
        try {
            // maxDuration is in milliseconds; zero or less means no automatic dismissal, while
            // 3000 closes the loader three seconds after showLoader.
            if (loaderSettings.maxDuration > 0) {
                dismissHandler.postDelayed(() -> {
                    dismiss();
                }, loaderSettings.maxDuration);
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    @Override
    public void dismiss() {
        // Posting to the main looper lets background threads and the delayed timer call this; the
        // popup closes on a later main-thread pass, not before this method returns.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                super.dismiss();
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }
        });
    }
}
