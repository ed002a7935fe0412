/*
 * Signs users in and sends password-reset emails through Supabase. Each call builds its own client
 * with in-memory, non-refreshing sessions and closes it when done, so no session state carries
 * over between calls. signIn turns the email/password exchange into an AuthResult: errors become
 * SignInFailure messages, and on success the session token's claims are decoded into a RemoteUser.
 * resetPassword reports its outcome as true or false. A nested Factory lets the metro graph build
 * the service from an AppConfig provider.
 */
package com.dortano.compose.session

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import com.appstractive.jwt.JWT
import com.appstractive.jwt.from
import com.dortano.core.common.AppConfig
import com.dortano.core.common.util.UuidParser
import com.dortano.core.model.AccountId
import com.dortano.core.model.AccountStatus
import com.dortano.core.model.UserId
import dev.zacsweers.metro.Inject
import dev.zacsweers.metro.Provider
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.exception.AuthRestException
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.exceptions.RestException
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class EnrollmentAuthService @Inject constructor(private val appConfig: AppConfig) : AuthService {

  private val logger = Logger.withTag("EnrollmentAuthService")

  /**
   * Errors from the sign-in call itself become SignInFailure. A success also needs a session and a
   * token that carries both UUID claims.
   */
  override suspend fun signIn(email: String, password: String): AuthResult {
    val client = createClient()
    try {
      try {
        val auth = client.auth
        auth.signInWith(Email) {
          this.email = email
          this.password = password
        }
      } catch (e: AuthRestException) {
        // This branch comes before the broader RestException branch, so the server's own
        // description reaches the caller unlogged, while other REST errors get a generic message.
        return AuthResult.SignInFailure(e.errorDescription)
      } catch (e: RestException) {
        log(Severity.Error, e, "Sign-in REST error")
        return AuthResult.SignInFailure("Sign-in error")
      } catch (e: IOException) {
        log(Severity.Info, e, "Sign-in network error")
        return AuthResult.SignInFailure("Couldn't reach the login server. Check your internet connection.")
      } catch (e: Exception) {
        // Let cancellation propagate instead of reporting it as a sign-in failure.
        coroutineContext.ensureActive()
        log(Severity.Error, e, "Sign-in error")
        return AuthResult.SignInFailure("Sign-in error")
      }

      // The session is read from the client's in-memory session manager, which the sign-in call
      // has just filled.
      val session = client.auth.currentSessionOrNull() ?: return AuthResult.SignInFailure("Sign-in returned no session")
      // A token without valid account and user UUID claims fails the sign-in even though
      // authentication succeeded.
      val claims =
        parseClaims(session.accessToken)
          ?: return AuthResult.SignInFailure("Could not parse user claims")

      // expiresAt is converted to epoch milliseconds. The display name falls back to the email
      // when the token has no name claim.
      return AuthResult.SignInSuccess(
        RemoteUser(
          userId = claims.userId,
          accountId = claims.accountId,
          email = email,
          displayName = claims.displayName ?: email,
          accessToken = session.accessToken,
          refreshToken = session.refreshToken,
          expiresAt = session.expiresAt.toEpochMilliseconds(),
          subscriptionStatus = claims.accountStatus,
        )
      )
    } finally {
      // Closing the short-lived client is best effort and must not mask the result.
      runCatching { client.close() }
    }
  }

  override suspend fun resetPassword(email: String): Boolean {
    val client = createClient()
    return try {
      // The redirect is webBaseUrl with /reset-password appended as is.
      client.auth.resetPasswordForEmail(email, appConfig.webBaseUrl + "/reset-password")
      true
    } catch (e: AuthRestException) {
      // A status code of 500 or more is logged as an error and anything lower as a warning. Both
      // cases return false.
      if (e.statusCode >= 500) {
        log(Severity.Error, e, "Password reset server error: ${e.description}")
      } else {
        log(Severity.Warn, e, "Password reset rejected: ${e.description}")
      }
      false
    } catch (e: IOException) {
      log(Severity.Info, e, "Password reset network error")
      false
    } catch (e: Exception) {
      // Let cancellation propagate instead of reporting it as a reset failure.
      coroutineContext.ensureActive()
      log(Severity.Error, e, "Password reset error")
      false
    } finally {
      // Closing the short-lived client is best effort and must not mask the result.
      runCatching { client.close() }
    }
  }

  /**
   * A fresh client per call means sessions are never loaded from storage or refreshed
   * automatically, so one call's login cannot carry into another.
   */
  private fun createClient(): SupabaseClient =
    createSupabaseClient(appConfig.supabaseUrl, appConfig.supabaseKey) {
      install(Auth) {
        sessionManager = MemorySessionManager()
        alwaysAutoRefresh = false
        autoLoadFromStorage = false
      }
    }

  /**
   * The minimum severity is checked before processing, so filtered levels are skipped. For
   * example, with minSeverity Warn, the Info network messages are dropped.
   */
  private fun log(severity: Severity, error: Throwable, message: String) {
    if (logger.config.minSeverity <= severity) {
      logger.processLog(severity, logger.tag, error, message)
    }
  }

  /**
   * Yields text only for JSON string primitives. A missing element, JSON null or number gives
   * null.
   */
  private fun JsonElement?.stringOrNull(): String? = this?.jsonPrimitive?.takeIf { it.isString }?.content

  private data class Claims(
    val userId: UserId,
    val accountId: AccountId,
    val displayName: String?,
    val accountStatus: AccountStatus?,
  )

  /**
   * Returns null when app_metadata is missing, or when account_id or user_id is absent, not a
   * string or not parseable. Name and status are optional and become null instead.
   */
  private fun parseClaims(token: String): Claims? {
    val jwt = JWT.from(token)
    val appMetadata = jwt.claims["app_metadata"]?.jsonObject ?: return null
    val accountId =
      AccountId(
        UuidParser.parseOrNull(appMetadata["account_id"].stringOrNull() ?: return null)
          ?: return null
      )
    val userId = UserId(UuidParser.parseOrNull(appMetadata["user_id"].stringOrNull() ?: return null) ?: return null)
    /**
     * The name comes from user_metadata, while the identifiers come from app_metadata.
     */
    val displayName = jwt.claims["user_metadata"]?.jsonObject?.get("name").stringOrNull()
    /**
     * A status that makes fromValue throw becomes null rather than failing the whole claims parse.
     */
    val accountStatus =
      appMetadata["subscription_status"].stringOrNull()?.let { status ->
        runCatching { AccountStatus.fromValue(status) }.getOrNull()
      }
    return Claims(userId, accountId, displayName, accountStatus)
  }

  /**
   * Builds the service either per invoke from the AppConfig provider or directly from a config
   * through create.
   */
  class Factory private constructor(private val provider: Provider<AppConfig>) :
    dev.zacsweers.metro.internal.Factory<EnrollmentAuthService> {
    /**
     * The provider is read on every invoke, and each call returns a new instance.
     */
    override operator fun invoke(): EnrollmentAuthService = create(provider())

    companion object {
      @JvmStatic
      fun create(config: AppConfig): EnrollmentAuthService = EnrollmentAuthService(config)

      @JvmStatic
      fun create(provider: Provider<AppConfig>): Factory = Factory(provider)
    }
  }
}
