package so.plotline.insights.Database;

import android.os.AsyncTask;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Records how far into a story the user got, keeping only the furthest slide ever reached.
 */
public class StoryViewUpdateTask extends AsyncTask<Void, Void, Void> {
    private String storyId;
    private Integer lastViewedSlideIndex;

    public StoryViewUpdateTask(String storyId, Integer lastViewedSlideIndex) {
        this.storyId = storyId;
        this.lastViewedSlideIndex = lastViewedSlideIndex;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Plotline plotline = Plotline.getInstance();
        // The database may not be ready; in that case the view is not recorded at all.
        if (plotline.getDb() == null) {
            return null;
        }

        try {
            StoryViewDao storyViewDao = plotline.getDb().storyViewDao();
            StoryView storyView = storyViewDao.getStoryView(this.storyId);
            if (storyView == null) {
                // this is the first time that this story has been viewed (does not exist in db), so save it
                storyView = new StoryView();
                storyView.storyId = this.storyId;
                storyView.lastViewedSlideIndex = lastViewedSlideIndex;
                // Timestamp is wall-clock milliseconds since the epoch.
                storyView.lastUpdated = System.currentTimeMillis();
                storyViewDao.insertAll(storyView);
            } else {
                // Story is already present in db: only move the last viewed slide index forward
                if (lastViewedSlideIndex != null && storyView.lastViewedSlideIndex != null && lastViewedSlideIndex > storyView.lastViewedSlideIndex) {
                    storyViewDao.updateStoryView(this.storyId, lastViewedSlideIndex, System.currentTimeMillis());
                }
            }

        } catch (Exception e) {
            DebugHelper.printStackTrace(e);
        }
        return null;
    }
}
