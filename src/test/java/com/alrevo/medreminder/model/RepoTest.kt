/*
 * Robolectric tests of Repo's calls against TestServer. They cover adding a reminder then fetching
 * today, the dialog shown when the server refuses a login or cannot be reached, and what a login
 * stores locally. Callbacks set local variables that the test waits on or checks.
 */
package com.alrevo.medreminder.model

import com.alrevo.medreminder.TestServer
import com.alrevo.medreminder.latestDialogMessage
import com.alrevo.medreminder.plainActivity
import com.alrevo.medreminder.waitFor
import com.github.kittinunf.fuel.core.FuelManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class RepoTest {
    private val aspirin = Therapy("阿司匹林", 1.0, "粒", null, null, null)

    @Test
    fun addedReminderComesBackInToday() {
        TestServer.loggedInUser()
        val activity = plainActivity()
        var added = false
        // Hour 8 and minute 5 must come back from fetchToday as the time 8:05, with the hour
        // unpadded and the minute padded.
        Repo.postAddReminder(activity, ReminderRequest(8, 5, listOf(aspirin), listOf(0), 1, null), {}) { added = true }
        waitFor { added }

        var today: Triple<List<ReminderAndRecordResponse>, List<Record>, Int?>? = null
        Repo.fetchToday(activity, {}) { reminders, records, version -> today = Triple(reminders, records, version) }
        waitFor { today != null }
        val (reminders, records, version) = today!!
        assertEquals(1, reminders.size)
        assertEquals("8:05", reminders[0].time)
        assertEquals(aspirin, reminders[0].therapy[0])
        assertEquals(0, reminders[0].next)
        assertEquals(emptyList<Record>(), records)
        assertEquals(1, version)
    }

    @Test
    fun serverRefusalShowsItsMessage() {
        TestServer.loggedInUser()
        var failed = false
        Repo.postLogin(plainActivity(), null, "13800000000", "wrong", { failed = true }) {}
        // The message is checked right after postLogin returns, before waiting for the failure
        // callback.
        assertEquals("密码错误", latestDialogMessage())
        waitFor { failed }
    }

    @Test
    fun unreachableServerSaysSo() {
        TestServer.loggedInUser()
        // Binding port 0 takes a free port, and use closes the socket at once, so nothing listens
        // there and the connection fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        FuelManager.instance.basePath = "http://127.0.0.1:$closedPort"
        var failed = false
        Repo.postLogin(plainActivity(), null, "13800000000", "secret1", { failed = true }) {}
        assertEquals("无法连接到服务器", latestDialogMessage())
        assertTrue(failed)
    }

    @Test
    fun loginStoresTheUser() {
        val user = TestServer.loggedInUser()
        val activity = plainActivity()
        // Local user info is cleared first, so what is read back below can only come from this
        // login.
        Persistence.removeUserInfo(activity)
        var response: LoginResponse? = null
        Repo.postLogin(activity, null, "13800000000", "secret1", {}) { response = it }
        waitFor { response != null }
        // The stored pair must be the user id with an empty second value.
        assertEquals(user.userid to "", Persistence.getUserAndBox(activity))
        assertEquals("小明", Persistence.getUserInfo(activity).second)
    }
}
