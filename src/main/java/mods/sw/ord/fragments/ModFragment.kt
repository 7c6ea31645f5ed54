/*
 * Shows one mod passed in as a Serializable argument: its title, text and asset image, a favorite
 * toggle, and a download button. The favorite toggle writes the change to the database. The
 * download button's label comes from the shared LiveData of ModFragmentController and is written
 * back through its upd calls. The label text also acts as state. A first click runs a two-second
 * countdown that ends by setting the install label. A click on the install label copies the mod's
 * asset to external storage and asks Minecraft to import it, falling back to the store pages.
 */
package mods.sw.ord.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import mods.sw.ord.R
import mods.sw.ord.databinding.FragmentModBinding
import mods.sw.ord.db.AppDatabase
import mods.sw.ord.entities.Mod
import mods.sw.ord.entities.ModJsonAndDb
import mods.sw.ord.liveData.ModFragmentController
import mods.sw.ord.utils.getDb
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class ModFragment : Fragment() {

    lateinit var binding: FragmentModBinding
    /**
     * Whatever this LiveData holds is copied into the download button's text by the observer in
     * onViewCreated, so the label is changed through the controller's upd rather than set
     * directly.
     */
    private val liveData: LiveData<String> = ModFragmentController.instance().data()
    /**
     * Kept so onDestroyView can cancel a running countdown; each download click replaces it.
     */
    private var timer: CountDownTimer? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentModBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pushes the download text before observing, so a newly created view starts from the
        // download label.
        ModFragmentController.instance().upd(getString(R.string.download_button))
        // Observing with the view lifecycle drops this observer when the view is destroyed.
        liveData.observe(viewLifecycleOwner, object : Observer<String> {

            override fun onChanged(value: String?) {
                binding.buttonDownload.text = value
            }
        })
        // The cast throws if the mod argument is missing, so the fragment needs arguments like
        // those built by newInstance.
        val mod = arguments?.getSerializable("mod") as ModJsonAndDb

        initTextAndImage(mod)
        initFavIcon(mod)
        initDownloadButton(mod)
    }

    private fun initTextAndImage(mod: ModJsonAndDb) {
        binding.title.text = mod.wogt3
        binding.textView.text = mod.wogd4
        // The image is read from the corkyim asset folder under the file name held in wogi1.
        setImageFromAssets(binding.imageView, "corkyim/${mod.wogi1}")
    }

    private fun initFavIcon(mod: ModJsonAndDb) {

        val iconFav = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_fav)
        val iconNotFav = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_not_fav)

        // The tag mirrors the favorite flag so the click listener can tell the current state from
        // the view alone.
        if (mod.dbMod.isFavorite) {
            binding.favoriteImageView.setImageDrawable(iconFav)
            binding.favoriteImageView.tag = "checked"
        } else {
            binding.favoriteImageView.setImageDrawable(iconNotFav)
            binding.favoriteImageView.tag = "unchecked"
        }

        binding.favoriteImageView.setOnClickListener {
            val imageView = it as ImageView
            if (imageView.tag == "unchecked") {
                it.tag = "checked"
                // The flag is changed on the shared dbMod object and then written through the DAO,
                // so the shown mod and the stored row agree.
                mod.dbMod.isFavorite = true
                (getDb() as AppDatabase).modDao().update(mod.dbMod)
                imageView.setImageDrawable(
                    AppCompatResources.getDrawable(
                        requireContext(),
                        R.drawable.ic_fav
                    )
                )
            } else {
                it.tag = "unchecked"
                mod.dbMod.isFavorite = false
                (getDb() as AppDatabase).modDao().update(mod.dbMod)
                imageView.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_not_fav))
            }
        }
    }


    override fun onDestroyView() {
        timer?.cancel()
        super.onDestroyView()
    }

    /**
     * Builds a new fragment rather than configuring this one; the mod goes under the mod key that
     * onViewCreated reads.
     */
    fun newInstance(mod: ModJsonAndDb): ModFragment {
        val args = Bundle()
        args.putSerializable("mod", mod)
        val fragment = ModFragment()
        fragment.arguments = args
        return fragment
    }

    private fun initDownloadButton(mod: Mod) {
        binding.buttonDownload.setOnClickListener {
            // Once the label reads button_install the click exports; any other label starts the
            // countdown.
            if (binding.buttonDownload.text == getString(R.string.button_install)) {
                export(mod)

            } else {
                ModFragmentController.instance().upd(getString(R.string.button_downloading))
                // Blocking clicks stops a second countdown from starting while one runs.
                binding.buttonDownload.isClickable = false

                // Runs for 2000 ms with 1000 ms ticks; the ticks do nothing, and onFinish
                // re-enables the button and switches the label to install.
                timer = object : CountDownTimer(2000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {

                    }

                    // Cancelled in onDestroyView, so it runs only while the view is shown.
                    override fun onFinish() {
                        binding.buttonDownload.isClickable = true
                        ModFragmentController.instance().upd(getString(R.string.button_install))
                    }
                }
                timer?.start()
            }
        }
    }

    fun export(mod: Mod) {
        // The asset corkyf/<wogf2> is copied out first because the intent carries a file path, not
        // an asset.
        val exportPath: String = copyRelatedAssets("corkyf/${mod.wogf2}")
        val mcpe = Intent(Intent.ACTION_VIEW)
        mcpe.setPackage(getString(R.string.package_minecraft))
        mcpe.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        mcpe.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // The copied file's absolute path follows import= in the minecraft URI.
        mcpe.data = Uri.parse("minecraft://?=import=$exportPath")
        try {
            startActivity(mcpe)
        } catch (e: ActivityNotFoundException) {
            // Minecraft is not installed: open its store page instead
            val mPackage = getString(R.string.package_minecraft)
            try {
                // Tries the market scheme first and uses the web store URL only when no app
                // handles it.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$mPackage")))
            } catch (e2: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$mPackage")
                    )
                )
            }
        }
    }

    // Copies an asset into the external files dir and returns the copy's path
    private fun copyRelatedAssets(fileName: String): String {
        // Opening throws if the asset does not exist.
        val inputStream = requireContext().assets.open(fileName)
        // Example: corkyf/pack.zip splits into corkyf/pack and zip, and the part after the first
        // slash gives pack. Only the first two dot segments and the second slash segment are used.
        val file = fileName.split(".")
        val fileNameFinal = file[0].split("/")[1]
        val fileExt = file[1]

        return getFilePath(inputStream, requireContext().getExternalFilesDir(null), fileNameFinal, fileExt)
    }

    private fun getFilePath(inputStream: InputStream, folder: File?, fileName: String, fileExt: String): String {
        // FileOutputStream overwrites any file of the same name already in the folder.
        val file = File(folder, "$fileName.$fileExt")

        val outputStream = FileOutputStream(file)
        // Copies in 4096-byte chunks before closing both streams.
        inputStream.copyTo(outputStream, 4096)
        outputStream.close()
        inputStream.close()
        return file.absolutePath
    }

    private fun setImageFromAssets(itemImage: ImageView, filePath: String) {
        // context!! throws if the fragment is detached; it is called from onViewCreated, while the
        // fragment is attached.
        val assetManager = context!!.assets
        val inputStream = assetManager.open(filePath)
        // The drawable is decoded fully from the stream before the stream is closed.
        val drawable = Drawable.createFromStream(inputStream, null)
        itemImage.setImageDrawable(drawable)
        inputStream.close()
    }

}
