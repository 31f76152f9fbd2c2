/*
 * Shows one stored document read-only. The fragment takes a document id from its arguments and
 * hands it to ViewVModel. It observes the resulting DocDbModel, decrypts its title into the action
 * bar and passes the whole model to a ViewHelper that fills the rest of the screen. onViewCreated
 * calls the helper's init with the inflated view before it starts observing, so the adapter exists
 * before any data arrives. The edit action reuses the helper's last model, and the home button
 * calls StaticMembers.unlockApp before finishing the activity.
 */
package zennetro.digitaldocumentsvault.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import zennetro.digitaldocumentsvault.R
import zennetro.digitaldocumentsvault.ViewActivity
import zennetro.digitaldocumentsvault.database.DocDbModel
import zennetro.digitaldocumentsvault.edit.EditFragment
import zennetro.digitaldocumentsvault.utils.HandlerPas
import zennetro.digitaldocumentsvault.utils.StaticMembers

class ViewFragment(): Fragment(){

    val helper = ViewHelper()

    companion object{

        private const val ARGS_ID = "ARGS_ID"

        // Puts the id in the arguments Bundle so it survives the platform recreating the fragment
        // through its no-argument constructor; a null id is stored as is.
        fun getInstance(id: String?): ViewFragment{
            val bundle = Bundle()
            bundle.putString(ARGS_ID, id)
            val fragment = ViewFragment()
            fragment.arguments = bundle
            return fragment
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call onCreateOptionsMenu is never invoked, so the edit action would not
        // appear.
        setHasOptionsMenu(true)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayShowHomeEnabled(true)
        return inflater.inflate(R.layout.fragment_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()
        helper.init(ctx, view)
        val id = arguments?.getString(ARGS_ID)
        // ViewModelProviders.of(this) scopes the view model to this fragment, so the same instance
        // is returned across configuration changes.
        val viewVModel = ViewModelProviders.of(this).get(ViewVModel::class.java)

        viewVModel.initModel(id)

        // Bound to viewLifecycleOwner, so updates stop with the view. Each emission may be null;
        // the title then decrypts from an empty string, and the helper still redraws.
        viewVModel.getDocData()
            ?.observe(viewLifecycleOwner, Observer<DocDbModel> {

                (activity as? AppCompatActivity)?.supportActionBar?.title =
                    HandlerPas().decryptMsg(it?.title ?: "")

                helper.initData(it, view)
            })
    }

    override fun onDestroyView() {
        // Stops a pending image decode so it does not reach into views of a destroyed layout.
        helper.imagesJob?.cancel()
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.view_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            // helper.currentModel is the model from the last emission, so it is null before any
            // data has arrived.
            R.id.view_action_edit -> {
                // Open edit doc in edit screen
                (activity as? ViewActivity)?.replaceFragment(EditFragment.getInstance(helper.currentModel))
            }
            android.R.id.home -> {
                StaticMembers.unlockApp()
                activity?.finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
