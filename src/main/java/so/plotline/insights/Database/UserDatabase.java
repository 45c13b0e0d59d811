/*
 * Declares the local Room database holding seven entity tables, with one abstract DAO accessor per
 * table; Room supplies the implementations.
 */
package so.plotline.insights.Database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * Changing any listed entity requires raising this version, or Room rejects the existing on-device
 * database.
 */
@Database(entities = {Event.class, Attribute.class, WidgetData.class, InitData.class, StoryView.class, StoredEvent.class, FeatureFlagData.class}, version = 7)
public abstract class UserDatabase extends RoomDatabase  {
    public abstract EventDao eventDao();
    public abstract AttributeDao attributeDao();

    public abstract WidgetDataDao widgetDataDao();
    public abstract InitDataDao initDataDao();
    public abstract StoryViewDao storyViewDao();
    public abstract StoredEventDao storedEventDao();
    public abstract FeatureFlagDao featureFlagDao();
}
