/*
 * Robolectric tests for the version-check screen, its help dialog and the device-choice screen.
 * The version check asks for four permissions and enables its check button only once they are
 * granted. That button opens the sensor list.
 */
package com.norlevik.standalonesenstrokeupdaterandroid

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import com.norlevik.standalonesenstrokeupdaterandroid.ui.CheckVersionActivity
import com.norlevik.standalonesenstrokeupdaterandroid.ui.ChooseDevice
import com.norlevik.standalonesenstrokeupdaterandroid.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so a test can grant permissions before the first use launches the activity.
     */
    private val versionCheck by lazy { launch(Intent(app, CheckVersionActivity::class.java)) }
    /**
     * The order matters: it is compared as a list with what the activity requested.
     */
    private val permissions = arrayOf(Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    @Test
    fun grantedPermissionsEnableTheCheckThatOpensTheSensorList() {
        val check = versionCheck.findViewById<View>(R.id.txtCheckVersion)
        assertFalse(check.isEnabled)
        val asked = shadowOf(versionCheck).lastRequestedPermission
        assertEquals(permissions.toList(), asked.requestedPermissions.toList())
        // IntArray(4) is four zeros, and PERMISSION_GRANTED is 0, so all four count as granted.
        versionCheck.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(4))
        assertTrue(check.isEnabled)

        // The test expects the back press to leave the activity running.
        versionCheck.onBackPressed()
        assertFalse(versionCheck.isFinishing)
        check.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(versionCheck).nextStartedActivity.component!!.className)

        // Already granted at launch, a fresh instance enables the button without a request.
        shadowOf(app).grantPermissions(*permissions)
        assertTrue(launch(Intent(app, CheckVersionActivity::class.java)).findViewById<View>(R.id.txtCheckVersion).isEnabled)
    }

    /**
     * Opens the help dialog, presses the given button, then idles the main looper so the dismissal
     * runs before the dialog is checked.
     */
    private fun help(button: Int) {
        versionCheck.findViewById<View>(R.id.ic_Help).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(button).performClick()
        idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun helpOkOpensTheHelpPageAndCancelOnlyCloses() {
        shadowOf(app).grantPermissions(*permissions)
        help(DialogInterface.BUTTON_NEGATIVE)
        // Cancel starts nothing; only OK opens a view intent on the help page's host.
        assertNull(shadowOf(versionCheck).nextStartedActivity)
        help(DialogInterface.BUTTON_POSITIVE)
        val page = shadowOf(versionCheck).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("forum.vendor.example", page.data!!.host)
    }

    @Test
    fun chooseDeviceFirstChoiceOpensTheVersionCheck() {
        // Tapping the first choice on the device-choice screen leads to the version check.
        val choose = launch(Intent(app, ChooseDevice::class.java))
        choose.findViewById<View>(R.id.txtSenstroke).performClick()
        assertEquals(CheckVersionActivity::class.java.name, shadowOf(choose).nextStartedActivity.component!!.className)
    }
}
