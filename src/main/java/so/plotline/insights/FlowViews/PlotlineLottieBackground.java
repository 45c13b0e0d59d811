/*
 * A Lottie animation view that, once given a reference view, measures itself to match that view's
 * measured size, so it can sit behind it as a background. The reference is held weakly, so it does
 * not keep the other view alive. If no reference is set, the reference has been collected, or
 * measuring throws, normal Lottie measurement is used.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;

import java.lang.ref.WeakReference;

import so.plotline.insights.Helpers.DebugHelper;

public class PlotlineLottieBackground extends LottieAnimationView {
    private WeakReference<View> referenceView;

    public PlotlineLottieBackground(Context context) {
        super(context);
    }

    public PlotlineLottieBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlotlineLottieBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setReferenceView(View view) {
        referenceView = new WeakReference<>(view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            if (referenceView != null) {
                View view = referenceView.get();
                if (view != null) {
                    // Uses the reference view's last measured size and ignores the incoming specs,
                    // so the reference should already be measured before this view is.
                    int width = view.getMeasuredWidth();
                    int height = view.getMeasuredHeight();
                    setMeasuredDimension(width, height);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
