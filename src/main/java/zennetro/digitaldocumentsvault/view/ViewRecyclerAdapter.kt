/*
 * Shows a list of stored image files, one path string per row, in a RecyclerView. Each row
 * inflates recycler_view_item, and binding starts a coroutine that reads and decodes the file on
 * the IO dispatcher. Back on the main thread it hides the row's progress bar and fades the image
 * in. A click passes the row's path and the clicked view to an optional Interaction. swapData
 * hands a new list to ListAdapter, which diffs it against the current rows.
 */
package zennetro.digitaldocumentsvault.view

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import zennetro.digitaldocumentsvault.R

import java.io.File
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * When interaction is null, clicking a row does nothing.
 */
class ViewRecyclerAdapter(private val interaction: Interaction? = null) :
    ListAdapter<String, ViewRecyclerAdapter.ViewHolder>(StringDC())  {

    interface Interaction {
        fun onItemClicked(imagePath: String, view: View?)
    }

    inner class ViewHolder(
        itemView: View,
        private val interaction: Interaction?
    ) : RecyclerView.ViewHolder(itemView),
    View.OnClickListener {
        // The decode started by the last bind; a rebind cancels it so it cannot set an older image
        private var job: Job? = null
        init {
            itemView.setOnClickListener(this)
        }
        override fun onClick(v: View?) {
            // adapterPosition is NO_POSITION while the holder is being removed or has no bound
            // position; getItem would then be out of range, so the click is dropped.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            val item = getItem(adapterPosition)
            interaction?.onItemClicked(item, v)
        }

        fun bind(item: String?) {
            job?.cancel()
            job = GlobalScope.launch {
                // A null item starts a job that does nothing, so the progress bar and any earlier
                // image stay as they are.
                item?.let {
                    // This may be null for an unreadable file, which clears the image while still
                    // hiding the progress bar.
                    val image = decodeImage(it)
                    withContext(Dispatchers.Main) {
                        itemView.findViewById<ProgressBar>(R.id.viewRVProgress).visibility = View.GONE
                        itemView.findViewById<ImageView>(R.id.viewRVImage).setImageBitmap(image)
                        // Raises alpha to 1 over 500 ms; the fade only shows if the image view
                        // starts below full opacity.
                        itemView.findViewById<ImageView>(R.id.viewRVImage).apply {
                            animate()
                                .alpha(1f)
                                .setDuration(500)
                                .setInterpolator(AccelerateDecelerateInterpolator())
                                .start()
                        }
                    }
                }
            }
        }
    }

    /**
     * Rows are bare path strings, so both checks use plain equality and a row is rebound only when
     * its path changes.
     */
    private class StringDC : DiffUtil.ItemCallback<String>() {

        override fun areItemsTheSame(oldItem: String, newItem: String): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: String, newItem: String): Boolean {
            return oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recycler_view_item, parent, false)
        return ViewHolder(
            itemView = view,
            interaction = interaction
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    fun swapData(data: List<String>?) {
        // A null list clears every row; the copy keeps later changes to the caller's list from
        // altering what the differ holds.
        submitList(data?.toMutableList())
    }

    // Stored files start with an "encoded_" marker that is skipped before decoding the image bytes;
    // a missing, shorter or undecodable file gives null
    suspend fun decodeImage(path: String): Bitmap? = withContext(Dispatchers.IO) {
        val encoded = try { File(path).readBytes() } catch (e: IOException) { return@withContext null }
        // "encoded_" is 8 bytes, so a 108-byte file decodes 100 bytes starting at offset 8.
        val encodPrefix = ("encoded_").toByteArray()
        val startIndex = encodPrefix.size
        // A file of exactly 8 bytes passes this check, but decoding zero bytes gives null.
        if (encoded.size < startIndex) return@withContext null
        BitmapFactory.decodeByteArray(encoded, startIndex, encoded.size - startIndex)
    }
}
