/*
 * Stores, reads and watches rows of the SQLite table asset_allocations through Room, turning each
 * row into an AssetAllocation and back. Each of the four write methods (insert, update, delete,
 * deleteById) hands Room a Callable that wraps one statement in its own transaction and resumes
 * the caller's Continuation with Unit. The read methods look up all ten columns by name and then
 * build an object per cursor row. observeAll returns a Flow that re-runs its query whenever the
 * table is reported changed, while getAll, getById and findMatching run their query once. All
 * statements and adapters are built on the single RoomDatabase given to the constructor.
 */
package com.velsalin.android.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.velsalin.android.model.AssetAllocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class AssetDao_Impl implements AssetDao {
    /**
     * Shared by every adapter and statement below, and used to open and close the transactions
     * that each write runs in.
     */
    private final RoomDatabase db;
    /**
     * Binds all ten entity fields into an INSERT OR REPLACE, so inserting an object whose row
     * already exists overwrites it instead of failing.
     */
    private final EntityInsertionAdapter<AssetAllocation> insertionAdapter;
    /**
     * Deletes by id only; the other fields of the passed object play no part in which row is
     * removed.
     */
    private final EntityDeletionOrUpdateAdapter<AssetAllocation> deletionAdapter;
    /**
     * Rewrites every column of the row whose id matches the entity's id.
     */
    private final EntityDeletionOrUpdateAdapter<AssetAllocation> updateAdapter;
    /**
     * One compiled DELETE that is reused across calls, so each use must pair acquire with release.
     */
    private final SharedSQLiteStatement deleteByIdStatement;

    /**
     * Builds all statement wrappers up front; their SQL comes from the createQuery overrides.
     */
    public AssetDao_Impl(final RoomDatabase db) {
        this.db = db;
        this.insertionAdapter = new EntityInsertionAdapter<AssetAllocation>(db) {
            protected String createQuery() {
                // On a uniqueness conflict, SQLite's REPLACE deletes the old row and inserts this
                // one, so a second insert with the same id overwrites the first rather than
                // throwing.
                return "INSERT OR REPLACE INTO `asset_allocations` (`id`,`name`,`value`,`assetCode`,`count`,`date`,`unitPrice`,`currency`,`exchange`,`assetType`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            // Parameter positions are 1-based and must follow the column list in createQuery
            // exactly; swapping two lines would silently store a value in the wrong column.
            protected void bind(SupportSQLiteStatement statement, AssetAllocation entity) {
                statement.bindString(1, entity.getId());
                statement.bindString(2, entity.getName());
                statement.bindDouble(3, entity.getValue());
                statement.bindString(4, entity.getAssetCode());
                statement.bindLong(5, entity.getCount());
                statement.bindLong(6, entity.getDate());
                statement.bindDouble(7, entity.getUnitPrice());
                statement.bindString(8, entity.getCurrency());
                statement.bindString(9, entity.getExchange());
                statement.bindString(10, entity.getAssetType());
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<AssetAllocation>(db) {
            protected String createQuery() {
                // A missing id deletes zero rows and raises no error.
                return "DELETE FROM `asset_allocations` WHERE `id` = ?";
            }

            protected void bind(SupportSQLiteStatement statement, AssetAllocation entity) {
                statement.bindString(1, entity.getId());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<AssetAllocation>(db) {
            protected String createQuery() {
                // OR ABORT makes a constraint violation undo just this statement and throw. If no
                // row has the id, zero rows change and nothing is reported.
                return "UPDATE OR ABORT `asset_allocations` SET `id` = ?,`name` = ?,`value` = ?,`assetCode` = ?,`count` = ?,`date` = ?,`unitPrice` = ?,`currency` = ?,`exchange` = ?,`assetType` = ? WHERE `id` = ?";
            }

            protected void bind(SupportSQLiteStatement statement, AssetAllocation entity) {
                statement.bindString(1, entity.getId());
                statement.bindString(2, entity.getName());
                statement.bindDouble(3, entity.getValue());
                statement.bindString(4, entity.getAssetCode());
                statement.bindLong(5, entity.getCount());
                statement.bindLong(6, entity.getDate());
                statement.bindDouble(7, entity.getUnitPrice());
                statement.bindString(8, entity.getCurrency());
                statement.bindString(9, entity.getExchange());
                statement.bindString(10, entity.getAssetType());
                // The eleventh parameter fills the WHERE clause. It uses the same id as SET id, so
                // the row keeps its key and only the other nine columns change.
                statement.bindString(11, entity.getId());
            }
        };
        // SharedSQLiteStatement hands out the same compiled statement on each acquire while it is
        // free, which avoids recompiling the SQL on every deleteById.
        this.deleteByIdStatement = new SharedSQLiteStatement(db) {
            public String createQuery() {
                return "DELETE FROM asset_allocations WHERE id = ?";
            }
        };
    }

    @Override
    public Object insert(final AssetAllocation asset, final Continuation<? super Unit> continuation) {
        // The true flag asks Room to run the Callable on its transaction path; the Callable still
        // opens its own transaction below.
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            public Unit call() throws Exception {
                // Begin, mark successful, then end in finally: if insert throws,
                // setTransactionSuccessful is skipped and endTransaction rolls the write back.
                AssetDao_Impl.this.db.beginTransaction();
                try {
                    AssetDao_Impl.this.insertionAdapter.insert(asset);
                    AssetDao_Impl.this.db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    // Runs on both success and failure, so a transaction is never left open on the
                    // connection.
                    AssetDao_Impl.this.db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object delete(final AssetAllocation asset, final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            public Unit call() throws Exception {
                AssetDao_Impl.this.db.beginTransaction();
                try {
                    // handle returns the number of rows removed, but the count is dropped here, so
                    // callers cannot tell whether the row existed.
                    AssetDao_Impl.this.deletionAdapter.handle(asset);
                    AssetDao_Impl.this.db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    AssetDao_Impl.this.db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object update(final AssetAllocation asset, final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            public Unit call() throws Exception {
                AssetDao_Impl.this.db.beginTransaction();
                try {
                    // As with delete, the count of changed rows is ignored, so an update for an
                    // unknown id completes normally.
                    AssetDao_Impl.this.updateAdapter.handle(asset);
                    AssetDao_Impl.this.db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    AssetDao_Impl.this.db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteById(final String id, final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            public Unit call() throws Exception {
                // The id is bound to the reused statement before the transaction begins; binding
                // replaces whatever value the last caller left in parameter 1.
                SupportSQLiteStatement _stmt = AssetDao_Impl.this.deleteByIdStatement.acquire();
                _stmt.bindString(1, id);
                try {
                    AssetDao_Impl.this.db.beginTransaction();
                    try {
                        // executeUpdateDelete returns the number of deleted rows, which is not
                        // passed back to the caller.
                        _stmt.executeUpdateDelete();
                        AssetDao_Impl.this.db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        AssetDao_Impl.this.db.endTransaction();
                    }
                } finally {
                    // Returns the shared statement in the outer finally, so it is freed even when
                    // the transaction or the delete throws; skipping this would force later calls
                    // to compile a fresh copy.
                    AssetDao_Impl.this.deleteByIdStatement.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public Flow<List<AssetAllocation>> observeAll() {
        // The query has no parameters, hence the 0. The rows come back highest value first; rows
        // with equal value have no fixed order.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM asset_allocations ORDER BY value DESC", 0);
        // Room re-invokes this Callable whenever the invalidation tracker reports a change to
        // asset_allocations, so the Flow emits a fresh full list after each committed write.
        return CoroutinesRoom.createFlow(this.db, false, new String[]{"asset_allocations"}, new Callable<List<AssetAllocation>>() {
            // The statement is released only when the Callable is garbage-collected, not after
            // each call, because the Flow may run the same query many times.
            protected void finalize() {
                _statement.release();
            }

            public List<AssetAllocation> call() throws Exception {
                // The null cancellation signal means a running query cannot be interrupted midway.
                Cursor _cursor = DBUtil.query(AssetDao_Impl.this.db, _statement, false, null);
                try {
                    // Looking up indexes by name keeps the mapping right even if SELECT * returns
                    // columns in a different order; a missing column throws instead of reading the
                    // wrong one.
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
                    int _cursorIndexOfAssetCode = CursorUtil.getColumnIndexOrThrow(_cursor, "assetCode");
                    int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
                    int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    int _cursorIndexOfUnitPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPrice");
                    int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
                    int _cursorIndexOfExchange = CursorUtil.getColumnIndexOrThrow(_cursor, "exchange");
                    int _cursorIndexOfAssetType = CursorUtil.getColumnIndexOrThrow(_cursor, "assetType");
                    // Sizes the list to the row count so it does not grow while filling; an empty
                    // table gives an empty list, never null.
                    List<AssetAllocation> _result = new ArrayList<>(_cursor.getCount());
                    // moveToNext starts before the first row, so every row is visited exactly
                    // once, in the ORDER BY order.
                    while (_cursor.moveToNext()) {
                        _result.add(new AssetAllocation(
                            _cursor.getString(_cursorIndexOfId),
                            _cursor.getString(_cursorIndexOfName),
                            _cursor.getDouble(_cursorIndexOfValue),
                            _cursor.getString(_cursorIndexOfAssetCode),
                            _cursor.getInt(_cursorIndexOfCount),
                            _cursor.getLong(_cursorIndexOfDate),
                            _cursor.getDouble(_cursorIndexOfUnitPrice),
                            _cursor.getString(_cursorIndexOfCurrency),
                            _cursor.getString(_cursorIndexOfExchange),
                            _cursor.getString(_cursorIndexOfAssetType)
                        ));
                    }
                    return _result;
                } finally {
                    // Closing in finally frees the cursor even if building an AssetAllocation
                    // throws partway through.
                    _cursor.close();
                }
            }
        });
    }

    @Override
    public Object getAll(final Continuation<? super List<AssetAllocation>> continuation) {
        // Same query as observeAll, but run once; the statement is released at the end of the
        // Callable instead of by finalize.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM asset_allocations ORDER BY value DESC", 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // The false flag marks a read, so Room does not wrap it in a transaction; the cancellation
        // signal lets Room react when the coroutine is cancelled.
        return CoroutinesRoom.execute(this.db, false, _cancellationSignal, new Callable<List<AssetAllocation>>() {
            public List<AssetAllocation> call() throws Exception {
                Cursor _cursor = DBUtil.query(AssetDao_Impl.this.db, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
                    int _cursorIndexOfAssetCode = CursorUtil.getColumnIndexOrThrow(_cursor, "assetCode");
                    int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
                    int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    int _cursorIndexOfUnitPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPrice");
                    int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
                    int _cursorIndexOfExchange = CursorUtil.getColumnIndexOrThrow(_cursor, "exchange");
                    int _cursorIndexOfAssetType = CursorUtil.getColumnIndexOrThrow(_cursor, "assetType");
                    List<AssetAllocation> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        _result.add(new AssetAllocation(
                            _cursor.getString(_cursorIndexOfId),
                            _cursor.getString(_cursorIndexOfName),
                            _cursor.getDouble(_cursorIndexOfValue),
                            _cursor.getString(_cursorIndexOfAssetCode),
                            _cursor.getInt(_cursorIndexOfCount),
                            _cursor.getLong(_cursorIndexOfDate),
                            _cursor.getDouble(_cursorIndexOfUnitPrice),
                            _cursor.getString(_cursorIndexOfCurrency),
                            _cursor.getString(_cursorIndexOfExchange),
                            _cursor.getString(_cursorIndexOfAssetType)
                        ));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    // Released after the cursor is closed, so the pooled query object can be
                    // reused by later acquire calls.
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object getById(final String id, final Continuation<? super AssetAllocation> continuation) {
        // LIMIT 1 stops after the first match, and the 1 passed to acquire is the number of bound
        // parameters.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM asset_allocations WHERE id = ? LIMIT 1", 1);
        _statement.bindString(1, id);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.db, false, _cancellationSignal, new Callable<AssetAllocation>() {
            public AssetAllocation call() throws Exception {
                Cursor _cursor = DBUtil.query(AssetDao_Impl.this.db, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
                    int _cursorIndexOfAssetCode = CursorUtil.getColumnIndexOrThrow(_cursor, "assetCode");
                    int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
                    int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    int _cursorIndexOfUnitPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPrice");
                    int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
                    int _cursorIndexOfExchange = CursorUtil.getColumnIndexOrThrow(_cursor, "exchange");
                    int _cursorIndexOfAssetType = CursorUtil.getColumnIndexOrThrow(_cursor, "assetType");
                    // Stays null when no row has the id, so callers receive null rather than an
                    // exception for an unknown id.
                    AssetAllocation _result = null;
                    // moveToFirst returns false on an empty result; in that case the column
                    // indexes found above go unused.
                    if (_cursor.moveToFirst()) {
                        _result = new AssetAllocation(
                            _cursor.getString(_cursorIndexOfId),
                            _cursor.getString(_cursorIndexOfName),
                            _cursor.getDouble(_cursorIndexOfValue),
                            _cursor.getString(_cursorIndexOfAssetCode),
                            _cursor.getInt(_cursorIndexOfCount),
                            _cursor.getLong(_cursorIndexOfDate),
                            _cursor.getDouble(_cursorIndexOfUnitPrice),
                            _cursor.getString(_cursorIndexOfCurrency),
                            _cursor.getString(_cursorIndexOfExchange),
                            _cursor.getString(_cursorIndexOfAssetType)
                        );
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object findMatching(final String assetCode, final String assetType, final String currency, final Continuation<? super AssetAllocation> continuation) {
        // All three values must be equal for a row to match. If several rows match, LIMIT 1 with
        // no ORDER BY returns whichever row SQLite reaches first, so the choice among duplicates
        // is not fixed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM asset_allocations WHERE assetCode = ? AND assetType = ? AND currency = ? LIMIT 1", 3);
        // The positions follow the placeholders in the SQL: 1 is assetCode, 2 is assetType, 3 is
        // currency. Reordering the arguments would search the wrong columns.
        _statement.bindString(1, assetCode);
        _statement.bindString(2, assetType);
        _statement.bindString(3, currency);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.db, false, _cancellationSignal, new Callable<AssetAllocation>() {
            public AssetAllocation call() throws Exception {
                Cursor _cursor = DBUtil.query(AssetDao_Impl.this.db, _statement, false, null);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
                    int _cursorIndexOfAssetCode = CursorUtil.getColumnIndexOrThrow(_cursor, "assetCode");
                    int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
                    int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    int _cursorIndexOfUnitPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "unitPrice");
                    int _cursorIndexOfCurrency = CursorUtil.getColumnIndexOrThrow(_cursor, "currency");
                    int _cursorIndexOfExchange = CursorUtil.getColumnIndexOrThrow(_cursor, "exchange");
                    int _cursorIndexOfAssetType = CursorUtil.getColumnIndexOrThrow(_cursor, "assetType");
                    // Null signals that no allocation with this code, type and currency exists
                    // yet.
                    AssetAllocation _result = null;
                    if (_cursor.moveToFirst()) {
                        _result = new AssetAllocation(
                            _cursor.getString(_cursorIndexOfId),
                            _cursor.getString(_cursorIndexOfName),
                            _cursor.getDouble(_cursorIndexOfValue),
                            _cursor.getString(_cursorIndexOfAssetCode),
                            _cursor.getInt(_cursorIndexOfCount),
                            _cursor.getLong(_cursorIndexOfDate),
                            _cursor.getDouble(_cursorIndexOfUnitPrice),
                            _cursor.getString(_cursorIndexOfCurrency),
                            _cursor.getString(_cursorIndexOfExchange),
                            _cursor.getString(_cursorIndexOfAssetType)
                        );
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    /**
     * Returns an empty list because every column maps directly to a string, double or integer
     * cursor getter, so no type converters take part.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
