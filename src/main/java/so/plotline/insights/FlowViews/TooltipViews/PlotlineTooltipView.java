package so.plotline.insights.FlowViews.TooltipViews;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import so.plotline.insights.FlowViews.PlotlineContentView;
import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.Flows;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.PlotlineColors;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.ViewPosition;

/**
 * Shows TOOLTIP, SPOTLIGHT and BANNER steps: a full-window layer on the activity's decor view that
 * places the step content beside its anchor (flowStep.position TOP, BOTTOM, LEFT or RIGHT), with an
 * arrow pointing at the anchor and, when showBackdrop is set, a backdrop with a hole that lights the
 * anchor. Without a backdrop, touches outside the content fall through to the app.
 */
public class PlotlineTooltipView extends FrameLayout implements Flows.PlotlineViewListener {
    static final int ANIMATION_DURATION = 300;

    final Activity activity;
    final FlowStep flowStep;
    final Flows.ActionListener actionListener;
    // Window coordinates of the anchor, offsets applied; the layer sits at the window origin.
    final RectF anchorRect;
    final View contentView;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();
    View anchorView;
    ViewTreeObserver.OnPreDrawListener anchorListener;
    ObjectAnimator bounceAnimator;
    boolean isShowing = false;

    public static class Builder {
        Activity activity;
        FlowStep flowStep;
        RectF anchorRect;
        RectF anchorRectScreen;
        Flows.ActionListener actionListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder flowStep(FlowStep flowStep) {
            this.flowStep = flowStep;
            return this;
        }

        public Builder anchorRect(RectF anchorRect) {
            this.anchorRect = anchorRect;
            return this;
        }

        // Flows hands the same window rect here, so placement and touches use anchorRect only.
        public Builder anchorRectScreen(RectF anchorRectScreen) {
            this.anchorRectScreen = anchorRectScreen;
            return this;
        }

        public Builder actionListener(Flows.ActionListener actionListener) {
            this.actionListener = actionListener;
            return this;
        }

        // Null when the step content cannot be built, like PlotlineDialogView.newInstance.
        public PlotlineTooltipView build() {
            View contentView = PlotlineContentView.buildContentView(activity, flowStep, actionListener);
            if (contentView == null) {
                return null;
            }
            return new PlotlineTooltipView(this, contentView);
        }
    }

    PlotlineTooltipView(Builder builder, View contentView) {
        super(builder.activity);
        this.activity = builder.activity;
        this.flowStep = builder.flowStep;
        this.actionListener = builder.actionListener;
        this.anchorRect = new RectF(builder.anchorRect);
        this.contentView = contentView;
        setWillNotDraw(false);
        addView(contentView);
    }

    /**
     * Keeps the content at the anchor while the anchor moves, e.g. in a scrolling list.
     */
    public void setupScrollListener(View anchor) {
        anchorView = anchor;
        anchorListener = () -> {
            RectF rect = new ViewPosition(null, PlotlineFlowUtils.calculeRectInWindow(anchor))
                    .getViewPositionWindow(flowStep.layout.offsetX, flowStep.layout.offsetY);
            if (!rect.equals(anchorRect)) {
                anchorRect.set(rect);
                requestLayout();
                invalidate();
            }
            return true;
        };
        anchor.getViewTreeObserver().addOnPreDrawListener(anchorListener);
    }

