package com.norlevik.standalonesenstrokeupdaterandroid

import android.content.Intent
import com.norlevik.standalonesenstrokeupdaterandroid.service.SenstrokeDFUBaseService
import com.norlevik.standalonesenstrokeupdaterandroid.ui.MainActivity
import com.norlevik.standalonesenstrokeupdaterandroid.ui.SenstrokeDetailsActivity
import com.norlevik.standalonesenstrokeupdaterandroid.utils.Sensor
import com.polidea.rxandroidble2.RxBleClient
import java.io.File
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Chooses the sensor as the list does, opens the update screen and waits for the DFU service.
     */
    private fun update(sensor: SensorStandIn, version: String?): Intent {
        sensorHost()
        MainActivity.senstroke = Sensor(RxBleClient.create(app).getBleDevice(sensor.mac), version, null)
        launch(Intent(app, SenstrokeDetailsActivity::class.java))
        await { shadowOf(app).peekNextStartedService() != null }
        val service = shadowOf(app).nextStartedService
        assertEquals(SenstrokeDFUBaseService::class.java.name, service.component!!.className)
        assertEquals(sensor.mac, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
        val firmware = app.resources.openRawResource(R.raw.drumistic20190709).use { it.readBytes() }
        assertArrayEquals(firmware, File(service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH)!!).readBytes())
        return service
    }

    @Test
    fun sensorInDfuModeIsUpdatedAfterTheWait() {
        update(SensorStandIn("00:11:22:33:44:03", "DfuTarg", null), null)
    }

    @Test
    fun nonStopVersionGetsStopMidiAndStopSensorThenIsUpdated() {
        val sensor = SensorStandIn("00:11:22:33:44:02", "Senstroke B", "0.1.9")
        update(sensor, "0.1.9")
        assertEquals(listOf(listOf<Byte>(8, 0), listOf<Byte>(7, 0)), sensor.written)
    }

    @Test
    fun otherVersionIsUpdatedOnTheStopReply() {
        val sensor = SensorStandIn("00:11:22:33:44:01", "Senstroke A", "0.1.11")
        update(sensor, "0.1.11")
        assertEquals(listOf(listOf<Byte>(7, 0)), sensor.written)
    }
}
