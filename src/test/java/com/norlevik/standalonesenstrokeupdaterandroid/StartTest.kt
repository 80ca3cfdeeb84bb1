/*
 * Launches the manifest's launcher activity and checks the splash: it shows the app version, opens
 * the version check after five seconds and finishes itself.
 */
package com.norlevik.standalonesenstrokeupdaterandroid

import android.widget.TextView
import com.norlevik.standalonesenstrokeupdaterandroid.ui.CheckVersionActivity
import com.norlevik.standalonesenstrokeupdaterandroid.ui.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashShowsTheVersionThenOpensTheVersionCheckAfterFiveSeconds() {
        val splash = launch(launcherIntent())
        assertTrue(splash is SplashScreenActivity)
        assertEquals("1.0", splash.findViewById<TextView>(R.id.txtAppVersion).text.toString())

        // Starting the activity runs the clock on by a few frames.
        idle(4900)
        // Nothing is started yet just before the delay ends.
        assertNull(shadowOf(splash).peekNextStartedActivity())
        // 4900 + 100 = 5000 ms, so the delayed start is due now.
        idle(100)
        assertEquals(CheckVersionActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
