/*
 * Stand-in for the drum sensor, a BLE peripheral (a device, not rebuilt), on Robolectric's
 * Bluetooth shadows, for the tests. A named sensor at a MAC address that a scan finds; it connects
 * through connectGatt, serves its firmware version (Device Information, Firmware Revision String)
 * and the UART service 6e400001 (write 6e400002, notify 6e400003), keeps what is written to
 * 6e400002 and answers a stop frame [7, 0] with the stop reply [7, 1, 0] on 6e400003.
 * A sensor in DFU mode has no version. Out of range, a connection fails as on a phone (status 133);
 * writeStatus is the status that the sensor answers writes with.
 */
package com.norlevik.standalonesenstrokeupdaterandroid

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.SystemClock
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class SensorStandIn(val mac: String, private val name: String, private val version: String?) {
    val written = mutableListOf<List<Byte>>()
    @Volatile var inRange = true
    var writeStatus = BluetoothGatt.GATT_SUCCESS
    private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> serve(gatt) }
    }

    /**
     * The next scan finds this sensor under its name.
     */
    fun advertise() {
        val record = byteArrayOf((name.length + 1).toByte(), 9) + name.toByteArray()
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).addScanResult(
                ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos()))
    }

    private fun serve(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        if (!inRange) {
            later { shadow.gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED) }
            return
        }
        if (version != null) {
            val info = BluetoothGattService(uuid("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            val firmware = BluetoothGattCharacteristic(uuid("00002a26-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
            firmware.value = version.toByteArray()
            info.addCharacteristic(firmware)
            shadow.addDiscoverableService(info)
        }
        val uart = BluetoothGattService(uuid("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        uart.addCharacteristic(BluetoothGattCharacteristic(uuid("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        val notify = BluetoothGattCharacteristic(uuid("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        notify.addDescriptor(BluetoothGattDescriptor(uuid("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE or BluetoothGattDescriptor.PERMISSION_READ))
        uart.addCharacteristic(notify)
        shadow.addDiscoverableService(uart)
        shadow.allowCharacteristicNotification(notify)
        shadow.setGattCallback(Tap(shadow.gattCallback, notify))
        // The link comes up after connectGatt has returned, as on a phone.
        later { shadow.notifyConnection(mac) }
    }

    private fun later(action: () -> Unit) {
        Thread {
            Thread.sleep(50)
            action()
        }.start()
    }

    private fun uuid(text: String) = UUID.fromString(text)

    /**
     * Hands the app's callback what the shadow reports, and answers the writes to 6e400002.
     */
    private inner class Tap(private val app: BluetoothGattCallback, private val notify: BluetoothGattCharacteristic) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(gatt, status, newState)
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
        override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) = app.onCharacteristicRead(gatt, c, value, status)
        override fun onDescriptorWrite(gatt: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(gatt, d, status)
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val value = c.value.toList()
            written += value
            app.onCharacteristicWrite(gatt, c, writeStatus)
            if (value == listOf<Byte>(7, 0) && writeStatus == BluetoothGatt.GATT_SUCCESS) {
                // The sensor answers a moment later, over the air.
                later {
                    notify.value = byteArrayOf(7, 1, 0)
                    app.onCharacteristicChanged(gatt, notify)
                }
            }
        }
    }
}
