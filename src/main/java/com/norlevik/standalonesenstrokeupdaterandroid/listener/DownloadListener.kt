/*
 * Declares one no-argument callback, onFileDownloaded, for implementers to receive.
 */
package com.norlevik.standalonesenstrokeupdaterandroid.listener

interface DownloadListener {
    fun onFileDownloaded()
}
