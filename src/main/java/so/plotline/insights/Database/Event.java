/*
 * Room entity for the events table: one row per event name, holding a use count, first and last
 * use times, and timestamps and properties stored as strings.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "events")
public class Event {
    @PrimaryKey
    @NonNull
    public String eventName;

    @ColumnInfo(name="count")
    public Integer count;

    @ColumnInfo(name="first_used")
    public Long firstUsed;

    @ColumnInfo(name="last_used")
    public Long lastUsed;

    public String timestamps;

    public String properties;
}
