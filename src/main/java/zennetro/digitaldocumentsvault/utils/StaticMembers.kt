/*
 * Shared helpers for the vault. They load stored image files on the IO dispatcher, removing an
 * eight-byte text prefix before BitmapFactory decodes the rest. They also build a gallery pick
 * intent, delete an image's MediaStore row found by its path, and keep a lock flag for the whole
 * process that sends the user to PasswordActivity. The flag starts true; lockApp and unlockApp
 * change it, and checkLocked opens the password screen only while it is set. resetPasswordDialog
 * clears the saved preferences, sets the lock again and then calls checkLocked.
 */
package zennetro.digitaldocumentsvault.utils

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import zennetro.digitaldocumentsvault.R
import zennetro.digitaldocumentsvault.password.PasswordActivity
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class StaticMembers {
    companion object {
        /**
         * Because it is held in the companion object, every caller in the process shares one flag,
         * and it returns to true whenever the process restarts.
         */
        private var isLocked: Boolean = true
        /**
         * Returns null if folderPath is not a directory. Otherwise it returns the path of every
         * entry, files and subfolders alike, in the order the file system lists them.
         */
        suspend fun decodeImages(folderPath: String): List<String>? {
            return withContext(Dispatchers.IO) {
                //get folder
                val dir = File(folderPath)

                //check that the path is a directory
                if (!dir.isDirectory) return@withContext null

                //collect file paths
                return@withContext async {
                    val list: ArrayList<String> = arrayListOf()

                    dir.listFiles()!!.toList().forEach {
                        list.add(it.path)
                    }

                    //return list of file paths
                    return@async list
                }.await()
            }
        }

        // null for a missing, shorter or undecodable file
        suspend fun decodeImage(path: String): Bitmap? {
            return withContext(Dispatchers.IO) {
                // Any read failure gives null rather than throwing.
                val imageBytes = try { File(path).readBytes() } catch (e: IOException) { return@withContext null }
                // The literal is ASCII, so the prefix is 8 bytes long.
                val prefixBytes = "encoded_".toByteArray()
                // Example: a 5-byte file is shorter than the prefix and gives null. A 108-byte
                // file hands 100 bytes, starting at offset 8, to the decoder, which returns null
                // if they are not an image.
                if (imageBytes.size < prefixBytes.size) return@withContext null

                //strip away first 8 bytes i.e "encoded_"
                return@withContext BitmapFactory.decodeByteArray(imageBytes, prefixBytes.size, imageBytes.size - prefixBytes.size)
            }
        }

        fun getPickIntent(): Intent {
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = "image/*"
            // Limits the picker to items already stored on the device.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
            return intent
        }

        fun deleteImage(context: Context, file: File) {
            val projection = arrayOf(MediaStore.Images.Media._ID)
            val selectionArgs = arrayOf(file.absolutePath)

            val externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val contentResolver = context.contentResolver
            // Looks for the MediaStore row whose DATA column equals the file's absolute path. The
            // path is passed as a bound selection argument.
            val cursor = contentResolver.query(externalUri, projection, MediaStore.Images.Media.DATA + " = ?",
                selectionArgs, null)

            //file found in media store
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first matching row is used.
                val imageId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
                // Builds the row's content URI by adding the id to the external images URI.
                val contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId)
                contentResolver.delete(contentUri, null, null)
            }
            // The cursor is closed in both cases, including when no row matched.
            cursor?.close()
        }

        fun showPasswordScreen(context: Context) {
            val intent = Intent(context, PasswordActivity::class.java)
            context.startActivity(intent)
        }

        /**
         * Does nothing after unlockApp has run, until lockApp sets the flag again.
         */
        fun checkLocked(context: Context) {
            if (isLocked) showPasswordScreen(context)
        }

        fun lockApp() {
            isLocked = true
        }

        fun unlockApp() {
            isLocked = false
        }

        /**
         * Asks for confirmation before clearing every key in the SEC_DOC preferences, not only the
         * password.
         */
        fun resetPasswordDialog(context: Context) {
            with(AlertDialog.Builder(context)) {
                setTitle(context.getString(R.string.reset_title)) //set title
                setMessage(context.getString(R.string.reset_password)) //set subtext

                //set cancel button
                setNegativeButton(context.getString(R.string.cancel)) { dialogInterface, it ->
                    dialogInterface.dismiss()
                }

                //set confirm button
                setPositiveButton(context.getString(R.string.reset)) { dialogInterface, it ->
                    //clear saved password
                    val preferences = context.getSharedPreferences("SEC_DOC", Context.MODE_PRIVATE)
                    // apply writes in the background, so the cleared values may not be on disk yet
                    // when the password screen starts.
                    preferences.edit().clear().apply()

                    //lock app
                    lockApp()
                    // lockApp has just set the flag, so this call always opens the password
                    // screen.
                    checkLocked(context)

                    //dismiss dialog
                    dialogInterface.dismiss()
                }

                //display dialog
                create().show()
            }
        }

        /**
         * Makes a new light-grey ColorDrawable on every call, so callers never share one instance.
         */
        fun getPlaceholderImage(): Drawable {
            return ColorDrawable(Color.LTGRAY)
        }
    }
}
