/*
 * Room database over the single mod table, exposing ModDao for access.
 */
package mods.sw.ord.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [Modd::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
  abstract fun modDao(): ModDao
}
