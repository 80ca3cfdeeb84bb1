package com.norlevik.standalonesenstrokeupdaterandroid

import android.Manifest
import android.content.Intent
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.norlevik.standalonesenstrokeupdaterandroid.ui.MainActivity
import com.norlevik.standalonesenstrokeupdaterandroid.ui.SenstrokeDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SensorListTest {
    @Test
    fun listsScannedSensorsWithTheirVersionsAndOpensTheTappedOne() {
        sensorHost()
        SensorStandIn("00:11:22:33:44:01", "${MainActivity.SENSOR_NAME} A", "0.1.11").advertise()
        SensorStandIn("00:11:22:33:44:02", "${MainActivity.SENSOR_NAME} B", "0.1.9").advertise()
        // The DFU sensor is listed but never read, so its version stays empty.
        SensorStandIn("00:11:22:33:44:03", "DfuTarg", null).advertise()
        // Filtered out by name, so the list ends up with three rows, not four.
        SensorStandIn("00:11:22:33:44:04", "Headphones", "1.0").advertise()
        val app = RuntimeEnvironment.getApplication()
        // Denied first, so MainActivity must ask; IntArray(1) below is one PERMISSION_GRANTED (0)
        // and starts the scan.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = launch(Intent(app, MainActivity::class.java))
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(1))
        val list = activity.findViewById<ListView>(R.id.listDevice)

        fun rows() = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        fun text(row: android.view.View, id: Int) = row.findViewById<TextView>(id).text.toString()
        await { rows().count { text(it, R.id.txtVersion).isNotEmpty() } == 2 }
        val shown = rows().associate { row ->
            text(row, R.id.txtName) to Pair(text(row, R.id.txtVersion), shadowOf(row.findViewById<ImageView>(R.id.imgIconStatus).drawable).createdFromResId)
        }
        // Each row maps its name to its version and the drawable its status icon was built from.
        assertEquals(mapOf("${MainActivity.SENSOR_NAME} A" to Pair("0.1.11", R.drawable.valide), "${MainActivity.SENSOR_NAME} B" to Pair("0.1.9", R.drawable.fleche_courte),
                "DfuTarg" to Pair("", R.drawable.fleche_courte)), shown)

        // Each tap replaces MainActivity.senstroke; isDFU holds only for the DFU row.
        for ((position, row) in rows().withIndex()) {
            list.performItemClick(row, position, 0)
            assertEquals(SenstrokeDetailsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            assertEquals(text(row, R.id.txtName), MainActivity.senstroke.device!!.name)
            assertEquals(text(row, R.id.txtName) == "DfuTarg", MainActivity.isDFU())
        }
    }
}
