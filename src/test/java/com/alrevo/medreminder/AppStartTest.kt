/*
 * Drives the app under Robolectric from its splash screen through every activity it starts, then
 * checks where it ends: LoginActivity with no stored user, or the main screen with the reminder
 * fragment showing for a logged-in user. Each bottom navigation item must also show exactly its
 * own fragment. launchApp follows started intents one at a time until a screen settles, and
 * visibleTexts walks the view tree for shown text. Each test prepares the server state through
 * TestServer before it calls launchApp.
 */
package com.alrevo.medreminder

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.alrevo.medreminder.fragment.CalendarFragment
import com.alrevo.medreminder.fragment.EducationFragment
import com.alrevo.medreminder.fragment.ReminderAndRecordFragment
import com.alrevo.medreminder.fragment.ShopFragment
import com.alrevo.medreminder.fragment.UserFragment
import com.alrevo.medreminder.model.Persistence
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Starts the app as its launcher does and follows each screen it starts, as Android would. */
fun launchApp(): Activity {
    TestServer.server
    bindableBleService()
    var current: Activity = open(SplashActivity::class.java)
    // Ten-second wall-clock limit on following the chain; if screens keep starting past it, the
    // last one opened is returned.
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        // Runs queued main-looper work so the current screen gets the chance to start its
        // successor before the shadow application is asked for it.
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric's nextStartedActivity removes the intent it returns, so each started intent
        // is followed once.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        if (next == null) {
            // With nothing new started, the loop stops on a screen that is neither finishing nor
            // the splash screen; otherwise it sleeps 50 ms and polls again until something starts
            // or the deadline passes.
            if (!current.isFinishing && current !is SplashActivity) break
            Thread.sleep(50)
            continue
        }
        // The class is loaded from the intent's component name; the !! fails the test if an intent
        // without a component was started.
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(next.component!!.className) as Class<Activity>
        // The started screen is opened with the intent that started it, so its extras reach it,
        // and it becomes the screen returned.
        current = open(screen, next)
    }
    waitFor { true }
    return current
}

/** The texts a person sees on the screen, top to bottom. */
fun visibleTexts(view: View): List<String> = when {
    // A hidden view hides its whole subtree, so nothing beneath it is collected.
    !view.isShown -> emptyList()
    // Children are visited by index, depth first, so a row holding two labels yields both before
    // any text of its later siblings.
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    // Buttons and edit fields are TextView subclasses, so their labels count too; blank texts are
    // dropped.
    view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
    else -> emptyList()
}

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /** The app's start: prints the screen it ends on and saves its picture as target/start-screen.png. */
    @Test
    fun startFromLauncher() {
        TestServer.fresh()
        val screen = launchApp()
        val root = screen.window.decorView
        println("Started on ${screen.javaClass.simpleName}: ${visibleTexts(root)}")
        // The bitmap takes the laid-out size of the decor view; createBitmap throws if either size
        // is zero.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        // The relative path resolves against the test process's working directory, and the target
        // directory must already exist for the stream to open.
        File("target/start-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(screen is LoginActivity)
    }

    @Test
    fun storedUserStartsOnTheTodayTab() {
        TestServer.loggedInUser()
        val screen = launchApp() as MainActivity
        val today = screen.supportFragmentManager.findFragmentByTag("reminder")
        assertTrue(today is ReminderAndRecordFragment && today.isVisible)
        // Each entry's get() yields an opened screen; single() fails unless EntryActivity was
        // opened exactly once, and that screen must be finishing.
        assertTrue(TestServer.screens.map { it.get() }.filterIsInstance<EntryActivity>().single().isFinishing)
        assertEquals(5, screen.findViewById<BottomNavigationView>(R.id.navigation).menu.size())
    }

    @Test
    fun eachTabShowsItsFragment() {
        TestServer.loggedInUser()
        val screen = launchApp() as AppCompatActivity
        val navigation = screen.findViewById<BottomNavigationView>(R.id.navigation)
        // Tabs are visited in insertion order with today last, so the screen ends on the tab it
        // started with.
        mapOf(
            R.id.navigation_calendar to CalendarFragment::class.java, R.id.navigation_shop to ShopFragment::class.java,
            R.id.navigation_article to EducationFragment::class.java, R.id.navigation_user to UserFragment::class.java,
            R.id.navigation_today to ReminderAndRecordFragment::class.java
        ).forEach { (item, fragment) ->
            navigation.selectedItemId = item
            // The fragment change from the selection runs on the main looper; idling commits it
            // before visibility is read.
            shadowOf(Looper.getMainLooper()).idle()
            // The visible list must equal a single class, so a fragment left visible from the
            // previous tab fails the check.
            val shown = screen.supportFragmentManager.fragments.filter { it.isVisible }
            assertEquals(listOf(fragment), shown.map { it.javaClass })
        }
        Persistence.removeUserInfo(screen)
    }
}
