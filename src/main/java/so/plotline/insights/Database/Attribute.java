/*
 * Room entity for one row of the attributes table: the name is its primary key, and the value is
 * an optional string.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "attributes")
public class Attribute {
    @PrimaryKey @NonNull public String attributeName;
    @ColumnInfo(name = "attribute_value") public String attributeValue;
}
