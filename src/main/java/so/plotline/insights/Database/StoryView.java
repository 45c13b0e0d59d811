/*
 * Room row recording, per story id, the last slide index viewed and when that was updated.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "storyview")
public class StoryView {
    /**
     * storyId is the non-null primary key, so each story has at most one row.
     */
    @PrimaryKey
    @NonNull
    public String storyId;

    @ColumnInfo(name = "last_viewed_slide_index")
    public Integer lastViewedSlideIndex;

    public Long lastUpdated;
}
