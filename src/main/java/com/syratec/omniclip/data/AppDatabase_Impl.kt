/*
 * Implements AppDatabase for Room by supplying the open delegate that creates, drops and checks
 * the offline_clips and mobile_clips tables, the invalidation tracker over those two tables, and
 * the DAO accessors. When a connection opens, Room calls createAllTables for a new file, brackets
 * migrations with onPreMigrate and onPostMigrate, and calls onValidateSchema to compare the live
 * table layout with the expected one. A mismatch comes back as a failed ValidationResult carrying
 * an Expected/Found message. Each DAO implementation is built on first use and holds this database
 * instance.
 */
package com.syratec.omniclip.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["RemoveRedundantQualifierName", "UNCHECKED_CAST"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first offlineClipDao() call and reused after that; lazy's default mode is
   * synchronized, so concurrent first callers get the same DAO.
   */
  private val _offlineClipDao: Lazy<OfflineClipDao> = lazy {
    OfflineClipDao_Impl(this)
  }


  /**
   * Same lazy, single-instance rule as the offline DAO.
   */
  private val _mobileClipDao: Lazy<MobileClipDao> = lazy {
    MobileClipDao_Impl(this)
  }


  override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 2 matches the @Database annotation. The first string is the same value that
    // createAllTables writes into room_master_table, so Room can tell whether an existing file was
    // created for this schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "9dda544b5aa4fae7deba517de8d0f56c", "11f0127186fc92d85020d0d77989bace") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Image and fullText columns are nullable here, and createdAt is TEXT, whereas
        // mobile_clips stores createdAt as INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `offline_clips` (`id` INTEGER NOT NULL, `contentType` TEXT NOT NULL, `textPreview` TEXT NOT NULL, `fullText` TEXT, `imageDataUrl` TEXT, `imageWidth` INTEGER, `imageHeight` INTEGER, `isFavorite` INTEGER NOT NULL, `isLocked` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `byteSize` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // AUTOINCREMENT keeps SQLite from handing a deleted row's id to a later insert, so an id
        // held by a caller cannot silently point at a newer clip.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `mobile_clips` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `contentType` TEXT NOT NULL, `textPreview` TEXT NOT NULL, `fullText` TEXT, `imageDataUrl` TEXT, `isPinned` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `byteSize` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row for this id, so running creation again overwrites
        // the stored value instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9dda544b5aa4fae7deba517de8d0f56c')")
      }

      // Only the two clip tables are dropped. With fallbackToDestructiveMigration set in
      // AppDatabase, this runs before createAllTables rebuilds them, and every stored clip is
      // lost.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `offline_clips`")
        connection.execSQL("DROP TABLE IF EXISTS `mobile_clips`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Registers the tables with the invalidation tracker on each open; without this, Flow
        // queries such as getAllMobileClips would not re-emit after writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Each table is checked in turn: the expected TableInfo is built from the entity's columns
      // and compared with the table read from the file. The first mismatch returns false, so
      // mobile_clips is only checked once offline_clips matches.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsOfflineClips: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The third argument is NOT NULL and the fourth is the column's position in the primary
        // key, 1 for id and 0 for every other column. These must agree with the CREATE TABLE
        // statement in createAllTables, or validation fails on a freshly created file.
        _columnsOfflineClips.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineClips.put("contentType", TableInfo.Column("contentType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineClips.put("textPreview", TableInfo.Column("textPreview", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineClips.put("fullText", TableInfo.Column("fullText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineClips.put("imageDataUrl", TableInfo.Column("imageDataUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineClips.put("imageWidth", TableInfo.Column("imageWidth", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineClips.put("imageHeight", TableInfo.Column("imageHeight", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineClips.put("isFavorite", TableInfo.Column("isFavorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineClips.put("isLocked", TableInfo.Column("isLocked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineClips.put("createdAt", TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfflineClips.put("byteSize", TableInfo.Column("byteSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOfflineClips: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOfflineClips: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOfflineClips: TableInfo = TableInfo("offline_clips", _columnsOfflineClips, _foreignKeysOfflineClips, _indicesOfflineClips)
        // Reads the table's actual columns, keys and indices from this connection, for comparison
        // with the expected TableInfo.
        val _existingOfflineClips: TableInfo = read(connection, "offline_clips")
        if (!_infoOfflineClips.equals(_existingOfflineClips)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |offline_clips(com.syratec.omniclip.data.OfflineClipEntity).
              | Expected:
              |""".trimMargin() + _infoOfflineClips + """
              |
              | Found:
              |""".trimMargin() + _existingOfflineClips)
        }
        val _columnsMobileClips: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMobileClips.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMobileClips.put("contentType", TableInfo.Column("contentType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMobileClips.put("textPreview", TableInfo.Column("textPreview", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMobileClips.put("fullText", TableInfo.Column("fullText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMobileClips.put("imageDataUrl", TableInfo.Column("imageDataUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMobileClips.put("isPinned", TableInfo.Column("isPinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // INTEGER here, unlike offline_clips, so the threshold in getExpiredMobileClips is
        // compared numerically.
        _columnsMobileClips.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMobileClips.put("byteSize", TableInfo.Column("byteSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMobileClips: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMobileClips: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMobileClips: TableInfo = TableInfo("mobile_clips", _columnsMobileClips, _foreignKeysMobileClips, _indicesMobileClips)
        val _existingMobileClips: TableInfo = read(connection, "mobile_clips")
        if (!_infoMobileClips.equals(_existingMobileClips)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |mobile_clips(com.syratec.omniclip.data.MobileClipEntity).
              | Expected:
              |""".trimMargin() + _infoMobileClips + """
              |
              | Found:
              |""".trimMargin() + _existingMobileClips)
        }
        // Reached only when both tables match their expected layout.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because neither table has shadow tables or views, so only the two named
    // tables are tracked.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "offline_clips", "mobile_clips")
  }

  public override fun clearAllTables() {
    // Deletes every row from both tables but keeps the schema.
    super.performClear(false, "offline_clips", "mobile_clips")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each DAO's converter list is registered under its interface, so Room can check that the
    // required converters were provided.
    _typeConvertersMap.put(OfflineClipDao::class, OfflineClipDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MobileClipDao::class, MobileClipDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs or auto-migrations are declared, so a version change relies on the
   * destructive fallback configured in AppDatabase.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the lazily built DAO, so repeated calls share one instance.
   */
  public override fun offlineClipDao(): OfflineClipDao = _offlineClipDao.value

  public override fun mobileClipDao(): MobileClipDao = _mobileClipDao.value
}
