/*
 * Lists nearby drum sensors and opens the update screen for the one the user taps. onCreate wires
 * the list to its adapter, then starts scan(), or asks for the location permission first and lets
 * onRequestPermissionsResult start the scan once it is granted. Each scan result goes through
 * addDevice, which adds a row and, for a sensor not in DFU mode, reads its firmware version over a
 * short connection and fills it in later. The tapped row becomes the companion's senstroke, which
 * SenstrokeDetailsActivity reads and the tests set directly. disposables holds the scan and every
 * read until onDestroy.
 */
package com.norlevik.standalonesenstrokeupdaterandroid.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import com.norlevik.standalonesenstrokeupdaterandroid.R
import com.norlevik.standalonesenstrokeupdaterandroid.adapter.DeviceAdapter
import com.norlevik.standalonesenstrokeupdaterandroid.utils.Device
import com.norlevik.standalonesenstrokeupdaterandroid.utils.Sensor
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.util.UUID
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    // Backing list of the adapter; the click listener indexes it by row position, so rows must
    // only be appended here, in the same order the adapter shows them.
    private val listDevices = ArrayList<Device>()
    // Assigned in onCreate before any scan can start, because addDevice calls notifyDataSetChanged
    // on it.
    private lateinit var adapter: DeviceAdapter
    // The scan and the version reads, disposed when the screen goes away.
    private val disposables = CompositeDisposable()

    // These members are static, so senstroke outlives this screen and is shared by every activity
    // in the process.
    companion object {
        // A sensor in DFU mode advertises under the Nordic bootloader's name.
        private const val DFU_NAME = "DfuTarg"

        // Sensors advertise under a name that starts with the word the app's classes use for them.
        val SENSOR_NAME = SenstrokeDetailsActivity::class.java.simpleName.removeSuffix("DetailsActivity")

        /**
         * The sensor chosen in the list; SenstrokeDetailsActivity updates it.
         */
        var senstroke = Sensor(null, null, null)

        // True only when the chosen sensor's device advertises the DFU name; with no device chosen
        // it is false.
        fun isDFU(): Boolean {
            return inDfuMode(senstroke.device)
        }

        // A null device or a device with no name compares null to DFU_NAME and gives false.
        private fun inDfuMode(device: RxBleDevice?): Boolean {
            return device?.name == DFU_NAME
        }

        fun start(context: Context) {
            context.startActivity(Intent(context, MainActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The adapter holds listDevices itself, so later adds only need a notifyDataSetChanged.
        adapter = DeviceAdapter(listDevices, this)
        listDevice.adapter = adapter
        listDevice.setOnItemClickListener { _, _, position, _ ->
            senstroke = Sensor(listDevices[position].device, listDevices[position].numberVersion, null)
            SenstrokeDetailsActivity.start(this@MainActivity)
        }

        // The scan needs the location permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            scan()
        } else {
            // Request code 1 is the one onRequestPermissionsResult checks; if the user denies,
            // nothing scans and the list stays empty.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull covers an empty result, as when the request is cancelled, so no scan starts
        // then.
        if (requestCode == 1 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            scan()
        }
    }

    private fun scan() {
        // Keeps advertisers whose name starts with SENSOR_NAME or equals the DFU name;
        // "Headphones" is dropped. distinct remembers every MAC for the life of this subscription,
        // so repeated advertisements add one row per device. Results reach addDevice on the main
        // thread; a scan error is only logged and ends the scan.
        disposables.add(RxBleClient.create(this).scanBleDevices(ScanSettings.Builder().build())
                .filter { it.bleDevice.name?.startsWith(SENSOR_NAME) == true || inDfuMode(it.bleDevice) }
                .distinct { it.bleDevice.macAddress }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result -> addDevice(result.bleDevice) },
                        { throwable -> Log.e("scan", throwable.toString()) }
                ))
    }

    /**
     * Lists the device, then reads its firmware version once; a device in DFU mode has none.
     */
    private fun addDevice(bleDevice: RxBleDevice) {
        // The row appears at once with an empty version; the read below fills it in place.
        val device = Device(bleDevice, null)
        listDevices.add(device)
        adapter.notifyDataSetChanged()
        // A device in DFU mode has no version to read, so its row keeps a null version.
        if (inDfuMode(bleDevice)) {
            return
        }
        // Connects without auto-connect, reads the firmware version characteristic (the one
        // SensorStandIn serves) and stops after the first value. take(1) unsubscribes from the
        // connection, and RxAndroidBle releases a connection when its last subscriber leaves. A
        // failed connect or read is only logged and the row stays without a version.
        disposables.add(bleDevice.establishConnection(false)
                .flatMapSingle { connection -> connection.readCharacteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")) }
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { value ->
                            device.numberVersion = String(value)
                            adapter.notifyDataSetChanged()
                        },
                        { throwable -> Log.e("version", throwable.toString()) }
                ))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the scan and any pending version reads; anything added to a disposed
        // CompositeDisposable is disposed at once.
        disposables.dispose()
    }
}
