/*
 * Stand-in for Fabric, the crash-reporting host, which no registry here serves: it takes the kits
 * that the app starts and reports nothing anywhere.
 */
package io.fabric.sdk.android

import android.content.Context

open class Kit

class Fabric private constructor() {
    companion object {
        fun with(context: Context, vararg kits: Kit): Fabric {
            return Fabric()
        }
    }
}
