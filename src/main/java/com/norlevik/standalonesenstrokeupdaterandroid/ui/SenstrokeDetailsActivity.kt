/*
 * Runs a firmware update of the shared sensor from MainActivity. It shows a blocking dialog, sends
 * stop commands to the sensor when needed, and then copies a bundled firmware zip to a temp file.
 * That file is handed to the Nordic DFU service, and the DFU progress callbacks are mirrored in
 * the UI. onCreate picks one of three paths: a device already in DFU mode, a version listed as
 * non-stop, or any other version. The shared state is `file`, which stays null until launchDFU
 * runs and decides whether connection errors show a dialog, and `isCompleted`, which decides
 * whether a DFU disconnect counts as a failure.
 */
package com.norlevik.standalonesenstrokeupdaterandroid.ui

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import ixvazo.sdk.MsgManager
import com.polidea.rxandroidble2.exceptions.BleAlreadyConnectedException
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import com.norlevik.standalonesenstrokeupdaterandroid.R
import com.norlevik.standalonesenstrokeupdaterandroid.service.SenstrokeDFUBaseService
import com.norlevik.standalonesenstrokeupdaterandroid.ui.MainActivity.Companion.isDFU
import com.norlevik.standalonesenstrokeupdaterandroid.ui.MainActivity.Companion.senstroke
import com.norlevik.standalonesenstrokeupdaterandroid.utils.Sensor
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.FileOutputStream
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import no.nordicsemi.android.dfu.DfuProgressListener
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

/**
 * The activity is its own DfuProgressListener: it is registered in onCreate and unregistered in
 * onDestroy, and each callback below updates the status text.
 */
class SenstrokeDetailsActivity : AppCompatActivity(), DfuProgressListener {

    private lateinit var alert: AlertDialog
    /**
     * Stays null until launchDFU creates the temp firmware file; the connection error handlers
     * check it so that failures after DFU has begun are left to the DFU callbacks.
     */
    private var file: File? = null
    /**
     * Set when progress reaches 100, so that the disconnect which follows is not reported as an
     * error.
     */
    private var isCompleted = false
    private var isConnected = false
    private var listenerReader: Disposable? = null
    private var connectionListener: Disposable? = null
    companion object {
        /**
         * Takes no extras; the device to update is read from MainActivity's shared `senstroke`.
         */
        fun start(context: Context) {
            val starter = Intent(context, SenstrokeDetailsActivity::class.java)
            context.startActivity(starter)
        }
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_senstroke_details)

