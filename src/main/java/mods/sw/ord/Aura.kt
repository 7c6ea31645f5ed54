/*
 * Loads the mod catalogue from a bundled JSON asset, pairs each entry with a row in a Room
 * database, and shows the pairs in ModsFragment under two tabs. On a fresh start onCreate parses
 * the asset into mods, opens the database into db and seeds it when it is empty, reads all rows,
 * and zips them with mods by index into listModJsonAndDb. Tab 0 shows every pair; tab 1 shows only
 * pairs whose row is marked favorite, and each tab switch re-reads the rows first. After each
 * switch TabController receives the current tab index.
 */
package mods.sw.ord

import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.LiveData
import androidx.room.Room

import com.beust.klaxon.JsonObject
import com.beust.klaxon.JsonReader
import com.beust.klaxon.Klaxon
import com.google.android.material.tabs.TabLayout

import java.io.IOException
import java.io.StringReader

import mods.sw.ord.databinding.ActivityTabBinding
import mods.sw.ord.db.AppDatabase
import mods.sw.ord.db.Modd
import mods.sw.ord.entities.Base
import mods.sw.ord.entities.Mod
import mods.sw.ord.entities.ModJsonAndDb
import mods.sw.ord.fragments.ModsFragment
import mods.sw.ord.liveData.TabController
import mods.sw.ord.utils.db
import mods.sw.ord.utils.replaceFragment

class Aura : AppCompatActivity() {
    private lateinit var binding: ActivityTabBinding
    private var liveData: LiveData<Int> = TabController.instance().data()

    /**
     * Changing this name opens a different, empty database file, which isDatabaseExist then
     * reports as empty, so createDb seeds it again.
     */
    private val dbName = "mods35"
    /**
     * Asset read and parsed by readJson.
     */
    private val fileName = "corky.json"

    /**
     * These lists live in the companion object, so they outlive a single activity instance and are
     * shared by every Aura instance.
     */
    companion object {
        /**
         * The order of mods defines the index used to pair each entry with its database row.
         */
        var mods = arrayListOf<Mod>()
        private var checkedOptions = arrayListOf<Modd>()
        private val listModJsonAndDb = arrayListOf<ModJsonAndDb>()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_tab)

        initTabLayout()

        // Runs only on first creation; after a configuration change the fragment manager restores
        // the existing fragment and the companion lists keep their contents.
        if (savedInstanceState == null) {
            mods = readJson()

            // isDatabaseExist also opens the database and assigns it to db, so it must run before
            // any dao call; createDb then reopens it and inserts the rows.
            if (!isDatabaseExist()) {
                createDb()
            }

            // Row i is paired with mod i below, so the table must hold at least as many rows as
            // mods; seeding adds exactly one row per mod.
            checkedOptions = db?.modDao()?.getAll() as ArrayList<Modd>

            // Cleared first because the list is companion-held and would otherwise collect
            // duplicate pairs on each fresh start.
            listModJsonAndDb.clear()
            mods.forEachIndexed { i, it ->
                listModJsonAndDb.add(ModJsonAndDb(checkedOptions[i], it))
            }

            replaceFragment(this, ModsFragment().newInstance(listModJsonAndDb, false))
        }
    }

    /**
     * Closes the handle opened by isDatabaseExist, builds a new one with the same settings, then
     * inserts one Modd(0, false) per mod; with 12 mods the table ends up with 12 rows in mods
     * order.
     */
    private fun createDb() {
        db?.close()
        // allowMainThreadQueries lets every dao call in this class run synchronously on the UI
        // thread; fallbackToDestructiveMigration drops the tables on a schema version change
        // without a migration, after which the count reads zero and the rows are seeded again.
        db = Room.databaseBuilder(
            applicationContext, AppDatabase::class.java, dbName
        ).allowMainThreadQueries()
            .fallbackToDestructiveMigration()
            .build()

        mods.forEach { db!!.modDao().add(Modd(0, false))  }
    }

    private fun isDatabaseExist(): Boolean {
        db = Room.databaseBuilder(
            applicationContext, AppDatabase::class.java, dbName
        ).allowMainThreadQueries()
            .fallbackToDestructiveMigration()
            .build()

        // Returns false for a new file or after a destructive migration; either case triggers
        // seeding.
        return db!!.modDao().getAllCount() > 0
    }

    private fun initTabLayout() {
        // A null tint shows the tab icons in their own colours instead of a tinted colour.
        binding.tabLayout.tabIconTint = null

        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                Log.d("TAG", "onTabSelected: ")
                replaceFragment(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                Log.d("TAG", "onTabUnselected: ")
            }

            // Reselecting rebuilds the fragment as well, so tapping the current tab refreshes it
            // from the database.
            override fun onTabReselected(tab: TabLayout.Tab) {
                Log.d("TAG", "onTabReselected: ")
                replaceFragment(tab)
            }

            private fun replaceFragment(tab: TabLayout.Tab) {
                // Positions other than 0 and 1 do nothing, leaving the current fragment and
                // TabController unchanged.
                when (tab.position) {
                    0 -> {
                        updateData()
                        val fragment = ModsFragment().newInstance(listModJsonAndDb, false)
                        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()

                        TabController.instance().upd(0)
                    }
                    1 -> {
                        updateData()
                        // Example: if only the rows at index 0 and 2 have isFavorite set, tab 1
                        // lists mods 0 and 2, and the fragment is created with true as its second
                        // argument.
                        val filteredModList = listModJsonAndDb.filter { modFilter ->
                            modFilter.dbMod.isFavorite
                        }.toCollection(ArrayList())
                        val fragment = ModsFragment().newInstance(filteredModList, true)
                        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()

                        TabController.instance().upd(1)
                    }
                    else -> return
                }
            }
        })
    }

    /**
     * Same index pairing as in onCreate; re-reading all rows picks up isFavorite changes stored
     * since the list was last built.
     */
    private fun updateData() {
        checkedOptions = db?.modDao()?.getAll() as ArrayList<Modd>
        listModJsonAndDb.clear()
        mods.forEachIndexed { i, it ->
            listModJsonAndDb.add(ModJsonAndDb(checkedOptions[i], it))
        }
    }

    /**
     * Reads the whole asset into a buffer sized by available(), decodes it as UTF-8, parses it
     * with Klaxon into Base, and returns the entries of its wog_list.
     */
    private fun readJson(): ArrayList<Mod> {
        val json: String = run {
            var buffer: ByteArray? = null
            try {
                val inputStream = assets.open(fileName)
                val size = inputStream.available()
                buffer = ByteArray(size)
                inputStream.read(buffer)
                inputStream.close()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            // If the asset cannot be opened, the exception is only printed and buffer stays null,
            // so the non-null assertion throws here.
            String(buffer!!, charset("UTF-8"))
        }
        val list = ArrayList<Mod>()
        val klaxon = Klaxon()
        // use closes the reader after parsing; the parser yields the top-level JsonObject, which
        // fromJsonObject then maps onto Base.
        JsonReader(StringReader(json)).use { reader ->
            val obj = klaxon.parser(Base::class, reader.lexer, true).parse(reader) as JsonObject
            val base = klaxon.fromJsonObject(obj, Base::class.java, Base::class) as Base?
            list.addAll(base!!.wog_list)
        }
        return list
    }
}
