/*
 * A TextureView that plays one video through a media3 ExoPlayer built in the constructor, sizes
 * itself to the video's aspect ratio, and reports watch depth in 10% buckets. setVideoURI sends
 * http and https URIs through HLS with a shared on-disk cache and other URIs through a progressive
 * source, then prepares the player. Playback starts once the player is READY and a surface texture
 * exists, whichever happens second. Buffer durations and the cache are static and shared by all
 * instances; cacheUsers counts the views using the cache, and the cache is released when the last
 * such view's surface is destroyed, which also releases that view's player.
 */
package so.plotline.insights.FlowViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;

import so.plotline.insights.FlowViews.Stories.VideoDepthCallback;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.Models.VideoSettings;
import so.plotline.insights.Plotline;

@SuppressLint("UnsafeOptInUsageError")
public class VideoViewWithVolumeControl extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Defaults shared by every instance; each new view overwrites them from its settings before
     * building its player, so later views inherit the last values written.
     */
    public static int MIN_BUFFER_MS = 2_000;
    public static int MAX_BUFFER_MS = 60_000;
    public static int BUFFER_FOR_PLAYBACK_MS = 500;
    public static int BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 1_000;
    private final VideoSettings videoSettings;
    private final StorySettings storySettings;

    /**
     * media3 allows one SimpleCache per directory, so a single static instance is built lazily by
     * getCache and set back to null when released.
     */
    private static SimpleCache simpleCache;
    private static LeastRecentlyUsedCacheEvictor lruCacheEvictor;
    private static DatabaseProvider databaseProvider;
    // Views whose player streams through the shared cache; it is released when the last one goes.
    private static int cacheUsers = 0;
    /**
     * Makes sure this view is counted in cacheUsers at most once, even if setVideoURI is called
     * again with another http URI.
     */
    private boolean usesCache = false;

    /**
     * Evaluated in int arithmetic as 104,857,600 bytes, which fits without overflow.
     */
    private static final long MAX_CACHE_SIZE = 100 * 1024 * 1024; // 100 MB

    private ExoPlayer exoPlayer;
    private Boolean isFullScreen;

    /**
     * Builds the cache under the app cache directory on first use and returns the same instance
     * afterwards; if construction throws, the error is logged and null is returned, and the next
     * call tries again.
     */
    public static SimpleCache getCache(Context context) {
        if (simpleCache == null) {
            try {
                File cacheDirectory = new File(context.getCacheDir(), "exoplayer");
                lruCacheEvictor = new LeastRecentlyUsedCacheEvictor(MAX_CACHE_SIZE);
                databaseProvider = new StandaloneDatabaseProvider(context);
                simpleCache = new SimpleCache(cacheDirectory, lruCacheEvictor, databaseProvider);
            } catch (Exception e) {
                DebugHelper.printStackTrace(e);
            }
        }
        return simpleCache;
    }

    private int fullScreenHeight;
    private int fullScreenWidth;
    /**
     * -1 marks an unknown size; onMeasure then falls back to the parent's measure specs.
     */
    private int widthVideo = -1;
    private int heightVideo = -1;
    /**
     * Kept so the same references can be unregistered when the surface is destroyed.
     */
    private WeakReference<Runnable> resumeCallback;
    private WeakReference<Runnable> pauseCallback;
    // The activity callback holds the runnables weakly, so the view keeps them alive.
    private final Runnable unmuteRunnable = this::unmute;
    private final Runnable muteRunnable = this::mute;
    private Surface videoSurface;
    private Uri uri;
    private Player.Listener infoListener;
    private Boolean isPictureInPictureModeEnabled = false;
    private VideoDepthCallback videoDepthCallback;
    /**
     * The handler, runnable and timing fields below drive the progress polling set up in
     * startTracking.
     */
    private Handler handler;
    private Runnable progressChecker;
    private long videoDuration;
    private int samplingInterval;
    private final int intervalPercentage = 10;
    /**
     * Buckets already reported; the set is only ever added to, so each bucket fires at most once
     * for this view, even after a seek back.
     */
    private HashSet<Integer> videoDepthProgress = new HashSet<>();
    private VideoStatusListener videoStatusListener;
    public ExoPlayer getExoPlayer() {
        return exoPlayer;
    }

    /**
     * Settings are assigned before initializeExoPlayer because it reads them. isFullScreen is
     * unboxed in onMeasure, so it must not be null.
     */
    public VideoViewWithVolumeControl(Context context, AttributeSet attrs, Boolean isFullScreen, Boolean isPictureInPictureModeEnabled, VideoDepthCallback videoDepthCallback, VideoSettings videoSettings, StorySettings storySettings) {
        super(context, attrs);
        this.isFullScreen = isFullScreen;

        this.fullScreenHeight = PlotlineFlowUtils.getScreenHeightDisplayMetrics();
        this.fullScreenWidth = PlotlineFlowUtils.getScreenWidthDisplayMetrics();

        setPadding(0, 0, 0, 0);
        setSurfaceTextureListener(this);

        this.isPictureInPictureModeEnabled = isPictureInPictureModeEnabled;
        this.videoDepthCallback = videoDepthCallback;
        this.videoSettings = videoSettings;
        this.storySettings = storySettings;
        initializeExoPlayer();
    }

    public void setVideoStatusListener(VideoStatusListener videoStatusListener) {
        this.videoStatusListener = videoStatusListener;
    }


    /**
     * When both settings objects are present, storySettings is applied second and wins.
     */
    private void initializeExoPlayer() {
        if (videoSettings != null) {
            MIN_BUFFER_MS = videoSettings.minBufferMs;
            MAX_BUFFER_MS = videoSettings.maxBufferMs;
            BUFFER_FOR_PLAYBACK_MS = videoSettings.bufferForPlaybackMs;
            BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = videoSettings.bufferForPlaybackAfterRebufferMs;
        }
        if (storySettings != null) {
            MIN_BUFFER_MS = storySettings.minBufferMs;
            MAX_BUFFER_MS = storySettings.maxBufferMs;
            BUFFER_FOR_PLAYBACK_MS = storySettings.bufferForPlaybackMs;
            BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = storySettings.bufferForPlaybackAfterRebufferMs;
        }
        // Prioritizing time over size lets the buffer durations, rather than a byte limit, decide
        // when loading stops.
        LoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        MIN_BUFFER_MS,
                        MAX_BUFFER_MS,
                        BUFFER_FOR_PLAYBACK_MS,
                        BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
        ExoPlayer.Builder builder = new ExoPlayer.Builder(getContext()).setLoadControl(loadControl);
        exoPlayer = builder.build();

        // Internal listener; it is never removed by setOnPlayerListener, which only swaps the
        // external one.
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                switch (playbackState) {
                    case Player.STATE_READY:
                        DebugHelper.log("[HLS] ExoPlayer Ready");
                        // Reaching READY starts playback automatically. start() still does nothing
                        // while no surface texture exists; onSurfaceTextureAvailable starts it then.
                        if (!isPlaying()) {
                            start();
                        }
                        // The duration is read on each READY event, so samplingInterval and the
                        // tracking gate follow the current media.
                        videoDuration = exoPlayer.getDuration(); // Duration in milliseconds
                        // For example, 60,000 ms gives a 3,000 ms poll interval.
                        samplingInterval = (int) (videoDuration / 20); // 5% intervals

                        // Integer seconds compared strictly: 9,999 ms becomes 9 s, so a minimum of
                        // 9 does not start tracking.
                        if ((videoDuration / 1000) > Plotline.getInstance().getMinVideoAnalyticsDuration()) {
                            startTracking();
                        }
                        if (videoStatusListener != null) {
                            videoStatusListener.onPlaying();
                        }
                        break;
                    case Player.STATE_BUFFERING:
                        DebugHelper.log("[HLS] ExoPlayer Buffering");
                        if (videoStatusListener != null) {
                            videoStatusListener.onBuffering();
                        }
                        break;
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Tracking follows the actual playing state, so pausing or buffering stops polling
                // and resuming restarts it, for videos past the analytics duration gate.
                if (isPlaying && (videoDuration / 1000) > Plotline.getInstance().getMinVideoAnalyticsDuration()) {
                    startTracking();
                } else {
                    stopTracking();
                }
            }
        });
    }

    public void setWidthVideo(int widthVideo) {
        this.widthVideo = widthVideo;
        requestLayout();
    }

    public void setHeightVideo(int heightVideo) {
        this.heightVideo = heightVideo;
        requestLayout();
    }

    public boolean isPlaying() {
        return exoPlayer != null && exoPlayer.isPlaying();
    }

    /**
     * All three guards must hold: a live player, not already playing, and an available surface
     * texture.
     */
    public void start() {
        if (exoPlayer != null && !exoPlayer.isPlaying() && getSurfaceTexture() != null) {
            exoPlayer.play();
        }
    }

    public void pause() {
        if (exoPlayer != null && exoPlayer.isPlaying()) {
            exoPlayer.pause();
        }
    }

    public void mute() {
        setVolume(0);
    }

    public void unmute() {
        setVolume(100);
    }

    /**
     * Maps 0–100 onto ExoPlayer's 0.0–1.0 range; 100 becomes 1.0 and 0 silences.
     */
    private void setVolume(int volume) {
        if (exoPlayer != null) {
            float volumeFloat = ((float) volume) / 100;
            exoPlayer.setVolume(volumeFloat);
        }
    }

    /**
     * Replaces any listener added earlier through this method, so at most one external listener is
     * attached.
     */
    public void setOnPlayerListener(Player.Listener listener) {
        if (infoListener != null && exoPlayer != null) {
            exoPlayer.removeListener(infoListener);
        }
        infoListener = listener;
        if (exoPlayer != null) {
            exoPlayer.addListener(listener);
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    public void setVideoURI(Uri uri) {
        this.uri = uri;
        if (exoPlayer != null) {
            MediaItem mediaItem = MediaItem.fromUri(uri);
            MediaSource mediaSource;
            // For HLS streams
            if (uri.getScheme() != null && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))) {
                // Use HLS Media Source
                DefaultHttpDataSource.Factory dataSourceBaseFactory =
                        new DefaultHttpDataSource.Factory()
                                .setUserAgent("exoplayer-app");

                // Set up cache data source
                CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory()
                        .setCache(getCache(getContext()))
                        .setUpstreamDataSourceFactory(dataSourceBaseFactory) // Set upstream data source
                        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
                // Counts this view as a cache user once; the matching decrement happens in
                // onSurfaceTextureDestroyed.
                if (!usesCache) {
                    usesCache = true;
                    cacheUsers++;
                }

                // Chunkless preparation lets the player prepare from playlist information without
                // first loading media segments.
                mediaSource = new HlsMediaSource.Factory(cacheDataSourceFactory)
                        .setAllowChunklessPreparation(true)
                        .createMediaSource(mediaItem);
            } else {
                // For progressive media
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                        getContext(),
                        "exoplayer-app");
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(mediaItem);
            }
            // After prepare, reaching READY triggers start() in the internal listener.
            exoPlayer.setMediaSource(mediaSource);
            exoPlayer.prepare();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A new Surface wraps the texture each time it becomes available. The resume and pause
        // callbacks are registered here so that volume follows activity lifecycle events: unmute
        // on resume and mute on pause.
        // If the player reached READY before this surface existed, start() did nothing then, so
        // playback starts now.
        videoSurface = new Surface(surface);
        if (exoPlayer != null) {
            exoPlayer.setVideoSurface(videoSurface);
            if (exoPlayer.getPlaybackState() == Player.STATE_READY) {
                start();
            }
        }
        resumeCallback = new WeakReference<Runnable>(unmuteRunnable);
        Plotline.getInstance().getActivityCallback().registerResumeCallback(resumeCallback);
        pauseCallback = new WeakReference<Runnable>(muteRunnable);
        Plotline.getInstance().getActivityCallback().registerPauseCallback(pauseCallback);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Returning true tells TextureView to release the SurfaceTexture itself once this returns.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Once released the player is null, so start, pause, volume changes and setVideoURI do
        // nothing for this view afterwards.
        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }
        if (videoSurface != null) {
            videoSurface.release();
            videoSurface = null;
        }
        // The shared cache is released only when no other instance still streams through it.
        // Setting the field to null lets the next getCache call build a fresh one.
        if (usesCache) {
            usesCache = false;
            cacheUsers--;
        }
        // Any exception from releasing the cache is only logged, so the rest of the cleanup still
        // runs.
        try {
            if (simpleCache != null && cacheUsers == 0) {
                simpleCache.release();
                simpleCache = null;
            }
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
        // Both references are set together in onSurfaceTextureAvailable, so checking both skips
        // unregistering only when registration never happened.
        if (resumeCallback != null && pauseCallback != null) {
            Plotline.getInstance().getActivityCallback().unregisterResumeCallback(resumeCallback);
            Plotline.getInstance().getActivityCallback().unregisterPauseCallback(pauseCallback);
        }
        // Stops any pending poll so the runnable does not stay queued after the player is gone.
        stopTracking();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * In full-screen mode the height is derived from the screen width: a 1080×1920 video on a
     * 1080-wide screen gives 1920.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isFullScreen) {
            if (widthVideo > 0) fullScreenHeight = (heightVideo * fullScreenWidth) / widthVideo;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The full-screen size applies only when the parent offers exactly the screen width; other
        // widths use the aspect-ratio branch.
        if (isFullScreen && width == fullScreenWidth) {
            setMeasuredDimension(fullScreenWidth, fullScreenHeight);
        } else if (widthVideo > 0 && heightVideo > 0 && width > 0) {
            // For example, width 540 with a 1920×1080 video gives 540*1080/1920 = 303 after
            // integer division.
            int height = (width * heightVideo) / widthVideo;
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            );
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private int currentPercentage = 0;
    /**
     * new Handler() binds to the calling thread's looper, so the polling runs on the thread that
     * called startTracking.
     */
    private void startTracking() {
        // Any earlier polling chain is cancelled first, so only one runs at a time.
        stopTracking();
        handler = new Handler();
        progressChecker = new Runnable() {
            @Override
            public void run() {
                try {
                    // When the player is not playing, the chain ends without re-posting;
                    // onIsPlayingChanged restarts it when playback resumes.
                    if (exoPlayer != null && exoPlayer.isPlaying()) {
                        long currentPosition = exoPlayer.getCurrentPosition();
                        // For example, 25,000 ms into a 60,000 ms video gives 41.
                        int currentPercentage = (int) ((currentPosition * 100) / videoDuration);

                        // Reports the bucket whose range (i−10, i] holds the current percentage,
                        // so 41 reports 50 and 0 reports nothing; buckets jumped over by a seek
                        // are not reported.
                        for (int i=intervalPercentage; i<=100; i+=intervalPercentage) {
                            if (currentPercentage <= i && currentPercentage > (i-intervalPercentage) && !videoDepthProgress.contains(i)) {
                                onPercentageReached(i);
                                videoDepthProgress.add(i);
                            }
                        }
                        // Re-posts itself, so the chain keeps running until stopTracking removes
                        // it or playback stops.
                        handler.postDelayed(this, samplingInterval);
                    }
                } catch (Exception e) {
                    DebugHelper.printStackTrace(e);
                }
            }
        };
        handler.post(progressChecker);
    }

    private void stopTracking() {
        if (handler != null && progressChecker != null) {
            handler.removeCallbacks(progressChecker);
        }
    }

    /**
     * Forwards the bucket's upper bound as a string, such as "50", only for values from 1 to 100
     * and only when a callback was given.
     */
    private void onPercentageReached(int percentage) {
        if (percentage > 0 && percentage <= 100 && videoDepthCallback != null) {
            videoDepthCallback.onViewWatched(String.valueOf(percentage));
        }
    }

    /**
     * onPlaying is called on each READY state and onBuffering on each BUFFERING state, from the
     * player's listener.
     */
    public interface VideoStatusListener {
        void onBuffering();
        void onPlaying();
    }
}
