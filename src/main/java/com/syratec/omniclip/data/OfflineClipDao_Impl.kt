/*
 * Maps OfflineClipEntity objects to and from rows of the offline_clips table through Room's SQLite
 * driver API, implementing each OfflineClipDao method. Writes go through one insert adapter built
 * in the constructor, which binds the eleven entity fields to positional parameters in column
 * order. Reads prepare a statement, resolve each column's index by name, step through the rows and
 * rebuild entities, turning NULLs, 0/1 integers and longs back into Kotlin types. Every operation
 * borrows a connection from the RoomDatabase passed in, and each prepared statement is closed when
 * its block ends, even on error.
 */
package com.syratec.omniclip.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class OfflineClipDao_Impl(
  __db: RoomDatabase,
) : OfflineClipDao {
  /**
   * Database whose connections every method borrows; assigned once in init and never changed.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfOfflineClipEntity: EntityInsertAdapter<OfflineClipEntity>
  init {
    this.__db = __db
    // Built once and reused by every insertClip call, so the SQL text and binding logic are not
    // recreated per insert.
    this.__insertAdapterOfOfflineClipEntity = object : EntityInsertAdapter<OfflineClipEntity>() {
      // OR REPLACE makes a clip whose id already exists overwrite that row instead of failing;
      // inserting id 7 twice leaves one row holding the second clip's values.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `offline_clips` (`id`,`contentType`,`textPreview`,`fullText`,`imageDataUrl`,`imageWidth`,`imageHeight`,`isFavorite`,`isLocked`,`createdAt`,`byteSize`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions are 1-based and must follow the column list above; a new column has to
      // be added to both the list and the bindings at the same position.
      protected override fun bind(statement: SQLiteStatement, entity: OfflineClipEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.contentType)
        statement.bindText(3, entity.textPreview)
        // Absent nullable fields get an explicit NULL binding, which the read paths detect with
        // isNull and turn back into Kotlin null.
        val _tmpFullText: String? = entity.fullText
        if (_tmpFullText == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpFullText)
        }
        val _tmpImageDataUrl: String? = entity.imageDataUrl
        if (_tmpImageDataUrl == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpImageDataUrl)
        }
        val _tmpImageWidth: Int? = entity.imageWidth
        if (_tmpImageWidth == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpImageWidth.toLong())
        }
        val _tmpImageHeight: Int? = entity.imageHeight
        if (_tmpImageHeight == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpImageHeight.toLong())
        }
        // Booleans are stored as integers, 1 for true and 0 for false; the readers treat any
        // nonzero value as true.
        val _tmp: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        val _tmp_1: Int = if (entity.isLocked) 1 else 0
        statement.bindLong(9, _tmp_1.toLong())
        // createdAt is bound and later read back as text, not as a number.
        statement.bindText(10, entity.createdAt)
        statement.bindLong(11, entity.byteSize.toLong())
      }
    }
  }

  /**
   * Runs as a write inside a transaction, so a REPLACE that removes the old row and inserts the
   * new one completes as a unit.
   */
  public override suspend fun insertClip(clip: OfflineClipEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOfflineClipEntity.insert(_connection, clip)
  }

  /**
   * The Flow runs the query when collected and again whenever Room reports offline_clips changed,
   * so inserts, deletes and clears through this DAO yield a fresh list, highest id first.
   */
  public override fun getAllClips(): Flow<List<OfflineClipEntity>> {
    val _sql: String = "SELECT * FROM offline_clips ORDER BY id DESC"
    // This table array is what Room watches for changes; a query reading other tables would need
    // them listed here as well.
    return createFlow(__db, false, arrayOf("offline_clips")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are resolved by name once per query run, so the column order of SELECT * does
        // not matter, and a missing column throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfTextPreview: Int = getColumnIndexOrThrow(_stmt, "textPreview")
        val _columnIndexOfFullText: Int = getColumnIndexOrThrow(_stmt, "fullText")
        val _columnIndexOfImageDataUrl: Int = getColumnIndexOrThrow(_stmt, "imageDataUrl")
        val _columnIndexOfImageWidth: Int = getColumnIndexOrThrow(_stmt, "imageWidth")
        val _columnIndexOfImageHeight: Int = getColumnIndexOrThrow(_stmt, "imageHeight")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsLocked: Int = getColumnIndexOrThrow(_stmt, "isLocked")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfByteSize: Int = getColumnIndexOrThrow(_stmt, "byteSize")
        val _result: MutableList<OfflineClipEntity> = mutableListOf()
        // Each step advances one row; an empty table yields an empty list, never null.
        while (_stmt.step()) {
          val _item: OfflineClipEntity
          val _tmpId: Int
          // Integers come back as Long and are narrowed with toInt, which keeps only the low 32
          // bits of a value outside the Int range.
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
          val _tmpImageWidth: Int?
          if (_stmt.isNull(_columnIndexOfImageWidth)) {
            _tmpImageWidth = null
          } else {
            _tmpImageWidth = _stmt.getLong(_columnIndexOfImageWidth).toInt()
          }
          val _tmpImageHeight: Int?
          if (_stmt.isNull(_columnIndexOfImageHeight)) {
            _tmpImageHeight = null
          } else {
            _tmpImageHeight = _stmt.getLong(_columnIndexOfImageHeight).toInt()
          }
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsLocked: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLocked).toInt()
          _tmpIsLocked = _tmp_1 != 0
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpByteSize: Int
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize).toInt()
          // Arguments are positional and must match OfflineClipEntity's constructor order, which
          // here runs id through byteSize like the columns.
          _item = OfflineClipEntity(_tmpId,_tmpContentType,_tmpTextPreview,_tmpFullText,_tmpImageDataUrl,_tmpImageWidth,_tmpImageHeight,_tmpIsFavorite,_tmpIsLocked,_tmpCreatedAt,_tmpByteSize)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even if a column lookup or read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getClipById(id: Int): OfflineClipEntity? {
    val _sql: String = "SELECT * FROM offline_clips WHERE id = ? LIMIT 1"
    // Read-only and outside a transaction, since a single SELECT needs no grouping.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The query's only placeholder is position 1.
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfTextPreview: Int = getColumnIndexOrThrow(_stmt, "textPreview")
        val _columnIndexOfFullText: Int = getColumnIndexOrThrow(_stmt, "fullText")
        val _columnIndexOfImageDataUrl: Int = getColumnIndexOrThrow(_stmt, "imageDataUrl")
        val _columnIndexOfImageWidth: Int = getColumnIndexOrThrow(_stmt, "imageWidth")
        val _columnIndexOfImageHeight: Int = getColumnIndexOrThrow(_stmt, "imageHeight")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfIsLocked: Int = getColumnIndexOrThrow(_stmt, "isLocked")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfByteSize: Int = getColumnIndexOrThrow(_stmt, "byteSize")
        val _result: OfflineClipEntity?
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
          val _tmpImageWidth: Int?
          if (_stmt.isNull(_columnIndexOfImageWidth)) {
            _tmpImageWidth = null
          } else {
            _tmpImageWidth = _stmt.getLong(_columnIndexOfImageWidth).toInt()
          }
          val _tmpImageHeight: Int?
          if (_stmt.isNull(_columnIndexOfImageHeight)) {
            _tmpImageHeight = null
          } else {
            _tmpImageHeight = _stmt.getLong(_columnIndexOfImageHeight).toInt()
          }
          val _tmpIsFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp != 0
          val _tmpIsLocked: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsLocked).toInt()
          _tmpIsLocked = _tmp_1 != 0
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          val _tmpByteSize: Int
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize).toInt()
          _result = OfflineClipEntity(_tmpId,_tmpContentType,_tmpTextPreview,_tmpFullText,_tmpImageDataUrl,_tmpImageWidth,_tmpImageHeight,_tmpIsFavorite,_tmpIsLocked,_tmpCreatedAt,_tmpByteSize)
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
   * Deleting an id that does not exist removes nothing and raises no error; use closes the
   * statement after the step.
   */
  public override suspend fun deleteClipById(id: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM offline_clips WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id.toLong())
      // A DELETE returns no rows, so one step executes it fully and its result is ignored.
      _stmt.step()
    }
  }

  /**
   * Removes every row in one statement inside a write transaction; collectors of getAllClips then
   * receive an empty list.
   */
  public override suspend fun clearAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM offline_clips"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * No type converters are needed because every field maps directly to SQLite integer, text or
     * NULL values.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
