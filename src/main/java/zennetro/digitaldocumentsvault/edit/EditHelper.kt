/*
 * Backs a document edit screen. It fills the title, number, note and issue-date fields by
 * decrypting values held in a DocDbModel, and writes each edit back into that model in encrypted
 * form as the user types or picks a date. Images are tracked in lists: new content URIs waiting to
 * be copied, paths of stored images, and stored paths the user removed. saveEdited runs on a
 * background thread: it copies the new images into the document folder, deletes the removed ones
 * and updates the database row, then switches to the main thread to hide the loading overlay and
 * either open the view screen or show an error. Call init with a model before binding fields, or
 * edits have nowhere to go.
 */
package zennetro.digitaldocumentsvault.edit

import android.app.DatePickerDialog
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.google.android.material.textfield.TextInputEditText

import zennetro.digitaldocumentsvault.R
import zennetro.digitaldocumentsvault.ViewActivity
import zennetro.digitaldocumentsvault.database.AppDatabase
import zennetro.digitaldocumentsvault.database.DocDbModel
import zennetro.digitaldocumentsvault.utils.HandlerPas
import zennetro.digitaldocumentsvault.utils.StaticMembers
import zennetro.digitaldocumentsvault.view.ViewFragment

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditHelper {

    /**
     * Holds encrypted field values; every watcher writes through it with a null-safe call, so
     * edits made while it is null are silently dropped.
     */
    var docModel: DocDbModel? = null
    /**
     * Mirrors the checkbox; when true, encryptSaveFiles deletes each source image once it has been
     * copied.
     */
    var deleteAfter = false

    fun init(model: DocDbModel) {
        docModel = model
    }

    fun initData(view: View) {
        initTitle(view)
        initDocNum(view)
        initDocIssued(view)
        initDeleteAfter(view)
        initNote(view)
    }

    private fun initNote(view: View) {
        // Stored fields are kept encrypted; a null description is decrypted from empty bytes.
        view.findViewById<TextInputEditText>(R.id.editDesc).setText(encryption.decryptMsg(docModel?.description?.toByteArray() ?: "".toByteArray()))
        view.findViewById<TextInputEditText>(R.id.editDesc).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                // Re-encrypts the whole text on every keystroke; if encryptMsg returns null the
                // field becomes an empty string.
                docModel?.description = encryption.encryptMsg(charSequence?.toString() ?: "") ?: ""

            }

            override fun afterTextChanged(editable: Editable?) {
            }
        })
    }

    fun saveEdited(view: View?, activity: ViewActivity) {
        // Blocks touches on the window until hideLoading runs, so the form cannot change while the
        // save is running.
        showLoading(view, activity)
        GlobalScope.launch {
            // Nothing is deleted or updated when a new image could not be copied
            val saved = withContext(Dispatchers.IO) {
                encryptSaveFiles(addedImageArray, deleteAfter, activity) ?: return@withContext false
                // Only paths the user removed through addSavedImageView reach this list.
                for (item in savedDelImages)
                    File(item).delete()


                if (docModel != null) {
                    // The model already holds the encrypted edits made by the text watchers and
                    // the date picker.
                    AppDatabase.getAppDataBase(context = activity)?.docDao()?.updateDoc(docDbModel = docModel!!)
                }
                true
            }
            withContext(Dispatchers.Main) {
                hideLoading(view, activity)
                if (!saved)
                    Toast.makeText(activity, R.string.error_save, Toast.LENGTH_SHORT).show()
                else if (docModel?.id != null)
                    // The view screen is opened only when the model has an id; otherwise the
                    // overlay just closes.
                    activity.replaceFragment(ViewFragment.getInstance(id = docModel?.id?.toString()))
            }
        }
    }

    fun submitSavedArray(array: List<String>?) {
        if (array != null)
            savedImageArray.addAll(array)
    }

    fun initTitle(view: View) {
        view.findViewById<TextInputEditText>(R.id.editTitle).setText(encryption.decryptMsg(docModel?.title?.toByteArray() ?: "".toByteArray()))
        view.findViewById<TextInputEditText>(R.id.editTitle).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                // If the text is null, the current time in milliseconds is used as the title
                // before encryption.
                docModel?.title = encryption.encryptMsg(charSequence?.toString() ?: System.currentTimeMillis().toString()) ?: ""
            }

            override fun afterTextChanged(editable: Editable?) {

            }
        })
    }

    fun initDocNum(view: View) {
        view.findViewById<TextInputEditText>(R.id.editDocNumber).setText(encryption.decryptMsg(docModel?.docNumber?.toByteArray() ?: "".toByteArray()))
        view.findViewById<TextInputEditText>(R.id.editDocNumber).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                docModel?.docNumber = encryption.encryptMsg(charSequence?.toString() ?: "") ?: ""
            }

            override fun afterTextChanged(editable: Editable?) {
            }

        })
    }

    fun initDocIssued(view: View) {
        view.findViewById<EditText>(R.id.editDateText).setText(encryption.decryptMsg(docModel?.issuedOn ?: ""))
        view.findViewById<EditText>(R.id.editDateText).setOnClickListener {
            // The field is a trigger for the picker; a chosen date replaces its text.
            this.showDatePickerDialog(view)
        }
    }

    fun initDeleteAfter(view: View) {
        // Only the in-memory flag changes; it is read when saveEdited runs.
        view.findViewById<CheckBox>(R.id.editCbImgDel).setOnCheckedChangeListener { _, checked ->
            deleteAfter = checked
        }
    }

    fun showDatePickerDialog(view: View) {
        val calendar = Calendar.getInstance()
        // The dialog opens on today's date.
        val datePickerDialog = DatePickerDialog(
                view.context,
                DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    val selectedDate = formatDate(dayOfMonth, monthOfYear, year)
                    view.findViewById<EditText>(R.id.editDateText).setText(selectedDate)
                    // The field shows the plain date while the model keeps the encrypted form.
                    docModel?.issuedOn = encryption.encryptMsg(selectedDate) ?: ""
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.show()
    }

    /**
     * Example: day 5 with month index 2 becomes "05.03." followed by the four-digit year;
     * Locale.US keeps the digits ASCII.
     */
    fun formatDate(day: Int, month: Int, year: Int): String {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, day)
        val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.US)
        return sdf.format(calendar.time)
    }


    private val DIRECTORY_PATH = Environment.getExternalStorageDirectory().toString() + "/.rsaData/"
    /**
     * Filled by submitSavedArray and getCurrentFiles.
     */
    var savedImageArray: ArrayList<String> = ArrayList()
    /**
     * New image URIs that are copied into the document folder on save.
     */
    var addedImageArray: ArrayList<Uri> = ArrayList()
    /**
     * Paths of stored images removed in the editor; they are deleted from disk only after a
     * successful copy.
     */
    val savedDelImages: ArrayList<String> = ArrayList()
    val encryption = HandlerPas()


    fun addImageView(context: Context?, container: ViewGroup?, uri: Uri?) {
        val imageContainer = View.inflate(context, R.layout.add_image_holder, null)
        val imageView: ImageView = imageContainer.findViewById(R.id.imageItem)
        val imageRemove: ImageView = imageContainer.findViewById(R.id.imageItemRemove)
        // Nothing is added when uri or context is null, though the holder is still inflated.
        if (uri != null && context != null) {
            imageRemove.setOnClickListener {
                // Removing the URI from the list keeps the dropped image from being copied on
                // save.
                addedImageArray.remove(uri)
                container?.removeView(imageContainer)
            }
            imageView.setImageURI(uri)
            // Inserting at index 0 puts the newest image first.
            container?.addView(imageContainer, 0)
            addedImageArray.add(uri)
        }
    }


    suspend fun addSavedImageView(context: Context?, container: ViewGroup?, path: String?) {
        val imageContainer = View.inflate(context, R.layout.add_image_holder, null)
        val imageView: ImageView = imageContainer.findViewById(R.id.imageItem)
        val imageRemove: ImageView = imageContainer.findViewById(R.id.imageItemRemove)




        // The placeholder goes in at once, with the remove button hidden, so nothing can be
        // removed before the real image appears.
        withContext(Dispatchers.Main) {
            imageView.setImageResource(R.drawable.image_loading_ind)
            imageRemove.visibility = View.GONE
            container?.addView(imageContainer, 0)
        }

        if (path == null)
            // With no path, the loading placeholder stays and cannot be removed.
            return

        // Decoding runs in the caller's coroutine context, not on Main, so callers should invoke
        // this off the main thread.
        val bitmap = StaticMembers.decodeImage(path)
        withContext(Dispatchers.Main) {
            imageRemove.setOnClickListener {
                savedDelImages.add(path)
                container?.removeView(imageContainer)
            }

            imageView.setImageBitmap(bitmap)
            imageRemove.visibility = View.VISIBLE
        }
    }

    private fun getPathFromURI(contentUri: Uri, context: Context): String? {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = context.contentResolver.query(contentUri, proj, null, null, null)
        var res: String? = null
        // Returns null when the query gives no cursor or no rows; the cursor is closed either way.
        if (cursor != null && cursor.moveToFirst()) {
            val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            res = cursor.getString(column_index)
        }
        cursor?.close()
        return res
    }


    fun getCurrentFiles(path: String) {
        for (file in File(path).listFiles()) {
            savedImageArray.add(file.path)
        }
    }

    /**
     * Returns the folder path on success, or null as soon as any image fails; files written before
     * the failure stay in the folder. An empty list just ensures the folder exists.
     */
    fun encryptSaveFiles(uris: ArrayList<Uri>, deleteAfter: Boolean, context: Context): String? {
        val file = File(docModel?.folderPath)
        if (!file.exists())
            file.mkdirs()

        for ((index, uri) in uris.withIndex()) {
            try {

                // URIs without a file path are turned into an IOException, so they take the same
                // failure path.
                val sourceFile = File(this.getPathFromURI(uri, context) ?: throw IOException("No file path for $uri"))
                FileInputStream(sourceFile).use { iStream ->
                    FileOutputStream(File(file.path + "/data" + (System.currentTimeMillis() + index) + ".bin")).use { oStream ->
                        oStream.write("encoded_".toByteArray()) // writing the "encoded_" marker
                        // The image bytes follow the marker unchanged.
                        iStream.copyTo(oStream)
                    }
                }
                if (deleteAfter)
                    // The source is deleted only after its copy has been written and both streams
                    // are closed.
                    StaticMembers.deleteImage(context, sourceFile)

            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }
        }
        return file.path
    }

    private fun showLoading(view: View?, activity: ViewActivity) {
        activity.window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        view?.findViewById<LinearLayout>(R.id.editLoadingLayout)?.visibility = View.VISIBLE
    }


    fun hideLoading(view: View?, activity: ViewActivity) {
        // Must run on the main thread; it clears the touch block set by showLoading.
        activity.window.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        view?.findViewById<LinearLayout>(R.id.editLoadingLayout)?.visibility = View.GONE

    }


}
