package com.norlevik.standalonesenstrokeupdaterandroid.utils

import com.polidea.rxandroidble2.RxBleDevice

/**
 * A row of the sensor list: the scanned device and its firmware version, null until read.
 */
class Device(var device: RxBleDevice?, var numberVersion: String?)
