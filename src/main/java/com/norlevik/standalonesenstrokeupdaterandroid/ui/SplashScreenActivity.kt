package com.norlevik.standalonesenstrokeupdaterandroid.ui

import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import com.crashlytics.android.Crashlytics
import com.norlevik.standalonesenstrokeupdaterandroid.R
import io.fabric.sdk.android.Fabric
import kotlinx.android.synthetic.main.activity_splash_screen.*

class SplashScreenActivity : AppCompatActivity() {
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        val pInfo = packageManager.getPackageInfo(packageName, 0)
        val version = pInfo.versionName
        txtAppVersion.text = version
        // Crashlytics is started before the delayed navigation, so crashes during the splash are
        // reported.
        Fabric.with(this, Crashlytics())
        // After 5000 ms the next screen opens and the splash finishes, so Back cannot return to
        // it. A splash destroyed before then (Back, rotation) cancels it in onDestroy.
        handler.postDelayed({
            CheckVersionActivity.start(this@SplashScreenActivity)
            this@SplashScreenActivity.finish()
        }, 5000)

    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

}
