package com.norlevik.standalonesenstrokeupdaterandroid

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start in its host here, Robolectric (the README's start command): the manifest's
 * launcher activity, the main looper run through the 5 s splash, then the activity it opened and
 * its visible texts.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun start() {
        val splash = launch(launcherIntent())
        idle(5000)
        val shown = launch(shadowOf(splash).nextStartedActivity)
        println("Shown: ${shown.javaClass.name}")
        print(shown.window.decorView)
    }

    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
    }
}
