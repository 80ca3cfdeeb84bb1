/*
 * Raw callback contract that receives a message's bytes for its key.
 */
package ixvazo.sdk

interface Handler {

    fun process(data: ByteArray)
}
