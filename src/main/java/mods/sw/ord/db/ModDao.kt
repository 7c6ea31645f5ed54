package mods.sw.ord.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface ModDao {

  /**
   * Room stores Boolean as 1/0, so this returns only rows marked as favorites.
   */
  @Query("SELECT * FROM mod WHERE isFavorite = 1")
  fun getAll(): List<Modd>

  @Insert
  fun add(modd: Modd)

  @Update
  fun update(modd: Modd)

  @Query("SELECT count(*) FROM mod")
  fun getAllCount(): Int

}
