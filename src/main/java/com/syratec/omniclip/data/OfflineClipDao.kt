/*
 * Declares the Room operations on the offline_clips table: an insert that replaces any row with
 * the same id, a live list with the highest id first, lookup by id, single delete and full clear.
 */
package com.syratec.omniclip.data

import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

interface OfflineClipDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertClip(clip: OfflineClipEntity)

    @Query("SELECT * FROM offline_clips ORDER BY id DESC")
    fun getAllClips(): Flow<List<OfflineClipEntity>>

    @Query("SELECT * FROM offline_clips WHERE id = :id LIMIT 1")
    suspend fun getClipById(id: Int): OfflineClipEntity?

    @Query("DELETE FROM offline_clips WHERE id = :id")
    suspend fun deleteClipById(id: Int)

    @Query("DELETE FROM offline_clips")
    suspend fun clearAll()
}
