/*
 * Room data-access interface for the storyview table. It reads every row, one row by storyId or
 * the rows for a list of ids, inserts rows, and rewrites a row's slide index and timestamp.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface StoryViewDao {
    @Query("SELECT * FROM storyview")
    List<StoryView> getAll();

    @Query("SELECT * FROM storyview where storyId = :storyId LIMIT 1")
    StoryView getStoryView(String storyId);

    @Query("SELECT * FROM storyview where storyId IN (:storyIdList)")
    List<StoryView> getStoryViewWithStoryIds(List<String> storyIdList);

    @Insert
    void insertAll(StoryView... storyView);

    /**
     * The UPDATE only changes an existing row; if no row has this storyId, nothing is written.
     */
    @Query("UPDATE storyview SET last_viewed_slide_index = :lastViewedSlideIndex, lastUpdated = :lastUpdated  WHERE storyId = :storyId")
    void updateStoryView(String storyId, Integer lastViewedSlideIndex, Long lastUpdated);
}
