/*
 * Preloads what a flow step or a set of survey questions needs before it is shown (images, fonts,
 * videos, audio, attribute values for tag replacement, web views and Lottie animations) and tells
 * one listener when the work is done. Each loader takes a list and a ResourceLoaderListener,
 * handles the head item asynchronously, then calls itself with the rest, so items load one after
 * another. The two loadResources overloads chain the loaders by nesting listeners, so each kind
 * starts only after the previous kind finishes. Several loaders consume the caller's lists by
 * removing items, and video and audio results are written back onto StepLayout and FlowStep
 * objects. Files are downloaded to app storage through downloadUrlToPath, and cached story videos
 * are validated and limited in number.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Database.Attribute;
import so.plotline.insights.FlowViews.PlotlineContentView;
import so.plotline.insights.FlowViews.PlotlineFlowUtils;
import so.plotline.insights.FlowViews.PlotlineLottieListener;
import so.plotline.insights.FlowViews.Stories.VideoDownloadCallback;
import so.plotline.insights.FlowViews.WebView.PlotlineWebView;
import so.plotline.insights.Modal.StudyDialog;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.PLFont;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.StepLayout;
import so.plotline.insights.Models.VideoSettings;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.AsyncTaskHelper;
import so.plotline.insights.Tasks.AttributeFetchTask;

public class ResourceLoader {
    /**
     * onResourceLoaded is the only abstract method, so loaders pass lambdas as listeners, and a
     * lambda listener's onResourceFailed falls to the default, which only logs.
     */
    public interface ResourceLoaderListener {
        void onResourceLoaded();

        default void onResourceFailed(String error) {
            DebugHelper.log(error);
        }
    }

    private static void loadLiquidAttributesResources(Context context, List<String> liquidAttributes, FlowStep flowStep, ResourceLoaderListener resourceLoaderListener) {
        if (resourceLoaderListener == null) {
            // Nothing to do
            return;
        }

        if (liquidAttributes == null || liquidAttributes.size() == 0) {
            // Reached the end of the line
            resourceLoaderListener.onResourceLoaded();
            return;
        }

        // All attribute names are fetched in one task rather than one by one; only user attributes
        // are copied into the map, eventAttributes are ignored, and if a name repeats the last
        // value put wins.
        AsyncTaskHelper.executeAsyncTask(new AttributeFetchTask(liquidAttributes, null, (userAttributes, eventAttributes) -> {
            Map<String, String> attrsToReturn = new HashMap<>();
            for(Attribute attr: userAttributes) {
                attrsToReturn.put(attr.attributeName, attr.attributeValue);
            }

            // Both fields are set before the listener fires, so the following stages and the
            // step's display already see the replacement map.
            flowStep.liquidTagReplacements = attrsToReturn;
            flowStep.liquidAttributes = liquidAttributes;
            resourceLoaderListener.onResourceLoaded();
        }));
    }

    private static void loadFontResources(Context context, List<PLFont> fontResources, ResourceLoaderListener resourceLoaderListener) {
        if (resourceLoaderListener == null) {
            // Nothing to do
            return;
        }

        if (fontResources == null || fontResources.size() == 0) {
            // Reached the end of the line
            resourceLoaderListener.onResourceLoaded();
            return;
        }

        // The list is consumed from the front, so the caller's list is empty once the chain
        // reaches the listener.
        PLFont ith = fontResources.get(0);
        FontHelper.loadTypeface(context, ith, (Typeface tf) -> {
            // remove(Object) drops only the first equal element, so with fonts [a, a] the first
            // pass removes one a and the next pass loads a again and removes the other.
            if (fontResources.contains(ith)) {
                fontResources.remove(ith);
                loadFontResources(context, fontResources, resourceLoaderListener);
            } else {
                // Don't loop endlessly
                resourceLoaderListener.onResourceLoaded();
            }
        });
    }

    public static void loadImageResources(Context context, List<String> resourceStrings, ResourceLoaderListener resourceLoaderListener) {
        if (resourceLoaderListener == null) {
            // Nothing to do
            return;
        }

        if (resourceStrings == null || resourceStrings.size() == 0) {
            // Reached the end of the line
            resourceLoaderListener.onResourceLoaded();
            return;
        }

        // Images are prefetched one at a time; the next request starts only after the previous one
        // reports back.
        String ith = resourceStrings.get(0);
        PlotlineFlowUtils.prefetchImageResource(ith, context, new PlotlineFlowUtils.ImagePrefetchCallback() {
            @Override
            public void onImageReady() {
                if (resourceStrings.contains(ith)) {
                    resourceStrings.remove(ith);
                    loadImageResources(context, resourceStrings, resourceLoaderListener);
                } else {
                    // Don't loop endlessly
                    resourceLoaderListener.onResourceLoaded();
                }
            }

            @Override
            public void onImageFailed() {
                DebugHelper.log("Image Failed for resource: " + ith);
                // Only fail out if we are explicitly told to do so
                if (Plotline.getInstance().getShouldEnableImageFail()) {
                    resourceLoaderListener.onResourceFailed("Failed to load image: " + ith);
                } else {
                    resourceLoaderListener.onResourceLoaded();
                }
            }
        });
    }

    private static void loadLottieResources(Context context, List<String> lottieResources, ResourceLoaderListener resourceLoaderListener) {
        if (resourceLoaderListener == null) {
            // Nothing to do
            return;
        }

        if (lottieResources == null || lottieResources.isEmpty()) {
            // Reached the end of the line
            resourceLoaderListener.onResourceLoaded();
            return;
        }

        String ith = lottieResources.get(0);
        // The listener implements only onLoaded, so this stage advances only when the cache
        // reports a successful load.
        LottieCache.getInstance().preloadAnimation(context, ith, new PlotlineLottieListener() {

            @Override
            public void onLoaded() {
                if (lottieResources.contains(ith)) {
                    lottieResources.remove(ith);
                    loadLottieResources(context, lottieResources, resourceLoaderListener);
                } else {
                    // Don't loop endlessly
                    resourceLoaderListener.onResourceLoaded();
                }
            }
        });
    }

    /**
     * Unlike the other loaders, this has no null checks and leaves the list as it is: each video
     * is processed in turn, and the listener fires after the last one either way.
     */
    public static void loadVideoResources(Context context, List<StepLayout> videoResources, ResourceLoaderListener resourceLoaderListener) {
        if (videoResources.size() == 0) {
            resourceLoaderListener.onResourceLoaded();
            return;
        }

        StepLayout ith = videoResources.get(0);
        // The URL is resolved from the layout by VideoSettings, and the task's callback runs after
        // its onPostExecute, on the main thread.
        AsyncTaskHelper.executeAsyncTask(new VideoResourceLoader(context, VideoSettings.getVideoUrl(ith), new VideoDownloadCallback() {
            @Override
            public void onDownloadComplete(String localFilePath, int videoHeight, int videoWidth) {
                // The callback receives height before width, matching the order in which
                // VideoResourceLoader passes them.
                ith.videoSettings.videoWidth = videoWidth;
                ith.videoSettings.videoHeight = videoHeight;
                // A failed download marks the layout corrupted but the chain still goes on, so a
                // bad video never blocks the rest of the step.
                ith.videoSettings.isCorrupted = false;
                // subList is a view, so the caller's list is never shortened; with three videos
                // the views have sizes 3, 2, 1 and then 0, which fires the listener.
                loadVideoResources(context, videoResources.subList(1, videoResources.size()), resourceLoaderListener);
            }

            @Override
            public void onDownloadFailed(Exception ex) {
                ith.videoSettings.isCorrupted = true;
                loadVideoResources(context, videoResources.subList(1, videoResources.size()), resourceLoaderListener);
            }

        }));
    }

    public static void loadAudioResources(Context context, String resourceUrl, FlowStep flowStep, ResourceLoaderListener resourceLoaderListener) {
        // A step without audio skips straight to the next stage.
        if (resourceUrl == null || resourceUrl.isEmpty()) {
            resourceLoaderListener.onResourceLoaded();
            return;
        }

        AsyncTaskHelper.executeAsyncTask(new AudioResourceLoader(context, resourceUrl, resourceLoaderListener, flowStep));
    }

    static class AudioResourceLoader extends AsyncTask<Void, Void, Void> {
        Context context = null;
        ResourceLoaderListener resourceLoaderListener;
        String resourceUrl;
        FlowStep flowStep;

        public AudioResourceLoader(Context context, String resourceUrl, ResourceLoaderListener resourceLoaderListener, FlowStep flowStep) {
            this.context = context;
            this.resourceLoaderListener = resourceLoaderListener;
            this.resourceUrl = resourceUrl;
            this.flowStep = flowStep;
        }

        @Override
        protected Void doInBackground(Void... url) {
            try {
                // A null path ends the task without downloading, but onPostExecute still reports
                // the resource as loaded.
                String file_path = PlotlineFlowUtils.getPlotlineAudioPath(context, resourceUrl);
                if (file_path == null) {
                    return null;
                }
                File file = new File(file_path);

                // Any earlier copy is removed, so audio is fetched fresh each time rather than
                // reused from disk.
                if (file.exists()) {
                    file.delete();
                }

                ResourceLoader.downloadUrlToPath(resourceUrl, file_path);
                // The flag is cleared only after the download returns without an exception; a
                // swallowed failure leaves it as it was.
                this.flowStep.isAudioCorrupted = false;
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs whether or not the download succeeded, so audio never fails or stalls the
            // chain.
            this.resourceLoaderListener.onResourceLoaded();
        }
    }

    /**
     * doInBackground works out the video's width and height or records an error, and
     * onPostExecute, on the main thread, turns that result into exactly one callback in the normal
     * path.
     */
    public static class VideoResourceLoader extends AsyncTask<Void, Void, Void> {
        // Download the video from the internet
        Context context = null;
        VideoDownloadCallback callback;
        String videoUrl = null;
        int width = 0;
        int height = 0;
        Exception error = null;

        /**
         * Upper bound for cached files in storyVideos, used by
         * cleanupStoryVideosDirectoryIfNeeded.
         */
        int MAX_NUMBER_OF_FILES = 15;

        /*
        Ensure that the number of files in the storyVideos directory never exceeds
        MAX_NUMBER_OF_FILES. We evict the oldest videos on the filesystem.
         */
        private void cleanupStoryVideosDirectoryIfNeeded() {
            File internalDirectory = this.context.getFilesDir();
            File videosDir = new File(internalDirectory, "storyVideos");
            File[] videosCached = null;
            try {
                videosCached = videosDir.listFiles();
                DebugHelper.log("Number of files: " + String.valueOf(videosCached.length));
                if (videosCached == null || videosCached.length <= MAX_NUMBER_OF_FILES) {
                    return;
                }

                // Files in descending order of last modified time. The newest files appear first
                Arrays.sort(videosCached, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        long f1Timestamp = f1.lastModified();
                        long f2Timestamp = f2.lastModified();

                        // Comparing f2 before f1 reverses the usual order, which is what places
                        // newer files first.
                        return Long.compare(f2Timestamp, f1Timestamp);
                    }
                });

                // Copy the remaining files starting from MAX_NUMBER_OF_FILES (inclusive) to the end
                List<File> fileList = Arrays.asList(Arrays.copyOfRange(videosCached, MAX_NUMBER_OF_FILES, videosCached.length));
                //  Now delete these files
                for (File file : fileList) {
                    if (!file.delete()) {
                        DebugHelper.log("Error Removing File:" + file.getPath());
                    }
                }
            } catch (Exception e) {
                DebugHelper.log("Error reading contents of storyVideos directory: " + e.getMessage());
            }
        }

        public VideoResourceLoader(Context context, String videoUrl, VideoDownloadCallback callback) {
            this.context = context;
            this.videoUrl = videoUrl;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... url) {
            try {
                // The larger of the two maximum dimensions is the limit for both width and height,
                // so a portrait video and a landscape video are held to the same bound.
                Pair<Integer, Integer> maxDims = PlotlineFlowUtils.getMaxVideoDims();

                if (VideoSettings.isStreamingVideo(this.videoUrl)) {
                    // For a streaming URL only the playlist is read for its qualities; nothing is
                    // downloaded.
                    List<M3U8Parser.VideoQuality> qualities = M3U8Parser.parseM3U8(this.videoUrl);
                    int dimLimit = Math.max(maxDims.first, maxDims.second);

                    if (!qualities.isEmpty()) {
                        // Use the first quality whose dims fit within the dimLimit
                        for (M3U8Parser.VideoQuality quality : qualities) {
                            int videoHeight = quality.height;
                            int videoWidth = quality.width;

                            // With maxDims (1080, 1920) the limit is 1920, so a 3840x2160 entry is
                            // skipped and 1920x1080 is chosen; if no entry fits, width and height
                            // stay 0, which passes the size check in onPostExecute.
                            if (videoHeight > dimLimit || videoWidth > dimLimit) {
                                continue;
                            }
                            this.width = videoWidth;
                            this.height = videoHeight;
                            break;
                        }
                    }
                } else {
                    String file_path = PlotlineFlowUtils.getStoryVideoPath(context, videoUrl);
                    File f = new File(file_path);

                    if (file_path == null) {
                        return null;
                    }

                    // An existing file is reused as is; cleanup and download run only when the
                    // file is missing, and the file is validated in both cases.
                    if (!f.exists()) {
                        this.cleanupStoryVideosDirectoryIfNeeded();
                        // File does not exist on the disk, download it
                        ResourceLoader.downloadUrlToPath(videoUrl, file_path);
                    }
                    // Now Validate the Videos
                    MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
                    // Reading width and height from the file doubles as a validity check: missing
                    // metadata throws, and the catch keeps the error for onPostExecute.
                    mRetriever.setDataSource(file_path);

                    this.width = Integer.parseInt(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    this.height = Integer.parseInt(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                }
            } catch (Exception e) {
                // A failed download or metadata read reports failure; a streaming playlist that
                // cannot be read is left to the player.
                if (!VideoSettings.isStreamingVideo(this.videoUrl)) {
                    this.error = e;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // A recorded error takes precedence over any width and height values.
                if (this.error != null) {
                    this.callback.onDownloadFailed(this.error);
                    return;
                }
                Pair<Integer, Integer> maxDims = PlotlineFlowUtils.getMaxVideoDims();
                int dimLimit = Math.max(maxDims.first, maxDims.second);

                // An oversized local or streaming video is reported as a failure, which makes
                // loadVideoResources mark the layout corrupted.
                if (this.width > dimLimit || this.height > dimLimit) {
                    this.callback.onDownloadFailed(new Exception("Video Corrupted"));
                    return;
                }

                if (VideoSettings.isStreamingVideo(this.videoUrl)) {
                    // For streaming, the URL itself stands in for the local path handed to the
                    // player.
                    this.callback.onDownloadComplete(this.videoUrl, this.height, this.width);
                } else {
                    // Its a mp4 local video files
                    String file_path = PlotlineFlowUtils.getStoryVideoPath(context, videoUrl);
                    this.callback.onDownloadComplete(file_path, this.height, this.width);

                }
            } catch (Exception e) {
                // This catch also covers exceptions thrown from within onDownloadComplete, which
                // then lead to onDownloadFailed as well.
                this.callback.onDownloadFailed(e);
            }
        }
    }

    /**
     * Web views are loaded one at a time from the head of the caller's list, and each is kept on
     * its layout so the created view can be used later.
     */
    public static void loadWebViews(Context context, List<StepLayout> webViews, ResourceLoaderListener resourceLoaderListener) {
        if (webViews.size() == 0) {
            resourceLoaderListener.onResourceLoaded();
            return;
        }
        PlotlineWebView webView = new PlotlineWebView(context, webViews.get(0));
        // The view is attached to its layout before loading is watched, since onPageFinished
        // compares against this reference to decide whether to advance.
        webViews.get(0).webView = webView;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A redirect finishes a page more than once; only the first finish of the head's
                // web view moves the chain on.
                if (webViews.isEmpty() || webViews.get(0).webView != view) return;
                // Done loading
                webViews.remove(0);
                loadWebViews(context, webViews, resourceLoaderListener);
            }
        });
    }

    public static void downloadUrlToPath(String URL, String path) throws Exception {
        // A null path returns without opening a connection, and the caller treats that as success.
        if (path == null) {
            return;
        }

        File file = new File(path);
        if (file.exists()) {
            // Deleting first means the file at the path holds only the newly downloaded bytes.
            file.delete();
        }

        URL url = new URL(URL);
        // A GET request is made with default settings; for an error status, getInputStream throws
        // an IOException, which reaches the caller's catch.
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("GET");
        c.connect();

        FileOutputStream fos = new FileOutputStream(file);
        InputStream is = c.getInputStream();

        // Bytes are copied in 1024-byte chunks until read returns -1 at the end of the stream.
        byte[] buffer = new byte[1024];
        int len1 = 0;
        while ((len1 = is.read(buffer)) != -1) {
            fos.write(buffer, 0, len1);
        }
        fos.close();
        is.close();
    }

    /**
     * Question resources load in this order: images, then fonts, then web views, then Lottie
     * animations, and the caller's listener is handed to the last stage.
     */
    public static void loadResources(Context context, List<Question> questions, ResourceLoaderListener resourceLoaderListener) {
        List<String> imageResourceStrings;

        imageResourceStrings = StudyDialog.fetchImageResourcesList(questions);
        // Unlike the other lists, fonts are gathered without the questions.
        final List<PLFont> fontResources = StudyDialog.fetchFontResourcesList();
        final List<String> lottieLayouts = StudyDialog.fetchLottieLayouts(questions);
        final List<StepLayout> webviewLayouts = StudyDialog.fetchWebviewsList(questions);


        // Only the image stage can report a failure; the later stages use lambda listeners whose
        // onResourceFailed falls to the logging default.
        ResourceLoader.loadImageResources(context, imageResourceStrings, new ResourceLoaderListener() {
            @Override
            public void onResourceLoaded() {
                ResourceLoader.loadFontResources(context, fontResources, () -> {
                    ResourceLoader.loadWebViews(context, webviewLayouts, () -> {
                        ResourceLoader.loadLottieResources(context, lottieLayouts, resourceLoaderListener);
                    });
                });
            }

            @Override
            public void onResourceFailed(String error) {
                resourceLoaderListener.onResourceFailed(error);
            }
        });
    }

    /**
     * Flow step resources load in this order: images, fonts, videos, audio, attribute values, web
     * views and Lottie animations, with the caller's listener at the end.
     */
    public static void loadResources(Context context, FlowStep flowStep, ResourceLoaderListener resourceLoaderListener) {
        List<String> imageResourceStrings;

        imageResourceStrings = PlotlineContentView.fetchImageResourcesList(flowStep.layout);
        final List<PLFont> fontResources = PlotlineContentView.fetchFontResourcesList(flowStep.layout);
        final List<StepLayout> videoResources = PlotlineContentView.fetchVideoResources(flowStep.layout);
        final List<String> attributesToReplace = PlotlineContentView.fetchAttributesToReplace(flowStep.layout);
        final List<String> lottieLayouts = PlotlineContentView.fetchLottieLayouts(flowStep.layout);
        final List<StepLayout> webviewLayouts = PlotlineContentView.fetchWebViewLayouts(flowStep.layout);
        // The audio URL is read once, before the chain starts.
        final String audioUrl = flowStep.audioUrl;


        // As with questions, failure is forwarded to the caller only from the image stage.
        ResourceLoader.loadImageResources(context, imageResourceStrings, new ResourceLoaderListener() {
            @Override
            public void onResourceLoaded() {
                ResourceLoader.loadFontResources(context, fontResources, () -> {
                    ResourceLoader.loadVideoResources(context, videoResources, () -> {
                        ResourceLoader.loadAudioResources(context, audioUrl, flowStep, () -> {
                            ResourceLoader.loadLiquidAttributesResources(context, attributesToReplace, flowStep, () -> {
                                ResourceLoader.loadWebViews(context, webviewLayouts, () -> {
                                    ResourceLoader.loadLottieResources(context, lottieLayouts, resourceLoaderListener);
                                });
                            });
                        });
                    });
                });
            }

            @Override
            public void onResourceFailed(String error) {
                resourceLoaderListener.onResourceFailed(error);
            }
        });
    }
}
