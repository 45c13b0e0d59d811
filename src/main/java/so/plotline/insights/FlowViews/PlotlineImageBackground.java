/*
 * An ImageView that sizes itself to match another view. onMeasure copies the reference view's last
 * measured width and height. With no reference, a collected one or an error, it measures normally.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import java.lang.ref.WeakReference;

import so.plotline.insights.Helpers.DebugHelper;

public class PlotlineImageBackground extends AppCompatImageView {
    /**
     * Held weakly so this view does not keep the reference view alive; once that view is
     * collected, measuring falls back to normal.
     */
    private WeakReference<View> referenceView;

    public PlotlineImageBackground(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PlotlineImageBackground(Context context) {
        super(context);
    }

    public PlotlineImageBackground(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setReferenceView(View view) {
        this.referenceView = new WeakReference<>(view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            if (referenceView != null) {
                View refView = referenceView.get();
                if (refView != null) {
                    // Uses the reference's most recent measure pass, so the reference must be
                    // measured before this view to give current sizes; the incoming measure specs
                    // are ignored.
                    final int referenceWidth = refView.getMeasuredWidth();
                    final int referenceHeight = refView.getMeasuredHeight();
                    setMeasuredDimension(referenceWidth, referenceHeight);
                } else {
                    // Reference view is gone; a measured size must still be set
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } catch (Exception e) {
            // Errors are logged, and normal measuring still runs because onMeasure must end with a
            // measured size.
            DebugHelper.printStackTrace(e);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
