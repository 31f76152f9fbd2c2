/*
 * Shows a lock screen that either lets the user create a password and hint, or unlocks the app
 * when the typed password matches or a fingerprint is accepted. onCreate picks one of two layouts
 * depending on whether a password is already stored, and attaches a watcher that checks every edit
 * of the unlock field. onStart sets focus and, on Android M and later, starts a fingerprint
 * session. That session's CancellationSignal is kept in a field so onStop can cancel it. Both
 * unlock paths call StaticMembers.unlockApp, set the shared isActivityHidden flag to true and
 * finish the activity, while onStart sets the flag to false whenever the screen becomes visible.
 */
package zennetro.digitaldocumentsvault.password

import android.animation.ObjectAnimator
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal

import com.google.android.material.textfield.TextInputEditText

import zennetro.digitaldocumentsvault.R
import zennetro.digitaldocumentsvault.utils.BiometricUtils
import zennetro.digitaldocumentsvault.utils.StaticMembers

class PasswordActivity : AppCompatActivity() {
    companion object {
        /**
         * Shared by all instances: onStart sets it to false, and either unlock path sets it back
         * to true just before finish; it starts out true before any lock screen has shown.
         */
        var isActivityHidden = true
        fun launchPasswordScreen(context: Context) {
            val options = ActivityOptions.makeCustomAnimation(
                    context,
                    android.R.anim.fade_in,
                    android.R.anim.fade_out)
            val intent = Intent(context, PasswordActivity::class.java)
            // NEW_TASK lets callers pass a non-Activity context such as an application or service
            // context, which Android otherwise rejects when starting an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The options bundle replaces the default transition with the platform fade in and
            // fade out.
            context.startActivity(intent, options.toBundle())
        }
    }

    /**
     * Must be given a context through init before any other call, because its sharedPreferences
     * field is lateinit.
     */
    val helper = PasswordHelper()
    /**
     * Holds the signal of the latest fingerprint session so onStop can cancel it; it stays null
     * until a session actually starts.
     */
    private var cancellationSignal: CancellationSignal? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        // The theme is set before super.onCreate so that it applies to the views inflated just
        // below.
        setTheme(R.style.PasswordTheme)
        super.onCreate(savedInstanceState)


        setContentView(View.inflate(this, R.layout.activity_password, null))
        supportActionBar?.hide()
        // init opens the preferences and loads the stored password, so it has to run before any of
        // the helper checks that follow.
        helper.init(this)

