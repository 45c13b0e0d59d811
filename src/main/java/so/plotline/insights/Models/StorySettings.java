/*
 * Describes how a stories widget looks and buffers: thumbnail shape and size, seen and unseen
 * borders, title styles, loader, favourite icon and video buffer timings. The JSON constructor
 * copies each present key over the field defaults in a fixed order, and StepStyles parses the
 * nested title styles. Any exception stops the copy at that key and is logged, leaving that key
 * and every later one at its default.
 */
package so.plotline.insights.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class StorySettings {
    public String unseenBorderUrl = "";
    public String unseenBorderColor = "";
    public Boolean unseenBorderThroughImageUrl = true;
    public String seenBorderUrl = "";
    public String seenBorderColor = "";
    public static final String THUMBNAIL_TYPE_CIRCLE = "THUMBNAIL_TYPE_CIRCLE";
    public static final String THUMBNAIL_TYPE_RECT = "THUMBNAIL_TYPE_RECT";


    /**
     * Expected to be one of the two THUMBNAIL_TYPE constants, though the constructor copies
     * whatever string it is given.
     */
    public String thumbnailType = THUMBNAIL_TYPE_CIRCLE;
    public String loadingLottie = "https://cdn.media-host.example/media/default-loader.lottie";
    public String closeButtonUrl = "";
    /**
     * Four slots, all 0 unless the JSON supplies values.
     */
    public float[] padding = new float[4];
    public StepStyles storyTitleStyle = new StepStyles();
    public StepStyles slideTitleStyle = new StepStyles();

    public float thumbnailSize = 54f;
    public float borderSize = 61f;
    public float borderThickness = 4f;

    public float interStorySpacing = 16f;

    public float backgroundImageHeight = 240f;
    public float backgroundImageWidth = 135f;
    public float backgroundImageBorderRadius = 15f;
    public String favouriteIcon = "";
    public int favouriteIconSize = 22;

    public int loaderSize = 120;
    public StepLayout widgetHeader;

    public int minBufferMs = 2000;
    public int maxBufferMs = 6000;
    public int bufferForPlaybackMs = 500;
    public int bufferForPlaybackAfterRebufferMs = 1000;

    /**
     * Rejects null, blank input and any URL containing "null" in any case, so both "NULL" and a
     * path like /img/nullicon.png fail.
     */
    public static boolean isBorderUrlValid(String url) {
        return url != null && !url.trim().isEmpty() && !url.toLowerCase().contains("null");
    }

    public StorySettings(JSONObject storySettings) {
        try {
            if (storySettings.has("unseenBorderUrl")) {
                this.unseenBorderUrl = storySettings.getString("unseenBorderUrl");
            }
            if (storySettings.has("unseenBorderColor")) {
                this.unseenBorderColor = storySettings.getString("unseenBorderColor");
            }
            if (storySettings.has("unseenBorderThroughImageUrl")) {
                this.unseenBorderThroughImageUrl = storySettings.getBoolean("unseenBorderThroughImageUrl");
            }
            if (storySettings.has("seenBorderUrl")) {
                this.seenBorderUrl = storySettings.getString("seenBorderUrl");
            }
            if (storySettings.has("seenBorderColor")) {
                this.seenBorderColor = storySettings.getString("seenBorderColor");
            }
            if (storySettings.has("thumbnailType")) {
                this.thumbnailType = storySettings.getString("thumbnailType");
            }
            if (storySettings.has("closeButtonUrl")) {
                this.closeButtonUrl = storySettings.getString("closeButtonUrl");
            }

            if (storySettings.has("loadingLottie")) {
                this.loadingLottie = storySettings.getString("loadingLottie");
            }
            if (storySettings.has("loaderSize")) {
                // Read as a double and truncated, so 120.9 becomes 120.
                this.loaderSize = (int)storySettings.getDouble("loaderSize");
            }
            if (storySettings.has("padding")) {
                JSONArray jsonPadding = storySettings.getJSONArray("padding");
                // A fresh zeroed array is filled from index 0, so a two-element JSON array sets
                // only the first two slots and leaves the rest at 0.
                this.padding = new float[4];
                for (int i = 0; i < jsonPadding.length(); i++) {
                    this.padding[i] = (float) jsonPadding.getDouble(i);
                }
            }
            if (storySettings.has("storyTitleStyle")) {
                this.storyTitleStyle = new StepStyles(storySettings.getJSONObject("storyTitleStyle"));
            }
            if (storySettings.has("slideTitleStyle")) {
                this.slideTitleStyle = new StepStyles(storySettings.getJSONObject("slideTitleStyle"));
            }

            if (storySettings.has("thumbnailSize")) {
                this.thumbnailSize = (float) storySettings.getDouble("thumbnailSize");
            }
            if (storySettings.has("borderSize")) {
                this.borderSize = (float) storySettings.getDouble("borderSize");
            }
            if (storySettings.has("borderThickness")) {
                // Unlike its neighbours this uses optDouble, so a non-numeric value yields NaN
                // instead of throwing.
                this.borderThickness = (float) storySettings.optDouble("borderThickness");
            }
            if (storySettings.has("interStorySpacing")) {
                this.interStorySpacing = (float) storySettings.getDouble("interStorySpacing");
            }
            if (storySettings.has("backgroundImageHeight")) {
                this.backgroundImageHeight = (float) storySettings.getDouble("backgroundImageHeight");
            }
            if (storySettings.has("backgroundImageWidth")) {
                this.backgroundImageWidth = (float) storySettings.getDouble("backgroundImageWidth");
            }
            if (storySettings.has("backgroundImageBorderRadius")) {
                this.backgroundImageBorderRadius = (float) storySettings.getDouble("backgroundImageBorderRadius");
            }
            // The JSON key here is favouriteIconUrl; absent keys give "" and 22.
            this.favouriteIcon = storySettings.optString("favouriteIconUrl", "");
            this.favouriteIconSize = storySettings.optInt("favouriteIconSize", 22);
            if(storySettings.has("widgetHeader")){
                // widgetHeader stays null unless the key is present, and optJSONObject passes null
                // when the value is not an object.
                this.widgetHeader = new StepLayout(storySettings.optJSONObject("widgetHeader"));
            }


            // The buffer timings are always reassigned here, so an absent key takes the optInt
            // fallback rather than the field initializer. These lines are only reached when every
            // earlier key parsed.
            this.minBufferMs = storySettings.optInt("minBufferMs", 2000);
            this.maxBufferMs = storySettings.optInt("maxBufferMs", 60000);
            this.bufferForPlaybackMs = storySettings.optInt("bufferForPlaybackMs", 500);
            this.bufferForPlaybackAfterRebufferMs = storySettings.optInt("bufferForPlaybackAfterRebufferMs", 1000);
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
    }

    public StorySettings() {

    }
}
