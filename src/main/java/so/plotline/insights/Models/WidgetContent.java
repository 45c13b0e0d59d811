/*
 * Parses the stories list and its shared StorySettings for a stories widget. isInitialized is true
 * only when both keys are present and at least one story survived parsing; otherwise the empty
 * defaults remain.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class WidgetContent {
    public List<Story> storiesData = new ArrayList<>();
    public StorySettings storySettings = new StorySettings();
    public boolean isInitialized = false;

    public WidgetContent(){

    }

    public WidgetContent(JSONObject contentObj) {
        try {
            if (contentObj.has("storiesData") && contentObj.has("storySettings")) {
                // Stories are assigned before the settings object is read, so a storySettings
                // value that is not an object keeps the parsed stories but leaves isInitialized
                // false.
                this.storiesData = Story.convertStoryDataArray(contentObj.getJSONArray("storiesData"));
                this.storySettings = new StorySettings(contentObj.getJSONObject("storySettings"));
                if(this.storiesData.size()>0){
                    this.isInitialized = true;
                }
            }
        } catch (JSONException e) {
            DebugHelper.printStackTrace(e);
        }
    }

}
