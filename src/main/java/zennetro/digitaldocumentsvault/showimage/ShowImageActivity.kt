/*
 * Shows the image whose path comes in the "image" intent extra, decoding it on the IO dispatcher
 * and then, on Main, displaying it and passing the same bitmap to the print and share handlers, so
 * both see null when decoding yields nothing. Share writes the bitmap as a PNG into the cache
 * directory and offers it through a FileProvider URI, tinting the share icon while the file is
 * written. onStart, onStop, back and home each call into StaticMembers' lock helpers.
 */
package zennetro.digitaldocumentsvault.showimage

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.print.PrintHelper

import zennetro.digitaldocumentsvault.R
import zennetro.digitaldocumentsvault.utils.StaticMembers

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShowImageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_image)

        // FLAG_SECURE keeps the document out of screenshots and off non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        val path = intent.getStringExtra("image")
        GlobalScope.launch {
            var bitmap: Bitmap? = null

            // withContext suspends until decoding returns, so bitmap is set before the Main block
            // reads it.
            withContext(Dispatchers.IO) {
                bitmap = StaticMembers.decodeImage(path)
            }

            // Views may only be touched on the UI thread; until this block runs, the print and
            // share icons have no click listeners.
            withContext(Dispatchers.Main) {
                findViewById<ImageView>(R.id.siView).setImageBitmap(bitmap)

                initPrintIcons(bitmap)
                initShare(bitmap)
            }
        }

        // Runs straight after launch, without waiting for decoding.
        initActionBar()
    }

    private fun initActionBar() {
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A ColorDrawable made without a color is transparent.
        supportActionBar?.setBackgroundDrawable(ColorDrawable())
    }


    fun initPrintIcons(bitmap: Bitmap?) {
        findViewById<ImageView>(R.id.siPrint).setOnClickListener {
            if (bitmap != null) {
                val printHelper = PrintHelper(this)
                // FIT scales the whole image onto the page, leaving margins rather than cropping.
                printHelper.scaleMode = PrintHelper.SCALE_MODE_FIT
                printHelper.printBitmap("Print Document", bitmap)
            }
        }
    }

    fun initShare(bitmap: Bitmap?) {
        // Tints the share icon through three colors in 300 ms passes, repeating until end() is
        // called, as a busy indicator while the PNG is written.
        val valueAnimator = ValueAnimator()
        valueAnimator.setIntValues(
            Color.parseColor("#ff4500"),
            Color.parseColor("#ffd3d3"),
            Color.parseColor("#fbbe9e")
        )
        valueAnimator.setEvaluator(ArgbEvaluator())
        valueAnimator.duration = 300
        valueAnimator.repeatCount = ValueAnimator.INFINITE
        valueAnimator.addUpdateListener {
            findViewById<ImageView>(R.id.siShare).setColorFilter(it.animatedValue as Int)
        }

        // Like print, share does nothing while the bitmap is null
        findViewById<ImageView>(R.id.siShare).setOnClickListener {
            if (bitmap == null) return@setOnClickListener
            // Fixed name, so each share overwrites the previous file.
            val file = File(cacheDir, "sharing_img.png")
            valueAnimator.start()

            GlobalScope.launch {
                val written = withContext(Dispatchers.IO) {
                    try {
                        val out = FileOutputStream(file)
                        // PNG is lossless, so the quality value 90 has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
                        out.close()
                        true
                    } catch (e: IOException) {
                        e.printStackTrace()
                        // Toast and view changes need the UI thread; the tint is cleared so the
                        // icon looks idle again.
                        withContext(Dispatchers.Main) {
                            Toast.makeText(this@ShowImageActivity, "Unexpected error", Toast.LENGTH_SHORT)
                                .show()
                            valueAnimator.end()
                            findViewById<ImageView>(R.id.siShare).colorFilter = null
                        }
                        false
                    }
                }
                // A file that could not be written is not shared
                if (!written) return@launch
                withContext(Dispatchers.Main) {
                    val uri =
                        FileProvider.getUriForFile(
                            this@ShowImageActivity,
                            "zennetro.digitaldocumentsvault.provider",
                            file
                        )
                    val intent = Intent(Intent.ACTION_SEND)

                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    // Lets the receiving app read the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.type = "image/png"
                    startActivity(intent)
                    // The tint stops once the share activity is started, not when sharing
                    // finishes.
                    valueAnimator.end()
                    findViewById<ImageView>(R.id.siShare).colorFilter = null
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // Unlocking happens before finishing, so it comes before the lockApp call that
                // onStop makes as the activity leaves.
                StaticMembers.unlockApp()
                supportFinishAfterTransition()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        StaticMembers.unlockApp()
        supportFinishAfterTransition()
        super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // Paired with lockApp in onStop, so returning to this screen runs the lock check.
        StaticMembers.checkLocked(this)
    }

    override fun onStop() {
        super.onStop()
        StaticMembers.lockApp()
    }
}
