/*
 * Functional callback that receives one integer, so a lambda can implement it.
 */
package ixvazo.sdk

fun interface IdReplyHandler {

    fun process(id: Int)
}
