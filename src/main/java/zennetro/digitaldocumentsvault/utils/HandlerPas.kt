/*
 * Turns strings into Base64 text and back again, using the CRLF flag both ways so decoding matches
 * encoding.
 */
package zennetro.digitaldocumentsvault.utils

import android.util.Base64

class HandlerPas {

    //Base64-encodes the message
    fun encryptMsg(message: String?): String? {
        // A null message gives null; the text is encoded as UTF-8 bytes.
        return message?.let { Base64.encodeToString(it.toByteArray(), Base64.CRLF) }
    }

    fun decryptMsg(encodedText: ByteArray): String {
        return String(Base64.decode(encodedText, Base64.CRLF))
    }

    fun decryptMsg(encodedText: String): String {
        return String(Base64.decode(encodedText.toByteArray(), Base64.CRLF))
    }
}
