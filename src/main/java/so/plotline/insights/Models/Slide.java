/*
 * Models one story slide parsed from JSON and turns an array of slide objects into a list. The
 * constructor reads its required keys in order and logs the first failure, leaving later fields at
 * their initial values. getBackgroundUrl chooses between hlsUrl and backgroundUrl by slide type.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class Slide {
    public String slideId;
    public Integer duration;
    public String slideType;
    public String backgroundUrl;
    public StepLayout overlayLayout = new StepLayout();
    public String slideBackgroundColor;
    public Boolean slideGradient = true;
    public String hlsUrl = "";
    /**
     * overlayLayout is read after hlsUrl, so if it is missing, slideBackgroundColor stays null and
     * slideGradient stays true.
     */
    public Slide(JSONObject slideDataObject){
        try
        {
            this.slideId = slideDataObject.getString("slideId");
            this.duration = slideDataObject.getInt("duration");
            this.slideType = slideDataObject.getString("slideType");
            this.backgroundUrl = slideDataObject.getString("backgroundUrl");
            this.hlsUrl = slideDataObject.optString("hlsUrl", "");
            this.overlayLayout = new StepLayout(slideDataObject.getJSONObject("overlayLayout"));
            if (slideDataObject.has("slideBackgroundColor")) {
                this.slideBackgroundColor = slideDataObject.getString("slideBackgroundColor");
            }
            this.slideGradient = slideDataObject.optBoolean("slideGradient", true);
        }
        catch (JSONException e)
        {
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * A VIDEO slide with a non-empty hlsUrl returns hlsUrl; an IMAGE slide, or a VIDEO slide with
     * an empty hlsUrl, gets backgroundUrl, which is null if the constructor failed before reading
     * it.
     */
    public String getBackgroundUrl() {
        if (this.slideType != null
            && this.slideType.equals(Slide.SUB_STORY_VIDEO)
            && this.hlsUrl != null
            && !this.hlsUrl.isEmpty())
            return this.hlsUrl;
        return this.backgroundUrl;
    }

    public static final String SUB_STORY_IMG = "IMAGE";
    public static final String SUB_STORY_VIDEO = "VIDEO";
    /**
     * Skips only entries that are not JSON objects; the Slide constructor catches its own errors,
     * so half-parsed slides are still added.
     */
    public static List<Slide> convertSubStoryDataArray(JSONArray subStoryData){
        List<Slide> result = new ArrayList<Slide>();
        for(int i=0; i<subStoryData.length(); i++){
            try {
                Slide slide = new Slide(subStoryData.getJSONObject(i));
                result.add(slide);
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
        }
        return result;
    }
}