        /*In case of when password is not created by user*/
        if (!helper.checkIsPasswordExists()) {
            findViewById<LinearLayout>(R.id.passwordInputLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.createPasswordCont).visibility = View.VISIBLE

            findViewById<ImageView>(R.id.newPassOkay).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Returns the message of the first rule that fails, or null when all three
                    // fields are filled and both password entries are equal.
                    val inputError = helper.checkInputData(
                            this@PasswordActivity,
                            findViewById<TextInputEditText>(R.id.newPassFirst).text?.toString(),
                            findViewById<TextInputEditText>(R.id.newPassSecond).text?.toString(),
                            findViewById<TextInputEditText>(R.id.newPassHint).text?.toString())

                    if (inputError != null) Toast.makeText(this@PasswordActivity, inputError, Toast.LENGTH_SHORT).show()
                    else {
                        // savePassword also reloads the helper's cached copy, so the watcher on
                        // passwordInput accepts the new password straight away.
                        helper.savePassword(findViewById<TextInputEditText>(R.id.newPassFirst).text.toString())
                        helper.saveHint(findViewById<TextInputEditText>(R.id.newPassHint).text.toString())

                        // After creation the user is switched to the normal unlock field and has
                        // to type the new password once to get in.
                        findViewById<LinearLayout>(R.id.createPasswordCont).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.passwordInputLayout).visibility = View.VISIBLE
                        findViewById<TextInputEditText>(R.id.passwordInput).requestFocus()

                    }
                }
            })
        } else {
            // The hint button is only shown on the unlock path, because a hint is always saved
            // together with a new password.
            findViewById<ImageView>(R.id.passHint).visibility = View.VISIBLE

            findViewById<ImageView>(R.id.passHint).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Toast.makeText(this@PasswordActivity, "Hint: ${helper.getHint()}", Toast.LENGTH_LONG).show()
                }
            })
        }

        findViewById<TextInputEditText>(R.id.passwordInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Every edit re-checks the whole text, so the app unlocks the moment the field
            // matches, with no submit step; for a stored salt:hash value this runs the full key
            // derivation on each keystroke.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (helper.checkPassword(s?.toString())) {
                    StaticMembers.unlockApp()
                    isActivityHidden = true
                    finish()
                }
            }
        })
    }

    /**
     * Back presses are ignored, so the lock screen can only be left through one of the unlock
     * paths.
     */
    override fun onBackPressed() {}

    /**
     * Starts the fingerprint scanner each time the activity becomes visible
     * */
    override fun onStart() {
        super.onStart()
        // When no password exists yet, the later requestFocus call moves focus to the first
        // new-password field instead.
        findViewById<TextInputEditText>(R.id.passwordInput).requestFocus()

        // The fingerprint path needs API 23, which matches the TargetApi marks on the helper's key
        // and cipher methods.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initFingerprint()
        }
        isActivityHidden = false
        if (!helper.checkIsPasswordExists()) {
            findViewById<TextInputEditText>(R.id.newPassFirst).requestFocus()
        }
    }

    /**
     * Ends the fingerprint session of this start; onStart begins a new one
     * */
    override fun onStop() {
        super.onStop()
        // Cancelling ends the running scan; the callback then reports the cancellation through
        // onAuthenticationError, which only logs it.
        cancellationSignal?.cancel()
    }

    /**
     * Prompts a fingerprint dialog and verifies scanned fingers
     * */
    private fun initFingerprint() {
        // All four checks must hold, evaluated in short-circuit order; if any fails, no session
        // starts and the icon keeps the visibility set by the layout.
        if (BiometricUtils.isSdkVersionSupported()
                && BiometricUtils.isFingerprintAvailable(this)
                && BiometricUtils.isHardwareSupported(this)
                && BiometricUtils.isPermissionGranted(this)) {

            // A fresh signal is created for every session and also stored in the field so onStop
            // can reach it.
            val cancellationSignal = CancellationSignal().also { this.cancellationSignal = it }
            findViewById<ImageView>(R.id.fingerprintIcon).visibility = View.VISIBLE
            val fingerprintManagerCompat: FingerprintManagerCompat = FingerprintManagerCompat.from(this)
            // Builds a new key and cipher on each call; a null result skips authentication even
            // though the icon has already been made visible.
            val cryptoObject = helper.initCryptoObj()
            cryptoObject?.let {
                fingerprintManagerCompat.authenticate(
                        cryptoObject, 0, cancellationSignal,
                        object : FingerprintManagerCompat.AuthenticationCallback() {
                            override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
                                super.onAuthenticationError(errMsgId, errString)
                                // Errors, including the one caused by cancellation in onStop, are
                                // only logged, and no new scan starts until the next onStart.
                                Log.e("Fingerprint Error", errString.toString())
                            }

                            override fun onAuthenticationFailed() {
                                super.onAuthenticationFailed()
                                // A rejected finger shakes the password field through offsets of
                                // 0, 5, -5, 10, -10 and 0 pixels over 400 ms, so it ends where it
                                // started.
                                ObjectAnimator.ofFloat(
                                        findViewById<TextInputEditText>(R.id.passwordInput),
                                        "translationX",
                                        0f, 5f, -5f, 10f, -10f, 0f)
                                        .setDuration(400).start()
                            }

                            override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult) {
                                super.onAuthenticationSucceeded(result)
                                // Runs the same unlock steps as the password watcher in onCreate.
                                StaticMembers.unlockApp()
                                isActivityHidden = true
                                finish()
                            }
                        },
                        null
                )
            }
        }
    }
}
