/*
 * Collects a new document. A date picker fills the date field. Each picked gallery image comes
 * back through onActivityResult, and AddHelper adds it to the image container and to uriArray. The
 * save menu item passes the typed fields and uriArray to AddHelper.saveData. Both paths share
 * uriArray, so its contents are exactly what gets saved. A failed save leaves the screen open with
 * a toast; a successful one unlocks and finishes.
 */
package zennetro.digitaldocumentsvault.add

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import zennetro.digitaldocumentsvault.R
import zennetro.digitaldocumentsvault.utils.StaticMembers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AddActivity : AppCompatActivity() {

    /**
     * onActivityResult matches this request code; any other code, or a cancelled pick, is ignored.
     */
    val CODE_PICK_IMAGE = 1001

    val helper = AddHelper()
    val uriArray: ArrayList<Uri> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add)
        findViewById<EditText>(R.id.addDateText).setOnClickListener { helper.showDatePickerDialog(it) }
        findViewById<ImageView>(R.id.addImageView).setOnClickListener {
            startActivityForResult(StaticMembers.getPickIntent(), CODE_PICK_IMAGE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == CODE_PICK_IMAGE) {
            // data?.data is the picked content Uri and is null when the picker returns no data;
            // the helper receives it as is.
            helper.addImageView(this, findViewById<LinearLayout>(R.id.addImagesContainer), data?.data, uriArray)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_save) {
            // Launched on the main dispatcher so the fields are read, and the toast or finish
            // happens, on the UI thread.
            GlobalScope.launch(Dispatchers.Main) {
                val isError = helper.saveData(
                    this@AddActivity,
                    uriArray,
                    findViewById<CheckBox>(R.id.addCbImgDel).isChecked,
                    findViewById<EditText>(R.id.addTitle).text?.toString(),
                    findViewById<EditText>(R.id.addDocNumber).text?.toString(),
                    findViewById<EditText>(R.id.addDateText).text?.toString(),
                    findViewById<EditText>(R.id.addDesc).text?.toString()
                )
                // saveData returns true on failure, for example when a picked image has no
                // readable file; no row is stored then.
                if (isError) {
                    Toast.makeText(this@AddActivity, R.string.error_save, Toast.LENGTH_SHORT).show()
                } else {
                    // Unlocked before finish so the list screen that comes back to the front isn't
                    // asked for the password.
                    StaticMembers.unlockApp()
                    finish()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        StaticMembers.unlockApp()
        super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        StaticMembers.checkLocked(this)
    }

    override fun onStop() {
        super.onStop()
        StaticMembers.lockApp()
    }
}
