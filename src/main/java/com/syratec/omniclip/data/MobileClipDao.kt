/*
 * Declares Room queries over mobile_clips: a Flow of every clip newest first for observers,
 * suspend lookups by id or recency, insert, pin updates and several deletion paths. Expiry takes
 * two calls: getExpiredMobileClips picks unpinned clips older than a threshold, then
 * deleteMobileClipsByIds removes them. findTextClip and findRecentImagesBySize let a caller look
 * for an existing copy before insertMobileClip.
 */
package com.syratec.omniclip.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MobileClipDao {
    /**
     * Emits again whenever mobile_clips changes. Rows with equal createdAt come in no fixed order.
     */
    @Query("SELECT * FROM mobile_clips ORDER BY createdAt DESC")
    fun getAllMobileClips(): Flow<List<MobileClipEntity>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM mobile_clips WHERE id = :id")
    suspend fun getMobileClipById(id: Int): MobileClipEntity?

    @Query("SELECT * FROM mobile_clips ORDER BY createdAt DESC LIMIT 1")
    suspend fun getLatestMobileClip(): MobileClipEntity?

    @Insert
    suspend fun insertMobileClip(clip: MobileClipEntity)

    /**
     * Does nothing if the id is absent.
     */
    @Query("DELETE FROM mobile_clips WHERE id = :id")
    suspend fun deleteMobileClipById(id: Int)

    /**
     * The Boolean is stored as 0 or 1, which is what clearAllUnpinned and getExpiredMobileClips
     * compare against.
     */
    @Query("UPDATE mobile_clips SET isPinned = :isPinned WHERE id = :id")
    suspend fun updatePinStatus(id: Int, isPinned: Boolean)

    /**
     * Pinned clips survive; only rows stored with isPinned 0 are removed.
     */
    @Query("DELETE FROM mobile_clips WHERE isPinned = 0")
    suspend fun clearAllUnpinned()

    /**
     * Removes pinned clips too.
     */
    @Query("DELETE FROM mobile_clips")
    suspend fun clearAll()

    // Un-pinned clips older than the given threshold
    @Query("SELECT * FROM mobile_clips WHERE isPinned = 0 AND createdAt < :threshold")
    suspend fun getExpiredMobileClips(threshold: Long): List<MobileClipEntity>

    /**
     * Room expands the list into one placeholder per id; an empty list matches no rows.
     */
    @Query("DELETE FROM mobile_clips WHERE id IN (:ids)")
    suspend fun deleteMobileClipsByIds(ids: List<Int>)

    // Deduplication search for text clips
    @Query("SELECT * FROM mobile_clips WHERE textPreview = :text AND contentType = 'TEXT'")
    suspend fun findTextClip(text: String): MobileClipEntity?

    // Images of the given byte size, newest first, for byte comparison
    @Query("SELECT * FROM mobile_clips WHERE contentType = 'IMAGE' AND byteSize = :byteSize ORDER BY createdAt DESC")
    suspend fun findRecentImagesBySize(byteSize: Int): List<MobileClipEntity>
}
