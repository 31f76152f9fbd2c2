package zennetro.digitaldocumentsvault.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import zennetro.digitaldocumentsvault.R
import zennetro.digitaldocumentsvault.database.DocDbModel
import zennetro.digitaldocumentsvault.utils.HandlerPas

/**
 * A RecyclerView Adapter used to count the data items and the viewHolder
 * Need a list of items to display and a way to show to the user the names
 * Data provided by the viewModel above that communicates with the database
 *
 * Data set - List<DocDbModel>
 */
class MainRVAdapter(private val interaction: Interaction? = null) : ListAdapter<DocDbModel, MainRVAdapter.MainRVHolder>(
    DocDbModelDC()
) {


    //------------------------------------
    //For interaction with user
    interface Interaction {
        //Pass user to ViewActivity if they clicked on the item
        fun onItemClicked(id: Int)

        //Show options of what to do with the long-clicked item
        fun onLongClicked(model: DocDbModel, itemView: View)
    }
    //-----------------------------------

    //Simple DiffUtil callback that observes the changed data and refreshes specific parts of the appearance
    private class DocDbModelDC : DiffUtil.ItemCallback<DocDbModel>() {
        //Check the identity of the model
        override fun areItemsTheSame(oldItem: DocDbModel, newItem: DocDbModel): Boolean {
            //Should be the same 'id' to be the same
            return oldItem.id == newItem.id
        }

        /**
         * Called only for items already matched by id, to decide whether the row must be rebound.
         */
        override fun areContentsTheSame(oldItem: DocDbModel, newItem: DocDbModel): Boolean {
            // Only the title is compared. Changes to any other field of a document with the same
            // title do not rebind its row.
            return oldItem.title == newItem.title
        }
    }

    //Decryption helper for decryption of documents' names
    private val encryption = HandlerPas()

    //Create the view holder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainRVHolder {
        //Get the rendered view, pass it to viewHolder for setup, the rendered view contains the title of the document
        return MainRVHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.rv_main_item, parent, false),
            interaction
        )
    }

    //Set decrypted data to the item view
    override fun onBindViewHolder(holder: MainRVHolder, position: Int) {
        // Reads from the list last committed by submitList, not from the list passed to swapData
        // if diffing is still pending.
        val item = getItem(position)
        // The title is decrypted on every bind, so scrolling back to a row decrypts it again.
        holder.bind(item = item)
    }

    //On refresh
    fun swapData(data: List<DocDbModel>) {
        //AsyncListDiffer submits the data to renew the contents of the list
        submitList(data)
    }

    //Function to return model when called from UI
    fun getModel(position: Int): DocDbModel {
        // Throws IndexOutOfBoundsException for a position outside the current list.
        return getItem(position)
    }

    //The view holder for one document item
    //Holds 'onClick' stuff
    inner class MainRVHolder(itemView: View, private val interaction: Interaction?) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        //When holder init, set up what to do if user clicks or long clicks
        init {

            //On Any click state
            itemView.setOnClickListener(this)

            //On Long-Click state
            itemView.setOnLongClickListener(object : View.OnLongClickListener {
                // The model is looked up at click time through adapterPosition, so it matches the
                // row's current place after list changes rather than the position at creation.
                override fun onLongClick(v: View?): Boolean {
                    //Can be null check
                    if (interaction != null && adapterPosition != RecyclerView.NO_POSITION) {
                        val model = getItem(adapterPosition)
                        interaction.onLongClicked(model, itemView)
                    }
                    // Returning true consumes the long press, so the plain click listener does not
                    // also fire and open the document.
                    return true
                }
            })

        }

        //Click global listener method that triggers when the user taps anywhere on the item view
        override fun onClick(v: View?) {
            //A row that is being removed or moved has no position yet
            if (adapterPosition == RecyclerView.NO_POSITION) return
            //Get the model at the clicked position
            val model = getItem(adapterPosition)
            //Call the interaction if its not null
            if (interaction != null) {
                //Pass the file-ID according to clicked itemView position/adapterPosition
                interaction.onItemClicked(model.id ?: throw NullPointerException())
            }
        }

        //Bind the data to the view inside the onBindViewHolder and calls here in order to be decrypted and rendered
        fun bind(item: DocDbModel) {
            //Set the name of the fetched file - decrypt it first to make sense
            itemView.findViewById<TextView>(R.id.documentName).text = encryption.decryptMsg(item.title)
        }
    }
}
