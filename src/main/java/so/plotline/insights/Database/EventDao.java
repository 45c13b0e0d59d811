/*
 * Room data-access interface for the events table. It reads all rows, one row by name, or the rows
 * whose names are in a list, and it inserts rows. It also overwrites a named row's count, last
 * use, timestamps and properties, leaving first use unchanged.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface EventDao {
    @Query("SELECT * FROM events")
    List<Event> getAll();

    @Query("SELECT * FROM events where eventName = :eventName LIMIT 1")
    Event getEvent(String eventName);

    @Query("SELECT * FROM events where eventName IN (:eventNameValues)")
    List<Event> getEventsWithNames(List<String> eventNameValues);

    @Insert
    void insertAll(Event... events);

    @Query("UPDATE events SET count = :count, last_used = :lastUpdated, timestamps = :timestamps, properties = :properties WHERE eventName = :eventName")
    void updateEvent(String eventName, Integer count, Long lastUpdated, String timestamps, String properties);
}
