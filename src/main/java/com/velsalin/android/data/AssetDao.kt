/*
 * Defines Room access to the assets table. Reads are sorted by symbol, and observeAll streams
 * changes. The lookups by id, and by code, type and currency together, let the repository merge a
 * new holding into an existing row.
 */
package com.velsalin.android.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.velsalin.android.model.AssetAllocation
import kotlinx.coroutines.flow.Flow

@Dao
interface AssetDao {
    /**
     * Room re-runs this query and emits a new list each time the assets table changes.
     */
    @Query("SELECT * FROM assets ORDER BY symbol ASC")
    fun observeAll(): Flow<List<AssetAllocation>>

    @Query("SELECT * FROM assets ORDER BY symbol ASC")
    suspend fun getAll(): List<AssetAllocation>

    @Query("SELECT * FROM assets WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): AssetAllocation?

    @Query("SELECT * FROM assets WHERE assetCode = :assetCode AND assetType = :assetType AND currencyCode = :currency LIMIT 1")
    suspend fun findMatching(assetCode: String, assetType: String, currency: String): AssetAllocation?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(asset: AssetAllocation)

    @Update
    suspend fun update(asset: AssetAllocation)

    @Delete
    suspend fun delete(asset: AssetAllocation)

    /**
     * Deleting an id that is not present changes no rows and does not throw.
     */
    @Query("DELETE FROM assets WHERE id = :id")
    suspend fun deleteById(id: String)
}
