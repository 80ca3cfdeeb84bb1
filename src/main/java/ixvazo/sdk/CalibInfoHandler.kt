/*
 * Callback contract that receives one parsed calibration result object.
 */
package ixvazo.sdk

interface CalibInfoHandler {
    fun process(calib: CalibrationInfo)
}
