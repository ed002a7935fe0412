/*
 * Creates and checks PIN hashes stored as one string, using PBKDF2 with HMAC-SHA256, a 16-byte
 * random salt and a 32-byte key. verifyHash parses the string, rejects malformed fields and
 * recomputes the key with the stored salt and iteration count. Both methods clear the password
 * chars held by PBEKeySpec afterwards.
 */
package com.dortano.compose.session

import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object Pbkdf2Verifier {

  /** [pin] in the stored form below, with a new random salt. */
  fun hash(pin: String, iterations: Int = 120_000): String {
    val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
    val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, 256)
    try {
      val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
      // With 120000 iterations this gives "pbkdf2-sha256$120000$" followed by 24 salt characters,
      // "$" and 44 hash characters.
      return "pbkdf2-sha256\$$iterations\$${ENCODER.encodeToString(salt)}\$${ENCODER.encodeToString(hash)}"
    } finally {
      spec.clearPassword()
    }
  }

  // Stored form: pbkdf2-sha256$<iterations>$<base64 salt>$<base64 hash>
  fun verifyHash(password: String, stored: String): Boolean {
    val parts = stored.split('$')
    // Base64 never contains "$", so a well-formed string splits into exactly four parts.
    if (parts.size != 4 || parts[0] != "pbkdf2-sha256") return false

    val iterations = parts[1].toIntOrNull() ?: return false
    // The upper cap limits the work a stored string can force; PBEKeySpec would reject
    // non-positive counts.
    if (iterations !in 1..1_000_000) return false

    val salt = decodeBase64(parts[2]) ?: return false
    val hash = decodeBase64(parts[3]) ?: return false
    // These sizes match what hash writes.
    if (salt.size != 16 || hash.size != 32) return false

    val spec = PBEKeySpec(password.toCharArray(), salt, iterations, 256)
    return try {
      val skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
      val computed = skf.generateSecret(spec).encoded
      // Comparison time does not depend on where the bytes first differ.
      MessageDigest.isEqual(computed, hash)
    } catch (_: GeneralSecurityException) {
      false
    } finally {
      spec.clearPassword()
    }
  }

  /**
   * Malformed Base64 throws, which becomes null here.
   */
  private fun decodeBase64(s: String): ByteArray? = runCatching { DECODER.decode(s) }.getOrNull()
  private val DECODER = Base64.getDecoder()
  private val ENCODER = Base64.getEncoder()
}
