/*
 * Holds playback and picture-in-picture options for a video element: control icons, mute, autoplay
 * and repeat, mini-player sizes, margin, position and player buffer timings. The JSON constructor
 * reads five required keys first, and if any is missing or mistyped the JSONException is ignored
 * and every later field keeps its default. The static helpers pick a video URL from a StepLayout
 * and test whether a URL is an HLS playlist.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoSettings {
    public String hlsUrl = "";
    public Boolean autoplay = true;
    public Boolean repeat = true;
    public String playButtonUrl = "";
    public String pauseButtonUrl = "";
    public String muteUrl = "";
    public String unmuteUrl = "";
    public Boolean defaultMute = false;
    public Boolean showMuteButton = true;
    public Boolean isBackground  = false;

    public String minimizeUrl = "";
    public String expandUrl = "";
    public String closeButtonUrl = "";

    public int pipWidth = 200;
    public int minPipIconSize = 36;
    public int maxPipIconSize = 40;
    public int pipIconMargin = 10;
    public int loaderSize = 80;

    public Boolean isCorrupted = true;
    public int videoWidth = 0;
    public int videoHeight = 0;
    public String loadingLottie = "https://cdn.media-host.example/media/default-loader.lottie";

    /**
     * Only the JSON constructor sets this, so it is null after the no-arg constructor or when
     * parsing stops before the margin step.
     */
    public float[] margin;
    public String position = "END";

    public int minBufferMs = 2000;
    public int maxBufferMs = 6000;
    public int bufferForPlaybackMs = 500;
    public int bufferForPlaybackAfterRebufferMs = 1000;

    public VideoSettings() {

    }

    public static boolean isStreamingVideo(String url) {
        // Case-sensitive suffix test: "clip.m3u8" counts as streaming, while "clip.M3U8" and a URL
        // with a query string after .m3u8 do not.
        return url != null && url.endsWith(".m3u8");
    }

    public static String getVideoUrl(StepLayout stepLayout){
        // A non-empty hlsUrl wins over the layout's own value; otherwise value is returned as is.
        if(stepLayout.videoSettings != null && !stepLayout.videoSettings.hlsUrl.isEmpty()){
            return stepLayout.videoSettings.hlsUrl;
        }
        return stepLayout.value;
    }
    public VideoSettings(JSONObject videoSettings) {
        try {
            // These five keys use get methods and so are required; unlike the opt calls below, a
            // missing one ends parsing.
            this.autoplay = videoSettings.getBoolean("autoplay");
            this.repeat = videoSettings.getBoolean("repeat");
            this.playButtonUrl = videoSettings.getString("playButtonUrl");
            this.pauseButtonUrl = videoSettings.getString("pauseButtonUrl");
            this.muteUrl = videoSettings.optString("muteUrl", "https://cdn.media-host.example/template-images/mute-button.png");
            this.unmuteUrl = videoSettings.optString("unmuteUrl", "https://cdn.media-host.example/template-images/unmute-button.png");
            this.defaultMute = videoSettings.getBoolean("defaultMute");
            this.showMuteButton = videoSettings.optBoolean("showMuteButton", true);
            this.hlsUrl = videoSettings.optString("hlsUrl", "");
            if (videoSettings.has("isBackground")) {
                this.isBackground = videoSettings.getBoolean("isBackground") ;
            }
            if (videoSettings.has("minimizeUrl")) {
                this.minimizeUrl = videoSettings.getString("minimizeUrl");
            }
            if (videoSettings.has("expandUrl")) {
                this.expandUrl = videoSettings.getString("expandUrl");
            }
            if (videoSettings.has("closeButtonUrl")) {
                this.closeButtonUrl = videoSettings.getString("closeButtonUrl");
            }
            if (videoSettings.has("pipWidth")) {
                this.pipWidth = videoSettings.getInt("pipWidth");
            }if (videoSettings.has("minPipIconSize")) {
                this.minPipIconSize = videoSettings.getInt("minPipIconSize");
            }if (videoSettings.has("maxPipIconSize")) {
                this.maxPipIconSize = videoSettings.getInt("maxPipIconSize");
            }if (videoSettings.has("pipIconMargin")) {
                this.pipIconMargin = videoSettings.getInt("pipIconMargin");
            }
            if (videoSettings.has("loadingLottie")) {
                this.loadingLottie = videoSettings.getString("loadingLottie");
            }
            if(videoSettings.has("loaderSize")) {
                this.loaderSize = videoSettings.getInt("loaderSize");
            }
            JSONArray marginJson = videoSettings.optJSONArray("margin");
            // Defaults to {30, 15, 0, 0}, and JSON entries overwrite from index 0, so [8] gives
            // {8, 15, 0, 0}.
            margin = new float [] {30,15,0,0};
            if(marginJson != null) {
                for (int i = 0; i < marginJson.length(); i++) {
                    margin[i] = (float) marginJson.getDouble(i);
                }
            }
            // isNull is true both for an absent key and for an explicit null, so either case keeps
            // "END".
            if (!videoSettings.isNull("position")) {
                this.position = videoSettings.optString("position", "END");
            }
            // These are always reassigned, so an absent key takes the optInt fallback here rather
            // than the field initializer.
            this.minBufferMs = videoSettings.optInt("minBufferMs", 2000);
            this.maxBufferMs = videoSettings.optInt("maxBufferMs", 60000);
            this.bufferForPlaybackMs = videoSettings.optInt("bufferForPlaybackMs", 500);
            this.bufferForPlaybackAfterRebufferMs = videoSettings.optInt("bufferForPlaybackAfterRebufferMs", 1000);
        } catch (JSONException ignored) {

        }
    }
}
