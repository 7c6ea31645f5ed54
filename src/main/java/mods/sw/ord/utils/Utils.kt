package mods.sw.ord.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.room.RoomDatabase
import mods.sw.ord.R
import mods.sw.ord.db.AppDatabase

/** The database that Aura opens; the adapters and fragments use it through getDb(). */
var db: AppDatabase? = null

/**
 * Null until Aura sets db.
 */
fun getDb(): RoomDatabase? = db

fun replaceFragment(activity: AppCompatActivity, fragment: Fragment) {
  // commit() applies the change asynchronously and adds no back-stack entry.
  activity.supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
}
