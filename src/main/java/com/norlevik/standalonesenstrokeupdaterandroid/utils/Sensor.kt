package com.norlevik.standalonesenstrokeupdaterandroid.utils

import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice

/**
 * The sensor chosen for the update, with its firmware version and, once connected, its connection.
 */
class Sensor(var device: RxBleDevice?, var version: String?, var connection: RxBleConnection?)
