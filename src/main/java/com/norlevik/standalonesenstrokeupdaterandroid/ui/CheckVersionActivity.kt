/*
 * Shows a version-check screen whose button stays disabled until four permissions are granted; the
 * button then opens MainActivity. onCreate fills in the texts and sums the four permission checks.
 * It either enables the button at once or asks for the permissions with request code 3.
 * onRequestPermissionsResult then enables the button when all four are granted and exits the
 * process otherwise. A help icon opens a dialog that can send the user to a forum page in a
 * browser. Back presses are ignored, and the download callback does nothing.
 */
package com.norlevik.standalonesenstrokeupdaterandroid.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import com.norlevik.standalonesenstrokeupdaterandroid.R
import com.norlevik.standalonesenstrokeupdaterandroid.listener.DownloadListener
import com.norlevik.standalonesenstrokeupdaterandroid.utils.DownloadTask
import kotlinx.android.synthetic.main.activity_check_version.*

class CheckVersionActivity : AppCompatActivity(), DownloadListener {

    private var downloadTask: DownloadTask? = null

    private var alert: AlertDialog? = null
    private var builder: AlertDialog.Builder? = null
    private var isDownload = true

    companion object {
        /**
         * Launches this activity from the given context; ChooseDevice and the splash screen both
         * call it.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, CheckVersionActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_version)

        txtCheckVersion.text = getString(R.string.check_sensor)
        // The button stays disabled until the permission check below passes.
        txtCheckVersion.isEnabled = false
        txtNumberVersion.text = "0.1.11"

        txtCheckVersion.setOnClickListener {
            MainActivity.start(this@CheckVersionActivity)
        }

        // Each denied permission lowers the total by one, so any nonzero sum means at least one is
        // missing and a request is needed.
        var permissionCheck = 0
        permissionCheck += ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK)
        permissionCheck += ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET)
        permissionCheck += ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        permissionCheck += ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Runtime requests exist only from M on; below that, this branch leaves the button
            // disabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Request code 3 is matched in onRequestPermissionsResult, which decides between
                // enabling the button and exiting.
                requestPermissions(arrayOf(Manifest.permission.WAKE_LOCK, Manifest.permission.INTERNET,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE), 3)
            }
        } else {
            txtCheckVersion.isEnabled = true
        }

        ic_Help.setOnClickListener {
            AlertDialog.Builder(this@CheckVersionActivity, android.R.style.Theme_Holo_Dialog_NoActionBar)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.content_popup_helper)
                    .setPositiveButton(R.string.ok) {
                        // The dialog is dismissed first, then a browser view intent opens the help
                        // page.
                        dialog, _ ->
                        dialog.dismiss()
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse("https://forum.vendor.example/t/android-senstroke-updater/202")
                        startActivity(intent)
                    }
                    .setNegativeButton(R.string.cancel) {
                        dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 3) {
            when {
                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when
                // all four are granted. For example, two denials sum to -2. A cancelled request
                // delivers no results and counts as a denial.
                grantResults.isNotEmpty() && grantResults[0]
                        + grantResults[1]
                        + grantResults[2]
                        + grantResults[3] == PackageManager.PERMISSION_GRANTED -> {
                    txtCheckVersion.isEnabled = true
                }
                else -> System.exit(0)
            }
        }
    }

    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }

    // This implements DownloadListener, but this screen takes no action when a download finishes.
    override fun onFileDownloaded() {
    }
}
