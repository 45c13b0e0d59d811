package so.plotline.insights.Helpers;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/*
Registers a callback against a userRewardId. revealReward invokes the callback
as long as its target has not been garbage collected.
 */
public class RewardsListener {
    private static RewardsListener sharedInstance = new RewardsListener();

    public static RewardsListener getInstance() {
        return sharedInstance;
    }

    private static class WeakCallback {
        private WeakReference<Object> target;
        private Callback callback;

        public WeakCallback(Object target, Callback callback) {
            this.target = new WeakReference<>(target);
            this.callback = callback;
        }

        public WeakReference<Object> getTarget() {
            return this.target;
        }

        public Callback getCallback() {
            return this.callback;
        }
    }

    public interface Callback {
        public abstract void call(boolean scratchOffCompletely);
    }

    private Map<String, WeakCallback> rewardCallbacks;

    public RewardsListener() {
        rewardCallbacks = new HashMap<>();
    }

    /**
     * A second registration for the same id replaces the earlier callback.
     */
    public void registerRewardsCallback(String userRewardId, Object target, Callback callback) {
        // The target is held weakly so that registering does not keep it alive
        rewardCallbacks.put(userRewardId, new WeakCallback(target, callback));
    }

    /**
     * The callback always receives true. An entry is dropped only when its target has been
     * collected or nothing was registered, so a live callback can be revealed many times.
     */
    public void revealReward(String userRewardId) {
        if (userRewardId != null) {
            // Check to ensure that the callback target is not dead
            WeakCallback wrapper = rewardCallbacks.get(userRewardId);

            if (wrapper != null && wrapper.getTarget().get() != null) {
                wrapper.getCallback().call(true);
            } else {
                DebugHelper.log("No callback registered or callback target has been garbage " +
                    "collected for rewardId " + userRewardId);
                rewardCallbacks.remove(userRewardId);
            }
        }
    }
}
