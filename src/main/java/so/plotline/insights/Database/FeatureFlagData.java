/*
 * Room entity for one row of feature_flags, keyed by a non-null featureFlagId; the other columns
 * may be null.
 */
package so.plotline.insights.Database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "feature_flags")
public class FeatureFlagData {
    @PrimaryKey
    @NonNull
    public String featureFlagId;

    public String key;
    public Boolean inTargetGroup;
    public String experimentType;
    public String variantId;
    public String payload;
}
