package so.plotline.insights.FlowViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import org.json.JSONArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LottieCache;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StepStyles;

/**
 * Static helpers shared by the flow views: unit and screen sizes, view rectangles, image loading,
 * local paths of downloaded media, and Liquid tags in step texts.
 */
public class PlotlineFlowUtils {
    /**
     * A Liquid output tag such as {{ first_name }} or {{ first_name | default: "there" }}.
     * Group 1 is the attribute name; groups 2 to 4 hold a default given as the first filter.
     * Other filters are ignored.
     */
    private static final Pattern LIQUID_TAG = Pattern.compile(
            "\\{\\{\\s*([^|}]+?)\\s*(?:\\|\\s*default\\s*:\\s*(?:\"([^\"]*)\"|'([^']*)'|([^|}\\s]+))\\s*)?(?:\\|[^}]*)?\\}\\}");

    public interface ImagePrefetchCallback {
        void onImageReady();

        void onImageFailed();
    }

    /**
     * System metrics ignore any per-context configuration, so results can differ from a view's own
     * resources.
     */
    private static DisplayMetrics systemMetrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    /**
     * For example, 16 dp at density 2.75 gives 44 px.
     */
    public static float pxFromDp(float dp) {
        return dp * systemMetrics().density;
    }

    public static float dpFromPx(float px) {
        return px / systemMetrics().density;
    }

    /**
     * Screen height in px as the context sees it, less offsetPx; a null context reads the system.
     */
    public static int getScreenHeight(Context context, int offsetPx) {
        // The context's metrics can differ from the system's, for example in multi-window mode.
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return resources.getDisplayMetrics().heightPixels - offsetPx;
    }

    public static int getScreenWidth(Context context, int offsetPx) {
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return resources.getDisplayMetrics().widthPixels - offsetPx;
    }

    public static int getScreenHeightDisplayMetrics() {
        return systemMetrics().heightPixels;
    }

    public static int getScreenWidthDisplayMetrics() {
        return systemMetrics().widthPixels;
    }

    public static int getScreenHeightDisplayMetricsInDp() {
        // Truncated: 2400 px at density 2.75 is 872.7 dp, which gives 872.
        return (int) dpFromPx(systemMetrics().heightPixels);
    }

    public static int getScreenWidthDisplayMetricsInDp() {
        return (int) dpFromPx(systemMetrics().widthPixels);
    }

