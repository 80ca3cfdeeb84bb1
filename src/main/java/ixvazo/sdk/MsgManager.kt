/*
 * Routes byte messages to callbacks by integer key and exposes native functions that build command
 * messages and parse replies. Callers register a Handler per key, either directly or through typed
 * setters that wrap id, drum or calibration callbacks, and invoke looks up the key and passes the
 * bytes on. The wrappers turn raw bytes into an Int, or into DrumLearnInfo and CalibrationInfo
 * objects filled by native code, and call the callback only when they get a usable result. Native
 * setup runs in init, after the companion has loaded the library.
 */
package ixvazo.sdk

class MsgManager {
    /**
     * Runs once when the class is first used, so the native functions below are bound before init
     * calls initialize.
     */
    companion object { init { System.loadLibrary("ixvazo-sdk") } }

    /**
     * Holds one handler per key, and registering again for the same key replaces the earlier
     * handler.
     */
    private var handlers: MutableMap<Int, Handler> = mutableMapOf()
    /**
     * These are the fixed keys used by the typed setters, and a wrapper registered under one key
     * sees only messages dispatched with that key.
     */
    private val id:Int           = 0
    private val stop:Int         = 7
    private val adddrum:Int      = 1
    private val erasedrum:Int    = 2
    private val hihatlearn:Int   = 3
    private val mvtlearn:Int     = 4
    private val drum:Int         = 5
    private val calib:Int        = 6
    init {
        initialize()
    }

    fun size():Int {
        return handlers.size
    }

    fun erase(key: Int) {
        handlers.remove(key)
    }

    fun clear() {
        handlers.clear()
    }

    private external fun initialize()
    external fun process(key : Int = -1)
    external fun push(msg: ByteArray, key: Int)
    external fun append(msg: ByteArray, key: Int)
    external fun clearBuffer()
    /**
     * These fill the given object from the bytes in native code, and a false result makes the
     * wrappers skip their callback.
     */
    private external fun filld(info: DrumLearnInfo, data: ByteArray): Boolean
    private external fun fillc(info: CalibrationInfo, data: ByteArray): Boolean

    external fun getId(): ByteArray
    external fun stopSensor(): ByteArray
    external fun setId(id: Int): ByteArray
    external fun addDrum(id: Int): ByteArray
    external fun eraseDrum(id: Int): ByteArray
    external fun startLearning(): ByteArray
    external fun startMvtLearning(): ByteArray

    external fun startOpenHihat(): ByteArray
    external fun startClosedHihat(): ByteArray

    external fun startMagCalib(): ByteArray
    external fun startGyroCalib(): ByteArray

    external fun activateMvtClassif(): ByteArray
    external fun deactivateMvtClassif(): ByteArray
    external fun stopLearning(): ByteArray
    external fun stopMvtLearning(): ByteArray
    external fun stopCalib(): ByteArray
    external fun startMidi(): ByteArray
    external fun stopMidi(): ByteArray

    // Dispatches a message to the handler registered for its key
    private fun invoke(msg: ByteArray, key: Int) {
        val h = handlers.get(key)
        if (h != null)
            h.process(msg)
    }

    private inner class IdReplyHandlerWrapper(private val handler: IdReplyHandler) : Handler {
        override fun process(data: ByteArray) {
            // Empty replies are dropped. Otherwise only the first byte counts, and it is
            // sign-extended, so byte 0x05 gives 5 and byte 0xFF gives -1.
            if (data.size == 0)
                return
            handler.process(data[0].toInt())
        }
    }

    fun setIdReplyHandler(handler: IdReplyHandler) {
        val h = IdReplyHandlerWrapper(handler)
        this.setHandler(id, h)
    }

    fun setHandler(key: Int, handler: Handler) {
        handlers.put(key, handler)
    }

    /**
     * This uses the same wrapper as the id reply, so a stop reply also delivers its first byte as
     * an Int.
     */
    fun setStopReplyHandler(handler: IdReplyHandler) {
        val h = IdReplyHandlerWrapper(handler)
        this.setHandler(stop, h)
    }

    private inner class DrumInfoHandlerWrapper(private val handler: DrumInfoHandler) : Handler {
        override fun process(data: ByteArray) {
            // A new object is created for each message, so the wrapper never reuses an object a
            // callback may still hold.
            val drumInfo = DrumLearnInfo()
            if (filld(drumInfo, data)) {
                handler.process(drumInfo)
            }
        }
    }

    fun setDrumInfoHandler(handler: DrumInfoHandler) {
        val h = DrumInfoHandlerWrapper(handler)
        this.setHandler(drum, h)
    }

    fun setAddDrumHandler(handler: DrumInfoHandler) {
        val h = DrumInfoHandlerWrapper(handler)
        this.setHandler(adddrum, h)
    }

    fun setEraseDrumHandler(handler: DrumInfoHandler) {
        val h = DrumInfoHandlerWrapper(handler)
        this.setHandler(erasedrum, h)
    }

    fun setHihatLearnHandler(handler: DrumInfoHandler) {
        val h = DrumInfoHandlerWrapper(handler)
        this.setHandler(hihatlearn, h)
    }

    fun setMvtLearnHandler(handler: DrumInfoHandler) {
        val h = DrumInfoHandlerWrapper(handler)
        this.setHandler(mvtlearn, h)
    }

    private inner class CalibInfoHandlerWrapper(private val handler: CalibInfoHandler) : Handler {
        override fun process(data: ByteArray) {
            val calibInfo = CalibrationInfo()
            if (fillc(calibInfo, data)) {
                handler.process(calibInfo)
            }
        }
    }

    fun setCalibInfoHandler(handler: CalibInfoHandler) {
        val h = CalibInfoHandlerWrapper(handler)
        this.setHandler(calib, h)
    }
}
