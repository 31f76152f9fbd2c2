/*
 * Supports the screen for adding a document: it fills a date field from a picker, shows chosen
 * images in a list whose entries can be removed, and saves the images and fields. The image list
 * is a shared Uri list that addImageView fills and trims, and saveData later reads it as given.
 * saveData first copies every listed image, on the IO dispatcher, into a new folder named by the
 * current millisecond under DIRECTORY_PATH. It then stores that folder path with the text fields,
 * each passed through encryptMsg, as one DocDbModel row.
 */
package zennetro.digitaldocumentsvault.add

import android.app.DatePickerDialog
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import zennetro.digitaldocumentsvault.R
import zennetro.digitaldocumentsvault.database.AppDatabase
import zennetro.digitaldocumentsvault.database.DocDbModel
import zennetro.digitaldocumentsvault.utils.HandlerPas
import zennetro.digitaldocumentsvault.utils.StaticMembers
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddHelper {
    val encryption = HandlerPas()
    val DIRECTORY_PATH: String = Environment.getExternalStorageDirectory().toString() + "/.rsaData/"

    fun showDatePickerDialog(view: View) {
        val calendar = Calendar.getInstance()

        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        // Months in the picker are zero-based. The picker opens on today's date, and its callback
        // writes the formatted choice into the addDateText field found under the given view, so
        // that view must contain that EditText.
        val datePickerDialog = DatePickerDialog(view.context, { _, selectedYear, selectedMonth, selectedDay ->
            // Handle the selected date
            val editText: EditText = view.findViewById(R.id.addDateText)
            // The month arrives zero-based, which matches Calendar.MONTH, so day 5 with month 0
            // formats as "05.01." followed by the four-digit year.
            editText.setText(formatDate(selectedDay, selectedMonth, selectedYear))
        }, year, month, day)

        datePickerDialog.show()
    }

    /**
     * Each image gets its own inflated holder, inserted at index 0 so the newest shows first. Its
     * remove button drops that Uri from uriArray and the holder from the container, which keeps
     * the list in step with what is shown. A null uri still shows a holder but is never added to
     * the list.
     */
    fun addImageView(context: Context?, container: ViewGroup?, uri: Uri?, uriArray: ArrayList<Uri>) {
        val imageHolder: View = View.inflate(context, R.layout.add_image_holder, null)
        val imageView: ImageView = imageHolder.findViewById(R.id.imageItem)
        val deleteButton: ImageView = imageHolder.findViewById(R.id.imageItemRemove)
        deleteButton.setOnClickListener {
            if (uriArray.contains(uri)){
                if (uri != null) {
                    uriArray.remove(uri)
                }
            }

            container?.removeView(imageHolder)
        }
        imageView.setImageURI(uri)
        container?.addView(imageHolder, 0)
        if (uri != null) {
            uriArray.add(uri)
        }

    }

    fun formatDate(day: Int, month: Int, year: Int): String {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, day)

        // Locale.US keeps the output digits the same on any device locale.
        val formatter = SimpleDateFormat("dd.MM.yyyy", Locale.US)
        return formatter.format(calendar.time)
    }

    suspend fun saveData(
        context: Context,
        uriArray: ArrayList<Uri>,
        deleteAfter: Boolean,
        title: String?,
        docNum: String?,
        issuedDate: String?,
        desc: String?
    ): Boolean {
        // The result is true on failure: either a blank folder path or a null insert id.
        val isError: Boolean
        // Only the file copying is moved to the IO dispatcher; the database insert below runs in
        // the caller's context.
        val filesOutputPath = withContext(Dispatchers.IO) {
            encryptSaveFiles(uriArray, deleteAfter, context)
        }
        if (filesOutputPath.isNullOrBlank()) {
            isError = true
        } else {
            // The null id is left for the database to assign. A null result from encryptMsg is
            // stored as an empty string.
            val objDb = DocDbModel(
                null,
                encryption.encryptMsg(title) ?: "",
                filesOutputPath,
                encryption.encryptMsg(docNum) ?: "",
                encryption.encryptMsg(issuedDate) ?: "",
                encryption.encryptMsg(desc) ?: ""
            )
            val db = AppDatabase.getAppDataBase(context.applicationContext)

            // If getAppDataBase returns null, the safe-call chain yields null, which counts as an
            // error.
            val lastInsertedId = db?.docDao()?.insertNewDoc(objDb)
            isError = lastInsertedId == null
        }

        return isError

    }

    private fun encryptSaveFiles(
        imageUris: ArrayList<Uri>,
        isDeleteOriginalEnabled: Boolean,
        context: Context
    ): String? {
        // makes a timestamped folder under rsaData if it does not already exist
        val objFile = File(DIRECTORY_PATH + "/" + System.currentTimeMillis() + "/")
        if (!objFile.exists()) {
            objFile.mkdirs()
        }
        // Any IOException, including a Uri that has no file path, stops the loop and returns null,
        // so saveData reports an error.
        for ((index, image) in imageUris.withIndex()) {
            try {
                val imgFile = File(getPathFromURI(image, context) ?: throw IOException("No file path for $image"))
                // Adding the index to the timestamp gives images copied in the same millisecond
                // distinct names.
                val file = File(objFile.path + "/data" + (System.currentTimeMillis() + index) + ".bin")
                FileInputStream(imgFile).use { inputStream ->
                    FileOutputStream(file).use { fileOutputStream ->

                        // Write "encoded_" as the first 8 bytes
                        fileOutputStream.write("encoded_".toByteArray())
                        // The image bytes follow the 8-byte "encoded_" marker, so each .bin file
                        // is 8 bytes longer than its source.
                        inputStream.copyTo(fileOutputStream)
                    }
                }

                // An original is deleted only after its copy has been written and both streams
                // closed.
                if (isDeleteOriginalEnabled) {
                    StaticMembers.deleteImage(context, imgFile)
                }

            } catch (e: IOException) {
                e.printStackTrace()
                objFile.delete()
                return null
            }
        }

        return objFile.path
    }

    @Throws(IOException::class)
    private fun fileToByteArray(file: File): ByteArray {
        // Reads the whole file at once into an array sized by the file's length.
        val size = file.length().toInt()
        val bytes = ByteArray(size)
        val buf = BufferedInputStream(FileInputStream(file))
        val dis = DataInputStream(buf)
        dis.readFully(bytes)
        buf.close()
        dis.close()
        return bytes
    }

    /**
     * Queries the MediaStore DATA column and returns the first row's value. It returns null when
     * the query gives no cursor or no rows.
     */
    private fun getPathFromURI(contentUri: Uri, context: Context): String? {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = context.contentResolver.query(contentUri, proj, null, null, null)
        var result: String? = null
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val column_index: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                result = cursor.getString(column_index)
            }
            cursor.close()
        }
        return result
    }
}
