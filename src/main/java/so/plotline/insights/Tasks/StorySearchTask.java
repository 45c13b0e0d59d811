/*
 * Finds a story by id among cached widget data in the background and reports where it is. Each
 * WidgetData holds a JSON array of widgets; a widget is skipped if uninitialized, older than its
 * ttl or failing its user filter, and its story list is narrowed in place to eligible stories.
 * Within the surviving lists, the matching story's list, settings, index and slide index are
 * recorded, and onPostExecute passes them to the listener on the UI thread.
 */
package so.plotline.insights.Tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import so.plotline.insights.Database.EligibilityTask;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StorySettings;
import so.plotline.insights.Models.Widget;

public class StorySearchTask extends AsyncTask<Void, Void, Void> {

    private final List<WidgetData> widgetDataList;
    private final StorySearchListener storySearchListener;

    public StorySearchTask(String storyId, String slideId, List<WidgetData> widgetDataList, StorySearchListener storySearchListener) {
        this.storyId = storyId;
        this.slideId = slideId;
        this.widgetDataList = widgetDataList;
        this.storySearchListener = storySearchListener;
    }

    /**
     * Search keys; a null slideId leaves the slide index at 0.
     */
    String storyId;
    String slideId;

    /**
     * Outputs stay null and 0 when no story matches, and are exactly what the listener receives.
     */
    List<Story> storiesDataOut;
    StorySettings storySettingsOut;
    int slideIndex = 0;
    int storyPosition = 0;

    @Override
    protected Void doInBackground(Void... voids) {

        try {
            // Any exception, such as malformed JSON, ends the whole search; outputs found before
            // it are still reported.
            for (WidgetData w : widgetDataList) {
                JSONArray widgetDataArray = new JSONArray(w.widgetData);
                for (int i = 0; i < widgetDataArray.length(); i++) {
                    Widget widget = new Widget(widgetDataArray.getJSONObject(i));
                    if (!widget.content.isInitialized)
                        continue;

                    // check for expiry
                    if (System.currentTimeMillis()- w.lastUpdated> widget.ttl){
                        DebugHelper.log("Widget Data Expired; Not used");
                        continue;
                    }

                    if(!EligibilityTask.checkEligibilityForStudy(widget.userFilter) || !widget.content.isInitialized){
                        continue;
                    }

                    List<Story> storiesDataListWithExperiment = new ArrayList<>();
                    for (Story story : widget.content.storiesData) {
                        if(EligibilityTask.checkEligibilityForStudy(story.userFilters)){
                            storiesDataListWithExperiment.add(story);
                        }
                    }
                    // remove all stories
                    widget.content.storiesData.clear();
                    // add all stories in experiment
                    widget.content.storiesData.addAll(storiesDataListWithExperiment);

                    if(widget.content.storiesData.size() == 0){
                        continue;
                    }
                    // The search does not stop at the first hit, so a later matching story, in
                    // this or a later widget, overwrites the outputs.
                    for (Story story : widget.content.storiesData) {
                        if (story.storyId.equals(storyId)) {
                            this.storiesDataOut = widget.content.storiesData;
                            this.storySettingsOut = widget.content.storySettings;
                            this.storyPosition = widget.content.storiesData.indexOf(story);
                            // Reset for each match; if no slide has slideId the index stays 0, and
                            // otherwise the last matching slide wins.
                            this.slideIndex = 0;
                            if (slideId != null) {
                                for (Slide slide : story.slidesData) {
                                    if (slide.slideId.equals(slideId))
                                        this.slideIndex = story.slidesData.indexOf(slide);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {

        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // With no listener the results are dropped.
        if(this.storySearchListener != null) {
            this.storySearchListener.onStorySearchComplete(storiesDataOut, storySettingsOut, storyPosition, this.slideIndex);
        }
    }

    public interface StorySearchListener {
        void onStorySearchComplete(List<Story> storiesDataOutput, StorySettings storySettingsOutput, int storyIndex, int slideIndex);
    }
}
