/*
 * Stand-in for Fabric, the crash-reporting host, which no registry here serves: it keeps the kits
 * that the app starts and reports nothing anywhere.
 */
package io.fabric.sdk.android

import android.content.Context

open class Kit

class Fabric private constructor(val kits: List<Kit>) {
    companion object {
        var singleton: Fabric? = null

        fun with(context: Context, vararg kits: Kit): Fabric {
            singleton = Fabric(kits.toList())
            return singleton!!
        }
    }
}
