/*
 * Shows each mod as a card in a RecyclerView with a title, a description, an asset image and a
 * favorite toggle that writes to the Room mod table. Each click keeps favorite state in step in
 * three places: the table row, the in-memory dbMod flag and the icon's tag string. When the
 * adapter is built with isFav true, unticking a favorite also removes the card from the backing
 * list. Tapping a card opens a ModFragment for that mod in the container and pushes the list onto
 * the back stack.
 */
package mods.sw.ord.adapters

import android.content.res.AssetManager
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import mods.sw.ord.R
import mods.sw.ord.db.AppDatabase
import mods.sw.ord.db.Modd
import mods.sw.ord.entities.ModJsonAndDb
import mods.sw.ord.fragments.ModFragment
import mods.sw.ord.utils.getDb

/**
 * mods is the backing list and removeAt changes it in place; isFav turns unticking from a toggle
 * into a removal; context supplies drawables, assets and the fragment manager.
 */
class ModsAdapter(private val mods: ArrayList<ModJsonAndDb>, private val isFav: Boolean, private val context: AppCompatActivity)
  : RecyclerView.Adapter<ModsAdapter.ViewHolder>() {

  override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ModsAdapter.ViewHolder {
    val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.card_view_mod, viewGroup, false)

    return ViewHolder(v)
  }

  override fun onBindViewHolder(viewHolder: ModsAdapter.ViewHolder, i: Int) {
    // wogt3 and wogd4 fill the card text, and wogi1 names a file under the corkyim asset folder.
    viewHolder.title.text = mods[i].wogt3
    viewHolder.desc.text = mods[i].wogd4

    setImageFromAssets(viewHolder.backgroundImage, "corkyim/" + mods[i].wogi1)

    val checkedDrawable: Drawable? = AppCompatResources.getDrawable(context, R.drawable.ic_fav)
    val uncheckedDrawable: Drawable? = AppCompatResources.getDrawable(context, R.drawable.ic_not_fav)

    // check database state
    if (mods[i].dbMod.isFavorite) {
      viewHolder.favoriteImage.setImageDrawable(checkedDrawable)
      // The click listener reads this tag, not the drawable, to decide whether the icon is
      // currently ticked.
      viewHolder.favoriteImage.tag = "checked"
    } else {
      viewHolder.favoriteImage.setImageDrawable(uncheckedDrawable)
      viewHolder.favoriteImage.tag = "unchecked"
    }

    // in the favorites list, unchecking an item removes it from the list
    viewHolder.favoriteImage.setOnClickListener {
      // The listener captures the bound index i, so it stays correct only while rows are rebound
      // after list changes.
      if (viewHolder.favoriteImage.tag == "unchecked") {
        // handle database for favorite
        val db = getDb() as AppDatabase
        // The row id here is the position plus one, so position 0 writes uid 1.
        db.modDao().update(Modd(i + 1, true))

        // handle image for favorite
        viewHolder.favoriteImage.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_fav))
        viewHolder.favoriteImage.tag = "checked"

        // keep the in-memory state in sync with the database
        mods[i].dbMod.isFavorite = true
      } else {
        // Outside the favorites list, unticking only flips the row, icon and flag back, mirroring
        // the branch above.
        if (!isFav) {
          // just database handle
          val db = getDb() as AppDatabase
          db.modDao().update(Modd(i + 1, false))

          // handle image to not favorite image
          viewHolder.favoriteImage.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_not_fav))
          viewHolder.favoriteImage.tag = "unchecked"

          mods[i].dbMod.isFavorite = false
        } else {
          // just database handle
          val db = getDb() as AppDatabase
          // The stored uid is used because removals shift positions, so the position plus one
          // would not identify the row here.
          db.modDao().update(Modd(mods[i].dbMod.uid, false))

          // handle recyclerView
          removeAt(i)
        }
      }
    }
  }

  override fun getItemCount(): Int {
    return mods.size
  }

  inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    var backgroundImage: ImageView = v.findViewById(R.id.mainImageView)
    var title: TextView = v.findViewById(R.id.titleTextView)
    var desc: TextView = v.findViewById(R.id.descTextView)
    var favoriteImage: ImageView = v.findViewById(R.id.favoriteImageView)

    init {
      v.setOnClickListener {
        val manager = context.supportFragmentManager
        val transaction = manager.beginTransaction()
        val modFragment = ModFragment()

        // adapterPosition is read at click time, so it reflects removals made since this holder
        // was bound.
        val modWithId  = mods[adapterPosition]

        // The back stack entry lets Back return to this list after the fragment replaces the
        // container.
        transaction.replace(R.id.container, modFragment.newInstance(modWithId))
        transaction.addToBackStack(null)
        transaction.commit()

      }
    }

  }

  private fun setImageFromAssets(itemImage: ImageView, fileName: String){
    val assets: AssetManager = context.assets

    // AssetManager.open throws IOException when the file does not exist, and that exception
    // propagates out of onBindViewHolder.
    val stream = assets.open(fileName)
    itemImage.setImageDrawable(Drawable.createFromStream(stream, null))
    stream.close()

  }

  private fun removeAt(position: Int) {
    // The item is removed from the backing list first, so getItemCount already gives the new size
    // when the notifications run.
    mods.removeAt(position)
    notifyItemRemoved(position)
    // Rows from the removed position onward are rebound, so their click listeners capture their
    // shifted indexes.
    notifyItemRangeChanged(position, mods.size)
  }

}
