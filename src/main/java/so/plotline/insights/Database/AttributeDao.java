/*
 * Room queries on the attributes table: bulk insert, update of one value by name, and reads of all
 * rows, one row by name, or rows matching a name list.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AttributeDao {
    /**
     * Uses the default conflict handling, which aborts when the name already exists.
     */
    @Insert
    void insertAll(Attribute... attributes);
    @Query("UPDATE attributes SET attribute_value = :attributeValue WHERE attributeName = :attributeName")
    void updateAttribute(String attributeName, String attributeValue);
    @Query("SELECT * FROM attributes")
    List<Attribute> getAll();
    @Query("SELECT * FROM attributes where attributeName = :attributeName LIMIT 1")
    Attribute getAttribute(String attributeName);
    @Query("SELECT * FROM attributes where attributeName IN (:attributeNameValues)")
    List<Attribute> getAttributesWithNames(List<String> attributeNameValues);
}
