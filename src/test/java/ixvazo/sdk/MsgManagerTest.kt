/*
 * Tests that MsgManager collects bytes across append calls into whole frames and hands each frame
 * to the handler registered for its type, keeping one handler per type.
 */
package ixvazo.sdk

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MsgManagerTest {
    private val manager = MsgManager()
    private val replies = mutableListOf<Int>()

    @Test
    fun stopReplySplitOverTwoAppendsReachesItsHandlerOnce() {
        manager.setStopReplyHandler { replies += it }
        // Only part of the stop reply has arrived, so the handler gets nothing yet.
        manager.append(byteArrayOf(7, 1), 1)
        assertEquals(listOf<Int>(), replies)
        // The last byte completes the frame, and the handler gets -2 once.
        manager.append(byteArrayOf(-2), 1)
        assertEquals(listOf(-2), replies)
    }

    @Test
    fun frameWithoutHandlerIsDroppedAndEmptyIdReplyIgnored() {
        manager.setIdReplyHandler { replies += it }
        // Only the id reply's value 5 reaches the handler; the frame with no handler and the empty
        // id reply add nothing.
        manager.append(byteArrayOf(3, 2, 9, 9, 0, 0, 0, 1, 5), 1)
        assertEquals(listOf(5), replies)
    }

    @Test
    fun registryKeepsOneHandlerPerKey() {
        manager.setStopReplyHandler { replies += it }
        manager.setIdReplyHandler { replies += it }
        manager.setDrumInfoHandler(object : DrumInfoHandler { override fun process(drum: DrumLearnInfo) { replies += 100 } })
        manager.setAddDrumHandler(object : DrumInfoHandler { override fun process(drum: DrumLearnInfo) { replies += 101 } })
        // Four setters give four entries.
        assertEquals(4, manager.size())
        // With the stop handler erased, the stop frame is dropped, and the two drum frames reach
        // their handlers in input order: 101, then 100.
        manager.erase(7)
        manager.append(byteArrayOf(7, 1, 4, 1, 0, 1, 1, 6, 5, 1, 6), 1)
        assertEquals(listOf(101, 100), replies)
        manager.clear()
        assertEquals(0, manager.size())
    }

    @Test
    fun calibFrameFillsItsFourFieldsAndShortOneDeliversNothing() {
        val calibs = mutableListOf<CalibrationInfo>()
        manager.setCalibInfoHandler(object : CalibInfoHandler { override fun process(calib: CalibrationInfo) { calibs += calib } })
        // One full calibration frame gives count 5, sensor id 2, type 1 and succeeded false; the
        // short frame after it delivers nothing.
        manager.append(byteArrayOf(6, 3, 1, 2, 3, 6, 4, 5, 2, 1, 0), 1)
        assertEquals(1, calibs.size)
        assertEquals(listOf(5, 2, 1), listOf(calibs[0].count, calibs[0].sensorid, calibs[0].type))
        assertEquals(false, calibs[0].succeeded)
    }
}
