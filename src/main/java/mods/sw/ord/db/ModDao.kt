/*
 * Room access to the mod table: list every row, insert a row, update a row by primary key, and
 * count rows.
 */
package mods.sw.ord.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface ModDao {

  @Query("SELECT * FROM mod")
  fun getAll(): List<Modd>

  @Insert
  fun add(modd: Modd)

  @Update
  fun update(modd: Modd)

  @Query("SELECT count(*) FROM mod")
  fun getAllCount(): Int

}
