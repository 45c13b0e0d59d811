/*
 * Room entity for cached init JSON, stored with the time it was written and its TTL.
 */
package so.plotline.insights.Database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "init_data")
public class InitData {
    @PrimaryKey(autoGenerate = true)
    public int id;

    public String initData;

    public Long lastInitTime;

    public Long ttl;

}
