// Stand-in for the Supabase backend's token signing (GoTrue issues, PostgREST/Realtime/Storage check):
// HS256 JSON Web Tokens signed and checked with the secret from the backend's data file.
package stubs.backend

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class Tokens(secret: String) {
    private val key = SecretKeySpec(secret.toByteArray(), "HmacSHA256")
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    fun sign(claims: JsonObject): String {
        val head = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = encoder.encodeToString(claims.toString().toByteArray())
        return "$head.$body.${signature("$head.$body")}"
    }

    /** The claims of a token this server signed and that has not expired, else null. */
    fun verify(token: String?): JsonObject? {
        val parts = token?.split('.') ?: return null
        if (parts.size != 3 || signature("${parts[0]}.${parts[1]}") != parts[2]) return null
        val claims = runCatching {
            Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
        }.getOrNull() ?: return null
        val expires = claims["exp"]?.jsonPrimitive?.long ?: return null
        return claims.takeIf { expires > System.currentTimeMillis() / 1000 }
    }

    private fun signature(data: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(key)
        return encoder.encodeToString(mac.doFinal(data.toByteArray()))
    }
}
