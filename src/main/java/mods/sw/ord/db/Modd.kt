/*
 * Room row holding one mod's favorite flag, keyed by uid, and Serializable so it can travel inside
 * ModJsonAndDb.
 */
package mods.sw.ord.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "mod")
data class Modd(
  @PrimaryKey(autoGenerate = true) val uid: Int,
  @ColumnInfo(name = "isFavorite") var isFavorite: Boolean
) : Serializable
