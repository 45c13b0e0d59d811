/*
 * Gathers the storyId of each given Story, fetches their saved rows in the background and maps
 * each storyId to its last viewed slide index. The map is passed to the listener in onPostExecute.
 * Any exception, including a null database from getDb, yields an empty map instead, so the
 * listener is still called.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Plotline;

public class StoryViewFetchTask extends AsyncTask<Void, Void, Map<String, Integer>> {
    private final List<Story> stories;
    private final StoryViewDataListener storyViewDataListener;

    public StoryViewFetchTask(List<Story> stories, StoryViewDataListener storyViewDataListener) {
        this.stories = stories;
        this.storyViewDataListener = storyViewDataListener;
    }

    @Override
    protected Map<String, Integer> doInBackground(Void... voids) {
        try {
            List<String> storyIds = new ArrayList<>();
            for (Story story : stories) {
                storyIds.add(story.storyId);
            }
            StoryViewDao storyViewDao = Plotline.getInstance().getDb().storyViewDao();
            List<StoryView> storyViewList = storyViewDao.getStoryViewWithStoryIds(storyIds);
            // Guards against a null list by returning an empty map.
            if (storyViewList == null) {
                return new HashMap<>();
            }
            HashMap<String, Integer> storyViewData = new HashMap<>();
            for (StoryView storyView : storyViewList) {
                // Stories with no saved row are absent from the map, while a row whose index is
                // NULL maps to a null value.
                storyViewData.put(storyView.storyId, storyView.lastViewedSlideIndex);
            }
            return storyViewData;
        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
        return new HashMap<>();
    }

    @Override
    protected void onPostExecute(Map<String, Integer> storyViewData) {
        super.onPostExecute(storyViewData);
        // The listener is optional; without one the fetched data is dropped.
        if (this.storyViewDataListener != null) {
            this.storyViewDataListener.onStoriesViewed(storyViewData);
        }
    }

    public interface StoryViewDataListener {
        void onStoriesViewed(Map<String, Integer> storyViewData);
    }
}
