package ovh.devcraft.desktop.selfupdater.crypto

import java.io.InputStream
import java.io.OutputStream
import java.io.Reader
import java.security.DigestInputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import ovh.devcraft.desktop.selfupdater.TOKEN_MANIFEST

/**
 * sha256 of the packages and RSA signature check of the manifest
 */
object SignVerify {
    /**
     * The "=" is part of the prefix, so only a line that starts with the key followed by "="
     * counts as a signature.
     */
    private val signaturePrefix = TOKEN_MANIFEST.SIGNATURE.value + "="

    /** Reads the stream to its end without closing it. */
    fun computeSHA256(input: InputStream): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        // DigestInputStream hashes bytes as they are read; copying to a null stream drives the
        // whole read.
        DigestInputStream(input, digest).copyTo(OutputStream.nullOutputStream())
        return digest.digest()
    }

    /** Lower-case hex, as sha256sum prints it. */
    fun sha256ToHexString(sha256: ByteArray): String = sha256.joinToString("") { "%02x".format(it) }

    /**
     * Checks the SHA256withRSA signature of the manifest's other lines, each ended by "\n".
     * @param publicKey Base64 of the X.509 encoded RSA public key
     * @return false when the signature does not verify or the manifest has none
     */
    fun verifyManifest(manifest: Reader, publicKey: String): Boolean {
        // Signature lines may sit anywhere; every other line, in order, is what gets verified.
        val (signatureLines, signedLines) = manifest.readLines().partition { it.startsWith(signaturePrefix) }
        // Only the first signature line is used.
        val signature = signatureLines.firstOrNull()?.removePrefix(signaturePrefix)?.trim() ?: return false
        // A malformed key or bad Base64 throws instead of returning false.
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey.trim())))
        return Signature.getInstance("SHA256withRSA").run {
            initVerify(key)
            // readLines strips "\r\n" and "\n", so the signer must sign lines ending in "\n",
            // including the last line.
            update(signedLines.joinToString("") { it + "\n" }.toByteArray())
            verify(Base64.getDecoder().decode(signature))
        }
    }
}
