package com.dortano.compose.session

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.lifecycle.viewModelScope
import com.dortano.compose.session.ui.SessionEvent
import com.dortano.core.common.AppConfig
import com.dortano.core.common.AppTarget
import com.dortano.core.model.AccountId
import com.dortano.core.model.AccountStatus
import com.dortano.core.model.UserId
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.Base64
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import kotlinx.io.files.Path

/** Users enrolled in a temporary folder, and session view models over them. */
private class SessionFixture(authService: AuthService = NoAuth, url: String = "http://127.0.0.1:9", key: String = "anon") {
    val dir: File = Files.createTempDirectory("session").toFile()
    val users = FileEnrolledUserStore(File(dir, "enrolled_users.json"))
    val settings = Settings()

    class Settings : SessionManager2 {
        val mode = MutableStateFlow<DeviceMode?>(null)
        val length = MutableStateFlow(4)
        val timeout = MutableStateFlow<Int?>(null)
        override fun deviceModeFlow() = mode
        override suspend fun setDeviceMode(mode: DeviceMode) { this.mode.value = mode }
        override fun pinLength() = length
        override suspend fun enforce(pinLength: Int) { length.value = pinLength }
        override fun observeUserCount() = timeout
        override suspend fun setPendingCount(minutes: Int?) { timeout.value = minutes }
    }

    private val client = createSupabaseClient(url, key) {
        install(Auth) {
            sessionManager = MemorySessionManager()
            alwaysAutoRefresh = false
            autoLoadFromStorage = false
        }
        install(Realtime)
        install(Postgrest)
    }
    private val auth = authService

    fun viewModel(mode: DeviceMode, scope: CoroutineScope) =
        SessionViewModel(SessionManager(client, users, scope), users, auth, settings, SessionRefresher(users, client), mode)
            .also { it.initialize() }

    fun user(email: String, card: String? = null, pin: String? = null) =
        EnrolledUser(
            supabaseUserId = UserId(), accountId = AccountId(), email = email, nfcCardUid = card,
            pinHash = pin?.let(Pbkdf2Verifier::hash), accessToken = "", refreshToken = "refresh",
            accessTokenExpiresAt = System.currentTimeMillis() + 3_600_000,
        ).let { it.copy(accessToken = token(it, AccountStatus.ACTIVE)) }.also(users::upsert)

    object NoAuth : AuthService {
        override suspend fun signIn(email: String, password: String) = AuthResult.SignInFailure("offline")
        override suspend fun resetPassword(email: String) = false
    }
}

