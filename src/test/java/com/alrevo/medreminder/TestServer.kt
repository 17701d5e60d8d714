package com.alrevo.medreminder

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.alrevo.medreminder.model.Persistence
import com.alrevo.stubserver.StubServer
import com.alrevo.stubserver.User
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The stand-in server, started once on the port the app's setting names, and test helpers around it. */
object TestServer {
    val server: StubServer by lazy {
        val url = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url))
        StubServer(url.port).start()
    }

    /** A fresh server store with one registered user, stored in the app as the logged-in user. */
    fun loggedInUser(): User {
        server.reset()
        val user = server.store.register("13800000000", "secret1", "小明")
        Persistence.saveUserInfo(RuntimeEnvironment.getApplication(), user.userid, user.nickname, "", "")
        return user
    }
}

fun plainActivity(): Activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

/** Runs the main looper until the condition holds: Fuel answers on the main thread. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** The message of the dialog shown last, once one is shown. */
fun latestDialogMessage(): String {
    waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
    return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
}
