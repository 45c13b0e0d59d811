/*
 * Builds story models from JSON, parsing each story's filters and slides through the Condition and
 * Slide helpers and keeping the source object for toString. convertStoryDataArray turns an array
 * into a list and drops any entry whose constructor throws.
 */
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
    /**
     * Kept so toString returns the JSON as received rather than a rebuilt form.
     */
    JSONObject originalObject = new JSONObject();
    public boolean isFavourite = false;

    /**
     * Fields are read in order; a missing storyId or thumbnailImg throws, so the caller drops the
     * story. A missing storyTitle leaves storyTitle "".
     */
    public Story(JSONObject storyData) throws JSONException {
        try {
            originalObject = storyData;
            this.storyId = storyData.getString("storyId");
            this.thumbnailImg = storyData.getString("thumbnailImg");
            this.storyTitle = storyData.optString("storyTitle", "");
            this.backgroundImg = storyData.optString("backgroundImg", "");
            this.userFilters = Condition.convertConditionJSONArray(storyData.getJSONArray("userFilters"));
            this.slidesData = Slide.convertSubStoryDataArray(storyData.getJSONArray("slidesData"));
            this.isFavourite = storyData.optBoolean("isFavourite", false);
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
            // Once both required fields are set, a later failure such as missing userFilters or
            // slidesData is swallowed. The story is then kept with only the fields parsed before
            // the failure, so isFavourite, for example, stays false.
            if (storyId == null || thumbnailImg == null) throw e;
        }
    }

    public static List<Story> convertStoryDataArray(JSONArray storiesData) {
        List<Story> stories = new ArrayList<>();
        for (int i = 0; i < storiesData.length(); i++) {
            try {
                // A bad entry is logged and skipped, so the result can be shorter than the input
                // and its indices need not match the array's.
                stories.add(new Story(storiesData.getJSONObject(i)));
            } catch (JSONException e) {
                DebugHelper.printStackTrace(e);
            }
        }
        return stories;
    }

    @NonNull
    @Override
    public String toString() {
        return originalObject.toString();
    }
}
