package zennetro.digitaldocumentsvault.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import zennetro.digitaldocumentsvault.R
import zennetro.digitaldocumentsvault.ViewActivity
import zennetro.digitaldocumentsvault.add.AddActivity
import zennetro.digitaldocumentsvault.database.AppDatabase
import zennetro.digitaldocumentsvault.database.DocDbModel
import zennetro.digitaldocumentsvault.utils.ItemDecorator
import zennetro.digitaldocumentsvault.utils.StaticMembers
import java.io.File

/**
 * ViewDocument Fragment that allows a user to view their list of saved documents
 * Firstly - get Data from DB, Secondly display the data as a list
 * Allow a user to interact with it and go to the view activity, name or Long-Click
 * Interaction should allow the user to delete the document with menu after long-click
 */
class MainFragment : Fragment() {

    //Init ViewModel for data fetching
    lateinit var mainVM: MainViewModel

    //View creation
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        //There is an option meun for this fragment
        setHasOptionsMenu(true)

        //Our viewModel instance
        mainVM = ViewModelProviders.of(this)
            .get(MainViewModel::class.java)

        //Creates the view
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    /**
     * Runs after inflation, so the RecyclerView lookups below find the inflated layout. The
     * adapter and its callbacks are created before the list is wired up and observed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //This is the main thing, what to do when we click or long-click on the Adapter's layout
        val adapter = MainRVAdapter(object : MainRVAdapter.Interaction{

            //Pass user to ViewActivity if they clicked on the item
            override fun onItemClicked(id: Int) {
                //Create a transition intent to ViewActivity
                val intent = Intent(requireContext(), ViewActivity::class.java)
                //Make sure to pass the id. Its important for retrieval and other operations
                intent.putExtra("id", "$id")
                //Unlock the app
                StaticMembers.unlockApp()
                //Transition to new activity
                startActivity(intent)
            }

            //Show a pop-up menu for the long-clicked item
            override fun onLongClicked(model: DocDbModel, itemView: View) {

                //Check the context is fine and not null-pointers
                if (context != null) {

                    //Initialize PopUp menu, see 'long_adapter' xml-file
                    val popMenu = PopupMenu(context!!, itemView)
                    //Inflate the layout in the pop-up
                    popMenu.inflate(R.menu.long_adapter)
                    //Set the onClicks according to selection
                    popMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        // The item parameter is nullable here, and the non-null assertion throws
                        // if it is ever null.
                        override fun onMenuItemClick(item: MenuItem?): Boolean {
                            // Only the delete entry does anything. Any other menu id is ignored
                            // but still counts as handled.
                            if (item!!.itemId == R.id.adapter_delete) {

                                //First, delete the document's folder with its image files
                                val file = File(model.folderPath)
                                // The folder at folderPath is removed with its files first.
                                // deleteRecursively returns false rather than throwing when something
                                // is not removed, and that result is not checked, so the row below is
                                // deleted either way.
                                file.deleteRecursively()

                                //Next delete from DB
                                val context: Context = requireContext()
                                // Both the database and its DAO come back nullable. When either is
                                // null, the file is already gone but no row is deleted.
                                val db = AppDatabase.getAppDataBase(context = context)
                                if (db != null) {
                                    val docDao = db.docDao()
                                    if (docDao != null) {
                                        // The adapter's list is not edited here. The item
                                        // disappears only when the observed data emits a new list
                                        // without this row.
                                        docDao.deleteDoc(model)
                                    }
                                }
                            }
                            // Returning true marks the click as consumed for every menu entry.
                            return true
                        }
                    })
                    //Show it finally to the user
                    popMenu.show()
                }
            }

        })

        //Recyclerview Config
        view.findViewById<RecyclerView>(R.id.mainRecyclerView).layoutManager =
            LinearLayoutManager(requireContext())
        // The adapter is attached before the observer is registered, so the first list emitted
        // lands in an attached adapter.
        view.findViewById<RecyclerView>(R.id.mainRecyclerView).adapter = adapter

        //Spacing between the items
        view.findViewById<RecyclerView>(R.id.mainRecyclerView).addItemDecoration(
            ItemDecorator(requireContext(), RecyclerView.VERTICAL)
        )

        //Observer that follows the DB, when there is a change, refresh the adapter
        mainVM.data?.observe(this, Observer {
            // A null emission is skipped, which leaves the previously shown list in place. If data
            // itself is null, no observer is registered and the list stays empty.
            if (it != null) {
                //Swap the list to the new one effectively refreshing the layout
                adapter.swapData(data = it)
            }
        })

    }

    //Add a settings menu in the fragment that allows password change
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        //inflate the xml-file
        inflater.inflate(R.menu.main_menu, menu)
    }

    //Checks for selections
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //'switch' statement equivalent in kotlin is a 'when' statement
        //For each option selected call the specified function
        when(item.itemId) {
            //Called from Nav:Action bar back navigation arrow button
            android.R.id.home -> {
                //Go back
                activity?.onBackPressed()
            }

            //Called from the options menu
            R.id.action_add -> {
                //Fire the 'AddActivity' activity
                StaticMembers.unlockApp()
                //Add Activity trigger
                startActivity(
                    Intent(this.activity, AddActivity::class.java)
                )
            }

            // The password dialog needs a live context. requireContext throws if the fragment is
            // detached.
            R.id.action_setting -> {
                StaticMembers.resetPasswordDialog(requireContext())
            }
        }
        //Run overridden method and then return the control
        return super.onOptionsItemSelected(item)
    }
}
