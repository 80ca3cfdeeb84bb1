/*
 * Stand-in for the Crashlytics kit of Fabric (see Fabric.kt beside it): it reports nothing.
 */
package com.crashlytics.android

import io.fabric.sdk.android.Kit

class Crashlytics : Kit()
