/*
 * Looks up one widget_data row by id, lists all rows, inserts rows and empties the table.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface WidgetDataDao {
    /**
     * Returns null when no row has this clientElementId.
     */
    @Query("SELECT * FROM widget_data where clientElementId = :clientElementId LIMIT 1")
    WidgetData getWidgetData(String clientElementId);

    /**
     * Grouping by the primary key yields each row once, the same rows as a plain select.
     */
    @Query("SELECT * FROM widget_data GROUP BY clientElementId")
    List<WidgetData> getAllWidgetData();

    /**
     * Uses Room's default ABORT conflict strategy, so inserting an existing clientElementId throws
     * instead of replacing the row.
     */
    @Insert
    void insertAll(WidgetData... widgetData);

    @Query("DELETE FROM widget_data")
    void deleteAll();
}
