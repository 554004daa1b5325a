package com.melbefen.mobile

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.melbefen.mobile.data.PermissionsResponse
import com.melbefen.mobile.data.TokenStore
import com.melbefen.mobile.data.TripDto
import com.melbefen.stubs.BackendStub
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val store = TokenStore(app)
    private val stub = BackendStub()

    @Before fun start() {
        stub.start()
        System.setProperty("melbefen.baseUrl", stub.baseUrl)
        runBlocking { store.clear() }
    }

    @After fun stop() {
        runBlocking { store.clear() }
        System.clearProperty("melbefen.baseUrl")
        stub.stop()
    }

    private fun idle(ms: Long = 10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(ms) }

    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; idle() }
    }

    private fun signedIn() = AppViewModel(app).apply {
        until { auth.value == AuthState.LoggedOut }
        signIn("admin@melbefen.test", "Melbefen2026!")
        until { trips.value is UiState.Ready && permissions.value != null && workspaces.value != null }
    }

    @Test fun signInLoadsTheListsAndA401DuringALoadLogsOut() {
        val vm = signedIn()
        assertEquals(listOf("t-1", "t-2"), vm.trips.value.itemsOrEmpty().map { it.id })
        until { vm.cash.value is UiState.Ready && vm.notifications.value is UiState.Ready }
        assertEquals(3, vm.vehicles.value.itemsOrEmpty().size)
        assertEquals(2, vm.cash.value.itemsOrEmpty().size)
        assertEquals("autotrasporto", vm.displayPrefs.value.activityType)
        // the server drops the session: the next load logs out and clears the data
        stub.signOut(runBlocking { store.read().token!! })
        vm.loadAll(force = true)
        until { vm.auth.value == AuthState.LoggedOut }
        assertEquals(UiState.Idle, vm.trips.value)
    }

    @Test fun canDeniesFirstAndMatchesWildcards() {
        val vm = AppViewModel(app)
        assertFalse(vm.can("trips:read"))
        vm.permissions.value = PermissionsResponse(listOf("trips:*"), listOf("documents:write"), listOf("trips:delete"))
        assertTrue(vm.can("trips:edit"))
        assertTrue(vm.can("trips"))
        assertTrue(vm.can("documents:write"))
        assertFalse(vm.can("trips:delete"))
        assertFalse(vm.can("clients:read"))
        vm.permissions.value = PermissionsResponse(listOf("*"), deniedPermissions = listOf("vehicles:delete"))
        assertTrue(vm.can("clients:read"))
        assertFalse(vm.can("vehicles:delete"))
    }

    @Test fun switchWorkspaceShowsOnlyTheNewTenantsData() {
        val vm = signedIn()
        vm.switchWorkspace("ws-sud")
        until { vm.trips.value.itemsOrEmpty().map { it.id } == listOf("t-10") }
        until { vm.activeWorkspaceName.value == "Ferri Trasporti Sud" && vm.vehicles.value.itemsOrEmpty().size == 1 }
        assertEquals("ws-sud", runBlocking { store.read().workspaceId })
    }

    @Test fun refreshIfStaleReloadsOnlyAfterTwoMinutes() {
        val vm = signedIn()
        val marker = UiState.Ready(emptyList<TripDto>(), 0)
        vm.trips.value = marker
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90))
        vm.refreshIfStale()
        repeat(30) { idle() }
        assertSame(marker, vm.trips.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        vm.refreshIfStale()
        until { vm.trips.value.itemsOrEmpty().size == 2 }
    }

    @Test fun biometricFlagIsReadFromTheStore() {
        runBlocking { store.setBiometricLock(false) }
        val vm = AppViewModel(app)
        until { vm.auth.value == AuthState.LoggedOut }
        assertFalse(vm.biometricEnabled.value)
    }
}