/** An access token carrying [user]'s ids and [status], as the backend issues them. */
private fun token(user: EnrolledUser, status: AccountStatus): String {
    fun part(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
    val claims = """{"sub":"${user.supabaseUserId}","exp":4102444800,"app_metadata":{"user_id":"${user.supabaseUserId}",""" +
        """"account_id":"${user.accountId}","subscription_status":"${status.value}"}}"""
    return part("""{"alg":"HS256","typ":"JWT"}""") + "." + part(claims) + ".c2ln"
}

@OptIn(ExperimentalCoroutinesApi::class)
class SessionTest {
    private val fixture = SessionFixture()
    private val users get() = fixture.users

    @BeforeTest
    fun mainDispatcher() = Dispatchers.setMain(StandardTestDispatcher())

    @AfterTest
    fun resetMainDispatcher() = Dispatchers.resetMain()

    private fun TestScope.multiUser() = fixture.viewModel(DeviceMode.MULTI_USER, backgroundScope).also { runCurrent() }

    @Test
    fun `a PIN is stored hashed and unlocks only its own user`() = runTest {
        val owner = fixture.user("owner@example.com", pin = "4821")
        assertTrue(owner.pinHash!!.startsWith("pbkdf2-sha256$") && "4821" !in owner.pinHash!!)
        assertFalse(Pbkdf2Verifier.verifyHash("4822", owner.pinHash!!))
        assertNull(users.findUserByPin("4821", 6))

        val viewModel = multiUser()
        assertEquals(SessionState.Idle, viewModel.state.value)
        val error = async { viewModel.events.first() }
        viewModel.unlockWithPin("4822")
        assertIs<SessionEvent.PinError>(error.await())
        assertEquals(SessionState.Idle, viewModel.state.value)

        viewModel.unlockWithPin("4821")
        assertEquals(owner.supabaseUserId, (viewModel.state.first { it is SessionState.Active } as SessionState.Active).user.supabaseUserId)
        viewModel.viewModelScope.cancel()
    }

    @Test
    fun `a card unlocks and switches users, an unknown card starts an enrollment`() = runTest {
        val first = fixture.user("first@example.com", card = "04aa")
        val second = fixture.user("second@example.com", card = "04bb")
        val viewModel = multiUser()

        viewModel.selectUser("04aa")
        runCurrent()
        assertEquals(first.supabaseUserId, (viewModel.state.value as SessionState.Active).user.supabaseUserId)
        viewModel.selectUser("04cc")
        viewModel.selectUser("04bb")
        runCurrent()
        assertEquals(second.supabaseUserId, (viewModel.state.value as SessionState.Active).user.supabaseUserId)

        viewModel.lockMultiUser()
        runCurrent()
        viewModel.selectUser("04cc")
        assertEquals(SessionState.AwaitingEnrollment("04cc"), viewModel.state.value)
        viewModel.viewModelScope.cancel()
    }

    @Test
    fun `the session locks after the idle timeout and activity restarts it`() = runTest {
        fixture.user("clerk@example.com", card = "04aa")
        fixture.settings.timeout.value = 1
        val viewModel = multiUser()
        viewModel.selectUser("04aa")
        runCurrent()

        advanceTimeBy(50.seconds)
        viewModel.resumeSessionWatch()
        advanceTimeBy(50.seconds)
        assertIs<SessionState.Active>(viewModel.state.value)
        advanceTimeBy(11.seconds)
        assertEquals(SessionState.Idle, viewModel.state.value)
        viewModel.viewModelScope.cancel()
    }

    @Test
    fun `a new PIN length removes PIN-only users and makes card users set a new PIN`() = runTest {
        val pinOnly = fixture.user("pin@example.com", pin = "1234")
        val cardAndPin = fixture.user("card@example.com", card = "04aa", pin = "5678")
        val cardOnly = fixture.user("tap@example.com", card = "04bb")
        val viewModel = multiUser()
        val controller = PinLengthController(users, viewModel.sessionRepository, fixture.settings, viewModel)
        assertEquals(1 to 1, controller.countUsersByCredential())
        viewModel.unlockWithPin("1234")
        viewModel.state.first { it is SessionState.Active }

        controller.onPinLengthChanged(6)
        runCurrent()

        assertNull(users.findBySupabaseUserId(pinOnly.supabaseUserId.toString()))
        val reset = users.findBySupabaseUserId(cardAndPin.supabaseUserId.toString())!!
        assertTrue(reset.pinResetRequired && !reset.hasPin && reset.nfcCardUid == "04aa")
        assertEquals(cardOnly, users.findBySupabaseUserId(cardOnly.supabaseUserId.toString()))
        assertEquals(6, fixture.settings.length.value)
        assertEquals(SessionState.Idle, viewModel.state.value)
        viewModel.viewModelScope.cancel()
    }

    @Test
    fun `each account status reaches the session and only usable ones pass the gate`() = runTest {
        val clerk = fixture.user("clerk@example.com", card = "04aa")
        val viewModel = multiUser()
        viewModel.selectUser("04aa")
        runCurrent()
        val usable = setOf(AccountStatus.ACTIVE, AccountStatus.TRIALING, AccountStatus.PAST_DUE)
        for (status in AccountStatus.entries) {
            viewModel.updateAccountStatus(token(clerk, status))
            val user = (viewModel.state.value as SessionState.Active).user
            assertEquals(status, user.accountStatus)
            assertEquals(status, users.findBySupabaseUserId(clerk.supabaseUserId.toString())!!.accountStatus)
            assertEquals(status in usable, user.accountStatus!!.isValid())
        }
        viewModel.updateAccountStatus(token(fixture.user("other@example.com"), AccountStatus.ACTIVE))
        assertEquals(AccountStatus.PAUSED, (viewModel.state.value as SessionState.Active).user.accountStatus)
        viewModel.viewModelScope.cancel()
    }
}

class DeviceModeTest {
    @Test
    fun `the device mode chosen is there again on the next start`() = runBlocking {
        val file = File(Files.createTempDirectory("device").toFile(), "session.preferences_pb")
        val firstRun = CoroutineScope(Dispatchers.IO + SupervisorJob())
        val settings = CommodityState(PreferenceDataStoreFactory.create(scope = firstRun) { file })
        assertNull(readDeviceMode(settings))
        settings.setDeviceMode(DeviceMode.MULTI_USER)
        firstRun.coroutineContext.job.cancelAndJoin()

        val nextRun = CommodityState(PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + SupervisorJob())) { file })
        assertEquals(DeviceMode.MULTI_USER, readDeviceMode(nextRun))
    }
}

@OptIn(ExperimentalCoroutinesApi::class)
class SingleUserSignInTest {
    @BeforeTest
    fun mainDispatcher() = Dispatchers.setMain(StandardTestDispatcher())

    @AfterTest
    fun resetMainDispatcher() = Dispatchers.resetMain()

    @Test
    fun `single-user sign-in against the backend stand-in`() = runTest {
        val port = ServerSocket(0).use { it.localPort }
        val data = Files.createTempDirectory("backend")
        thread(isDaemon = true) { stubs.backend.main(arrayOf(port.toString(), data.toString())) }
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(100)
        val url = "http://127.0.0.1:$port"
        System.setProperty("supabase.url", url)
        System.setProperty("supabase.key", ANON_KEY)
        val config = AppConfig(AppTarget.LOCAL, Path(data.toString()), Path(data.toString()), null, Path(data.toString()))
        val fixture = SessionFixture(EnrollmentAuthService(config), url, ANON_KEY)
        val viewModel = fixture.viewModel(DeviceMode.SINGLE_USER, backgroundScope)
        runCurrent()
        assertEquals(SessionState.SignedOut(), viewModel.state.value)

        viewModel.signInSingleUser("owner@example.com", "not-the-password")
        assertNotNull((viewModel.state.first { it is SessionState.SignedOut && !it.isSubmitting && it.error != null } as SessionState.SignedOut).error)

        viewModel.signInSingleUser("owner@example.com", "owner-pass-1")
        val active = viewModel.state.first { it is SessionState.Active && it.user.isAdmin } as SessionState.Active
        assertEquals("010ec466-e9e3-4fd4-8f7d-c0732e0e608b", active.user.accountId.toString())
        assertEquals(AccountStatus.ACTIVE, active.user.accountStatus)
        assertEquals(listOf(active.user), fixture.users.all)
        viewModel.viewModelScope.cancel()
    }

    private companion object {
        const val ANON_KEY = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9.eyJpc3MiOiJzdXBhYmFzZSIsInJlZiI6ImxvY2FsIiwicm9sZSI6ImFub24iLCJpYXQiOjE3NjcyMjU2MDAsImV4cCI6NDEwMjQ0NDgwMH0.YbTaMSbWGzikq3CcUJ7RFJNs7QhlxeAXG83gHCKHxwE"
    }
}
