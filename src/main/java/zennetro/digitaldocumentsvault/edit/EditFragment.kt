/*
 * Shows the edit screen for one document. getInstance puts the model into the fragment arguments,
 * and onCreateView reads it back and passes it to EditHelper. onViewCreated then lets the helper
 * fill the view and starts a background job that loads the document's saved images from its
 * folder. Tapping the image view opens the intent from StaticMembers.getPickIntent, and
 * onActivityResult adds the picked image to the images container. The save action passes the view
 * and the hosting ViewActivity to the helper, and Up goes back to ViewFragment for the same id.
 * The image job is cancelled in onDestroyView.
 */
package zennetro.digitaldocumentsvault.edit

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import zennetro.digitaldocumentsvault.R
import zennetro.digitaldocumentsvault.ViewActivity
import zennetro.digitaldocumentsvault.database.DocDbModel
import zennetro.digitaldocumentsvault.utils.StaticMembers
import zennetro.digitaldocumentsvault.view.ViewFragment

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class EditFragment : Fragment() {

    /**
     * Request code that links the picker's result back to onActivityResult.
     */
    val CODE_PICK_IMAGE = 1001

    var docModel: DocDbModel? = null
    var helper = EditHelper()
    private var imagesJob: Job? = null

    companion object {
        private var EXTRA_MODEL = "EXTRA_MODEL"

        fun getInstance(docModel: DocDbModel?): EditFragment {
            val arguments = Bundle()
            arguments.putSerializable(EXTRA_MODEL, docModel)
            return EditFragment().apply {
                this.arguments = arguments
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)
        (activity as AppCompatActivity?)
            ?.supportActionBar?.title = getString(R.string.edit_label)
        // A model must be present in the arguments: if the entry is missing or null, this non-null
        // cast throws.
        docModel = arguments?.getSerializable(EXTRA_MODEL) as DocDbModel
        helper.init(docModel!!)
        return inflater.inflate(R.layout.fragment_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        helper.initData(view)
        view.findViewById<ImageView>(R.id.editImageView).setOnClickListener {
            startActivityForResult(StaticMembers.getPickIntent(), CODE_PICK_IMAGE)
        }
        // Load the saved images of the document and show each one in the container, until the view
        // is destroyed
        imagesJob = GlobalScope.launch {
            // decodeImages may return null, in which case no views are added. The full list goes
            // to the helper before any image view is created, and then each image gets its own
            // view in the container.
            val images = StaticMembers.decodeImages(docModel!!.folderPath)
            helper.submitSavedArray(images)
            images?.forEach {
                helper.addSavedImageView(
                    view.context, view.findViewById<LinearLayout>(R.id.editImagesContainer), it
                )
            }
        }
    }

    override fun onDestroyView() {
        imagesJob?.cancel()
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful result for CODE_PICK_IMAGE adds an image; a cancelled picker or any
        // other request code is ignored.
        if (resultCode == AppCompatActivity.RESULT_OK && requestCode == CODE_PICK_IMAGE) {
            helper.addImageView(context, view?.findViewById<LinearLayout>(R.id.editImagesContainer), data?.data)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.add_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Swaps in ViewFragment for the helper's model id, or for a null id string if the
            // model has no id.
            android.R.id.home -> {
                (activity as ViewActivity?)?.replaceFragment(
                    ViewFragment.getInstance(helper.docModel?.id?.toString())
                )
            }
            R.id.action_save -> {
                helper.saveEdited(
                    view,
                    requireActivity() as ViewActivity
                )
            }
        }
        // The superclass's result is returned even after one of the items above has been handled.
        return super.onOptionsItemSelected(item)
    }
}