    @Override
    public void show() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        isShowing = true;
        runTransition(flowStep.transitionIn, true, null);
        if (flowStep.showAnimation) {
            // The content bobs towards its anchor; the arrow is redrawn with it.
            boolean vertical = !flowStep.position.equals("LEFT") && !flowStep.position.equals("RIGHT");
            float shift = PlotlineFlowUtils.pxFromDp(flowStep.position.equals("TOP") || flowStep.position.equals("LEFT") ? 4 : -4);
            bounceAnimator = ObjectAnimator.ofFloat(contentView, vertical ? "translationY" : "translationX", 0f, shift);
            bounceAnimator.setDuration(ANIMATION_DURATION * 2);
            bounceAnimator.setRepeatCount(ValueAnimator.INFINITE);
            bounceAnimator.setRepeatMode(ValueAnimator.REVERSE);
            bounceAnimator.addUpdateListener(animation -> invalidate());
            bounceAnimator.start();
        }
    }

    @Override
    public void dismiss() {
        if (!isShowing) return;
        isShowing = false;
        if (anchorView != null && anchorView.getViewTreeObserver().isAlive()) {
            anchorView.getViewTreeObserver().removeOnPreDrawListener(anchorListener);
        }
        if (bounceAnimator != null) {
            bounceAnimator.cancel();
        }
        runTransition(flowStep.transitionOut, false, () -> {
            try {
                ViewParent parent = getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(this);
                }
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }
        });
    }

    @Override
    public boolean isShowing() {
        return isShowing;
    }

    @Override
    public void onAction(String stepId, String action, String effect, String target, String platform, Boolean requireDismiss, Boolean isDismissed) {
        if (actionListener != null) actionListener.onAction(stepId, action, effect, target, platform, requireDismiss, isDismissed);
    }

    // FADE fades the whole layer, SCALE also scales the content; NONE (or anything else) is instant.
    void runTransition(String transition, boolean in, Runnable endAction) {
        boolean scale = FlowStep.TRANSITION_SCALE.equals(transition);
        if (!scale && !FlowStep.TRANSITION_FADE.equals(transition)) {
            if (endAction != null) endAction.run();
            return;
        }
        float from = in ? 0f : 1f;
        float to = in ? 1f : 0f;
        setAlpha(from);
        ViewPropertyAnimator animator = animate().alpha(to).setDuration(ANIMATION_DURATION);
        if (endAction != null) animator.withEndAction(endAction);
        if (scale) {
            contentView.setScaleX(from);
            contentView.setScaleY(from);
            contentView.animate().scaleX(to).scaleY(to).setDuration(ANIMATION_DURATION);
        }
    }

    // The lit area: the anchor widened by spotlightPadding on every side.
    RectF holeRect() {
        RectF hole = new RectF(anchorRect);
        float padding = PlotlineFlowUtils.pxFromDp(flowStep.spotlightPadding);
        hole.inset(-padding, -padding);
        return hole;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        RectF hole = holeRect();
        MarginLayoutParams lp = (MarginLayoutParams) contentView.getLayoutParams();
        int w = contentView.getMeasuredWidth();
        int h = contentView.getMeasuredHeight();
        float gap = PlotlineFlowUtils.pxFromDp(flowStep.arrowHeight);
        float x;
        float y;
        switch (flowStep.position) {
            case "BOTTOM":
                x = hole.centerX() - w / 2f;
                y = hole.bottom + gap;
                break;
            case "LEFT":
                x = hole.left - gap - w;
                y = hole.centerY() - h / 2f;
                break;
            case "RIGHT":
                x = hole.right + gap;
                y = hole.centerY() - h / 2f;
                break;
            default:
                x = hole.centerX() - w / 2f;
                y = hole.top - gap - h;
                break;
        }
        // The content's own margins keep it off the window edges.
        int l = (int) Math.max(lp.leftMargin, Math.min(getWidth() - lp.rightMargin - w, x));
        int t = (int) Math.max(lp.topMargin, Math.min(getHeight() - lp.bottomMargin - h, y));
        contentView.layout(l, t, l + w, t + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF hole = holeRect();
        if (flowStep.showBackdrop) {
            path.reset();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            float radius = PlotlineFlowUtils.pxFromDp(flowStep.spotlightRadius);
            path.addRoundRect(hole, radius, radius, Path.Direction.CW);
            paint.setColor(PlotlineColors.checkColorHexCode(flowStep.backdropColor) ? Color.parseColor(flowStep.backdropColor) : Color.BLACK);
            canvas.drawPath(path, paint);
        }

        float halfWidth = PlotlineFlowUtils.pxFromDp(flowStep.arrowWidth) / 2;
        float height = PlotlineFlowUtils.pxFromDp(flowStep.arrowHeight);
        if (halfWidth <= 0 || height <= 0) return;
        // The arrow's base sits on the content edge facing the anchor, centred on the anchor as
        // far as the content allows; its tip points at the anchor.
        float left = contentView.getX();
        float top = contentView.getY();
        float right = left + contentView.getWidth();
        float bottom = top + contentView.getHeight();
        float cx = Math.max(left + halfWidth, Math.min(right - halfWidth, hole.centerX()));
        float cy = Math.max(top + halfWidth, Math.min(bottom - halfWidth, hole.centerY()));
        path.reset();
        path.setFillType(Path.FillType.WINDING);
        switch (flowStep.position) {
            case "BOTTOM":
                path.moveTo(cx - halfWidth, top);
                path.lineTo(cx, top - height);
                path.lineTo(cx + halfWidth, top);
                break;
            case "LEFT":
                path.moveTo(right, cy - halfWidth);
                path.lineTo(right + height, cy);
                path.lineTo(right, cy + halfWidth);
                break;
            case "RIGHT":
                path.moveTo(left, cy - halfWidth);
                path.lineTo(left - height, cy);
                path.lineTo(left, cy + halfWidth);
                break;
            default:
                path.moveTo(cx - halfWidth, bottom);
                path.lineTo(cx, bottom + height);
                path.lineTo(cx + halfWidth, bottom);
                break;
        }
        path.close();
        String bgColor = flowStep.layout.styles.bgColor;
        paint.setColor(PlotlineColors.checkColorHexCode(bgColor) ? Color.parseColor(bgColor) : Color.WHITE);
        canvas.drawPath(path, paint);
    }

    /**
     * Reached only by touches the content did not take. A tap on the lit anchor goes through to it
     * unless shouldDisableHighlightedButton; other taps close the step, except on a sticky step
     * without backdrop or one whose dismissAfter is DISMISS_DISABLED. Only a backdrop holds the
     * touches back from the app.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        if (x >= contentView.getX() && x <= contentView.getX() + contentView.getWidth()
                && y >= contentView.getY() && y <= contentView.getY() + contentView.getHeight()) {
            return true;
        }
        if (holeRect().contains(x, y)) {
            if (flowStep.shouldDisableHighlightedButton) {
                return true;
            }
            onAction(flowStep.stepId, null, null, null, null, true, true);
            return false;
        }
        if (!flowStep.showBackdrop) {
            if (!flowStep.isSticky) {
                onAction(flowStep.stepId, null, null, null, null, true, true);
            }
            return false;
        }
        if (flowStep.dismissAfter != FlowStep.DISMISS_DISABLED) {
            onAction(flowStep.stepId, null, null, null, null, true, true);
        }
        return true;
    }
}
