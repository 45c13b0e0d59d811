package so.plotline.insights.FlowViews;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.RelativeLayout;

/**
 * Container for a horizontally swiped view (the carousel's pager and indicators) that keeps a
 * parent scroll view from taking horizontal swipes; mostly vertical drags go back to the parent.
 */
public class PlotlineTouchInterceptor extends RelativeLayout {
    private float startX, startY;

    public PlotlineTouchInterceptor(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ViewParent parent = getParent();
        if (parent != null) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startX = ev.getX();
                startY = ev.getY();
                parent.requestDisallowInterceptTouchEvent(true);
            } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                parent.requestDisallowInterceptTouchEvent(Math.abs(ev.getX() - startX) >= Math.abs(ev.getY() - startY));
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
