package so.plotline.insights.FlowViews.CoachmarkViews;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.getkeepsafe.taptargetview.TapTargetView;

import so.plotline.insights.FlowViews.PlotlineContentView;

/**
 * A COACHMARK step: the library's TapTargetView draws the dim, the outer circle and the target,
 * and the step content sits above or below the target, whichever side has more room. The view is
 * added to the decor by its caller and takes itself off once the TapTargetView is dismissed.
 */
public class PlotlineCoachmarkView extends FrameLayout {
    // TapTargetView's padding between the target and its ring, in dp.
    static final int TARGET_PADDING = 20;

    /**
     * Also read in onLayout for the target's bounds and radius.
     */
    final TapTarget target;
    final TapTargetView tapTargetView;
    FrameLayout contentHolder;
    /**
     * Stops a second dismiss from dismissing the TapTargetView again.
     */
    boolean isDismissed = false;

    public static class Listener {
        public void onTargetClick(PlotlineCoachmarkView view) {
            view.dismiss(true);
        }

        public void onTargetCancel(PlotlineCoachmarkView view) {
            view.dismiss(false);
        }

        public void onTargetDismissed(PlotlineCoachmarkView view, boolean userInitiated) {
        }
    }

    public PlotlineCoachmarkView(Context context, ViewGroup decor, ViewGroup boundingParent, TapTarget target, Listener listener) {
        super(context);
        this.target = target;
        // With no listener given, the default one still dismisses on a target tap and on a cancel.
        final Listener userListener = listener != null ? listener : new Listener();
        tapTargetView = new TapTargetView(context, this, boundingParent, target, new TapTargetView.Listener() {
            @Override
            public void onTargetClick(TapTargetView view) {
                userListener.onTargetClick(PlotlineCoachmarkView.this);
            }

            @Override
            public void onTargetCancel(TapTargetView view) {
                userListener.onTargetCancel(PlotlineCoachmarkView.this);
            }

            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                // Posted, as this also runs while the decor is detaching this view.
                post(() -> decor.removeView(PlotlineCoachmarkView.this));
                // Runs after the removal is posted, so the listener sees this view still attached.
                userListener.onTargetDismissed(PlotlineCoachmarkView.this, userInitiated);
            }
        });
        // Added first, so the content holder added later draws above it.
        addView(tapTargetView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        View contentView = target.flowStep == null ? null
                : PlotlineContentView.buildContentView(target.activity != null ? target.activity : context, target.flowStep, target.actionListener);
        if (contentView != null) {
            // Clickable, so taps on the content never reach the TapTargetView beneath as a cancel.
            contentHolder = new FrameLayout(context);
            contentHolder.setClickable(true);
            contentHolder.addView(contentView);
            // Starts transparent; onAttachedToWindow fades it in.
            contentHolder.setAlpha(0f);
            addView(contentHolder, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Comes in once the TapTargetView has expanded its circle.
        if (contentHolder != null) {
            // It waits 250 ms, then fades in over 250 ms.
            contentHolder.animate().alpha(1f).setStartDelay(250).setDuration(250);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (contentHolder == null) return;
        // Target bounds are in window coordinates, taken relative to this view as TapTargetView does.
        Rect bounds = target.bounds();
        int[] offset = new int[2];
        getLocationOnScreen(offset);
        int cx = bounds.centerX() - offset[0];
        int cy = bounds.centerY() - offset[1];
        // Distance from the target's centre to the ring's edge. For example, radius 44 plus
        // padding 20 is 64 dp, which is 128 px at density 2.
        int reach = UiUtil.dp(getContext(), target.radius + TARGET_PADDING);
        int w = contentHolder.getMeasuredWidth();
        int h = contentHolder.getMeasuredHeight();
        // Centred on the target but kept inside this view. For example, with width 1080, w 600 and
        // cx 1000, x = min(480, 700) = 480. When w is wider than the view, x is 0.
        int x = Math.max(0, Math.min(getWidth() - w, cx - w / 2));
        // A target in the lower half puts the content above the ring; otherwise it goes below.
        int y = cy > getHeight() / 2 ? cy - reach - h : cy + reach;
        contentHolder.layout(x, y, x + w, y + h);
    }

    public void dismiss(boolean tappedTarget) {
        // Only the first call acts, whether it came from a tap, a cancel or the caller.
        if (isDismissed) return;
        isDismissed = true;
        if (contentHolder != null) {
            // Stops the fade-in so it cannot bring the hidden content back.
            contentHolder.animate().cancel();
            contentHolder.setVisibility(GONE);
        }
        tapTargetView.dismiss(tappedTarget);
    }

    public boolean isVisible() {
        // False as soon as dismiss is called, even while the TapTargetView is still animating out.
        return !isDismissed && tapTargetView.isVisible();
    }
}
