/*
 * Covers the document list and the add screen end to end under Robolectric. Documents are saved
 * through the same AddHelper path the add screen uses. The list is read back from its
 * RecyclerView, and stored rows and image folders are checked in the database and on disk. Saving
 * and loading run off the main thread, so each check waits with waitFor instead of asserting at
 * once. Every test starts from the reset state newProcess sets up.
 */
package zennetro.digitaldocumentsvault

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import zennetro.digitaldocumentsvault.add.AddActivity
import zennetro.digitaldocumentsvault.utils.HandlerPas
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DocumentsTest {

    @Before
    fun setUp() = newProcess()

    private fun listScreen() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Assumes each row view is itself a TextView, and reads only the rows currently laid out.
     */
    private fun RecyclerView.titles() = (0 until childCount).map { (getChildAt(it) as TextView).text.toString() }

    private fun AddActivity.pick(image: Uri) {
        findViewById<View>(R.id.addImageView).performClick()
        // The click must start the gallery pick for a result. Its request intent is fed back with
        // the image Uri, which reaches AddActivity.onActivityResult.
        val pick = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(this).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
    }

    @Test
    fun listShowsNewestFirstAndOpensADocument() {
        saveDocument("Passport")
        saveDocument("Licence")
        // Saved oldest to newest; the list must show them in reverse order.
        val newest = saveDocument("Insurance")
        val list = listScreen().findViewById<RecyclerView>(R.id.mainRecyclerView)
        waitFor { list.childCount == 3 }

        assertEquals(listOf("Insurance", "Licence", "Passport"), list.titles())
        // A positive gap between the first two rows shows that the list's item spacing is applied.
        assertTrue(list.getChildAt(1).top - list.getChildAt(0).bottom > 0)

        // Discards the start already queued when the list opened, so the next start read is the
        // one caused by the click.
        shadowOf(app).nextStartedActivity
        list.getChildAt(0).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(ViewActivity::class.java.name, open.component?.className)
        // The document id travels as a string extra, not a number.
        assertEquals("${newest.id}", open.getStringExtra("id"))
    }

    @Test
    fun deleteRemovesTheRowAndItsFolder() {
        val document = saveDocument("Passport", images = 2)
        saveDocument("Licence")
        val list = listScreen().findViewById<RecyclerView>(R.id.mainRecyclerView)
        waitFor { list.childCount == 2 }

        val removed = list.getChildAt(1)
        removed.performLongClick()
        (shadowOf(app).latestPopupWindow.contentView as ListView).performItemClick(null, 0, 0)

        waitFor { list.titles() == listOf("Licence") }
        // the removed row's view no longer has a place in the list: taps on it do nothing
        shadowOf(app).clearNextStartedActivities()
        removed.performClick()
        removed.performLongClick()
        assertNull(shadowOf(app).nextStartedActivity)
        // Titles are stored encoded, so they are decoded with HandlerPas before comparing.
        assertEquals(listOf("Licence"), rows().map { HandlerPas().decryptMsg(it.title) })
        // The folder held two image files and must be gone along with the row.
        assertFalse(File(document.folderPath).exists())
    }

    @Test
    fun addedDocumentIsStoredEncodedAndListed() {
        val main = listScreen()
        shadowOf(main).clickMenuItem(R.id.action_add)
        // The add action starts AddActivity, and the test builds the activity from that very
        // intent.
        val add = Robolectric.buildActivity(AddActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()

        add.pick(pickImage())
        // 800×600 is larger than a thumbnail, unlike the default 4×3.
        add.pick(pickImage(800, 600))
        val images = add.findViewById<LinearLayout>(R.id.addImagesContainer)
        assertEquals(2, images.childCount)
        // a picture larger than its thumbnail shows 100dp wide
        waitFor { images.getChildAt(0).findViewById<View>(R.id.imageItem).width > 0 }
        // For example, at density 1.5 the expected width is (100 × 1.5).toInt() = 150 pixels.
        assertEquals((100 * add.resources.displayMetrics.density).toInt(), images.getChildAt(0).findViewById<View>(R.id.imageItem).width)
        add.findViewById<EditText>(R.id.addTitle).setText("Passport")
        add.findViewById<EditText>(R.id.addDocNumber).setText("AB 123")
        add.findViewById<EditText>(R.id.addDesc).setText("renew soon")
        add.findViewById<EditText>(R.id.addDateText).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months count from 0, so 2 is March and the field reads 09.03.2021.
            updateDate(2021, 2, 9)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor { add.findViewById<EditText>(R.id.addDateText).text.toString() == "09.03.2021" }

        shadowOf(add).clickMenuItem(R.id.action_save)
        // The screen finishes only after a save that reported no error.
        waitFor { add.isFinishing }

        val row = rows().single()
        val encode = HandlerPas()
        // Stored fields must equal encryptMsg of the typed text, which holds only because
        // encryptMsg gives the same output for the same input.
        assertEquals(listOf("Passport", "AB 123", "09.03.2021", "renew soon").map { encode.encryptMsg(it) },
            listOf(row.title, row.docNumber, row.issuedOn, row.description))
        val files = File(row.folderPath).listFiles()!!
        assertEquals(2, files.size)
        // Every stored image file starts with the 8 bytes of the ASCII text encoded_ rather than
        // raw PNG data.
        assertTrue(files.all { it.readBytes().take(8) == "encoded_".toByteArray().toList() })
        val list = main.findViewById<RecyclerView>(R.id.mainRecyclerView)
        // The list that was already open picks up the new row without being rebuilt.
        waitFor { list.titles() == listOf("Passport") }
    }

    @Test
    fun unreadableImageIsReportedAndNothingSaved() {
        val deleted = pickImage()
        // The first image's Uri stays in the media store, but its file is gone.
        File(Gallery.paths[deleted]!!).delete()
        // the second has no file path in the media store
        for (image in listOf(deleted, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99"))) {
            val add = Robolectric.buildActivity(AddActivity::class.java).setup().get()
            // Cleared on each pass so the wait below sees this save's toast, not the previous one.
            ShadowToast.reset()
            add.pick(image)
            add.findViewById<EditText>(R.id.addTitle).setText("Passport")

            shadowOf(add).clickMenuItem(R.id.action_save)
            waitFor { ShadowToast.getTextOfLatestToast() == add.getString(R.string.error_save) }
            assertFalse(add.isFinishing)
            // Neither failure may leave a row behind.
            assertTrue(rows().isEmpty())
        }
    }
}
