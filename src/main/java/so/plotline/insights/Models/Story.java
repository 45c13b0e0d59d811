package so.plotline.insights.Models;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class Story {
    public String storyId;
    public String thumbnailImg;
    public String backgroundImg = "";
    public String storyTitle = "";
    public List<Condition> userFilters = new ArrayList<>();
    public List<Slide> slidesData = new ArrayList<>();
    JSONObject originalObject = new JSONObject();
    public boolean isFavourite = false;

    /**
     * Fields are read in order; a missing storyId or thumbnailImg throws, so the caller drops the
     * story. A missing storyTitle leaves storyTitle "".
     */
    public Story(JSONObject slideData) throws JSONException {
        try {
            originalObject = slideData;
            this.storyId = slideData.getString("storyId");
            this.thumbnailImg = slideData.getString("thumbnailImg");
            this.storyTitle = slideData.optString("storyTitle", "");
            this.backgroundImg = slideData.optString("backgroundImg", "");
            this.userFilters = Condition.convertConditionJSONArray(slideData.getJSONArray("userFilters"));
            this.slidesData = Slide.convertSubStoryDataArray(slideData.getJSONArray("slidesData"));
            this.isFavourite = slideData.optBoolean("isFavourite", false);
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
            if (storyId == null || thumbnailImg == null) throw e;
        }
    }

    /**
     * A JSONException on one entry drops only that entry, so the result can be shorter than the
     * input.
     */
    public static List<Story> convertStoryDataArray(JSONArray storyIds) {
        List<Story> stories = new ArrayList<>();
        for (int i = 0; i < storyIds.length(); i++) {
            try {
                stories.add(new Story(storyIds.getJSONObject(i)));
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
        }
        return stories;
    }

    @NonNull
    @Override
    public String toString() {
        // Echoes the JSON the story was built from, not the parsed fields.
        return originalObject.toString();
    }
}
