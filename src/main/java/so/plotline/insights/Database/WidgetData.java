/*
 * One widget_data row per non-null clientElementId primary key, holding the widget text and a
 * nullable update time.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "widget_data")
public class WidgetData {
    @PrimaryKey
    @NonNull
    public String clientElementId;
    public Long lastUpdated;
    public String widgetData;
}
