package com.velsalin.android.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Written by hand in place of Room's generated code; Room finds it by name when AssetDatabase is
 * built. The table's columns must match the ones AssetDao_Impl binds and reads.
 */
public final class AssetDatabase_Impl extends AssetDatabase {
    // Changing the schema requires a new hash here, or Room refuses to open an older database.
    private static final String IDENTITY_HASH = "asset-allocations-v1";

    private volatile AssetDao assetDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
        final RoomOpenHelper.Delegate delegate = new RoomOpenHelper.Delegate(1) {
            public void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `asset_allocations` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `value` REAL NOT NULL, `assetCode` TEXT NOT NULL, `count` INTEGER NOT NULL, `date` INTEGER NOT NULL, `unitPrice` REAL NOT NULL, `currency` TEXT NOT NULL, `exchange` TEXT NOT NULL, `assetType` TEXT NOT NULL, PRIMARY KEY(`id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `asset_allocations`");
            }

            public void onCreate(SupportSQLiteDatabase db) {
            }

            public void onOpen(SupportSQLiteDatabase db) {
                // The invalidation tracker only refreshes while this field holds the open database,
                // so observeAll would not emit again after a write without it.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            public void onPreMigrate(SupportSQLiteDatabase db) {
            }

            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        };
        final RoomOpenHelper openHelper = new RoomOpenHelper(config, delegate, IDENTITY_HASH, IDENTITY_HASH);
        final SupportSQLiteOpenHelper.Configuration helperConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name)
            .callback(openHelper)
            .build();
        return config.sqliteOpenHelperFactory.create(helperConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> shadowTables = new HashMap<>(0);
        final HashMap<String, Set<String>> viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, shadowTables, viewTables, "asset_allocations");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            db.execSQL("DELETE FROM `asset_allocations`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> converters = new HashMap<>();
        converters.put(AssetDao.class, AssetDao_Impl.getRequiredConverters());
        return converters;
    }

    /**
     * The volatile field plus a second null check inside synchronized hand out at most one DAO.
     */
    @Override
    public AssetDao assetDao() {
        if (assetDao != null) {
            return assetDao;
        }
        synchronized (this) {
            if (assetDao == null) {
                assetDao = new AssetDao_Impl(this);
            }
            return assetDao;
        }
    }
}
