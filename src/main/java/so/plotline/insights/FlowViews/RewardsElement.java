/*
 * Shows one of two prebuilt content layouts: index 0 before a reward is revealed, index 1 after it
 * is revealed. The factory returns null when fewer than two layouts exist. `setupView` rebuilds
 * the children on the main thread. If the reward is still hidden, `registerCallback` subscribes to
 * the shared `RewardsListener` by `userRewardId`, and its callback stores the new flag and
 * rebuilds the view.
 */
package so.plotline.insights.FlowViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import so.plotline.insights.Flows;
import so.plotline.insights.Helpers.RewardsListener;
import so.plotline.insights.Helpers.Utils;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.RewardSettings;
import so.plotline.insights.Models.StepLayout;

@SuppressLint("ViewConstructor")
public class RewardsElement extends FrameLayout {
    RewardSettings rewardSettings;
    View revealedLayout;
    View unrevealedLayout;
    double height, width;
    Flows.ActionListener actionListener;
    FlowStep flowStep;

    public RewardsElement(Context context, StepLayout layout, FlowStep flowStep, Flows.ActionListener actionListener) {
        super(context);
        this.rewardSettings = layout.rewardSettings;
        this.height = layout.height.floatValue();
        this.width = layout.width.floatValue();
        this.flowStep = flowStep;
        this.actionListener = actionListener;
        // Child layouts are built only when at least two exist; otherwise both stay null and
        // `setupView` adds nothing.
        if (layout.layouts.size() > 1) {
            this.revealedLayout = PlotlineContentView.buildLayout(context, layout.layouts.get(1), flowStep, actionListener, false, false);
            this.unrevealedLayout = PlotlineContentView.buildLayout(context, layout.layouts.get(0), flowStep, actionListener, false, false);
        }
        setupView();
        registerCallback();
    }

    public static RewardsElement getRewardsElement(Context context, StepLayout layout, FlowStep flowStep, Flows.ActionListener actionListener) {
        if (layout.layouts.size() < 2) {
            return null;
        }
        return new RewardsElement(context, layout, flowStep, actionListener);
    }

    private void setupView() {
        Handler handler = new Handler(Looper.getMainLooper());
        // The work is posted to the main looper, so it may be called from any thread.
        // `getLayoutParams()` inside it assumes a parent has assigned layout params by the time it
        // runs.
        handler.post(() -> {
            if (rewardSettings != null) {
                // Clearing first lets a rerun after reveal swap the content instead of stacking
                // it.
                removeAllViews();
                // Only positive sizes override the container's layout params.
                if (width > 0) {
                    this.getLayoutParams().width = Utils.getFormattedSize(width);
                }
                if (height > 0) {
                    this.getLayoutParams().height = Utils.getFormattedSize(height);
                }
                if (rewardSettings.revealed) {
                    if (revealedLayout != null) {
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Utils.getFormattedSize(width), Utils.getFormattedSize(height));
                        this.addView(revealedLayout, layoutParams);
                    }
                } else {
                    if (unrevealedLayout != null) {
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Utils.getFormattedSize(width), Utils.getFormattedSize(height));
                        this.addView(unrevealedLayout, layoutParams);
                    }
                }
            }
        });
    }

    private void registerCallback() {
        if (rewardSettings != null && !rewardSettings.revealed) {
            // Registration happens only while the reward is unrevealed; the callback updates the
            // flag and rebuilds the view.
            RewardsListener.getInstance().registerRewardsCallback(rewardSettings.userRewardId, this, revealed -> {
                rewardSettings.revealed = revealed;
                setupView();
            });
        }
    }
}
