/*
 * Builds and manages the SQLite store behind UserDatabase: it creates seven tables at schema
 * version 7, checks their shape after a migration, empties them on request, and hands out seven
 * DAO implementations, each built once on first request. Room calls createOpenHelper and
 * createInvalidationTracker while setting up the database. The delegate inside the open helper
 * then creates tables on first use, validates them after migrations and runs the registered
 * callbacks. The DAO getters and clearAllTables all work through this same instance, which each
 * DAO implementation receives as its handle to the database.
 */
package so.plotline.insights.Database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class UserDatabase_Impl extends UserDatabase {
    /**
     * Each DAO is cached here after its first request; volatile lets the unlocked null check in
     * its getter see an instance that another thread has fully built.
     */
    private volatile AttributeDao _attributeDao;
    private volatile EventDao _eventDao;
    private volatile FeatureFlagDao _featureFlagDao;
    private volatile InitDataDao _initDataDao;
    private volatile StoredEventDao _storedEventDao;
    private volatile StoryViewDao _storyViewDao;
    private volatile WidgetDataDao _widgetDataDao;

    @Override // androidx.room.RoomDatabase
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 7 is what RoomOpenHelper compares with the version stored in the file to choose
        // between creating, migrating or destructively rebuilding the tables. The two strings
        // after the delegate are the expected identity hash and a legacy hash, checked against the
        // row kept in room_master_table.
        SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Every statement uses IF NOT EXISTS, so a table that already exists keeps its
                // rows. Only init_data and stored_events use AUTOINCREMENT integer keys; the other
                // five are keyed by a NOT NULL text column.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `events` (`eventName` TEXT NOT NULL, `count` INTEGER, `first_used` INTEGER, `last_used` INTEGER, `timestamps` TEXT, `properties` TEXT, PRIMARY KEY(`eventName`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `attributes` (`attributeName` TEXT NOT NULL, `attribute_value` TEXT, PRIMARY KEY(`attributeName`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `widget_data` (`clientElementId` TEXT NOT NULL, `widgetData` TEXT, `lastUpdated` INTEGER, PRIMARY KEY(`clientElementId`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `init_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `initData` TEXT, `lastInitTime` INTEGER, `ttl` INTEGER)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `storyview` (`storyId` TEXT NOT NULL, `last_viewed_slide_index` INTEGER, `lastUpdated` INTEGER, PRIMARY KEY(`storyId`))");
                // AUTOINCREMENT makes SQLite hand out increasing eventId values and never reuse
                // the id of a deleted row.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `stored_events` (`eventId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventName` TEXT, `eventProperties` TEXT, `timestamp` INTEGER)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `feature_flags` (`featureFlagId` TEXT NOT NULL, `key` TEXT, `inTargetGroup` INTEGER, `experimentType` TEXT, `variantId` TEXT, `payload` TEXT, PRIMARY KEY(`featureFlagId`))");
                // room_master_table holds one row, fixed at id 42, whose identity_hash must equal
                // the hash given to RoomOpenHelper. INSERT OR REPLACE overwrites that row when the
                // tables are rebuilt instead of adding a second one.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0e8b89b433cdfb1bc449f4a61e4770de')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Drops only the seven data tables and leaves room_master_table. When the schema
                // is rebuilt from scratch, RoomOpenHelper calls this and then createAllTables,
                // which replaces the master row.
                _db.execSQL("DROP TABLE IF EXISTS `events`");
                _db.execSQL("DROP TABLE IF EXISTS `attributes`");
                _db.execSQL("DROP TABLE IF EXISTS `widget_data`");
                _db.execSQL("DROP TABLE IF EXISTS `init_data`");
                _db.execSQL("DROP TABLE IF EXISTS `storyview`");
                _db.execSQL("DROP TABLE IF EXISTS `stored_events`");
                _db.execSQL("DROP TABLE IF EXISTS `feature_flags`");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            protected void onCreate(SupportSQLiteDatabase _db) {
                // mCallbacks is null when no RoomDatabase.Callback was registered. Otherwise each
                // callback runs in list order, after createAllTables has made the tables.
                if (UserDatabase_Impl.this.mCallbacks != null) {
                    int _size = UserDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) UserDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase _db) {
                // The handle is stored and the invalidation tracker is set up on it before the
                // user callbacks run, so writes a callback makes are already seen by the tracker.
                UserDatabase_Impl.this.mDatabase = _db;
                UserDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (UserDatabase_Impl.this.mCallbacks != null) {
                    int _size = UserDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) UserDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes any triggers Room keeps for syncing FTS content before the migration
                // steps run, so those triggers cannot fire while tables change.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // Each block below builds the expected TableInfo for one table, reads the actual
                // one from the file and throws if they differ. A migration that leaves a wrong
                // column type, nullability or primary key therefore fails at open rather than at a
                // later query. Column arguments are name, declared type, NOT NULL flag and
                // position in the primary key, with 0 meaning not a key column; eventName, for
                // example, is TEXT, NOT NULL and the first key column.
                HashMap<String, TableInfo.Column> _columnsEvents = new HashMap<>(6);
                _columnsEvents.put("eventName", new TableInfo.Column("eventName", "TEXT", true, 1));
                _columnsEvents.put("count", new TableInfo.Column("count", "INTEGER", false, 0));
                _columnsEvents.put("first_used", new TableInfo.Column("first_used", "INTEGER", false, 0));
                _columnsEvents.put("last_used", new TableInfo.Column("last_used", "INTEGER", false, 0));
                _columnsEvents.put("timestamps", new TableInfo.Column("timestamps", "TEXT", false, 0));
                _columnsEvents.put("properties", new TableInfo.Column("properties", "TEXT", false, 0));
                // The empty sets mean no foreign keys or indices are expected, so the comparison
                // also fails if a migration adds any to this table.
                HashSet<TableInfo.ForeignKey> _foreignKeysEvents = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesEvents = new HashSet<>(0);
                TableInfo _infoEvents = new TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents);
                TableInfo _existingEvents = TableInfo.read(_db, "events");
                if (!_infoEvents.equals(_existingEvents)) {
                    // The message prints both descriptions, so the differing column can be read
                    // straight from the exception.
                    throw new IllegalStateException("Migration didn't properly handle events(so.plotline.insights.Database.Event).\n Expected:\n" + _infoEvents + "\n Found:\n" + _existingEvents);
                }
                HashMap<String, TableInfo.Column> _columnsAttributes = new HashMap<>(2);
                _columnsAttributes.put("attributeName", new TableInfo.Column("attributeName", "TEXT", true, 1));
                _columnsAttributes.put("attribute_value", new TableInfo.Column("attribute_value", "TEXT", false, 0));
                HashSet<TableInfo.ForeignKey> _foreignKeysAttributes = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesAttributes = new HashSet<>(0);
                TableInfo _infoAttributes = new TableInfo("attributes", _columnsAttributes, _foreignKeysAttributes, _indicesAttributes);
                TableInfo _existingAttributes = TableInfo.read(_db, "attributes");
                if (!_infoAttributes.equals(_existingAttributes)) {
                    throw new IllegalStateException("Migration didn't properly handle attributes(so.plotline.insights.Database.Attribute).\n Expected:\n" + _infoAttributes + "\n Found:\n" + _existingAttributes);
                }
                HashMap<String, TableInfo.Column> _columnsWidgetData = new HashMap<>(3);
                _columnsWidgetData.put("clientElementId", new TableInfo.Column("clientElementId", "TEXT", true, 1));
                _columnsWidgetData.put("widgetData", new TableInfo.Column("widgetData", "TEXT", false, 0));
                _columnsWidgetData.put("lastUpdated", new TableInfo.Column("lastUpdated", "INTEGER", false, 0));
                HashSet<TableInfo.ForeignKey> _foreignKeysWidgetData = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesWidgetData = new HashSet<>(0);
                TableInfo _infoWidgetData = new TableInfo("widget_data", _columnsWidgetData, _foreignKeysWidgetData, _indicesWidgetData);
                TableInfo _existingWidgetData = TableInfo.read(_db, "widget_data");
                if (!_infoWidgetData.equals(_existingWidgetData)) {
                    throw new IllegalStateException("Migration didn't properly handle widget_data(so.plotline.insights.Database.WidgetData).\n Expected:\n" + _infoWidgetData + "\n Found:\n" + _existingWidgetData);
                }
                HashMap<String, TableInfo.Column> _columnsInitData = new HashMap<>(4);
                // id is expected as NOT NULL with key position 1, matching INTEGER PRIMARY KEY in
                // createAllTables. AUTOINCREMENT is not part of what TableInfo reads, so it is not
                // compared.
                _columnsInitData.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsInitData.put("initData", new TableInfo.Column("initData", "TEXT", false, 0));
                _columnsInitData.put("lastInitTime", new TableInfo.Column("lastInitTime", "INTEGER", false, 0));
                _columnsInitData.put("ttl", new TableInfo.Column("ttl", "INTEGER", false, 0));
                HashSet<TableInfo.ForeignKey> _foreignKeysInitData = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesInitData = new HashSet<>(0);
                TableInfo _infoInitData = new TableInfo("init_data", _columnsInitData, _foreignKeysInitData, _indicesInitData);
                TableInfo _existingInitData = TableInfo.read(_db, "init_data");
                if (!_infoInitData.equals(_existingInitData)) {
                    throw new IllegalStateException("Migration didn't properly handle init_data(so.plotline.insights.Database.InitData).\n Expected:\n" + _infoInitData + "\n Found:\n" + _existingInitData);
                }
                HashMap<String, TableInfo.Column> _columnsStoryview = new HashMap<>(3);
                _columnsStoryview.put("storyId", new TableInfo.Column("storyId", "TEXT", true, 1));
                _columnsStoryview.put("last_viewed_slide_index", new TableInfo.Column("last_viewed_slide_index", "INTEGER", false, 0));
                _columnsStoryview.put("lastUpdated", new TableInfo.Column("lastUpdated", "INTEGER", false, 0));
                HashSet<TableInfo.ForeignKey> _foreignKeysStoryview = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesStoryview = new HashSet<>(0);
                TableInfo _infoStoryview = new TableInfo("storyview", _columnsStoryview, _foreignKeysStoryview, _indicesStoryview);
                TableInfo _existingStoryview = TableInfo.read(_db, "storyview");
                if (!_infoStoryview.equals(_existingStoryview)) {
                    throw new IllegalStateException("Migration didn't properly handle storyview(so.plotline.insights.Database.StoryView).\n Expected:\n" + _infoStoryview + "\n Found:\n" + _existingStoryview);
                }
                HashMap<String, TableInfo.Column> _columnsStoredEvents = new HashMap<>(4);
                // Same shape as init_data.id: the AUTOINCREMENT key shows up only as a NOT NULL
                // integer in key position 1.
                _columnsStoredEvents.put("eventId", new TableInfo.Column("eventId", "INTEGER", true, 1));
                _columnsStoredEvents.put("eventName", new TableInfo.Column("eventName", "TEXT", false, 0));
                _columnsStoredEvents.put("eventProperties", new TableInfo.Column("eventProperties", "TEXT", false, 0));
                _columnsStoredEvents.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0));
                HashSet<TableInfo.ForeignKey> _foreignKeysStoredEvents = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesStoredEvents = new HashSet<>(0);
                TableInfo _infoStoredEvents = new TableInfo("stored_events", _columnsStoredEvents, _foreignKeysStoredEvents, _indicesStoredEvents);
                TableInfo _existingStoredEvents = TableInfo.read(_db, "stored_events");
                if (!_infoStoredEvents.equals(_existingStoredEvents)) {
                    throw new IllegalStateException("Migration didn't properly handle stored_events(so.plotline.insights.Database.StoredEvent).\n Expected:\n" + _infoStoredEvents + "\n Found:\n" + _existingStoredEvents);
                }
                HashMap<String, TableInfo.Column> _columnsFeatureFlags = new HashMap<>(6);
                _columnsFeatureFlags.put("featureFlagId", new TableInfo.Column("featureFlagId", "TEXT", true, 1));
                _columnsFeatureFlags.put("key", new TableInfo.Column("key", "TEXT", false, 0));
                _columnsFeatureFlags.put("inTargetGroup", new TableInfo.Column("inTargetGroup", "INTEGER", false, 0));
                _columnsFeatureFlags.put("experimentType", new TableInfo.Column("experimentType", "TEXT", false, 0));
                _columnsFeatureFlags.put("variantId", new TableInfo.Column("variantId", "TEXT", false, 0));
                _columnsFeatureFlags.put("payload", new TableInfo.Column("payload", "TEXT", false, 0));
                HashSet<TableInfo.ForeignKey> _foreignKeysFeatureFlags = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesFeatureFlags = new HashSet<>(0);
                TableInfo _infoFeatureFlags = new TableInfo("feature_flags", _columnsFeatureFlags, _foreignKeysFeatureFlags, _indicesFeatureFlags);
                TableInfo _existingFeatureFlags = TableInfo.read(_db, "feature_flags");
                if (!_infoFeatureFlags.equals(_existingFeatureFlags)) {
                    throw new IllegalStateException("Migration didn't properly handle feature_flags(so.plotline.insights.Database.FeatureFlagData).\n Expected:\n" + _infoFeatureFlags + "\n Found:\n" + _existingFeatureFlags);
                }
            }
        }, "0e8b89b433cdfb1bc449f4a61e4770de", "328bd77ee22fa5690cf57b4e1bd4d6b9");
        // The callback built above is attached to a helper configuration that also carries the
        // context and database name from Room's configuration. The factory chosen when the
        // database was built then creates the actual helper.
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override // androidx.room.RoomDatabase
    protected InvalidationTracker createInvalidationTracker() {
        // With no FTS shadow tables and no views, both maps are empty. The seven names are the
        // tables whose changes the tracker reports to observers; a table left out here would
        // change without notifying anyone.
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "events", "attributes", "widget_data", "init_data", "storyview", "stored_events", "feature_flags");
    }

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Throws when called on the main thread unless main-thread queries were allowed, since
        // deleting every row and vacuuming can take a long time.
        super.assertNotMainThread();
        // Getting the writable database may itself open the file and run createAllTables or a
        // migration through the helper above.
        SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All seven deletes share one transaction, so either every table is emptied or, if a
            // statement throws, none is. room_master_table is kept, so the identity check still
            // passes on the next open.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `events`");
            _db.execSQL("DELETE FROM `attributes`");
            _db.execSQL("DELETE FROM `widget_data`");
            _db.execSQL("DELETE FROM `init_data`");
            _db.execSQL("DELETE FROM `storyview`");
            _db.execSQL("DELETE FROM `stored_events`");
            _db.execSQL("DELETE FROM `feature_flags`");
            super.setTransactionSuccessful();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached and rolls back
            // otherwise. The FULL checkpoint then copies the write-ahead log into the main file
            // before VACUUM rebuilds it to give back the freed pages.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when this call is nested in
            // a transaction the caller still holds open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override // so.plotline.insights.Database.UserDatabase
    public EventDao eventDao() {
        EventDao eventDao;
        // Double-checked lazy creation: the unlocked read returns an existing instance cheaply.
        // The second check under the lock makes sure that two threads racing here still share one
        // EventDao_Impl, built once with this database.
        if (this._eventDao != null) {
            return this._eventDao;
        }
        synchronized (this) {
            if (this._eventDao == null) {
                this._eventDao = new EventDao_Impl(this);
            }
            // Read while still holding the lock, so the value returned is either the instance just
            // stored or the one another thread stored first.
            eventDao = this._eventDao;
        }
        return eventDao;
    }

    @Override // so.plotline.insights.Database.UserDatabase
    public AttributeDao attributeDao() {
        AttributeDao attributeDao;
        // Same double-checked pattern as eventDao; all callers of this database share one
        // AttributeDao_Impl.
        if (this._attributeDao != null) {
            return this._attributeDao;
        }
        synchronized (this) {
            if (this._attributeDao == null) {
                this._attributeDao = new AttributeDao_Impl(this);
            }
            attributeDao = this._attributeDao;
        }
        return attributeDao;
    }

    @Override // so.plotline.insights.Database.UserDatabase
    public WidgetDataDao widgetDataDao() {
        WidgetDataDao widgetDataDao;
        // After the first call returns, later calls return the cached WidgetDataDao_Impl without
        // taking the lock.
        if (this._widgetDataDao != null) {
            return this._widgetDataDao;
        }
        synchronized (this) {
            if (this._widgetDataDao == null) {
                this._widgetDataDao = new WidgetDataDao_Impl(this);
            }
            widgetDataDao = this._widgetDataDao;
        }
        return widgetDataDao;
    }

    @Override // so.plotline.insights.Database.UserDatabase
    public InitDataDao initDataDao() {
        InitDataDao initDataDao;
        // Locking on this database instance means every DAO getter competes for the same monitor,
        // but only until each field is set.
        if (this._initDataDao != null) {
            return this._initDataDao;
        }
        synchronized (this) {
            if (this._initDataDao == null) {
                this._initDataDao = new InitDataDao_Impl(this);
            }
            initDataDao = this._initDataDao;
        }
        return initDataDao;
    }

    @Override // so.plotline.insights.Database.UserDatabase
    public StoryViewDao storyViewDao() {
        StoryViewDao storyViewDao;
        if (this._storyViewDao != null) {
            return this._storyViewDao;
        }
        synchronized (this) {
            if (this._storyViewDao == null) {
                this._storyViewDao = new StoryViewDao_Impl(this);
            }
            storyViewDao = this._storyViewDao;
        }
        return storyViewDao;
    }

    @Override // so.plotline.insights.Database.UserDatabase
    public StoredEventDao storedEventDao() {
        StoredEventDao storedEventDao;
        // If building StoredEventDao_Impl throws, the field stays null and the next call tries
        // again.
        if (this._storedEventDao != null) {
            return this._storedEventDao;
        }
        synchronized (this) {
            if (this._storedEventDao == null) {
                this._storedEventDao = new StoredEventDao_Impl(this);
            }
            storedEventDao = this._storedEventDao;
        }
        return storedEventDao;
    }

    @Override // so.plotline.insights.Database.UserDatabase
    public FeatureFlagDao featureFlagDao() {
        FeatureFlagDao featureFlagDao;
        // Last of the seven getters. Once FeatureFlagDao_Impl has been built, this never returns
        // null and never locks again.
        if (this._featureFlagDao != null) {
            return this._featureFlagDao;
        }
        synchronized (this) {
            if (this._featureFlagDao == null) {
                this._featureFlagDao = new FeatureFlagDao_Impl(this);
            }
            featureFlagDao = this._featureFlagDao;
        }
        return featureFlagDao;
    }
}
