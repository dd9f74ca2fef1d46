/*
 * Derives an avatar image address from an email alone, locally and with no network call, so any
 * spacing or capitals in the email give the same result.
 */
package avatar

import java.security.MessageDigest

class AvatarUrlBuilder {

    /**
     * The Gravatar address for an email: md5 hex of the trimmed lower-case email, size in pixels.
     */
    fun buildUrl(email: String, size: Int): String {
        val digest = MessageDigest.getInstance("MD5").digest(email.trim().lowercase().toByteArray())
        // %02x pads every byte to two digits and reads a negative byte as unsigned: byte -1 gives
        // ff and byte 10 gives 0a, so the 16 digest bytes make 32 characters.
        val hash = digest.joinToString("") { "%02x".format(it) }
        return "https://www.gravatar.com/avatar/$hash?s=$size"
    }
}
