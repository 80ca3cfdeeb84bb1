package com.norlevik.standalonesenstrokeupdaterandroid.utils

/**
 * The firmware download that CheckVersionActivity keeps a slot for; the firmware itself ships as a
 * raw resource.
 */
class DownloadTask
