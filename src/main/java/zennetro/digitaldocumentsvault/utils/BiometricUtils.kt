/*
 * Stateless checks that gate fingerprint unlock: Android 6.0 (API 23, M) or later, fingerprint
 * hardware, at least one enrolled fingerprint, and the USE_FINGERPRINT permission. Each method
 * answers one question on its own and the caller combines them; without hardware the unlock icon
 * stays hidden even when the permission is granted.
 */
package zennetro.digitaldocumentsvault.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

class BiometricUtils {
    companion object {
        fun isSdkVersionSupported(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        }

        fun isFingerprintAvailable(context: Context): Boolean {
            return FingerprintManagerCompat.from(context).hasEnrolledFingerprints()
        }

        fun isHardwareSupported(context: Context): Boolean {
            return FingerprintManagerCompat.from(context).isHardwareDetected
        }

        fun isPermissionGranted(context: Context): Boolean {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) ==
                    PackageManager.PERMISSION_GRANTED
        }
    }
}
