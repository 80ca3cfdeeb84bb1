/*
 * Lets the user pick a device type. Tapping the Senstroke option opens CheckVersionActivity, while
 * the Senspad option has an empty listener, so tapping it has no effect.
 */
package com.norlevik.standalonesenstrokeupdaterandroid.ui

import android.app.Activity
import android.os.Bundle
import com.norlevik.standalonesenstrokeupdaterandroid.R
import kotlinx.android.synthetic.main.activity_choose_device.*

class ChooseDevice : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_device)

        txtSenstroke.setOnClickListener {
            CheckVersionActivity.start(this@ChooseDevice)
        }

        txtSenspad.setOnClickListener {
        }
    }
}
