/*
 * Stores and checks the app password and its hint in a private SharedPreferences file, and builds
 * the cipher that ties fingerprint scans to a keystore key. The password is saved as a Base64
 * salt, a colon and a Base64 PBKDF2 hash. loadPs copies that value into ps, which is what
 * checkPassword compares against. The hint is passed through HandlerPas before it is stored. init
 * must be called first, since the preferences field is lateinit, and keyName serves both as that
 * file's name and as the keystore alias used by generateKey and initCipher.
 */
package zennetro.digitaldocumentsvault.password

import android.annotation.TargetApi
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties

import androidx.core.hardware.fingerprint.FingerprintManagerCompat

import zennetro.digitaldocumentsvault.R
import zennetro.digitaldocumentsvault.utils.HandlerPas

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SecureRandom
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class PasswordHelper {

    val encryption = HandlerPas()
    /**
     * Cached copy of the stored password string, null until one is loaded or saved; checkPassword
     * reads this field rather than the preferences.
     */
    var ps: String? = null

    /**
     * Filled by generateKey and initCipher; both fields stay null if their setup fails before
     * assignment.
     */
    var keyStore: KeyStore? = null
    var cipher: Cipher? = null
    val keyName = "SEC_DOC"
    fun init(context: Context) {
        sharedPreferences = context.getSharedPreferences(keyName, Context.MODE_PRIVATE)
        this.loadPs()
    }

    lateinit var sharedPreferences: SharedPreferences
    fun checkIsPasswordExists(): Boolean {
        // Reads the preferences directly rather than ps, so it reflects any save made through the
        // same preferences file.
        return sharedPreferences.getString("ps", null) != null
    }

    fun checkInputData(context: Context, password: String?, password2: String?, hint: String?): String? {
        // The checks run in order and the first failure wins: with password "abc" and an empty
        // second field, the result is the empty-field error, not the mismatch error.
        return if (password.isNullOrBlank()) context.getString(R.string.error_ent_pass)
        else if (password2.isNullOrBlank()) context.getString(R.string.error_pass2_empt)
        else if (hint.isNullOrBlank()) context.getString(R.string.error_empt_hint)
        else if (password != password2) context.getString(R.string.error_pass_match)
        else null
    }

    // The password is kept as "salt:hash" (PBKDF2), never as the password itself
    fun savePassword(password: String) {
        // A new random 16-byte salt is drawn on each save, so saving the same password twice
        // produces different stored strings.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        sharedPreferences.edit().putString("ps", hashPassword(password, salt)).apply()
        this.loadPs()
    }

    private fun hashPassword(password: String, salt: ByteArray): String {
        // With 10000 iterations and a key length of 256 bits, the derived hash is 32 bytes long.
        val spec = PBEKeySpec(password.toCharArray(), salt, 10000, 256)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        // NO_WRAP keeps each part on one line: 16 salt bytes encode to 24 characters and 32 hash
        // bytes to 44, giving a 69-character value, and since Base64 never produces a colon, the
        // separator is unambiguous.
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP)
    }


    fun saveHint(hint: String) {
        // Unlike the password, the hint is stored through encryptMsg so that getHint can read it
        // back.
        sharedPreferences.edit().putString("ht", encryption.encryptMsg(hint)).apply()
    }

    fun checkPassword(password: String?): Boolean {
        // With no stored password, every input is rejected.
        val ps = this.ps ?: return false
        // A password saved Base64-encoded by an earlier version is still read, and checked as it was
        if (!ps.contains(":")) return encryption.decryptMsg(ps) == password
        // The salt is read back from the part before the colon and the input is hashed again; both
        // strings share the same salt prefix, so they are equal only when the hashes match.
        return password != null && ps == hashPassword(password, Base64.decode(ps.substringBefore(":"), Base64.NO_WRAP))
    }

    private fun loadPs() {
        // A missing entry leaves ps as it was instead of clearing it.
        sharedPreferences.getString("ps", null)?.let {
            ps = it
        }
    }

    fun getHint(): String {
        // The default value keeps the !! from throwing when no hint has been saved, and a null
        // from decryptMsg becomes an empty string.
        return encryption.decryptMsg(sharedPreferences.getString("ht", "")!!) ?: ""
    }


    @TargetApi(Build.VERSION_CODES.M)
    private fun generateKey() {
        try {
            // Runs on every initCryptoObj call, so a key is generated for each fingerprint session
            // under the same alias.
            keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore?.load(null)
            val keyGenerator: KeyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            // The key can only be used after the user authenticates, which the fingerprint scan
            // provides through the CryptoObject; CBC with PKCS7 must match the transformation that
            // initCipher builds.
            keyGenerator.init(KeyGenParameterSpec.Builder(
                    keyName,
                    KeyProperties.PURPOSE_ENCRYPT
                            or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true)
                    .build()
            )
            keyGenerator.generateKey()
        } catch (exc: KeyStoreException) {
            // Setup errors are printed and not rethrown, so initCryptoObj still goes on to
            // initCipher.
            exc.printStackTrace()
        } catch (exc: NoSuchAlgorithmException) {
            exc.printStackTrace()
        } catch (exc: NoSuchProviderException) {
            exc.printStackTrace()
        } catch (exc: InvalidAlgorithmParameterException) {
            exc.printStackTrace()
        } catch (exc: CertificateException) {
            exc.printStackTrace()
        } catch (exc: IOException) {
            exc.printStackTrace()
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun initCipher(): Boolean {
        try {
            // Builds the transformation "AES/CBC/PKCS7Padding", using the same mode and padding
            // the key was created with.
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get Cipher", e)
        } catch (e: NoSuchPaddingException) {
            throw RuntimeException("Failed to get Cipher", e)
        }
        try {
            keyStore?.load(null)
            val key: SecretKey =
                    keyStore?.getKey(keyName, null) as SecretKey
            // Initialising in encrypt mode with the authentication-bound key prepares the cipher
            // that a successful scan unlocks.
            cipher?.init(Cipher.ENCRYPT_MODE, key)
            return true
        } catch (e: KeyPermanentlyInvalidatedException) {
            // Android raises this when a key has been permanently invalidated, for example after
            // the enrolled fingerprints change; it is reported as false instead of being thrown.
            return false
        } catch (e: KeyStoreException) {
            // Every other keystore failure is rethrown as an unchecked RuntimeException that
            // reaches the caller.
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: CertificateException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: UnrecoverableKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: IOException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: InvalidKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun initCryptoObj(): FingerprintManagerCompat.CryptoObject? {
        // The key is made first, then the cipher, because initCipher looks up the key by the same
        // alias that generateKey just used.
        this.generateKey()
        this.initCipher()
        // The result is null only when no cipher was ever created, and in that case the activity
        // skips the scan.
        cipher?.let {
            return FingerprintManagerCompat.CryptoObject(it)
        }
        return null
    }
}