        // The dialog cannot be cancelled. It is dismissed on GATT connect, after the
        // establishConnection connect, when DFU launches or when an error is shown.
        alert = AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog_NoActionBar).setTitle(getString(R.string.title_Popup_Update)).setMessage(getString(R.string.active_senstroke)).setCancelable(false).create()

        alert.show()

        val manager = MsgManager()

        // The error code is only logged; DFU is launched whatever its value.
        manager.setStopReplyHandler{ errCode : Int ->
            Log.e("stop", errCode.toString())
            launchDFU()
        }

        // Both commands are built once and reused below: the raw GATT path writes both, and the Rx
        // path writes only the stop-sensor command.
        val writeValueStopMidi = manager.stopMidi()
        val writeValueStopSensor = manager.stopSensor()

        Log.e("dfu", "start connect")
        // Registered before any path can start DFU, so no early progress event is lost.
        DfuServiceListenerHelper.registerProgressListener(this, this)

        val txtNameDevice = findViewById<TextView>(R.id.txtNameDevice)

        txtNameDevice.text = senstroke.device?.name
        // Firmware versions listed in this resource array take the raw GATT path instead of the
        // notification-based one.
        val nonStop = resources.getStringArray(R.array.non_stop_version_firmware)
        // Counts completed writes on the raw GATT path: the first completion sends the stop-sensor
        // command and the second one disconnects.
        var nbWrite = 0
        // A device already in DFU mode needs no stop commands, so DFU starts after a 3 s delay;
        // launchDFU then runs on the timer thread, and showError switches to the UI thread itself.
        if (isDFU()) {
            val txt = findViewById<TextView>(R.id.TxtInfoUpdate)
            txt.text = getString(R.string.wait_update)
            Log.e("dfu", "end stop")
            val timer = Timer("SettingUp", false)
            timer.schedule(object : TimerTask() {
                override fun run() {
                    Log.e("dfu", "start dfu")
                    launchDFU()
                }
            }, 3000)
        } else if (nonStop.contains((senstroke.version))) {
            try {
                // A plain GATT client (autoConnect false) is used for these versions; each step
                // below is driven by the previous callback.
                senstroke.device?.bluetoothDevice?.connectGatt(this, false, object : BluetoothGattCallback() {
                    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                        val commandCharacteristic = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"))
                                .getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"))
                        // The first write sends stop-MIDI; its completion arrives in
                        // onCharacteristicWrite, which chains the next command.
                        commandCharacteristic.setValue(writeValueStopMidi)
                        gatt.writeCharacteristic(commandCharacteristic)
                    }

                    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                        when (newState) {
                            BluetoothGatt.STATE_CONNECTED -> {
                                Log.d("BLED-GATT", "STATE_CONNECTED")
                                alert.dismiss()
                                // Service discovery must finish before onServicesDiscovered can
                                // look up the command characteristic.
                                gatt.discoverServices()
                            }
                            BluetoothGatt.STATE_DISCONNECTED -> {
                                //handle disconnection
                                Log.d("BLED-GATT", "STATE_DISCONNECTED")
                                // The raw client is closed so that RxAndroidBle can open its own
                                // connection; the 3 s timer gives the device time before
                                // reconnecting.
                                gatt.close()
                                Log.e("dfu", "end stop")
                                val timer = Timer("SettingUp", false)
                                timer.schedule(object : TimerTask() {
                                    override fun run() {
                                        Log.e("dfu", "start dfu")
                                        // On this path no reply is awaited: DFU is launched as
                                        // soon as the Rx connection is up.
                                        connectionListener = senstroke.device!!.establishConnection(false) // <-- autoConnect flag
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(
                                                        { connection ->
                                                            // All GATT operations are done through the connection object.
                                                            senstroke.connection = connection
                                                            launchDFU()
                                                        },
                                                        { throwable ->
                                                            // Once launchDFU has made the firmware file, the DFU listener reports the rest.
                                                            if (file == null) showError()
                                                        }
                                                )
                                    }
                                }, 3000)
                            }
                            else -> Log.d("BLED-GATT", "STATE_OTHER")
                        }
                    }

                    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic?, status: Int) {
                        // Trace: the first callback makes nbWrite 1, so stop-sensor is written;
                        // the second makes it 2, so disconnect leads to the STATE_DISCONNECTED
                        // branch. The write status is not checked.
                        nbWrite++
                        if (nbWrite < 2) {
                            val commandCharacteristic = gatt.getService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"))
                                    .getCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"))
                            commandCharacteristic.setValue(writeValueStopSensor)
                            gatt.writeCharacteristic(commandCharacteristic)
                        } else {
                            gatt.disconnect()
                        }
                        super.onCharacteristicWrite(gatt, characteristic, status)
                    }
                })
            } catch (e: Exception) {

            }

        } else {
            try {
                // On the default path the stop is confirmed through a notification reply handled
                // by the manager, not by a fixed delay.
                connectionListener = senstroke.device!!.establishConnection(false) // <-- autoConnect flag
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { connection ->
                                    // All GATT operations are done through the connection object.
                                    senstroke.connection = connection
                                    // Notifications are subscribed before the stop command is
                                    // written, so the reply cannot arrive before anyone is
                                    // listening; each packet is appended to the manager with 1 as
                                    // the second argument.
                                    listenerReader = initReadListener(senstroke).observeOn(AndroidSchedulers.mainThread()).subscribe(
                                            { value ->
                                                Log.e("stop", "data receive : ${value.asList()}")
                                                manager.append(value, 1)

                                            },
                                            { throwable ->
                                            }
                                    )
                                    alert.dismiss()
                                    // The write's success handler does nothing; if the manager
                                    // reports a stop reply, the handler set above launches DFU.
                                    connection.writeCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"), writeValueStopSensor)
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(
                                                    {
                                                    },
                                                    { throwable ->
                                                        showError()
                                                    }
                                            )

                                },
                                { throwable ->
                                    if (throwable is BleDisconnectedException) {
                                        Log.e("DFU", "DISCONNECTED EXCEPTION")
                                    }
                                    if (throwable is BleAlreadyConnectedException) {
                                    }
                                    // Once launchDFU has made the firmware file, the DFU listener reports the rest.
                                    if (file == null) showError()
                                }
                        )
            } catch (e: Exception) {
                showError()
            }

        }
    }

    /**
     * Called from the timer thread, the Rx main-thread subscriber or the manager's reply handler.
     * Each call makes a new temp file, but only the last one is kept in `file` and deleted in
     * onDestroy.
     */
    fun launchDFU() {
        try {
            // Assigning `file` first means connection errors raised after this point no longer
            // open the error dialog.
            file = File.createTempFile("firmware", ".ZIP")
            alert.dismiss()
            val out = FileOutputStream(file)
            // `use` closes both the resource stream and the file stream, even if the copy throws.
            resources.openRawResource(
                    R.raw.drumistic20190709).use { input ->
                out.use { input.copyTo(it) }
            }
            // The DFU service runs apart from this activity and reports back only through the
            // listener methods below; the target is found by MAC address.
            DfuServiceInitiator(senstroke.device!!.macAddress)
                    .setDeviceName(senstroke.device!!.name)
                    .setZip(file!!.path)
                    .start(this, SenstrokeDFUBaseService::class.java)
        } catch (e: Exception) {
            showError()
        }

    }

    /**
     * Shows the update error on the main thread; both OK and cancel close the activity.
     */
    private fun showError() = runOnUiThread {
        alert.dismiss()
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.error_dfu_message))
                .setPositiveButton(R.string.ok) { _, _ -> finish() }
                .setOnCancelListener { finish() }
                .show()
    }

    /**
     * setupNotification emits one inner Observable once notifications are enabled, and flatMap
     * turns it into a stream of packets. `sensor.connection` must already be set, or `!!` throws.
     */
    fun initReadListener(sensor: Sensor): Observable<ByteArray> {
        Log.e("stop", "initReadListener")
        return sensor.connection!!
                .setupNotification(UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")).flatMap { notificationObservable ->
                    notificationObservable
                }


    }

    /**
     * Fires many times while DFU runs; only an exact percent of 100 marks the update complete.
     */
    override fun onProgressChanged(deviceAddress: String?, percent: Int, speed: Float, avgSpeed: Float, currentPart: Int, partsTotal: Int) {
        Log.e("DFU", "Percent : $percent $currentPart / $partsTotal + $avgSpeed")
        val txt = findViewById<TextView>(R.id.TxtInfoUpdate)
        txt.text = getString(R.string.updating_sensor, senstroke.device!!.name)
        val progress = findViewById<ProgressBar>(R.id.progressBar)
        progress.progress = percent
        val percentText = findViewById<TextView>(R.id.TxtPercent)
        percentText.text = "$percent %"
        if (percent == 100) {
            isCompleted = true
        }

    }

    override fun onDeviceDisconnecting(deviceAddress: String?) {
        Log.e("DFU", "DISCONNECTING")
        val txt = findViewById<TextView>(R.id.TxtInfoUpdate)
        txt.text = getString(R.string.disconnecting_device)
    }

    override fun onDeviceDisconnected(deviceAddress: String?) {
        Log.e("DFU", "DISCONNECTED")
        val txt = findViewById<TextView>(R.id.TxtInfoUpdate)
        txt.text = getString(R.string.device_disconnected)

        // A disconnect before 100% means the transfer did not finish, so the error dialog closes
        // the activity; after completion a disconnect is expected.
        if (!isCompleted) {
            showError()
        }

    }

    override fun onDeviceConnected(deviceAddress: String?) {
        Log.e("DFU", "Device Connected")
        val txt = findViewById<TextView>(R.id.TxtInfoUpdate)
        txt.text = "${senstroke.device!!.name} " + getString(R.string.connected)
    }

    override fun onDfuProcessStarting(deviceAddress: String?) {
        Log.e("DFU", "STARTING")
        val txt = findViewById<TextView>(R.id.TxtInfoUpdate)
        txt.text = "${getString(R.string.starting_update)} ${senstroke.device!!.name} ..."
    }

    /**
     * Only the text changes here; an error dialog follows only if a disconnect arrives before
     * completion.
     */
    override fun onDfuAborted(deviceAddress: String?) {
        Log.e("DFU", "DFU ABORTED")
        val txt = findViewById<TextView>(R.id.TxtInfoUpdate)
        txt.text = getString(R.string.update_abort)
    }

    override fun onEnablingDfuMode(deviceAddress: String?) {
        Log.e("DFU", "Enabling DFU MODE")
    }

    /**
     * The activity closes when this dialog is confirmed or cancelled.
     */
    override fun onDfuCompleted(deviceAddress: String?) {
        Log.e("DFU", "COMPLETED")
        AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog_NoActionBar).setTitle(getString(R.string.firmware_updating)).setMessage(getString(R.string.update_completed)).setPositiveButton(getString(R.string.ok)) { dialog, _ ->
            finish()
        }.setOnCancelListener { dialog ->  finish()}.create().show()
    }

    override fun onFirmwareValidating(deviceAddress: String?) {
        Log.e("DFU", "FirmwareValidating")
        val txt = findViewById<TextView>(R.id.TxtInfoUpdate)
        txt.text = getString(R.string.validating_firmware)
    }

    override fun onDfuProcessStarted(deviceAddress: String?) {
        Log.e("DFU", "STARTED")
        val txt = findViewById<TextView>(R.id.TxtInfoUpdate)
        txt.text = "${getString(R.string.updating)} ${senstroke.device!!.name} ..."
    }

    /**
     * Only logged; what the user sees comes from onDeviceDisconnected when the failure happens
     * before 100%.
     */
    override fun onError(deviceAddress: String?, error: Int, errorType: Int, message: String) {
        Log.e("dfu", message)
    }

    override fun onDeviceConnecting(deviceAddress: String?) {
        val txt = findViewById<TextView>(R.id.TxtInfoUpdate)
        txt.text = "${getString(R.string.connecting_to)} ${senstroke.device!!.name} ..."
    }

    /**
     * Unregisters the DFU listener, stops notification reading, closes the connection and removes
     * the temp firmware file, so nothing keeps this activity alive.
     */
    override fun onDestroy() {
        super.onDestroy()
        DfuServiceListenerHelper.unregisterProgressListener(this, this)
        listenerReader?.dispose()
        connectionListener?.dispose()
        file?.delete()
    }

    /**
     * Back is ignored, so the activity closes only through the finish calls in the error and
     * completion dialogs.
     */
    override fun onBackPressed() {

    }
}
