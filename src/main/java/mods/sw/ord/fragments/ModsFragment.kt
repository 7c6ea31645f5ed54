/*
 * Lists the mods passed in as arguments, in a single-column grid backed by ModsAdapter, with the
 * isFav flag handed to the adapter. The back callback is tied to viewLifecycleOwner. The first
 * press shows a toast and arms a 4-second window; a second press inside it finishes the activity.
 */
package mods.sw.ord.fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mods.sw.ord.R
import mods.sw.ord.adapters.ModsAdapter
import mods.sw.ord.databinding.FragmentModsBinding
import mods.sw.ord.entities.ModJsonAndDb
import java.io.Serializable

class ModsFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var binding: FragmentModsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentModsBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Exit only when back is pressed twice within the delay
        activity?.onBackPressedDispatcher?.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // A second press in the window cancels the pending reset and finishes the whole
                // activity, not just this fragment.
                if (doubleBackToExitPressedOnce) {
                    handler.removeCallbacks(myRunnable)
                    requireActivity().finish()
                    return
                }

                doubleBackToExitPressedOnce = true
                Toast.makeText(
                    activity,
                    "Please click BACK again to exit",
                    Toast.LENGTH_SHORT
                ).show()
                // After 4000 ms myRunnable clears the flag, so a later press counts as a first
                // press again.
                handler.postDelayed(myRunnable, 4000)
            }
        })

        updateRecycler()
    }

    /**
     * Builds a fresh fragment; mods is stored as a Serializable list and isFav as a boolean, both
     * read back in updateRecycler.
     */
    fun newInstance(mods: ArrayList<ModJsonAndDb>, isFav: Boolean): ModsFragment {
        val args = Bundle()
        args.putSerializable("mods", mods)
        args.putBoolean("isFav", isFav)
        val fragment = ModsFragment()
        fragment.arguments = args
        return fragment
    }

    private fun updateRecycler() {
        // The !! throws if arguments are missing or mods is not an ArrayList.
        val mods =
            serializableToArrayList(arguments?.getSerializable("mods"))!!
        val isFav = arguments?.getBoolean("isFav")!!

        // A span count of 1 makes the grid a single column.
        viewManager = GridLayoutManager(activity, 1)

        viewAdapter = ModsAdapter(mods, isFav, requireActivity() as AppCompatActivity)

        // The list is found in the activity's layout, not through binding, and !! throws if that
        // view is absent.
        recyclerView = activity?.findViewById<RecyclerView>(R.id.recyclerView)?.apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }!!
    }

    private fun serializableToArrayList(obj: Serializable?): ArrayList<ModJsonAndDb>? {
        return when (obj) {
            is ArrayList<*> -> {
                // Elements that are not ModJsonAndDb are dropped: three items with one String give
                // a list of two.
                ArrayList(obj.filterIsInstance<ModJsonAndDb>())
            }
            else -> {
                null
            }
        }
    }


    private var doubleBackToExitPressedOnce = false
    /**
     * Handler() uses the looper of the thread that creates the fragment.
     */
    private var handler = Handler()
    /**
     * Posted by the first back press and removed again when the second press exits.
     */
    private var myRunnable: () -> Unit = { doubleBackToExitPressedOnce = false }

}
