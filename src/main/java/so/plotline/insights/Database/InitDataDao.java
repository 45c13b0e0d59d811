/*
 * Room access to init_data: read the first row, bulk insert, and empty the table.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface InitDataDao {
    @Query("SELECT * FROM init_data LIMIT 1")
    InitData getInitData();

    @Insert
    void insertAll(InitData... initDatas);

    @Query("DELETE FROM init_data")
    void deleteAll();
}
