package com.norlevik.standalonesenstrokeupdaterandroid.utils

import java.io.File

/**
 * Holds the downloaded firmware file; while none was downloaded it is null.
 */
class DownloadTask {
    companion object {
        var file: File? = null
    }
}
