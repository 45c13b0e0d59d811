package so.plotline.insights.Database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * Queued analytics events waiting to be sent; properties are held as a serialized string.
 */
@Entity(tableName = "stored_events")
public class StoredEvent {
    @PrimaryKey(autoGenerate = true)
    public int eventId;

    @ColumnInfo(name = "eventName")
    public String eventName;

    @ColumnInfo(name = "eventProperties")
    public String eventProperties;

    /**
     * Boxed, so an event may lack a timestamp.
     */
    @ColumnInfo(name = "timestamp")
    public Long timestamp;
}
