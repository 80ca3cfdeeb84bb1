/*
 * Callback contract that receives one parsed drum learning result.
 */
package ixvazo.sdk

interface DrumInfoHandler {
    fun process(drum: DrumLearnInfo)
}