    /**
     * Screen coordinates. They differ from the window coordinates below when the window does not
     * start at the screen's origin, as with a dialog.
     */
    public static RectF calculeRectOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public static RectF calculeRectInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new RectF(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * True when the rect lies wholly inside the screen after its edges are moved in by the
     * marginFilter, given in dp as [top, right, bottom, left] like the layouts' margins. A null
     * filter checks the plain screen.
     */
    public static boolean isViewVisibleInScreen(Activity activity, RectF rect, JSONArray marginFilter) {
        if (rect == null) {
            return false;
        }
        // Missing or non-numeric entries stay 0, and entries past the fourth are ignored. For
        // example, [10, 0, 0, 0] at density 3 requires top to be at least 30 px.
        float[] margins = new float[4];
        for (int i = 0; marginFilter != null && i < Math.min(4, marginFilter.length()); i++) {
            margins[i] = pxFromDp((float) marginFilter.optDouble(i, 0));
        }
        // An edge lying exactly on the limit still counts as inside.
        return rect.top >= margins[0]
                && rect.right <= getScreenWidth(activity, 0) - margins[1]
                && rect.bottom <= getScreenHeight(activity, 0) - margins[2]
                && rect.left >= margins[3];
    }

    /**
     * An image of sizePx square placed in a FrameLayout by gravity and margins; null without a url.
     */
    public static ImageView createImageButton(Context context, String url, int sizePx, int gravity, int top, int right, int bottom, int left) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        ImageView imageView = new ImageView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizePx, sizePx, gravity);
        // setMargins takes left, top, right, bottom, while this method's parameters run top,
        // right, bottom, left.
        params.setMargins(left, top, right, bottom);
        imageView.setLayoutParams(params);
        loadImageIntoImageView(url, context, imageView);
        return imageView;
    }

    public static void setViewSizeMargin(View view, int sizePx, int top, int right, int bottom, int left) {
        // The view must already have MarginLayoutParams; otherwise the cast throws.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.width = sizePx;
        params.height = sizePx;
        params.setMargins(left, top, right, bottom);
        view.setLayoutParams(params);
    }

    public static void loadImageIntoImageView(String url, Context context, ImageView imageView) {
        if (url == null || url.isEmpty()) {
            return;
        }
        try {
            // The request is tied to this context's lifecycle.
            Glide.with(context).load(url).into(imageView);
        } catch (Exception e) {
            // Glide refuses a destroyed activity
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Loads the image into Glide's caches so a later loadImageIntoImageView finds it; callback may
     * be null.
     */
    public static void prefetchImageResource(String url, Context context, @Nullable ImagePrefetchCallback callback) {
        try {
            Glide.with(context).load(url).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (callback != null) {
                        callback.onImageFailed();
                    }
                    // Returning false leaves Glide's normal handling of the result in place.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    if (callback != null) {
                        callback.onImageReady();
                    }
                    return false;
                }
            }).preload();
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
            // A thrown error is reported to the callback as a failure too.
            if (callback != null) {
                callback.onImageFailed();
            }
        }
    }

    /**
     * Adds an image or Lottie background to the frame. A layout of fixed size gets a background of
     * that size; otherwise the background follows the frame's size, so it never sizes the content.
     */
    public static void setBackgroundImage(Context context, FrameLayout frameLayout, String url, ImageView.ScaleType scaleType, String type, Float widthDp, Float heightDp) {
        if (url == null || url.isEmpty()) {
            return;
        }
        // Both sizes must be positive. With only one given, the background follows the frame.
        boolean fixedSize = widthDp != null && heightDp != null && widthDp > 0 && heightDp > 0;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (fixedSize) {
            // Truncated to whole pixels: 200 dp at density 3 gives 600 px.
            params.width = (int) pxFromDp(widthDp);
            params.height = (int) pxFromDp(heightDp);
        }

        final ImageView background;
        if (StepStyles.BG_TYPE_LOTTIE.equals(type)) {
            PlotlineLottieBackground lottieBackground = new PlotlineLottieBackground(context);
            if (!fixedSize) {
                lottieBackground.setReferenceView(frameLayout);
            }
            // A cached composition is set at once; otherwise the animation loads from the url.
            LottieComposition cachedComposition = LottieCache.getInstance().get(url);
            if (cachedComposition != null) {
                lottieBackground.setComposition(cachedComposition);
            } else {
                LottieCache.loadAnimationFromUrl(context, lottieBackground, url);
            }
            lottieBackground.setRepeatCount(LottieDrawable.INFINITE);
            lottieBackground.playAnimation();
            background = lottieBackground;
        } else {
            PlotlineImageBackground imageBackground = new PlotlineImageBackground(context);
            if (!fixedSize) {
                imageBackground.setReferenceView(frameLayout);
            }
            loadImageIntoImageView(url, context, imageBackground);
            background = imageBackground;
        }
        background.setScaleType(scaleType);
        background.setLayoutParams(params);
        if (!fixedSize) {
            // The background reads the frame's last measured size, so measure it again whenever
            // the frame's size changes.
            frameLayout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // Only size changes trigger a new layout; a pure move does not. The request is
                // posted so it runs after the current layout pass.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    background.post(background::requestLayout);
                }
            });
        }
        // Appended after any children already in the frame, so it draws above them.
        frameLayout.addView(background);
    }

    /**
     * The step's bgImageFit names an ImageView scale type; anything else gives CENTER_CROP.
     */
    public static ImageView.ScaleType getScaleType(StepStyles styles) {
        try {
            // The match is by exact enum name, such as "FIT_CENTER". A null or unknown value
            // throws and falls back to the default.
            return ImageView.ScaleType.valueOf(styles.bgImageFit);
        } catch (Exception e) {
            return ImageView.ScaleType.CENTER_CROP;
        }
    }

    /**
     * Where ResourceLoader downloads a video and PlotlineVideoView plays it from:
     * filesDir/storyVideos, one file per url.
     */
    public static String getStoryVideoPath(Context context, String url) {
        if (context == null || url == null || url.isEmpty()) {
            return null;
        }
        File videosDir = new File(context.getFilesDir(), "storyVideos");
        // A failure is only logged, and the path is still returned.
        if (!videosDir.exists() && !videosDir.mkdirs()) {
            DebugHelper.log("Failed to create storyVideos directory");
        }
        // The name comes from String.hashCode, which is the same on every run, so a url always
        // maps to the same file.
        return new File(videosDir, PlotlineVideoView.PLOTLINE_VIDEO_PREFIX + Integer.toHexString(url.hashCode())).getPath();
    }

    /**
     * Where ResourceLoader downloads a step's audio and PlotlineAudioPlayer plays it from.
     */
    public static String getPlotlineAudioPath(Context context, String url) {
        if (context == null || url == null || url.isEmpty()) {
            return null;
        }
        // Unlike videos, audio goes in the cache directory, which the system may clear.
        return new File(context.getCacheDir(), FlowStep.PLOTLINE_AUDIO_PREFIX + Integer.toHexString(url.hashCode())).getPath();
    }

    /**
     * The largest video the device's AVC decoders play, as (width, height); with no decoder
     * known, no limit.
     */
    public static Pair<Integer, Integer> getMaxVideoDims() {
        int maxWidth = 0;
        int maxHeight = 0;
        try {
            for (MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (codecInfo.isEncoder()) {
                    continue;
                }
                for (String mimeType : codecInfo.getSupportedTypes()) {
                    if (mimeType.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                        MediaCodecInfo.VideoCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType).getVideoCapabilities();
                        // Widths and heights are maximised separately, so the pair may combine
                        // limits from different decoders.
                        maxWidth = Math.max(maxWidth, capabilities.getSupportedWidths().getUpper());
                        maxHeight = Math.max(maxHeight, capabilities.getSupportedHeights().getUpper());
                    }
                }
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
        // If either size is unknown, both are unbounded.
        if (maxWidth == 0 || maxHeight == 0) {
            return new Pair<>(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }
        return new Pair<>(maxWidth, maxHeight);
    }

    /**
     * The attribute names in the text's Liquid tags, in order.
     */
    public static List<String> fetchLiquidAttributes(String text) {
        List<String> attributes = new ArrayList<>();
        if (text == null) {
            return attributes;
        }
        Matcher matcher = LIQUID_TAG.matcher(text);
        while (matcher.find()) {
            // Names come trimmed and in text order, with duplicates kept.
            attributes.add(matcher.group(1));
        }
        return attributes;
    }

    /**
     * Replaces each Liquid tag with its attribute's value, else the tag's default, else nothing.
     */
    public static String replaceAttributes(String text, Map<String, String> values) {
        if (text == null) {
            return null;
        }
        Matcher matcher = LIQUID_TAG.matcher(text);
        // A StringBuffer, as the appendReplacement overload used here requires.
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = values != null ? values.get(matcher.group(1)) : null;
            // At most one of groups 2 to 4 matches. For example, "Plan: {{ plan | default: 'free'
            // }}" becomes "Plan: pro" when plan is "pro", and "Plan: free" when plan has no value.
            for (int group = 2; value == null && group <= 4; group++) {
                value = matcher.group(group);
            }
            // Quoted so that $ and \ in a value appear literally.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : ""));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Splits a font url's file name into a name unique to the url and its extension with the dot,
     * e.g. ("Roboto_1a2b3c_", ".ttf"); null when the name has no extension.
     */
    public static Pair<String, String> getPlotlineFontFileNameAndExtension(String url) {
        // The last path segment leaves out any query, so urls that differ only in their query
        // share the name part. They still differ in the hash.
        String lastSegment = url != null ? Uri.parse(url).getLastPathSegment() : null;
        int dot = lastSegment != null ? lastSegment.lastIndexOf('.') : -1;
        // No dot, or a name that starts with its dot such as ".ttf", gives null.
        if (dot <= 0) {
            return null;
        }
        return new Pair<>(lastSegment.substring(0, dot) + "_" + Integer.toHexString(url.hashCode()) + "_", lastSegment.substring(dot));
    }
}
