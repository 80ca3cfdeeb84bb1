package com.norlevik.standalonesenstrokeupdaterandroid

import android.bluetooth.BluetoothGatt
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.widget.ProgressBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.norlevik.standalonesenstrokeupdaterandroid.service.SenstrokeDFUBaseService
import com.norlevik.standalonesenstrokeupdaterandroid.ui.MainActivity
import com.norlevik.standalonesenstrokeupdaterandroid.ui.SenstrokeDetailsActivity
import com.norlevik.standalonesenstrokeupdaterandroid.utils.Sensor
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import java.io.File
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept so that leave can destroy the screen and closeDialog can check that it finishes.
     */
    private lateinit var screen: ActivityController<SenstrokeDetailsActivity>

    /**
     * Chooses the sensor as the list does and opens the update screen.
     */
    private fun open(sensor: SensorStandIn?, version: String?) {
        sensorHost()
        // A null sensor gives a null device, which is one of the failure cases.
        MainActivity.senstroke = Sensor(sensor?.let { RxBleClient.create(app).getBleDevice(it.mac) }, version, null)
        screen = Robolectric.buildActivity(SenstrokeDetailsActivity::class.java, Intent(app, SenstrokeDetailsActivity::class.java)).setup()
    }

    /**
     * Opens the update screen and waits for the DFU service.
     */
    private fun update(sensor: SensorStandIn, version: String?) {
        open(sensor, version)
        await { shadowOf(app).peekNextStartedService() != null }
        val service = shadowOf(app).nextStartedService
        assertEquals(SenstrokeDFUBaseService::class.java.name, service.component!!.className)
        assertEquals(sensor.mac, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
        val firmware = app.resources.openRawResource(R.raw.drumistic20190709).use { it.readBytes() }
        // The file at EXTRA_FILE_PATH must match the raw resource byte for byte.
        assertArrayEquals(firmware, File(service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH)!!).readBytes())
    }

    @Test
    fun sensorInDfuModeIsUpdatedAfterTheWait() {
        // A sensor in DFU mode has no version and goes straight to the DFU service.
        update(SensorStandIn("00:11:22:33:44:03", "DfuTarg", null), null)
    }

    /**
     * Leaving the update screen closes the sensor's connection.
     */
    private fun leave() {
        screen.destroy()
        // Polls because the disconnect completes on other threads after destroy.
        await { MainActivity.senstroke.device!!.connectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED }
    }

    @Test
    fun nonStopVersionGetsStopMidiAndStopSensorThenIsUpdated() {
        val sensor = SensorStandIn("00:11:22:33:44:02", "${MainActivity.SENSOR_NAME} B", "0.1.9")
        update(sensor, "0.1.9")
        // Version 0.1.9 gets [8, 0] and then the stop frame [7, 0], in that order.
        assertEquals(listOf(listOf<Byte>(8, 0), listOf<Byte>(7, 0)), sensor.written)
        leave()
    }

    @Test
    fun otherVersionIsUpdatedOnTheStopReply() {
        val sensor = SensorStandIn("00:11:22:33:44:01", "${MainActivity.SENSOR_NAME} A", "0.1.11")
        update(sensor, "0.1.11")
        assertEquals(listOf(listOf<Byte>(7, 0)), sensor.written)
        leave()
    }

    /**
     * The update screen for a sensor that can't be updated shows the error dialog that closes it.
     */
    private fun fails(sensor: SensorStandIn?, version: String?, meanwhile: () -> Unit = {}) {
        open(sensor, version)
        meanwhile()
        await { message() == app.getString(R.string.error_dfu_message) }
        closeDialog(R.string.error_dfu_message)
    }

    @Test
    fun failureBeforeTheDfuStartShowsTheErrorDialog() {
        // Each call builds a new screen, so each case is checked on its own screen: no device
        // chosen, a sensor out of range (status 133 on connect), a sensor that refuses writes, and
        // a 0.1.9 sensor that leaves range once both of its frames are written.
        fails(null, null)
        val away = SensorStandIn("00:11:22:33:44:04", "${MainActivity.SENSOR_NAME} C", "0.1.11")
        away.inRange = false
        fails(away, "0.1.11")
        val refusing = SensorStandIn("00:11:22:33:44:05", "${MainActivity.SENSOR_NAME} D", "0.1.11")
        refusing.writeStatus = BluetoothGatt.GATT_WRITE_NOT_PERMITTED
        fails(refusing, "0.1.11")
        val leaving = SensorStandIn("00:11:22:33:44:06", "${MainActivity.SENSOR_NAME} E", "0.1.9")
        fails(leaving, "0.1.9") {
            await { leaving.written.size == 2 }
            leaving.inRange = false
        }
    }

    @Test
    fun dfuServiceRunsInTheForegroundOnChannelDfu() {
        // Creating the service must put it in the foreground with a notification on channel "dfu".
        val service = Robolectric.buildService(SenstrokeDFUBaseService::class.java).create().get()
        assertEquals("dfu", shadowOf(service).lastForegroundNotification.channelId)
    }

    /**
     * Sends what the DFU library broadcasts while it updates the sensor.
     */
    private fun broadcast(action: String, data: Int) {
        // Carries the address, data and error type extras that the library sends; idle delivers
        // the broadcast on the main looper.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(action).putExtra(DfuBaseService.EXTRA_DATA, data)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "00:11:22:33:44:01")
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE))
        idle()
    }

    /**
     * Reads the message text of the latest dialog, whichever screen opened it.
     */
    private fun message() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun closeDialog(message: Int) {
        assertEquals(app.getString(message), message())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // OK on either dialog must finish the update screen.
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun progressToTheEndShowsTheCompletedDialog() {
        update(SensorStandIn("00:11:22:33:44:01", "${MainActivity.SENSOR_NAME} A", "0.1.11"), "0.1.11")
        // Progress 100 must show the updating text with the sensor's name, a full bar and "100 %".
        broadcast(DfuBaseService.BROADCAST_PROGRESS, 100)
        assertEquals(app.getString(R.string.updating_sensor, "${MainActivity.SENSOR_NAME} A"), screen.get().findViewById<TextView>(R.id.TxtInfoUpdate).text.toString())
        assertEquals(100, screen.get().findViewById<ProgressBar>(R.id.progressBar).progress)
        assertEquals("100 %", screen.get().findViewById<TextView>(R.id.TxtPercent).text.toString())
        // PROGRESS_COMPLETED is a separate value from 100, and only it brings up the completed
        // dialog.
        broadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED)
        closeDialog(R.string.update_completed)
    }

    @Test
    fun disconnectBeforeTheEndShowsTheErrorDialog() {
        update(SensorStandIn("00:11:22:33:44:01", "${MainActivity.SENSOR_NAME} A", "0.1.11"), "0.1.11")
        broadcast(DfuBaseService.BROADCAST_PROGRESS, 40)
        // A disconnect error after 40 % ends with the error dialog, not the completed one.
        broadcast(DfuBaseService.BROADCAST_ERROR, DfuBaseService.ERROR_DEVICE_DISCONNECTED)
        closeDialog(R.string.error_dfu_message)
    }
}
