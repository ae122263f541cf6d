/*
 * Implements the clip data-access interface on a Room database by translating between rows of the
 * `mobile_clips` table and `MobileClipEntity` objects. Inserts go through one insert adapter built
 * in `init`; every other write and every read prepares its own SQL statement on a connection that
 * Room hands to `performSuspending` or `createFlow`. Each statement is closed in a `finally` block
 * once its result is built. Reads decode all eight columns the same way and, except for the expiry
 * query, return rows newest-first by `id`. The only shared state is the database handle and the
 * insert adapter, both assigned once in `init` and never reassigned.
 */
package com.syratec.omniclip.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class MobileClipDao_Impl(
  __db: RoomDatabase,
) : MobileClipDao {
  /**
   * Database handle from the constructor; each method passes it to `performSuspending` or
   * `createFlow`, and those calls supply the connection that statements are prepared on.
   */
  private val db: RoomDatabase

  /**
   * Adapter holding the insert SQL and the field-to-parameter binding for one entity; only
   * `insertMobileClip` uses it.
   */
  private val insertAdapterOfMobileClipEntity: EntityInsertAdapter<MobileClipEntity>
  init {
    this.db = __db
    // `INSERT OR REPLACE` means an entity whose non-zero `id` already exists takes over that row
    // instead of failing on the key clash.
    this.insertAdapterOfMobileClipEntity = object : EntityInsertAdapter<MobileClipEntity>() {
      // An id of 0 is turned into NULL so SQLite assigns a new row id.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `mobile_clips` (`id`,`contentType`,`textPreview`,`fullText`,`imageDataUrl`,`isPinned`,`createdAt`,`byteSize`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // Parameter indexes are 1-based and must follow the column list in `createQuery` exactly: 1
      // `id`, 2 `contentType`, 3 `textPreview`, 4 `fullText`, 5 `imageDataUrl`, 6 `isPinned`, 7
      // `createdAt`, 8 `byteSize`. The `id` is always bound as a number, and the SQL side decides
      // whether it becomes NULL.
      protected override fun bind(statement: SQLiteStatement, entity: MobileClipEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.contentType)
        statement.bindText(3, entity.textPreview)
        val _tmpFullText: String? = entity.fullText
        // A null `fullText` is stored as SQL NULL rather than as text, so the readers' `isNull`
        // check can turn it back into a Kotlin null.
        if (_tmpFullText == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpFullText)
        }
        val _tmpImageDataUrl: String? = entity.imageDataUrl
        // Handled the same way as `fullText`: a null becomes SQL NULL and is read back as null.
        if (_tmpImageDataUrl == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpImageDataUrl)
        }
        // SQLite has no boolean type, so the pin flag is stored as 1 or 0; `clearAllUnpinned` and
        // `getExpiredMobileClips` match on exactly 0.
        val _tmp: Int = if (entity.isPinned) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.createdAt)
        // The `Int` size is widened to `Long` because SQLite integers are bound through
        // `bindLong`; `findRecentImagesBySize` compares against this stored value.
        statement.bindLong(8, entity.byteSize.toLong())
      }
    }
  }

  /**
   * Writes pass `isReadOnly = false` and `inTransaction = true`, so the insert runs on a writable
   * connection inside a transaction.
   */
  public override suspend fun insertMobileClip(clip: MobileClipEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfMobileClipEntity.insert(_connection, clip)
  }

  /**
   * Returns a `Flow` rather than a one-off list: the query reruns and emits a new list whenever
   * `mobile_clips` changes. Pinned rows come first, and within each group the higher `id` comes
   * first. For example, unpinned ids 3 and 5 plus pinned id 2 come out as 2, 5, 3.
   */
  public override fun getAllMobileClips(): Flow<List<MobileClipEntity>> {
    val _sql: String = "SELECT * FROM mobile_clips ORDER BY isPinned DESC, id DESC"
    // The table-name array tells Room which table's changes invalidate the flow; each write method
    // in this class touches `mobile_clips` and so triggers a new emission.
    return createFlow(db, false, arrayOf("mobile_clips")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per query rather than per row, because
        // `SELECT *` order follows the table definition; a missing column throws instead of
        // misreading data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfTextPreview: Int = getColumnIndexOrThrow(_stmt, "textPreview")
        val _columnIndexOfFullText: Int = getColumnIndexOrThrow(_stmt, "fullText")
        val _columnIndexOfImageDataUrl: Int = getColumnIndexOrThrow(_stmt, "imageDataUrl")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfByteSize: Int = getColumnIndexOrThrow(_stmt, "byteSize")
        val _result: MutableList<MobileClipEntity> = mutableListOf()
        // `step()` advances one row and returns false after the last one, so an empty table yields
        // an empty list.
        while (_stmt.step()) {
          val _item: MobileClipEntity
          val _tmpId: Int
          // SQLite hands back integers as `Long`; they are narrowed with `toInt()` to fit the
          // entity's `Int` field.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpContentType: String
          // `contentType` and `textPreview` are read without a null check, unlike the two nullable
          // columns below.
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpTextPreview: String
          _tmpTextPreview = _stmt.getText(_columnIndexOfTextPreview)
          val _tmpFullText: String?
          if (_stmt.isNull(_columnIndexOfFullText)) {
            _tmpFullText = null
          } else {
            _tmpFullText = _stmt.getText(_columnIndexOfFullText)
          }
          val _tmpImageDataUrl: String?
          if (_stmt.isNull(_columnIndexOfImageDataUrl)) {
            _tmpImageDataUrl = null
          } else {
            _tmpImageDataUrl = _stmt.getText(_columnIndexOfImageDataUrl)
          }
          val _tmpIsPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          // Any non-zero stored value counts as pinned, not only 1.
          _tmpIsPinned = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpByteSize: Int
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize).toInt()
          // The constructor is called positionally, in the same field order that the insert
          // adapter binds.
          _item = MobileClipEntity(_tmpId,_tmpContentType,_tmpTextPreview,_tmpFullText,_tmpImageDataUrl,_tmpIsPinned,_tmpCreatedAt,_tmpByteSize)
          _result.add(_item)
        }
        // The block's last expression is what `createFlow` emits for this run of the query.
        _result
      } finally {
        // Closing in `finally` releases the statement even when a column lookup or read throws
        // partway through.
        _stmt.close()
      }
    }
  }

  /**
   * Reads pass `isReadOnly = true` with no transaction. `LIMIT 1` on the key lookup means at most
   * one step, and a missing `id` returns null rather than throwing.
   */
  public override suspend fun getMobileClipById(id: Int): MobileClipEntity? {
    val _sql: String = "SELECT * FROM mobile_clips WHERE id = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single `?` in the `WHERE` clause is parameter 1.
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfTextPreview: Int = getColumnIndexOrThrow(_stmt, "textPreview")
        val _columnIndexOfFullText: Int = getColumnIndexOrThrow(_stmt, "fullText")
        val _columnIndexOfImageDataUrl: Int = getColumnIndexOrThrow(_stmt, "imageDataUrl")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfByteSize: Int = getColumnIndexOrThrow(_stmt, "byteSize")
        val _result: MobileClipEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpTextPreview: String
          _tmpTextPreview = _stmt.getText(_columnIndexOfTextPreview)
          val _tmpFullText: String?
          if (_stmt.isNull(_columnIndexOfFullText)) {
            _tmpFullText = null
          } else {
            _tmpFullText = _stmt.getText(_columnIndexOfFullText)
          }
          val _tmpImageDataUrl: String?
          if (_stmt.isNull(_columnIndexOfImageDataUrl)) {
            _tmpImageDataUrl = null
          } else {
            _tmpImageDataUrl = _stmt.getText(_columnIndexOfImageDataUrl)
          }
          val _tmpIsPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpByteSize: Int
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize).toInt()
          _result = MobileClipEntity(_tmpId,_tmpContentType,_tmpTextPreview,_tmpFullText,_tmpImageDataUrl,_tmpIsPinned,_tmpCreatedAt,_tmpByteSize)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * "Latest" means the highest `id`, not the greatest `createdAt`, and pinning is ignored. An
   * empty table gives null.
   */
  public override suspend fun getLatestMobileClip(): MobileClipEntity? {
    val _sql: String = "SELECT * FROM mobile_clips ORDER BY id DESC LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfTextPreview: Int = getColumnIndexOrThrow(_stmt, "textPreview")
        val _columnIndexOfFullText: Int = getColumnIndexOrThrow(_stmt, "fullText")
        val _columnIndexOfImageDataUrl: Int = getColumnIndexOrThrow(_stmt, "imageDataUrl")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfByteSize: Int = getColumnIndexOrThrow(_stmt, "byteSize")
        val _result: MobileClipEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpTextPreview: String
          _tmpTextPreview = _stmt.getText(_columnIndexOfTextPreview)
          val _tmpFullText: String?
          if (_stmt.isNull(_columnIndexOfFullText)) {
            _tmpFullText = null
          } else {
            _tmpFullText = _stmt.getText(_columnIndexOfFullText)
          }
          val _tmpImageDataUrl: String?
          if (_stmt.isNull(_columnIndexOfImageDataUrl)) {
            _tmpImageDataUrl = null
          } else {
            _tmpImageDataUrl = _stmt.getText(_columnIndexOfImageDataUrl)
          }
          val _tmpIsPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpByteSize: Int
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize).toInt()
          _result = MobileClipEntity(_tmpId,_tmpContentType,_tmpTextPreview,_tmpFullText,_tmpImageDataUrl,_tmpIsPinned,_tmpCreatedAt,_tmpByteSize)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the newest clip whose content type is `text` or `url` and whose `fullText` equals the
   * argument exactly, character for character. Image rows are never returned even if their
   * `fullText` matches. If several rows hold the same text, the one with the highest `id` wins.
   */
  public override suspend fun findTextClip(text: String): MobileClipEntity? {
    val _sql: String = "SELECT * FROM mobile_clips WHERE contentType IN ('text', 'url') AND fullText = ? ORDER BY id DESC LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // `text` is non-nullable, so it is always bound as text. Rows whose `fullText` is NULL can
        // never satisfy `fullText = ?`.
        _stmt.bindText(_argIndex, text)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfTextPreview: Int = getColumnIndexOrThrow(_stmt, "textPreview")
        val _columnIndexOfFullText: Int = getColumnIndexOrThrow(_stmt, "fullText")
        val _columnIndexOfImageDataUrl: Int = getColumnIndexOrThrow(_stmt, "imageDataUrl")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfByteSize: Int = getColumnIndexOrThrow(_stmt, "byteSize")
        val _result: MobileClipEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpTextPreview: String
          _tmpTextPreview = _stmt.getText(_columnIndexOfTextPreview)
          val _tmpFullText: String?
          if (_stmt.isNull(_columnIndexOfFullText)) {
            _tmpFullText = null
          } else {
            _tmpFullText = _stmt.getText(_columnIndexOfFullText)
          }
          val _tmpImageDataUrl: String?
          if (_stmt.isNull(_columnIndexOfImageDataUrl)) {
            _tmpImageDataUrl = null
          } else {
            _tmpImageDataUrl = _stmt.getText(_columnIndexOfImageDataUrl)
          }
          val _tmpIsPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpByteSize: Int
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize).toInt()
          _result = MobileClipEntity(_tmpId,_tmpContentType,_tmpTextPreview,_tmpFullText,_tmpImageDataUrl,_tmpIsPinned,_tmpCreatedAt,_tmpByteSize)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns at most 8 image clips whose stored `byteSize` equals the argument exactly, highest
   * `id` first. No match gives an empty list.
   */
  public override suspend fun findRecentImagesBySize(byteSize: Int): List<MobileClipEntity> {
    val _sql: String = "SELECT * FROM mobile_clips WHERE contentType = 'image' AND byteSize = ? ORDER BY id DESC LIMIT 8"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The `Int` argument is widened to `Long` to match how `byteSize` was bound on insert.
        _stmt.bindLong(_argIndex, byteSize.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfTextPreview: Int = getColumnIndexOrThrow(_stmt, "textPreview")
        val _columnIndexOfFullText: Int = getColumnIndexOrThrow(_stmt, "fullText")
        val _columnIndexOfImageDataUrl: Int = getColumnIndexOrThrow(_stmt, "imageDataUrl")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfByteSize: Int = getColumnIndexOrThrow(_stmt, "byteSize")
        val _result: MutableList<MobileClipEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MobileClipEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpTextPreview: String
          _tmpTextPreview = _stmt.getText(_columnIndexOfTextPreview)
          val _tmpFullText: String?
          if (_stmt.isNull(_columnIndexOfFullText)) {
            _tmpFullText = null
          } else {
            _tmpFullText = _stmt.getText(_columnIndexOfFullText)
          }
          val _tmpImageDataUrl: String?
          if (_stmt.isNull(_columnIndexOfImageDataUrl)) {
            _tmpImageDataUrl = null
          } else {
            _tmpImageDataUrl = _stmt.getText(_columnIndexOfImageDataUrl)
          }
          val _tmpIsPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpByteSize: Int
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize).toInt()
          _item = MobileClipEntity(_tmpId,_tmpContentType,_tmpTextPreview,_tmpFullText,_tmpImageDataUrl,_tmpIsPinned,_tmpCreatedAt,_tmpByteSize)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects unpinned clips whose `createdAt` is strictly below `threshold`. With a threshold of
   * 1000, a clip at 999 is included and one at exactly 1000 is not; pinned clips are never
   * returned. The query has no `ORDER BY`, so the result order is whatever SQLite produces.
   */
  public override suspend fun getExpiredMobileClips(threshold: Long): List<MobileClipEntity> {
    val _sql: String = "SELECT * FROM mobile_clips WHERE isPinned = 0 AND createdAt < ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // `threshold` is bound directly as a `Long` and compared against the stored `createdAt`
        // value.
        _stmt.bindLong(_argIndex, threshold)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfTextPreview: Int = getColumnIndexOrThrow(_stmt, "textPreview")
        val _columnIndexOfFullText: Int = getColumnIndexOrThrow(_stmt, "fullText")
        val _columnIndexOfImageDataUrl: Int = getColumnIndexOrThrow(_stmt, "imageDataUrl")
        val _columnIndexOfIsPinned: Int = getColumnIndexOrThrow(_stmt, "isPinned")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfByteSize: Int = getColumnIndexOrThrow(_stmt, "byteSize")
        val _result: MutableList<MobileClipEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MobileClipEntity
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpContentType: String
          _tmpContentType = _stmt.getText(_columnIndexOfContentType)
          val _tmpTextPreview: String
          _tmpTextPreview = _stmt.getText(_columnIndexOfTextPreview)
          val _tmpFullText: String?
          if (_stmt.isNull(_columnIndexOfFullText)) {
            _tmpFullText = null
          } else {
            _tmpFullText = _stmt.getText(_columnIndexOfFullText)
          }
          val _tmpImageDataUrl: String?
          if (_stmt.isNull(_columnIndexOfImageDataUrl)) {
            _tmpImageDataUrl = null
          } else {
            _tmpImageDataUrl = _stmt.getText(_columnIndexOfImageDataUrl)
          }
          val _tmpIsPinned: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPinned).toInt()
          _tmpIsPinned = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpByteSize: Int
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize).toInt()
          _item = MobileClipEntity(_tmpId,_tmpContentType,_tmpTextPreview,_tmpFullText,_tmpImageDataUrl,_tmpIsPinned,_tmpCreatedAt,_tmpByteSize)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A single `step()` executes the delete. If the `id` is absent nothing happens, and no
   * affected-row count is reported.
   */
  public override suspend fun deleteMobileClipById(id: Int) {
    val _sql: String = "DELETE FROM mobile_clips WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built before entering `performSuspending` because the number of `?` placeholders
   * depends on the list size. For ids `[4, 7, 9]`, `appendPlaceholders` writes three
   * comma-separated placeholders, giving `DELETE FROM mobile_clips WHERE id IN (?,?,?)`.
   */
  public override suspend fun deleteMobileClipsByIds(ids: List<Int>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM mobile_clips WHERE id IN (")
    val _inputSize: Int = ids.size
    // The placeholder count must equal `ids.size`, or the binding loop below would bind past the
    // last parameter or leave some unbound.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Parameter indexes start at 1 and advance once per id in list order, so each placeholder
        // gets exactly one id.
        for (_item: Int in ids) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        // The delete runs inside a transaction, so all listed ids are removed by one statement
        // execution.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row stored with pin flag 0; pinned rows stay.
   */
  public override suspend fun clearAllUnpinned(): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM mobile_clips WHERE isPinned = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every row, pinned ones included, in a write transaction.
   */
  public override suspend fun clearAll(): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM mobile_clips"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets the pin flag on one row by `id`; an unknown `id` updates nothing.
   */
  public override suspend fun updatePinStatus(id: Int, isPinned: Boolean) {
    val _sql: String = "UPDATE mobile_clips SET isPinned = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The flag is converted to 1 or 0 as on insert, so pinned rows sort first in
        // `getAllMobileClips` and unpinned rows stay eligible for `clearAllUnpinned` and expiry.
        val _tmp: Int = if (isPinned) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        // Parameter 2 is the `id` in the `WHERE` clause; swapping the two indexes would write the
        // id into `isPinned` and match on the flag.
        _argIndex = 2
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The entity's fields are all stored directly as SQLite integers or text, so the converter list
   * stays empty.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
