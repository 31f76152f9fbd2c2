/*
 * Drives the password screen and the app lock through Robolectric. It covers creating a password
 * on first run, unlocking by typing or by fingerprint, resetting from the list's settings menu,
 * and being asked again after leaving the app. Password and hint live in the SEC_DOC shared
 * preferences under ps and ht, which the tests read directly. passwordAsked counts and drains the
 * PasswordActivity starts recorded by the application, so each call covers only what happened
 * since the previous one.
 */
package zennetro.digitaldocumentsvault

import android.Manifest
import android.animation.AnimationHandler
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast
import stubs.AndroidKeyStore
import zennetro.digitaldocumentsvault.password.PasswordActivity
import zennetro.digitaldocumentsvault.password.PasswordHelper
import zennetro.digitaldocumentsvault.utils.HandlerPas
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class PasswordTest {

    @Before
    fun setUp() = newProcess()

    /**
     * Stores a password and hint the way the create form does, so a test can begin at the unlock
     * form.
     */
    private fun savePassword(password: String, hint: String) = PasswordHelper().run {
        init(app)
        savePassword(password)
        saveHint(hint)
    }

    private fun passwordScreen(): PasswordActivity =
        Robolectric.buildActivity(PasswordActivity::class.java).setup().get()

    /**
     * Setting the text is enough: the unlock field reacts to each change, with no button press.
     */
    private fun PasswordActivity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    /** Starts of the password screen since the last call. */
    private fun passwordAsked() = generateSequence { shadowOf(app).nextStartedActivity }
        .count { it.component?.className == PasswordActivity::class.java.name }

    @Test
    fun firstRunCreatesThePassword() {
        val screen = passwordScreen()
        // With no stored password, the create form shows and the unlock field is hidden.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.createPasswordCont).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.passwordInputLayout).visibility)

        // Fills the create form, presses OK and returns the toast that followed, or null when
        // there was none, which is how success shows.
        fun create(password: String, repeat: String, hint: String): String? {
            ShadowToast.reset()
            screen.type(R.id.newPassFirst, password)
            screen.type(R.id.newPassSecond, repeat)
            screen.type(R.id.newPassHint, hint)
            screen.findViewById<View>(R.id.newPassOkay).performClick()
            return ShadowToast.getTextOfLatestToast()
        }
        // Checks run in this order: first password, repeat, hint, then match. A blank first
        // password counts as missing.
        assertEquals(screen.getString(R.string.error_ent_pass), create(" ", "pw", "hint"))
        assertEquals(screen.getString(R.string.error_pass2_empt), create("pw", "", "hint"))
        assertEquals(screen.getString(R.string.error_empt_hint), create("pw", "pw", ""))
        assertEquals(screen.getString(R.string.error_pass_match), create("pw", "px", "hint"))
        // No failed attempt may store anything.
        assertNull(app.getSharedPreferences("SEC_DOC", Context.MODE_PRIVATE).getString("ps", null))

        assertNull(create("s3cret", "s3cret", "my cat"))
        val saved = app.getSharedPreferences("SEC_DOC", Context.MODE_PRIVATE)
        // kept as a salted hash that the password still matches, not as its Base64 text
        assertFalse(saved.getString("ps", null)!!.contains(HandlerPas().encryptMsg("s3cret")!!.trim()))
        assertTrue(PasswordHelper().apply { init(app) }.checkPassword("s3cret"))
        // The hint, unlike the password, is kept in HandlerPas's reversible encoding.
        assertEquals("my cat", HandlerPas().decryptMsg(saved.getString("ht", null)!!))
        // After creation, the same screen switches to the unlock form.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.createPasswordCont).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.passwordInputLayout).visibility)
    }

    @Test
    fun savedPasswordUnlocksAndHintShows() {
        savePassword("s3cret", "my cat")
        val screen = passwordScreen()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.createPasswordCont).visibility)

        screen.findViewById<View>(R.id.passHint).performClick()
        // The hint is shown in a toast after the fixed text "Hint: ".
        assertEquals("Hint: my cat", ShadowToast.getTextOfLatestToast())

        screen.type(R.id.passwordInput, "s3cre")
        // A prefix of the password doesn't finish the screen; the full text finishes it at once.
        assertFalse(screen.isFinishing)
        screen.type(R.id.passwordInput, "s3cret")
        assertTrue(screen.isFinishing)

        // a password that an earlier version saved Base64-encoded still unlocks
        app.getSharedPreferences("SEC_DOC", Context.MODE_PRIVATE).edit().putString("ps", HandlerPas().encryptMsg("old:pw")).commit()
        // A new screen reads the replaced ps value.
        val earlier = passwordScreen()
        // Again a prefix fails, and only the whole old password unlocks.
        earlier.type(R.id.passwordInput, "old:p")
        assertFalse(earlier.isFinishing)
        earlier.type(R.id.passwordInput, "old:pw")
        assertTrue(earlier.isFinishing)
    }

    @Test
    fun fingerprintUnlocks() {
        // Registers the AndroidKeyStore provider from the test sources with the JVM security
        // providers before the screen sets up its fingerprint check.
        Security.addProvider(AndroidKeyStore())
        // Meets each condition the fingerprint path checks: the system feature, detected hardware,
        // one enrolled fingerprint and the permission.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        val fingerprints = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
        fingerprints.setIsHardwareDetected(true)
        fingerprints.setDefaultFingerprints(1)
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT)
        savePassword("s3cret", "my cat")

        val screen = passwordScreen()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.fingerprintIcon).visibility)

        // A failed touch leaves the screen open and starts a single animation.
        fingerprints.authenticationFails()
        // the field shakes: Robolectric runs an animation to its end (translationX 0) at the next frame
        assertEquals(1, AnimationHandler.getAnimationCount())
        assertFalse(screen.isFinishing)

        // A recognised fingerprint finishes the screen, just as a correct password does.
        fingerprints.authenticationSucceeds()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun noFingerprintHardwareKeepsTheIconHidden() {
        // The permission alone isn't enough: without hardware the icon stays gone.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT)
        savePassword("s3cret", "my cat")
        assertEquals(View.GONE, passwordScreen().findViewById<View>(R.id.fingerprintIcon).visibility)
    }

    @Test
    fun resetPasswordAsksForANewOne() {
        savePassword("s3cret", "my cat")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drains the starts from opening the list, so the counts below begin at zero.
        passwordAsked()

        // Opens the reset dialog from the settings item, presses the given button, and runs
        // whatever the press posted to the main looper.
        fun chooseInResetDialog(button: Int) {
            shadowOf(main).clickMenuItem(R.id.action_setting)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        chooseInResetDialog(DialogInterface.BUTTON_NEGATIVE)
        // Cancelling asks for nothing and keeps the stored password.
        assertEquals(0, passwordAsked())
        assertTrue(PasswordHelper().apply { init(app) }.checkIsPasswordExists())

        chooseInResetDialog(DialogInterface.BUTTON_POSITIVE)
        // Confirming removes every SEC_DOC entry, password and hint alike. It then asks once for a
        // new password, and the next screen offers to create one.
        assertTrue(app.getSharedPreferences("SEC_DOC", Context.MODE_PRIVATE).all.isEmpty())
        assertEquals(1, passwordAsked())
        assertEquals(View.VISIBLE, passwordScreen().findViewById<View>(R.id.createPasswordCont).visibility)
    }

    @Test
    fun leavingTheAppLocksItUntilThePasswordIsGiven() {
        savePassword("s3cret", "my cat")
        val main: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Opening the list while locked asks exactly once.
        assertEquals(1, passwordAsked())

        // the full-screen password screen stops the list below it until the password is given
        fun giveThePassword() {
            // The list stops while the password screen is on top, then resumes once the app is
            // unlocked, and its onStart check then finds nothing to ask.
            main.pause().stop()
            passwordScreen().type(R.id.passwordInput, "s3cret")
            main.restart().resume()
        }
        giveThePassword()
        assertEquals(0, passwordAsked())

        // leave the app and come back: asked once, then usable
        main.pause().stop()
        // The stop locked the app, so the restart's onStart finds the lock set.
        main.restart().resume()
        assertEquals(1, passwordAsked())
        giveThePassword()
        assertEquals(0, passwordAsked())

        // moving from the list to a document does not ask
        val document = saveDocument("Passport")
        val list = main.get().findViewById<RecyclerView>(R.id.mainRecyclerView)
        waitFor { list.childCount == 1 }
        list.getChildAt(0).performClick()
        val open = shadowOf(main.get()).nextStartedActivity
        assertEquals("${document.id}", open.getStringExtra("id"))
        // The document screen starts before the list stops, so its check runs before the list's
        // onStop locks.
        Robolectric.buildActivity(ViewActivity::class.java, open).setup()
        main.pause().stop()
        // Neither the document screen's start nor the list's stop asks for the password.
        assertEquals(0, passwordAsked())
    }
}
