/*
 * Keeps one process-wide LRU cache of at most 20 Lottie compositions keyed by URL, reached through
 * a lazily built holder singleton. preloadAnimation downloads a composition, stores it under its
 * URL and then tells the caller's listener, so get can return it later, or null if it is not yet
 * loaded or was evicted. loadAnimationFromUrl is static and skips the cache, setting and playing
 * the composition on a view once it loads.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.util.LruCache;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieListener;
import com.airbnb.lottie.LottieTask;

import so.plotline.insights.FlowViews.PlotlineLottieListener;

public class LottieCache {
    /**
     * LruCache counts entries here, not bytes, because sizeOf is not overridden and so each
     * composition counts as 1.
     */
    private static final int CACHE_SIZE = 20;
    private LruCache<String, LottieComposition> cache;
    private LottieCache() {
        this.cache = new LruCache<>(CACHE_SIZE);
    }
    /**
     * INSTANCE is built on the first getInstance call, when the JVM initializes Holder, which
     * happens once even across threads.
     */
    private static class Holder {
        private static final LottieCache INSTANCE = new LottieCache();
    }
    public static LottieCache getInstance() {
        return Holder.INSTANCE;
    }
    public void put(String key, LottieComposition animation) {
        cache.put(key, animation);
    }
    public LottieComposition get(String key) {
        return cache.get(key);
    }

    public void preloadAnimation(Context context, String url, PlotlineLottieListener lottieLoadedListener) {
        try {
            // A null or empty URL starts no download, and the listener is never called.
            if (url != null && !url.isEmpty()) {
                LottieCompositionFactory.fromUrl(context, url).addListener(new LottieListener<LottieComposition>() {
                    @Override
                    public void onResult(LottieComposition result) {
                        // The composition is stored before onLoaded runs, so the listener can
                        // already fetch it with get(url).
                        LottieCache.this.put(url, result);
                        lottieLoadedListener.onLoaded();
                    }
                });
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

   public static void loadAnimationFromUrl(Context context, LottieAnimationView lottieAnimationView, String animationUrl) {
        try {
            LottieTask<LottieComposition> task = LottieCompositionFactory.fromUrl(context, animationUrl);
            // Only a success listener is attached, so a failed download leaves the view unchanged.
            task.addListener(composition -> {
                lottieAnimationView.setComposition(composition);
                lottieAnimationView.playAnimation();
            });
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
   }
}
