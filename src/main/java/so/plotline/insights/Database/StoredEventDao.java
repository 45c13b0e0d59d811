/*
 * Room access to the stored event queue: insert, read all, read the oldest rows up to a limit, and
 * delete a given set of ids.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface StoredEventDao {
    @Query("SELECT * FROM stored_events")
    List<StoredEvent> getAll();

    /**
     * Ascending timestamp order returns the oldest events first; SQLite sorts NULL timestamps
     * before all others.
     */
    @Query("SELECT * FROM stored_events ORDER BY timestamp LIMIT :batchSize")
    List<StoredEvent> getBatch(int batchSize);

    @Insert
    void insertAll(StoredEvent... storedEvents);

    @Query("DELETE FROM stored_events WHERE eventId IN (:eventsIdsToDelete)")
    void deleteStoredEvents(List<Integer> eventsIdsToDelete);
}
