/*
 * Declares the queries on the feature_flags table: look up one flag by featureFlagId, overwrite
 * its other columns by that id, and insert new rows.
 */
package so.plotline.insights.Database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

@Dao
public interface FeatureFlagDao {
    @Query("SELECT * FROM feature_flags where featureFlagId = :featureFlagId LIMIT 1")
    FeatureFlagData getFeatureFlag(String featureFlagId);

    /**
     * key is backtick-quoted so SQL reads it as a column name.
     */
    @Query("UPDATE feature_flags SET `key` = :key, inTargetGroup = :inTargetGroup, experimentType = :experimentType, variantId = :variantId, payload = :payload WHERE featureFlagId = :featureFlagId")
    void updateFeatureFlag(String featureFlagId, String key, Boolean inTargetGroup, String experimentType, String variantId, String payload);

    @Insert
    void insertAll(FeatureFlagData... featureFlagData);
}
