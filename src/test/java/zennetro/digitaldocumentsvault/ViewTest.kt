/*
 * Checks the document screen from a saved document through viewing, the full-screen image, print,
 * share and editing. Documents come from saveDocument, and the screen is ViewActivity opened with
 * the document's id. Its state is read from the action bar title, the ViewPager2 page count, the
 * field containers and the indicator dots. Loading and saving run in the background, so every
 * check waits with waitFor. The edit test also installs an uncaught-exception handler to record
 * crashes on any thread while the edit screen is left mid-load, and restores it before the final
 * checks.
 */
package zennetro.digitaldocumentsvault

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import zennetro.digitaldocumentsvault.database.AppDatabase
import zennetro.digitaldocumentsvault.database.DocDbModel
import zennetro.digitaldocumentsvault.edit.EditFragment
import zennetro.digitaldocumentsvault.showimage.ShowImageActivity
import zennetro.digitaldocumentsvault.utils.HandlerPas
import zennetro.digitaldocumentsvault.view.ViewFragment
import zennetro.digitaldocumentsvault.view.ViewVModel
import java.io.File
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class ViewTest {

    @Before
    fun setUp() = newProcess()

    /**
     * The id goes in as a string extra, as the list screen sends it.
     */
    private fun viewScreen(document: DocDbModel): ViewActivity = Robolectric.buildActivity(
        ViewActivity::class.java, Intent(app, ViewActivity::class.java).putExtra("id", "${document.id}")
    ).setup().get()

    /**
     * True only when both the action bar title and the pager's page count match.
     */
    private fun ViewActivity.shows(title: String, pages: Int): Boolean =
        supportActionBar?.title == title && findViewById<ViewPager2>(R.id.viewDocRecycler).adapter?.itemCount == pages

    /**
     * ViewPager2 holds its pages in a RecyclerView, which is its first child.
     */
    private fun ViewActivity.pages(): RecyclerView = findViewById<ViewPager2>(R.id.viewDocRecycler).getChildAt(0) as RecyclerView

    /**
     * The first page laid out, or null before layout.
     */
    private fun ViewActivity.page(): View? = pages().getChildAt(0)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Opens the date dialog from the field, sets the date and confirms; the month counts from 0.
     */
    private fun Activity.pickDate(field: Int, year: Int, month: Int, day: Int) {
        findViewById<View>(field).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(year, month, day)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
    }

    /**
     * Containers for the number, issue date and note, each hidden when its field is empty.
     */
    private val containers = listOf(R.id.viewDocNumCont, R.id.viewDocIssuedCont, R.id.viewDocNoteCont)

    @Test
    fun documentShowsItsFieldsAndImages() {
        val document = saveDocument("Passport", "AB 123", "09.03.2021", "renew soon", images = 2)
        val view = viewScreen(document)
        // Waits until both pages exist and the first page's image has been decoded and set.
        waitFor { view.shows("Passport", 2) && view.page()?.findViewById<ImageView>(R.id.viewRVImage)?.drawable != null }
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE), containers.map { view.findViewById<View>(it).visibility })
        assertEquals(listOf("AB 123", "09.03.2021", "renew soon"), listOf(R.id.viewDocNum, R.id.viewDocIssued, R.id.viewDocNote).map { view.text(it) })
        // One dot per page.
        assertEquals(2, view.findViewById<LinearLayout>(R.id.viewDocIndicator).childCount)
        // one page fills the pager
        assertEquals(view.findViewById<View>(R.id.viewDocRecycler).width, view.page()!!.width)

        // the document changes while shown: its dots are drawn anew, and a removed page takes no taps
        val pages = (0 until view.pages().childCount).map { view.pages().getChildAt(it) }
        // Removes one image file without going through the app, then updates the same row. The
        // observed document emits again, and the screen reloads the folder.
        File(document.folderPath).listFiles()!!.first().delete()
        AppDatabase.getAppDataBase(app)!!.docDao().updateDoc(document)
        waitFor { view.shows("Passport", 1) }
        // With a single page, the indicator has no dots at all.
        assertEquals(0, view.findViewById<LinearLayout>(R.id.viewDocIndicator).childCount)
        // Clicks on the detached pages must not crash.
        pages.forEach { it.performClick() }

        // nothing but a title and one image: the fields stay hidden and no dots show
        val bare = viewScreen(saveDocument("Licence", images = 1))
        waitFor { bare.shows("Licence", 1) }
        // With only a title and an image, all three containers stay gone.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), containers.map { bare.findViewById<View>(it).visibility })
        assertEquals(0, bare.findViewById<LinearLayout>(R.id.viewDocIndicator).childCount)

        shadowOf(bare).clickMenuItem(android.R.id.home)
        // The action bar's home item finishes the screen.
        assertTrue(bare.isFinishing)
    }

    @Test
    fun pageShowsPrintsAndSharesTheImage() {
        val document = saveDocument("Passport", images = 1)
        val view = viewScreen(document)
        waitFor { view.page() != null }
        // Tapping a page opens ShowImageActivity, passing the image file's path as the image
        // extra.
        view.page()!!.performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(ShowImageActivity::class.java.name, open.component?.className)
        assertEquals(File(document.folderPath).listFiles()!!.single().path, open.getStringExtra("image"))

        val show = Robolectric.buildActivity(ShowImageActivity::class.java, open).setup().get()
        // FLAG_SECURE keeps the full-size image out of screenshots and non-secure displays.
        assertTrue(show.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // Waits until the image is decoded into the view.
        waitFor { show.findViewById<ImageView>(R.id.siView).drawable != null }

        show.findViewById<View>(R.id.siPrint).performClick()
        // the print job reaches the framework's PrintManager, which has no print service under Robolectric
        assertEquals(1, ShadowLog.getLogsForTag("PrintManager").size)

        // the starts before the share (the locked app's password screen) leave the list first
        shadowOf(app).clearNextStartedActivities()
        // The share intent may arrive after the click, so the wait polls for it.
        show.findViewById<View>(R.id.siShare).performClick()
        var send: Intent? = null
        waitFor { send = shadowOf(app).nextStartedActivity; send != null }
        assertEquals(Intent.ACTION_SEND, send!!.action)
        // Shared as PNG through a content Uri with the app's provider authority.
        assertEquals("image/png", send!!.type)
        val uri = send!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("zennetro.digitaldocumentsvault.provider", uri.authority)
        val shared = File(show.cacheDir, "sharing_img.png")
        assertTrue(shared.length() > 0)
        // The content Uri must serve exactly the bytes of sharing_img.png in the cache directory.
        assertEquals(shared.length(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.size.toLong())
    }

    @Test
    fun editedDocumentIsSavedAndShown() {
        // Saved without a date so the edit can add one.
        val document = saveDocument("Passport", "AB 123", null, "renew soon", images = 2)
        // File names before editing, used later to tell kept images from new ones.
        val saved = File(document.folderPath).list()!!.toSet()
        val view = viewScreen(document)
        // Whatever fragment currently fills ViewActivity's content area.
        fun screen() = view.supportFragmentManager.findFragmentById(android.R.id.content)
        fun edit() {
            // Editing is attempted only once the view screen's helper has its current model.
            waitFor { (screen() as? ViewFragment)?.helper?.currentModel != null }
            shadowOf(view).clickMenuItem(R.id.view_action_edit)
            waitFor { screen() is EditFragment }
        }
        // The LiveData the view screen observes, kept so the test can check that the screen
        // releases it.
        val shown = ViewModelProvider(screen()!!).get(ViewVModel::class.java).getDocData()!!
        // the edit screen left before its saved images show: their load ends with it and touches no gone screen
        val failures = Collections.synchronizedList(mutableListOf<Throwable>())
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Records crashes from any thread, including background loads, so they fail the test at
        // the end instead of passing unnoticed.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> failures.add(e) }
        waitFor { (screen() as? ViewFragment)?.helper?.currentModel != null }
        shadowOf(view).clickMenuItem(R.id.view_action_edit)
        // Switches to the edit screen at once, before its images load.
        view.supportFragmentManager.executePendingTransactions()
        // the replaced view screen no longer watches the document
        assertFalse(shown.hasObservers())
        // The first edit screen's image container, checked to be empty at the end.
        val left = view.findViewById<ViewGroup>(R.id.editImagesContainer)
        shadowOf(view).clickMenuItem(android.R.id.home)
        // Home leaves the edit screen for the view screen straight away.
        view.supportFragmentManager.executePendingTransactions()
        edit()
        // The empty date isn't compared; the other fields come back decoded.
        assertEquals(listOf("Passport", "AB 123", "renew soon"), listOf(R.id.editTitle, R.id.editDocNumber, R.id.editDesc).map { view.text(it) })

        view.findViewById<EditText>(R.id.editTitle).setText("Passport 2")
        view.findViewById<EditText>(R.id.editDesc).setText("renewed")
        // Month 0 is January, so the field should read 31.01.2024.
        view.pickDate(R.id.editDateText, 2024, 0, 31)
        val images = view.findViewById<ViewGroup>(R.id.editImagesContainer)
        // Remove buttons show once both saved images have loaded.
        waitFor { images.childCount == 2 && images.getChildAt(1).findViewById<View>(R.id.imageItemRemove).isShown }
        // Drops the second original image.
        images.getChildAt(1).findViewById<View>(R.id.imageItemRemove).performClick()
        fun pick(image: Uri) {
            view.findViewById<View>(R.id.editImageView).performClick()
            // Answers the gallery request with the given Uri.
            shadowOf(view).receiveResult(shadowOf(view).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(image))
        }
        // an image with no file path in the media store can't be copied: the save says so and changes nothing
        pick(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99"))
        // Uri 99 has no path in Gallery, so this save must fail.
        shadowOf(view).clickMenuItem(R.id.action_save)
        waitFor { ShadowToast.getTextOfLatestToast() == view.getString(R.string.error_save) }
        assertTrue(screen() is EditFragment)
        // After the failed save, the folder and row are as before: no file added or removed, and
        // the title unchanged.
        assertEquals(saved, File(document.folderPath).list()!!.toSet())
        assertEquals(document.title, rows().single().title)
        // Index 0 now holds the unreadable pick: the save below succeeds and keeps one original
        // file.
        images.getChildAt(0).findViewById<View>(R.id.imageItemRemove).performClick()
        pick(pickImage())
        // Two images again: one original and one new.
        assertEquals(2, images.childCount)

        shadowOf(view).clickMenuItem(R.id.action_save)
        // A successful save returns to the view screen, which shows the new title, the new note
        // and two pages.
        waitFor { view.shows("Passport 2", 2) && view.text(R.id.viewDocNote) == "renewed" }
        assertEquals("31.01.2024", view.text(R.id.viewDocIssued))
        val row = rows().single()
        // Stored fields decode to the edited values plus the number that was kept.
        assertEquals(listOf("Passport 2", "AB 123", "31.01.2024", "renewed"),
            listOf(row.title, row.docNumber, row.issuedOn, row.description).map { HandlerPas().decryptMsg(it) })
        val files = File(document.folderPath).list()!!.toSet()
        assertEquals(2, files.size)
        // Exactly one original file survived; the other name is new.
        assertEquals(1, files.intersect(saved).size)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        // No thread crashed while the abandoned edit screen's images were loading.
        assertEquals(listOf<Throwable>(), failures)
        // The first edit screen's container ended empty; its load stopped with it.
        assertEquals(0, left.childCount)
    }

    // the real BitmapFactory, which refuses a range outside the bytes
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun brokenImageFileLeavesTheScreensUsable() {
        val document = saveDocument("Passport", images = 1)
        // a file cut short within its marker
        File(document.folderPath, "data1.bin").writeBytes("enc".toByteArray())
        val view = viewScreen(document)
        waitFor { view.shows("Passport", 2) && view.pages().childCount == 2 }
        // Each page's progress indicator must hide, even when its image can't be decoded.
        waitFor { (0 until 2).all { view.pages().getChildAt(it).findViewById<View>(R.id.viewRVProgress).visibility == View.GONE } }

        shadowOf(view).clickMenuItem(R.id.view_action_edit)
        // The edit screen lists both files too.
        waitFor { view.findViewById<ViewGroup>(R.id.editImagesContainer)?.childCount == 2 }
        val images = view.findViewById<ViewGroup>(R.id.editImagesContainer)
        // Each entry reaches the state where its remove button is shown, broken or not.
        waitFor { (0 until 2).all { images.getChildAt(it).findViewById<View>(R.id.imageItemRemove).isShown } }
    }
}
