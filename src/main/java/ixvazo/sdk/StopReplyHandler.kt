/*
 * Callback contract that receives one integer; it has the same shape as IdReplyHandler but is not
 * a fun interface.
 */
package ixvazo.sdk

interface StopReplyHandler {
    fun process(id: Int)
}
