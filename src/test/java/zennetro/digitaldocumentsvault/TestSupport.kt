/*
 * Shared helpers for the Robolectric tests. newProcess resets the app so each test acts like a new
 * process. waitFor is a polling wait that lets background coroutines finish. rows reads the
 * database through Room's LiveData. Gallery is a content provider that answers MediaStore image
 * Uris from a map of files written to external storage. Together, pickImage and saveDocument let
 * tests create documents exactly as the add screen does, without touching its UI.
 */
package zennetro.digitaldocumentsvault

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import zennetro.digitaldocumentsvault.add.AddHelper
import zennetro.digitaldocumentsvault.database.AppDatabase
import zennetro.digitaldocumentsvault.database.DocDbModel
import zennetro.digitaldocumentsvault.password.PasswordActivity
import zennetro.digitaldocumentsvault.utils.StaticMembers
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileNotFoundException
import javax.imageio.ImageIO

/**
 * Read anew on each use, since every test gets its own Application.
 */
val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until the check holds (coroutines work on IO threads meanwhile). */
fun waitFor(check: () -> Boolean) {
    // At most 500 rounds with a 20 ms sleep each, about 10 seconds, before failing.
    repeat(500) {
        // Runs everything posted to the main thread, including LiveData deliveries and coroutine
        // resumptions on the main dispatcher.
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/** The app's statics outlive a test in Robolectric's sandbox: start each test as a new process. */
fun newProcess() {
    // Drops the database instance so the next getAppDataBase builds one for this test's
    // Application, then empties its tables.
    AppDatabase.destroyDataBase()
    AppDatabase.getAppDataBase(app)!!.clearAllTables()
    // Every test begins locked, as a freshly started app would.
    StaticMembers.lockApp()
    PasswordActivity.isActivityHidden = true
    // Emptying the map also makes the next pickImage register Gallery again.
    Gallery.paths.clear()
}

fun rows(): List<DocDbModel> {
    val live = AppDatabase.getAppDataBase(app)!!.docDao().getAllDocs()
    // Room computes a LiveData's value only while it has an active observer, so this empty
    // observer is what makes it load.
    live.observeForever {}
    waitFor { live.value != null }
    return live.value!!
}

/** The gallery's part: a real PNG on storage and its MediaStore row, picked as a content Uri. */
fun pickImage(width: Int = 4, height: Int = 3): Uri {
    // Registers the provider under the MediaStore authority on the first pick after a reset.
    if (Gallery.paths.isEmpty()) Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
    // Files are named by count: the first pick after a reset is img0.png, the next img1.png.
    val file = File(Environment.getExternalStorageDirectory(), "DCIM/img${Gallery.paths.size}.png")
    file.parentFile!!.mkdirs()
    ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file)
    // The Uri's id is the same count, and paths links the Uri to the file.
    val uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "${Gallery.paths.size}")
    Gallery.paths[uri] = file.path
    return uri
}

/** A document saved the way AddActivity saves it. */
fun saveDocument(title: String, number: String? = null, date: String? = null, note: String? = null, images: Int = 0): DocDbModel {
    // With images = 0 the range 1..0 is empty, so no image is picked.
    val uris = ArrayList((1..images).map { pickImage() })
    // false leaves the add screen's checkbox unchecked.
    runBlocking { AddHelper().saveData(app, uris, false, title, number, date, note) }
    // The document query returns newest first, so first() is the row just saved.
    return rows().first()
}

/**
 * Serves MediaStore image Uris from paths, so the app's pick-and-read path sees files on external
 * storage.
 */
class Gallery : ContentProvider() {
    companion object {
        val paths = HashMap<Uri, String>()
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { paths[uri]?.let { addRow(arrayOf(it)) } }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(paths[uri] ?: throw FileNotFoundException("$uri")), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
