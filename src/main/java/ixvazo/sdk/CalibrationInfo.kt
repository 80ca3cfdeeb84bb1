/*
 * Mutable holder for one calibration result, with succeeded defaulting to true.
 */
package ixvazo.sdk

class CalibrationInfo() {
    var count = 0
    var sensorid = 0
    var type = 0
    var succeeded = true
}
